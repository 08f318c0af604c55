package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import app.betting.LoadingRow;
import app.betting.PlayerProfileCard;

import java.util.Iterator;

/**
 * The accounts kept on this device (usersJson), one PlayerProfileCard each. Tapping a card while
 * this screen is shown signs in with that account (ProfileClickListener).
 */
public class PlayerListScreen implements Screen {

	CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
	LoadingRow title;
	Table list;
	ScrollPane scrollPane;

	@Override
	public void show() {
		app.currentScreen = this;
		app.registerScreen(this);
		Gdx.graphics.setContinuousRendering(false);
		app.stage = new Stage(new ScreenViewport()) {
			// Back and Escape return to the screen shown before this one.
			public boolean keyDown(int keyCode) {
				if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
					app.goBack(PlayerListScreen.this);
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
		title = new LoadingRow(app.getTexts().translate("Accounts"), 1);
		app.stage.addActor(title);
		list = new Table();
		scrollPane = new ScrollPane(list);
		scrollPane.setSmoothScrolling(true);
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
				app.getAppController().getScreenHeight() - app.getAppController().getBottomBarOffset() - title.getHeight());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		app.stage.addActor(scrollPane);
		reloadList();
		// Added last so the overlay stays above the list.
		app.stage.addActor(app.overlay);
		Gdx.graphics.requestRendering();
	}

	/**
	 * Rebuilds the cards from usersJson. The current account is marked as chosen; the last card
	 * hides its delimiter.
	 */
	public void reloadList() {
		app.usersChanged = false;
		list.clear();
		if (app.usersJson != null) {
			Iterator<String> keys = app.usersJson.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				PlayerProfileCard user = new PlayerProfileCard(k, app.usersJson.optJSONObject(k), list.getWidth(), app.getAppController().getRowHeight() * 0.9f);
				user.setName(app.usersJson.optJSONObject(k).optString("rid"));
				if (!keys.hasNext()) user.delimiter.setVisible(false);
				if (k.equals(app.getConnection().authToken)) {
					user.setChoiceSelected(true);
				}
				list.add(user);
				list.row();
			}
		}
		Gdx.graphics.requestRendering();
	}

	@Override
	public void render(float delta) {
		// A change to the stored accounts while the list is open rebuilds it.
		if (app.usersChanged) reloadList();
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
		scrollPane.setSize(width, height - app.getAppController().getBottomBarOffset() - title.getHeight());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		SnapshotArray<Actor> cards = list.getChildren();
		for (int i = 0; i < cards.size; i++) {
			((PlayerProfileCard) cards.get(i)).setPanelWidth(width);
		}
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
