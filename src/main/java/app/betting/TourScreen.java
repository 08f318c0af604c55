package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import app.image.GameInterface;

/**
 * Screen whose content is produced by the menu handler from the tour address for the current
 * language.
 */
public class TourScreen implements Screen {

    CardGameApp app;

    @Override
    public void render(float delta) {
        // No clear colour is set here, so whatever colour is current is used.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        app.stage.getViewport().update(width, height, true);
        // The game is reset before updateScore runs with the new size.
        app.getMenuHandler().resetGame();
        app.getMenuHandler().updateScore(height, width, 0);
        Gdx.graphics.requestRendering();
    }

    @Override
    public void show() {
        app.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    app.getMenuHandler().resetGame();
                    // Back leads to the login screen from the terms page (its license links), whatever
                    // was opened from the page, and from Tour to the screen it was opened from (the menu).
                    app.setScreen(TourScreen.this != app.licenseScreen && app.previousScreen != null ? app.previousScreen : app.startScreen);
                }
                return super.keyDown(keycode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        app.stage.addActor(app.getAppController().getGameState());
        // The server list is loaded before its tourData is read below.
        app.getServerList().loadServers();
        GameInterface g = app.getMenuHandler();
        // The tour address is passed through replaceStaticHost before use.
        // The license screen (the start screen's license links) shows the terms page instead.
        g.reportResult(app.replaceStaticHost(this == app.licenseScreen ? app.getServerList().config.getTosUrl(app.getTexts().getLanguageCode())
                : app.getServerList().config.getTourUrl(app.getTexts().getLanguageCode()))
                , (int) app.getAppController().getScreenHeight(), 0);
    }

    @Override
    public void hide() {
        // Resets on every way of leaving, not only on Back.
        app.getMenuHandler().resetGame();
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

    public TourScreen() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
    }
}
