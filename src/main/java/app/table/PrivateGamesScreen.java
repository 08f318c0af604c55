/*
 * Shows a scrolling list of open private games built from server messages, keeping one row per
 * game id. show() builds a fresh stage, header, list and details panel, then registers handlers
 * for "gl" (whole list), "g" (one game added or changed) and "gd" (game removed) and sends
 * "lookup_start"; hide and pause unregister them and send "lookup_stop", and resume registers them
 * again. Rows are found on the stage by their name, the game id as a decimal string, so adding,
 * updating and removing all share that key. While pointer 0 is down on a row, "g" and "gd"
 * messages are queued and replayed through the connection's handler map on release, so the list
 * does not shift under the finger.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.SnapshotArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import app.game.model.ServerListDialog;
import app.betting.BackgroundPanel;
import app.betting.LoadingRow;
import app.betting.PlayerRow;
import app.betting.RemoteImageLoader;
import app.net.JsonCallback;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen that lists the open private games and gives access to the server
 * list dialog.
 */
public class PrivateGamesScreen implements Screen {
    /**
     * Created in show before createList, which reads its height to size the scroll pane.
     */
    public LoadingRow header;
    /**
     * Spacing passed to every PlayerRow; show lowers it to 0.1 on tablets.
     */
    float itemSpacing = 0.19f;
    ScrollPane scrollPane;
    VerticalGroup gamesList;
    /**
     * Set by the capture listener of any row on touchDown of pointer 0 and cleared on touchUp;
     * while true, "g" and "gd" messages are queued instead of applied.
     */
    boolean touching = false;
    // updates that arrive while a row is being touched are queued and replayed on release
    public Queue<JSONObject> pendingCommands = new LinkedBlockingQueue<>();
    /**
     * Last "gl" payload handled; a new one that equals it is ignored. Reset to null by clearAll
     * and hide.
     */
    JSONObject lastData = null;
    public String scrollPercent = "0.34f";
    public String password = "1234";
    /**
     * Built once per show from the UI atlas and shared by every row.
     */
    TextureRegionDrawable nextButton, nextPressedButton;
    ServerListDialog infoDialog;
    CardGameApp app;

    /**
     * One panel reused for all rows: a row click opens it with that row's game id and adds it to
     * the stage, and the back key removes it before leaving the screen.
     */
    BackgroundPanel detailsPanel;
    /**
     * Set in show to 10% of screen height, or 6% on tablets, e.g. 192 or 115.2 for a height of
     * 1920.
     */
    float itemWidth;

    /**
     * Takes the running application listener as CardGameApp, so it can only be built after the app
     * has started.
     */
    public PrivateGamesScreen() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
    }

    /**
     * Replaces any handlers already set for these three ids, then asks the server to start sending
     * open games with the request {"status":"open","pr":[true]}.
     */
    void registerListeners() {
        app.getConnection().setHandler("gl", gameListListener);
        app.getConnection().setHandler("g", gameListener);
        app.getConnection().setHandler("gd", removeListener);
        JSONObject params = new JSONObject();
        try {
            params.put("status", "open");
            JSONArray rules = new JSONArray();
            rules.put(true);
            params.put("pr", rules);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        app.getConnection().sendMessage("lookup_start", params);
    }

    /**
     * Clears the same three handlers, so any replayed queued command whose handler is gone is
     * dropped by flushCommands.
     */
    public void unregisterListeners() {
        app.getConnection().setHandler("gl", null);
        app.getConnection().setHandler("g", null);
        app.getConnection().setHandler("gd", null);
        app.getConnection().sendCommand("lookup_stop");
    }

    /**
     * Handles a full list: every row is discarded and rebuilt from the "g" array.
     */
    JsonCallback gameListListener = new JsonCallback() {
        @Override
        public void onResponse(String id, JSONObject data) {
            if (data.equals(lastData))
                return;
            lastData = data;
            JSONArray games = data.optJSONArray("g");

//clear the list
            gamesList.clear();

            for (int i = 0; i< games.length(); i++) {
                final JSONObject item = games.optJSONObject(i);
                // Only entries whose "pr" is true get a row; a missing flag reads as false.
                if (item.optBoolean("pr")) {
                    Actor msgRow;
                    // After the clear, the lookup only finds a row added earlier in this same
                    // payload, so a repeated id updates that row instead of adding a second one.
                    if (app.stage.getRoot().findActor(item.optLong("id")+"") == null) {
                        msgRow = new PlayerRow(app.getAppController().getScreenWidth(), itemWidth, itemSpacing, item, true, nextButton, nextPressedButton, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                detailsPanel.open(item.optLong("id"));
                                app.stage.addActor(detailsPanel);
                            }
                        });
                        // A capture listener sees the touch before the row's own click listener;
                        // returning true keeps touchUp coming to it. Only pointer 0 counts, so a
                        // second finger neither sets nor clears the flag.
                        msgRow.addCaptureListener(new InputListener() {
                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0)
                                    touching = true;

                                return true;
                            }

                            @Override
                            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0) {
                                    touching = false;
                                    flushCommands();
                                }
                            }
                        });
                        // The name is the key used by later "g" updates and "gd" removals.
                        msgRow.setName(item.optLong("id") + "");
                        gamesList.addActor(msgRow);
                    } else {
                        long gameID = item.optLong("id");
                        PlayerRow gameRow = (PlayerRow)app.stage.getRoot().findActor(gameID+"");
                        if (gameRow != null) {
                            int pc = item.optInt("p");
                            int pcm = item.has("cp") ? item.optInt("cp") : 0;
                            // Passes "cp" (0 when absent), "p", "pc" and "name" to the existing
                            // row.
                            gameRow.update(pcm, pc, item.optInt("pc"), item.optString("name"));
                        }
                    }
                }
            }

            // The last row ends the list, so its delimiter is hidden after a rebuild.
            unhighlightLast();
        }
    };

    /**
     * Shows the delimiter of the current last row; every child is cast to PlayerRow, so the list
     * must hold only such rows.
     */
    void highlightLast() {
        SnapshotArray<Actor> items = gamesList.getChildren();
        // With ordered off, libGDX removes an element by moving the last one into its place;
        // removeItemAt relies on this.
        items.ordered = false;
        if (items.size > 0) {
            Actor item = items.get(items.size-1);
            ((PlayerRow)item).setDelimiterVisible(true);
        }
        // Continuous rendering is turned off in show, so each change must ask for a frame.
        Gdx.graphics.requestRendering();
    }

    void unhighlightLast() {
        SnapshotArray<Actor> items = gamesList.getChildren();
        items.ordered = false;
        if (items.size > 0) {
            Actor item = items.get(items.size-1);
            ((PlayerRow)item).setDelimiterVisible(false);
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Handles one game message; id is the handler id the message came in under, kept so the queued
     * copy can be routed back to the same handler.
     */
    JsonCallback gameListener = new JsonCallback() {
        @Override
        public void onResponse(String id, final JSONObject item) {
            if (item.optBoolean("pr")) {
                if (touching) {
                    try {
                        // Queued form is {"cmd": id, "params": message}, which flushCommands takes
                        // apart again.
                        JSONObject cmd = new JSONObject();
                        cmd.put("cmd", id);
                        cmd.put("params", item);
                        pendingCommands.offer(cmd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    Actor msgRow = app.stage.getRoot().findActor(item.optLong("id") + "");

    //this item is being added for the first time, so we add it
                    if (msgRow == null) {
                        // The row that was last gets its delimiter shown, and the new row appended
                        // below it has its delimiter hidden.
                        highlightLast();
                        msgRow = new PlayerRow(app.getAppController().getScreenWidth(), itemWidth, itemSpacing, item, true, nextButton, nextPressedButton, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                detailsPanel.open(item.optLong("id"));
                                app.stage.addActor(detailsPanel);
                            }
                        });
                        msgRow.addCaptureListener(new InputListener() {
                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0)
                                    touching = true;

                                return true;
                            }

                            @Override
                            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0) {
                                    touching = false;
                                    flushCommands();
                                }
                            }
                        });
                        msgRow.setName(item.optLong("id") + "");
                        gamesList.addActor(msgRow);
                        ((PlayerRow) msgRow).setDelimiterVisible(false);
                    } else {
                        long gameID = item.optLong("id");
                        PlayerRow gameRow = (PlayerRow) app.stage.getRoot().findActor(gameID + "");
                        if (gameRow != null) {
                            int pc = item.optInt("p");
                            int pcm = item.has("cp") ? item.optInt("cp") : 0;
                            gameRow.update(pcm, pc, item.optInt("pc"), item.optString("name"));
                        }
                    }
                }
            }
        }
    };

    /**
     * Removes the row named after the message's id, or queues the message while a touch is in
     * progress.
     */
    JsonCallback removeListener = new JsonCallback() {
        @Override
        public void onResponse(String id, JSONObject item) {
            if (!touching) {
                String removeID = item.optLong("id") + "";

                SnapshotArray<Actor> items = gamesList.getChildren();
                items.ordered = false;
                int removeIndex = -1;
                // Scans every row; if two share the id, the later index wins. No match leaves the
                // list unchanged.
                for (int i = 0; i< items.size; i++) {
                    String gameID = items.get(i).getName();

                    if (gameID.equals(removeID))
                        removeIndex = i;
                }

                if (removeIndex != -1)
                    removeItemAt(removeIndex);
            } else {
                try {
                    JSONObject cmd = new JSONObject();
                    cmd.put("cmd", id);
                    cmd.put("params", item);
                    pendingCommands.offer(cmd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Moves the item to the end by adjacent swaps, then removes it; since removing the last
     * element of an unordered array moves nothing, the other rows keep their order. For rows
     * A,B,C,D and index 1: A,C,B,D then A,C,D,B, and B is removed, leaving A,C,D. index must be a
     * valid child index.
     */
    public void removeItemAt(int index) {
        SnapshotArray<Actor> items = gamesList.getChildren();
        items.ordered = false;
        for (int i = index; i< items.size-1; i++) {
            items.swap(i, i+1);
        }
        gamesList.removeActor(items.get(items.size-1));
    }

    /**
     * Drains the queue in arrival order, calling the handler registered now for each stored id. It
     * runs after touching is cleared, so the handlers apply the messages instead of queueing them
     * again.
     */
    void flushCommands() {
        while (!pendingCommands.isEmpty()) {
            JSONObject cmdData = pendingCommands.poll();
            String cmdID = cmdData.optString("cmd");
            JSONObject params = cmdData.optJSONObject("params");
            if (app.getConnection().getHandlers().get(cmdID) != null) {
                app.getConnection().getHandlers().get(cmdID).onResponse(cmdID, params);
            }
        }
    }

    /**
     * Empties the stage, list, panel and queue and forgets the last full list, so the next "gl" is
     * always rebuilt.
     */
    public void clearAll() {
        app.stage.clear();
        scrollPane.clear();
        gamesList.clear();
        detailsPanel.clear();
        pendingCommands.clear();
        lastData = null;
    }

    /**
     * Unlike clearAll, leaves the stage and lastData alone and clears the touch flag, so a later
     * "gl" equal to lastData is still skipped.
     */
    public void resetState() {
        scrollPane.clear();
        gamesList.clear();
        touching = false;
        pendingCommands.clear();
    }

    /**
     * Places the scroll pane above the bottom bar and below the header; with height 1920, bar
     * offset 160 and header 150 it is 1610 tall. Only vertical scrolling is enabled.
     */
    void createList() {
        gamesList = new VerticalGroup();
        scrollPane = new ScrollPane(gamesList);
        scrollPane.setSmoothScrolling(true);
        scrollPane.setScrollingDisabled(true, false);
        scrollPane.setBounds(0, app.getAppController().getBottomBarOffset(), app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()-app.getAppController().getBottomBarOffset()- header.getHeight());
        gamesList.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        gamesList.top();
    }

    /**
     * Keeps the pane's position and shrinks it by the bar offset and header height, then resizes
     * each row to the new width.
     */
    void resizeList(float width, float height) {
        scrollPane.setSize(width, height-app.getAppController().getBottomBarOffset()-header.getHeight());
        gamesList.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        gamesList.top();
        SnapshotArray<Actor> items = gamesList.getChildren();
        items.ordered = false;
        for (int i = 0; i< items.size; i++) {
            ((PlayerRow)items.get(i)).resize(width);
        }
    }

    @Override
    public void render(float delta) {
        // Clears to fully transparent black before drawing the stage.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        app.stage.act(Gdx.graphics.getDeltaTime());
        app.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Recentres the camera so the screen viewport matches the new size.
        app.stage.getViewport().update(width, height, true);
        resizeList(width, height);
        app.getAppController().getBottomBar().resize(width, app.getAppController().getBottomBar().getHeight());
        header.resize(width, height);
        detailsPanel.resize(width, height);
    }

    @Override
    public void pause() {
        // Stops the server lookup while the app is in the background.
        unregisterListeners();
    }

    @Override
    public void resume() {
        // Put the shared layers back at the bottom of the stage
        app.getAppController().getTopImage().remove();
        app.stage.addActor(app.getAppController().getTopImage());
        app.getAppController().getTopImage().setZIndex(0);

        app.getAppController().getBackgroundOverlay().remove();
        app.stage.addActor(app.getAppController().getBackgroundOverlay());
        app.getAppController().getBackgroundOverlay().setZIndex(1);

        registerListeners();
    }

    /**
     * A new stage is created on each show, so actors from an earlier visit are not carried over.
     */
    @Override
    public void show() {
        Gdx.graphics.setContinuousRendering(false);
        app.currentScreen = this;
        app.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                // Back or Escape first calls the app's back handling; if the details panel is
                // open, it is closed and the screen stays, otherwise the main menu is shown.
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackPressed();
                    if (!detailsPanel.remove())
                        app.setScreen(app.mainMenuScreen);
                }

                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        // Keeps the Android back key from closing the app so keyDown can handle it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        app.stage.addActor(app.getAppController().getTopImage());
        app.stage.addActor(app.getAppController().getBackgroundOverlay());
        app.stage.addActor(app.getAppController().getBottomBar());
        // The tab is marked on every show, also when Back returns here from another screen.
        app.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.SEARCH_PRIVATE);

        header = new LoadingRow(app.getTexts().translate("Private games"), 1);
        // While a connection is still being made the header shows progress; setupCreateButton runs
        // once it is not.
        if (!app.connectionInProgress)
            setupCreateButton();
        else
            header.startProgress();

        itemWidth = app.getAppController().getScreenHeight() * 0.1f;
        if (app.getMenuHandler().isTablet()) {
            itemWidth = app.getAppController().getScreenHeight() * 0.06f;
            itemSpacing = 0.1f;
        }
        nextButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next"));
        nextPressedButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("button_next_press"));
        detailsPanel = new BackgroundPanel();

        createList();

        // Actors added later draw on top, so the header covers the list and the app overlay covers
        // everything.
        app.stage.addActor(scrollPane);
        app.stage.addActor(header);

        registerListeners();

        app.stage.addActor(app.overlay);
    }

    /**
     * Reloads the server config, stops header progress and, when more than one app is listed,
     * shows the server image and opens a server list dialog on click. Listeners are cleared first
     * so repeated calls never stack click handlers.
     */
    public void setupCreateButton() {
        app.getServerList().checkCacheConfig();
        header.stopProgress();
        if (app.getServerList().getAppCount() > 1) {
            String url = app.getServerList().getServerName();
            // An empty server name leaves the current image in place.
            if (!url.isEmpty()) {
                RemoteImageLoader imageLoader = new RemoteImageLoader(header.tempImage, false, false);
                header.tempImage.setName(url);
                imageLoader.loadImage(url);
            }
            header.tempImage.clearListeners();
            header.tempImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The connection state is checked again at click time, since it can change
                    // after setup.
                    if (!app.connectionInProgress) {
                        // Each click creates a new dialog sized from the base size and fills it
                        // with the configured servers.
                        infoDialog = new ServerListDialog(app.getAppController().getBaseSize() * 0.75f, app.getAppController().getBaseSize() * 0.9f);
                        app.stage.addActor(infoDialog);

                        infoDialog.populateServers(app.getServerList().config.getServers());
                    }
                }
            });
        } else {
            header.tempImage.clearListeners();
            header.tempImage.setDrawable(null);
        }
    }

    /**
     * Shows progress until setupCreateButton stops it.
     */
    public void refresh() {
        header.startProgress();
    }

    @Override
    public void hide() {
        // Stops the lookup before clearing, so no list message arrives for the emptied list.
        unregisterListeners();
        app.stage.clear();
        scrollPane.clear();
        gamesList.clear();
        detailsPanel.clear();
        pendingCommands.clear();
        lastData = null;
    }

    @Override
    public void dispose() {

    }
}
