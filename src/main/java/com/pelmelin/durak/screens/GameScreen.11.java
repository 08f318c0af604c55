/*
 * Connects a libGDX Stage to the server's command stream and builds the player's own bottom panel.
 * show() makes gameStage the current stage and input processor, loads sort settings, fills the
 * point and coin labels and branches on gameController.gameState. It then registers a
 * JsonCommandListener for each command key on game.mConnector, and hide() clears every one of
 * those keys with null. The panel builders give actors fixed names, and update_my_game_panel and
 * the touch handler later look them up by name with findActor. Those names are the shared contract
 * between building and updating, so the panel must be built before code that dereferences them
 * runs.
 */
package com.pelmelin.durak.screens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.net.JsonCommandListener;
import org.json.JSONObject;

public class GameScreen implements Screen {
    /**
     * Shared application object through which the screen reaches controllers, settings, the
     * network connector, other screens and shared actors.
     */
    DurakGame game;
    public Stage gameStage;

    Label pointsLabel;
    Label coinsLabel;

    /**
     * Seeded from mConnector.userPoints in show() and used to fill pointsLabel.
     */
    long currentPoints = 0;

    /**
     * Set in create_my_player_panel; handHeight positions the two info labels just above the hand
     * area.
     */
    float handHeight;
    float handWidth;

    @Override
    public void show() {
        // Marks this screen and its stage as current on the shared game object before any other
        // setup runs.
        game.currentScreen = game.gameScreen;
        // The background actor is shared between screens, and libGDX addActor takes it from its
        // previous parent. Z-index 0 keeps it behind everything else in gameStage.
        gameStage.addActor(game.background);
        game.background.setZIndex(0);
        game.currentStage = gameStage;

        // Back-key catching stops the Android back button from being passed to the system, so the
        // stage receives it.
        Gdx.input.setInputProcessor(gameStage);
        Gdx.input.setCatchBackKey(true);
        // Sort flags are reloaded on every show, so a settings change made elsewhere takes effect
        // when the screen returns.
        load_defaults();

        currentPoints = game.mConnector.userPoints;

        // The points label is formatted but stays hidden, while the coin label is shown with the
        // connector's current coin count.
        pointsLabel.setText(game.appController.propertyController.format_bet(currentPoints));
        pointsLabel.setVisible(false);
        coinsLabel.setText(game.appController.propertyController.format_bet(game.mConnector.userCoins));

        // The bet actors are optional, so each findActor result is checked for null before it is
        // hidden.
        if (gameStage.getRoot().findActor("betImage") != null) {
            gameStage.getRoot().findActor("betImage").setVisible(false);
        }
        if (gameStage.getRoot().findActor("betLabel") != null) {
            gameStage.getRoot().findActor("betLabel").setVisible(false);
        }

        // Run on every show so the action-button side follows the current "actionButton" setting.
        update_my_game_panel();

        // State 0 goes to on_game_create and state 1 to on_wait_players; any other state takes
        // neither branch here.
        if (game.gameController.gameState == 0) {
            on_game_create();
        } else if (game.gameController.gameState == 1) {
            on_wait_players();
        }

        // Listeners are registered after the state branch. Several keys share one handler ("t",
        // "f" and "s" use onTListener; "rt", "rf" and "rs" use onRTListener), and the shared
        // handler gets the key as cmd.
        game.mConnector.setGUICommandListener("game", onGameCommandListener);
        game.mConnector.setGUICommandListener("features", onFeaturesListener);
        game.mConnector.setGUICommandListener("cp", onCPListener);
        game.mConnector.setGUICommandListener("p", onPListener);
        game.mConnector.setGUICommandListener("game_ready", onGameReadyListener);
        game.mConnector.setGUICommandListener("ready_timeout", onReadyTimeoutListener);
        game.mConnector.setGUICommandListener("btn_ready_on", onBtnReadyOnListener);
        game.mConnector.setGUICommandListener("btn_ready_off", onBtnReadyOffListener);
        game.mConnector.setGUICommandListener("ready_on", onReadyOnListener);
        game.mConnector.setGUICommandListener("ready_off", onReadyOffListener);
        game.mConnector.setGUICommandListener("game_start", onGameStartListener);
        game.mConnector.setGUICommandListener("user_info", onUserInfoListener);
        game.mConnector.setGUICommandListener("hand", onHandListener);
        game.mConnector.setGUICommandListener("order", onOrderListener);
        game.mConnector.setGUICommandListener("turn", onTurnListener);
        game.mConnector.setGUICommandListener("mode", onModeListener);
        game.mConnector.setGUICommandListener("end_turn", onEndTurnListener);
        game.mConnector.setGUICommandListener("t", onTListener);
        game.mConnector.setGUICommandListener("f", onTListener);
        game.mConnector.setGUICommandListener("s", onTListener);
        game.mConnector.setGUICommandListener("rt", onRTListener);
        game.mConnector.setGUICommandListener("rf", onRTListener);
        game.mConnector.setGUICommandListener("rs", onRTListener);
        game.mConnector.setGUICommandListener("b", onBListener);
        game.mConnector.setGUICommandListener("rb", onRBListener);
        game.mConnector.setGUICommandListener("rct", onRctListener);
        game.mConnector.setGUICommandListener("rcb", onRcbListener);
        game.mConnector.setGUICommandListener("hl", onHlListener);
        game.mConnector.setGUICommandListener("discard", onDiscardListener);
        game.mConnector.setGUICommandListener("smile", onSmileListener);
        game.mConnector.setGUICommandListener("surrender", onSurrenderListener);
        game.mConnector.setGUICommandListener("win", onWinListener);
        game.mConnector.setGUICommandListener("game_over", onGameOverListener);
        game.mConnector.setGUICommandListener("game_reset", onGameResetListener);
        game.mConnector.setGUICommandListener("game_status", onGameStatusListener);
        game.mConnector.setGUICommandListener("p_off", onPOffListener);
        game.mConnector.setGUICommandListener("p_on", onPOnListener);
        game.mConnector.setGUICommandListener("chs", onChsListener);

        // Added last, so libGDX draws netGroup above every actor added earlier to the stage.
        gameStage.addActor(game.netGroup);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        // Setting each key to null stops server commands from reaching this screen's handlers
        // while it is hidden.
        game.mConnector.setGUICommandListener("game", null);
        game.mConnector.setGUICommandListener("features", null);
        game.mConnector.setGUICommandListener("cp", null);
        game.mConnector.setGUICommandListener("p", null);
        game.mConnector.setGUICommandListener("game_ready", null);
        game.mConnector.setGUICommandListener("ready_timeout", null);
        game.mConnector.setGUICommandListener("btn_ready_on", null);
        game.mConnector.setGUICommandListener("btn_ready_off", null);
        game.mConnector.setGUICommandListener("ready_on", null);
        game.mConnector.setGUICommandListener("ready_off", null);
        game.mConnector.setGUICommandListener("game_start", null);
        game.mConnector.setGUICommandListener("player_pos", null);
        game.mConnector.setGUICommandListener("player_swap_request", null);
        game.mConnector.setGUICommandListener("user_info", null);
        game.mConnector.setGUICommandListener("hand", null);
        game.mConnector.setGUICommandListener("order", null);
        game.mConnector.setGUICommandListener("turn", null);
        game.mConnector.setGUICommandListener("mode", null);
        game.mConnector.setGUICommandListener("end_turn", null);
        game.mConnector.setGUICommandListener("t", null);
        game.mConnector.setGUICommandListener("f", null);
        game.mConnector.setGUICommandListener("s", null);
        game.mConnector.setGUICommandListener("rt", null);
        game.mConnector.setGUICommandListener("rf", null);
        game.mConnector.setGUICommandListener("rs", null);
        game.mConnector.setGUICommandListener("b", null);
        game.mConnector.setGUICommandListener("rb", null);
        game.mConnector.setGUICommandListener("rct", null);
        game.mConnector.setGUICommandListener("rcb", null);
        game.mConnector.setGUICommandListener("hl", null);
        game.mConnector.setGUICommandListener("discard", null);
        game.mConnector.setGUICommandListener("smile", null);
        game.mConnector.setGUICommandListener("surrender", null);
        game.mConnector.setGUICommandListener("win", null);
        game.mConnector.setGUICommandListener("game_over", null);
        game.mConnector.setGUICommandListener("game_reset", null);
        game.mConnector.setGUICommandListener("game_status", null);
        game.mConnector.setGUICommandListener("p_off", null);
        game.mConnector.setGUICommandListener("p_on", null);
        game.mConnector.setGUICommandListener("chs", null);
    }

    @Override
    public void dispose() {

    }

    /**
     * Both flags default to false when the settings store has no value.
     */
    public void load_defaults() {
        game.cardsController.byValueOrder = game.appController.settings.getBoolean("valueSort",false);
        game.cardsController.isInverseOrder = game.appController.settings.getBoolean("turnSort",false);
    }

    /**
     * Panel height is 14% of app height; for an app height of 1280 that is 179.2. The background
     * image is built but starts hidden.
     */
    void create_my_player_panel() {
        Group myPanel = new Group();
        Image panelBackground = new Image(game.appController.appTextureAtlas.findRegion("bottom_game_bar@2x"));
        panelBackground.setSize(game.appController.appWidth, 0.14f * game.appController.appHeight);
        myPanel.setSize(game.appController.appWidth, 0.14f * game.appController.appHeight);
        myPanel.setName("myPanel");
        panelBackground.setPosition(0, 0);
        panelBackground.setName("panelBackground");
        panelBackground.setVisible(false);
        myPanel.addActor(panelBackground);
        gameStage.addActor(myPanel);

        // A square whose side is 0.88 of the panel height (157.7 for a 179.2 panel), centred
        // horizontally and centred vertically at 45% of the panel height.
        Group playerData = create_player_data_group(0.88f * panelBackground.getHeight(), 0.88f * panelBackground.getHeight());
        playerData.setPosition(0.5f * game.appController.appWidth - 0.5f * playerData.getWidth(), 0.45f * panelBackground.getHeight() - 0.5f * playerData.getHeight());
        myPanel.addActor(playerData);

        Group actionButtonGroup = new Group();

        // w is 96% of the free width on one side of the player square. The button keeps the aspect
        // ratio 2.137931, and 0.46774194 is its inverse. Example at 720x1280: w=269.9, bh=154.5
        // and bw=330.4; bw is too wide, so bw becomes 269.9 and bh becomes 126.2.
        float w = 0.96f * (0.5f * game.appController.appWidth - 0.5f * playerData.getWidth());
        float bh = 0.98f * playerData.getHeight();
        float bw = 2.137931f * bh;
        if (bw > w) {
            bw = w;
            bh = 0.46774194f * bw;
        }
        actionButtonGroup.setSize(bw, bh);
        // 0.25*(appWidth - playerWidth) is the midpoint between the left screen edge and the
        // player square, so the button is centred in the free space on the left.
        actionButtonGroup.setPosition(0.25f * game.appController.appWidth - 0.25f * playerData.getWidth() - 0.5f * bw, 0.45f * panelBackground.getHeight() - 0.5f * bh);
        actionButtonGroup.addActor(create_mode_button(bh, bw));
        actionButtonGroup.setVisible(false);
        actionButtonGroup.setName("actionButton");
        myPanel.addActor(actionButtonGroup);

        Group featuresGroup = create_features_group(0.89f * panelBackground.getHeight(), bw);
        // x = appWidth - bw - actionX mirrors the action button about the screen centre, which
        // lets update_my_game_panel swap the two by exchanging x values.
        featuresGroup.setPosition(game.appController.appWidth - bw - actionButtonGroup.getX(), 0.45f * panelBackground.getHeight() - 0.5f * featuresGroup.getHeight());

        featuresGroup.setName("featuresGroup");
        featuresGroup.setVisible(false);
        myPanel.addActor(featuresGroup);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        Label yourTurnLabel = new Label(game.languageManager.getString("Your turn"), ls);
        yourTurnLabel.setFontScale(0.3333333f);

        yourTurnLabel.setName("yourTurnLabel");
        // Covers exactly the action button's bounds; with touch disabled, taps fall through to the
        // button underneath.
        yourTurnLabel.setBounds(actionButtonGroup.getX(), actionButtonGroup.getY(), actionButtonGroup.getWidth(), actionButtonGroup.getHeight());
        yourTurnLabel.setAlignment(Align.center);
        yourTurnLabel.setTouchable(Touchable.disabled);
        myPanel.addActor(yourTurnLabel);
        yourTurnLabel.setVisible(false);

        Image arrow = new Image(game.appController.appTextureAtlas.findRegion("arrow_hint"));
        // Height is 40% of app height, and width is scaled by the region's own width/height ratio
        // to keep its proportions. It sits on top of the panel, centred over the action button,
        // and is added to the stage rather than to the panel.
        arrow.setSize(0.4f * game.appController.appHeight * arrow.getWidth() / arrow.getHeight(), 0.4f * game.appController.appHeight);
        arrow.setPosition(actionButtonGroup.getX() + 0.5f * (actionButtonGroup.getWidth() - arrow.getWidth()), panelBackground.getHeight());
        arrow.setName("arrow");
        arrow.setVisible(false);
        gameStage.addActor(arrow);

        handWidth = game.appController.appWidth;
        // Adds 5*(420/appHeight) to the card height at minimum hand scale; for appHeight 840 the
        // first term is 2.5.
        handHeight = 5.0f * (420.0f / game.appController.appHeight) + game.cardsController.cardHeight * game.cardsController.minHandScale;

        Label.LabelStyle lsinfoSh = new Label.LabelStyle(game.fontGenerator.ArialFont, new Color(0.27058825f, 0.27058825f, 0.27058825f, 1.0f));
        Label labelInfoSh = new Label("", lsinfoSh);
        labelInfoSh.setFontScale(0.26666665f);
        labelInfoSh.setWidth(0.90f * game.appController.appWidth);
        labelInfoSh.setAlignment(Align.center);
        labelInfoSh.setWrap(true);
        labelInfoSh.setName("labelSh");
        // Same width, wrapping and font scale as labelInfo, but grey and placed at
        // 1.09*handHeight, 0.01*handHeight below the red label. Both start hidden and ignore
        // touches.
        labelInfoSh.setPosition(0.05f * game.appController.appWidth, 1.09f * handHeight);
        labelInfoSh.setVisible(false);
        labelInfoSh.setTouchable(Touchable.disabled);
        gameStage.addActor(labelInfoSh);

        Label.LabelStyle lsinfo = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        Label labelInfo = new Label("", lsinfo);
        labelInfo.setFontScale(0.26666665f);
        labelInfo.setWidth(0.90f * game.appController.appWidth);
        labelInfo.setAlignment(Align.center);
        labelInfo.setWrap(true);
        labelInfo.setName("labelInfo");
        labelInfo.setPosition(0.05f * game.appController.appWidth, 1.1f * handHeight);
        labelInfo.setVisible(false);
        labelInfo.setTouchable(Touchable.disabled);
        gameStage.addActor(labelInfo);
    }

    /**
     * Side the action button is on now: false is the layout as built, with the button on the left.
     */
    boolean actionButtonPosition = false;

    // Swaps the action button and the features group when the "actionButton" setting changes side.
    public void update_my_game_panel() {
        // Swaps only when the setting differs from the tracked side, so repeated calls with the
        // same setting do nothing. The button's x is saved before it is overwritten; the turn
        // label follows the button. When it runs, it needs the actors named actionButton,
        // featuresGroup, yourTurnLabel and arrow to exist, or findActor returns null.
        if (game.appController.settings.getBoolean("actionButton", false) != actionButtonPosition) {
            float x = gameStage.getRoot().findActor("actionButton").getX();
            gameStage.getRoot().findActor("actionButton").setX(gameStage.getRoot().findActor("featuresGroup").getX());
            gameStage.getRoot().findActor("yourTurnLabel").setX(gameStage.getRoot().findActor("featuresGroup").getX());
            gameStage.getRoot().findActor("featuresGroup").setX(x);
            gameStage.getRoot().findActor("arrow").setX(gameStage.getRoot().findActor("actionButton").getX() + 0.5f * (gameStage.getRoot().findActor("actionButton").getWidth() - gameStage.getRoot().findActor("arrow").getWidth()));
            // The arrow is re-centred over the button's new x, and its drawable switches between
            // "arrow_hint_right" and "arrow_hint" to match the side.
            if (game.appController.settings.getBoolean("actionButton", false) == true) {
                ((Image) gameStage.getRoot().findActor("arrow")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("arrow_hint_right")));
            }
            else {
                ((Image) gameStage.getRoot().findActor("arrow")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("arrow_hint")));
            }
            // Flipped last, after all actors have moved, so the field again matches the setting.
            actionButtonPosition = !actionButtonPosition;
        }
    }

    /**
     * Builds the player's slot as layered actors; children added later draw on top. Every name
     * ends in 0, the index of this slot.
     */
    Group create_player_data_group(float w, float h) {
        Group playerData = new Group();
        playerData.setSize(w, h);

        Image greenTimerImage = new Image(game.appController.appTextureAtlas.findRegion("ava_green_frame"));
        greenTimerImage.setSize(0.9f * w, 0.9f * h);
        greenTimerImage.setPosition(0.05f * w, 0.05f * h);
        greenTimerImage.setVisible(false);
        greenTimerImage.setName("greenTimer0");
        playerData.addActor(greenTimerImage);

        Image redTimerImage = new Image(game.appController.appTextureAtlas.findRegion("ava_red_frame"));
        redTimerImage.setSize(0.9f * w, 0.9f * h);
        redTimerImage.setPosition(0.05f * w, 0.05f * h);
        redTimerImage.setVisible(false);
        redTimerImage.setName("redTimer0");
        playerData.addActor(redTimerImage);

        Image avaWithShadow = new Image(game.appController.appTextureAtlas.findRegion("ava_88x88_with_shadow"));
        avaWithShadow.setSize(0.88f * w, 0.88f * h);
        avaWithShadow.setPosition(0.06f * w, 0.06f * h);
        avaWithShadow.setName("avaWithShadow0");
        avaWithShadow.setVisible(false);
        playerData.addActor(avaWithShadow);

        // Allocates a six-slot array but fills only index 0 here; each call replaces the whole
        // array.
        pbLoadAvatar = new ProgressBar[6];
        pbLoadAvatar[0] = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
        pbLoadAvatar[0].progressBarImage.setSize(0.3f * w, 0.3f * h);
        pbLoadAvatar[0].progressBarImage.setPosition(0.35f * w, 0.35f * h);
        pbLoadAvatar[0].progressBarImage.setName("pbLoadAvatar0");
        playerData.addActor(pbLoadAvatar[0].progressBarImage);

        Image playerAvatar = new Image(game.appController.appTextureAtlas.findRegion("ava_default"));
        playerAvatar.setSize(0.72f * w, 0.72f * h);
        playerAvatar.setPosition(0.14f * w, 0.14f * h);
        playerAvatar.setName("playerAvatar0");
        playerAvatar.setVisible(false);
        playerData.addActor(playerAvatar);

        Image readyOn = new Image(game.appController.appTextureAtlas.findRegion("game_check"));
        readyOn.setSize(playerAvatar.getWidth(), playerAvatar.getHeight());
        // The ready check mark is the avatar's size, shifted up by a quarter of the avatar height.
        readyOn.setPosition(playerAvatar.getX(), playerAvatar.getY() + 0.25f * playerAvatar.getHeight());
        readyOn.setName("readyOn0");
        readyOn.setVisible(false);
        playerData.addActor(readyOn);

        Image placeForName = new Image(game.appController.appTextureAtlas.findRegion("ava_place_for_name"));
        placeForName.setSize(0.72f * w, 0.72f * h);
        placeForName.setPosition(0.14f * w, 0.14f * h);

        placeForName.setName("placeForName0");
        placeForName.setVisible(false);
        playerData.addActor(placeForName);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        Label nameLabel = new Label("name", ls);
        nameLabel.setFontScale(0.13333333f);
        nameLabel.setAlignment(Align.center);
        nameLabel.setWidth(placeForName.getWidth());
        nameLabel.setHeight(0.02f * game.appController.appHeight);
        nameLabel.setPosition(placeForName.getX() + 0.5f * (placeForName.getWidth() - nameLabel.getWidth()), 0.14f * h);
        nameLabel.setEllipse(true);
        nameLabel.setName("nameLabel" + 0);
        nameLabel.setVisible(false);
        nameLabel.setTouchable(Touchable.disabled);
        playerData.addActor(nameLabel);

        // Each bubble is centred horizontally over the avatar, with its y chosen so the bubble's
        // vertical centre sits on the avatar's top edge. The "Take" bubble passes 1 instead of 0
        // and a wider width factor (0.918 rather than 0.837).
        Group passBubble = create_bubble(game.languageManager.getString("Pass"), 0, 0.837f * w);
        passBubble.setName("passBubble0");
        passBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - passBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * passBubble.getHeight()));
        passBubble.setVisible(false);
        playerData.addActor(passBubble);

        Group doneBubble = create_bubble(game.languageManager.getString("Done"), 0, 0.837f * w);
        doneBubble.setName("doneBubble0");
        doneBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - doneBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * doneBubble.getHeight()));
        doneBubble.setVisible(false);
        playerData.addActor(doneBubble);

        Group takeBubble = create_bubble(game.languageManager.getString("Take"), 1, 0.918f * w);
        takeBubble.setName("takeBubble0");
        takeBubble.setPosition(playerAvatar.getX() + 0.5f * (playerAvatar.getWidth() - takeBubble.getWidth()), playerAvatar.getY() + (playerAvatar.getHeight() - 0.5f * takeBubble.getHeight()));
        takeBubble.setVisible(false);
        playerData.addActor(takeBubble);

        playerData.setName("playerSlotGroup" + 0);
        // Touching the slot plays the button sound if sound is on and toggles the actor named
        // "smilesGroup". Returning true claims the touch for this listener.
        playerData.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if (game.soundsController.soundOn) {
                    game.soundsController.btnSound.play();
                }

                if (isSmilesShow == true) {
                    gameStage.getRoot().findActor("smilesGroup").setVisible(false);
                    isSmilesShow = false;
                }
                else {
                    // Raising the z-index brings the group in front of its siblings before it is
                    // shown.
                    gameStage.getRoot().findActor("smilesGroup").setZIndex(1000);
                    gameStage.getRoot().findActor("smilesGroup").setVisible(true);
                    isSmilesShow = true;
                }
                return true;
            }
        });
        return playerData;
    }

    /**
     * Mirrors smilesGroup's visibility; only the slot's touch handler changes it, so other code
     * that hides the group leaves this flag out of step.
     */
    boolean isSmilesShow = false;
    ProgressBar[] pbLoadAvatar;

    /**
     * A ready timeout leaves the screen through on_back(true).
     */
    JsonCommandListener onReadyTimeoutListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            on_back(true);
        }
    };

    JsonCommandListener onUserInfoListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Forwards user_info to the menu screen's listener, so both screens handle it the same
            // way.
            game.menuScreen.onUserInfoListener.onCommand(cmd, obj);
        }
    };

    JsonCommandListener onOrderListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Stores the "ids" array and its length, which becomes the count of cards to order.
            game.cardsController.orderArray = obj.optJSONArray("ids");
            game.cardsController.numCardToOrder = game.cardsController.orderArray.length();
        }
    };

    JsonCommandListener onSurrenderListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {
            // Only raises the flag here; nothing else on screen changes in this handler.
            isSurrender = true;
        }
    };
}
