package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;

import app.betting.LoadingRow;

/**
 * Shows the news or the rules page in a native web view, with a title, a contact strip and the
 * shared bottom bar on a stage. setType chooses which one; the two differ only in the title, the
 * category icon and the page address.
 */
public class NewsAndRulesScreen implements Screen{

    public enum TYPE {NEWS, RULES}

    CardGameApp game;
    public Stage newsStage;
    TYPE type = TYPE.NEWS;
    LoadingRow title;
    Group contactGroup;

    public NewsAndRulesScreen() {
        this.game = (CardGameApp) Gdx.app.getApplicationListener();
    }

    /**
     * Takes effect on the next show().
     */
    public void setType(TYPE type) {
        this.type = type;
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        newsStage.act(Gdx.graphics.getDeltaTime());
        newsStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        newsStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        title.resize(width, height);
        layoutContactGroup(width);
        // The web view is not a stage actor: it is moved and sized to the new strip position.
        float bottom = game.getAppController().getBottomBarOffset();
        game.getMenuHandler().updateScore((int) (contactGroup.getY() - bottom), width, height - contactGroup.getY());
    }

    @Override
    public void show() {
        // The web view is not a stage actor, so Back or Escape hides it before going back.
        newsStage = new Stage(new ScreenViewport()){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    game.getMenuHandler().resetGame();
                    game.goBack(NewsAndRulesScreen.this);
                }
                return super.keyDown(keycode);
            }
        };
        game.stage = newsStage;

        Gdx.input.setInputProcessor(newsStage);
        // Stops the Android back key from leaving the app so keyDown receives it.
        Gdx.input.setCatchBackKey(true);

        game.currentScreen = this;
        game.registerScreen(this);

        newsStage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);

        newsStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);

        // Tells the server the news was read, but only when new news is flagged.
        if (type == TYPE.NEWS && game.getConnection().hasNews) {
            game.getConnection().sendCommand("news_readed");
        }

        // The contact strip hangs below the title, so the title must be set first.
        title = new LoadingRow(game.getTexts().translate(type == TYPE.NEWS ? "News" : "Rules"), 1);
        newsStage.addActor(title);
        create_contact_us_group(newsStage, new Image(game.getAppController().getUiAtlas().findRegion(
                type == TYPE.NEWS ? "category_news" : "category_rules")));
        showPage();

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        newsStage.addActor(game.getAppController().getBottomBar());
        // Added last so it is drawn above the rest of the stage.
        newsStage.addActor(game.overlay);
    }

    /**
     * Opens the page in the web view between the contact strip and the bottom bar. posY counts
     * from the top of the screen, as Android views do.
     */
    void showPage() {
        String language = game.getTexts().getLanguageCode();
        String url = type == TYPE.NEWS ? game.getServerList().config.getNewsUrl(language)
                : game.getServerList().config.getHelpUrl(language);
        float bottom = game.getAppController().getBottomBarOffset();
        game.getMenuHandler().reportResult(url, (int) (contactGroup.getY() - bottom),
                game.getAppController().getScreenHeight() - contactGroup.getY());
    }

    @Override
    public void hide() {
        game.getMenuHandler().resetGame();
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
        contactGroup = new Group();

        Image background = new Image(game.getAppController().getUiAtlas().findRegion("top_panel"));
        background.setName("contactBackground");
        contactGroup.addActor(background);

        imageFoeCategory.setName("categoryImage");
        contactGroup.addActor(imageFoeCategory);

        Label contactUsLabel = new Label(game.getTexts().translate("Contact us"), game.getAppController().getGrayStyle());
        contactUsLabel.setFontScale(0.2f);
        contactUsLabel.setAlignment(Align.left);
        contactUsLabel.setName("contactUsLabel");
        contactGroup.addActor(contactUsLabel);

        Label emailLabel = new Label(game.getTexts().translate("email address"), game.getAppController().getRedStyle());
        emailLabel.setFontScale(0.2f);
        emailLabel.setAlignment(Align.left);
        emailLabel.setName("emailLabel");
        contactGroup.addActor(emailLabel);

        emailLabel.addListener(new ClickListener(){
            public void clicked(InputEvent event, float x, float y){
                // Opens a support mail addressed to the "email address" text.
                game.getMenuHandler().loadProgress();
            }
        });

        layoutContactGroup(game.getAppController().getScreenWidth());
        stage.addActor(contactGroup);
        // Raises the title above the strip so the strip's background does not cover it.
        title.setZIndex(contactGroup.getZIndex() + 1);
    }

    /**
     * The strip is as tall as the title and hangs right below it; the icon is a square of its height
     * at the left edge, with the two lines beside it.
     */
    void layoutContactGroup(float width) {
        contactGroup.setSize(width, title.getHeight());
        contactGroup.setPosition(0, title.getY() - contactGroup.getHeight());
        contactGroup.findActor("contactBackground").setSize(width, contactGroup.getHeight());

        // A square icon, as tall as the strip, at its left edge.
        Image imageFoeCategory = contactGroup.findActor("categoryImage");
        imageFoeCategory.setSize(contactGroup.getHeight(),contactGroup.getHeight());
        imageFoeCategory.setPosition(0,0);

        Label contactUsLabel = contactGroup.findActor("contactUsLabel");
        contactUsLabel.setHeight(contactGroup.getHeight()*0.5f);
        contactUsLabel.setPosition(imageFoeCategory.getRight(), 0.5f*contactGroup.getHeight());

        Label emailLabel = contactGroup.findActor("emailLabel");
        emailLabel.setHeight(0.25f*contactGroup.getHeight());
        emailLabel.setPosition(imageFoeCategory.getRight(), 0.25f*contactGroup.getHeight());
    }
}
