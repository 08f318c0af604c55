package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;
import com.pelmelin.utils.RSTUserGroup;
import friends.Friend;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import app.net.JsonCallback;
import org.json.JSONException;
import org.json.JSONObject;
import app.game.model.BottomBar;
import app.settings.CardHand;
import app.betting.ConfirmCallback;
import app.betting.RemoteImageLoader;
import app.betting.ScaledLabel;

/**
 * The game table screen.
 */
public class TableScreen  implements Screen {
    CardGameApp app;
    public GameController controller;
    Timer timer;
    public ScaledLabel errorLabel;
    public ScaledLabel bannerLabel;
    public ScaledLabel scoreLabel2;
    ScaledLabel bottomLabel;
    ScaledLabel statusLabel;
    InfoPanel chatBox;
    InfoPanel infoPanel;
    public Group overlay;
    public float cardsOffsetY;
    float handOffsetY;

    boolean paused;
    boolean busy;
    Timer pauseTimer;
    String lastCommand;
    JSONObject lastParams;
    public boolean hideBonus;
    public Random random;
    long lastMoveTime;
    public long gameId;

    public Image avatarImage;
    RSTGamePlace[] places;
    ScaledLabel[] players;

    float cardScale;
    float moveTime;
    float zoomScale;
    float hintTime;

    // timers
    Timer actionTimer;
    Timer actionTimer2;
    Timer.Task resetTask;
    Timer.Task clearTask;
    Image deckImage2;
    Group discardGroup;
    Group discardGroup2;
    Group handGroup;
    Group handGroup2;
    Group cardGroup;
    public BottomBar actionPanel;
    CardHand gameState;

    Image bgImage;
    Card selectedCard;
    public Card[] cards;
    ScaledLabel rightSeat;
    ScrollPane handScroll;
    Group attackGroup;
    Table friendsTable;
    Group playerGroup;

    boolean isSpectator;
    boolean isInitialized;

    JsonCallback gamePublicHandler;
    JsonCallback onAttackCardAlt;
    JsonCallback onDefendCardAlt;
    JsonCallback onAttackEnd;
    JsonCallback drawHandler;
    JsonCallback onRoundStart;
    JsonCallback onPassTurn;
    JsonCallback onResetPass;
    JsonCallback onDefenseDone;
    JsonCallback gameStatusHandler;

    public TableScreen() {
        cardScale = 1.2f;
        moveTime = 0.3f;
        zoomScale = 1.5f;
        hintTime = 3.0f;
        selectedCard = null;
        gameId = 0L;
        hideBonus = false;
        isSpectator = false;
        lastMoveTime = 0;
        lastCommand = "";
        lastParams = null;
        gamePublicHandler = new JsonCallback() {
            @Override
            public void onResponse(String command, JSONObject params) {
                // busy is held for the whole handler so the dispatcher cannot start another
                // message in between.
                busy = true;
                attackGroup.setVisible(false);
                controller.flagN = false;
                updateZOrder();
                busy = false;
            }
        };
        onAttackCardAlt = new CardPlayListener(this);
        onDefendCardAlt = new CardEventHandler(this);
        onAttackEnd = new JsonCallback() {
            @Override
            public void onResponse(String command, JSONObject params) {
                busy = true;
                attackEnded = true;
                updateZOrder();
                busy = false;
            }
        };
        drawHandler = new JsonCallback() {
            @Override
            public void onResponse(String command, JSONObject params) {
                busy = true;
                defenseEnded = true;
                updateZOrder();
                busy = false;
            }
        };

        onRoundStart = new PlayCardListener(this);

        onPassTurn = new JsonCallback() {
            @Override
            public void onResponse(String command, JSONObject params) {
                busy = true;
                // While set, the back key refuses to leave the table.
                isInitialized = true;
                bottomLabel.setVisible(false);
                busy = false;
            }
        };

        onResetPass = new JsonCallback() {
            @Override
            public void onResponse(String command, JSONObject params) {
                busy = true;
                isInitialized = false;
                busy = false;
            }
        };
        onDefenseDone = new ScoreUpdateListener(this);
        gameStatusHandler = new RoundStartListener(this);

        app = (CardGameApp) Gdx.app.getApplicationListener();
        actionTimer = new Timer();
        actionTimer2 = new Timer();
    }

    /**
     * Clears the stage and shows the background with a progress spinner.
     */
    public void resetLayout() {
        // The stage is cleared before the background is re-added, so repeated calls never stack
        // backgrounds.
        app.stage.clear();
        if (hideBonus) {
            bgImage = new Image(app.atlas.findRegion("bg_champ"));
            bgImage.setSize(app.getAssets().getWidth() * 1.1f, app.getAssets().getHeight() * 1.1f);
            app.stage.addActor(bgImage);
        } else {
            app.stage.addActor(app.getAssets().getBackground());
            // The background goes at z 0 and the pattern at z 1, so the pattern always draws over
            // the background.
            app.getAssets().getBackground().setZIndex(0);
            app.stage.addActor(app.getAssets().getBackgroundPattern());
            app.getAssets().getBackgroundPattern().setZIndex(1);
        }

        avatarImage = new Image(app.getAssets().getCommonAtlas().findRegion("progress"));
        // This is a square 10% of the asset width on a side, centred on the screen. For example,
        // screen 1080 and width 1000 give a 100-unit square at x = (1080 - 100) / 2 = 490.
        avatarImage.setBounds(
            (app.getAssets().getScreenWidth() - app.getAssets().getWidth() * 0.1f) * 0.5f,
            (app.getAssets().getScreenHeight() - app.getAssets().getWidth() * 0.1f) * 0.5f,
            app.getAssets().getWidth() * 0.1f,
            app.getAssets().getWidth() * 0.1f
        );
        app.stage.addActor(avatarImage);

        avatarImage.setOrigin(
                avatarImage.getWidth() * 0.5f,
                avatarImage.getHeight() * 0.5f
        );
        // 432000 degrees over 1200 seconds is 360 degrees per second. The spinner turns once a
        // second for up to 20 minutes.
        avatarImage.addAction(Actions.rotateTo(432000.0f, 1200.0f));

        if (actionPanel != null) {
            actionPanel.remove();
            actionPanel = null;
        }
        if (places != null) {
            // Assumes places holds exactly six seats.
            for (int i = 0; i < 6; i++) {
                places[i].remove();
                places[i] = null;
            }
            places = null;
        }
        if (players != null) {
            // Only slots 1 to 5 of players are removed here. Slot 0 is left alone.
            for (int i = 1; i < 6; i++) {
                players[i].remove();
                players[i] = null;
            }
            players = null;
        }

        if (overlay != null) {
            overlay.remove();
            overlay = null;
            // cardGroup is dropped together with the overlay so no stale reference outlives it.
            cardGroup = null;
        }
    }

    /**
     * Called when this screen becomes the current screen for a {@link Game}.
     */
    @Override
    public void show() {
        // Frames are drawn only when requested, not every tick.
        Gdx.graphics.setContinuousRendering(false);
        app.getPlatform().setKeepScreenOn(true);
        random = new Random();
        // Tasks still pending from an earlier visit to this screen are dropped before new ones are
        // scheduled.
        actionTimer.clear();
        actionTimer2.clear();
        app.getPlatform().setInGame(true);

        // Ends a busy period: restores z-order, then lets the dispatcher take the next message.
        resetTask = new Timer.Task() {
            @Override
            public void run() {
                updateZOrder();
                busy = false;
            }
        };
        clearTask = new Timer.Task() {
            @Override
            public void run() {
                verifyTable();
            }
        };
        // A new stage is built on each show so the back-key handling below is bound to this
        // screen.
        app.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    app.onBackKey();
                    JSONObject json = new JSONObject();
                    try {
                        // check if we are in game now
                        if (controller != null && controller.lastUpdate > 0) {
                            if (isSpectator) {
                                long now = System.currentTimeMillis();
                                // Spectators get the notice at most once per 3000 ms. lastMoveTime
                                // is updated only when the notice is shown.
                                if (now - lastMoveTime > 3000) {
                                    bannerLabel.setText(app.getLocalization().get("Wait for the timer"));
                                    bannerLabel.setZIndex(1000);
                                    bannerLabel.setVisible(true);
                                    // Pending fades are cleared so a repeated press restarts the
                                    // 3-second display instead of being cut short by an older
                                    // fade-out.
                                    bannerLabel.clearActions();
                                    bannerLabel.addAction(sequence(
                                            fadeIn(0.f),
                                            delay(3.f, fadeOut(0.2f)))
                                    );
                                    // errorLabel gets the same text as bannerLabel and is raised
                                    // after it, so it draws on top of its offset shadow copy.
                                    errorLabel.setText(app.getLocalization().get("Wait for the timer"));
                                    errorLabel.setZIndex(1000);
                                    errorLabel.setVisible(true);
                                    errorLabel.clearActions();
                                    errorLabel.addAction(sequence(
                                            fadeIn(0.f),
                                            delay(3.f, fadeOut(0.2f)))
                                    );
                                    lastMoveTime = now;
                                }
                            } else {
                                json.put("id", controller.lastUpdate);
                                // During START the player must confirm surrender rather than
                                // leave.
                                if (controller.state == GameController.GAME_STATE.START) {
                                    app.getPlatform().showConfirmDialog(new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // controller is checked again because it may have
                                            // changed while the dialog was open.
                                            if (controller != null) {
                                                app.getNetwork().send("surrender");
                                                controller.state = GameController.GAME_STATE.END_ROUND;
                                            }
                                        }
                                        @Override
                                        public void onCancel() {

                                        }
                                    }, app.getLocalization().get("Confirm text surrender"),
                                            app.getLocalization().get("Yes"),
                                            app.getLocalization().get("No"),
                                            true
                                    );
                                } else if (!isInitialized) {
                                    app.getNetwork().send("leave", json);
                                    // After this, a later back press skips the server and goes
                                    // straight to leaveTable.
                                    controller.lastUpdate = -1;
                                    leaveTable();
                                } else {
                                    bannerLabel.setText(app.getLocalization().get("You cannot leave"));
                                    bannerLabel.setZIndex(1000);
                                    bannerLabel.setVisible(true);
                                    bannerLabel.clearActions();
                                    bannerLabel.addAction(sequence(
                                            fadeIn(0.f),
                                            delay(3.f, fadeOut(0.2f)))
                                    );
                                    errorLabel.setText(app.getLocalization().get("You cannot leave"));
                                    errorLabel.setZIndex(1000);
                                    errorLabel.setVisible(true);
                                    errorLabel.clearActions();
                                    errorLabel.addAction(sequence(
                                            fadeIn(0.f),
                                            delay(3.f, fadeOut(0.2f)))
                                    );
                                }
                            }
                        } else {
                            leaveTable();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // The key is still passed to the stage so other key listeners get it.
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(app.stage);
        // Without catching BACK, the platform would handle the key itself, not this stage.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // These flags and a fresh controller must be set before resetLayout and before any handler
        // is registered.
        isSpectator = false;
        isInitialized = false;
        controller = new GameController();
        controller.lastUpdate = gameId;
        resetLayout();
        // Double tap: a second touch within 400 ms (400000000 ns) and inside the tap square fires
        // the action button.
        app.stage.addListener(new ClickListener() {
            long lastTime;
            float lastX = -1, lastY = -1;

            @Override
            public boolean touchDown(InputEvent e, float x, float y, int pointer, int button) {
                if (lastX == -1 && lastY == -1) {
                    lastX = x;
                    lastY = y;
                    lastTime = TimeUtils.nanoTime();
                } else if (TimeUtils.nanoTime() - lastTime > 400000000) {
                    lastX = x;
                    lastY = y;
                    lastTime = TimeUtils.nanoTime();
                } else {
                    if (Math.abs(x - lastX) < getTapSquareSize() &&
                            Math.abs(y - lastY) < getTapSquareSize()) {
                        // The screen height minus Gdx.input.getY turns the top-origin touch y into
                        // bottom-up units. Taps at or below cardsOffsetY, the hand area, are
                        // ignored. The preference defaults to off.
                        if (actionPanel != null &&
                                (app.getAssets().getScreenHeight() - Gdx.input.getY() > cardsOffsetY) &&
                                actionPanel.actionButton.isVisible() &&
                                app.getAssets().getPreferences().getBoolean("Double tap action", false)) {
                            actionPanel.actionListener.clicked(e, x, y);
                        }
                    }
                    // Both coordinates are reset after a second touch, so a third quick tap starts
                    // a new pair instead of completing another double tap.
                    lastX = -1;
                    lastY = -1;
                }
                return super.touchDown(e, x, y, pointer, button);
            }
        });
        // bannerLabel sits 3 units right and 3 units lower than errorLabel, with the shadow style.
        // It is added first so it lies beneath.
        bannerLabel = new ScaledLabel("error",
                app.getAssets().getShadowStyle(),
                0.3f,
                Touchable.disabled,
                app.getAssets().getWidth(),
                app.getAssets().getWidth() * 0.2f,
                Align.center,
                3.0f,
                app.getAssets().getScreenHeight() * 0.5f - app.getAssets().getWidth() * 0.2f - 3.0f);
        bannerLabel.setWrap(true);
        bannerLabel.setTouchable(Touchable.disabled);
        bannerLabel.setVisible(false);
        app.stage.addActor(bannerLabel);
        errorLabel = new ScaledLabel("error",
                app.getAssets().getErrorStyle(),
                0.3f,
                Touchable.disabled,
                app.getAssets().getWidth(),
                app.getAssets().getWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAssets().getScreenHeight() * 0.5f - app.getAssets().getWidth() * 0.2f);
        errorLabel.setWrap(true);
        errorLabel.setTouchable(Touchable.disabled);
        errorLabel.setVisible(false);
        app.stage.addActor(errorLabel);
        scoreLabel2 = new ScaledLabel(app.getLocalization().get("Tap Ready"),
                app.getAssets().getMessageStyle(),
                0.3f,
                Touchable.disabled,
                app.getAssets().getWidth(),
                app.getAssets().getWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAssets().getScreenHeight() * 0.5f - app.getAssets().getWidth() * 0.2f);
        scoreLabel2.setWrap(true);
        scoreLabel2.setTouchable(Touchable.disabled);
        scoreLabel2.setVisible(false);
        app.stage.addActor(scoreLabel2);
        bottomLabel = new ScaledLabel(app.getLocalization().get("Wait opponent"),
                app.getAssets().getMessageStyle(),
                0.3f,
                Touchable.disabled,
                app.getAssets().getWidth(),
                app.getAssets().getWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAssets().getScreenHeight() * 0.5f - app.getAssets().getWidth() * 0.2f);
        bottomLabel.setWrap(true);
        bottomLabel.setTouchable(Touchable.disabled);
        bottomLabel.setVisible(false);
        app.stage.addActor(bottomLabel);

        // Handlers are keyed by command name. Several commands share one handler, such as t, f and
        // s.
        app.getNetwork().addHandler("game", gameStartListener);
        app.getNetwork().addHandler("features", statsListener);
        app.getNetwork().addHandler("cp", playerUpdateListener);
        app.getNetwork().addHandler("player_pos", positionListener);
        app.getNetwork().addHandler("player_swap_request", swapListener);
        app.getNetwork().addHandler("p", onPlayerJoin);
        app.getNetwork().addHandler("p_on", onPlayerLeft);
        app.getNetwork().addHandler("p_off", onPlayerActive);
        app.getNetwork().addSharedHandler("smile", onSmile);
        app.getNetwork().addHandler("game_public", gamePublicHandler);
        app.getNetwork().addHandler("game_ready", onRoundPrepare);
        app.getNetwork().addHandler("ready_timeout", onGameExit);
        app.getNetwork().addHandler("btn_ready_on", onReadyPrompt);
        app.getNetwork().addHandler("btn_ready_off", onWaitState);
        app.getNetwork().addHandler("ready_on", onPlayerReady);
        app.getNetwork().addHandler("ready_off", onPlayerUnready);
        app.getNetwork().addHandler("game_start", gameStartHandler);
        app.getNetwork().addHandler("hand", cardsHandler);
        app.getNetwork().addHandler("order", idsHandler);
        app.getNetwork().addHandler("turn", trumpHandler);
        app.getNetwork().addHandler("mode", serverListener);
        app.getNetwork().addHandler("end_turn", messageHandler);
        app.getNetwork().addHandler("t", onAttackCard);
        app.getNetwork().addHandler("f", onAttackCard);
        app.getNetwork().addHandler("s", onAttackCard);
        app.getNetwork().addHandler("rt", onAttackCardAlt);
        app.getNetwork().addHandler("rf", onAttackCardAlt);
        app.getNetwork().addHandler("rs", onAttackCardAlt);
        app.getNetwork().addHandler("b", onDefendCard);
        app.getNetwork().addHandler("rb", onDefendCardAlt);
        app.getNetwork().addHandler("rct", onOpponentAttack);
        app.getNetwork().addHandler("rcb", onOpponentDefend);
        app.getNetwork().addHandler("hl", onHandUpdate);
        app.getNetwork().addHandler("discard", onTableCards);
        app.getNetwork().addHandler("surrender", onAttackEnd);
        app.getNetwork().addHandler("draw", drawHandler);
        app.getNetwork().addHandler("win", onDefenseDone);
        app.getNetwork().addHandler("game_over", onRoundEnd);
        app.getNetwork().addHandler("game_reset", resetListener);
        app.getNetwork().addHandler("game_status", gameStatusHandler);
        app.getNetwork().addHandler("chs", moveListener);
        app.getNetwork().addHandler("table", dealListener2);
        app.getNetwork().addHandler("hands", dealListener);
        app.getNetwork().addHandler("not_enough_coins", coinsListener);
        app.getNetwork().addHandler("tour_win", onRoundStart);
        app.getNetwork().addHandler("tour_game_start", onPassTurn);
        app.getNetwork().addHandler("tour_start_timer", onTimerStart);
        app.getNetwork().addHandler("tour_score", onScoreUpdate);
        app.getNetwork().addHandler("tour_game_stop", onResetPass);

        busy = false;
        // Dispatch is disabled until the timer below is set up, and busy starts false so the first
        // message can run.
        pauseTimer = new Timer();

        // dispatches queued server messages to their handlers
        pauseTimer.scheduleTask(new Timer.Task() {
                                    @Override
                                    public void run() {
                                        // One queued server message is taken per tick, and only
                                        // while no handler is busy, the screen is not paused and a
                                        // stage exists. Handlers therefore run one at a time and
                                        // in arrival order.
                                        if (!app.getNetwork().incoming.isEmpty() &&
                                                !busy &&
                                                !paused &&
                                                (app.stage != null)) {
                                            JSONObject json;
                                            // The message leaves the queue before its handler
                                            // runs. A message whose handler throws is not retried.
                                            json = app.getNetwork().incoming.poll();
                                            try {
                                                String rc = json.optString("cmd");
                                                lastCommand = rc;
                                                JSONObject o = json.optJSONObject("params");
                                                lastParams = o;
                                                // A command with no registered handler is consumed
                                                // and dropped without effect.
                                                if (app.getNetwork().getHandlers().get(rc) != null) {
                                                    ((JsonCallback) app.getNetwork().getHandlers().get(rc)).onResponse(rc, o);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                try {
                                                    HashMap<String, String> loc = new HashMap<>();
                                                    loc.put("cmd", json.optString("cmd"));
                                                    loc.put("obj", json.optJSONObject("params").toString());
                                                    loc.put("message", e.getMessage());
                                                    loc.put("stack trace", Arrays.toString(e.getStackTrace()));
                                                    app.getPlatform().logEvent("Exception on GameScreen", loc);
                                                } catch (Exception f) {
                                                    e.printStackTrace();
                                                }
                                                // A handler that threw may have left busy set.
                                                // Clearing it here keeps the queue from stalling for
                                                // the rest of the session.
                                                updateZOrder();
                                                busy = false;
                                            }
                                            // Raised after every message because handlers may add
                                            // actors above the top layer.
                                            if (app.topLayer != null)
                                                app.topLayer.setZIndex(1000);
                                        }
                                    }
                                }
                , 1, 0.1f
        );
        // topLayer is added last so it starts above every actor created here.
        app.stage.addActor(app.topLayer);
    }

    /**
     * Rebuilds the list from scratch and does nothing until both friendsTable and playerGroup
     * exist. Only users of type FRIEND get a row.
     */
    public void refreshFriends() {
        if (friendsTable != null
                && playerGroup != null) {
            friendsTable.clear();
            for (Long userId : app.friendsScreen.users.keySet()) {
                Friend f = app.friendsScreen.users.get(userId);
                if (f.type.equals(RSTUserGroup.USER_TYPE.FRIEND)) {
                    Group group = new Group();
                    // Each row is 86% of the panel width and 15% of its height. All sizes inside
                    // are fractions of the row height.
                    group.setSize(playerGroup.getWidth() * 0.86f, playerGroup.getHeight() * 0.15f);

                    Image shadow = new Image(app.getAssets().getMenuAtlas().findRegion("ava_88x88_with_shadow"));
                    shadow.setSize(group.getHeight() * 0.85f, group.getHeight() * 0.85f);
                    shadow.setPosition(group.getHeight() * 0.07f, group.getHeight() * 0.08f);
                    group.addActor(shadow);

                    // avatar
                    Image avatar = new Image(app.getAssets().getMenuAtlas().findRegion("ava_default_rounded"));
                    // A cached avatar is shown at once. Otherwise the default image stays until
                    // the remote load replaces it, and no load is started for an empty URL.
                    if (app.getAvatarCache().contains(f.avatarUrl, true)) {
                        avatar.setDrawable(app.getAvatarCache().get(f.avatarUrl, true).getDrawable());
                    }
                    avatar.setSize(group.getHeight() * 0.7f, group.getHeight() * 0.7f);
                    avatar.setPosition(group.getHeight() * 0.07f + group.getHeight() * 0.075f, group.getHeight() * 0.08f + group.getHeight() * 0.075f);
                    avatar.setName(f.name);
                    group.addActor(avatar);
                    if (!f.avatarUrl.isEmpty()) {
                        if (!app.getAvatarCache().contains(f.avatarUrl, true)) {
                            (new RemoteImageLoader(avatar, true, false))
                                    .loadImage(f.avatarUrl);
                        }
                    }
                    Label name = new Label(f.name, app.getAssets().getNameStyle());
                    name.setFontScale(app.getDisplay().fontScale * 0.2f);
                    name.setHeight(group.getHeight() * 0.65f);
                    name.setPosition(avatar.getRight() + group.getHeight() * 0.07f, group.getHeight() * 0.05f);
                    group.addActor(name);
                    // invite button
                    TextureRegionDrawable addButton = new TextureRegionDrawable(app.getAssets().getMenuAtlas().findRegion("game_button_add_red"));
                    TextureRegionDrawable addButtonPress = new TextureRegionDrawable(app.getAssets().getMenuAtlas().findRegion("game_button_add_red_press"));
                    Image button = new Image(addButton);
                    button.setSize(group.getHeight() * 0.8f, group.getHeight() * 0.8f);
                    button.setPosition(group.getWidth() - button.getWidth() * 1.1f, group.getHeight() * 0.1f);
                    group.addActor(button);
                    // As a capture listener it swaps in the pressed image before any child sees
                    // the touch, and the image is restored on release.
                    group.addCaptureListener(new InputListener() {

                        @Override
                        public boolean touchDown(InputEvent event, float x, float y, int pointer, int button1) {
                            button.setDrawable(addButtonPress);
                            return true;
                        }

                        @Override
                        public void touchUp(InputEvent event, float x, float y, int pointer, int button1) {
                            button.setDrawable(addButton);
                        }
                    });

                    group.addListener(new ClickListener() {
                        @Override
                        public void clicked(InputEvent event, float x, float y) {
                            // The row shows a check and stops taking touches, so each friend can
                            // be invited only once until the list is rebuilt.
                            button.setDrawable(new TextureRegionDrawable(app.getAssets().getMenuAtlas().findRegion("game_button_red_check")));
                            group.setTouchable(Touchable.disabled);
                            try {
                                JSONObject tmpObj = new JSONObject();
                                tmpObj.put("user_id", f.id);
                                app.getNetwork().send("invite_to_game", tmpObj);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    // The row is named after the user id so it can be found by id.
                    group.setName("" + f.id);
                    friendsTable.add(group);
                    friendsTable.row();
                }
            }
        }
    }

    /**
     * return card index in this.cards by card code
     * @param c code
     * @return the last matching index, or -1 if none matches
     */
    public int indexOfCard(String c) {
        // An empty code returns -1 without scanning.
        int out = -1;
        if (!c.isEmpty()) {
            // Indexes 0 to deckSize inclusive are scanned, so cards must hold at least deckSize +
            // 1 entries. The last match wins.
            for (int k = 0; k<controller.deckSize+1; k++) {
                if (cards[k].code.equals(c)) out = k;
            }
        }
        return out;
    }

}
