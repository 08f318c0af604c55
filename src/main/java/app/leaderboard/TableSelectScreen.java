package app.leaderboard;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;
import app.net.AppEntry;

/**
 * The main menu's More games: the games of servers.json ("games" "apps", ClientConfig.getRooms())
 * in their sort order, each with its icon and its name in the player's language, rows drawn as the
 * server list draws its servers. A tap opens that game's store page (GameInterface.logEvent).
 */
public class TableSelectScreen extends TitledScreen {

	public TableSelectScreen() {
		super("More games");
	}

	@Override
	public void show() {
		super.show();
		Table list = new Table();
		ScrollPane scrollPane = new ScrollPane(list);
		scrollPane.setScrollingDisabled(true, false);
		scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
				app.getAppController().getScreenHeight() - app.getAppController().getBottomBarOffset() - title.getHeight());
		list.top();
		app.stage.addActor(scrollPane);
		HashMap<Integer, AppEntry> rooms = app.getServerList().config.getRooms();
		ArrayList<Integer> order = new ArrayList<>(rooms.keySet());
		Collections.sort(order);
		String language = app.getTexts().getLanguageCode();
		for (Integer sort : order) {
			final AppEntry entry = rooms.get(sort);
			Group row = new Group();
			row.setSize(scrollPane.getWidth(), app.getAppController().getScreenHeight() * 0.1f);
			Image icon = new Image(app.getAppController().getUiAtlas().findRegion("white"));
			icon.setBounds(row.getHeight() * 0.1f, row.getHeight() * 0.05f, row.getHeight() * 0.9f, row.getHeight() * 0.9f);
			icon.setName(entry.getIcon());
			new RemoteImageLoader(icon, false, false).loadImage(entry.getIcon());
			row.addActor(icon);
			row.addActor(new ScaledLabel(entry.getName(language), app.getAppController().getWhiteStyle(), 0.17f, Touchable.disabled,
					row.getWidth() - icon.getRight() * 1.2f, row.getHeight() * 0.9f, Align.left, icon.getRight() * 1.2f, row.getHeight() * 0.05f));
			row.addListener(new ClickListener() {
				@Override
				public void clicked(InputEvent event, float x, float y) {
					// The store page address as the code builds its own (StartActivity.logEvent).
					app.getMenuHandler().logEvent("market://details?id=" + entry.getAppId());
				}
			});
			list.add(row);
			list.row();
		}
		// Added last so the overlay stays above the list.
		app.stage.addActor(app.overlay);
		app.overlay.toFront();
	}
}
