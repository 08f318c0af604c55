package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import app.betting.LoadingRow;

/**
 * A screen with its title under the top edge and the bottom bar; Back returns to the screen shown
 * before it. The plain screens (coins, avatar, history, premium shop) differ only in the title; the
 * search, account list, achievements (RatingScreen) and more games (TableSelectScreen) screens add
 * their content after show().
 */
public class TitledScreen implements Screen {

	CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
	LoadingRow title;
	final String titleKey;

	/**
	 * titleKey is the text key of the title.
	 */
	public TitledScreen(String titleKey) {
		this.titleKey = titleKey;
	}

	@Override
	public void show() {
		app.currentScreen = this;
		app.registerScreen(this);
		Gdx.graphics.setContinuousRendering(false);
		app.stage = new Stage(new ScreenViewport()) {
			// Back and Escape return to the screen shown before this one.
			public boolean keyDown(int keyCode) {
				if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
					app.goBack(TitledScreen.this);
				}
				return super.keyDown(keyCode);
			}
		};
		Gdx.input.setInputProcessor(app.stage);
		Gdx.input.setCatchKey(Input.Keys.BACK, true);
		app.stage.addActor(app.getAppController().getTopImage());
		app.stage.addActor(app.getAppController().getBackgroundOverlay());
		app.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
		app.stage.addActor(app.getAppController().getBottomBar());
		title = new LoadingRow(app.getTexts().translate(titleKey), 1);
		app.stage.addActor(title);
		// Added last so the overlay stays above the screen.
		app.stage.addActor(app.overlay);
		Gdx.graphics.requestRendering();
	}

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(0, 0, 0, 0);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		app.stage.act(Gdx.graphics.getDeltaTime());
		app.stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		app.stage.getViewport().update(width, height, true);
		app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
		title.resize(width, height);
	}

	@Override
	public void hide() {
		app.stage.clear();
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
}
