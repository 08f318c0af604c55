package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import app.betting.InputField;
import app.betting.LoadingRow;
import app.betting.ScaledLabel;
import app.model.Friend;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the user list by name. The query is typed into the field under the title; every key
 * filters the known users (the friends list) to those whose name contains it, ignoring case. A
 * tapped row asks for that user's info, which opens the profile.
 */
public class SearchScreen implements Screen {

	CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
	/**
	 * The text searched for. Set it before showing the screen; the field starts with it.
	 */
	public String query = "";
	LoadingRow title;
	InputField queryField;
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
					app.goBack(SearchScreen.this);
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
		title = new LoadingRow(app.getTexts().translate("Search"), 1);
		app.stage.addActor(title);

		queryField = new InputField(query, app.getAppController().getScreenWidth() * 0.05f, title.getY(), app.stage, false, true);
		queryField.textField.setMessageText(app.getTexts().translate("Search"));
		queryField.textField.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char c) {
				if (c == '\n' || c == '\r') {
					textField.getOnscreenKeyboard().show(false);
					app.stage.setKeyboardFocus(null);
				}
				query = textField.getText();
				fillList();
			}
		});
		queryField.refresh();
		app.stage.addActor(queryField);

		list = new Table();
		scrollPane = new ScrollPane(list);
		scrollPane.setSmoothScrolling(true);
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
				queryField.getY() - app.getAppController().getBottomBarOffset());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		app.stage.addActor(scrollPane);
		fillList();
		// Added last so the overlay stays above the list.
		app.stage.addActor(app.overlay);
		Gdx.graphics.requestRendering();
	}

	/**
	 * Lists the known users whose name contains the query; an empty query lists them all.
	 */
	void fillList() {
		list.clear();
		String q = query.trim().toLowerCase();
		for (Map.Entry<Long, Friend> entry : app.friendsScreen.friends.entrySet()) {
			final long id = entry.getKey();
			String name = entry.getValue().name;
			if (name == null || !name.toLowerCase().contains(q)) continue;
			ScaledLabel row = new ScaledLabel(name, app.getAppController().getWhiteStyle(), 0.25f, Touchable.enabled,
					list.getWidth(), app.getAppController().getRowHeight(), Align.left, 0, 0);
			row.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					if (app.getSocialController().sfxEnabled) app.getSocialController().button.play();
					JSONObject params = new JSONObject();
					try {
						params.put("id", id);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					app.getConnection().sendMessage("get_user_info", params);
				}
			});
			list.add(row).width(list.getWidth()).padLeft(list.getWidth() * 0.05f);
			list.row();
			Image delimiter = new Image(app.getAppController().getAtlas().findRegion("delimiter_for_lists"));
			list.add(delimiter).width(list.getWidth());
			list.row();
		}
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
		queryField.setX(width * 0.05f);
		queryField.layout(title.getY(), width, height);
		queryField.setY(title.getY() - queryField.getHeight());
		scrollPane.setSize(width, queryField.getY() - app.getAppController().getBottomBarOffset());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		fillList();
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
