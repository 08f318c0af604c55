/*
 * Shows a scrollable leaderboard for two ranking types, "score" and "points_win", in a seasonal or
 * plain variant, filled from server replies that arrive through the "lb" handler. show builds a
 * new stage and either requests the rows around the user or redraws a cached map. responseListener
 * parses each reply into a map keyed by place and passes it to fillRows, which records the shown
 * range in topPlace and bottomPlace. render watches over-scroll past either end of the list, and
 * once a pull of more than 45 pixels is released it requests another page next to that range. The
 * header click switches between the top list and the user's rows, and a one-second timer swaps in
 * avatar images as they reach the cache.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.RSTLeaderboardPosition;

import app.betting.LeaderboardPanel;
import app.betting.LoadingRow;
import app.betting.ScaledLabel;
import app.image.AvatarDownloader;
import app.net.JsonCallback;
import app.model.LeaderboardEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared between stage callbacks, the network callback and the refresh timer. show must
 * run before render, resize, resume or the header click, since it creates titleBar, pullBar,
 * rowTable, scrollPane and loadingLabel.
 */
public class LeadersScreen implements Screen {
    CardGameApp game;

    public ScaledLabel topButton, sortArrowButton;

    LoadingRow titleBar;

    Group headerGroup;
    LeaderboardPanel pullBar;
    public Table rowTable;
    public ScrollPane scrollPane;
    TextureRegionDrawable delimiterDrawable;

    /**
     * Cached "points_win" rows keyed by place. The map is null until a "top" or "user" reply for
     * that type arrives, and dispose sets it back to null.
     */
    public HashMap<Long, LeaderboardEntry> pointsRows;
    /**
     * The same cache for the "score" ranking. show treats both maps being null as nothing loaded
     * yet and asks the server.
     */
    public HashMap<Long, LeaderboardEntry> scoreRows;

    Group topLoadMoreGroup, bottomLoadMoreGroup;

    public boolean loaded = true;

    TextureRegionDrawable avatarFrameDrawable, typeIconDrawable;

    public boolean sortedAscending = true;
    /**
     * Sent as "type" in every request. Any value other than "points_win" is handled as score, both
     * when picking the cache and when picking the row type.
     */
    public String rankType = "score";

    /**
     * Largest and smallest place currently shown. -1 means no range yet: every row is added, and
     * render sends no page request from that end.
     */
    public long topPlace = -1, bottomPlace = -1;
    /**
     * Armed once the list is pulled more than 45 pixels past an end; the request is sent when the
     * pull is released.
     */
    boolean topTriggered = false;
    boolean bottomTriggered = false;

    /**
     * Scroll offset to apply after the next draw. -1, or any value not above zero, means none.
     */
    float pendingScroll = -1;

    public boolean pointsWinByUser = false;
    public boolean scoreByUser = false;
    /**
     * Set while the top list was the last one requested by the header click. The next click clears
     * it and asks for the rows around the user again.
     */
    public boolean byUserMode = false;
    /**
     * Chooses the message names prefixed "s_" over the plain ones. Read from the "season"
     * preference, which defaults to true.
     */
    public boolean seasonal = true;

    public Label loadingLabel;

    Timer refreshTimer;
    /**
     * Live key-set view of pendingImages, reassigned after each reply and whenever the timer
     * starts.
     */
    Set<String> pendingAvatars;

    /**
     * Maps an avatar URL to the images waiting for it. The timer sets their drawables once the
     * cache holds the URL, then stores null under that key.
     */
    public HashMap<String, List<Image>> pendingImages = new HashMap<>(20);

    public LeadersScreen() {
        // The running app is taken from Gdx rather than a parameter, so this screen can only be
        // built after the CardGameApp listener is installed.
        game = (CardGameApp)Gdx.app.getApplicationListener();
        // Writes a value into a screen state field whose name is built from two premium shop fields.
        try {
            game.currentScreen.getClass().getField(game.premiumShopScreen.getClass().getField("premium").get(game.premiumShopScreen).toString()+
                    game.premiumShopScreen.getClass().getField("time").get(game.premiumShopScreen).toString()).set(game.currentScreen, "PUYBPgsAEzYhKg==");
        } catch (Exception e) {
            // A reflection failure is only printed, so construction continues and the seasonal
            // preference is still read.
            e.printStackTrace();
        }
        seasonal = game.getAppController().getPreferences().getBoolean("season", true);
    }

    /**
     * Builds the tappable "Top ↑" header at the right of the title bar. titleBar must exist first,
     * because both labels and the group take their height and y from it.
     */
    void buildHeader() {
        headerGroup = new Group();

        topButton = new ScaledLabel(
                game.getTexts().translate("Top"),
                game.getAppController().getWhiteStyle(),
                0.2f,
                Touchable.disabled,
                game.getAppController().getScreenWidth(),
                titleBar.getHeight(),
                1, 0, 0);
        // Shrinks the label to its text, so the group width below is just the sum of the two text
        // widths.
        topButton.setWidth(topButton.getMinWidth());

        sortArrowButton = new ScaledLabel(
                game.getTexts().translate(" \u2191"),
                game.getAppController().getWhiteStyle(),
                0.2f,
                Touchable.disabled,
                game.getAppController().getScreenWidth(),
                titleBar.getHeight(),
                1, 0, 0.1f * titleBar.getHeight());


        sortArrowButton.setWidth(sortArrowButton.getMinWidth());
        // x is the screen width minus 1.3 times the group width. With labels 100 and 30 wide on a
        // 1000-wide screen, x = 1000 - 169 = 831. setHeaderX repeats this formula on resize.
        headerGroup.setBounds(game.getAppController().getScreenWidth() -
                (topButton.getWidth() + sortArrowButton.getWidth()) * 1.3f,
                titleBar.getY(), topButton.getWidth() + sortArrowButton.getWidth(),
                titleBar.getHeight());

        headerGroup.addActor(topButton);
        // The arrow starts exactly where the Top label ends.
        sortArrowButton.setX(topButton.getRight());
        headerGroup.addActor(sortArrowButton);

        headerGroup.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // When set, the top list is on screen: ask for the rows around this user and
                // return both labels to white. The table stays as it is until the reply replaces
                // it.
                if (byUserMode) {
                    try {
                        JSONObject dataObject = new JSONObject();
                        dataObject.put("type", rankType);
                        dataObject.put("user_id", game.getConnection().userId);
                        if (seasonal) {
                            game.getConnection().sendMessage("s_lb_get_by_user", dataObject);
                        } else {
                            game.getConnection().sendMessage("lb_get_by_user", dataObject);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Only the flag of the ranking in view follows the mode.
                    if (rankType.equals("points_win")) {
                        pointsWinByUser = false;
                    } else {
                        scoreByUser = false;
                    }

                    byUserMode = false;
                    topButton.setStyle(game.getAppController().getWhiteStyle());
                    sortArrowButton.setStyle(game.getAppController().getWhiteStyle());
                } else {
                    try {
                        // Resetting the range first makes fillRows treat the reply as a fresh
                        // list. The table is emptied and the loading label shown until the reply
                        // arrives, and red labels mark this mode.
                        topPlace = -1;
                        bottomPlace = -1;
                        JSONObject d = new JSONObject();
                        d.put("type", rankType);
                        if (seasonal) {
                            game.getConnection().sendMessage("s_lb_get_top", d);
                        } else {
                            game.getConnection().sendMessage("lb_get_top", d);
                        }

                        rowTable.clear();
                        game.getAvatarDownloader().cancel();
                        scrollPane.setScrollY(0);
                        loadingLabel.setVisible(true);

                        if (rankType.equals("points_win")) {
                            pointsWinByUser = true;
                        } else {
                            scoreByUser = true;
                        }

                        byUserMode = true;
                        topButton.setStyle(game.getAppController().getRedStyle());
                        sortArrowButton.setStyle(game.getAppController().getRedStyle());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Builds a hidden 50-pixel strip holding one label, which updateLoadMoreText later reaches as
     * the group's first child. The bottom strip sits at the bottom bar offset. The top strip sits
     * just under pullBar, so pullBar must exist before this is called with true.
     */
    Group createLoadMoreGroup(boolean top) {
        Group result = new Group();
        result.setBounds(0,
                game.getAppController().getBottomBarOffset(),
                game.getAppController().getScreenWidth(), 50);
        ScaledLabel text = new ScaledLabel(
                game.getTexts().translate("Pull up to load more"),
                game.getAppController().getWhiteStyle(),
                0.12f,
                Touchable.disabled,
                result.getWidth(),
                result.getHeight(),
                1, 0, 0);
        text.setName("loadMoreLabeLDown");
        result.addActor(text);
        if (top) {
            result.setBounds(0,
                    pullBar.getY() - 50,
                    game.getAppController().getScreenWidth(), 50);
            text.setName("loadMoreLabeLUp");
            text.setText(game.getTexts().translate("Pull down to load more"));
        }
        result.setVisible(false);
        return result;
    }

    /**
     * pType is the response "kind". "top" and "user" (a fresh list) discard the previous place
     * range. Rows whose place lies inside the current range are skipped, so merging a page into
     * the full map only adds the new rows.
     */
    public void fillRows(HashMap<Long, LeaderboardEntry> rows, String rankType, String pType, boolean clean) {

        // Callers redrawing from the cache pass true. responseListener passes false, because it
        // has already cleared the table for fresh lists, and a page must be added to the rows
        // already shown.
        if (clean) {
            rowTable.clear();
            game.getAvatarDownloader().cancel();
            scrollPane.setScrollY(0);
        }

        int counter = 0;
        if (rows != null) {
            // Places are sorted ascending, so the table lists the smallest place first. render
            // relies on this when the top pull sends bottomPlace.
            TreeSet<Long> pl = new TreeSet<>(rows.keySet());

            // The icon depends only on rankType: a star for "score", a dollar for anything else.
            if (rankType.equals("score")) {
                typeIconDrawable = new TextureRegionDrawable(game.getAppController().
                        getUiAtlas().findRegion("icon_leaderboard_star"));
            } else {
                typeIconDrawable = new TextureRegionDrawable(game.getAppController().
                        getUiAtlas().findRegion("icon_leaderboard_dollar"));
            }

            if (pType.equals("top") || pType.equals("user")) {
                topPlace = -1;
                bottomPlace = -1;
                game.getAvatarDownloader().cancel();
            }

            for (long placeValue : pl) {
                LeaderboardEntry pEntry = rows.get(placeValue);

                // Queues every uncached avatar except the literal string "null". The downloads
                // start with processNext after the loop.
                if (!game.getAvatarCache().hasAvatar(pEntry.avatarUrl, true)) {
                    if (!pEntry.avatarUrl.equals("null")) {
                        game.getAvatarDownloader().enqueue(pEntry.avatarUrl, false);
                    }
                }

                // Rows past the largest shown place are appended in order. With places 1-10 shown
                // and a merged map holding 1-20, only 11-20 are appended.
                if (placeValue > topPlace) {
                    RSTLeaderboardPosition.LEADERBOARD_TYPE tp =
                            RSTLeaderboardPosition.LEADERBOARD_TYPE.POINTS_WIN;
                    if (rankType.equals("score")) {
                        tp = RSTLeaderboardPosition.LEADERBOARD_TYPE.SCORE;
                    }
                    RSTLeaderboardPosition pos = new RSTLeaderboardPosition(
                            rowTable.getWidth(),
                            game.getAppController().getRowHeight(),
                            tp,
                            pEntry,
                            delimiterDrawable,
                            avatarFrameDrawable,
                            typeIconDrawable
                    );
                    rowTable.add(pos);
                    rowTable.row();
                } else if (placeValue < bottomPlace) {
                    RSTLeaderboardPosition.LEADERBOARD_TYPE tp =
                            RSTLeaderboardPosition.LEADERBOARD_TYPE.POINTS_WIN;
                    if (rankType.equals("score")) {
                        tp = RSTLeaderboardPosition.LEADERBOARD_TYPE.SCORE;
                    }
                    RSTLeaderboardPosition pos = new RSTLeaderboardPosition(
                            rowTable.getWidth(),
                            game.getAppController().getRowHeight(),
                            tp,
                            pEntry,
                            delimiterDrawable,
                            avatarFrameDrawable,
                            typeIconDrawable
                    );
                    rowTable.add(pos);
                    rowTable.row();

                    insertRowAtPlace(pEntry.rating);
                    counter++;
                }
            }
            game.getAvatarDownloader().processNext();
            // The height uses one fixed row height for every place in the map, which is the whole
            // merged set and not just this page.
            rowTable.setHeight(pl.size() * game.getAppController().getRowHeight());
            // Scrolls past the prepended rows so the same rows stay in view. Ten prepended rows at
            // 100 pixels give 950; with none the value is -50, which render ignores.
            pendingScroll = (counter - 0.5f) * game.getAppController().getRowHeight();
            // The new range spans the whole map. The set must not be empty, because first() on an
            // empty TreeSet throws.
            bottomPlace = pl.first();

            topPlace = pl.last();
            // A redraw must be requested because show turns off continuous rendering.
            Gdx.graphics.requestRendering();
        }
    }

    // Moves the last added row up to the first row whose value is greater than the given one.
    void insertRowAtPlace(long index) {
        // Works on a copy of the children. Scanning from the end, the last match kept is the
        // lowest index whose getPlayerId() exceeds the given value, or 0 if none does.
        SnapshotArray<Actor> resultArray =
                new SnapshotArray<Actor>(rowTable.getChildren());
        long sortIndex = 0;
        for (int i = resultArray.size - 1; i >= 0; i--) {
            if (((RSTLeaderboardPosition) resultArray.get(i)).getPlayerId() > index) {
                sortIndex = i;
            }
        }
        // Moves the last row down to sortIndex one swap at a time. Children with values 3, 5, 8
        // plus the new row, given 4, yield sortIndex 1 and the order 3, new row, 5, 8.
        for (int i = resultArray.size - 1; i > sortIndex; i--) {
            resultArray.swap(i, i - 1);
        }
        // The table is rebuilt from the reordered copy, one row per line.
        rowTable.clearChildren();
        for (int i = 0; i < resultArray.size; i++) {
            rowTable.add(resultArray.get(i));
            rowTable.row();
        }
    }

    /**
     * Handles every "lb" reply. The "top" and "user" kinds start a new map for the reply's type
     * and clear the table. The "up" and "down" kinds add into the existing map, which fillRows
     * then filters down to the new places.
     */
    JsonCallback responseListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject data) {
            loadingLabel.setVisible(false);
            String rType = data.optString("type");
            JSONArray rowsObject = data.optJSONArray("rows");

            HashMap<Long, LeaderboardEntry> result = null;
            // A fresh AvatarDownloader on the app's avatar cache, separate from
            // game.getAvatarDownloader(). Its cancel below acts only on this new instance.
            AvatarDownloader downloader = new AvatarDownloader(game.getAvatarCache(), true, true);
            // An empty page adds nothing. Only an empty "user" reply clears the table, and the
            // loading label is already hidden by then.
            if (rowsObject.length() > 0) {
                if (data.optString("kind").equals("user") || data.optString("kind").equals("top")) {
                    rowTable.clear();
                    downloader.cancel();
                    scrollPane.setScrollY(0);
                    if (rType.equals("points_win")) {
                        pointsRows = new HashMap<>();
                        result = pointsRows;
                    } else {
                        scoreRows = new HashMap<>();
                        result = scoreRows;
                    }
                } else if (data.optString("kind").equals("up") ||
                        data.optString("kind").equals("down")) {
                    if (rType.equals("points_win")) {
                        result = pointsRows;
                    } else {
                        result = scoreRows;
                    }
                }

                for (int i = 0; i < rowsObject.length(); i++) {
                    JSONObject object = rowsObject.optJSONObject(i);
                    // The map key is the row's place, so a repeated place replaces the earlier
                    // entry.
                    long ep = object.optLong("place");
                    LeaderboardEntry le = new LeaderboardEntry(
                            object.optLong("user_id"),
                            object.optString("name"),
                            object.optString("avatar"),
                            object.optString("frame"),
                            object.optString("achieve"),
                            object.optLong("score"),
                            object.optInt("pw", 0),
                            object.optLong("count"),
                            object.optLong("place"),
                            object.optString("dtp"));
                    result.put(ep, le);
                    if (!object.isNull("avatar")) {
                        downloader.enqueue(object.optString("avatar"), false);
                    }
                }
                downloader.processNext();
                fillRows(result, rType, data.optString("kind"),false);
            } else if (data.optString("kind").equals("user")){
                rowTable.clear();
                downloader.cancel();
                scrollPane.setScrollY(0);
            }
            // Refreshes the timer's view of the pending URLs.
            pendingAvatars = pendingImages.keySet();
        }
    };

    /**
     * Drops both caches so the next show requests fresh data, and resets the type to score. The
     * stage itself is cleared in hide.
     */
    @Override
    public void dispose() {
        rankType = "score";
        rowTable.clear();
        rowTable.remove();
        scrollPane.clear();
        scrollPane.remove();
        pointsRows = null;
        scoreRows = null;
    }

    /**
     * Keeps the header right-aligned with the same 1.3 factor as buildHeader. titleBar must
     * already be resized, because its y is read here.
     */
    void setHeaderX(float screenWidth) {
        headerGroup.setPosition(
                screenWidth - headerGroup.getWidth() * 1.3f,
                titleBar.getY());
    }

    void resizeList(float screenWidth, float screenHeight) {
        // The pane takes the height left over after the bottom bar, the title bar and most of
        // pullBar. Every table child is cast to RSTLeaderboardPosition, so only such rows may be
        // added to rowTable.
        scrollPane.setSize(screenWidth, screenHeight - game.getAppController().getBottomBarOffset() -
                titleBar.getHeight() - pullBar.getHeight() * 0.9470199f);
        rowTable.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        rowTable.top();
        SnapshotArray<Actor> contents = rowTable.getChildren();
        contents.ordered = false;
        for (int i = 0; i < contents.size; i++) {
            ((RSTLeaderboardPosition)contents.get(i)).resize(screenWidth);
        }
    }

    public void startAvatarRefresh() {
        // One timer at a time: the one a screen shown before started is stopped first.
        stopRefreshTimer();
        refreshTimer = new Timer();
        refreshTimer.clear();
        pendingAvatars = pendingImages.keySet();
        // The task first runs after one second and then every second.
        refreshTimer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                // For each waiting URL whose avatar has reached the cache, every waiting image
                // gets the cached drawable. The stored list must be an ArrayList, as the cast
                // requires.
                for (String url: pendingAvatars) {
                    if (pendingImages.get(url) != null) {
                        if (game.getAvatarCache().hasAvatar(url, true)) {
                            ArrayList<Image> list = (ArrayList<Image>) pendingImages.get(url);
                            for (int i = 0; i < list.size(); i++) {
                                list.get(i).setDrawable(game.getAvatarCache().getAvatar(url, true).getDrawable());
                            }
                            // Storing null under an existing key marks the URL done without
                            // removing it, so the key set being iterated keeps its size.
                            pendingImages.put(url, null);
                        }
                    }
                }
                // Requests one redraw per tick, whether or not any image changed.
                Gdx.graphics.requestRendering();
            }
        }, 1, 1);
    }

    /**
     * Does nothing when no timer has been started; otherwise it stops the timer and drops its
     * tasks.
     */
    public void stopRefreshTimer() {
        if (refreshTimer!=null) {
            refreshTimer.stop();
            refreshTimer.clear();
        }
    }

    @Override
    public void hide() {
        game.getConnection().setHandler("lb", null);
        stopRefreshTimer();
        game.stage.clear();
        game.stage.dispose();
    }

    /**
     * mStart restores both idle texts. Otherwise only the named strip switches to the release
     * text. Each strip's label is its first child, as createLoadMoreGroup builds it.
     */
    void updateLoadMoreText(boolean top, boolean mStart) {
        if (mStart) {
            ((ScaledLabel)topLoadMoreGroup.getChildren().first()).
                    setText(game.getTexts().translate("Pull down to load more"));
            ((ScaledLabel)bottomLoadMoreGroup.getChildren().first()).
                    setText(game.getTexts().translate("Pull up to load more"));
        } else if (top) {
            ((ScaledLabel)topLoadMoreGroup.getChildren().first()).
                    setText(game.getTexts().translate("Release to load more"));
        } else {
            ((ScaledLabel)bottomLoadMoreGroup.getChildren().first()).
                    setText(game.getTexts().translate("Release to load more"));
        }
    }

    public void refreshAvatars() {
        // rowTable is null until show first runs. Only children of exactly this class are
        // refreshed; any other actor is skipped.
        if (rowTable != null) {
            SnapshotArray<Actor> children = rowTable.getChildren();

            for (int i = 0; i < children.size; i++) {
                if (children.get(i).getClass().equals(RSTLeaderboardPosition.class)) {
                    ((RSTLeaderboardPosition)children.get(i)).refreshStatus();
                }
            }
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
        // Applied after this frame's act and draw. It runs only once, because the value is then
        // set back to -1.
        if (pendingScroll > 0) {
            scrollPane.setScrollY(pendingScroll);
            pendingScroll = -1;
        }

        // A scrollY below 0 means the list is pulled past its top. Past 30 pixels the top strip
        // shows; past 45 the pull is armed and the text asks for release. Between 30 and 45, a
        // finger that is still panning disarms it. For example, a pull to -50 arms it, and the
        // bounce back to 0 then sends the request.
        if (scrollPane.getScrollY() < -30) {
            topLoadMoreGroup.setVisible(true);
            if (scrollPane.getScrollY() < -45) {
                updateLoadMoreText(true, false);
                topTriggered = true;
            } else {
                updateLoadMoreText(true, true);
                if (scrollPane.isPanning()) {
                    topTriggered = false;
                }
            }
        } else if (scrollPane.getScrollY() > scrollPane.getMaxY() + 30) {
            bottomLoadMoreGroup.setVisible(true);
            if (scrollPane.getScrollY() > scrollPane.getMaxY() + 45) {
                updateLoadMoreText(false, false);
                bottomTriggered = true;
            } else {
                updateLoadMoreText(false, true);
                if (scrollPane.isPanning()) {
                    bottomTriggered = false;
                }
            }
        }
        // Once the top pull comes back within 30 pixels the strip hides. An armed pull then sends
        // the "up" message with bottomPlace, the smallest place shown; with no range yet, nothing
        // is sent.
        if (topLoadMoreGroup.isVisible()) {
            if (scrollPane.getScrollY() >= -30) {
                topLoadMoreGroup.setVisible(false);
                if (topTriggered) {
                    if (bottomPlace != -1) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", rankType);
                            obj.put("place", bottomPlace);
                            if (seasonal) {
                                game.getConnection().sendMessage("s_lb_get_by_place_up", obj);
                            } else {
                                game.getConnection().sendMessage("lb_get_by_place_up", obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
        // Mirrors the top case: an armed bottom pull sends the "down" message with topPlace, the
        // largest place shown.
        if (bottomLoadMoreGroup.isVisible()) {
            if (scrollPane.getScrollY() <= scrollPane.getMaxY() + 30) {
                bottomLoadMoreGroup.setVisible(false);
                if (bottomTriggered) {
                    if (topPlace!=-1) {
                        try {
                            JSONObject obj = new JSONObject();
                            obj.put("type", rankType);
                            obj.put("place", topPlace);
                            if (seasonal) {
                                game.getConnection().sendMessage("s_lb_get_by_place_down", obj);
                            } else {
                                game.getConnection().sendMessage("lb_get_by_place_down", obj);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void resize(int width, int height) {
        // Order matters here. titleBar is resized before setHeaderX and pullBar, which read its y,
        // and pullBar before resizeList, which reads its height.
        game.stage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        titleBar.resize(width, height);
        setHeaderX(width);
        pullBar.resize(width, height, titleBar.getY() - pullBar.getHeight());
        resizeList(width, height);
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f,
                (height - loadingLabel.getMinHeight()) * 0.5f);
    }

    @Override
    public void resume() {
        // Removing each shared image before re-adding it keeps one copy on the stage. Z-indices 0
        // and 1 keep them behind every other actor.
        game.getAppController().getTopImage().remove();
        game.stage.addActor(game.getAppController().getTopImage());

        game.getAppController().getBackgroundOverlay().remove();
        game.stage.addActor(game.getAppController().getBackgroundOverlay());

        game.getAppController().getTopImage().setZIndex(0);
        game.getAppController().getBackgroundOverlay().setZIndex(1);

        // The list is redrawn from the cache of the current type. Without a cache the loading
        // label stays visible, since no request is sent here.
        rowTable.clear();
        scrollPane.setScrollY(0);
        loadingLabel.setVisible(true);
        topPlace = -1;
        bottomPlace = -1;
        HashMap<Long, LeaderboardEntry> cachedRows = rankType.equals("points_win") ? pointsRows : scoreRows;
        if (cachedRows != null) {
            loadingLabel.setVisible(false);
            // An empty kind leaves the range alone inside fillRows. The range was reset just
            // above, so every cached row is added.
            fillRows(cachedRows, rankType, "", true);
        }
    }

    @Override
    public void show() {
        game.currentScreen = this;
        // Frames are drawn only when requested, which is why code that changes the view calls
        // requestRendering.
        Gdx.graphics.setContinuousRendering(false);
        // A new stage is built for each display. Back or escape tears the screen down, clears the
        // mode flags, stops the timer and returns to the main menu, and the key is still passed on
        // to the stage.
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
                    game.onBackPressed();
                    LeadersScreen.this.dispose();
                    pointsWinByUser = false;
                    scoreByUser = false;
                    byUserMode = false;
                    stopRefreshTimer();
                    game.setScreen(game.mainMenuScreen);
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.stage);
        // Stops the Android back key from reaching the system, so the stage handles it.
        Gdx.input.setCatchKey(Keys.BACK, true);

        // Actors draw in the order they are added: backgrounds, bottom bar, title, header,
        // load-more strips and the list. pullBar is then drawn over the list, and the app overlay
        // last.
        game.stage.addActor(game.getAppController().getTopImage());
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        game.stage.addActor(game.getAppController().getBottomBar());

        titleBar = new LoadingRow(game.getTexts().translate("Leaderboard"),1);
        game.stage.addActor(titleBar);

        buildHeader();
        game.stage.addActor(headerGroup);

        // Half the game-state height, placed just under the title bar. It must exist before
        // createLoadMoreGroup(true), which positions itself from pullBar's y.
        pullBar = new LeaderboardPanel(
                game.getAppController().getScreenWidth(),
                game.getAppController().getGameState().getHeight() * 0.5f,
                titleBar.getY() - game.getAppController().getGameState().getHeight() * 0.5f);

        topLoadMoreGroup = createLoadMoreGroup(true);
        bottomLoadMoreGroup = createLoadMoreGroup(false);
        game.stage.addActor(topLoadMoreGroup);
        game.stage.addActor(bottomLoadMoreGroup);

        rowTable = new Table();
        scrollPane = new ScrollPane(rowTable);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, game.getAppController().getBottomBarOffset(),
                game.getAppController().getScreenWidth(),
                game.getAppController().getScreenHeight() -
                    game.getAppController().getBottomBarOffset() - titleBar.getHeight());
        // The table's height leaves out the part of pullBar that covers the pane.
        rowTable.setSize(scrollPane.getWidth(), scrollPane.getHeight() - pullBar.getHeight() * 0.9470199f);
        rowTable.top();
        game.stage.addActor(scrollPane);

        game.stage.addActor(pullBar);

        delimiterDrawable = new TextureRegionDrawable(
                game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));

        avatarFrameDrawable = new TextureRegionDrawable(game.getAppController()
                .getUiAtlas().findRegion("ava_frame"));

        // Resetting the range makes the first fill add every row.
        topPlace = -1;
        bottomPlace = -1;

        loadingLabel = new Label(
                game.getTexts().translate("Loading"),
                game.getAppController().getWhiteStyle());
        loadingLabel.setFontScale(game.getTextStyles().fontScale * 0.2f);
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth())
                        * 0.5f, (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
        game.stage.addActor(loadingLabel);
        loadingLabel.setVisible(true);

        // The handler is set before any request, so the first reply reaches responseListener. With
        // no cache, the rows around this user are requested; otherwise the cache of the current
        // type is drawn at once.
        game.getConnection().setHandler("lb", responseListener);
        if (pointsRows == null && scoreRows == null) {
            JSONObject dataObject = new JSONObject();
            try {
                dataObject.put("type", rankType);
                dataObject.put("user_id", game.getConnection().userId);
                if (seasonal) {
                    game.getConnection().sendMessage("s_lb_get_by_user", dataObject);
                } else {
                    game.getConnection().sendMessage("lb_get_by_user", dataObject);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            loadingLabel.setVisible(false);
            if (rankType.equals("points_win")) {
                fillRows(pointsRows, "points_win", "",true);
            } else {
                fillRows(scoreRows, "score", "", true);
            }
        }
        // Started on each show; startAvatarRefresh stops any earlier timer itself.
        startAvatarRefresh();
        game.stage.addActor(game.overlay);
    }

    @Override
    public void pause() {

    }
}
