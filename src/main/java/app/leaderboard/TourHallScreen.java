/*
 * Shows the tour hall of fame for one prize tier, chosen by prize before the screen is shown.
 * show() builds a fresh stage from shared actors, a results title, a scroll pane holding a table
 * and a champions footer. It then registers leaderboardListener for "tour_hall" replies and sends
 * the tier's command. When a matching reply arrives, the listener rebuilds the table with a header
 * per section and a row per entry and queues the avatars for download. Back or Escape resets the
 * tier through dispose(), stops the avatar refresh and returns to the main menu.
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
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.RSTLeaderboardPosition;

import app.betting.ChampionsPanel;
import app.betting.LeaderboardHeader;
import app.betting.LoadingRow;
import app.image.AvatarDownloader;
import app.net.JsonCallback;
import app.model.LeaderboardEntry;

import org.json.JSONArray;
import org.json.JSONObject;

public class TourHallScreen implements Screen{

    CardGameApp app;
    LoadingRow resultsTitle;
    ChampionsPanel footer;
    Table table;
    ScrollPane scrollPane;
    /**
     * The constructor and dispose() set this to "gold". show() reads it to choose the server
     * command, and the listener drops replies whose type differs.
     */
    public String prize; //"gold", "silver" or "bronze"

    @Override
    public void render(float delta) {
        // Clears to fully transparent black before each frame.
        Gdx.gl.glClearColor(0,0,0,0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        app.stage.getViewport().update(width, height, true);
        // The bottom bar takes the new width and keeps its height.
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        resultsTitle.resize(width, height);
        // Keeps the footer's top flush with the bottom of the results title.
        footer.resize(width, height, resultsTitle.getY()-footer.getHeight());
        // The list gets the height left after the bottom panel offset, the title and the footer
        // scaled by the same factor as in show(); the table is then resized to fill it.
        scrollPane.setSize(width, height- app.getAppController().getBottomPanelOffset()-resultsTitle.getHeight()-footer.getHeight()*0.9470199f);
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        // Re-lays out each row for the new width.
        Array<Actor> actors = table.getChildren();
        actors.ordered = false;
        for (int i = 0; i < actors.size; i++) {
            // The match is on the exact class, so subclasses of these row types are not resized.
            if (actors.get(i).getClass().equals(LeaderboardHeader.class)) {
                ((LeaderboardHeader) actors.get(i)).resize(width);
            }
            if (actors.get(i).getClass().equals(RSTLeaderboardPosition.class)) {
                ((RSTLeaderboardPosition) actors.get(i)).resize(width);
            }
        }
    }

    @Override
    public void show() {
        // Registers this instance on the app before the stage is built.
        app.tourHallScreen = this;
        // Rendering is on demand, so one frame is requested explicitly to draw the new stage.
        Gdx.graphics.setContinuousRendering(false);
        Gdx.graphics.requestRendering();
        app.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    // dispose() resets prize to "gold", so the next visit starts from the gold
                    // tier unless prize is set again.
                    TourHallScreen.this.dispose();
                    app.leadersScreen.stopRefreshTimer();
                    app.setScreen(app.mainMenuScreen);
                }
                return super.keyDown(keycode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
        // Actors draw in the order they are added, so the shared top image, state bar and bottom
        // bar sit beneath everything added later.
        app.stage.addActor(app.getAppController().getTopImage());
        app.stage.addActor(app.getAppController().getGameState());
        app.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        app.stage.addActor(app.getAppController().getBottomBar());
        resultsTitle = new LoadingRow(app.getTexts().translate("Results"), Align.center);
        app.stage.addActor(resultsTitle);
        // The footer is half the state bar's height, and its top meets the bottom of the title.
        float f = app.getAppController().getGameState().getHeight()*0.5f;
        footer = new ChampionsPanel(app.getAppController().getScreenWidth(), f,
                resultsTitle.getY()-f);
        // The handler is registered before any request is sent, so the reply cannot arrive
        // unhandled.
        app.getConnection().setHandler("tour_hall", leaderboardListener);
        table = new Table();
        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, app.getAppController().getBottomPanelOffset(), app.getAppController().getScreenWidth(),
                app.getAppController().getScreenHeight() - app.getAppController().getBottomPanelOffset() - resultsTitle.getHeight());
        // The table is shorter than the pane by the same scaled footer height that resize()
        // subtracts.
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight()-footer.getHeight()*0.9470199f);
        table.top();
        app.stage.addActor(scrollPane);
        app.stage.addActor(footer);
        //Показываем определенную таблицу
        if (prize.equals("gold")) {
            // Each known tier sends its own command; any other prize value sends nothing, and the
            // table stays empty.
            app.getConnection().sendCommand("tour_get_hall_gold");
        }
        else if (prize.equals("silver")) {
            app.getConnection().sendCommand("tour_get_hall_silver");
        }
        else if (prize.equals("bronze")) {
            app.getConnection().sendCommand("tour_get_hall_bronze");
        }
        // The avatar refresh started here is stopped by hide() and by the back key.
        app.leadersScreen.startAvatarRefresh();
        // Added last, so the overlay draws above every other actor.
        app.stage.addActor(app.overlay);
    }

    @Override
    public void hide() {
        // Stops the avatar refresh on any screen change, not only on back.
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
        // Restores the default tier.
        prize = "gold";
    }

    public TourHallScreen() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        // Gold is the default until a caller sets another tier.
        prize = "gold";
    }

    /**
     * Replies for another tier are ignored, and the table is cleared and rebuilt only for a
     * matching reply, so only the latest matching reply stays visible.
     */
    JsonCallback leaderboardListener = new JsonCallback() {
        @Override
        public void onResponse(String key, JSONObject response) {
            // Filters on the reply's "type" field, which holds the tier name.
            if (!response.optString("type").equals(prize))
                return;
            // A new downloader per reply collects that reply's avatars, and processNext at the end
            // starts them.
            AvatarDownloader downloader = new AvatarDownloader(app.getAvatarCache(), true, true);
            // Clears the previous rows before rebuilding.
            table.clear();
            TextureRegionDrawable delimiter = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
            TextureRegionDrawable frameDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("ava_frame"));
            if (response.optString("type").equals(prize)) {
                JSONObject jsonObject;
                // Each key of "desc" becomes one section, added in the order names() returns the
                // keys; its entries are read from the array of the same key under "items".
                JSONArray leaderboardTypes = response.optJSONObject("desc").names();
                for (int i = 0; i < leaderboardTypes.length(); i++) {
                    String leaderboardTypeKey = leaderboardTypes.optString(i);
                    // The header text is the section description in the current language code.
                    LeaderboardHeader header = new LeaderboardHeader(response.optJSONObject("desc").optJSONObject(leaderboardTypeKey).optString(app.getTexts().getLanguageCode()));
                    table.add(header).colspan(1);
                    table.row();
                    TextureRegionDrawable image = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("icon_leaderboard_star"));
                    // Adds every entry except the last, which is added below. With three entries,
                    // j covers 0 and 1 here and entry 2 goes below; with none, the bound is −1 and
                    // nothing runs.
                    for (int j = 0; j < response.optJSONObject("items").optJSONArray(leaderboardTypeKey).length() - 1; j++) {
                        jsonObject = response.optJSONObject("items").optJSONArray(leaderboardTypeKey).optJSONObject(j);
                        JSONObject userJson = jsonObject.optJSONObject("user");
                        // Only non-null avatars are queued for download.
                        if (!userJson.isNull("avatar"))
                            downloader.enqueue(userJson.optString("avatar"), true);
                        // The optional fields fall back to defaults: count −1 when missing or
                        // null, place −1 and pw 0.
                        LeaderboardEntry leaderboardEntry = new LeaderboardEntry(userJson.optLong("id"), userJson.optString("name"),
                                userJson.optString("avatar"), userJson.optString("frame"), userJson.optString("achieve"),
                                userJson.optLong("score"), userJson.optInt("pw", 0), userJson.has("count") && !userJson.isNull("count") ? userJson.optLong("count") :-1,
                                jsonObject.optInt("place", -1), userJson.optString("dtp"));
                        RSTLeaderboardPosition leadersTableRecord = new RSTLeaderboardPosition(app.getAppController().getScreenWidth(), app.getAppController().getRowHeight(),
                                RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, leaderboardEntry, delimiter, frameDrawable, image);
                        table.add(leadersTableRecord).colspan(1);
                        table.row();
                    }
                    // Skips the final-entry step for an empty section, leaving just its header.
                    if (response.optJSONObject("items").optJSONArray(leaderboardTypeKey).length() == 0)
                        continue;
                    // The section's last entry is built the same way as the others, except that
                    // its row background is hidden.
                    jsonObject = response.optJSONObject("items").optJSONArray(leaderboardTypeKey).optJSONObject(response.optJSONObject("items").optJSONArray(leaderboardTypeKey).length() - 1);
                    JSONObject userJson = jsonObject.optJSONObject("user");
                    if (!userJson.isNull("avatar"))
                        downloader.enqueue(userJson.optString("avatar"), true);
                    LeaderboardEntry leaderboardEntry = new LeaderboardEntry(userJson.optLong("id"), userJson.optString("name"),
                            userJson.optString("avatar"), userJson.optString("frame"), userJson.optString("achieve"),
                            userJson.optLong("score"), userJson.optInt("pw", 0), userJson.has("count") && !userJson.isNull("count") ? userJson.optLong("count") :-1,
                            jsonObject.optInt("place", -1), userJson.optString("dtp"));
                    RSTLeaderboardPosition leadersTableRecord = new RSTLeaderboardPosition(app.getAppController().getScreenWidth(), app.getAppController().getRowHeight(),
                            RSTLeaderboardPosition.LEADERBOARD_TYPE.NONE, leaderboardEntry, delimiter, frameDrawable, image);
                    leadersTableRecord.backgroundImage.setVisible(false);
                    table.add(leadersTableRecord).colspan(1);
                    table.row();
                }
            }
            // Starts downloads only after every row is built, so each row already exists when its
            // avatar is fetched.
            downloader.processNext();
        }
    };
}
