/*
 * Shows a rules page as a libGDX screen. Each time it is shown it builds a fresh Stage, moves the
 * game's shared background, shadow, bottom bar and net group onto it, and adds a title, a contact
 * band and a native web view that loads the localized help URL. Back or Escape hides the web view
 * and switches to the menu screen. Hiding the screen hides the web view and disposes the stage.
 * The stage is null until show runs, so render depends on show having run first.
 */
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

public class RulesScreen implements Screen{
    DurakGame game;
    String text;
    public Stage rulesStage;

    public RulesScreen(DurakGame game) {
        this.game = game;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        rulesStage.act(Gdx.graphics.getDeltaTime());
        rulesStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // Once the screen is switched, the key is still passed to the base Stage handler.
        rulesStage = new Stage(){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    game.appController.nativeUIelems.hide_webView();
                    game.setScreen(game.menuScreen);
                }
                return super.keyDown(keycode);
            }
        };

        Gdx.input.setInputProcessor(rulesStage);
        // Catching the back key lets Android's back button reach keyDown above instead of leaving
        // the app.
        Gdx.input.setCatchBackKey(true);

        game.currentScreen = game.rulesScreen;
        // Records this screen both as the current screen and in tab slot 0.
        game.currentTabScreens[0] = game.rulesScreen;

        // addActor takes these shared actors off whatever stage held them, so each screen must add
        // them again in its own show.
        rulesStage.addActor(game.background);
        // The z-indexes keep the shadow drawn over the background.
        game.background.setZIndex(0);

        rulesStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        game.set_title(rulesStage, game.languageManager.getString("Rules"));
        // Must follow set_title, because the contact band finds the "titleGroup" actor to size and
        // place itself.
        create_contact_us_group(rulesStage, new Image(game.appController.appTextureAtlas.findRegion("category_rules")));
        game.appController.nativeUIelems.show_webView(game.languageManager.getString("help url"));

        // The bottom bar is shared with the menu screen, so the pressed profile image, enabled
        // return button and red label stay on it after leaving.
        rulesStage.addActor(game.menuScreen.bottomBar);
        ((Image)game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
        game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
        ((Label)game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED);
        rulesStage.addActor(game.netGroup);
    }

    @Override
    public void hide() {
        game.appController.nativeUIelems.hide_webView();
        rulesStage.dispose();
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

    public void create_contact_us_group(Stage stage, Image imageFoeCategory) {
        Group contactGroup = new Group();
        // The height is the top panel minus 0.88 of the title's height. With a 1000 high app, a
        // 100 high title and a 300 high panel, the band is 212 high at y 700, ending at 912 just
        // below the title's covering part.
        contactGroup.setSize(game.appController.appWidth, game.menuScreen.topPanel.getHeight() - 0.88f *stage.getRoot().findActor("titleGroup").getHeight());
        contactGroup.setPosition(0, game.appController.appHeight - 0.88f *stage.getRoot().findActor("titleGroup").getHeight() - contactGroup.getHeight());

        Image background = new Image(game.appController.appTextureAtlas.findRegion("top_panel"));
        background.setSize(contactGroup.getWidth(), game.appController.topPanelHeight);
        contactGroup.addActor(background);

        // A square icon as tall as the band sits at the left, and both labels start at its right
        // edge.
        imageFoeCategory.setSize(contactGroup.getHeight(),contactGroup.getHeight());
        imageFoeCategory.setPosition(0,0);
        contactGroup.addActor(imageFoeCategory);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        Label contactUsLabel = new Label(game.languageManager.getString("Contact us"), ls);
        contactUsLabel.setFontScale(0.2f);
        contactUsLabel.setHeight(contactGroup.getHeight()*0.5f);
        contactUsLabel.setAlignment(Align.left);
        // "Contact us" fills the upper half of the band, and the email label sits in the quarter
        // below it.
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
        // Lifts the title above the band so the title is drawn over any overlap.
        stage.getRoot().findActor("titleGroup").setZIndex(contactGroup.getZIndex() + 1);
    }
}
