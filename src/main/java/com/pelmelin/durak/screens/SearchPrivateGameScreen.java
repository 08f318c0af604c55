/*
 * Shows a scrollable list of open private games from the server and lets the player join one with
 * a four-digit PIN. show() and resume() reset the JSON entry array gList and the scroll widgets,
 * then send_filters() starts a server lookup. The "g", "gl" and "gd" listeners add, update or flag
 * entries and call create_game_list(), which rebuilds every row through create_join_game_button().
 * Tapping a row stores its id and shows the PIN overlay built by create_password_group() and
 * password_button(); a full PIN stops the lookup, sends "join" and switches to the game screen.
 * stop_lookup() nulls gList and clears the counters, and the add branches of the listeners skip
 * their work while gList is null.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.net.JsonCommandListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchPrivateGameScreen implements Screen {
    DurakGame game;
    /**
     * Icon sizes, recomputed from the app width each time a row is built.
     */
    float iconh, iconw;
    Group openedGamesGroup;
    ScrollPane scrollPaneGames;
    Table scrollTable;
    Drawable check, uncheck;
    /**
     * Count of listed games: incremented for each added or restored entry, decremented for each
     * newly flagged one, and reset to zero by stop_lookup(). Rows compare their index against it
     * to decide whether to draw a delimiter.
     */
    int numGames = 0;
    /**
     * Id of the last tapped row; the PIN keypad sends it with "join".
     */
    long joinGameId;
    /**
     * Last PIN submitted, built by joining the digit labels.
     */
    String password = "";
    /**
     * Digits currently entered, from 0 to 4; digit k is shown in the label named "pwn" + k.
     */
    int pwNum = 0;
    Group passwordGroup;
    /**
     * Every game entry received since the last reset, in arrival order. Entries are never deleted,
     * only flagged with "remove", so the same game id can occur more than once.
     */
    JSONArray gList;

    /**
     * Ids of games that have had a row built. A row is built on every rebuild, so an id can be
     * added several times, and membership here is what routes a "g" message to the update branch.
     */
    ArrayList<Long> gameList;

    public Stage searchGameStage;

    /**
     * Handles one game. An unknown id is appended and the list rebuilt. A known id either has its
     * name and "cp" updated in place or, if flagged removed, is appended again as a fresh entry.
     */
    JsonCommandListener onGListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Known means a row was built for this id at some point; gList itself is not searched
            // here.
            if (!gameList.contains(obj.optLong("id"))) {
                numGames++;
                if (gList != null) {
                    gList.put(obj); // TODO проверять, что игра не дублируется
                    try {
                        // New entries start unflagged so create_game_list() shows them when "pr"
                        // is set.
                        gList.optJSONObject(gList.length() - 1).put("remove", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    create_game_list();
                }
            } else {
                // find_ind returns the last match, which is the newest copy when a game was
                // restored after removal.
                int ind = find_ind(obj.optLong("id"));
                if (!gList.optJSONObject(ind).optBoolean("remove")) {
                    try {
                        gList.optJSONObject(ind).put("name", obj.optString("name"));
                        gList.optJSONObject(ind).put("cp", obj.optString("cp"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Patches the existing row labels without rebuilding the table.
                    int cp = obj.optInt("cp");
                    update_game_in_list(obj.optLong("id"), obj.optString("name"), cp);
                } else {  // если была удалена игра и пришли обновления по удаленной игре, то вернем ее в список
                    // The flagged old entry stays in gList; the appended copy is the one find_ind
                    // now returns.
                    numGames++;
                    if (gList != null) {
                        gList.put(obj); // TODO проверять, что игра не дублируется
                        try {
                            gList.optJSONObject(gList.length() - 1).put("remove", false);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        create_game_list();
                    }
                }
            }
        }
    };

    /**
     * Handles a batch: every object in the "g" array is appended unflagged, then the list is
     * rebuilt once for the whole batch rather than once per game.
     */
    JsonCommandListener onGLListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            JSONObject fobj;
            JSONArray faobj = obj.optJSONArray("g");
            for (int i = 0; i < faobj.length(); i++) {
                fobj = faobj.optJSONObject(i);
                numGames++;
                if (gList != null) {
                    gList.put(fobj); // TODO проверять, что игра не дублируется
                    try {
                        gList.optJSONObject(gList.length() - 1).put("remove", false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs once after the loop; with an empty array it still redraws the current list.
            create_game_list();
        }
    };

    /**
     * Handles removal by flagging rather than deleting, so indexes and later updates for the id
     * still resolve.
     */
    JsonCommandListener onGDListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            Long gameID = obj.optLong("id");
            if (gList != null) {
                int ind = find_ind(gameID);
                if (ind != -1) {
                    // Only the first removal of an entry counts; a repeated removal of an already
                    // flagged entry leaves numGames and the rows unchanged.
                    if (!gList.optJSONObject(ind).optBoolean("remove")) {
                        try {
                            gList.optJSONObject(ind).put("remove", true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        numGames--;
                        create_game_list();
                    }
                }
            }
        }
    };

    /**
     * Builds the stage once. Per-visit state such as gList, the scroll widgets and the command
     * listeners is set up in show().
     */
    public SearchPrivateGameScreen(DurakGame g) {
        game = g;
        game.appController.propertyController.restore_defaults_parameters();
        gameList = new ArrayList<>();
        // Back and Escape return to the menu and stop the server lookup; the key is still passed
        // on to the stage afterwards.
        searchGameStage = new Stage() {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.setScreen(game.menuScreen);
                    stop_lookup();
                }
                return super.keyDown(keyCode);
            }
        };

        game.set_title(searchGameStage, game.languageManager.getString("Private games"));

        // The title background is shown, and the title is kept above the list by a high z index.
        searchGameStage.getRoot().findActor("titleBackground").setVisible(true);
        searchGameStage.getRoot().findActor("titleGroup").setZIndex(100);
        Group bottomBar = game.create_bottom_bar(game.mConnector.isNewMsg, searchGameStage);
        bottomBar.setBounds(0, 0, game.appController.appWidth, game.appController.bottomBarHeight);
        searchGameStage.addActor(bottomBar);

        ((Image) searchGameStage.getRoot().findActor("buttonImagePrivate")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_private_games_press")));
        // Marks the private-games tab of the bottom bar as current: a pressed image, a red label,
        // and the button made untouchable so it cannot reopen this screen.
        searchGameStage.getRoot().findActor("findPrivateGame").setTouchable(Touchable.disabled);
        ((Label) searchGameStage.getRoot().findActor("buttonLabelPrivate")).setColor(Color.RED);

        check = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_check"));
        uncheck = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_checkbox"));

        // The PIN overlay is built once and kept hidden; rows only toggle its visibility.
        passwordGroup = create_password_group();
        searchGameStage.addActor(passwordGroup);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        searchGameStage.act(Gdx.graphics.getDeltaTime());
        searchGameStage.draw();
    }

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void show() {
        // Starts the server lookup with the private-game filter each time the screen is shown.
        send_filters();
        // With the server selector on, the switch icon shows the current server and opens the
        // native server list. Listeners are cleared first so repeated shows do not stack click
        // handlers.
        if (game.serverSelector) {
            ((Image) searchGameStage.getRoot().findActor("switchServer")).setDrawable(game.server);
            searchGameStage.getRoot().findActor("switchServer").setVisible(true);
            searchGameStage.getRoot().findActor("switchServer").clearListeners();
            searchGameStage.getRoot().findActor("switchServer").addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    game.appController.nativeUIelems.show_list_view(game.mConnector.tdc.s);
                }
            });
        } else {
            searchGameStage.getRoot().findActor("switchServer").setVisible(false);
        }

        game.currentScreen = game.searchPrivateGameScreen;
        // Records this screen as the one held in tab slot 2.
        game.currentTabScreens[2] = game.searchPrivateGameScreen;

        // The background actors are shared with other screens. Adding them here moves them into
        // this stage, and the z indexes put them beneath everything else.
        searchGameStage.addActor(game.background);
        game.background.setZIndex(0);
        searchGameStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        // Fresh entry array and scroll widgets for this visit; stop_lookup() nulls them again on
        // hide.
        gList = new JSONArray();
        scrollTable = new Table();
        scrollPaneGames = new ScrollPane(scrollTable);

        // Listeners are registered for each visit and cleared in hide(), so list messages are not
        // routed here while another screen is shown.
        game.mConnector.setGUICommandListener("g", onGListener);
        game.mConnector.setGUICommandListener("gl", onGLListener);
        game.mConnector.setGUICommandListener("gd", onGDListener);
        Gdx.input.setInputProcessor(searchGameStage);
        Gdx.input.setCatchBackKey(true);
        // Added last so the shared net group draws on top.
        searchGameStage.addActor(game.netGroup);
    }

    @Override
    public void hide() {
        // Stops the lookup before the listeners are detached.
        stop_lookup();
        game.mConnector.setGUICommandListener("g", null);
        game.mConnector.setGUICommandListener("gl", null);
        game.mConnector.setGUICommandListener("gd", null);
    }

    @Override
    public void pause() {
        // Pausing only stops the lookup. resume() recreates the empty state and restarts the
        // lookup, while the listeners registered by show() stay attached.
        stop_lookup();
    }

    @Override
    public void resume() {
        gList = new JSONArray();
        scrollTable = new Table();
        scrollPaneGames = new ScrollPane(scrollTable);
        send_filters();
    }

    @Override
    public void dispose() {
    }

    /**
     * Builds one row of height 3h, where h is 6.5% of the app width: the name on top, icons for
     * deck, "sw", "nb" and "ch" on the right, the bet and player counts on the left, and a next
     * arrow. With appWidth 1000, h is 65, the row is 195 tall and iw is 93.6. A click stores the
     * game id and shows the PIN overlay.
     */
    Group create_join_game_button(final JSONObject obj, int i) {
        final long gameID = obj.optLong("id");
        final Group joingame = new Group();
        float h = 0.065f * game.appController.appWidth;
        iconh = 1.2f * h;
        iconw = 1.2f * h;
        joingame.setSize(searchGameStage.getWidth(), 3f * h);

        //delimeter
        if (i < numGames) {
            // Row index i is 1-based, so every row whose index is below numGames gets a delimiter:
            // with numGames 3, rows 1 and 2 get one and row 3 does not.
            Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
            delimeterImage.setWidth(joingame.getWidth());
            joingame.addActor(delimeterImage);
        }

        //next
        Image next = new Image(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_next")));
        next.setSize(game.sizeOfNext, game.sizeOfNext);
        // The arrow sits 1.5 arrow widths from the right edge and is centered vertically.
        next.setPosition(joingame.getWidth() - 1.5f * next.getWidth(), joingame.getHeight() / 2 - next.getHeight() / 2);

        joingame.addActor(next);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);

        Label l = new Label(obj.optString("name"), ls);
        l.setTouchable(Touchable.disabled);
        l.setFontScale(0.2f);
        l.setHeight(0.03f * game.appController.appHeight);
        // The name label goes at the top of the row; its y is the baseline for the icons below.
        float lh = joingame.getHeight() - l.getHeight();
        // Names wider than 90% of the app are shrunk proportionally: a min width of 1200 at
        // appWidth 1000 gives scale 0.2 * 900 / 1200 = 0.15.
        if (l.getMinWidth() > 0.9f * game.appController.appWidth) {
            l.setFontScale(0.2f * (0.9f * game.appController.appWidth) / l.getMinWidth());
        }
        l.setWidth(game.appController.appWidth);
        l.setAlignment(Align.center);
        l.setPosition(joingame.getWidth() / 2 - l.getWidth() / 2, lh);
        // Named by game id so update_game_in_list() can find the label and change its text.
        l.setName("gameName" + gameID);
        joingame.addActor(l);
        // 2w is the x just left of the arrow. Icons are laid right to left at 2w - k*iw for k from
        // 4 down to 1, so the last icon ends at the arrow.
        float w = (joingame.getWidth() - 1.5f * next.getWidth()) / 2;
        float iw = iconw * 1.2f, ih = iconh * 1.2f;

        Image lockImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_lock"));
        lockImage.setSize(0.7f * iw, 0.7f * ih);
        lockImage.setPosition(0.2f * iw, 0.85f * l.getY());
        joingame.addActor(lockImage);

        //deckSize
        if (obj.optInt("deck") == 24) {
            // Only deck values 24, 36 and 52 get an icon; any other value leaves the first slot
            // empty.
            Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_24_"));
            dsImage.setSize(iw, ih);
            dsImage.setPosition(2f * w - 4f * iw, l.getY() - ih);
            joingame.addActor(dsImage);
        } else if (obj.optInt("deck") == 36) {
            Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_36_"));
            dsImage.setSize(iw, ih);
            dsImage.setPosition(2f * w - 4f * iw, l.getY() - ih);
            joingame.addActor(dsImage);
        } else if (obj.optInt("deck") == 52) {
            Image dsImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_52_"));
            dsImage.setSize(iw, ih);
            dsImage.setPosition(2f * w - 4f * iw, l.getY() - ih);
            joingame.addActor(dsImage);
        }
        // Slot 3 shows one of two icons depending on "sw"; slots 2 and 1 do the same for "nb" and
        // "ch".
        if (obj.optBoolean("sw")) {
            Image vImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_perevodnoi_durak"));
            vImage.setSize(iw, ih);
            vImage.setPosition(2f * w - 3f * iw, l.getY() - ih);
            joingame.addActor(vImage);
        } else {
            Image vImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidnoi_durak"));
            vImage.setSize(iw, ih);
            vImage.setPosition(2f * w - 3f * iw, l.getY() - ih);
            joingame.addActor(vImage);
        }
        if (obj.optBoolean("nb")) {
            Image tImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_po_sosednim"));
            tImage.setSize(iw, ih);
            tImage.setPosition(2f * w - 2f * iw, l.getY() - ih);
            joingame.addActor(tImage);
        } else {
            Image tImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_podkidivanie_ot_vseh"));
            tImage.setSize(iw, ih);
            tImage.setPosition(2f * w - 2f * iw, l.getY() - ih);
            joingame.addActor(tImage);
        }
        // Declared outside the branches because the bet label aligns with its y.
        Image mImage;
        if (obj.optBoolean("ch")) {
            mImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_bandit"));
            mImage.setSize(iw, ih);
            mImage.setPosition(2f * w - iw, l.getY() - ih);
            joingame.addActor(mImage);
        } else {
            mImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_chestnaia_igra"));
            mImage.setSize(iw, ih);
            mImage.setPosition(2f * w - iw, l.getY() - ih);
            joingame.addActor(mImage);
        }
        Label.LabelStyle lsb = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        Label betVal = new Label(game.appController.propertyController.format_bet(obj.optLong("bet")), lsb);
        betVal.setTouchable(Touchable.disabled);
        // Text scale is proportional to icon height, so the labels grow with the row.
        betVal.setFontScale(0.7f * ih / (0.15f * game.appController.appHeight));
        betVal.setHeight(0.7f * ih);
        betVal.setWidth(0.14f * joingame.getWidth());
        betVal.setAlignment(Align.right);
        betVal.setPosition(0.04f * joingame.getWidth(), mImage.getY());
        joingame.addActor(betVal);
        Image dollarImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_dollar"));
        dollarImage.setSize(iw, ih);
        dollarImage.setPosition(0.19f * joingame.getWidth(), l.getY() - dollarImage.getHeight());

        joingame.addActor(dollarImage);
        float xpos = dollarImage.getX() + 1.4f * dollarImage.getWidth();
        // The "cp/" prefix appears only when "cp" is positive and is named by id for
        // update_game_in_list(). The "p" count follows the prefix, or starts right after the
        // dollar icon when there is no prefix.
        if (obj.optInt("cp") > 0) {
            Label playersNumLabel1 = new Label(String.valueOf(obj.optInt("cp")) + "/", lsb);
            playersNumLabel1.setTouchable(Touchable.disabled);
            playersNumLabel1.setFontScale(0.7f * ih / (0.15f * game.appController.appHeight));
            playersNumLabel1.setHeight(0.7f * ih);
            playersNumLabel1.setPosition(dollarImage.getX() + 1.4f * dollarImage.getWidth(), betVal.getY());
            joingame.addActor(playersNumLabel1);
            playersNumLabel1.setName("plcp" + gameID);
            xpos = playersNumLabel1.getX() + playersNumLabel1.getMinWidth();
        }

        Label playersNumLabel = new Label(String.valueOf(obj.optInt("p")), lsb);
        playersNumLabel.setTouchable(Touchable.disabled);
        playersNumLabel.setFontScale(0.7f * ih / (0.15f * game.appController.appHeight));
        playersNumLabel.setHeight(0.7f * ih);
        playersNumLabel.setPosition(xpos, betVal.getY());
        joingame.addActor(playersNumLabel);
        Image playerImage = new Image(game.appController.propertyController.propertyTextureAtlas.findRegion("game_icon_man"));
        playerImage.setSize(0.7f * iw, 0.7f * ih);
        // The man icon is placed after the count's measured width.
        playerImage.setPosition(playersNumLabel.getX() + playersNumLabel.getMinWidth(), l.getY() - 0.65f * ih);
        joingame.addActor(playerImage);


        // Recorded on every build, so a rebuild adds the id again.
        gameList.add(gameID);
        joingame.setName("game" + String.valueOf(numGames));
        joingame.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Only selects the game; the join itself is sent from the keypad.
                joinGameId = gameID;
                // Raised above the scroll pane and the other stage actors before it is shown.
                passwordGroup.setZIndex(1000);
                passwordGroup.setVisible(true);
            }
        });
        return joingame;
    }

    /**
     * Linear scan that keeps the last match, so it returns the newest entry for an id, or -1 when
     * the id is absent. Every element is cast to JSONObject, and gList must be non-null.
     */
    int find_ind(long id) {
        int ind = -1;
        for (int i = 0; i < gList.length(); ++i) {
            if (((JSONObject) gList.opt(i)).optLong("id") == id) {
                ind = i;
            }
        }
        return ind;
    }

    /**
     * Asks the server to start the lookup with status "open" and "pr" holding true; results arrive
     * through the "g", "gl" and "gd" listeners.
     */
    public void send_filters() {
        JSONObject params = new JSONObject();

        try {
            params.put("status", "open");
            JSONArray pr = new JSONArray();
            pr.put(true);
            params.put("pr", pr);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        game.mConnector.sendCommand("lookup_start", params);
    }

    /**
     * Updates a visible row in place by looking up actors named after the id, and does nothing
     * when that row was never built. The count prefix changes only when cp is nonzero and the
     * prefix label exists, so a row built with cp 0 keeps its plain count until the next rebuild.
     */
    private void update_game_in_list(long gameId, String newName, int cp) {
        if (searchGameStage.getRoot().findActor("gameName" + gameId) != null) {
            if (cp != 0 && searchGameStage.getRoot().findActor("plcp" + gameId) != null) {
                ((Label) searchGameStage.getRoot().findActor("plcp" + gameId)).setText(cp + "/");
            }
            ((Label) searchGameStage.getRoot().findActor("gameName" + gameId)).setText(newName);
            // Applies the same 90% width rule as at build time, scaled from the current font
            // scale.
            if (((Label) searchGameStage.getRoot().findActor("gameName" + gameId)).getMinWidth() > game.appController.appWidth * 0.9f) {
                ((Label) searchGameStage.getRoot().findActor("gameName" + gameId)).setFontScale(((Label) searchGameStage.getRoot().findActor("gameName" + gameId)).getFontScaleX() * (game.appController.appWidth * 0.9f) / ((Label) searchGameStage.getRoot().findActor("gameName" + gameId)).getMinWidth());
            }
        }
    }

    /**
     * Ends the server lookup and drops all per-visit list state. show() or resume() must recreate
     * gList and the widgets before the listeners can add entries again.
     */
    public void stop_lookup() {
        game.mConnector.sendCommand("lookup_stop");
        if (scrollPaneGames != null) {
            scrollPaneGames.clear();
            scrollPaneGames.remove();
        }
        scrollTable = null;
        scrollPaneGames = null;
        gList = null;
        gameList.clear();
        numGames = 0;
    }

    /**
     * Rebuilds the whole table from gList: the pane is detached, the table emptied and resized,
     * and a row is added for each entry with "pr" true and no "remove" flag, numbered from 1. It
     * does nothing after stop_lookup(), because scrollTable is null then.
     */
    public void create_game_list() {
        if (scrollTable != null) {
            if (scrollPaneGames != null) {
                scrollPaneGames.remove();
            }
            scrollTable.clear();
            scrollPaneGames.setSmoothScrolling(true);
            scrollPaneGames.setScrollingDisabled(true, false);
            // The pane fills the space between the bottom bar and the top panel; the offsets are
            // fractions of the bar and panel heights.
            scrollPaneGames.setSize(game.appController.appWidth, game.appController.appHeight - 0.875f * game.appController.bottomBarHeight - 0.284f * game.appController.topPanelHeight);
            scrollPaneGames.setPosition(0, 98f * game.appController.bottomBarHeight / 112);
            scrollTable.setSize(game.appController.appWidth, scrollPaneGames.getHeight());
            scrollTable.top();
            int numG = 0;
            for (int i = 0; i < gList.length(); ++i) {
                if (gList.opt(i) != null && ((JSONObject) gList.opt(i)).optBoolean("pr") && !((JSONObject) gList.opt(i)).optBoolean("remove")) {
                    numG++;
                    scrollTable.add(create_join_game_button((JSONObject) gList.opt(i), numG));
                    scrollTable.row();
                }
            }
            // Re-adding the pane puts it last in the stage's draw order.
            searchGameStage.addActor(scrollPaneGames);
            passwordGroup.setZIndex(1000); //Переносим пассворд поближе
        }
    }

    /**
     * Builds the PIN overlay: a full-screen invisible catcher holding a centered panel with a
     * cancel icon, a title, a 3x4 keypad and four digit labels pwn1 to pwn4. The panel is 90% of
     * the app width at the texture's aspect ratio, shrunk to 90% of the app height when too tall:
     * a 600x800 texture on a 1000x1000 app gives 900x1200, capped to 900 tall and 675 wide.
     */
    private Group create_password_group() {
        final Group blockScreen = new Group();
        blockScreen.setSize(game.appController.appWidth, game.appController.appHeight);
        blockScreen.setPosition(0, 0);
        final Group pwGroup = new Group();
        Image backgroundPasswordGroup = new Image(game.appController.appTextureAtlas.findRegion("overlay_password"));
        float wMax = 0.9f * game.appController.appWidth;
        float hMax = 0.9f * game.appController.appHeight;
        float pw = wMax;
        float ph = backgroundPasswordGroup.getHeight() * pw / backgroundPasswordGroup.getWidth();
        if (ph > hMax) {
            ph = hMax;
            pw = backgroundPasswordGroup.getWidth() * ph / backgroundPasswordGroup.getHeight();
        }
        pwGroup.setSize(pw, ph);
        pwGroup.setPosition(game.appController.appWidth / 2 - pw / 2, game.appController.appHeight / 2 - ph / 2);
        blockScreen.addActor(pwGroup);
        blockScreen.setVisible(false);
        backgroundPasswordGroup.setSize(pw, ph);
        backgroundPasswordGroup.setPosition(0, 0);
        pwGroup.addActor(backgroundPasswordGroup);
        // The gap between keypad buttons is a fixed fraction of the panel width.
        float ofs = 0.029411765f * pwGroup.getWidth();
        Drawable cancel = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("round_button_cancel"));
        final Drawable cancelPress = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("red circle"));
        Image cancelImage = new Image(cancel);
        cancelImage.setSize(0.06535948f * pwGroup.getWidth(), 0.06535948f * pwGroup.getWidth());
        cancelImage.setPosition(0.10784314f * pwGroup.getWidth(), pwGroup.getHeight() - 0.06776181f * pwGroup.getHeight() - cancelImage.getHeight());
        // Swaps to the pressed look while the icon is held; closing is done by the separate click
        // listener below.
        cancelImage.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancelPress);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelImage.setDrawable(cancel);
            }
        });
        cancelImage.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (game.soundsController.soundOn)
                    game.soundsController.btnSound.play();
                blockScreen.setVisible(false);
                for (int i = 1; i < 5; i++) {  // TODO лучше это все запихнуть в отдельную функцию
                    ((Label) searchGameStage.getRoot().findActor("pwn" + i)).setText(""); //Отчистка пин-кода после нажатия отмены
                }
                pwNum = 0; //обнуление введенного ПИН
            }
        });

        // Named so the keypad handlers can hide it through the stage root.
        blockScreen.setName("blockScreen");
        pwGroup.addActor(cancelImage);
        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        Label titleLabelForPassword = new Label(game.languageManager.getString("Input password"), ls);
        titleLabelForPassword.setTouchable(Touchable.disabled);
        titleLabelForPassword.setFontScale(0.26666665f);
        titleLabelForPassword.setHeight(0.04f * game.appController.appHeight);
        titleLabelForPassword.setPosition(pwGroup.getWidth() / 2 - titleLabelForPassword.getMinWidth() / 2, cancelImage.getY());
        pwGroup.addActor(titleLabelForPassword);

        Drawable numberDr = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("round_button"));
        Drawable numberPressDr = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("round_button_press"));
        int ii = 1;
        // Rows at offsets 1, 0 and -1 from the middle row hold digits 1-3, 4-6 and 7-9, top to
        // bottom and left to right.
        for (int i = 1; i > -2; i--) {
            Group pwButton1 = password_button(ii++, numberDr, numberPressDr, pw);
            pwButton1.setPosition(pwGroup.getWidth() / 2 - 1.5f * pwButton1.getWidth() - ofs, 0.55f * pwGroup.getHeight() - pwButton1.getHeight() + (pwButton1.getHeight() + ofs) * i);
            pwGroup.addActor(pwButton1);
            Group pwButton2 = password_button(ii++, numberDr, numberPressDr, pw);
            pwButton2.setPosition(pwGroup.getWidth() / 2 - pwButton2.getWidth() / 2, 0.55f * pwGroup.getHeight() - pwButton2.getHeight() + (pwButton2.getHeight() + ofs) * i);
            pwGroup.addActor(pwButton2);
            Group pwButton3 = password_button(ii++, numberDr, numberPressDr, pw);
            pwButton3.setPosition(pwGroup.getWidth() / 2 + pwButton3.getWidth() / 2 + ofs, 0.55f * pwGroup.getHeight() - pwButton3.getHeight() + (pwButton3.getHeight() + ofs) * i);
            pwGroup.addActor(pwButton3);
        }
        // Bottom row: -1 is OK, 0 is the digit zero, and -2 is the delete key drawn with the
        // cancel icon.
        Group pwButton1 = password_button(-1, numberDr, numberPressDr, pw);
        pwButton1.setPosition(pwGroup.getWidth() / 2 - 1.5f * pwButton1.getWidth() - ofs, 0.55f * pwGroup.getHeight() - pwButton1.getHeight() + (pwButton1.getHeight() + ofs) * -2);
        pwGroup.addActor(pwButton1);
        Group pwButton2 = password_button(0, numberDr, numberPressDr, pw);
        pwButton2.setPosition(pwGroup.getWidth() / 2 - pwButton2.getWidth() / 2, 0.55f * pwGroup.getHeight() - pwButton2.getHeight() + (pwButton2.getHeight() + ofs) * -2);
        pwGroup.addActor(pwButton2);
        Group pwButton3 = password_button(-2, cancel, cancelPress, pw);
        pwButton3.setPosition(pwGroup.getWidth() / 2 + pwButton3.getWidth() / 2 + ofs, 0.55f * pwGroup.getHeight() - pwButton3.getHeight() + (pwButton3.getHeight() + ofs) * -2);
        pwGroup.addActor(pwButton3);
        Image pwBackground = new Image(game.appController.appTextureAtlas.findRegion("password_back"));
        // The display strip is half as tall as the space between the title and the top of the
        // keypad region.
        float pwh = 0.5f * (titleLabelForPassword.getY() - (pwGroup.getHeight() / 2 + pwButton2.getHeight() + ofs));
        pwBackground.setSize(pwBackground.getWidth() * pwh / pwBackground.getHeight(), pwh);
        pwBackground.setPosition(pwGroup.getWidth() / 2 - pwBackground.getWidth() / 2, 0.55f * pwGroup.getHeight() + pwButton2.getHeight() + ofs + 0.25f * pwh);
        pwGroup.addActor(pwBackground);
        Label.LabelStyle lsn = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        // The labels start with a space; their names are how every handler reads and clears the
        // digits.
        Label l1 = new Label(" ", lsn);
        l1.setName("pwn1");
        Label l2 = new Label(" ", lsn);
        l2.setName("pwn2");
        Label l3 = new Label(" ", lsn);
        l3.setName("pwn3");
        Label l4 = new Label(" ", lsn);
        l4.setName("pwn4");
        l1.setTouchable(Touchable.disabled);
        l1.setFontScale(0.3333333f);
        l1.setHeight(0.05f * game.appController.appHeight);
        l2.setTouchable(Touchable.disabled);
        l2.setFontScale(0.3333333f);
        l2.setHeight(0.05f * game.appController.appHeight);
        l3.setTouchable(Touchable.disabled);
        l3.setFontScale(0.3333333f);
        l3.setHeight(0.05f * game.appController.appHeight);
        l4.setTouchable(Touchable.disabled);
        l4.setFontScale(0.3333333f);
        l4.setHeight(0.05f * game.appController.appHeight);

        // Digit positions sit at 1/8, 3/8, 5/8 and 7/8 of the strip width, offset by each label's
        // min width.
        l1.setPosition(pwBackground.getX() + 0.125f * pwBackground.getWidth() - l1.getMinWidth(), pwBackground.getY() + pwBackground.getHeight() / 2 - l1.getHeight() / 2);
        l2.setPosition(pwBackground.getX() + 0.375f * pwBackground.getWidth() - l2.getMinWidth(), pwBackground.getY() + pwBackground.getHeight() / 2 - l2.getHeight() / 2);
        l3.setPosition(pwBackground.getX() + 0.625f * pwBackground.getWidth() - l3.getMinWidth(), pwBackground.getY() + pwBackground.getHeight() / 2 - l3.getHeight() / 2);
        l4.setPosition(pwBackground.getX() + 0.875f * pwBackground.getWidth() - l4.getMinWidth(), pwBackground.getY() + pwBackground.getHeight() / 2 - l4.getHeight() / 2);

        pwGroup.addActor(l1);
        pwGroup.addActor(l2);
        pwGroup.addActor(l3);
        pwGroup.addActor(l4);
        // As a full-screen visible group, the catcher takes touches that would otherwise reach the
        // list. A touch outside the panel closes the overlay and clears it, and touches inside are
        // consumed.
        blockScreen.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                float xpos = Gdx.input.getX();
                // Pointer y is flipped with appHeight to match the stage's bottom-up coordinates.
                float ypos = game.appController.appHeight - Gdx.input.getY();
                if (xpos < pwGroup.getX() || xpos > pwGroup.getX() + pwGroup.getWidth() || ypos < pwGroup.getY() || ypos > pwGroup.getY() + pwGroup.getHeight()) {
                    blockScreen.setVisible(false);
                    for (int i = 1; i < 5; i++) {  // TODO лучше это все запихнуть в отдельную функцию
                        ((Label) searchGameStage.getRoot().findActor("pwn" + i)).setText(""); //Отчистка пин-кода после нажатия вне окна
                    }
                    pwNum = 0; //обнуление введенного ПИН
                    return true;
                }
                return true;
            }
        });

        return blockScreen;
    }

    /**
     * Builds one square keypad key sized 0.2386 of the panel width. Actions run on touch down: -1
     * submits when at least one digit is entered and otherwise closes, -2 deletes the last digit
     * or closes when none is entered, and any other value is a digit that fills the next slot.
     */
    Group password_button(final int num, final Drawable up, final Drawable down, float size) {
        final Group pwb = new Group();
        final Image pwbutton = new Image(up);
        pwb.setSize(0.23856209f * size, 0.23856209f * size);
        pwbutton.setSize(0.23856209f * size, 0.23856209f * size);
        pwb.addActor(pwbutton);
        final Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        pwb.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn)
                    game.soundsController.btnSound.play();
                pwbutton.setDrawable(down);
                // The label reads this shared style's color at draw time, so changing it recolors
                // the key text while the key is pressed.
                ls.fontColor = Color.WHITE;
                if (num == -1) {
                    if (pwNum > 0) {
                        String pw = "";
                        // Joins pwn1 to pwnN in order, so entering 4 then 7 and pressing OK sends
                        // "47".
                        for (int i = 1; i < pwNum + 1; i++) {
                            pw = pw + ((Label) searchGameStage.getRoot().findActor("pwn" + i)).getText();
                            ((Label) searchGameStage.getRoot().findActor("pwn" + i)).setText(""); //Отчистка пин-кода после отправки
                        }
                        password = pw;
                        // Stops the lookup and clears the list state before switching to the game
                        // screen.
                        stop_lookup();
                        JSONObject params = new JSONObject();
                        try {
                            params.put("id", joinGameId);
                            params.put("password", password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The joined id is kept on the game controller and stored under
                        // "currentGame" before the join is sent.
                        game.gameController.gameId = joinGameId;
                        game.appController.settings.putLong("currentGame", joinGameId);
                        game.appController.settings.flush();
                        game.setScreen(game.gameScreen);
                        game.mConnector.sendCommand("join", params);
                        searchGameStage.getRoot().findActor("blockScreen").setVisible(false);
                        pwNum = 0;
                        return true;
                    } else {
                        searchGameStage.getRoot().findActor("blockScreen").setVisible(false);
                    }
                } else if (num == -2) {
                    if (pwNum > 0) {
                        ((Label) searchGameStage.getRoot().findActor("pwn" + pwNum)).setText("");
                        pwNum--;
                    } else {
                        searchGameStage.getRoot().findActor("blockScreen").setVisible(false);
                    }
                } else {
                    // Slots 1 to 3 only fill; the fourth digit submits at once, so pressing 4, 7,
                    // 1, 9 sends "4719" without OK.
                    if (pwNum < 3) {
                        pwNum++;
                        ((Label) searchGameStage.getRoot().findActor("pwn" + pwNum)).setText(num + "");
                    } else {
                        // введена последняя цифра - сразу отправляем пароль
                        pwNum++;
                        ((Label) searchGameStage.getRoot().findActor("pwn" + pwNum)).setText(num + "");
                        String pw = "";
                        for (int i = 1; i < pwNum + 1; i++) {
                            pw = pw + ((Label) searchGameStage.getRoot().findActor("pwn" + i)).getText();
                        }
                        password = pw;
                        stop_lookup();
                        JSONObject params = new JSONObject();
                        try {
                            params.put("id", joinGameId);
                            params.put("password", password);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        game.gameController.gameId = joinGameId;
                        game.appController.settings.putLong("currentGame", joinGameId);
                        game.appController.settings.flush();
                        game.mConnector.sendCommand("join", params);
                        game.setScreen(game.gameScreen);
                        searchGameStage.getRoot().findActor("blockScreen").setVisible(false);
                        for (int i = 1; i < 5; i++) {  // TODO лучше это все запихнуть в отдельную функцию
                            ((Label) searchGameStage.getRoot().findActor("pwn" + i)).setText(""); //Отчистка пин-кода после отправки
                        }
                        pwNum = 0;
                    }
                }

                // Returning true makes this listener receive touchUp, which restores the key's
                // look.
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                pwbutton.setDrawable(up);
                ls.fontColor = Color.RED;
            }
        });
        // The OK key shows text, the delete key shows only its icon, and digits show their number.
        String text = "";
        if (num == -1) {
            text = "OK";
        } else if (num == -2) {
            text = "";
        } else {
            text = text + num;
        }
        Label number = new Label(text, ls);
        number.setTouchable(Touchable.disabled);
        // The text scale tracks the key height.
        number.setFontScale(0.35f * pwbutton.getHeight() / (0.15f * game.appController.appHeight));
        number.setHeight(0.35f * pwbutton.getHeight());
        number.setPosition(pwbutton.getWidth() / 2 - number.getMinWidth() / 2, pwbutton.getHeight() / 2 - number.getHeight() / 2);

        pwb.addActor(number);
        return pwb;
    }
}
