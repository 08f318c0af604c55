/*
 * Shows the open, non-private games that match the player's saved filters and keeps that list in
 * step with the server. show builds a new stage with a filter header, a scrolling list and a
 * server panel. startLookup then registers handlers for gl, g and gd messages and sends
 * lookup_start; pause and hide send lookup_stop and unregister them. A full gl list rebuilds
 * gameItems (id to row) and orderIds (display order), while g and gd messages add, update, reorder
 * or remove single rows, and rebuildList redraws the rows in orderIds order. While a row is held
 * down, g and gd messages are queued in pendingCommands and replayed when it is released.
 */
package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;

import app.game.model.ServerListDialog;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.net.JsonCallback;
import app.betting.LoadingRow;
import app.betting.PlayerRow;
import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenGamesScreen implements Screen {
    CardGameApp game;
    ScrollPane scrollPane;
    VerticalGroup itemsGroup;
    /**
     * Hidden image kept as the first child of itemsGroup; rebuildList re-adds it before the rows,
     * so row children start at index 1.
     */
    Image listShutter;
    /**
     * Panel under the header that shows either a progress indicator or the server picker built by
     * setupTabs.
     */
    public LoadingRow gamesPanel;
    Group filterBar;
    Image backgroundImage;
    Image bottomShutter;

    ServerListDialog popup;

    ScaledLabel filtersLabel;
    TextureRegionDrawable buttonDrawable;
    TextureRegionDrawable buttonPressedDrawable;

    /**
     * Right-hand block of the header holding the bet range, the player counts and the next button.
     */
    Group betGroup;
    ScaledLabel betRangeLabel;
    /**
     * Row height, set in show to 10% of the screen height, or 6% on tablets.
     */
    float itemHeight;
    /**
     * Passed to each PlayerRow; show lowers it to 0.1 on tablets.
     */
    float itemRatio = 0.19f;
    /**
     * Rows by game id; rebuildList draws only ids that have a row here, whatever orderIds holds.
     */
    HashMap<Long, PlayerRow> gameItems;
    /**
     * Game ids in display order, with rows that have trophies kept ahead of those without by
     * insertGame and moveToEnd. hide and reset set it to null; show and each full list create it
     * again.
     */
    JSONArray orderIds;

    /**
     * True while pointer 0 is down on a row; g and gd messages are then queued instead of applied.
     */
    boolean touching = false;
    /**
     * Queued messages, each a JSON object with cmd and params, replayed by flushPending on touch
     * up.
     */
    public Queue<JSONObject> pendingCommands = new LinkedBlockingQueue<JSONObject>();
    /**
     * Last full-list params handled; a gl response equal to it is ignored. hide and reset clear
     * it, so the next list after them is applied.
     */
    JSONObject lastLookup = null;

    /**
     * Handles gl: replaces the whole list with the games in the g array of the response.
     */
    JsonCallback fullListListener = new JsonCallback() {
        @Override
        public void onResponse(final String command, final JSONObject params) {
            if (!params.equals(lastLookup)) {
                lastLookup = params;

                // clean up old list info
                gameItems = new HashMap<Long, PlayerRow>();
                orderIds = new JSONArray();
                // The old rows leave the list too. Left on stage, they would be found by name
                // below, get no entry in the new gameItems and vanish on rebuildList.
                itemsGroup.clearChildren();

                JSONArray gamesArray = params.optJSONArray("g");

                // feed the new list
                for (int i = 0; i < gamesArray.length(); i++) {
                    final JSONObject gameJson = gamesArray.optJSONObject(i);
                    // Private games (pr true) are left out.
                    if (!gameJson.optBoolean("pr")) {
                        // Looks the id up by actor name on the whole stage, so any actor already
                        // carrying that name keeps the game out of the list.
                        if (game.stage.getRoot().findActor("" + gameJson.optLong("id")) == null)
                            // this is a new game - put it to the list
                        {
                            // Each row spans the full screen width, and its click listener joins
                            // this game.
                            final PlayerRow row = new PlayerRow(game.getAppController().getScreenWidth(), itemHeight, itemRatio, gameJson, false, buttonDrawable, buttonPressedDrawable, new ClickListener() {
                                @Override
                                public void clicked(InputEvent event, float x, float y) {
                                    try {
                                        // join selected game
                                        JSONObject joinParams = new JSONObject();
                                        joinParams.put("id", gameJson.optLong("id"));
                                        // A fresh TableScreen is made on each join and given the
                                        // game id before setScreen shows it.
                                        game.tableScreen = null;
                                        game.tableScreen = new TableScreen();
                                        game.tableScreen.gameId = gameJson.optLong("id");
                                        game.setScreen(game.tableScreen);
                                        game.getConnection().sendMessage("join", joinParams);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            row.addListener(new InputListener() {
                                @Override
                                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                    // Only the first pointer holds back list updates; a second
                                    // finger just clears the highlight.
                                    if (pointer == 0) {
                                        touching = true;
                                        row.setHighlighted(true);
                                    } else
                                        row.setHighlighted(false);
                                    // Returning true makes the row receive the matching touchUp,
                                    // which resets touching and flushes the queue.
                                    return true;
                                }

                                @Override
                                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                    if (pointer == 0) {
                                        touching = false;
                                        // Queued g and gd messages are applied now that the finger
                                        // is up.
                                        flushPending();
                                    }
                                    row.setHighlighted(false);
                                }
                            });
                            // The actor name is the id as text, and the find-by-name checks in
                            // both handlers rely on it.
                            row.setName("" + gameJson.optLong("id"));
                            gameItems.put(gameJson.optLong("id"), row);
                            orderIds.put(gameJson.optLong("id"));

                            // games with pc > 0 are moved forward in the order
                            try {
                                if (gameJson.optInt("pc") > 0) {
                                    // insertGame decides by row trophies, not by pc: the id moves
                                    // in front of the first trophy-less row only if it stands
                                    // after that row.
                                    insertGame(gameJson.optLong("id"));
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                }

                // Rows were only collected so far; rebuildList puts them on the group in orderIds
                // order after the shutter, and updateHighlights then sets their delimiters.
                rebuildList();
                updateHighlights();
            }
        }
    };

    /**
     * Handles g: adds a new open game, refreshes an existing row, or queues the message while a
     * row is touched.
     */
    JsonCallback gameUpdateListener = new JsonCallback() {
        @Override
        public void onResponse(final String command, final JSONObject params) {
            // Private games are ignored here, and a row already shown is left as it is.
            if (!params.optBoolean("pr")) {
                // game is not private
                if (!touching) {
                    if (game.stage.getRoot().findActor("" + params.optLong("id")) == null)
                    // this is a new game - put it to the list
                    {
                        // The current last row shows its delimiter because the new row is appended
                        // below it.
                        highlightLast();
                        final PlayerRow row = new PlayerRow(game.getAppController().getScreenWidth(), itemHeight, itemRatio, params, false, buttonDrawable, buttonPressedDrawable, new ClickListener() {
                            @Override
                            public void clicked(InputEvent event, float x, float y) {
                                try {
                                    // join selected game
                                    JSONObject joinParams = new JSONObject();
                                    joinParams.put("id", params.optLong("id"));
                                    game.tableScreen = null;
                                    game.tableScreen = new TableScreen();
                                    game.tableScreen.gameId = params.optLong("id");
                                    game.setScreen(game.tableScreen);
                                    game.getConnection().sendMessage("join", joinParams);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        row.addListener(new InputListener() {
                            @Override
                            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0) {
                                    touching = true;
                                    row.setHighlighted(true);
                                } else
                                    row.setHighlighted(false);
                                return true;
                            }

                            @Override
                            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                                if (pointer == 0) {
                                    touching = false;
                                    flushPending();
                                }
                                row.setHighlighted(false);
                            }
                        });
                        row.setName("" + params.optLong("id"));
                        gameItems.put(params.optLong("id"), row);
                        orderIds.put(params.optLong("id"));
                        // Unlike in the full list, the row goes onto the group at once, at the
                        // bottom, and the list is rebuilt only if the row has to move.
                        itemsGroup.addActor(row);

                        try {
                            // The row tries to move up only when pc is above zero; otherwise it
                            // stays last.
                            if (params.optInt("pc") > 0) {
                                insertGame(params.optLong("id"));
                                rebuildList();
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        // we should update current game data
                        long gameId = params.optLong("id");
                        PlayerRow row = (PlayerRow) game.stage.getRoot().findActor("" + gameId);
                        if (row != null) {
                            // update the data
                            int pieces = params.optInt("p");
                            // cp counts as 0 when absent.
                            int realPlayers = params.has("cp") ? params.optInt("cp") : 0;
                            int totalPlayers = params.optInt("pc");
                            String name = params.optString("name");
                            // The trophy count before the update decides below whether the row
                            // changes group.
                            int previosTrophies = row.getTrophies();

                            row.update(realPlayers, pieces, totalPlayers, name);
                            // Needed because continuous rendering is off while this screen is
                            // shown.
                            Gdx.graphics.requestRendering();
                            try {
                                // A row that gains trophies moves in front of the trophy-less
                                // rows, and one that loses them goes to the end. Example: order
                                // [A, B, C], B drops to 0 trophies, and moveToEnd gives [A, C, B].
                                if (previosTrophies == 0 && row.getTrophies() > 0) {
                                    // move this game to top
                                    insertGame(params.optLong("id"));
                                    rebuildList();
                                }
                                if (previosTrophies > 0 && row.getTrophies() == 0) {
                                    // move this game to end
                                    moveToEnd(params.optLong("id"));
                                    rebuildList();
                                }
                            } catch (Exception e) {

                            }
                        }
                    }
                } else {
                    // While touching, the raw command and params are stored so flushPending can
                    // pass them back to the handler later.
                    try {
                        JSONObject newCommand = new JSONObject();
                        newCommand.put("cmd", command);
                        newCommand.put("params", params);
                        pendingCommands.offer(newCommand);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Handles gd: drops the game's id from both orderIds and gameItems, then redraws the list.
     */
    JsonCallback gameDeleteListener = new JsonCallback() {
        @Override
        public void onResponse(final String command, final JSONObject params) {
            // in gd command we always receive game ID, so we should just remove it
            if (!touching) {
                // Ids that were never listed, such as private games, are ignored.
                if (gameItems.containsKey(params.optLong("id"))) {
                    removeGame(params.optLong("id"));
                    rebuildList();
                    Gdx.graphics.requestRendering();
                }
            } else {
                try {
                    JSONObject newCommand = new JSONObject();
                    newCommand.put("cmd", command);
                    newCommand.put("params", params);
                    pendingCommands.offer(newCommand);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public OpenGamesScreen() {
        // The app instance comes from the running application listener, so the screen can only be
        // built once the app has started.
        game = (CardGameApp) Gdx.app.getApplicationListener();
    }

    @Override
    public void show() {
        // Rendering happens only on request, so list updates call Gdx.graphics.requestRendering.
        Gdx.graphics.setContinuousRendering(false);

        game.currentScreen = this;
        // Each show builds a new stage. Back or Escape calls game.onBackPressed and then returns
        // to the main menu.
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.onBackPressed();
                    game.setScreen(game.mainMenuScreen);
                }
                // The key still goes on to the stage's own handling.
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.stage);
        // Catching Back keeps the system from handling it, so keyDown above receives it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // The shared header image, background overlay and bottom bar are added first, so they draw
        // beneath the screen's own actors.
        game.stage.addActor(game.getAppController().getTopImage());
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.stage.addActor(game.getAppController().getBottomBar());

        // Example: on a 1000-pixel-high screen a row is 100 pixels high, or 60 on a tablet.
        itemHeight = game.getAppController().getScreenHeight() * 0.1f;
        if (game.getMenuHandler().isTablet()) {
            itemHeight = game.getAppController().getScreenHeight() * 0.06f;
            itemRatio = 0.1f;
        }
        buttonDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next"));
        buttonPressedDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next_press"));

        // The filter bar must exist before buildList, which sizes the scroll pane from its height.
        filterBar = buildFilterBar();
        // Tapping anywhere on the header switches to game.gameTableScreen.
        filterBar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                game.setScreen(game.gameTableScreen);
            }
        });

        gamesPanel = new LoadingRow(game.getTexts().translate("Opened games"), 1);

        // While a connection is in progress the panel shows a progress indicator; otherwise it
        // shows the server picker.
        if (!game.connectionInProgress) {
            setupTabs();
        } else
            gamesPanel.startProgress();
        buildList();

        // Added in this order, so the header draws over the list where they overlap.
        game.stage.addActor(scrollPane);
        game.stage.addActor(filterBar);
        game.stage.addActor(gamesPanel);

        // Bet limits are requested only while betValues is still null.
        if (game.getConnection().betValues == null) {
            game.getConnection().sendCommand("gb");
            game.getConnection().setHandler("bets", game.betLimitsHandler);
        }

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.SEARCH);
        // Fresh containers are needed because hide sets orderIds to null; they are set before
        // startLookup registers the handlers that fill them.
        gameItems = new HashMap<Long, PlayerRow>();
        orderIds = new JSONArray();
        startLookup();
        // The overlay is added last so it draws above everything else.
        game.stage.addActor(game.overlay);
    }

    @Override
    public void render(float delta) {
        // Clears to fully transparent black each frame; act uses the graphics frame time rather
        // than the delta argument.
        Gdx.gl.glClearColor(0, 0, 0, 0);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // true keeps the camera centred on the new size.
        game.stage.getViewport().update(width, height, true);
        // The list is laid out before the header; layoutList reads the header's current height.
        layoutList(width, height);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        gamesPanel.resize(width, height);
        layoutHeader(width, height);
    }

    public void resetPanel() {
        gamesPanel.startProgress();
    }

    @Override
    public void pause() {
        stopLookup();
    }

    @Override
    public void resume() {
        // The shared images are re-added and pushed to z 0 and 1 so the list and header stay above
        // them; the lookup then restarts after pause stopped it.
        game.getAppController().getTopImage().remove();
        game.stage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
        startLookup();
    }

    @Override
    public void hide() {
        // Server updates stop before the stage is cleared, then every piece of list state is
        // emptied so the next show starts from nothing.
        stopLookup();

        game.stage.clear();

        if (scrollPane != null)
            scrollPane.clear();
        if (itemsGroup != null)
            itemsGroup.clear();
        touching = false;
        if (pendingCommands != null)
            pendingCommands.clear();
        lastLookup = null;
        if (gameItems != null)
            gameItems.clear();
        orderIds = null;
    }

    @Override
    public void dispose() {

    }

    /**
     * Does the same clearing as hide but without stopLookup, so the connection handlers stay
     * registered.
     */
    public void reset() {
        game.stage.clear();

        if (scrollPane != null)
            scrollPane.clear();
        if (itemsGroup != null)
            itemsGroup.clear();
        touching = false;
        if (pendingCommands != null)
            pendingCommands.clear();
        lastLookup = null;
        if (gameItems != null)
            gameItems.clear();
        orderIds = null;
    }

    /**
     * Clears only the list widgets, the touch flag and the queue; gameItems, orderIds and
     * lastLookup are kept, so a gl response equal to the last one is still ignored.
     */
    public void clearGroups() {
        if (scrollPane != null)
            scrollPane.clear();
        if (itemsGroup != null)
            itemsGroup.clear();
        touching = false;
        if (pendingCommands != null)
            pendingCommands.clear();
    }

    void startLookup() {
        // Handlers are registered before lookup_start is sent, so the first replies find them.
        game.getConnection().setHandler("gl", fullListListener);
        game.getConnection().setHandler("g", gameUpdateListener);
        game.getConnection().setHandler("gd", gameDeleteListener);

        // Each filter is a JSON array of the values the player has enabled, and a filter with
        // nothing enabled goes as an empty array. Example: with two and four players enabled,
        // players is [2, 4].
        JSONObject filtersData = new JSONObject();
        try {
            filtersData.put("status", "open");

            JSONArray privates = new JSONArray();
            // Only non-private games are asked for.
            privates.put(false);
            filtersData.put("pr", privates);

            JSONArray playersFilter = new JSONArray();
            if (game.getAppController().getStats().getTwoPlayers())
                playersFilter.put(2);
            if (game.getAppController().getStats().getThreePlayers())
                playersFilter.put(3);
            if (game.getAppController().getStats().getFourPlayers())
                playersFilter.put(4);
            if (game.getAppController().getStats().getFivePlayers())
                playersFilter.put(5);
            if (game.getAppController().getStats().getSixPlayers())
                playersFilter.put(6);
            filtersData.put("players", playersFilter);

            JSONArray decksFilter = new JSONArray();
            if (game.getAppController().getStats().getDeck24())
                decksFilter.put(24);
            if (game.getAppController().getStats().getDeck36())
                decksFilter.put(36);
            if (game.getAppController().getStats().getDeck52())
                decksFilter.put(52);
            filtersData.put("deck", decksFilter);

            // The bet range is the one chosen on the filter screen (betLeft/betRight), not the
            // server's overall limits.
            filtersData.put("betMin", game.getAppController().getStats().getBetLeft());
            filtersData.put("betMax", game.getAppController().getStats().getBetRight());

            // throw-in/swap
            JSONArray swapFilter = new JSONArray();
            // Each of the next four filters holds false, true or both, one value per setting flag;
            // with both flags set, sw is [false, true].
            if (game.getAppController().getStats().getShowPot())
                swapFilter.put(false);
            if (game.getAppController().getStats().getShowTimer())
                swapFilter.put(true);
            filtersData.put("sw", swapFilter);

            // neighbor only
            JSONArray neighborFilter = new JSONArray();
            if (game.getAppController().getStats().getShowAnimations())
                neighborFilter.put(false);
            if (game.getAppController().getStats().getShowTips())
                neighborFilter.put(true);
            filtersData.put("nb", neighborFilter);
            // bandit/chestnaya
            JSONArray banditFilter = new JSONArray();
            if (game.getAppController().getStats().getMoveHelp())
                banditFilter.put(false);
            if (game.getAppController().getStats().getSuitHighlight())
                banditFilter.put(true);
            filtersData.put("ch", banditFilter);

            // normal/fast
            JSONArray fastFilter = new JSONArray();
            if (game.getAppController().getStats().getSkipNoFlip())
                fastFilter.put(false);
            if (game.getAppController().getStats().getSmartFlip())
                fastFilter.put(true);
            filtersData.put("fast", fastFilter);

            // on/off
            JSONArray onOffFilter = new JSONArray();
            if (game.getAppController().getStats().getDealOff())
                onOffFilter.put(false);
            if (game.getAppController().getStats().getDealOn())
                onOffFilter.put(true);
            filtersData.put("dr", onOffFilter);
        } catch (JSONException e) {
            // A JSON error is only printed; lookup_start still goes out with whatever filters were
            // added before it.
            e.printStackTrace();
        }

        game.getConnection().sendMessage("lookup_start", filtersData);
    }

    public void stopLookup() {
        // Handlers are removed first, so updates that arrive after lookup_stop reach no handler,
        // and flushPending drops anything queued for them.
        game.getConnection().setHandler("gl", null);
        game.getConnection().setHandler("g", null);
        game.getConnection().setHandler("gd", null);
        game.getConnection().sendCommand("lookup_stop");
    }

    void buildList() {
        itemsGroup = new VerticalGroup();
        scrollPane = new ScrollPane(itemsGroup);
        scrollPane.setSmoothScrolling(true);
        // Horizontal scrolling is off and vertical scrolling is on.
        scrollPane.setScrollingDisabled(true, false);
        // The pane fills the space between the bottom bar offset and the bottom of the filter bar.
        scrollPane.setBounds(0, game.getAppController().getBottomBarOffset(), game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight()
                - game.getAppController().getBottomBarOffset() - filterBar.getHeight());

        itemsGroup.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        // Children stack from the top of the group.
        itemsGroup.top();

        listShutter = new Image(game.getAppController().getUiAtlas().findRegion("shutter"));
        listShutter.setSize(game.getAppController().getScreenWidth(), listShutter.getHeight() * 0.5f);
        listShutter.setVisible(false);
        listShutter.setName("additional");
        itemsGroup.addActor(listShutter);
    }

    /**
     * Resizes the pane and group to the new size and each row to the new width; the one non-row
     * child, the shutter, gets the width too.
     */
    void layoutList(final float width, final float height) {
        scrollPane.setSize(width, height - game.getAppController().getBottomBarOffset() - filterBar.getHeight());
        itemsGroup.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        itemsGroup.top();
        Array<Actor> actors = itemsGroup.getChildren();
        actors.ordered = false;
        for (int i = 0; i < actors.size; i++) {
            if (actors.get(i).getClass().equals(PlayerRow.class))
                ((PlayerRow) actors.get(i)).resize(width);
            else
                listShutter.setWidth(width);
        }
    }

    /**
     * Shows the delimiter of the bottom child, if it is a PlayerRow, before a row is appended
     * under it.
     */
    void highlightLast() {
        Array<Actor> actors = itemsGroup.getChildren();
        actors.ordered = false;
        if (actors.size > 0 && actors.get(actors.size - 1).getClass().equals(PlayerRow.class)) {
            ((PlayerRow) actors.get(actors.size - 1)).setDelimiterVisible(true);
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Replays each queued message through whatever handler the connection now has for its command,
     * and drops commands that have none. A replayed g or gd runs while touching is false, so it is
     * applied instead of being queued again.
     */
    void flushPending() {
        if (!pendingCommands.isEmpty()) {
            while (!pendingCommands.isEmpty()) {
                JSONObject nextCommand = pendingCommands.poll();
                String command = nextCommand.optString("cmd");
                JSONObject params = nextCommand.optJSONObject("params");
                if (game.getConnection().getHandlers().get(command) != null)
                    game.getConnection().getHandlers().get(command).onResponse(command, params);
            }
        }
    }

    /**
     * Builds a new order without gameId, removing every copy, and drops the row from the map; the
     * caller redraws with rebuildList.
     */
    void removeGame(long gameId) {
        JSONArray newOrder = new JSONArray();
        for (int i = 0; i < orderIds.length(); i++) {
            if (orderIds.optLong(i) != gameId)
                // keep every other game in the list
                newOrder.put(orderIds.opt(i));
        }

        orderIds = newOrder;
        gameItems.remove(gameId);
    }

    /**
     * Redraws the group from scratch: the shutter first, then each id in orderIds that has a row
     * in gameItems, in order; ids with no row are skipped.
     */
    void rebuildList() {
        itemsGroup.clearChildren();
        itemsGroup.addActor(listShutter);
        for (int i = 0; i < orderIds.length(); i++) {
            if (orderIds != null && gameItems != null && gameItems.get(orderIds.optLong(i)) != null)
                itemsGroup.addActor(gameItems.get(orderIds.optLong(i)));
        }
    }

    /**
     * Child 0 is the shutter, so delimiters are set from index 1: shown on every row but the last
     * and hidden on the last. Example: the shutter plus rows A, B, C leaves delimiters on A and B
     * but not on C.
     */
    void updateHighlights() {
        Array<Actor> actors = itemsGroup.getChildren();
        actors.ordered = false;

        if (actors.size > 1) {
            for (int i = 1; i < actors.size - 1; i++)
                if (actors.get(i).getClass().equals(PlayerRow.class))
                    ((PlayerRow) actors.get(i)).setDelimiterVisible(true);
            if (actors.get(actors.size - 1).getClass().equals(PlayerRow.class)) {
                ((PlayerRow) actors.get(actors.size - 1)).setDelimiterVisible(false);
            }
        }
        Gdx.graphics.requestRendering();
    }

    /**
     * Builds the header: a black background, a title, two rows of filter icons dimmed to 20% alpha
     * when their setting is off, and a right-hand block with the bet range, the player counts and
     * a next button.
     */
    private Group buildFilterBar() {
        Group filterBar = new Group();
        // The bar occupies the top 20% of the screen.
        filterBar.setBounds(0, game.getAppController().getScreenHeight() - game.getAppController().getScreenHeight() * 0.2f, game.getAppController().getScreenWidth(),
                game.getAppController().getScreenHeight() * 0.2f);
        backgroundImage = new Image(game.getAppController().getBackground());
        backgroundImage.setColor(Color.BLACK);
        backgroundImage.setSize(filterBar.getWidth(), filterBar.getHeight());
        filterBar.addActor(backgroundImage);

        filtersLabel = new ScaledLabel(game.getTexts().translate("Filters settings"), game.getAppController().getWhiteAltStyle(), 0.2f, Touchable.disabled, filterBar.getWidth(),
                game.getAppController().getScreenHeight() * 0.03f, Align.center, 0, filterBar.getHeight() - (game.getAppController().getGameState().getHeight() * 0.284f)
                - game.getAppController().getScreenHeight() * 0.03f);
        filterBar.addActor(filtersLabel);

        // icons first row
        float iconRowY = filtersLabel.getY() / 2;
        // The top icon row sits at half the label's y, and icons are as tall as that gap, capped
        // at baseSize * 0.5 / 7. Example: a label at y 120 and a baseSize of 700 give iconRowY 60
        // and iconSize 50.
        float iconSize = iconRowY;
        if (iconRowY > game.getAppController().getBaseSize() * 0.5f / 7) {
            iconSize = game.getAppController().getBaseSize() * 0.5f / 7;
        }

        // Icons are laid out in columns one iconSize wide; each pair of related settings stacks in
        // one column at y iconRowY and y 0.
        Image vPImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_podkidnoi_durak"));
        vPImage.setSize(iconSize, iconSize);
        vPImage.setPosition(0, iconRowY);
        filterBar.addActor(vPImage);
        if (!game.getAppController().getStats().getShowPot())
            vPImage.setColor(1, 1, 1, 0.2f);

        Image vTImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_perevodnoi_durak"));
        vTImage.setSize(iconSize, iconSize);
        vTImage.setPosition(0, 0);
        filterBar.addActor(vTImage);
        if (!game.getAppController().getStats().getShowTimer())
            vTImage.setColor(1, 1, 1, 0.2f);

        Image tNImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_podkidivanie_po_sosednim"));
        tNImage.setSize(iconSize, iconSize);
        tNImage.setPosition(iconSize, iconRowY);
        filterBar.addActor(tNImage);
        if (!game.getAppController().getStats().getShowTips())
            tNImage.setColor(1, 1, 1, 0.2f);

        Image tAImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_podkidivanie_ot_vseh"));
        tAImage.setSize(iconSize, iconSize);
        tAImage.setPosition(iconSize, 0);
        filterBar.addActor(tAImage);
        if (!game.getAppController().getStats().getShowAnimations())
            tAImage.setColor(1, 1, 1, 0.2f);

        Image mShImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_bandit"));
        mShImage.setSize(iconSize, iconSize);
        mShImage.setPosition(iconSize * 2, iconRowY);
        filterBar.addActor(mShImage);
        if (!game.getAppController().getStats().getSuitHighlight())
            mShImage.setColor(1, 1, 1, 0.2f);

        Image mHImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_chestnaia_igra"));
        mHImage.setSize(iconSize, iconSize);
        mHImage.setPosition(iconSize * 2, 0);
        filterBar.addActor(mHImage);
        if (!game.getAppController().getStats().getMoveHelp())
            mHImage.setColor(1, 1, 1, 0.2f);

        Image nichyaOffImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_nichya_off"));
        nichyaOffImage.setSize(iconSize, iconSize);
        nichyaOffImage.setPosition(iconSize * 3, iconRowY);
        filterBar.addActor(nichyaOffImage);
        if (!game.getAppController().getStats().getDealOff())
            nichyaOffImage.setColor(1, 1, 1, 0.2f);

        Image nichyaOnImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_nichya_on"));
        nichyaOnImage.setSize(iconSize, iconSize);
        nichyaOnImage.setPosition(iconSize * 3, 0);
        filterBar.addActor(nichyaOnImage);
        if (!game.getAppController().getStats().getDealOn())
            nichyaOnImage.setColor(1, 1, 1, 0.2f);

        // The deck sizes fill columns 4 to 6 of the bottom row; the speed icons sit above them at
        // 4.25 and 5.5 icon widths.
        Image dS24Image = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_24_"));
        dS24Image.setSize(iconSize, iconSize);
        dS24Image.setPosition(iconSize * 4, 0);
        filterBar.addActor(dS24Image);
        if (!game.getAppController().getStats().getDeck24())
            dS24Image.setColor(1, 1, 1, 0.2f);

        Image dS36Image = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_36_"));
        dS36Image.setSize(iconSize, iconSize);
        dS36Image.setPosition(iconSize * 5, 0);
        filterBar.addActor(dS36Image);
        if (!game.getAppController().getStats().getDeck36())
            dS36Image.setColor(1, 1, 1, 0.2f);

        Image dS52Image = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_52_"));
        dS52Image.setSize(iconSize, iconSize);
        dS52Image.setPosition(iconSize * 6, 0);
        filterBar.addActor(dS52Image);
        if (!game.getAppController().getStats().getDeck52())
            dS52Image.setColor(1, 1, 1, 0.2f);

        Image speedNormalImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_speed_normal"));
        speedNormalImage.setSize(iconSize, iconSize);
        speedNormalImage.setPosition(iconSize * 4.25f, iconRowY);
        filterBar.addActor(speedNormalImage);
        if (!game.getAppController().getStats().getSkipNoFlip())
            speedNormalImage.setColor(1, 1, 1, 0.2f);

        Image speedFastImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_speed_fast"));
        speedFastImage.setSize(iconSize, iconSize);
        speedFastImage.setPosition(iconSize * 5.5f, iconRowY);
        filterBar.addActor(speedFastImage);
        if (!game.getAppController().getStats().getSmartFlip())
            speedFastImage.setColor(1, 1, 1, 0.2f);

        vPImage.setName("vPImage");
        vTImage.setName("vTImage");
        tAImage.setName("tAImage");
        tNImage.setName("tNImage");
        mHImage.setName("mHImage");
        mShImage.setName("mShImage");

        dS24Image.setName("dS24Image");
        dS36Image.setName("dS36Image");
        dS52Image.setName("dS52Image");

        betGroup = new Group();
        // The block is baseSize * 0.5 wide and reaches from the bar's bottom up to below the
        // title.
        betGroup.setBounds(filterBar.getWidth() - game.getAppController().getBaseSize() * 0.5f, 0, game.getAppController().getBaseSize() * 0.5f,
                filterBar.getHeight() - filtersLabel.getHeight() - (game.getAppController().getGameState().getHeight() * 0.284f));

        buttonDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next"));
        buttonPressedDrawable = new TextureRegionDrawable(game.getAppController().getUiAtlas().findRegion("button_next_press"));

        final Image nextButton = new Image(buttonDrawable);
        // The next button is a square one row height wide, placed 1.5 row heights in from the
        // group's right edge and centred on the group height plus the label height.
        nextButton.setBounds(betGroup.getWidth() - 1.5f * game.getAppController().getRowHeight(), (betGroup.getHeight() + filtersLabel.getHeight() - game.getAppController()
                .getRowHeight()) * 0.5f, game.getAppController().getRowHeight(), game.getAppController().getRowHeight());
        betGroup.addActor(nextButton);

        Image dollarImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_dollar"));
        dollarImage.setBounds(betGroup.getWidth() - 1.5f * game.getAppController().getRowHeight() - iconSize, iconSize, iconSize, iconSize);
        betGroup.addActor(dollarImage);

        betRangeLabel = new ScaledLabel(game.formatCompactNumber(game.getAppController().getStats().getBetLeft()) + " - "
                + game.formatCompactNumber(game.getAppController().getStats().getBetRight()), game.getAppController().getWhiteStyle(),
                0.45f * iconSize / (game.getAppController().getScreenHeight() * 0.15f), Touchable.disabled, betGroup.getWidth() - 1.5f * game.getAppController().getRowHeight() - 1.5f
                * iconSize, (0.6f) * iconSize, Align.right, 0, dollarImage.getY() + iconSize * 0.18f);
        // Right-aligns the label so it ends at the dollar icon's left edge.
        betRangeLabel.setX(dollarImage.getX() - betRangeLabel.getWidth());
        betGroup.addActor(betRangeLabel);

        Image manImage = new Image(game.getAppController().getUiAtlas().findRegion("game_icon_man"));
        manImage.setBounds(betGroup.getWidth() - 1.5f * game.getAppController().getRowHeight() - iconSize, 0, iconSize, iconSize);
        betGroup.addActor(manImage);

        // Enabled player counts are joined by commas, so 2, 3 and 6 give "2,3,6", and none gives
        // an empty label.
        int foundCount = 0;
        String playersText = "";
        if (game.getAppController().getStats().getTwoPlayers()) {
            playersText += "2";
            foundCount++;
        }
        if (game.getAppController().getStats().getThreePlayers()) {
            if (foundCount > 0)
                playersText += ",";
            playersText += "3";
            foundCount++;
        }
        if (game.getAppController().getStats().getFourPlayers()) {
            if (foundCount > 0)
                playersText += ",";
            playersText += "4";
            foundCount++;
        }
        if (game.getAppController().getStats().getFivePlayers()) {
            if (foundCount > 0)
                playersText += ",";
            playersText += "5";
            foundCount++;
        }
        if (game.getAppController().getStats().getSixPlayers()) {
            if (foundCount > 0)
                playersText += ",";
            playersText += "6";
        }

        ScaledLabel playersLabel = new ScaledLabel(playersText, game.getAppController().getWhiteStyle(), 0.45f * iconSize / (game.getAppController().getScreenHeight() * 0.15f), Touchable.disabled, betGroup.getWidth()
                - 1.5f * game.getAppController().getRowHeight() - iconSize, (0.6f) * iconSize, Align.right, 0, manImage.getY() + iconSize * 0.18f);
        betGroup.addActor(playersLabel);

        filterBar.addActor(betGroup);

        // On pointer 0 the next button swaps to its pressed image on touch down and back on touch
        // up.
        filterBar.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0)
                    nextButton.setDrawable(buttonPressedDrawable);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (pointer == 0)
                    nextButton.setDrawable(buttonDrawable);
            }
        });

        // This listener only plays the click sound; the screen switch comes from the listener
        // added in show.
        filterBar.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.getSoundBank().sfxEnabled)
                    game.getSoundBank().button.play();
            }
        });

        bottomShutter = new Image(game.getAppController().getUiAtlas().findRegion("shutter"));
        bottomShutter.setWidth(game.getAppController().getScreenWidth());
        // Placed just below the bar's bottom edge, so it hangs over the top of the list.
        bottomShutter.setY(-bottomShutter.getHeight());
        filterBar.addActor(bottomShutter);

        return filterBar;
    }

    /**
     * Moves gameId in front of the first row with no trophies and shifts the rows in between one
     * place down; lists of one id or none are left alone. Example: in [A, B, C, D], where only A
     * and D have trophies, moving D gives splitIndex 1 and ourIndex 3; the shift yields [A, B, B,
     * C] and then [A, D, B, C].
     */
    void insertGame(final long gameId) throws JSONException {
        if (orderIds.length() > 1) {
            // the game goes in front of the first game without trophies
            int splitIndex = -1;
            for (int i = 0; i < orderIds.length(); i++)
                if (gameItems.get(orderIds.optLong(i)).getTrophies() <= 0) {
                    splitIndex = i;
                    break;
                }

            // we also need to find if gameId is present in list and get its index
            int ourIndex = -1;
            for (int i = 0; i < orderIds.length(); i++)
                if (orderIds.optLong(i) == gameId) {
                    ourIndex = i;
                    break;
                }
            // Nothing moves when every row has trophies, when the game already stands before
            // the split, or when it is not in the list; moving then would overwrite another id.
            if (splitIndex == -1 || ourIndex < splitIndex)
                return;
            // then we move all elements from split to our card one place right
            for (int i = ourIndex; i > splitIndex; i--) {
                orderIds.put(i, orderIds.opt(i - 1));
            }
            orderIds.put(splitIndex, gameId);
        }
    }

    /**
     * Shifts every later id one place left and then puts gameId in the last slot. Example: moving
     * A in [A, B, C] gives [B, C, A].
     */
    void moveToEnd(final long gameId) throws JSONException {
        if (orderIds.length() > 1) {
            // find the index of gameId in the list
            int ourIndex = -1;
            for (int i = 0; i < orderIds.length(); i++)
                if (orderIds.optLong(i) == gameId) {
                    ourIndex = i;
                    break;
                }
            // then we move all following elements one place left
            for (int i = ourIndex; i < orderIds.length(); i++) {
                orderIds.put(i, orderIds.opt(i + 1));
            }
            orderIds.put(orderIds.length() - 1, gameId);
        }
    }

    /**
     * Refreshes the bet range text from the saved bet limits, in the same format buildFilterBar
     * uses.
     */
    public void updateBetLabel() {
        betRangeLabel.setText(game.formatCompactNumber(game.getAppController().getStats().getBetLeft()) + " - "
                + game.formatCompactNumber(game.getAppController().getStats().getBetRight()));
    }

    /**
     * The bar keeps its height; it is moved to 20% of the screen height below the top and
     * stretched to the new width, and betGroup stays against the right edge.
     */
    void layoutHeader(final float width, final float height) {
        filterBar.setY(height - game.getAppController().getScreenHeight() * 0.2f);
        filterBar.setWidth(width);
        backgroundImage.setWidth(width);
        bottomShutter.setWidth(width);
        filtersLabel.setWidth(width);
        betGroup.setX(width - betGroup.getWidth());
    }

    /**
     * Turns gamesPanel's image into the server picker when more than one app is configured and
     * empties it otherwise; the progress indicator stops in both cases.
     */
    public void setupTabs() {
        game.getServerList().checkCacheConfig();
        gamesPanel.stopProgress();
        if (game.getServerList().getAppCount() > 1) {
            String tabImage = game.getServerList().getServerName();
            if (!tabImage.isEmpty()) {
                // The image takes the server name as its actor name and loads its picture remotely
                // by that name.
                RemoteImageLoader logoLoader = new RemoteImageLoader(gamesPanel.tempImage, false, false);
                gamesPanel.tempImage.setName(tabImage);
                logoLoader.loadImage(tabImage);
            }
            // Old listeners are removed first, so repeated calls leave a single click listener.
            gamesPanel.tempImage.clearListeners();
            gamesPanel.tempImage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The server dialog does not open while a connection is in progress.
                    if (!game.connectionInProgress) {
                        // The dialog is added to the current stage and filled with the configured
                        // servers.
                        popup = new ServerListDialog(game.getAppController().getBaseSize() * 0.75f, game.getAppController().getBaseSize() * 0.9f);
                        game.stage.addActor(popup);
                        popup.populateServers(game.getServerList().config.getServers());
                    }
                }
            });
        } else {
            gamesPanel.tempImage.clearListeners();
            gamesPanel.tempImage.setDrawable(null);
        }
    }
}
