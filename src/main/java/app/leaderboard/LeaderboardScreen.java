/*
 * Shows the hall of fame for one category ("gold", "silver" or "bronze") as a scrolling list of
 * section headers, each followed by player rows. show() builds the stage, registers
 * responseHandler for "hall" responses, and sends the matching get_hall command. The list is
 * filled only when that response arrives. Avatar images for the rows are swapped in by the leaders
 * screen's refresh, which show() starts and hide() stops. dispose() resets the category to "gold",
 * and the Back key calls it before leaving.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.RSTLeaderboardPosition;
import app.betting.LeaderboardHeader;
import app.betting.LoadingRow;
import app.betting.TabBar;
import app.image.AvatarDownloader;
import app.model.LeaderboardEntry;
import app.net.JsonCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class LeaderboardScreen implements Screen{

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
	LoadingRow title;
	TabBar tabBar;
	/**
	 * Selects which command show() sends; any value other than the three handled ones sends none
	 * and leaves the list empty.
	 */
	public String category = "gold";
	Table list;
	ScrollPane scrollPane;
	@Override
	public void show() {
		app.currentScreen = this;
		Gdx.graphics.setContinuousRendering(false);
		// Back or Escape resets the category through dispose() and returns to the leaders screen.
		app.stage = new Stage(new ScreenViewport()) {
            public boolean keyDown (int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    LeaderboardScreen.this.dispose();
                    app.setScreen(app.leadersScreen);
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
		title = new LoadingRow(app.getTexts().translate("Hall"), 1);
		app.stage.addActor(title);
		// Half the game-state height tall, placed directly below the title.
		tabBar = new TabBar(app.getAppController().getScreenWidth(), app.getAppController().getGameState().getHeight()*0.5f,
				title.getY()-app.getAppController().getGameState().getHeight() * 0.5f);
		// Registered before the request is sent, so the response finds its handler.
		app.getConnection().setHandler("hall", responseHandler);
		list = new Table();
        scrollPane = new ScrollPane(list);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(),
        		app.getAppController().getScreenHeight()-app.getAppController().getBottomBarOffset()-title.getHeight());
        // The table is made shorter than the pane by part of the tab bar's height.
        list.setSize(scrollPane.getWidth(), scrollPane.getHeight()-tabBar.getHeight()*0.9470199f);
		list.top();
        app.stage.addActor(scrollPane);
        app.stage.addActor(tabBar);
		if (category.equals("gold")) {
			app.getConnection().sendCommand("get_hall_gold");
		}
		else if (category.equals("silver")) {
			app.getConnection().sendCommand("get_hall_silver");
		}
		else if (category.equals("bronze")) {
			app.getConnection().sendCommand("get_hall_bronze");
		}
		// The rows' avatars are swapped in by the leaderboard's refresh (they wait in its pendingImages).
		app.leadersScreen.startAvatarRefresh();
		app.stage.addActor(app.overlay);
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
		tabBar.resize(width, height, title.getY()-tabBar.getHeight());
		// Uses the same height split as show(): screen height minus the bottom bar, the title and
		// part of the tab bar.
		scrollPane.setSize(width, height-app.getAppController().getBottomBarOffset()-title.getHeight()-tabBar.getHeight()*0.9470199f);
		list.setSize(scrollPane.getWidth(), scrollPane.getHeight());
		list.top();
		SnapshotArray<Actor> actors = list.getChildren();
		actors.ordered = false;
		// The list holds section headers and player rows; each kind is resized its own way.
		for (int i = 0; i < actors.size; i++) {
			if (actors.get(i) instanceof LeaderboardHeader)
				((LeaderboardHeader) actors.get(i)).resize(width);
			else if (actors.get(i) instanceof RSTLeaderboardPosition)
				((RSTLeaderboardPosition) actors.get(i)).resize(width);
		}
	}

	@Override
	public void hide() {
		app.leadersScreen.stopRefreshTimer();
	}

	@Override
	public void pause() {
		
	}

	@Override
	public void resume() {

	}

	@Override
	public void dispose() {
		category = "gold";
	}
	
	JsonCallback responseHandler = new JsonCallback() {
		@Override 
		public void onResponse(String responseType, JSONObject json) {
			// Each response gets its own downloader, and all avatars are queued before the single
			// processNext at the end.
			final AvatarDownloader downloader = new AvatarDownloader(app.getAvatarCache(), true, true);
			// The list is cleared even when the response is then ignored.
			list.clear();
			TextureRegionDrawable delimiterDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
			TextureRegionDrawable frameDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_frame"));
			// A response for a category other than the current one adds nothing.
			if (json.optString("type").equals(category)) {
				JSONObject content = json.optJSONObject("desc");
				// Each key of "desc" is a section id; its header text is desc[id] in the current
				// language, and its rows come from items[id].
				JSONArray keys = content.names();
				for (int i=0; i<keys.length(); i++) {
					String id = keys.optString(i);
					LeaderboardHeader header = new LeaderboardHeader(json.optJSONObject("desc").optJSONObject(id).optString(app.getTexts().getLanguageCode()));
					list.add(header);
					list.row();
					TextureRegionDrawable starDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_leaderboard_star"));
					JSONArray leadersArray = json.optJSONObject("items").optJSONArray(id);
					// Every entry except the last is added here; with three entries, j covers 0
					// and 1, and entry 2 is handled after the loop.
					for (int j=0; j<leadersArray.length()-1; j++) {
						JSONObject leader = json.optJSONObject("items").optJSONArray(id).optJSONObject(j);
						JSONObject userContent = leader.optJSONObject("user");
						if(!userContent.isNull("avatar")) 
							downloader.enqueue(userContent.optString("avatar"), true);
						// Stays -1 when "count" is missing or null.
						long creditCount = -1;

						if (userContent.has("count") && !userContent.isNull("count")) {
							creditCount = userContent.optLong("count");
						}

						LeaderboardEntry userInfo = new LeaderboardEntry(
								userContent.optLong("id"), userContent.optString("name"), userContent.optString("avatar"),
								userContent.optString("frame"), userContent.optString("achieve"), userContent.optLong("score"),
								userContent.optInt("pw", 0), creditCount, leader.optInt("place"), userContent.optString("dtp"));

						RSTLeaderboardPosition userStats = new RSTLeaderboardPosition(
								app.getAppController().getScreenWidth(), app.getAppController().getRowHeight(), RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, userInfo,
								delimiterDrawable, frameDrawable, starDrawable);
						list.add(userStats);
						list.row();
					}
					// The last entry of each group is added without a background
					JSONObject leader = json.optJSONObject("items").optJSONArray(id).optJSONObject(json.optJSONObject("items").optJSONArray(id).length()-1);
					JSONObject userContent = leader.optJSONObject("user");
					if(!userContent.isNull("avatar")) 
						downloader.enqueue(userContent.optString("avatar"), true);
					long creditCount = -1;
					if (userContent.has("count") && !userContent.isNull("count")) {
						creditCount = userContent.optLong("count");
					}
					LeaderboardEntry userInfo = new LeaderboardEntry(
							userContent.optLong("id"), userContent.optString("name"), userContent.optString("avatar"),
							userContent.optString("frame"), userContent.optString("achieve"), userContent.optLong("score"),
							userContent.optInt("pw", 0), creditCount, leader.optInt("place"), userContent.optString("dtp"));
					RSTLeaderboardPosition userStats = new RSTLeaderboardPosition(
							app.getAppController().getScreenWidth(), app.getAppController().getRowHeight(), RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, userInfo,
							delimiterDrawable, frameDrawable, starDrawable);
					userStats.backgroundImage.setVisible(false);
					list.add(userStats);
					list.row();
				}
			}
			// Starts downloading the queued avatars.
			downloader.processNext();
		}
	};
}
