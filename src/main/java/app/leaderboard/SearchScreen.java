package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import app.betting.InputField;
import app.betting.UserProfileDialog;
import app.betting.ScaledLabel;
import app.model.Friend;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the user list by name. The query is typed into the field under the title; every key
 * filters the known users (the friends list) to those whose name contains it, ignoring case. A
 * tapped row asks for that user's info, which opens the profile. A player id (as the settings
 * screen copies it) followed by Enter opens that player's profile, known or not.
 */
public class SearchScreen extends TitledScreen {

	/**
	 * The text searched for. Set it before showing the screen; the field starts with it.
	 */
	public String query = "";
	InputField queryField;
	Table list;
	ScrollPane scrollPane;

	public SearchScreen() {
		super("Search");
	}

	@Override
	public void show() {
		super.show();

		queryField = new InputField(query, app.getAppController().getScreenWidth() * 0.05f, title.getY(), app.stage, false, true);
		queryField.textField.setMessageText(app.getTexts().translate("Search"));
		queryField.textField.setTextFieldListener(new TextField.TextFieldListener() {
			@Override
			public void keyTyped(TextField textField, char c) {
				query = textField.getText();
				if (c == '\n' || c == '\r') {
					textField.getOnscreenKeyboard().show(false);
					app.stage.setKeyboardFocus(null);
					if (query.trim().matches("[0-9]{1,18}")) showProfile(Long.parseLong(query.trim()));
				}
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
		// Moved last so the overlay (the profile dialog) stays above the list; adding it again to
		// the stage it is on would leave it where it is.
		app.overlay.toFront();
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
					if (app.getSoundBank().sfxEnabled) app.getSoundBank().button.play();
					showProfile(id);
				}
			});
			list.add(row).width(list.getWidth()).padLeft(list.getWidth() * 0.05f);
			list.row();
			Image delimiter = new Image(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
			list.add(delimiter).width(list.getWidth());
			list.row();
		}
		Gdx.graphics.requestRendering();
	}

	/**
	 * Puts the profile dialog on the overlay, blank, and asks for the user's info, which fills it.
	 */
	void showProfile(long id) {
		UserProfileDialog dialog = app.getAppController().getGameSession();
		dialog.hidePanel();
		app.overlay.addActor(dialog);
		JSONObject params = new JSONObject();
		try {
			params.put("id", id);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		app.getConnection().sendMessage("get_user_info", params);
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		queryField.setX(width * 0.05f);
		queryField.layout(title.getY(), width, height);
		queryField.setY(title.getY() - queryField.getHeight());
		scrollPane.setSize(width, queryField.getY() - app.getAppController().getBottomBarOffset());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		fillList();
	}
}
