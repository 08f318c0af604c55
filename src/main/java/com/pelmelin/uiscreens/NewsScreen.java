package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;

/**
 * Shows the news page in a native web view, with a title, a contact strip and the shared bottom
 * bar on a stage.
 */
public class NewsScreen implements Screen{
    DurakGame game;
    String text;
    public Stage newsStage;

    public NewsScreen(DurakGame game) {
        this.game = game;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        newsStage.act(Gdx.graphics.getDeltaTime());
        newsStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // The web view is not a stage actor, so Back or Escape hides it before returning to the
        // menu.
        newsStage = new Stage(){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    game.appController.nativeUIelems.hide_webView();
                    game.setScreen(game.menuScreen);
                }
                return super.keyDown(keycode);
            }
        };

        Gdx.input.setInputProcessor(newsStage);
        // Stops the Android back key from leaving the app so keyDown receives it.
        Gdx.input.setCatchBackKey(true);

        game.currentScreen = game.newsScreen;
        game.currentTabScreens[0] = game.newsScreen;

        newsStage.addActor(game.background);
        game.background.setZIndex(0);

        newsStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        // Tells the server the news was read, but only when new news is flagged.
        if(game.appController.isNewNews) {
            game.mConnector.sendCommand("news_readed");
        }

        // create_contact_us_group looks up titleGroup on this stage, so the title must be set
        // first.
        game.set_title(newsStage, game.languageManager.getString("News"));
        create_contact_us_group(newsStage, new Image(game.appController.appTextureAtlas.findRegion("category_news")));
        game.appController.nativeUIelems.show_webView(game.languageManager.getString("news url"));

        newsStage.addActor(game.menuScreen.bottomBar);
        ((Image)game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
        game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
        ((Label)game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED);
        // Added last so it is drawn above the rest of the stage.
        newsStage.addActor(game.netGroup);
    }

    @Override
    public void hide() {
        game.appController.nativeUIelems.hide_webView();
        // The stage is disposed on every hide, and show builds a new one.
        newsStage.dispose();
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    /**
     * Builds the strip under the title with the category icon, a "Contact us" line and a tappable
     * email line.
     */
    public void create_contact_us_group(Stage stage, Image imageFoeCategory) {
        Group contactGroup = new Group();
        contactGroup.setSize(game.appController.appWidth, game.menuScreen.topPanel.getHeight() - 0.88f *stage.getRoot().findActor("titleGroup").getHeight());
        // The strip's bottom lands at appHeight minus the top panel height. For example, a panel
        // of 302 and a title group of 200 give height 302 - 176 = 126 and y = appHeight - 302.
        contactGroup.setPosition(0, game.appController.appHeight - 0.88f *stage.getRoot().findActor("titleGroup").getHeight() - contactGroup.getHeight());

        Image background = new Image(game.appController.appTextureAtlas.findRegion("top_panel"));
        // The background is topPanelHeight tall, so it can reach above the strip.
        background.setSize(contactGroup.getWidth(), game.appController.topPanelHeight);
        contactGroup.addActor(background);

        // A square icon, as tall as the strip, at its left edge.
        imageFoeCategory.setSize(contactGroup.getHeight(),contactGroup.getHeight());
        imageFoeCategory.setPosition(0,0);
        contactGroup.addActor(imageFoeCategory);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        Label contactUsLabel = new Label(game.languageManager.getString("Contact us"), ls);
        contactUsLabel.setFontScale(0.2f);
        contactUsLabel.setHeight(contactGroup.getHeight()*0.5f);
        contactUsLabel.setAlignment(Align.left);
        contactUsLabel.setPosition(imageFoeCategory.getRight(), 0.5f*contactGroup.getHeight());
        contactGroup.addActor(contactUsLabel);

        Label.LabelStyle lsEmail = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        Label emailLabel = new Label(game.languageManager.getString("email address"), lsEmail);
        emailLabel.setFontScale(0.2f);
        emailLabel.setHeight(0.25f*contactGroup.getHeight());
        emailLabel.setAlignment(Align.left);
        emailLabel.setPosition(imageFoeCategory.getRight(), 0.25f*contactGroup.getHeight());
        contactGroup.addActor(emailLabel);

        emailLabel.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                game.appController.nativeUIelems.send_email();
            }
        });

        stage.addActor(contactGroup);
        // Raises the title above the strip so the strip's background does not cover it.
        stage.getRoot().findActor("titleGroup").setZIndex(contactGroup.getZIndex() + 1);
    }
}
