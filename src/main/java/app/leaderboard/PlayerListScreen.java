package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.SnapshotArray;
import app.betting.PlayerProfileCard;

import java.util.Iterator;

/**
 * The accounts kept on this device (usersJson), one PlayerProfileCard each. Tapping a card while
 * this screen is shown signs in with that account (ProfileClickListener).
 */
public class PlayerListScreen extends TitledScreen {

	Table list;
	ScrollPane scrollPane;

	public PlayerListScreen() {
		super("Accounts");
	}

	@Override
	public void show() {
		super.show();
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
		app.overlay.toFront();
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
		super.render(delta);
	}

	@Override
	public void resize(int width, int height) {
		super.resize(width, height);
		scrollPane.setSize(width, height - app.getAppController().getBottomBarOffset() - title.getHeight());
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		SnapshotArray<Actor> cards = list.getChildren();
		for (int i = 0; i < cards.size; i++) {
			((PlayerProfileCard) cards.get(i)).setPanelWidth(width);
		}
	}
}
