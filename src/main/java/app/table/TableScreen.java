package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.WindowedMean;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.net.JsonCallback;
import app.betting.ScaledLabel;
import app.settings.CardHand;
import java.util.Random;

import org.json.JSONObject;
import app.betting.ConfirmCallback;
import app.betting.RemoteImageLoader;
import app.game.model.SeatSlot;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.net.JsonIpServerConnector;
import com.pelmelin.utils.RSTCompositeButton;
import com.pelmelin.utils.RSTUserGroup;
import app.model.Friend;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import org.json.JSONArray;
import org.json.JSONException;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.run;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.scaleTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeIn;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.fadeOut;

// Table screen of the card game: the server-event listeners below update the cards,
// the score labels and the player places.
/**
 * The game table screen.
 * <p>
 * Table screen of the card game: seats, hand, deck, table cards and the smiley overlay, all added
 * to the shared app stage and laid out again on every resize.
 * <p>
 * Screen for the card table: the player's hand, the other players' places, the table seats, the
 * deck and the discard pile.
 * <p>
 * A card table screen. JSON callbacks turn server events into scene2d actions, and helpers lay out
 * six seats. The seat and ready handlers, except onSmile, set busy for the duration of their work
 * and end with updateZOrder, so nothing reorders actors mid-update.
 * <p>
 * This screen plays the table side of card moves: other seats' attacks and defences land in table
 * slots, and cards taken back return to the seat that played them.
 * <p>
 * Screen for one card table. It owns the card actors and the listeners that reset the table and
 * deal hands. Card actors named from a seat index plus a running position, such as "23", belong to
 * that seat's hand.
 * <p>
 * Table screen for the card game. A hand card is dragged from the fanned hand and dropped onto the
 * table, and the server is told which card moved. Drag state lives in the fields below, shared by
 * all card listeners, so only one drag runs at a time.
 * <p>
 * Lays out the player's hand and table cards; all position math reads card size and scale from
 * controller and returns 0 rather than NaN.
 */
public class TableScreen implements Screen {
    /**
     * Field initialisation needs Gdx.app to be running with a CardGameApp as its listener, or the
     * cast fails when the screen is built.
     */
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    public GameController controller;

    long selectedUserId;
    int selectedPlayerId;
    ScaledLabel[] players;
    ScaledLabel firstPlayerLabel;
    ScaledLabel attackLabel;
    ScaledLabel scoreLabel;
    ScaledLabel bonusLabel;

    ScaledLabel rightSeat;

    public ScaledLabel avatar;
    public ScaledLabel statusLabel;

    ScaledLabel bottomLabel;
    Image avatarImage;

    public CardsOverlay discardPile;

    public Group overlay;
    Group cardGroup, attackGroup, cardAnims;

    Group handGroup, handGroup2;
    Group overlayGroup, overlayGroup2;
    Group discardGroup;
    Group deckGroup;
    Group sideGroup;
    Group playerGroup;

    Image bgImage;
    Image deckImage;
    public Image deckImage2;
    Image discardImage;

    Image highlightImage;

    Image[] playerShirts;

    ScaledLabel exitButton;
    ScaledLabel infoButton;

    float cardSpacing;
    float cardOverlap;
    // target position of the trump card under the deck
    float anchorX, anchorY;

    public BottomBar actionPanel;
    boolean cardsDealt = false;

    RSTGamePlace[] places;

    InfoPanel chatBox;

    //backend data and other
    CardHand gameState;

    // Card data
    public Card[] cards;

    InfoPanel atlasCache;

    public boolean isInitialized = false;
    Table friendsTable;
    ScrollPane handScroll;
    float handHeight;
    public float cardsOffsetY;
    /**
     * Fraction of the absolute screen width; getCardY scales it by a negative factor, which pulls
     * the hand down toward the bottom edge. It is also subtracted when cardsOffsetY is computed in
     * resize.
     */
    float bottomMargin = 0.14f;

    // Animation durations
    /**
     * Durations in seconds, as taken by scene2d Actions and Timer.
     */
    float shortDelay = 0.2f;
    float baseDelay = 0.5f;
    float longDelay = 1.2f;
    float moveDelay = 0.3f;
    float fadeDuration = 0.3f;
    public float cardMoveDuration = 0.3f;
    float dealDuration = 0.3f;
    float animDuration = 0.6f;
    float flipDuration = 1.5f;
    float dealDelay = 3f;
    float elapsedTime, dragDeltaX, dragStartY;

    String draggedKey = "";

    Card selectedCard = null;
    int selectedIndex = 0;
    // busy is true while a server event is being applied
    boolean busy, animating, attackEnded, attackEnded2, defenseEnded, isAnimating;
    long lastTapTime = 0;
    boolean paused;

    /* card refill state */
    boolean isRefreshing;
    boolean shirtSelected;
    //card back
    String cardBackStyle = "shirt_classic";

    /**
     * Smooths the delta passed to stage.act over the last five frames.
     */
    protected WindowedMean frameMean = new WindowedMean(5);
    public Random random;

    int dealCount = 0;
    public long gameId = 0;
    /**
     * This starts at 1 and changes only in onPlayerJoin.
     */
    int activeSeat = 1;
    boolean dealing = false;
    boolean isSpectator = false;

    long lastMoveTime = 0;
    String lastCommand = "";
    JSONObject lastParams = null;

    Timer timer;
    /**
     * clearTask runs on actionTimer and resetTask on actionTimer2. Keeping them on separate timers
     * lets either be cleared without cancelling the other.
     */
    Timer.Task resetTask, clearTask;
    Timer pauseTimer;

    Group backgroundGroup;
    Group tableGroup;
    ScaledLabel seatLabel;
    Group trumpGroup;
    public CardHand cardHand;
    public Image backImage;
    Group bonusGroup;
    Group discardGroup2;
    InfoPanel infoPanel;
    public boolean hideBonus = false;

    Group rowGroup;
    public ScaledLabel infoLabel;

    public ScaledLabel bannerLabel;
    float cardStagger = 0.1F;
    Card pickedCard = null;
    /**
     * This is a separate Timer, so clearing it in collectCards cancels only the tasks placed on
     * it. Both are made in the constructor, and neither touches tasks put on the shared Timer.
     */
    Timer actionTimer;
    Timer actionTimer2;

    Timer effectTimer;

    boolean blocked;
    public Image dimBg;
    ScaledLabel[] playerLabels;
    Image chipsImage;
    InfoPanel rankPanel;
    Group root;

    public ScaledLabel headerLabel;

    Group chatGroup;
    float fadeTime;

    public Image tableImage;
    ScaledLabel topLabel;

    ScaledLabel discardLabel;
    ScaledLabel[] seatLabels;
    boolean pending;

    Group gameField;
    public ScaledLabel takeButton;
    ScaledLabel passwordLabel;

    public ScaledLabel errorLabel;
    float handOffsetY;
    float cardScale;
    float moveTime;
    float zoomScale;
    float hintTime;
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
                controller.isPrivate = false;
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


    // Callback for game start
    JsonCallback gameStartListener = new JsonCallback() {

        @Override
        public void onResponse(String cmd, JSONObject params) {

            // busy brackets the handler and is cleared only on the last line.
            busy = true;
            deckImage2.setVisible(false);
            // Queued actions are cleared before removal so that none of them keep running on the
            // hidden deck image.
            deckImage2.clearActions();
            deckImage2.remove();
            controller.lastUpdate = params.optLong("id");
            controller.startTime = params.optLong("timeout");
            controller.endTime = params.optLong("bet");
            controller.playerCount = params.optInt("players");
            controller.deckSize = params.optInt("deck");
            // Missing tournament fields fall back to stage -1 and a win count of 1.
            controller.tournamentRound = params.optInt("t_tour_stage", -1);
            controller.winsNeeded = params.optInt("t_wins_count", 1);
            controller.isTournament = params.optBoolean("tour_is_tg", false);
            controller.loadCardTextures("");
            isInitialized = params.optBoolean("tour_is_tg", false);

            // Tournament background
            if (isInitialized && bgImage == null) {
                bgImage = new Image(app.atlas.findRegion("bg_champ"));
                // The background is oversized by 10% on each axis (1080 by 1920 becomes 1188 by
                // 2112) so its edges are not visible.
                bgImage.setSize(app.getAppController().getScreenWidth() * 1.1f, app.getAppController().getScreenHeight() * 1.1f);
                app.stage.addActor(bgImage);
                bgImage.setZIndex(0);
                app.getAppController().getGameState().remove();
                app.getAppController().getBottomBar().remove();
            }

            // Create card array
            cards = new Card[controller.deckSize + 1];
            int index = 0;
            for (String key : controller.frontDrawables.keySet()) {
                cards[index] = new Card(key, controller);
                index++;
            }

            // Add default shirt card
            cards[controller.deckSize] = new Card("sw", controller);
            cards[controller.deckSize].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);

            // Read game parameters
            controller.isMyTurn = params.optBoolean("nb");
            controller.isDefending = params.optBoolean("sw");
            controller.isAttacking = params.optBoolean("ch");
            controller.isReady = params.optBoolean("dr", false);
            controller.isFast = params.optBoolean("fast");
            if (params.has("password")) {
                controller.isPrivate = true;
                controller.lastSuffix = params.optString("password");
            }

            // Speed up animations in fast games
            if (controller.isFast) {
                shortDelay = shortDelay * 0.7f;
                baseDelay = baseDelay * 0.7f;
                longDelay = longDelay * 0.7f;
                moveDelay = moveDelay * 0.7f;
                fadeDuration = fadeDuration * 0.7f;
                cardMoveDuration = cardMoveDuration * 0.7f;
                dealDuration = dealDuration * 0.7f;
                // The speed-up scales the current field values, so every fast start on this screen
                // compounds it: baseDelay goes 0.5 to 0.35, then to 0.245. flipDuration and
                // dealDelay are never scaled.
                animDuration = animDuration * 0.7f;
            }

            // Initialize stack sizes
            controller.stackSizes = new int[controller.playerCount];
            // Every player's stack starts at 6 cards.
            for (int i = 0; i < controller.playerCount; i++) controller.stackSizes[i] = 6;

            // Create card hand model
            gameState = new CardHand(controller);
            gameState.sorted = app.getAppController().getPreferences().getBoolean("valueSort", false);
            gameState.reversed = app.getAppController().getPreferences().getBoolean("turnSort", false);

            // Set player seat info
            controller.selectedCount = params.optInt("position");
            selectedPlayerId = controller.selectedCount;
            selectedUserId = app.getConnection().userId;
            app.getAppController().getPreferences().putLong("currentGame", controller.lastUpdate);
            app.getAppController().getPreferences().putInteger("currentPosition", controller.selectedCount);
            app.getAppController().getPreferences().putBoolean("inGame", true);
            // The flush writes the current game, seat and in-game flag to storage immediately.
            app.getAppController().getPreferences().flush();

            // Initialize bottom bar
            float panelSize = app.getAppController().getScreenWidth() * 0.17f;
            if (!app.getMenuHandler().isTablet()) panelSize = app.getAppController().getScreenWidth() * 0.13f;
            if (app.getAppController().getScreenWidth() / app.getAppController().getScreenHeight() >= 0.75f)
                panelSize = app.getAppController().getScreenWidth() * 0.11f;
            // The bar height is 1.25 times the panel size.
            actionPanel = new BottomBar(app.getAppController().getScreenWidth(), panelSize * 1.25f, app.getAppController().getPreferences().getBoolean("actionButton", false));
            actionPanel.resizeBar(app.getAppController().getScreenWidth());
            actionPanel.reset();

            // Create UI elements
            buildTableInfo();
            app.stage.addActor(actionPanel);
            createPlaces(controller.playerCount, panelSize);
            positionPlaces(app.getMenuHandler().isOnline(), app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());

            assignSeatNumbers(params.optInt("position"));

            createSmileyPanel();

            loadSmilies();

            // Position card group based on orientation
            // buildDeck sizes its groups from cardsOffsetY, so it is computed first.
            if (app.getMenuHandler().isOnline()) {
                // Portrait adds 0.8 of the base card height, while landscape adds 0.4.
                cardsOffsetY = (app.getAppController().getScreenHeight() * 0.3f) * (controller.bigScale) - (bottomMargin * app.getAppController().getScreenWidth()) + controller.baseHeight * 0.8f;
            } else {
                cardsOffsetY = (app.getAppController().getScreenHeight() * 0.3f) * (controller.bigScale) - (bottomMargin * app.getAppController().getScreenWidth()) + controller.baseHeight * 0.4f;
            }

            buildDeck();
            createHighlightImages();

            // Store correct anchor position for new game
            anchorX = deckGroup.getX() + deckImage.getX();
            anchorY = deckGroup.getY() + deckImage.getY();

            // At a card spacing of 100, the overlap is 60.
            cardOverlap = cardSpacing * 0.6f;

            // This reads places[1] and places[3], so createPlaces must have built at least four
            // seats before this point.
            handHeight = app.getAppController().getScreenWidth() * 0.7f - places[3].getHeight() * 2f;

            float test = app.getAppController().getScreenHeight() * 0.7f - handGroup2.getHeight() * 2f - places[1].getHeight() * 2.25f;

            // The hand height becomes the larger of the width-based value and half the
            // height-based value.
            if (handHeight * 2f < test) handHeight = test / 2f;

            // The phone shrink is applied before the table is built, but the wide-screen branch
            // below recomputes handHeight and discards it.
            if (!app.getMenuHandler().isTablet()) handHeight = handHeight * 0.9f;

            // Calculate table position
            if (app.getMenuHandler().isOnline()) {
                // In portrait the table is one handHeight tall; in landscape it is two.
                controller.createTable(cardSpacing * 1.1f, app.getAppController().getScreenHeight() - places[3].getHeight() - handHeight, app.getAppController().getScreenWidth() - (cardSpacing * 0.5f) - cardOverlap, handHeight);
            } else {
                controller.createTable(cardSpacing * 1.1f, app.getAppController().getScreenHeight() - handGroup2.getHeight() - (places[1].getHeight() * 1.5f) - handHeight * 2f, app.getAppController().getScreenWidth() - (cardSpacing * 0.5f) - cardOverlap, handHeight * 2f);
            }

            // Wide screen override
            if (app.getAppController().getScreenWidth() / app.getAppController().getScreenHeight() >= 0.75f) {
                // On wide screens handHeight is recomputed from 0.8 of the height, and the table
                // is narrowed to 0.7 of centerX and shifted right by 0.15 of centerX.
                handHeight = (app.getAppController().getScreenHeight() * 0.8f - handGroup2.getHeight() * 2f - places[1].getHeight() * 2.25f) / 2f;
                controller.table.resize(cardSpacing * 1.1f + app.getAppController().getScreenWidth() * 0.15f, app.getAppController().getScreenHeight() - handGroup2.getHeight() - (places[1].getHeight() * 1.5f) - handHeight * 2f, (app.getAppController().getScreenWidth() * 0.7f - (cardSpacing * 0.5f) - cardOverlap), handHeight * 2f);
            }

            app.stage.addActor(controller.table);

            sideGroup = new Group();
            // Uses the final handHeight and is centred vertically under the top edge, half the
            // overlap wide.
            sideGroup.setBounds(app.getAppController().getScreenWidth() - cardOverlap * 0.5f, (app.getAppController().getScreenHeight() - handHeight) * 0.5f, cardOverlap * 0.5f, handHeight);
            app.stage.addActor(sideGroup);

            if (controller.isTournament) bottomLabel.setVisible(true);

            // WAIT is set only after every actor has been added, and updateZOrder then restacks
            // them.
            controller.state = GameController.GAME_STATE.WAIT;
            updateZOrder();
            busy = false;
        }
    };


    // Callback for stats update
    JsonCallback statsListener = new JsonCallback() {

        @Override
        public void onResponse(String command, JSONObject params) {

            busy = true;

            // Set values
            actionPanel.bettingPanel.cancelLabel.setText("" + params.optInt("cr"));
            actionPanel.bettingPanel.trashLabel.setText("" + params.optInt("dis"));
            actionPanel.bettingPanel.helpLabel.setText("" + params.optInt("hl"));
            updateZOrder();

            busy = false;
        }
    };


    JsonCallback playerUpdateListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            // busy is true while this handler runs and is cleared at its end.
            busy = true;
            JSONObject userObjNew = response.optJSONObject("user");
            controller.cardInfoByIndex.put(response.optInt("id"), userObjNew);

            JSONObject userObjNew2 = response.optJSONObject("shirt");
            controller.cardInfoByOther.put(response.optInt("id"), userObjNew2);

            boolean isNew = false;
            // The pattern has no zone, so both dates parse in the same default zone and compare
            // consistently. On a ParseException, isNew stays false and the handler carries on.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            try {
                // a player whose "dtp" is later than the connection's date counts as new
                if (sdf.parse(userObjNew.optString("dtp")).after(sdf.parse(app.getConnection().loginDate))) {
                    isNew = true;
                    // selectedIndex counts players whose "dtp" is after the login date.
                    controller.selectedIndex++;
                    bonusLabel.setText("+100%");
                    discardGroup2.setVisible(!hideBonus);
                    showMenu();
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // This handler works on seat 0 and shirt slot 0 only. userid never changes below, so
            // every index into places and playerShirts here is 0.
            int userid = 0;
            if (places != null) {
                // Only the first differing field is applied. A changed score wins over a changed
                // achievement, which wins over a changed pw value. The full setPlayer call runs
                // only when the ids differ or none of the three fields changed.
                if (userObjNew.optLong("id") == places[userid].userId && userObjNew.optLong("score") != places[userid].level) { places[userid].setLevel(userObjNew.optLong("score")); }
                else if (userObjNew.optLong("id") == places[userid].userId && !userObjNew.optString("achieve").equals(places[userid].achieveId)) { places[userid].setAchieveFrame(userObjNew.optString("achieve")); }
                else if (userObjNew.optLong("id") == places[userid].userId && userObjNew.optInt("pw", 0) != places[userid].slot) { places[userid].setPowerLight(userObjNew.optInt("pw", 0)); }
                else {
                    places[userid].setPlayer(
                            userObjNew.optString("name"),
                            userObjNew.optString("avatar"),
                            userObjNew.optString("frame"),
                            userObjNew.optString("achieve"),
                            app.getConnection().userId,
                            userObjNew.optLong("score"),
                            userObjNew.optInt("pw", 0),
                            isNew,
                            null,
                            null
                    );
                }
            }

            // Without "shirt" data, the whole shirt block is skipped, including updateShirt.
            if (userObjNew2 != null) {
                // With "Always my shirt" set, this shirt becomes the deck back. Otherwise it
                // appears as a clickable icon on the seat.
                if (app.getAppController().getPreferences().getBoolean("Always my shirt", false)) {
                    // A lvl of 0 or less means no custom shirt, and the atlas "card_bg" back is
                    // used.
                    if (userObjNew2.optInt("lvl") > 0) {
                        cardBackStyle = userObjNew2.optString("id");
                        String isHighRes = "shirt";
                        if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                        try {
                            // The second argument makes the texture generate mipmaps, which the
                            // MipMap minification filter below relies on.
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            controller.cardBackDrawable = deckImage.getDrawable();
                        } catch (Exception ev) {
                            controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                            deckImage.setDrawable(controller.cardBackDrawable);
                        }
                    } else {
                        controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                        deckImage.setDrawable(controller.cardBackDrawable);
                    }
                } else {
                    if (userObjNew2.optInt("lvl") > 0) {
                        try {
                            Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/icon.png"), true);
                            texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            playerShirts[userid].setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                            playerShirts[userid].setName(userObjNew2.optString("id"));
                            playerShirts[userid].addListener(new ClickListener() {
                                @Override
                                public void clicked(InputEvent e, float x, float y) {
                                    shirtSelected = true;
                                    cardBackStyle = userObjNew2.optString("id");
                                    selectedPlayerId = response.optInt("id");
                                    selectedUserId = userObjNew.optLong("id");
                                    highlightImage.setVisible(false);
                                    highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                    // The highlight's position is set half a shirt width left of
                                    // and half a height below the shirt's. For example, an 80x120
                                    // shirt at (200, 50) puts it at (160, -10).
                                    highlightImage.setPosition(playerShirts[userid].getX() - playerShirts[userid].getWidth() * 0.5f, playerShirts[userid].getY() - playerShirts[userid].getHeight() * 0.5f);
                                    highlightImage.setName("" + userid);
                                    // The highlight takes the shirt's z index and the shirt moves
                                    // one above it, so the highlight draws directly behind the
                                    // shirt.
                                    highlightImage.setZIndex(playerShirts[userid].getZIndex());
                                    playerShirts[userid].setZIndex(playerShirts[userid].getZIndex() + 1);
                                    highlightImage.setVisible(true);
                                    playerShirts[userid].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                    highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                    // Seats 1 to 5 shrink back to normal size while slot 0 grows.
                                    for (int k = 1; k < 6; k++) {
                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                    }
                                    String isHighRes = "shirt";
                                    if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                                    try {
                                        Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                        deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                        controller.cardBackDrawable = deckImage.getDrawable();
                                    } catch (Exception ev) {
                                        controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                                        deckImage.setDrawable(controller.cardBackDrawable);
                                    }
                                }
                            });
                            // Other seats' shirts are revealed only when two or more players are
                            // levelled. Seat 0 just appears. Seats 1 to 5 jump below their place
                            // and slide back up in 0.2 s. An empty name marks an empty seat, and
                            // "shirt_classic" is never revealed.
                            if (countLevelledPlayers() > 1) {
                                if (!"shirt_classic".equals(playerShirts[0].getName())) playerShirts[0].setVisible(true);
                                for (int s = 1; s < 6; s++) {
                                    if (!playerShirts[s].getName().isEmpty() && !playerShirts[s].isVisible() && !"shirt_classic".equals(playerShirts[s].getName())) {
                                        playerShirts[s].addAction(Actions.sequence(Actions.moveTo(playerShirts[s].getX(), places[s].getY() - playerShirts[s].getHeight()), Actions.moveTo(playerShirts[s].getX(), playerShirts[s].getY(), 0.2f)));
                                        playerShirts[s].setVisible(true);
                                    }
                                }
                            }
                            // This re-applies the highlight after the reveal. Both loops keep the
                            // last match, and the second narrows it to the seat of the selected
                            // user. With no match, the seat stays 0.
                            if (shirtSelected) {
                                // find the seat that shows the selected shirt, preferring the selected user's seat
                                int seat = 0;
                                for (int k = 0; k < 6; k++) {
                                    if ((cardBackStyle.equals(playerShirts[k].getName()) && playerShirts[k].isVisible())) {
                                        seat = k;
                                    }
                                }
                                int usersSeat = seat;
                                for (int k = 0; k < 6; k++) {
                                    if ((cardBackStyle.equals(playerShirts[k].getName()) && playerShirts[k].isVisible()) && places[k].userId == selectedUserId) {
                                        usersSeat = k;
                                    }
                                }
                                // Effectively final copy of the seat, for use inside the Runnable.
                                int finalSeat = usersSeat;
                                for (int k = 0; k < 6; k++) {
                                    if (k == usersSeat) {
                                        highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                        highlightImage.setPosition(playerShirts[usersSeat].getX() - playerShirts[usersSeat].getWidth() * 0.5f, playerShirts[usersSeat].getY() - playerShirts[usersSeat].getHeight() * 0.5f);
                                        highlightImage.setName("" + usersSeat);
                                        highlightImage.setZIndex(playerShirts[usersSeat].getZIndex());
                                        playerShirts[usersSeat].setZIndex(playerShirts[usersSeat].getZIndex() + 1);
                                        // The 0.2 s delay matches the slide-in time of the reveal,
                                        // so the highlight shows once the shirt has arrived.
                                        playerShirts[k].addAction(Actions.sequence(Actions.delay(0.2f, Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                highlightImage.setVisible(true);
                                                playerShirts[finalSeat].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                            }
                                        }))));
                                    } else {
                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                    }
                                }
                            }
                        } catch (Exception e) { }
                    } else {
                        playerShirts[userid].setVisible(false);
                        playerShirts[userid].setName(userObjNew2.optString("id"));
                    }

                    // Passes on whether this update belongs to a swap.
                    updateShirt(response.has("swap"));
                }
            }

            // Runs after every update, so draw order reflects the changes above.
            updateZOrder();
            busy = false;
        }
    };


    JsonCallback positionListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            busy = true;

            // The response id is the local player's new position. It is stored and flushed at
            // once, so it is written before the seats are rebuilt.
            controller.selectedCount = response.optInt("id");
            app.getAppController().getPreferences().putInteger("currentPosition", controller.selectedCount);
            app.getAppController().getPreferences().flush();
            // Hands are reset before the seats are refilled.
            resetHands(response.optInt("id"));
            Iterator<Integer> iterator = controller.cardInfoByIndex.keySet().iterator();
            while (iterator.hasNext()) {
                Integer i = iterator.next();
                JSONObject userObjNew = controller.cardInfoByIndex.get(i);
                // The local player's own entry is skipped. Other entries are mapped from their
                // server index to a local seat by indexOfPlace.
                if (i != controller.selectedCount) {
                    boolean isNew = false;
                    int userid = indexOfPlace(i);
                    // A null entry stands for a vacated seat. The update handler stores
                    // optJSONObject("user") as is, so a response without "user" puts null here.
                    if (userObjNew != null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                        try {
                            if (sdf.parse(userObjNew.optString("dtp")).after(sdf.parse(app.getConnection().loginDate))) {
                                isNew = true;
                                controller.selectedIndex++;
                                // bonusDisabled only suppresses the label; the late joiner is
                                // still counted in selectedIndex.
                                if (!app.getConnection().bonusDisabled) {
                                    bonusLabel.setText("+50%");
                                    discardGroup2.setVisible(!hideBonus);
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        if (places != null) {
                            places[userid].setPlayer(
                                    userObjNew.optString("name"),
                                    userObjNew.optString("avatar"),
                                    userObjNew.optString("frame"),
                                    userObjNew.optString("achieve"),
                                    userObjNew.optLong("id"),
                                    userObjNew.optLong("score"),
                                    userObjNew.optInt("pw", 0),
                                    isNew,
                                    null,
                                    null
                            );
                            // Shirt data is looked up under the same server index as the user
                            // data.
                            JSONObject userObjNew2 = controller.cardInfoByOther.get(i);

                            // With "Always my shirt" set, seat shirts are left unchanged here.
                            if (!app.getAppController().getPreferences().getBoolean("Always my shirt", false) && userObjNew2 != null) {
                                if (userObjNew2.optInt("lvl") > 0) {
                                    try {
                                        Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/icon.png"), true);
                                        texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                        playerShirts[userid].setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                        playerShirts[userid].setName(userObjNew2.optString("id"));
                                        playerShirts[userid].addListener(new ClickListener() {
                                            @Override
                                            public void clicked(InputEvent e, float x, float y) {
                                                shirtSelected = true;
                                                cardBackStyle = userObjNew2.optString("id");
                                                // The map key of this entry is kept as the selected
                                                // player id.
                                                selectedPlayerId = i;
                                                selectedUserId = userObjNew.optLong("id");
                                                for (int k = 0; k < 6; k++) {
                                                    if (k == userid) {
                                                        highlightImage.setVisible(false);
                                                        highlightImage.addAction(Actions.scaleTo(1f, 1f));
                                                        highlightImage.setPosition(playerShirts[userid].getX() - playerShirts[userid].getWidth() * 0.5f, playerShirts[userid].getY() - playerShirts[userid].getHeight() * 0.5f);
                                                        highlightImage.setName("" + userid);
                                                        highlightImage.setZIndex(playerShirts[userid].getZIndex());
                                                        playerShirts[userid].setZIndex(playerShirts[userid].getZIndex() + 1);
                                                        highlightImage.setVisible(true);
                                                        playerShirts[k].addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                        highlightImage.addAction(Actions.scaleTo(1.1f, 1.1f, 0.1f));
                                                    } else {
                                                        playerShirts[k].addAction(Actions.scaleTo(1f, 1f, 0.1f));
                                                    }
                                                }
                                                String isHighRes = "shirt";
                                                if (app.getAppController().isLowRes()) isHighRes = isHighRes + "@0_5x";
                                                try {
                                                    Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + userObjNew2.optString("id") + "/" + isHighRes + ".png"), true);
                                                    texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                                    deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(texture)));
                                                    controller.cardBackDrawable = deckImage.getDrawable();
                                                } catch (Exception ev) {
                                                    controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                                                    deckImage.setDrawable(controller.cardBackDrawable);
                                                }
                                            }
                                        });
                                        if (countLevelledPlayers() > 1) {
                                            if (!"shirt_classic".equals(playerShirts[0].getName())) playerShirts[0].setVisible(true);
                                            for (int s = 1; s < 6; s++) {
                                                if (!playerShirts[s].getName().isEmpty() && !playerShirts[s].isVisible() && !"shirt_classic".equals(playerShirts[s].getName())) {
                                                    playerShirts[s].addAction(Actions.sequence(Actions.moveTo(playerShirts[s].getX(), places[s].getY() - playerShirts[s].getHeight()), Actions.moveTo(playerShirts[s].getX(), playerShirts[s].getY(), 0.2f)));
                                                    playerShirts[s].setVisible(true);
                                                }
                                            }
                                        }
                                    } catch (Exception e) { e.printStackTrace(); }
                                    // This skips the hide below, so a levelled shirt keeps its
                                    // visibility. Only shirts with lvl 0 or less are hidden and
                                    // renamed.
                                    continue;
                                }
                                playerShirts[userid].setVisible(false);
                                playerShirts[userid].setName(userObjNew2.optString("id"));
                            }
                        }
                    } else if (userid != 0) {
                        // the player left this seat
                        if (places != null) {
                            // A visible crown is taken to mean this player was counted in
                            // selectedIndex, so the count drops when the player leaves. For
                            // example, two late joiners give 2; after one leaves, 1 remains and
                            // the bonus stays shown.
                            if (places[userid].crown.isVisible()) {
                                controller.selectedIndex--;
                            }
                            // Below 1, no late joiner remains, so the bonus is hidden and its
                            // label is reset to "+50%".
                            if (controller.selectedIndex < 1) {
                                bonusLabel.setText("+50%");
                                discardGroup2.setVisible(false);
                            }
                            places[userid].setEmpty();
                            playerShirts[userid].setVisible(false);
                            playerShirts[userid].setName("");
                            // During a swap the other seats' shirts are left alone. Otherwise,
                            // once fewer than two levelled players remain, seats 1 to 5 and the
                            // highlight are hidden, and seat 0 is kept.
                            if (!response.has("swap")) {
                                if (countLevelledPlayers() < 2) {
                                    for (int k = 1; k < 6; k++) {
                                        playerShirts[k].setVisible(false);
                                    }
                                    highlightImage.setVisible(false);
                                }
                            }
                        }
                    }
                }
            }
            updateZOrder();
            busy = false;
        }
    };


    JsonCallback swapListener = new JsonCallback() {
        @Override
        public void onResponse(String tag, JSONObject response) {
            busy = true;

            // Confirming sends "player_swap" with the requested id; cancelling sends nothing.
            app.getMenuHandler().openDialog(new ConfirmCallback() {
                @Override
                public void onConfirm() {
                    try {
                        // If building the JSON fails, nothing is sent.
                        JSONObject jo = new JSONObject();
                        jo.put("id", response.optInt("id"));
                        app.getConnection().sendMessage("player_swap", jo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onCancel() {
                }
            }, app.getTexts().translateFormat("Player swap", controller.cardInfoByIndex.get(response.optInt("id")).optString("name")), app.getTexts().translate("Yes"), app.getTexts().translate("No"), true);

            updateZOrder();
            // busy is cleared when showConfirm returns; neither callback touches it.
            busy = false;
        }
    };


    JsonCallback onPlayerJoin = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            int position = indexOfPlace(response.optInt("id"));
            final JSONObject userInfo = response.optJSONObject("user");
            controller.cardInfoByIndex.put(response.optInt("id"), userInfo);
            final JSONObject shirtLevel = response.optJSONObject("shirt");

            controller.cardInfoByOther.put(response.optInt("id"), shirtLevel);
            boolean jump = false;
            // A null "user" means the seat was vacated and is handled by the else branch below.
            if (userInfo != null) {

                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                try {
                    // Only a "dtp" strictly after bonusDate counts, so equal timestamps leave jump
                    // false. A missing "dtp" is read as "" and fails to parse. The ParseException
                    // is caught, jump stays false and the seat update below still runs.
                    if (df.parse(userInfo.optString("dtp")).after(df.parse(app.getConnection().loginDate))) {
                        jump = true;
                        // Raised once per qualifying join. It is lowered in the vacate branch when
                        // the seat's crown is visible, and the bonus is hidden once it drops below
                        // 1.
                        controller.selectedIndex++;

                        if (!app.getConnection().bonusDisabled){
                            bonusLabel.setText("+50%");
                            discardGroup2.setVisible(!hideBonus);
                        }
                        showMenu();
                    } else {
                        jump = false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                if (places != null) {

                    // For the same user, score, achieve and pw are checked in that order and only
                    // the first field that differs is refreshed on its own. A full setPlayer runs
                    // only for a new user id, or when all three fields match.
                    if (userInfo.optLong("id") != places[position].userId || userInfo.optLong("score") == places[position].level) {
                        if (userInfo.optLong("id") != places[position].userId || userInfo.optString("achieve").equals(places[position].achieveId)) {
                            if (userInfo.optLong("id") != places[position].userId || userInfo.optInt("pw", 0) == places[position].slot) {
                                places[position].setPlayer(userInfo.optString("name"),
                                        userInfo.optString("avatar"),
                                        userInfo.optString("frame"),
                                        userInfo.optString("achieve"),
                                        userInfo.optLong("id"),
                                        userInfo.optLong("score"), userInfo.optInt("pw", 0), jump, null, null);

                                // Joins flagged "swap" leave activeSeat unchanged. A missing
                                // "swap" key counts as false here.
                                if (!response.optBoolean("swap", false)) {
                                    activeSeat++;
                                }
                            } else {
                                places[position].setPowerLight(userInfo.optInt("pw", 0));
                            }
                        } else {
                            places[position].setAchieveFrame(userInfo.optString("achieve"));
                        }
                    } else {
                        places[position].setLevel(userInfo.optLong("score"));
                    }

                    if (!app.getAppController().getPreferences().getBoolean("Always my shirt", false) && shirtLevel != null) {
                        if (shirtLevel.optInt("lvl") > 0)
                        {
                            try {
                                // If this icon fails to load, the exception is caught below. The
                                // click listener and the visibility passes are then skipped for
                                // this join.
                                Texture picture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirtLevel.optString("id") + "/icon.png"), true);
                                picture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                playerShirts[position].setDrawable(new TextureRegionDrawable(new TextureRegion(picture)));
                                playerShirts[position].setName(shirtLevel.optString("id"));
                                final int ii = position;
                                playerShirts[position].addListener(new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {

                                        shirtSelected = true;
                                        cardBackStyle = shirtLevel.optString("id");
                                        selectedPlayerId = response.optInt("id");
                                        selectedUserId = userInfo.optLong("id");

                                        for (int i = 0; i < 6; i++) {
                                            if (i == ii) {
                                                highlightImage.setVisible(false);
                                                highlightImage.addAction(scaleTo(1, 1));
                                                // The highlight is offset half a shirt left and
                                                // down. For a shirt at x=100 with width 40 it sits
                                                // at x=80.
                                                highlightImage.setPosition(playerShirts[ii].getX() - 0.5f * playerShirts[ii].getWidth(), playerShirts[ii].getY() - 0.5f * playerShirts[ii].getHeight());
                                                // The seat index is stored as a decimal string and
                                                // read back with Integer.parseInt in the vacate
                                                // branch. Any non-numeric name there throws
                                                // NumberFormatException.
                                                highlightImage.setName(ii + "");
                                                // The highlight takes the shirt's z-index and the
                                                // shirt is bumped one above it, so the highlight
                                                // draws behind the shirt.
                                                highlightImage.setZIndex(playerShirts[ii].getZIndex());
                                                playerShirts[ii].setZIndex(playerShirts[ii].getZIndex() + 1);
                                                highlightImage.setVisible(true);

                                                playerShirts[i].addAction(scaleTo(1.1f, 1.1f, .1f));
                                                highlightImage.addAction(scaleTo(1.1f, 1.1f, .1f));
                                            } else {
                                                playerShirts[i].addAction(scaleTo(1, 1, .1f));
                                            }
                                        }

                                        String fileName = "shirt";

                                        boolean Simple = app.getAppController().isLowRes();

                                        if (Simple) {
                                            fileName = "shirt@0_5x";
                                        }

                                        try {
                                            Texture textResource = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + shirtLevel.optString("id") + "/" + fileName + ".png"), true);
                                            textResource.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                                            deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(textResource)));

                                            controller.cardBackDrawable = deckImage.getDrawable();
                                        } catch (Exception e) {
                                            controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                                            deckImage.setDrawable(controller.cardBackDrawable);
                                        }
                                    }
                                });
                                int bc = 0;

                                // Shirts appear only when more than one levelled player is seated,
                                // and "shirt_classic" is never shown. bc counts the shirts
                                // revealed in this pass.
                                if (countLevelledPlayers() > 1) {
                                    if (!playerShirts[0].getName().isEmpty() && !"shirt_classic".equals(playerShirts[0].getName())) {
                                        playerShirts[0].setVisible(true);
                                        bc++;
                                    }

                                    for (int i = 1; i < 6; i++) {
                                        if (!playerShirts[i].getName().isEmpty()) {
                                            if (!playerShirts[i].isVisible() && !"shirt_classic".equals(playerShirts[i].getName())) {
                                                // The shirt jumps to one shirt-height below its
                                                // place, then slides back to its own y over 0.2 s.
                                                playerShirts[i].addAction(sequence(moveTo(playerShirts[i].getX(), places[i].getY() - playerShirts[i].getHeight()), moveTo(playerShirts[i].getX(), playerShirts[i].getY(), .2f)));
                                                playerShirts[i].setVisible(true);
                                                bc++;
                                            }
                                        }
                                    }

                                    if (bc > 0) {
                                        highlightImage.setVisible(true);
                                    }
                                }
                                // The seat to highlight is the last visible seat showing the
                                // chosen style. A seat held by selectedUserId wins over that, and
                                // seat 0 is used when neither matches.
                                if (shirtSelected) {

                                    int defaultP = 0;

                                    for (int n = 0; n < 6; n++) {
                                        if (cardBackStyle.equals(playerShirts[n].getName()) && playerShirts[n].isVisible()) {
                                            defaultP = n;
                                        }
                                    }
                                    for (int i = 0; i < 6; i++) {
                                        if (cardBackStyle.equals(playerShirts[i].getName()) && playerShirts[i].isVisible()) {
                                            if (places[i].userId == selectedUserId) {
                                                defaultP = i;
                                            }
                                        }
                                    }

                                    for (int i = 0; i < 6; i++) {
                                        final int jj = i;
                                        if (i == defaultP) {
                                            highlightImage.addAction(scaleTo(1, 1));
                                            highlightImage.setPosition(playerShirts[defaultP].getX() - 0.5f * playerShirts[defaultP].getWidth(), playerShirts[defaultP].getY() - 0.5f * playerShirts[defaultP].getHeight());
                                            highlightImage.setName(defaultP + "");
                                            highlightImage.setZIndex(playerShirts[defaultP].getZIndex());
                                            playerShirts[defaultP].setZIndex(playerShirts[defaultP].getZIndex() + 1);

                                            // This waits the same 0.2 s as the slide-in above, so
                                            // the highlight grows only after the shirt has
                                            // arrived.
                                            playerShirts[i].addAction(sequence(delay(.2f, run(new Runnable() {
                                                @Override
                                                public void run() {
                                                    highlightImage.setVisible(true);
                                                    playerShirts[jj].addAction(scaleTo(1.1f, 1.1f, .1f));
                                                    highlightImage.addAction(scaleTo(1.1f, 1.1f, .1f));
                                                }
                                            }))));
                                        } else {
                                            playerShirts[i].addAction(scaleTo(1, 1, .1f));
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            playerShirts[position].setVisible(false);
                            playerShirts[position].setName(shirtLevel.optString("id"));
                        }
                        // This passes whether the "swap" key is present, not its value, so "swap":
                        // false still passes true.
                        updateShirt(response.has("swap"));
                    }
                }
            } else {
                activeSeat--;
                // Seat 0 is never cleared by this branch.
                if (position != 0 && places != null) {
                    if (places[position].crown.isVisible()) {
                        controller.selectedIndex--;
                    }
                    if(controller.selectedIndex < 1){
                        bonusLabel.setText("+50%");
                        discardGroup2.setVisible(false);
                        hideMenu();
                    }
                    places[position].setEmpty();
                    playerShirts[position].setVisible(false);
                    playerShirts[position].setName("");

                    if (highlightImage.getName() != null)
                        if (Integer.parseInt(highlightImage.getName()) == response.optInt("id"))
                            highlightImage.setVisible(false);
                    int levC = 0;

                    // On a swap the player is still at the table, so shirt counts and the chosen
                    // shirt are left alone.
                    if (!response.has("swap")) {
                        levC = countLevelledPlayers();

                        if (levC < 2) {
                            for (int i = 0; i < 6; i++) {
                                playerShirts[i].setVisible(false);
                            }
                            highlightImage.setVisible(false);
                        }

                        // If the leaver owned the chosen shirt, the card back reverts to classic
                        // and the selection returns to this client's own seat and user id.
                        if (selectedPlayerId == response.optInt("id")) {
                            highlightImage.setVisible(false);
                            shirtSelected = false;
                            cardBackStyle = "shirt_classic";
                            selectedPlayerId = controller.selectedCount;
                            selectedUserId = app.getConnection().userId;
                        }
                    }

                    updateShirt(response.has("swap"));
                }
            }

            updateZOrder();

            busy = false;
        }
    };


    JsonCallback onPlayerLeft = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                // The id must map to a valid seat, or the array index throws.
                places[indexOfPlace(response.optInt("id"))].setDisconnected(false);
            }

            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onPlayerActive = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setDisconnected(true);
            }

            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onSmile = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            if (app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
                final int id = response.optInt("p");
                final int index = response.optInt("id");
                final String town = response.optString("a");

                final int i = indexOfPlace(id);

                // The id must map to a seat, because places[i] is indexed before the i > -1 check
                // below.
                Image smilie;

                if (places != null) {
                    // This removes the previous smile of the same player so only one is shown at a
                    // time.
                    if (places[i].findActor("smile" + id) != null) {
                        places[i].findActor("smile" + id).remove();
                    }
                    TextureRegion tr = app.getAppController().getUiAtlas().findRegion("smilie_" + index + "_");

                    String q = "smile_" + index ;

                    // Indexes are zero-padded to two digits: 7 becomes "smile_07" and 12 stays
                    // "smile_12".
                    if(index < 10){
                        q = "smile_0" + index ;
                    }

                    // A file texture replaces the atlas region when it loads. On failure the atlas
                    // region is kept, and if that is also null no smile is shown.
                    try{
                        Texture textResource = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + town + "/" + q + ".png"), true);
                        textResource.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                        tr =  new TextureRegion(textResource);
                    }catch (Exception ignored){}


                    if (places != null) {
                        if (tr != null) {
                            if (i > -1) {
                                if (places[i].isVisible()) {
                                    smilie = new Image(tr);
                                    // The smile is inset by 1/8 of the place width and is 3/4
                                    // wide, with height scaled by 1.1153846. For a width of 80
                                    // this gives x=y=10, w=60 and h≈66.9.
                                    smilie.setBounds(places[i].getWidth() * .125f, places[i].getWidth() * .125f, places[i].getWidth() * .75f, places[i].getWidth() * .75f * 1.1153846f);
                                    final Image smile = smilie;
                                    smilie.setName("smile" + id);
                                    smilie.setZIndex(3000);
                                    // Scaling grows from the bottom-left corner, so the move keeps
                                    // it centred. With width 80, (80 - 60*1.6)/2 = -8. After
                                    // dealDelay the trailing action removes the actor and returns
                                    // true to finish.
                                    smilie.addAction(sequence(parallel(scaleTo(1.6f, 1.6f, dealDelay), moveTo((places[i].getWidth() - smile.getWidth() * 1.6f) * .5f, (places[i].getWidth() - smile.getWidth() * 1.6f) * .5f, dealDelay)), new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            actor.remove();
                                            actor = null;
                                            return true;
                                        }
                                    }));

                                    smilie.setTouchable(Touchable.disabled);
                                    places[i].addActor(smilie);
                                }
                            }
                        }
                    }
                }
            }
        }
    };


    JsonCallback onTableUpdate = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            updateZOrder();

            busy = false;
        }
    };


    JsonCallback onRoundPrepare = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            int timeout = response.optInt("timeout");

            if (places != null) {
                for (int i = 0; i < 6; i++) {
                    if (places[i].seatIndex != -1) {
                        {
                            // Both timers are stopped before the green one restarts, so a previous
                            // round's countdown never overlaps.
                            places[i].greenTimer.stopAnimation(places[i].greenFrame, true);
                            places[i].redTimer.stopAnimation(places[i].redFrame, true);
                        }

                        {
                            // timeout is in milliseconds and uses integer division. 30000 gives a
                            // total of 28 and 1500 gives -1.
                            places[i].greenTimer.setTotal((timeout / 1000) - 2);
                            places[i].greenTimer.startAnimation(places[i].greenFrame);
                        }
                    }
                }
            }

            controller.state = GameController.GAME_STATE.READY_GAME;

            if (timer == null) {
                timer = new Timer();
            }

            // Clearing drops a warning task still pending from the previous round.
            timer.clear();
            // This fires at half the green total, for example 14 s for a total of 28. It warns
            // only if seat 0's timer is still running near its midpoint, and never for spectators.
            timer.scheduleTask(new Timer.Task() {
                @Override
                public void run() {
                    if (places[0].greenTimer.isRunning()) {
                        if (places[0].greenTimer.current + 1 >= (places[0].greenTimer.total * .5f)) {
                            if (!isSpectator) {
                                new BannerHideTask(TableScreen.this, true).run();
                            }
                        }
                    }
                }
            }, places[0].greenTimer.total * .5f);

            if (atlasCache != null) {
                atlasCache.setVisible(false);
            }
            updateZOrder();

            busy = false;
        }
    };


    JsonCallback onGameExit = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            resetLayout();

            // The stored game is cleared and flushed before leaving, so the next launch does not
            // try to resume this table.
            app.getAppController().getPreferences().putLong("currentGame", -1);
            app.getAppController().getPreferences().putInteger("currentPosition", -1);
            app.getAppController().getPreferences().putBoolean("inGame", false);
            app.getAppController().getPreferences().flush();

            app.setScreen(app.mainMenuScreen);
            // This forces a frame in case continuous rendering is off, so the menu appears
            // immediately.
            Gdx.graphics.requestRendering();
            busy = false;
        }
    };


    JsonCallback onReadyPrompt = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            bottomLabel.setVisible(false);
            if (atlasCache != null) {
                atlasCache.setVisible(false);
            }

            actionPanel.setAction("Ready");
            new BannerHideTask(TableScreen.this, false).run();
            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onWaitState = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            isSpectator = false;
            if (actionPanel != null) {
                actionPanel.reset();
            }
            if (places != null) {
                for (int i = 0; i < 6; i++) {
                    places[i].setCheckVisible(false);
                }

                for (int i = 0; i < 6; i++) {
                    if (places[i].seatIndex != -1) {
                        places[i].greenFrame.setVisible(false);
                        places[i].greenTimer.stopAnimation(places[i].greenFrame, true);
                    }
                }
            }

            // This is shown only while at least one seat is empty.
            if (atlasCache != null && countEmptyPlaces() > 0) {
                atlasCache.setVisible(true);
            }
            if (controller.isTournament && countEmptyPlaces() > 0)
                bottomLabel.setVisible(true);

            controller.state = GameController.GAME_STATE.WAIT;

            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onPlayerReady = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setCheckVisible(true);
                places[indexOfPlace(response.optInt("id"))].greenFrame.setVisible(false);

                // selectedCount is compared as this client's own seat id. Only its own ready event
                // moves the state to I_READY.
                if (controller.selectedCount == response.optInt("id")) {
                    controller.state = GameController.GAME_STATE.I_READY;
                }
            }

            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onPlayerUnready = new JsonCallback() {
        @Override
        public void onResponse(String operation, JSONObject response) {
            busy = true;
            isSpectator = false;

            if (places != null) {
                places[indexOfPlace(response.optInt("id"))].setCheckVisible(false);
            }
            updateZOrder();
            busy = false;
        }
    };


    /**
     * Resets the table for a new game and reloads the card textures if the back style changed.
     */
    JsonCallback gameStartHandler = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject args) {

            busy = true;

            isSpectator = false;
            setSeatsVisible(false);

            for (int i = 0; i < 6; i++) {
                playerShirts[i].setVisible(false);
            }

            // Only these two back styles give a texture suffix. All others share the empty one, so
            // switching between them does not reload the textures.
            String extraSuffix = "";
            if (cardBackStyle.equals("shirt_rstyle") || cardBackStyle.equals("shirt_bicycle"))
                extraSuffix = "_" + cardBackStyle;

            // Card actors are rebuilt only when the suffix changes. Otherwise the existing array
            // and deck image are kept.
            if (!extraSuffix.equals(controller.textureSuffix)) {
                controller.loadCardTextures(extraSuffix);

                // One slot more than deckSize holds the "sw" card. frontDrawables must hold at
                // most deckSize keys, or the fill loop overruns the array.
                cards = new Card[controller.deckSize + 1];
                int t = 0;
                //fill card array with new selected textures
                for (String currentCard : controller.frontDrawables.keySet()) {
                    cards[t] = new Card(currentCard, controller);
                    t++;
                }
                cards[controller.deckSize] = new Card("sw", controller);
                cards[controller.deckSize].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);

                String hd = "shirt";
                // Low-res layouts load the half-size image.
                if (app.getAppController().isLowRes()) hd = "shirt@0_5x";

                // If the back image cannot be loaded, the atlas region "card_bg" is used for both
                // the deck image and the controller.
                try {
                    Texture r = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + cardBackStyle + "/" + hd + ".png"), true);
                    r.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                    TextureRegion t2 = new TextureRegion(r);
                    TextureRegionDrawable dr = new TextureRegionDrawable(t2);
                    deckImage.setDrawable(dr);
                    controller.cardBackDrawable = deckImage.getDrawable();
                } catch (Exception e) {
                    controller.cardBackDrawable = new TextureRegionDrawable(controller.frontAtlas.findRegion("card_bg"));
                    deckImage.setDrawable(controller.cardBackDrawable);
                }

            }

            // The trump icon exists only once a "turn" has shown a bare trump suit.
            if (discardImage != null) discardImage.setVisible(false);
            if (controller.isPrivate) attackGroup.setVisible(false);
            if (controller.isAttacking) rightSeat.setVisible(false);
            if (atlasCache != null) atlasCache.setVisible(false);

            // Only occupied seats, those with seatIndex not -1, have their timers reset. Six
            // places are assumed.
            for (int i = 0; i < 6; i++) {
                if (places[i].seatIndex != -1) {
                    places[i].greenTimer.stopAnimation(places[i].greenFrame, true);
                }
            }
            gameState = null;
            // A fresh hand per game. Both sort preferences default to off.
            gameState = new CardHand(controller);
            gameState.sorted = app.getAppController().getPreferences().getBoolean("valueSort", false);
            gameState.reversed = app.getAppController().getPreferences().getBoolean("turnSort", false);
            actionPanel.bettingPanel.cancelButton.setTouchable(Touchable.enabled);
            actionPanel.bettingPanel.helpButton.setTouchable(Touchable.enabled);
            actionPanel.bettingPanel.trashButton.setTouchable(Touchable.enabled);
            controller.state = GameController.GAME_STATE.START;
            updateZOrder();
            busy = false;
        }
    };


    /**
     * Either rebuilds the hand after a refresh or collects the newly dealt card ids.
     */
    JsonCallback cardsHandler = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject args) {
            busy = true;
            // Counts every card in the message. It is then lowered for each card whose actor
            // already has state 3 or at least 40.
            gameState.turnIndex = args.optJSONArray("cards").length();
            // While refreshing, the hand is rebuilt only in the START state. Otherwise
            // isRefreshing stays set and the normal path below is skipped.
            if (isRefreshing) {
                if (controller.state == GameController.GAME_STATE.START) {
                    isRefreshing = false;
                    // Only cards with state 1 are removed. The extra card at index deckSize is
                    // never touched.
                    for (int i = 0; i < controller.deckSize; i++) {
                        if (cards[i].state == 1) {
                            cards[i].remove();
                        }
                    }
                    gameState.counts[controller.selectedCount] = 0;
                    gameState.shownCards = new String[52];
                    gameState.cards = new String[52];
                    for (int i = 0; i < 4; i++) {
                        gameState.suits[i].offset = 0;
                        gameState.suits[i].count = 0;
                    }

                    JSONArray v = args.optJSONArray("cards");
                    for (int i = 0; i < v.length(); i++) {


                        String currentCardId = v.opt(i).toString();
                        int currentIndex = indexOfCard(currentCardId);
                        // Ids with no matching actor are skipped.
                        if (currentIndex != -1) {

                            int card = gameState.addCard(currentCardId);

                            cards[currentIndex].state = 1;
                            if (cards[currentIndex].selected) {
                                cards[currentIndex].setViewType(Card.CARD_VIEW_TYPE.GREY);
                            } else
                                cards[currentIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                            // The origin at 0,0 makes scale and rotation pivot on the bottom-left
                            // corner, which getCardX and getCardY assume.
                            cards[currentIndex].setOrigin(0, 0);
                            cards[currentIndex].setScale(controller.bigScale);
                            cards[currentIndex].setPosition(
                                    getCardX(card, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()),
                                    getCardY(card, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()));
                            cards[currentIndex].setRotation
                                    (fanAngle(gameState.counts[controller.selectedCount] - card, gameState.counts[controller.selectedCount]));
                            // Old actions and listeners are dropped so that a rebuilt card carries
                            // exactly one capture listener and no leftover tween.
                            cards[currentIndex].clearActions();

                            cards[currentIndex].clearListeners();
                            cards[currentIndex].addCaptureListener(createCardListener(currentCardId));
                            app.stage.addActor(cards[currentIndex]);

                            // re-fan the cards already in the hand
                            for (int j = 0; j < gameState.counts[controller.selectedCount]; j++) {
                                cards[indexOfCard(gameState.shownCards[j])]
                                        .setRotation(fanAngle(gameState.counts[controller.selectedCount] - j, gameState.counts[controller.selectedCount]));
                                cards[indexOfCard(gameState.shownCards[j])].setPosition(
                                        getCardX(j, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth())
                                        , getCardY(j, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()));

                            }
                        }
                    }

                }
                updateZOrder();
                busy = false;
                return;
            }

            // The normal path collects cards not yet in the hand whose actors are in state 0 or 2.
            for (int i = 0; i < 52; i++) {
                gameState.savedCards[i] = null;
            }
            gameState.cardCount = 0;
            JSONArray cardsJson = args.optJSONArray("cards");
            for (int i = 0; i < cardsJson.length(); i++) {
                String currentCardId = cardsJson.opt(i).toString();
                if (gameState.indexOfCard(currentCardId) == -1) {
                    if (cards[indexOfCard(currentCardId)].state == 0
                            || cards[indexOfCard(currentCardId)].state == 2) {
                        gameState.savedCards[gameState.cardCount++] = currentCardId;

                    } else if (cards[indexOfCard(currentCardId)].state >= 40
                            || cards[indexOfCard(currentCardId)].state == 3) {
                        gameState.turnIndex--;
                    }
                }
            }
            updateZOrder();
            busy = false;

        }
    };


    /**
     * The parameter named err carries the message.
     */
    JsonCallback idsHandler = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject err) {
            busy = true;
            gameState.json = err.optJSONArray("ids");
            // trumpHandler uses this count as the deal size.
            gameState.selectedIndex = gameState.json.length();
            updateZOrder();
            busy = false;
        }
    };

    /**
     * Handles deck size, trump and the table contents.
     */
    JsonCallback trumpHandler = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject err) {
            // busy is cleared only by the delayed actions below. On the unchanged-trump path the
            // shown code leaves it set and schedules resetTask instead.
            busy = true;
            gameState.attackIndex = err.optInt("deck");
            boolean packFetched = false;
            // Read before collectCards runs, so every delay below uses the count set by the ids
            // message.
            int initTime = gameState.selectedIndex;
            // packFetched keeps collectCards from running twice in one message.
            if (gameState.selectedIndex > 0 && gameState.suitsReady) {
                collectCards();
                packFetched = true;
            }
            // With fewer than two cards the deck image and its label are hidden.
            if (gameState.attackIndex < 2) {
                deckImage.setVisible(false);
                attackLabel.setVisible(false);
            }
            // A one-character trump is a bare suit shown as an icon. A longer value is a card id
            // whose actor is moved under the deck.
            if (!gameState.trumpSuit.equals(err.optString("trump"))) {
                gameState.trumpSuit = err.optString("trump");
                if (gameState.trumpSuit.length() == 1) {
                    String drawable;
                    // Any other single character falls through to "bubni_".
                    if (gameState.trumpSuit.equals("♥")) {
                        drawable = "chervi_";
                    } else if (gameState.trumpSuit.equals("♣")) {
                        drawable = "kresti_";
                    } else if (gameState.trumpSuit.equals("♠")) {
                        drawable = "piki_";
                    } else
                        drawable = "bubni_";
                    if (!gameState.suitsReady)
                        gameState.initSuits(gameState.trumpSuit);
                    if (!packFetched) collectCards();
                    discardGroup = null;
                    discardImage = new Image(controller.frontAtlas.findRegion(drawable));
                    discardImage.setBounds(deckImage.getWidth() * -0.2f,
                            deckGroup.getY() + deckImage.getY(),
                            deckImage.getWidth() * 0.8F,
                            deckImage.getHeight() * 0.8F);
                    app.stage.addActor(discardImage);
                    // The delay grows with the number of dealt ids: with initTime 6 it is 0.1 * 5
                    // + 0.5 * 2 = 1.5 s. With initTime 0 it is still 0.9 s.
                    discardImage.addAction(Actions.delay(cardStagger * (initTime - 1) + baseDelay * 2F, Actions.run(
                            new Runnable() {
                                @Override
                                public void run() {
                                    updateZOrder();
                                    busy = false;
                                }
                            }
                    )));
                } else {
                    if (err.optInt("deck") == 1) {
                        deckImage.setVisible(false);
                        attackLabel.setVisible(false);
                    }

                    // initSuits always receives only the first character.
                    if (!gameState.suitsReady)
                        gameState.initSuits(gameState.trumpSuit.substring(0, 1));
                    if (!packFetched) collectCards();

                    cards[indexOfCard(gameState.trumpSuit)].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    discardGroup = cards[indexOfCard(gameState.trumpSuit)];

                    // The trump card starts at the deck position and rotation, hidden and at 80%
                    // of small scale.
                    discardGroup.setScale(controller.smallScale * 0.8f);
                    discardGroup.setPosition(deckGroup.getX() + deckImage.getX(),
                            deckGroup.getY() + deckImage.getY());
                    discardGroup.setRotation(deckImage.getRotation());
                    discardGroup.setVisible(false);
                    app.stage.addActor(discardGroup);

                    discardGroup.setOrigin(Align.center);
                    // The custom Action sits inside the parallel, so it runs on the first frame of
                    // the move rather than after it. The card becomes visible, is re-layered and
                    // busy is cleared as soon as the 0.2 s move starts.
                    discardGroup.addAction(Actions.sequence(
                            Actions.delay(cardStagger * (initTime - 1) + baseDelay * 2F),
                            Actions.parallel(Actions.moveTo(anchorX + discardGroup.getHeight() * 0.3f,
                                    anchorY - discardGroup.getWidth() * 0.3f, shortDelay),
                                    Actions.rotateTo(discardGroup.getRotation() - 90f, shortDelay),
                                    new Action() {
                                        @Override
                                        public boolean act(float delta) {
                                            // One below the deck, so the trump card is drawn
                                            // beneath it.
                                            discardGroup.setZIndex(deckGroup.getZIndex() - 1);
                                            discardGroup.setVisible(true);
                                            updateZOrder();
                                            busy = false;
                                            return true;
                                        }
                                    })
                    ));
                }
            } else {
                // Pending tasks are dropped so that only one resetTask stays scheduled.
                actionTimer2.clear();
                actionTimer2.scheduleTask(resetTask, cardStagger * (initTime - 1) + baseDelay * 2F);
            }
            if (err.has("table")) {
                JSONObject tableCards = err.optJSONObject("table");
                JSONArray keys = tableCards.names();

                for (int x = 0; x < keys.length(); x++) {
                    String key = keys.optString(x);
                    String value = tableCards.optString(key);

                    controller.table.lastIndex++;
                    Card c1 = cards[indexOfCard(key)];
                    //value = null means only one card has been played
                    SeatSlot s = controller.table.addCard(key, "", false);
                    // Despite their names, marginLeft is the x offset, marginRight the y offset
                    // and marginTop the rotation in degrees. The offsets span 2 to 7 units scaled
                    // by baseSize / 480, so baseSize 960 gives 4 to 14. The angle is not scaled.
                    s.marginLeft = -2.0F - (random.nextInt(51)) / 10F;
                    s.marginLeft *= (app.getAppController().getBaseSize() / 480F);
                    s.marginRight = 2 + (random.nextInt(51)) / 10F;
                    s.marginRight *= (app.getAppController().getBaseSize() / 480F);
                    s.marginTop = 2 + (random.nextInt(51)) / 10F;
                    c1.state = 2;
                    c1.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    c1.setPosition(deckGroup.getX() + deckImage.getX(),
                            deckGroup.getY() + deckImage.getY());
                    c1.setRotation(deckImage.getRotation());
                    app.stage.addActor(c1);
                    c1.clearActions();
                    c1.setOrigin(0, 0);
                    // Clearing first means each placed card restarts the countdown, so clearTask
                    // fires 2.5 s after the last card scheduled here.
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    // There is no moveTo, so the card scales and turns at the deck. It then jumps
                    // into the slot, centred by (slot size - scaled size) / 2 plus the offsets.
                    c1.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                            Actions.rotateTo(s.marginTop, cardMoveDuration)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    c1.setPosition((s.cardWidth - (c1.getWidth() * controller.overlapRatio)) * 0.5F + s.marginLeft,
                                            (s.cardHeight - (c1.getHeight() * controller.overlapRatio)) * 0.5F + s.marginRight);
                                    c1.setRotation(s.marginTop);
                                    s.addActor(c1);
                                    if (app.getSoundBank().sfxEnabled) {
                                        // Plays one of the sounds at index 1 to 3.
                                        app.getSoundBank().trowBeat.get(random.nextInt(3) + 1).play();
                                    }
                                }
                            })
                    ));
                    // An uncovered attack card arrives as the string "null" or as an empty value.
                    if (!value.equals("null") && !value.equals("") && tableCards.optString(key) != null) {
                        controller.table.lastIndex++;
                        Card c2 = cards[indexOfCard(value)];
                        controller.table.addCard(key, value, true);
                        // The covering card uses its own offsets. x spans 3 to 7 scaled by / 480,
                        // y spans -7 to -3 scaled by / 640, and the final angle spans -9 to -5
                        // degrees unscaled. It animates towards marginTop and then snaps to this
                        // angle.
                        s.marginBottom = 3 + (random.nextInt(41)) / 10F;
                        s.marginBottom *= (app.getAppController().getBaseSize() / 480F);
                        s.offsetLeft = -3 - (random.nextInt(41)) / 10F;
                        s.offsetLeft *= (app.getAppController().getBaseSize() / 640F);
                        s.offsetRight = -5 - (random.nextInt(41)) / 10F;
                        c2.state = 2;
                        c2.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                        c2.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        c2.setRotation(deckImage.getRotation());
                        app.stage.addActor(c2);
                        c2.clearActions();

                        c2.setOrigin(0, 0);

                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        c2.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                                Actions.rotateTo(s.marginTop, cardMoveDuration)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        c2.setPosition((s.cardWidth - (c2.getWidth() * controller.overlapRatio)) * 0.5F + s.marginBottom,
                                                (s.cardHeight - (c2.getHeight() * controller.overlapRatio)) * 0.5F + s.offsetLeft);
                                        c2.setRotation(s.offsetRight);
                                        s.addActor(c2);
                                        if (app.getSoundBank().sfxEnabled) {
                                            app.getSoundBank().trowBeat.get(random.nextInt(3) + 1).play();
                                        }
                                    }
                                })
                        ));
                    }
                    // 1000 is beyond any child count, so these go to the top, above the newly
                    // added cards.
                    if (actionPanel.bettingPanel.discardPending) {
                        discardPile.setZIndex(1000);

                    }
                    if (overlay.isVisible())
                        overlay.setZIndex(1000);

                }

                // discarded cards fly face down to the discard area
                if (err.optInt("discard") > 0) {
                    for (int i = 0; i < err.optInt("discard"); i++) {
                        // Gives an angle from -45 to 25 degrees. Right-leaning cards shift from 0
                        // to 2w - 1 and the rest from -(w - 1) to 0, where w is the discard area
                        // width.
                        float rotation = -45 + random.nextInt(71);
                        int shift;
                        if (rotation > 0)
                            shift = random.nextInt((int) (sideGroup.getWidth() * 2));
                        else
                            shift = -random.nextInt((int) (sideGroup.getWidth()));
                        float fixedX = shift;
                        // nextInt needs a positive bound. sideGroup must be taller than 0.7 *
                        // baseHeight * overlapRatio by at least one pixel, and at least one pixel
                        // wide, or this throws.
                        float fixedY = random.nextInt((int) (sideGroup.getHeight() - (controller.baseHeight * 0.7f * controller.overlapRatio)));

                        // Each discard gets a new actor outside the cards array. It shows its back
                        // only on arrival.
                        Card currentCard = new Card("", controller);
                        currentCard.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        currentCard.setRotation(deckImage.getRotation());
                        app.stage.addActor(currentCard);
                        currentCard.state = 3;
                        currentCard.setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // The flight uses stage coordinates. On arrival the card is re-parented
                        // with local offsets.
                        currentCard.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, dealDuration),
                                Actions.rotateTo(rotation, dealDuration),
                                Actions.moveTo(sideGroup.getX() + fixedX, sideGroup.getY() + fixedY, dealDuration)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                        currentCard.setRotation(rotation);
                                        currentCard.setPosition(fixedX, fixedY);
                                        sideGroup.addActor(currentCard);
                                    }
                                })
                        ));
                    }
                }
            }
        }

    };


    /**
     * Handles one status message: each seat index from 0 to playerCount-1 is read under its
     * decimal string key, and the value is stored into controller.stackSizes as that seat's status
     * code.
     */
    JsonCallback statusListener = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject json) {

            busy = true;
            // Tasks still pending on timer are cancelled before the new statuses are applied.
            if (timer != null) timer.clear();
            for (int i = 0; i < controller.playerCount; i++) {

                // The previous code is kept so the pass, done and take bubbles show only when a
                // seat's code changes, not again when the same status repeats.
                int prev = controller.stackSizes[i];
                // optInt yields 0 for a missing or non-numeric key, so such a seat is treated as
                // code 0.
                controller.stackSizes[i] = json.optInt(String.valueOf(i));
                int place = indexOfPlace(i);

                // Seats with no place still get their code stored but are not drawn.
                if (place <= -1) continue;

                // Both timers start two seconds below startTime/1000; a startTime of 30000 gives
                // 28.
                places[place].greenTimer.setTotal(controller.startTime / 1000 - 2);
                places[place].redTimer.setTotal(controller.startTime / 1000 - 2);

                // per-seat status code sent by the server
                switch (controller.stackSizes[i]) {
                    case 0:
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.startAnimation(places[place].redFrame);
                        places[place].hideBubbles();

                        // Only place 0 changes the action panel or schedules the turn effect.
                        if (place == 0) {
                            actionPanel.setAction("Pass");
                            scheduleTurnEffect();
                        }
                        break;
                    case 1:
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.startAnimation(places[place].redFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            // Both checks keep cards.get(0) from being read when the table has no
                            // slots. "Done" is offered only when the first slot already holds a
                            // card.
                            if (controller.table.cardCount > 0) {
                                if (!controller.table.cards.get(0).title.isEmpty()) {
                                    actionPanel.setAction("Done");
                                } else {
                                    actionPanel.showTurnLabel();
                                }
                            } else {
                                actionPanel.showTurnLabel();
                            }
                            scheduleTurnEffect();
                        }
                        break;
                    case 2:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, false);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 3:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, false);
                        if (controller.stackSizes[i] != prev) places[place].showPass();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 4:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, false);
                        if (controller.stackSizes[i] != prev) places[place].showDone();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 5:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 6:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 7:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, false);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        // The take bubble variant is chosen at random, from 1 to 3.
                        if (controller.stackSizes[i] != prev) places[place].showTake(random.nextInt(3) + 1);
                        if (place == 0) actionPanel.reset();
                        break;
                    case 8:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, false);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].hideBubbles();
                        if (place == 0) actionPanel.reset();
                        break;
                    case 9:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].greenTimer.startAnimation(places[place].greenFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            actionPanel.setAction("Take");
                            scheduleTurnEffect();
                        }
                        break;
                    case 10:
                        places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                        places[place].redTimer.stopAnimation(places[place].redFrame, true);
                        places[place].greenTimer.startAnimation(places[place].greenFrame);
                        places[place].hideBubbles();

                        if (place == 0) {
                            actionPanel.setAction("Confirm");
                            scheduleTurnEffect();
                        }
                        break;
                    // Unknown codes leave the place's timers and bubbles as they were, though the
                    // code is still stored.
                    default:
                        break;
                }
            }

            // Runs once per message, after every seat has been updated.
            playSpecialCard();

            // Clearing first keeps a single resetTask pending. Each new message restarts its 0.1
            // second delay, so a burst of messages triggers it only once.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, 0.1f);

        }
    };

    // Clears the table: without an "id" the cards go to the discard pile, otherwise they go to
    // the player's own hand or to the place of the player with that id.
    JsonCallback messageHandler = new JsonCallback() {
        @Override
        public void onResponse(String key, JSONObject data) {
            // Both flags stay set until the delayed cleanup in whichever branch runs below resets
            // them.
            busy = true;
            dealing = true;
            if (selectedCard != null) {
                // Hides highlights on cards 0 to deckSize inclusive, so cards needs deckSize + 1
                // entries.
                for (int i = 0; i < controller.deckSize + 1; i++) {
                    cards[i].highlight.setVisible(false);
                }
                // Puts the dragged card back into the hand unless it is already there. Only a key
                // longer than one character is added.
                if (gameState.indexOfCard(draggedKey) == -1 && draggedKey.length() > 1) {
                    gameState.addCard(draggedKey);
                }
                cards[indexOfCard(draggedKey)].clearActions();
                selectedCard = null;
                draggedKey = "";
                selectedIndex = 0;
                animating = false;
                // When this player takes the cards, the branch below re-fans the hand after the
                // taken cards arrive. It is skipped here so two fans don't compete.
                if (!data.has("id") || data.optInt("id") != controller.selectedCount) {
                    for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                        // Clearing first keeps a single pending clearTask and pushes it to 2.5 s
                        // after the latest animation started.
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        cards[indexOfCard(gameState.shownCards[i])].addAction(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - i, gameState.counts[controller.selectedCount]), moveDelay * 0.5f), Actions.moveTo(getCardX(i, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()), getCardY(i, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()), moveDelay * 0.5f)));
                    }
                    app.stage.addAction(Actions.sequence(Actions.delay(moveDelay * 0.5f), new Action() {
                        @Override
                        public boolean act(float delta) {
                            int zi;
                            // Hand cards get consecutive z-indices from 27 in hand order, each
                            // above the previous one, and the action panel goes just above the
                            // last.
                            zi = 27;
                            for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                                cards[indexOfCard(gameState.shownCards[i])].setZIndex(zi++);
                                cards[indexOfCard(gameState.shownCards[i])].state = 1;
                                // Listeners are cleared first so each card keeps exactly one
                                // capture listener.
                                cards[indexOfCard(gameState.shownCards[i])].clearListeners();
                                cards[indexOfCard(gameState.shownCards[i])].addCaptureListener(createCardListener(gameState.shownCards[i]));
                            }
                            actionPanel.setZIndex(zi);
                            // Returning true finishes the action after one call.
                            return true;
                        }
                    }));
                }
            }
            controller.table.lastIndex = 0;
            if (!data.has("id")) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().tableToDiscard.get(app.random.nextInt(3) + 1).play();
                for (int j = 0; j < controller.table.cardCount; j++) {
                    SeatSlot seat = controller.table.cards.get(j);
                    int index1 = indexOfCard(seat.title);
                    // The tilt is −45 to 25 degrees inclusive, since nextInt(71) yields 0 to 70.
                    float angle = -45 + random.nextInt(71);
                    // Random.nextInt throws IllegalArgumentException for a bound below 1, so the
                    // discard pile must be at least 1 unit wide. Positive angles land 0 to
                    // 2×width−1 right of the pile, the others 0 to width−1 left of it.
                    float x = angle > 0 ? random.nextInt((int) (sideGroup.getWidth() * 2)) : -random.nextInt((int) sideGroup.getWidth());
                    // The bound must stay at least 1 after truncation, so the pile height must
                    // exceed baseHeight × 0.7 × overlapRatio by at least 1.
                    float y = random.nextInt((int) (sideGroup.getHeight() - controller.baseHeight * 0.7f * controller.overlapRatio));
                    if (index1 != -1) {
                        // defenderIndex is the write cursor into discardCards and advances once
                        // per discarded card, so the array needs room for every card sent there.
                        gameState.discardCards[gameState.defenderIndex++] = seat.title;
                        cards[index1].state = 3;
                        cards[index1].setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // The move target is the pile-local point (x, y) expressed in the seat's
                        // frame. When run() reparents the card to sideGroup with setPosition(x,
                        // y), it stays where the move ended.
                        cards[index1].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(angle, dealDuration), Actions.moveTo(sideGroup.getX() + x - controller.table.getX() - seat.getX() - seat.marginLeft, sideGroup.getY() + y - controller.table.getY() - seat.getY() - seat.marginRight, dealDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index1].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                cards[index1].setRotation(angle);
                                cards[index1].setPosition(x, y);
                                sideGroup.addActor(cards[index1]);
                            }
                        })));
                    }

                    // The covering card uses offsetLeft and marginBottom in place of the first
                    // card's marginLeft and marginRight.
                    int index2 = indexOfCard(seat.subtitle);
                    float angle2 = -45 + random.nextInt(71);
                    float x2 = angle2 > 0 ? random.nextInt((int) (sideGroup.getWidth() * 2)) : -random.nextInt((int) sideGroup.getWidth());
                    float y2 = random.nextInt((int) sideGroup.getHeight());
                    if (index2 != -1) {
                        gameState.discardCards[gameState.defenderIndex++] = seat.subtitle;
                        cards[index2].state = 3;
                        cards[index2].setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        cards[index2].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(angle2, dealDuration), Actions.moveTo(sideGroup.getX() + x2 - controller.table.getX() - seat.getX() - seat.marginBottom, sideGroup.getY() + y2 - controller.table.getY() - seat.getY() - seat.offsetLeft, dealDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index2].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                cards[index2].setRotation(angle2);
                                cards[index2].setPosition(x2, y2);
                                sideGroup.addActor(cards[index2]);
                            }
                        })));
                    }
                }
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                // Waits dealDuration + 0.1 s so every card's move and its reparenting to the pile
                // end before the table slots are emptied.
                app.stage.addAction(Actions.sequence(Actions.delay(dealDuration + 0.1f), Actions.run(() -> {
                    controller.table.removeAllCards();
                    updateZOrder();
                    busy = false;
                    dealing = false;
                })));

            } else if (data.optInt("id") == controller.selectedCount) {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().take.get(random.nextInt(3) + 1).play();
                controller.table.removeCard("sw", false);
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                // By moveDelay + 0.1 s each taken card's move has ended and its run() has called
                // addCard. The count here therefore already includes them, and the whole hand is
                // re-layered and re-fanned.
                app.stage.addAction(Actions.delay(moveDelay + 0.1f, new Action() {
                    @Override
                    public boolean act(float delta) {
                        int zi = 27;
                        for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                            cards[indexOfCard(gameState.shownCards[i])].setZIndex(zi++);
                            cards[indexOfCard(gameState.shownCards[i])].state = 1;
                            cards[indexOfCard(gameState.shownCards[i])].clearListeners();
                            cards[indexOfCard(gameState.shownCards[i])].addCaptureListener(createCardListener(gameState.shownCards[i]));
                        }
                        actionPanel.setZIndex(zi);
                        for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                            actionTimer.clear();
                            actionTimer.scheduleTask(clearTask, 2.5f);
                            cards[indexOfCard(gameState.shownCards[i])].addAction(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - i, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(i, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()), getCardY(i, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()), moveDelay)));
                        }
                        return true;
                    }
                }));

                // Walks the seats from last to first. turnIndex rises once per seat and once more
                // for each covering card.
                for (int i = controller.table.cards.size() - 1; i > -1; i--) {
                    gameState.turnIndex++;
                    SeatSlot seat = controller.table.cards.get(i);
                    int index1 = indexOfCard(seat.title);
                    if (index1 != -1) {
                        // Origin at the lower-left corner, so the scale to bigScale grows from
                        // there.
                        cards[index1].setOrigin(0, 0);
                        cards[index1].setName("");
                        // Stage coordinates of the card centred in its seat: table plus seat
                        // position, plus half the spare seat size, plus margin. Adding it to the
                        // stage then keeps it where it was on screen.
                        cards[index1].setPosition(controller.table.getX() + seat.getX() + (seat.getWidth() - controller.baseWidth * controller.overlapRatio) * 0.5f + seat.marginLeft, controller.table.getY() + seat.getY() + (seat.getHeight() - controller.baseHeight * controller.overlapRatio) * 0.5f + seat.marginRight);
                        app.stage.addActor(cards[index1]);
                        // The hand slot the card flies to comes from findBeatingCard.
                        int offsetIndex = gameState.findBeatingCard(seat.title);
                        cards[index1].clearActions();
                        cards[index1].clearListeners();
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // addActor put the card on top of the stage. setZIndex beyond the child
                        // count moves an actor to the end, so 1000 lifts the panel, a visible
                        // popup or overlay, and the achievements actor back above the card.
                        actionPanel.setZIndex(1000);
                        if (app.getAppController().getGameSession().isVisible())
                            app.getAppController().getGameSession().setZIndex(1000);
                        if (overlay.isVisible())
                            overlay.setZIndex(1000);
                        if (app.stage.getRoot().findActor("achievements") != null)
                            app.stage.getRoot().findActor("achievements").setZIndex(1000);
                        // The fan angle uses the hand count before this card is added, because
                        // addCard only runs when the move ends. The re-fan scheduled above
                        // corrects every card once all have arrived.
                        cards[index1].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - offsetIndex, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()), getCardY(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()), moveDelay), Actions.scaleTo(controller.bigScale, controller.bigScale, moveDelay)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                gameState.addCard(cards[index1].code);
                                cards[index1].addCaptureListener(createCardListener(seat.title));
                                cards[index1].state = 1;
                            }
                        })));
                    }

                    int index2 = indexOfCard(seat.subtitle);
                    if (index2 != -1) {
                        gameState.turnIndex++;
                        cards[index2].setOrigin(0, 0);
                        cards[index2].setName("");
                        cards[index2].setPosition(controller.table.getX() + seat.getX() + (seat.getWidth() - controller.baseWidth * controller.overlapRatio) * 0.5f + seat.marginLeft, controller.table.getY() + seat.getY() + (seat.getHeight() - controller.baseHeight * controller.overlapRatio) * 0.5f + seat.marginRight);
                        app.stage.addActor(cards[index2]);
                        int offsetIndex = gameState.findBeatingCard(seat.subtitle);
                        cards[index2].clearActions();
                        cards[index2].clearListeners();
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        actionPanel.setZIndex(1000);
                        if (app.getAppController().getGameSession().isVisible())
                            app.getAppController().getGameSession().setZIndex(1000);
                        if (overlay.isVisible())
                            overlay.setZIndex(1000);
                        if (app.stage.getRoot().findActor("achievements") != null)
                            app.stage.getRoot().findActor("achievements").setZIndex(1000);
                        cards[index2].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - offsetIndex, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()), getCardY(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()), moveDelay), Actions.scaleTo(controller.bigScale, controller.bigScale, moveDelay)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                gameState.addCard(cards[index2].code);
                                cards[index2].addCaptureListener(createCardListener(seat.subtitle));
                                cards[index2].state = 1;
                            }
                        })));
                    }
                }
                // With moveDelay at 0.3 this fires at 0.7 s, when the re-fan that starts at 0.4 s
                // and lasts 0.3 s ends. It runs on the shared Timer, so actionTimer.clear() does
                // not cancel it.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        controller.table.removeAllCards();
                        updateZOrder();
                        busy = false;
                        dealing = false;
                    }
                }, moveDelay * 2 + 0.1f);
            } else {
                if (app.getSoundBank().sfxEnabled)
                    app.getSoundBank().take.get(random.nextInt(3) + 1).play();
                int fromPlacePosition = data.optInt("id");
                int placeIndex = indexOfPlace(fromPlacePosition);
                // With moveDelay at 0.3 this fires at 0.4 s, after the two half-moveDelay stages
                // of each card's move.
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        controller.table.removeAllCards();
                        updateZOrder();
                        busy = false;
                        dealing = false;
                    }
                }, moveDelay + 0.1f);
                for (int j = 0; j < controller.table.cards.size(); j++) {
                    SeatSlot seat = controller.table.cards.get(j);
                    int index1 = indexOfCard(seat.title);
                    if (index1 != -1) {
                        cards[index1].clearActions();
                        cards[index1].clearListeners();
                        // Origin at the bottom centre, so scaling and the later fan pivot there.
                        cards[index1].setOrigin(cards[index1].getWidth() * 0.5f, cards[index1].getHeight());
                        // The seat point re-expressed relative to the place, so the card starts
                        // where it lay on the table once it moves into the place.
                        cards[index1].setPosition(-(places[placeIndex].getX() - (controller.table.getX() + seat.getX() + (seat.getWidth() - controller.baseWidth * controller.overlapRatio) * 0.5f + seat.marginLeft)), -(places[placeIndex].getY() - (controller.table.getY() + seat.getY() + (seat.getHeight() - controller.baseHeight * controller.overlapRatio) * 0.5f + seat.marginRight)));
                        places[placeIndex].addActor(cards[index1]);
                        // For example, place 2 gives state 42.
                        cards[index1].state = fromPlacePosition + 40;
                        // The name is the place number followed by the card's slot before the
                        // increment below: place 2 already holding 5 cards gives "25".
                        cards[index1].setName("" + fromPlacePosition + gameState.counts[fromPlacePosition]);
                        // Counting up right away gives a second card from the same seat the next
                        // slot.
                        gameState.counts[fromPlacePosition]++;
                        places[placeIndex].setZIndex(1000);
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // First stage: drop one card height and shrink to minOverlap. Then set the
                        // layer and turn face down, then slide to the fan position. computeCardY
                        // gets the count as it is when this action is built, while animateHandFan
                        // reads it when it runs, after all cards were counted.
                        cards[index1].addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -cards[index1].getHeight(), moveDelay * 0.5f), Actions.scaleTo(controller.minOverlap, controller.minOverlap, moveDelay * 0.5f)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                // The name is the one-digit place number followed by the hand
                                // slot, so substring(1) yields the slot; e.g. "25" gives z-index
                                // 5. A place number of 10 or more, or a negative one, would not
                                // parse this way.
                                cards[index1].setZIndex(Integer.parseInt(cards[index1].getName().substring(1, cards[index1].getName().length())));
                                cards[index1].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            }
                        }), Actions.parallel(Actions.moveTo(places[placeIndex].getWidth() * 0.5f - cards[index1].getWidth() * 0.5f, computeCardY(fromPlacePosition, gameState.counts[fromPlacePosition], gameState.counts[fromPlacePosition]) - cards[index1].getHeight(), moveDelay * 0.5f), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index1].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                animateHandFan(cards[index1], fromPlacePosition, gameState.counts[fromPlacePosition], moveDelay * 0.8f, moveDelay * 0.5f);
                            }
                        }))));
                    }

                    int index2 = indexOfCard(seat.subtitle);
                    if (index2 != -1) {
                        cards[index2].clearActions();
                        cards[index2].clearListeners();
                        cards[index2].setOrigin(cards[index2].getWidth() * 0.5f, cards[index2].getHeight());
                        cards[index2].setPosition(-(places[placeIndex].getX() - (controller.table.getX() + seat.getX() + (seat.getWidth() - controller.baseWidth * controller.overlapRatio) * 0.5f + seat.offsetLeft)), -(places[placeIndex].getY() - (controller.table.getY() + seat.getY() + (seat.getHeight() - controller.baseHeight * controller.overlapRatio) * 0.5f + seat.marginBottom)));
                        places[placeIndex].addActor(cards[index2]);
                        cards[index2].state = fromPlacePosition + 40;
                        cards[index2].setName("" + fromPlacePosition + gameState.counts[fromPlacePosition]);
                        gameState.counts[fromPlacePosition]++;
                        places[placeIndex].setZIndex(1000);
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        cards[index2].addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -cards[index2].getHeight(), moveDelay * 0.5f), Actions.scaleTo(controller.minOverlap, controller.minOverlap, moveDelay * 0.5f)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index2].setZIndex(Integer.parseInt(cards[index2].getName().substring(1, cards[index2].getName().length())));
                                cards[index2].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            }
                        }), Actions.parallel(Actions.moveTo(places[placeIndex].getWidth() * 0.5f - cards[index2].getWidth() * 0.5f, computeCardY(fromPlacePosition, gameState.counts[fromPlacePosition], gameState.counts[fromPlacePosition]) - cards[index2].getHeight(), moveDelay * 0.5f), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index2].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                animateHandFan(cards[index2], fromPlacePosition, gameState.counts[fromPlacePosition], moveDelay * 0.8f, moveDelay * 0.5f);
                            }
                        }))));
                    }
                }
            }
        }
    };


    JsonCallback onAttackCard = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            // busy is set at the start of each event. The early exit below clears it straight
            // away.
            busy = true;
            controller.table.lastIndex++;
            int id = jsonObject.optInt("id");
            int index = indexOfPlace(id);
            String card = jsonObject.optString("c");

            // Seat cards are named seat id plus hand position, so "count-1" finds the topmost card
            // of that seat's hand.
            final Card lastCard = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            int myIndex = indexOfCard(card);
            if (myIndex==-1 || lastCard==null){
                updateZOrder();
                busy=false;
                return;
            }
            //заменяем открытую карту на присланную
            if (!lastCard.code.equals(card)){
                if (!lastCard.code.isEmpty()){
                    myIndex = indexOfCard(lastCard.code);
                    int i = indexOfCard(card);
                    cards[i].setCode(lastCard.code, controller);
                }else {
                    cards[myIndex].setCode("", controller);
                }
                lastCard.setCode(card, controller);
                cards[myIndex] = null;
                cards[myIndex] = lastCard;
            }
            cards[myIndex].clearActions();
            cards[myIndex].clearListeners();
            cards[myIndex].setName("");
            cards[myIndex].addListener(cardClickListener(card, 1));
            cards[myIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            cards[myIndex].state = 2;
            cards[myIndex].setOrigin(0,0);

            // The decrement comes after the lookup above, so the second lookup below finds the
            // next card down, which becomes the new top.
            gameState.counts[id]--;

            SeatSlot sl = controller.table.addCard(card, "", false);
            sl.setZIndex(1000);

            // Offsets are random per card. nextInt(51)/10f gives 0.0 to 5.0 in steps of 0.1,
            // scaled by width/480. On a 960-wide screen, marginLeft falls between -4 and -14.
            sl.marginLeft = (-2.0f-random.nextInt(51)/10f)*(app.getAppController().getScreenWidth()/480f);
            sl.marginRight = (2.0f+random.nextInt(51)/10f)*(app.getAppController().getScreenWidth()/480f);
            // marginTop is not width-scaled because it is used as the rotation angle, 2 to 7
            // degrees.
            sl.marginTop = (2.0f+random.nextInt(51)/10f);

            // This converts the card's position from seat coordinates to slot coordinates, so
            // re-parenting it into the slot starts the move from where it already was on screen.
            float nx = -sl.getX() + places[index].getX() + cards[myIndex].getX()- controller.table.getX(),
                    ny = -sl.getY() + places[index].getY() + cards[myIndex].getY()- controller.table.getY();
            cards[myIndex].setPosition(nx+cards[myIndex].getWidth()*0.5f, ny+cards[myIndex].getHeight()*0.5f);
            sl.addActor(cards[myIndex]);

            // Timer.clear cancels every task on this timer, so only one clearTask is ever pending.
            // Each new event restarts its 2.5 s countdown.
            actionTimer.clear();
            actionTimer.scheduleTask(clearTask, 2.5f);
            final int myndx = myIndex;
            Actor a = cards[myIndex];
            a.addAction(Actions.sequence(Actions.parallel(
                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                    Actions.moveTo((sl.getWidth()-cards[myIndex].getWidth()* controller.overlapRatio)*0.5f+sl.marginLeft,
                            (sl.slotY-cards[myIndex].getHeight()* controller.overlapRatio)*0.5f+sl.marginRight,
                            cardMoveDuration),
                    Actions.rotateTo(sl.marginTop, cardMoveDuration)),
                    Actions.run(new Runnable() {
                        public void run() {
                            cards[myndx].setPosition((sl.slotX-cards[myndx].getWidth()* controller.overlapRatio)*0.5f+sl.marginLeft,
                                    (sl.slotY-cards[myndx].getHeight()*controller.overlapRatio)*0.5f+sl.marginRight);
                            cards[myndx].setRotation(sl.marginTop);
                            if (app.getSoundBank().sfxEnabled)
                                app.getSoundBank().trowBeat.get(random.nextInt(3)+1).play();
                            cards[myndx].setScale(controller.overlapRatio);
                            // The attack card drops to the bottom of its slot so that a later
                            // beating card is drawn over it.
                            cards[myndx].setZIndex(0);
                        }
                    })
                    ));

            final int myid = id;
            Card ch = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            if (ch!=null){
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                float nnx = places[index].getWidth()*0.5f-ch.getWidth()*0.5f;
                final Card ch2 = ch;
                ch.addAction(Actions.parallel(Actions.moveTo(nnx, computeCardY(id, gameState.counts[id], gameState.counts[id]) -ch.getHeight(),
                        cardMoveDuration), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        animateHandFan(ch2, myid, gameState.counts[myid], 0, cardMoveDuration);
                    }
                })));
            }

            // resetTask fires just after the move ends. With cardMoveDuration 0.3 it runs at 0.35
            // s.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, cardMoveDuration+0.05f);
        }
    };


    JsonCallback onDefendCard = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            controller.table.lastIndex++;
            int id = jsonObject.optInt("id");
            int index = indexOfPlace(id);
            String card = jsonObject.optString("c");
            String beat = jsonObject.optString("b");

            final Card fakeCard = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
            int myIndex = indexOfCard(beat);
            if (myIndex==-1 || fakeCard==null){
                updateZOrder();
                busy=false;
                return;
            }
            //заменяем открытую карту на присланную
            if (!fakeCard.code.equals(beat)){
                if (!fakeCard.code.isEmpty()){
                    myIndex = indexOfCard(fakeCard.code);
                    int i = indexOfCard(beat);
                    cards[i].setCode(fakeCard.code, controller);
                }else {
                    cards[myIndex].setCode("", controller);
                }
                fakeCard.setCode(beat, controller);;
                cards[myIndex] = null;
                cards[myIndex] = fakeCard;
            }
            cards[myIndex].clearActions();
            cards[myIndex].clearListeners();
            cards[myIndex].setName("");
            cards[myIndex].addListener(cardClickListener(card, 1));
            cards[myIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            cards[myIndex].state = 2;
            cards[myIndex].setOrigin(0,0);

            // For a defence, addCard may return null. In that case the card is not moved and the
            // seat count is left unchanged.
            SeatSlot sl = controller.table.addCard(card, beat, true);
            if (sl!=null){
                sl.setZIndex(1000);
                gameState.counts[id]--;

                // nextInt(41)/10f gives 0.0 to 4.0. At width 480, the covering card's x offset
                // (marginBottom) is 3 to 7 and its y offset (offsetLeft) is -3 to -7. offsetRight
                // is the rotation, -5 to -9 degrees.
                sl.marginBottom = (3.0f+random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/480f);
                sl.offsetLeft = (-3.0f-random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/480f);
                sl.offsetRight = -5.0f-random.nextInt(41)/10f;

                float nx = -sl.getX() + places[index].getX() + cards[myIndex].getX()- controller.table.getX(),
                        ny = -sl.getY() + places[index].getY() + cards[myIndex].getY()- controller.table.getY();
                cards[myIndex].setPosition(nx+cards[myIndex].getWidth()*0.5f, ny+cards[myIndex].getHeight()*0.5f);
                sl.addActor(cards[myIndex]);

                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                final int myndx = myIndex;
                Actor a = cards[myIndex];
                a.addAction(Actions.sequence(Actions.parallel(
                        Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, cardMoveDuration),
                        Actions.moveTo((sl.slotX-cards[myIndex].getWidth()* controller.overlapRatio)*0.5f+sl.marginBottom,
                                (sl.slotY-cards[myIndex].getHeight()* controller.overlapRatio)*0.5f+sl.offsetLeft,
                                cardMoveDuration),
                        Actions.rotateTo(sl.offsetRight, cardMoveDuration)),
                        Actions.run(new Runnable() {
                            public void run() {
                                cards[myndx].setPosition((sl.slotX-cards[myndx].getWidth()* controller.overlapRatio)*0.5f+sl.marginBottom,
                                        (sl.slotY-cards[myndx].getHeight()* controller.overlapRatio)*0.5f+sl.offsetLeft);
                                cards[myndx].setRotation(sl.offsetRight);
                                if (app.getSoundBank().sfxEnabled)
                                    app.getSoundBank().trowBeat.get(random.nextInt(3)+1).play();
                                cards[myndx].setScale(controller.overlapRatio);
                                // z-index 1 keeps the beating card above the attack card, which
                                // sits at 0.
                                cards[myndx].setZIndex(1);
                                // addActor on the same parent moves the card to the end of the
                                // slot's children. The beating card therefore draws above the
                                // attack card, which was given z-index 0.
                                sl.addActor(cards[myndx]);
                            }
                        })
                ));

                final int myid = id;
                Card ch = (Card) places[index].findActor(""+id+(gameState.counts[id]-1));
                if (ch!=null){
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    float nnx = places[index].getWidth()*0.5f-ch.getWidth()*0.5f;
                    final Card ch2 = ch;
                    ch.addAction(Actions.parallel(Actions.moveTo(nnx, computeCardY(id, gameState.counts[id], gameState.counts[id]) -ch.getHeight(),
                            cardMoveDuration), Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            animateHandFan(ch2, myid, gameState.counts[myid], 0, cardMoveDuration);
                        }
                    })));
                }

                actionTimer2.clear();
                actionTimer2.scheduleTask(resetTask, cardMoveDuration+0.05f);
            }
        }
    };


    public JsonCallback onOpponentAttack = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            // Cards only move back in the START or MY_WIN state. In any other state only the reset
            // is rescheduled.
            if (controller.state== GameController.GAME_STATE.START || controller.state== GameController.GAME_STATE.MY_WIN){
                int id = jsonObject.optInt("p");

                // Events for the player matching selectedCount go to the alternate handler, which
                // receives the type "rt" or "rb".
                if (id == controller.selectedCount){
                    onAttackCardAlt.onResponse("rt", jsonObject);
                }else {
                    // This reverses the lastIndex increment made when a card is played, because
                    // the card is leaving the table.
                    controller.table.lastIndex--;
                    String card = jsonObject.optString("c");
                    int index = indexOfPlace(id);
                    SeatSlot sl = controller.table.cards.get(controller.table.indexOfName(card));
                    // title holds the attack card's code. The defend handler reads subtitle, which
                    // holds the beating card's code.
                    int myIndex = indexOfCard(sl.title);
                    if (myIndex!=-1){
                        Card ch = cards[myIndex];
                        // The card is named with the count before the increment, so it becomes the
                        // new top of the hand. This matches the "id + (count-1)" lookup the play
                        // handlers use.
                        ch.setName(""+id + gameState.counts[id]);
                        gameState.counts[id]++;
                        final Card fakeCard = ch;
                        // With the origin at the top-centre, the shrink to minOverlap keeps the
                        // card's top edge in place.
                        ch.setOrigin(ch.getWidth()*0.5f, ch.getHeight());
                        // This is the reverse of the play handlers' conversion. It places the card
                        // at its slot spot, expressed in seat coordinates, before it is moved into
                        // the seat.
                        float nx = -(places[index].getX() - (controller.table.getX() + sl.getX() + (sl.getWidth()-controller.baseWidth* controller.overlapRatio)*0.5f+sl.marginLeft)),
                                ny = -(places[index].getY() - (controller.table.getY() + sl.getY() + (sl.getHeight()-controller.baseHeight* controller.overlapRatio)*0.5f+sl.marginRight));
                        ch.setPosition(nx, ny);
                        places[index].addActor(ch);
                        ch.state = id+40;
                        controller.table.removeCard(card, false);
                        playSpecialCard();
                        // The seat is raised so the card travelling back stays above the other
                        // seats during the animation.
                        places[index].setZIndex(1000);

                        ch.clearActions();
                        ch.clearListeners();

                        //выравниваем карты
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        final int myid = id;
                        // First half-step: move under the seat and shrink. Then set the z-index
                        // and turn the card face down. Second half-step: fan the hand. The total
                        // is baseDelay, 0.5 s by default.
                        ch.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -ch.getHeight(), baseDelay *0.5f),
                                Actions.scaleTo(controller.minOverlap, controller.minOverlap, baseDelay *0.5f)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The name is the seat id followed by the hand position,
                                        // and substring(1) drops exactly one character, so this
                                        // parse holds only while the seat id is a single digit.
                                        // For example, "37" gives z-index 7.
                                        fakeCard.setZIndex(Integer.parseInt(fakeCard.getName().substring(1, fakeCard.getName().length())));
                                        fakeCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                    }
                                }),
                                Actions.parallel(Actions.moveTo(places[index].getWidth()*0.5f-fakeCard.getWidth()*0.5f,
                                        computeCardY(id, gameState.counts[id], gameState.counts[id])-fakeCard.getHeight(), baseDelay *0.5f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHandFan(fakeCard, myid, gameState.counts[myid], baseDelay *0.5f, baseDelay *0.5f);
                                            }
                                        })
                                )));
                    }
                }
                // setZIndex(1000) moves an actor to the end of its parent's children. Each call
                // here lands on top of the seat raised above, so the discard pile and then the
                // overlay stay drawn over the returning card.
                if (actionPanel.bettingPanel.discardPending){
                    discardPile.setZIndex(1000);
                }
                if (overlay.isVisible()){
                    overlay.setZIndex(1000);
                }
            }

            // This runs even when the state check fails. resetTask fires at moveDelay*2, which is
            // 0.6 s with the defaults.
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, moveDelay *2);
        }
    };


    public JsonCallback onOpponentDefend = new JsonCallback(){
        @Override
        public void onResponse(String type, JSONObject jsonObject){
            busy = true;
            if (controller.state== GameController.GAME_STATE.START || controller.state== GameController.GAME_STATE.MY_WIN){
                int id = jsonObject.optInt("p");
                if (id == controller.selectedCount){
                    onDefendCardAlt.onResponse("rb", jsonObject);
                }else{
                    controller.table.lastIndex--;
                    String card = jsonObject.optString("b");
                    int index = indexOfPlace(id);
                    SeatSlot sl = controller.table.cards.get(controller.table.indexOfName(card));
                    int myIndex = indexOfCard(sl.subtitle);
                    if (myIndex!=-1){
                        Card ch = cards[myIndex];
                        ch.setName(""+id + gameState.counts[id]);
                        gameState.counts[id]++;
                        final Card fakeCard = ch;
                        ch.setOrigin(ch.getWidth()*0.5f, ch.getHeight());
                        float nx = -(places[index].getX() - (controller.table.getX() + sl.getX() + (sl.getWidth()-controller.baseWidth* controller.overlapRatio)*0.5f+sl.marginBottom)),
                                ny = -(places[index].getY() - (controller.table.getY() + sl.getY() + (sl.getHeight()-controller.baseHeight* controller.overlapRatio)*0.5f+sl.offsetLeft));
                        ch.setPosition(nx, ny);
                        places[index].addActor(ch);
                        ch.state = id+40;
                        controller.table.removeCard(card, true);
                        playSpecialCard();
                        places[index].setZIndex(1000);

                        ch.clearActions();
                        ch.clearListeners();

                        //выравниваем карты
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        final int myid = id;
                        ch.addAction(Actions.sequence(Actions.parallel(Actions.moveTo(0, -ch.getHeight(), baseDelay *0.5f),
                                Actions.scaleTo(controller.minOverlap, controller.minOverlap, baseDelay *0.5f)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        fakeCard.setZIndex(Integer.parseInt(fakeCard.getName().substring(1, fakeCard.getName().length())));
                                        fakeCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                    }
                                }),
                                Actions.parallel(Actions.moveTo(places[index].getWidth()*0.5f-fakeCard.getWidth()*0.5f,
                                        computeCardY(id, gameState.counts[id], gameState.counts[id])-fakeCard.getHeight(), baseDelay *0.5f),
                                        Actions.run(new Runnable() {
                                            @Override
                                            public void run() {
                                                animateHandFan(fakeCard, myid, gameState.counts[myid], baseDelay *0.5f, baseDelay *0.5f);
                                            }
                                        })
                                )));

                    }
                }
                if (actionPanel.bettingPanel.discardPending){
                    discardPile.setZIndex(1000);
                }
                if (overlay.isVisible()){
                    overlay.setZIndex(1000);
                }
            }
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, moveDelay *2);
        }
    };


    public JsonCallback onHandUpdate = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            cardsDealt = true;
            // The confirm button is shown checked but cannot be touched while a hand update is
            // applied.
            actionPanel.bettingPanel.helpButton.setChecked(true);
            actionPanel.bettingPanel.helpButton.setTouchable(Touchable.disabled);

            // Every hand card (state 1) is reset to simple and unselected first, so when "c" is
            // absent the whole hand stays playable.
            for (int i = 0; i < cards.length; i++) {
                Card card = cards[i];
                if (card.state == 1) {
                    card.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    cards[i].selected = false;
                }
            }

            if (data.has("c")) {
                JSONArray allowedCards = data.optJSONArray("c");

                // Hand cards the server does not list are shown grey
                for (int i = 0; i < cards.length; i++) {
                    Card card = cards[i];
                    if (card.state == 1) {
                        if (!containsValue(card.code, allowedCards)) {
                            // A greyed card is marked selected = true, and a playable one selected
                            // = false.
                            cards[i].setViewType(Card.CARD_VIEW_TYPE.GREY);
                            cards[i].selected = true;
                        } else {
                            cards[i].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                            cards[i].selected = false;
                        }
                    }
                }
            }

            updateZOrder();
            busy = false;
        }
    };


    JsonCallback onTableCards = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            discardPile.progressIcon.setVisible(false);

            if (data != null) {
                discardPile.showHand(data.optJSONArray("c"), controller.deckSize);
                // Clearing first cancels a still-pending resetTask, so only one is queued at a
                // time; busy is not cleared in this branch.
                actionTimer2.clear();
                actionTimer2.scheduleTask(resetTask, 0.05f);
            } else {
                updateZOrder();
                busy = false;
            }
        }
    };


    JsonCallback onTimerStart = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject data) {
            busy = true;
            // A missing "timeout" reads as 0, so the timers and the delay below both run with 0 s.
            int time = data.optInt("timeout");

            if (places != null) {
                // Assumes places holds at least six entries; a seat with seatIndex -1 gets no
                // timer.
                for (int i = 0; i < 6; i++) {
                    RSTGamePlace place = places[i];

                    if (place.seatIndex != -1) {
                        place.greenTimer.stopAnimation(place.greenFrame, true);
                        place.redTimer.stopAnimation(place.redFrame, true);

                        // The timeout arrives in milliseconds, and time / 1000 is integer
                        // division, so 2500 gives a 2 s timer and anything under 1000 gives 0.
                        places[i].greenTimer.setTotal(time / 1000);
                        places[i].greenTimer.startAnimation(places[i].greenFrame);
                    }
                }
            }

            controller.state = GameController.GAME_STATE.READY_GAME;

            if (app.getSoundBank().sfxEnabled) {
                app.getSoundBank().timeToAct.play(.5f);
            }

            // Stays busy until the timeout has run out
            app.stage.addAction(Actions.delay(time / 1000, Actions.run(new Runnable() {
                @Override
                public void run() {
                    if (app.getSoundBank().sfxEnabled) {
                        app.getSoundBank().timeToAct.play(.5f);
                    }

                    if (app.getSoundBank().musicEnabled) {
                        Gdx.input.vibrate(500);
                    }

                    // Only this delayed action clears busy for a timer start, so busy stays true
                    // for about time / 1000 seconds after the handler returns.
                    TableScreen.this.busy = false;
                }
            })));

            updateZOrder();
        }
    };


    JsonCallback onScoreUpdate = new JsonCallback() {

        @Override
        public void onResponse(String code, JSONObject json) {
            busy = true;

            // A missing score key reads as 0, for example " 3 : 0 ".
            scoreLabel.setText(" " + json.optInt("0") + " : " + json.optInt("1") + " ");
            firstPlayerLabel.setText(places[indexOfPlace(0)].nameLabel.getText());

            // A name wider than its slot gets an ellipsis; a shorter one shrinks to its text width
            // so the labels sit flush against the score.
            if (firstPlayerLabel.getPrefWidth() > firstPlayerLabel.getWidth()) {
                firstPlayerLabel.setEllipsis(true);
            } else {
                firstPlayerLabel.setWidth(firstPlayerLabel.getPrefWidth());
            }

            exitButton.setText(places[indexOfPlace(1)].nameLabel.getText());

            if (exitButton.getPrefWidth() > exitButton.getWidth()) {
                exitButton.setEllipsis(true);
            } else {
                exitButton.setWidth(exitButton.getPrefWidth());
            }

            scoreLabel.setAlignment(app.getMenuHandler().isOnline() ? Align.right : Align.bottom);

            // Each label's x comes from one already placed, so the order matters: right to left
            // from infoButton's right edge in RTL, otherwise outward from the centred score.
            if (app.getMenuHandler().isOnline()) {
                exitButton.setPosition(infoButton.getRight() - exitButton.getWidth(), app.getAppController().getScreenHeight() - app.getAppController().getScreenHeight() * 0.1f);
                scoreLabel.setPosition(exitButton.getX() - scoreLabel.getWidth(), exitButton.getY());
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), exitButton.getY());
            } else {
                // Centres the score: a width of 800 and a label 100 wide give x = 350, and y sits
                // 10% of the height below the top.
                scoreLabel.setPosition((app.getAppController().getScreenWidth() - scoreLabel.getWidth()) * 0.5f, app.getAppController().getScreenHeight() - app.getAppController().getScreenHeight() * 0.1f);
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), scoreLabel.getY());
                exitButton.setPosition(scoreLabel.getRight(), scoreLabel.getY());
            }

            scoreLabel.setVisible(true);
            firstPlayerLabel.setVisible(true);
            exitButton.setVisible(true);
            busy = false;
        }
    };


    JsonCallback onRoundEnd = new JsonCallback() {

        @Override
        public void onResponse(String tag, JSONObject data) {
            busy = true;
            controller.state = GameController.GAME_STATE.END_ROUND;
            setSeatsVisible(true);

            // At round end the confirm, check box and fold controls all stop taking touches, and
            // confirm is unchecked.
            actionPanel.bettingPanel.helpButton.setTouchable(Touchable.disabled);
            actionPanel.bettingPanel.helpButton.setChecked(false);
            actionPanel.bettingPanel.cancelButton.setTouchable(Touchable.disabled);
            actionPanel.bettingPanel.trashButton.setTouchable(Touchable.disabled);

            updateZOrder();
            busy = false;
        }
    };


    /**
     * Clears the table for a new round. The listener reads the old round's indices and card lists
     * right away. It resets them only in delayed actions, once the 0.6 s card flights have used
     * them.
     */
    JsonCallback resetListener = new JsonCallback() {
        @Override
        public void onResponse(String status, JSONObject message) {
            // The reset task runs after 0.9 s (0.6 × 1.5), once every card has finished flying
            // back to the deck.
            busy = true;
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, animDuration * 1.5f);
            controller.state = GameController.GAME_STATE.RESET;
            controller.table.removeCard("sw", false);
            actionPanel.bettingPanel.helpButton.setChecked(false);
            actionPanel.bettingPanel.helpButton.setTouchable(Touchable.disabled);
            gameState.suitsReady = false;
            for (int i = 0; i < controller.playerCount; i++) {
                int place = indexOfPlace(i);
                places[place].hideBubbles();
                places[place].greenTimer.stopAnimation(places[place].greenFrame, true);
                places[place].redTimer.stopAnimation(places[place].redFrame, true);
                places[place].hatGroup.setVisible(false);
                places[place].dollarGroup.setVisible(false);
                places[place].banditIcon.setVisible(false);
            }
            dealCount = 0;
            // This runs at 0.55 s. The trump-card block below has already looked up trumpSuit and
            // attackIndex synchronously, so clearing them here does not change which card flies
            // back.
            app.stage.addAction(Actions.delay(animDuration - 0.05f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    attackLabel.setText("" + controller.deckSize);
                    attackLabel.setVisible(true);
                    deckImage.setVisible(true);
                    if (discardImage != null) {
                        discardImage.remove();
                        discardImage = null;
                    }
                    gameState.trumpSuit = "";
                    gameState.attackIndex = controller.deckSize;
                }
            })));


            try {
                if (app.getSoundBank().sfxEnabled) {
                    // Sound plays only while this screen is shown and some discard pile existed.
                    // nextInt(3) + 1 picks sound 1, 2 or 3.
                    if (app.getScreen().equals(app.tableScreen)) {
                        if (gameState.defenderIndex > 0)
                            app.getSoundBank().discardToDeck.get(app.tableScreen.random.nextInt(3) + 1).play();
                    }
                }
            } catch (Exception e) {
            }

            for (int i = 0; i < cards.length; i++) {
                cards[i].selected = false;
            }

            // A null discardGroup means the face-up trump card was already dealt into a hand (see
            // the deal listener), so there is nothing to return.
            if (gameState.attackIndex > 0 && discardGroup != null) {
                final Card card = cards[indexOfCard(gameState.trumpSuit)];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                // The card is reparented to the stage root, so the group offset is added first to
                // keep it in the same place on screen.
                card.setPosition(sideGroup.getX() + card.getX(), sideGroup.getY() + card.getY());
                app.stage.addActor(card);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                // State 0 marks the card as idle for the next round.
                card.state = 0;

            }
            try {
                if (app.getSoundBank().sfxEnabled) {
                    if (gameState.defenderIndex > 0)
                        app.getSoundBank().discardToDeck.get(app.tableScreen.random.nextInt(3) + 1).play();
                }
            } catch (Exception e) {
            }

            // defenderIndex is the number of entries used in discardCards. Both are reset only
            // after the flight, at 153.
            for (int i = 0; i < gameState.defenderIndex; i++) {

                final Card card = cards[indexOfCard(gameState.discardCards[i])];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.setPosition(sideGroup.getX() + card.getX(), sideGroup.getY() + card.getY());
                app.stage.addActor(card);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                card.state = 0;
            }

            sideGroup.addAction(Actions.delay(animDuration, Actions.run(new Runnable() {
                @Override
                public void run() {
                    gameState.defenderIndex = 0;
                    gameState.discardCards = null;
                    gameState.discardCards = new String[52];
                    sideGroup.clearChildren();
                }
            })));

            // This seat's own shown cards stay in their group and are not reparented, so their
            // position is left as is.
            for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                final Card card = cards[indexOfCard(gameState.shownCards[i])];
                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.clearListeners();
                card.clearActions();
                card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        card.hideCardImage();
                    }
                })));
                card.state = 0;

            }
            if (selectedCard != null) {
                selectedCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                selectedCard.clearListeners();
                selectedCard.clearActions();
                selectedCard.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                        Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                        Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        // The field is checked again because it may have changed before the
                        // animation ended.
                        if (selectedCard != null) {
                            selectedCard.state = 0;
                            selectedCard.hideCardImage();
                            selectedCard = null;

                            draggedKey = "";
                            selectedIndex = 0;
                            animating = false;
                        }
                    }
                })));
            }

            // This runs at 0.61 s, just after the 0.6 s flights. The per-seat card lists are
            // dropped only once the loops above have read them.
            actionPanel.addAction(Actions.delay(animDuration + 0.01f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    gameState.counts[controller.selectedCount] = 0;
                    gameState.shownCards = new String[52];
                    gameState.cards = new String[52];
                    gameState.savedCards = new String[52];
                    gameState.cardCount = 0;
                    gameState.json = null;
                    gameState.selectedIndex = 0;
                    gameState.turnIndex = 0;
                }
            })));


            // Collect the other seats' cards back onto the deck
            for (int i = 1; i < 6; i++) {
                final int placeValue = getPlaceValue(i);
                if (placeValue != -1) {
                    for (int k = 0; k < gameState.counts[placeValue]; k++) {
                        // The lookup follows the naming used when dealing: player index, then
                        // position in hand.
                        final Card card = (Card) places[i].findActor(placeValue + "" + k);
                        if (card != null) {
                            card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            card.setPosition(places[i].getX() + card.getX(), places[i].getY() + card.getY());
                            app.stage.addActor(card);
                            card.clearListeners();
                            card.clearActions();
                            card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                    Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                    Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Cards with an empty code are throwaway face-down actors made
                                    // during dealing, so they are removed. Cards from the shared
                                    // array are only hidden for reuse.
                                    if (card.code.isEmpty()) {
                                        card.remove();
                                    } else {
                                        card.hideCardImage();
                                    }
                                }
                            })));
                            card.state = 0;

                        }
                    }
                    places[i].addAction(Actions.delay(animDuration, Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            gameState.counts[placeValue] = 0;

                            // Card backs are revealed only when more than one levelled player is
                            // seated.
                            int levelPlayerCount = countLevelledPlayers();
                            if (levelPlayerCount > 1) {
                                int winnerCount = 0;
                                if (!playerShirts[0].getName().isEmpty() && !"shirt_classic".equals(playerShirts[0].getName())) {
                                    playerShirts[0].setVisible(true);
                                    winnerCount++;
                                }
                                // Slide in the hidden non-classic card backs of the other seats
                                for (int k = 1; k < 6; k++) {
                                    if (!playerShirts[k].getName().isEmpty() && !playerShirts[k].isVisible() && !"shirt_classic".equals(playerShirts[k].getName())) {
                                        Actor actor = playerShirts[k];
                                        // The first moveTo has no duration, so it jumps the back
                                        // to just below the seat. The second slides it up to its
                                        // resting place over 0.2 s.
                                        actor.addAction(Actions.sequence(Actions.moveTo(actor.getX(), places[k].getY() - playerShirts[k].getHeight()),
                                                Actions.moveTo(playerShirts[k].getX(), playerShirts[k].getY(), 0.2f)));
                                        playerShirts[k].setVisible(true);
                                        winnerCount++;
                                    }
                                }
                                if (winnerCount > 0) highlightImage.setVisible(true);

                            }
                            updateShirt(false);
                        }
                    })));

                }
            }
            // Return both cards of every table slot to the deck
            if (controller.table.cardCount > 0) {
                for (int i = 0; i < controller.table.cardCount; i++) {
                    SeatSlot cardSlot = controller.table.cards.get(i);
                    int valueCard = indexOfCard(cardSlot.title);
                    if (valueCard != -1) {
                        final Card card = cards[valueCard];
                        card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                        card.setPosition(controller.table.getX() + cardSlot.getX() + card.getX(), controller.table.getY() + cardSlot.getY() + card.getY());
                        app.stage.addActor(card);
                        card.clearListeners();
                        card.clearActions();
                        card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (card.code.isEmpty()) {
                                    card.remove();
                                } else {
                                    card.hideCardImage();
                                }
                            }
                        })));
                        card.state = 0;

                    }
                    int valueSide = indexOfCard(cardSlot.subtitle);
                    if (valueSide != -1) {
                        final Card card = cards[valueSide];
                        card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                        card.setPosition(controller.table.getX() + cardSlot.getX() + card.getX(), controller.table.getY() + cardSlot.getY() + card.getY());
                        app.stage.addActor(card);
                        card.clearListeners();
                        card.clearActions();
                        card.addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(deckImage.getRotation(), animDuration),
                                Actions.moveTo(deckGroup.getX() + deckImage.getX(), deckGroup.getY() + deckImage.getY(), animDuration),
                                Actions.scaleTo(controller.smallScale, controller.smallScale, animDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                if (card.code.isEmpty()) {
                                    card.remove();
                                } else {
                                    card.hideCardImage();
                                }
                            }
                        })));
                        card.state = 0;

                    }
                }
            }
            // This runs at 0.7 s, after every flight above. The loop touches cards[0] through
            // cards[deckSize], so the array must hold at least deckSize + 1 entries.
            controller.table.addAction(Actions.delay(animDuration + 0.1f, Actions.run(new Runnable() {
                @Override
                public void run() {
                    controller.table.removeAllCards();
                    for (int i = 0; i < controller.deckSize + 1; i++) {
                        cards[i].setName("");
                        cards[i].state = 0;
                        cards[i].highlight.setVisible(false);
                        cards[i].hideCardImage();
                        cards[i].clearListeners();
                        cards[i].clearActions();
                    }
                }
            })));

            attackEnded = false;
            defenseEnded = false;
            if (controller.isPrivate) attackGroup.setVisible(true);
            if (rightSeat != null && controller.isAttacking)
                rightSeat.setVisible(true);
            // atlasCache is shown only while at least one seat is empty.
            if (atlasCache != null && countEmptyPlaces() > 0) atlasCache.setVisible(true);

        }
    };

    /**
     * Deals face-down hands to the other players. The JSON maps a player index ("0", "1", …) to
     * that player's card count. Deals are only handled at round start or after this player's win.
     */
    JsonCallback dealListener = new JsonCallback() {
        @Override
        public void onResponse(String s, JSONObject jsonObject) {
            if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                // The key count is used as the player count, so keys are expected to be
                // consecutive indices from 0.
                for (int i = 0; i < jsonObject.length(); i++) {
                    if (i != controller.selectedCount) {
                        gameState.counts[i] = 0;
                    }
                }
                // Rebuild every opponent's face-down hand from the received counts
                for (int i = 0; i < controller.playerCount; i++) {
                    if (i != controller.selectedCount) {
                        int place = indexOfPlace(i);
                        // Backwards, because each remove shifts the later children down by one.
                        for (int k = places[place].getChildren().size - 1; k >= 0; k--) {
                            try {
                                if (places[place].getChildren().get(k).getClass().equals(Card.class))
                                    places[place].getChildren().get(k).remove();
                                // Hand cards are named with the player index as their first
                                // character.
                                if (places[place].getChildren().get(k).getName() != null)
                                    if (places[place].getChildren().get(k).getName().substring(0, 1).equals(i + ""))
                                        places[place].getChildren().get(k).remove();
                            } catch (IndexOutOfBoundsException e) {

                            }
                        }
                        // Cards moved to the stage root during a reset are no longer under the
                        // seat, so they are searched for by name across the stage. Positions 0 to
                        // 51 cover a full deck.
                        for (int l = 0; l < 52; l++) {
                            if (app.stage.getRoot().findActor(i + "" + l) != null) {
                                app.stage.getRoot().findActor(i + "" + l).remove();
                            }
                        }

                        // optInt gives 0 for a missing key, so that player gets no cards.
                        int count = jsonObject.optInt(i + "");
                        for (int k = 0; k < count; k++) {
                            final Card card;
                            // When the deck counter shows 1 and attackIndex is 0, the last card
                            // dealt is the face-up trump card. Its actor is reused, and
                            // discardGroup is cleared so a later reset does not fly it back a
                            // second time.
                            if (gameState.attackIndex == 0 && Integer.parseInt(attackLabel.getText().toString()) == 1 && indexOfCard(gameState.trumpSuit) != -1) {
                                card = cards[indexOfCard(gameState.trumpSuit)];
                                discardGroup = null;
                            } else {
                                card = new Card("", controller);
                            }
                            card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                            // The name uses the count before it is incremented, so the first card
                            // gets position 0, for example "20", "21", … for player 2.
                            card.setName(i + "" + gameState.counts[i]);
                            gameState.counts[i]++;
                            // The origin is at the card's top edge, so fan rotation pivots there.
                            card.setOrigin(card.getWidth() * 0.5f, card.getHeight());
                            // The deck image is hidden once the last card leaves it.
                            if (Integer.parseInt(attackLabel.getText().toString()) == 1) {
                                deckImage.setVisible(false);
                            }
                            places[place].setZIndex(1000);
                            // Each card restarts the 2.5 s clear task, so it fires 2.5 s after the
                            // final card of the deal.
                            actionTimer.clear();
                            actionTimer.scheduleTask(clearTask, 2.5f);
                            // The z-index is the position parsed from the name after its first
                            // character. Later cards draw on top, which assumes single-digit
                            // player indices.
                            card.setZIndex(Integer.parseInt(card.getName().substring(1, card.getName().length())));
                            card.setScale(controller.bigScale);
                            card.setPosition(places[place].getWidth() * 0.5f - card.getWidth() * 0.5f, computeCardY(i, gameState.counts[i], gameState.counts[i]) - card.getHeight());
                            animateHandFan(card, i, gameState.counts[i], 0, 0);
                            places[place].addActor(card);
                        }
                    }
                }
            }

        }
    };


    JsonCallback dealListener2 = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            // Start data is used only in START or MY_WIN. In any other state it is ignored and
            // busy is left unchanged.
            if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                // move every table card from the deck position into its slot
                busy = true;
                JSONArray names = data.names();
                controller.table.removeAllCards();
                for (int i = 0; i < names.length(); i++) {
                    final String topName = names.optString(i);
                    final String titleName = data.optString(topName);
                    controller.table.lastIndex++;
                    final Card card = cards[indexOfCard(topName)];
                    final SeatSlot slot = controller.table.addCard(topName, "", false);
                    // Random offsets give the table a hand-laid look. nextInt(51)/10f is 0.0 to
                    // 5.0, so marginLeft spans -2 to -7 and marginRight 2 to 7, both times
                    // screenSize/480. A screen size of 960 doubles them to -4..-14 and 4..14.
                    // marginTop, 2 to 7, is a rotation in degrees, not a margin.
                    slot.marginLeft = (-2 - random.nextInt(51) / 10f) * (app.getAppController().getBaseSize() / 480f);
                    slot.marginRight = (2 + random.nextInt(51) / 10f) * (app.getAppController().getBaseSize() / 480f);
                    slot.marginTop = 2 + random.nextInt(51) / 10f;
                    card.state = 2;
                    card.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    card.setPosition(deckGroup.getX() + deckImage.getX(),
                            deckGroup.getY() + deckImage.getY());
                    card.setRotation(deckImage.getRotation());
                    app.stage.addActor(card);
                    card.clearActions();
                    // Scale and rotation pivot on the bottom-left corner, which the centring in
                    // the run step relies on.
                    card.setOrigin(0, 0);
                    // Restarting the timer for every card means clearTask runs 2.5 s after the
                    // last card, not the first.
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    // The scale and rotate steps have zero duration, so they apply at once. The
                    // card jumps from the deck into its slot rather than sliding.
                    card.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, 0),
                                    Actions.rotateTo(slot.marginTop, 0)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // Coordinates here are local to the slot, because the card is
                                    // added to it on the next line. The scaled card is centred in
                                    // the slot, then shifted by marginLeft in x and marginRight in
                                    // y. Example: cardWidth 100, card width 80, overlapRatio 0.5
                                    // gives (100 - 40) * 0.5 = 30, plus marginLeft.
                                    card.setPosition((slot.cardWidth - card.getWidth() *
                                            controller.overlapRatio) * 0.5f + slot.marginLeft,
                                            (slot.cardHeight - card.getHeight() *
                                                    controller.overlapRatio) * 0.5f + slot.marginRight);
                                    card.addListener(cardClickListener(topName, 1));
                                    card.setRotation(slot.marginTop);
                                    slot.addActor(card);
                                }
                            })));

                    // A covering card is placed only when the value for this name is neither the
                    // text "null" nor empty.
                    if (!titleName.equals("null") && !titleName.equals("") && data.optString(topName) != null) {
                        controller.table.lastIndex++;

                        final Card card2 = cards[indexOfCard(titleName)];

                        controller.table.addCard(topName, titleName, true);
                        // For the covering card, marginBottom and offsetLeft are its x and y
                        // offsets and offsetRight its rotation. Before the screen-size factor, the
                        // ranges are 3..7, -3..-7 and -5..-9 degrees.
                        slot.marginBottom = (3 + random.nextInt(41) / 10f) * (app.getAppController().getBaseSize() / 480f);
                        slot.offsetLeft = (-3 - random.nextInt(41) / 10f) * (app.getAppController().getBaseSize() / 640f);
                        slot.offsetRight = -5 - random.nextInt(41) / 10f;
                        card2.state = 2;
                        card2.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                        card2.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        card2.setRotation(deckImage.getRotation());
                        app.stage.addActor(card2);

                        card2.clearActions();
                        card2.setOrigin(0, 0);
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        card2.addAction(Actions.sequence(Actions.parallel(
                                Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, 0),
                                Actions.rotateTo(slot.marginTop, 0)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        card2.setPosition((slot.cardWidth - card2.getWidth() *
                                                controller.overlapRatio) * 0.5f + slot.marginBottom,
                                                (slot.cardHeight - card2.getHeight() *
                                                        controller.overlapRatio) * 0.5f + slot.offsetLeft);
                                        card2.addListener(cardClickListener(titleName, 1));
                                        card2.setRotation(slot.offsetRight);
                                        slot.addActor(card2);
                                    }
                                })));
                    }
                    // Cards are added after the discard pile and overlay, so these are raised back
                    // to the top. An index past the child count puts the actor last.
                    if (actionPanel.bettingPanel.discardPending) {
                        discardPile.setZIndex(1000);
                    }
                    if (overlay.isVisible()) {
                        overlay.setZIndex(1000);
                    }
                }

                // This runs on the next act of the game layer. busy stays true until then.
                app.stage.addAction(Actions.sequence(Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        playSpecialCard();
                        updateZOrder();
                        busy = false;
                    }
                })));
            }
        }
    };


    JsonCallback moveListener = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            busy = true;
            final JSONObject movedCards = data.optJSONObject("c");
            int defender = data.optInt("ch");
            int attacker = data.optInt("sh");
            final int ch = indexOfPlace(defender);
            final int sh = indexOfPlace(attacker);

            // Icon size follows the table cards. Example: baseWidth 100 and overlapRatio 0.5 give
            // 40, so an 80-wide icon is scaled by 0.5.
            final float overlap = controller.baseWidth * 0.8f * controller.overlapRatio;
            places[ch].banditIcon.setScale(overlap / places[ch].banditIcon.getWidth());
            places[sh].sheriffIcon.setScale(overlap / places[sh].sheriffIcon.getWidth());

            // both icons start above the last moved card and then fly back to their seats
            int lastValue = movedCards.length() - 1;
            String topName = movedCards.names().optString(lastValue);
            Card topCard = cards[indexOfCard(topName)];
            // Table, slot and card positions are summed to get game-layer coordinates. The icons
            // start centred on the last moved card, at three quarters of its height.
            float xx = controller.table.getX() + controller.table.cards.get(controller.table.indexOfName(topName)).getX() + topCard.getX() + topCard.getWidth() * 0.5f - overlap * 0.6f;
            float yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
            float yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
            // The icon of the seat whose id equals controller.selectedCount is drawn one overlap
            // lower. That seat is lifted just above the table.
            if (attacker == controller.selectedCount) {
                yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
                yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 1.5f;
                places[sh].setZIndex(controller.table.getZIndex() + 1);
            }
            if (defender == controller.selectedCount) {
                yy1 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 0.5f;
                yy2 = controller.table.getY() + controller.table.cards.get(controller.table.indexOfName(topName)).getY() + topCard.getY() + topCard.getHeight() * 0.75f - overlap * 1.5f;
                places[ch].setZIndex(controller.table.getZIndex() + 1);
            }

            // Local positions are saved before the icons move to the game layer. They are used
            // both as the flight target, added to the seat position, and to restore the icon once
            // it is back in the seat.
            final float banditX = places[ch].banditIcon.getX();
            final float banditY = places[ch].banditIcon.getY();
            final float sheriffX = places[sh].sheriffIcon.getX();
            final float sheriffY = places[sh].sheriffIcon.getY();

            places[sh].sheriffIcon.setPosition(xx, yy1);
            app.stage.addActor(places[sh].sheriffIcon);
            places[ch].banditIcon.setPosition(xx, yy2);
            app.stage.addActor(places[ch].banditIcon);
            places[sh].sheriffIcon.setVisible(true);
            places[ch].banditIcon.setVisible(true);

            // Each icon waits 1 s over the card, then scales back to 1 while flying home in
            // animDuration.
            places[sh].sheriffIcon.addAction(Actions.sequence(
                    Actions.delay(1f),
                    Actions.parallel(Actions.scaleTo(1f, 1f, animDuration),
                            Actions.moveTo(places[sh].getX() + sheriffX, places[sh].getY() + sheriffY, animDuration)),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            // Unlike the bandit icon, the sheriff icon is hidden once back in its
                            // seat.
                            places[sh].sheriffIcon.setVisible(false);
                            places[sh].sheriffIcon.setPosition(sheriffX, sheriffY);
                            places[sh].addActor(places[sh].sheriffIcon);
                            // Putting the icon at the badge's index keeps the seat's drawing order
                            // as it was.
                            places[sh].sheriffIcon.setZIndex(places[sh].badge.getZIndex());
                        }
                    })));
            places[ch].banditIcon.addAction(Actions.sequence(
                    Actions.delay(1f),
                    Actions.parallel(Actions.scaleTo(1f, 1f, animDuration),
                            Actions.moveTo(places[ch].getX() + banditX, places[ch].getY() + banditY, animDuration)),
                    Actions.run(new Runnable() {
                        @Override
                        public void run() {
                            places[ch].banditIcon.setPosition(banditX, banditY);
                            places[ch].addActor(places[ch].banditIcon);
                            places[ch].banditIcon.setZIndex(places[ch].badge.getZIndex());
                        }
                    })));

            // replay every moved card as an attack or a defence, one after another
            for (int i = 0; i < movedCards.length(); i++) {
                actionTimer.clear();
                actionTimer.scheduleTask(clearTask, 2.5f);
                final int index = i;
                // Cards replay one animDuration apart, after the icons' 1 s wait. With 0.3, three
                // cards start at 1.1, 1.4 and 1.7 s.
                app.stage.addAction(Actions.sequence(Actions.delay(animDuration * i + 1.1f), Actions.run(new Runnable() {
                    @Override
                    public void run() {
                        String name = movedCards.names().optString(index);
                        int p = movedCards.optInt(name);
                        boolean attack = false;
                        // A name already titling a table slot is replayed as "rct" with key "c".
                        // Any other name is replayed as "rcb" with key "b". The loop has no break,
                        // but the result is the same.
                        for (int j = 0; j < controller.table.cardCount; j++) {

                            if (controller.table.cards.get(j).title.equals(name)) {
                                attack = true;
                            }

                        }
                        JSONObject data2 = new JSONObject();
                        if (attack) {
                            try {
                                data2.put("p", p);
                                data2.put("c", name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            onOpponentAttack.onResponse("rct", data2);

                        } else {
                            try {
                                data2.put("p", p);
                                data2.put("b", name);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            onOpponentDefend.onResponse("rcb", data2);

                        }

                    }
                })));
            }
            // resetTask runs one animDuration after the last replay starts. Three cards give 0.3 *
            // 3 + 1.1 = 2.0 s.
            float wait = animDuration * movedCards.length() + 1.1f;
            actionTimer2.clear();
            actionTimer2.scheduleTask(resetTask, wait);
        }
    };


    JsonCallback coinsListener = new JsonCallback() {
        @Override
        public void onResponse(String method, JSONObject data) {
            // Only replies carrying "feature" react. The notice hides after 2 s.
            if (data.has("feature")) {
                errorLabel.setText(app.getTexts().translate("Not enough coins!"));
                bannerLabel.setText(app.getTexts().translate("Not enough coins!"));
                bannerLabel.setVisible(true);
                errorLabel.setVisible(true);
                Timer.schedule(new Timer.Task() {
                    @Override
                    public void run() {
                        bannerLabel.setVisible(false);
                        errorLabel.setVisible(false);
                    }
                }, 2);

                if (data.optString("feature").equals("hl")) {
                    actionPanel.bettingPanel.helpButton.setChecked(false);
                } else if (data.optString("feature").equals("dis")) {
                    if (discardPile != null) {
                        // The pile leaves the stage but the field still refers to it.
                        discardPile.remove();
                    }
                }
            }
        }
    };


    public JsonCallback refreshListener = new JsonCallback() {

        @Override
        public void onResponse(String method, JSONObject data) {
            loadSmilies();
        }

    };




    private void positionPlaces(boolean hideBonus, float w, float h) {
        float gap;
        if (places!=null) {
            places[0].setPosition((w - places[0].getWidth()) * 0.5f, places[0].getHeight() * 0.05f);
            if (!hideBonus) {
                gap = w / 5;
                for (int i = 1; i < 6; i++) {

                    // Five equal columns with centres at (i - 1) * gap + gap / 2; w = 1000 gives
                    // 100, 300 ... 900. The |3 - i| term lowers outer seats into an arc. Seats 1
                    // and 5 drop a quarter of a seat height, seats 2 and 4 an eighth, and seat 3
                    // none.
                    places[i].setPosition(-places[i].getWidth() / 2 + (i - 1) * gap + gap / 2,
                            h - places[i].getHeight() - handGroup2.getHeight() -
                                    (float) (Math.abs(3 - i) * 0.5 * places[i].getHeight() / 4) - handGroup2.getHeight() * 0.2f
                    );
                }
            } else {
                // Here the columns leave handGroup2's width free on both sides.
                gap = (w - handGroup2.getWidth() * 2) / 5f;
                for (int i = 1; i < 6; i++) {

                    places[i].setPosition(handGroup2.getWidth() + (-places[i].getWidth() / 2 + (i - 1) * gap + gap / 2),
                            h - places[i].getHeight() - handGroup2.getHeight() * 0.5f
                    );

                }
            }
            // fadeTime is the distance from the top edge down to seat 1.
            fadeTime = h - places[1].getY();
        }
    }


    private void createPlaces(int count, float aw) {
        // Six seats are always built, whatever the player count. Seat 0 lives on the action panel
        // and the rest on the game layer.
        places = new RSTGamePlace[6];
        places[0] = new RSTGamePlace(aw, aw);
        actionPanel.addActor(places[0]);
        for (int i = 1; i < 6; i++) {
            places[i] = new RSTGamePlace(aw, aw);
            app.stage.addActor(places[i]);
        }

        for (int i = 1; i < 6; i++) {
                places[i].setEmpty();
        }
        places[0].setMy();

        // hide the seats that this number of players does not use
        switch (count) {
            case 5:
                places[3].setVisible(false);
                break;
            case 4:
                places[2].setVisible(false);
                places[4].setVisible(false);
                break;
            case 3:
                places[1].setVisible(false);
                places[3].setVisible(false);
                places[5].setVisible(false);
                break;
            case 2:
                places[1].setVisible(false);
                places[2].setVisible(false);
                places[4].setVisible(false);
                places[5].setVisible(false);
            default:
                break;
        }

        for (int i = 0; i < places.length; i++) {
            places[i].initTimers(controller.startTime);
        }
    }


    int getPlaceValue(int place) {
        if (places!=null) {
            // Returns -1 until the seats exist.
            return places[place].seatIndex;
        } else return -1;
    }


    public boolean containsValue(String name, JSONArray json) {
        boolean present = false;
        // Linear scan with no early exit. An empty array returns false.
        for (int i = 0; i < json.length(); i++) {
            if (json.optString(i).equals(name)) {
                present = true;
            }
        }
        return present;
    }


    void leaveTable() {
        app.getMenuHandler().setVibration(false);
        // The tournament screen is returned to only when hideBonus is set and that screen exists.
        if (hideBonus && app.tournamentScreen!=null) {
            //back to tournament
            app.setScreen(app.tournamentScreen);
        } else {
            //back to main
            app.setScreen(app.mainMenuScreen);
        }
        // Preferences are cleared after the screen switch, and flush writes them out at once.
        app.getAppController().getPreferences().putLong("currentGame", -1);
        app.getAppController().getPreferences().putInteger("currentPosition", -1);
        app.getAppController().getPreferences().putBoolean("inGame", false);
        app.getAppController().getPreferences().flush();
    }


    void resetHands(int count) {
        if (players!=null) {
            for (int i = 1; i < 6; i++) {
                // Labels 1 to 5 are removed. Index 0 is not touched.
                players[i].remove();
                players[i] = null;
            }
            players = null;
        }

        assignSeatNumbers(count);
    }


    void updateDeckY(float w, float h) {
        if (app.getMenuHandler().isTablet()) {
            // The compact layout puts the deck at 45% of the height instead of 50%. w is not used.
            deckGroup.setY(h * 0.45f );
        } else {
            deckGroup.setY(h * 0.5f );
        }
    }


    void updateSeatPositions(float w, float h) {
        for (int i = 1; i < 6; i++) {
            // Each label sits half a seat height below its seat. players must already be filled.
            players[i].setPosition(places[i].getX(),
                    places[i].getY()-
                            places[i].getHeight() * 0.5f);
        }
    }


    public void updateImagePositions() {
        if (playerShirts!=null && places!=null) {
            playerShirts[0].setPosition(deckGroup.getRight(), deckGroup.getY() + playerShirts[0].getWidth());
            playerShirts[1].setPosition(places[1].getRight() - playerShirts[1].getWidth(),
                    places[1].getY() - playerShirts[1].getWidth() * 2);
            playerShirts[2].setPosition(places[2].getRight() - playerShirts[2].getWidth(),
                    places[2].getY() - playerShirts[2].getWidth() * 2);
            playerShirts[3].setPosition(places[3].getX() + places[3].getWidth() * 0.5f - playerShirts[3].getWidth() * 0.5f,
                    places[3].getY() - playerShirts[3].getWidth() * 2);
            playerShirts[4].setPosition(places[4].getX(),
                    places[4].getY() - playerShirts[4].getWidth() * 2);
            playerShirts[5].setPosition(places[5].getX(),
                    places[5].getY() - playerShirts[4].getWidth() * 2);
            // the highlight's name holds the index of the shirt it marks
            if (highlightImage.getName()!=null) {
                // The highlight's name must parse as an int, or NumberFormatException is thrown.
                int ind = Integer.parseInt(highlightImage.getName());
                highlightImage.setPosition(playerShirts[ind].getX() - playerShirts[ind].getWidth() * 0.5f, playerShirts[ind].getY() - playerShirts[ind].getHeight() * 0.5f);
            }
        }
    }


    void layoutOverlay(float w, float h) {
        overlay.setSize(w, h);
        cardGroup.setPosition(w * 0.5f - cardGroup.getWidth() * 0.5f, actionPanel.getHeight() * 0.5f);

        // In landscape the card group is centred vertically instead of resting at half the panel
        // height.
        if (w > h) {
            cardGroup.setY(h * 0.5f - cardGroup.getHeight() * 0.5f);
        }
    }


    public void scheduleTurnEffect() {
        // The timer is created lazily and cleared, so only one check is ever pending.
        if (timer == null) {
            timer = new Timer();
        }
        timer.clear();
        // once half of the turn time has passed, play a sound, show the arrow hint and vibrate
        timer.scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                // The check fires once at half of redTimer.total, with one second of slack. A
                // total of 30 fires at 15 s and passes once current is at least 14.
                if ((places[0].redTimer.isRunning() && places[0].redTimer.current + 1 >= places[0].redTimer.total * 0.5f)
                        || (places[0].greenTimer.isRunning() && places[0].greenTimer.current + 1 >= places[0].greenTimer.total * 0.5f)) {
                    if (app.getSoundBank().sfxEnabled) {
                        app.getSoundBank().timeToAct.play(0.5f);
                    }
                    actionPanel.arrowHint.clearActions();
                    actionPanel.arrowHint.setVisible(false);
                    // The moveTo target is taken from this position when the action is added, so
                    // the arrow drops 20 px over longDelay.
                    actionPanel.arrowHint.setPosition(actionPanel.actionButton.getX() + (actionPanel.actionButton.getWidth() - actionPanel.arrowHint.getWidth()) * 0.5f, actionPanel.getTop() + 20);
                    actionPanel.arrowHint.addAction(Actions.sequence(
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    actionPanel.arrowHint.setPosition(actionPanel.actionButton.getX() + (actionPanel.actionButton.getWidth() - actionPanel.arrowHint.getWidth()) * 0.5f, actionPanel.getTop() + 20);

                                    actionPanel.arrowHint.setVisible(true);
                                    if (app.getSoundBank().sfxEnabled) {
                                        app.getSoundBank().timeToAct.play(0.5f);
                                    }
                                }
                            }),
                            Actions.parallel(Actions.moveTo(actionPanel.arrowHint.getX(), actionPanel.arrowHint.getY() - 20, longDelay, Interpolation.circle)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    actionPanel.arrowHint.setVisible(false);
                                }
                            })));

                    // Vibration lasts 500 ms.
                    if (app.getSoundBank().musicEnabled) Gdx.input.vibrate(500);
                }
            }
        }, places[0].redTimer.total * 0.5f);

    }


    void hideMenu() {
        if (!this.app.getConnection().menuDisabled) {
            this.app.fadeBalanceButton(false, true);
        }

    }


    void setSeatsVisible(boolean visible) {
        // Seats 1 to 5 are shown first, then hidden according to the player count. Index 0 is
        // never changed. Counts not listed here leave all five visible.
        for(int idx = 1; idx < 6; ++idx) {
            this.players[idx].setVisible(visible);
        }

        switch(this.controller.playerCount) {
            case 2:
                this.players[1].setVisible(false);
                this.players[2].setVisible(false);
                this.players[4].setVisible(false);
                this.players[5].setVisible(false);
                break;
            case 3:
                this.players[1].setVisible(false);
                this.players[3].setVisible(false);
                this.players[5].setVisible(false);
                break;
            case 4:
                this.players[2].setVisible(false);
                this.players[4].setVisible(false);
                break;
            // Five players hide only seat 3; this case falls through into the empty default.
            case 5:
                this.players[3].setVisible(false);
            default:
        }

    }


    void showMenu() {
        if (!this.app.getConnection().menuDisabled) {
            this.app.fadeBalanceButton(true, true);
        }

    }


    /**
     * Each actor present gets the next z-index in turn, so later lines draw above earlier ones; a
     * null optional actor is skipped without leaving a gap. Moving a line changes what covers
     * what.
     */
    public void updateZOrder() {
        int zIdx = 0;
        this.app.getAppController().getTopImage().setZIndex(zIdx++);
        this.app.getAppController().getBackgroundOverlay().setZIndex(zIdx++);
        if (this.bgImage != null) {
            this.bgImage.setZIndex(zIdx++);
        }

        if (this.tableImage != null) {
            this.tableImage.setZIndex(zIdx++);
        }
        this.avatar.setZIndex(zIdx++);
        this.bottomLabel.setZIndex(zIdx++);
        if (this.statusLabel != null) {
            this.statusLabel.setZIndex(zIdx++);
        }

        if (this.attackGroup != null) {
            this.attackGroup.setZIndex(zIdx++);
        }

        if (this.discardGroup != null) {
            this.discardGroup.setZIndex(zIdx++);
        }

        if (this.deckGroup != null) {
            this.deckGroup.setZIndex(zIdx++);
        }

        if (this.discardImage != null) {
            this.discardImage.setZIndex(zIdx++);
        }

        if (this.sideGroup != null) {
            this.sideGroup.setZIndex(zIdx++);
        }

        if (this.handGroup2 != null) {
            this.handGroup2.setZIndex(zIdx++);
            if (this.controller != null && this.controller.isFast) {
                this.avatarImage.setZIndex(zIdx++);
            }
        }

        if (this.handGroup != null) {
            this.handGroup.setZIndex(zIdx++);
        }

        if (this.discardGroup2 != null) {
            this.discardGroup2.setZIndex(zIdx++);
        }

        if (this.infoButton != null) {
            this.infoButton.setZIndex(zIdx++);
        }

        if (this.scoreLabel != null) {
            this.scoreLabel.setZIndex(zIdx++);
        }

        if (this.firstPlayerLabel != null) {
            this.firstPlayerLabel.setZIndex(zIdx++);
        }

        if (this.exitButton != null) {
            this.exitButton.setZIndex(zIdx++);
        }

        int idx;
        if (this.places != null) {
            for(idx = 1; idx < 6; ++idx) {
                this.places[idx].setZIndex(zIdx++);
            }
        }

        if (this.players != null) {
            for(idx = 1; idx < 6; ++idx) {
                this.players[idx].setZIndex(zIdx++);
            }
        }

        if (this.controller != null && this.controller.table != null) {
            this.controller.table.setZIndex(zIdx++);
            // While busy the table's cards keep their current order. Otherwise each card is sent
            // to index 0 of its own parent in turn, so among siblings the last card ends lowest
            // and the first ends on top.
            if (!this.busy) {
                for(idx = 0; idx < this.controller.table.cardCount; ++idx) {
                    this.controller.table.cards.get(idx).setZIndex(0);
                }
            }
        }

        if (this.chatBox != null) {
            this.chatBox.setZIndex(zIdx++);
        }

        if (this.overlayGroup != null) {
            this.overlayGroup.setZIndex(zIdx++);
        }

        if (this.controller != null && this.gameState != null) {
            for(idx = 0; idx < this.gameState.counts[this.controller.selectedCount]; ++idx) {
                String shownCard = this.gameState.shownCards[idx];
                // Empty entries in shownCards are skipped. The loop runs up to the count stored
                // for the selected player.
                if (shownCard != null) {
                    this.cards[this.indexOfCard(shownCard)].setZIndex(zIdx++);
                }
            }
        }

        if (this.actionPanel != null) {
            this.actionPanel.setZIndex(zIdx++);
        }

        this.bannerLabel.setZIndex(zIdx++);
        this.errorLabel.setZIndex(zIdx++);
        if (this.overlay != null) {
            this.overlay.setZIndex(zIdx++);
        }

        if (this.discardPile != null) {
            this.discardPile.setZIndex(zIdx++);
        }

        if (this.highlightImage != null) {
            this.highlightImage.setZIndex(zIdx++);
        }

        if (this.playerShirts != null) {
            for(idx = 0; idx < 6; ++idx) {
                this.playerShirts[idx].setZIndex(zIdx++);
            }
        }

        if (this.overlayGroup2 != null) {
            this.overlayGroup2.setZIndex(zIdx++);
        }

        if (this.overlay != null) {
            this.overlay.setZIndex(zIdx++);
        }

        if (this.app.getAppController().getGameSession() != null) {
            this.app.getAppController().getGameSession().setZIndex(zIdx++);
        }

        if (this.app.stage.getRoot().findActor("achievements") != null) {
            this.app.stage.getRoot().findActor("achievements").setZIndex(zIdx++);
        }

        if (this.app.overlay != null) {
            // 1000 is larger than any plausible child count, and libGDX then moves the actor to
            // the end of its parent's children, so it draws in front whatever the counter has
            // reached.
            this.app.overlay.setZIndex(1000);
        }

        if (this.app.overlay != null) {
            this.app.overlay.setZIndex(zIdx++);
        }

        Gdx.graphics.requestRendering();
    }


    void showBanner(boolean showGlow) {
        this.avatar.clearActions();
        this.avatar.setVisible(true);
        // Clearing the actions first stops an earlier banner animation. BannerHideTask runs after
        // flipDuration, 1.5 s by default.
        Timer.schedule(new BannerHideTask(this, showGlow), this.flipDuration);
    }


    public void showError(int errorCode) {
        String errorText = this.app.getTexts().translate("You can`t do in that way");
        // Only codes 1 to 11 have their own text. Zero, negative values and 12 or more get the
        // generic message.
        if (errorCode > 0 && errorCode < 12) {
            errorText = this.app.getTexts().translate("game error " + errorCode);
        }

        this.bannerLabel.setText(errorText);
        this.bannerLabel.setZIndex(1000);
        this.bannerLabel.setVisible(true);
        // Both labels show the same text and each hides itself after 1 second.
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                TableScreen.this.bannerLabel.setVisible(false);
            }
        }, 1.0F);
        this.errorLabel.setText(errorText);
        this.errorLabel.setZIndex(1000);
        this.errorLabel.setVisible(true);
        Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                TableScreen.this.errorLabel.setVisible(false);
            }
        }, 1.0F);
    }


    public void updatePlaces() {
        if (this.places != null) {
            // This loop covers every place from index 0. refreshPlaces and updateZOrder only touch
            // indices 1 to 5.
            for(int idx = 0; idx < this.places.length; ++idx) {
                this.places[idx].clearPlayer();
            }

        }
    }


    public void updateShirt(boolean simple) {
        if (!this.shirtSelected) {
            if (!this.app.getAppController().getPreferences().getBoolean("Always my shirt", false)) {
                int idx = this.controller.selectedCount;
                String bestStyle = "shirt_classic";
                int bestLevel = 0;

                // The card back of the highest-level player wins; equal levels go to the higher score
                for(int idx2 = 0; idx2 < this.controller.playerCount; ++idx2) {
                    JSONObject lvl = this.controller.cardInfoByOther.get(idx2);
                    if (lvl != null) {
                        if (lvl.optInt("lvl") > bestLevel) {
                            bestLevel = lvl.optInt("lvl");
                            bestStyle = lvl.optString("id");
                            idx = idx2;
                        } else if (lvl.optInt("lvl") == bestLevel && this.controller.cardInfoByIndex.get(idx2) != null && this.controller.cardInfoByIndex.get(idx) != null && this.controller.cardInfoByIndex.get(idx2).optLong("score") > this.controller.cardInfoByIndex.get(idx).optLong("score")) {
                            bestLevel = lvl.optInt("lvl");
                            bestStyle = lvl.optString("id");
                            idx = idx2;
                        }
                    }
                }

                // If nobody has a positive level, the atlas card_bg is used. When simple is true,
                // only the highlight is moved and the deck texture is left unchanged.
                if (bestLevel > 0) {
                    if (!simple) {
                        this.cardBackStyle = bestStyle;
                        this.selectedPlayerId = idx;
                        String fileName = this.app.getAppController().isLowRes() ? "shirt@0_5x" : "shirt";

                        // If the texture fails to load, the atlas card_bg is used instead, so
                        // cardBackDrawable is always set.
                        try {
                            Texture tx = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + bestStyle + "/" + fileName + ".png"), true);
                            tx.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            this.deckImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tx)));
                            this.controller.cardBackDrawable = this.deckImage.getDrawable();
                        } catch (Exception ex) {
                            this.controller.cardBackDrawable = new TextureRegionDrawable(this.controller.frontAtlas.findRegion("card_bg"));
                            this.deckImage.setDrawable(this.controller.cardBackDrawable);
                        }
                    }

                    // indexOfPlace turns the player's position into the place that shows them
                    // (place 0 when no place holds that position).
                    idx = this.indexOfPlace(idx);
                    if (idx != -1) {
                        this.playerShirts[idx].setScale(1.1F);
                        // The highlight is placed half a shirt width to the left and half a shirt
                        // height below the shirt. It takes the shirt's z-index, and the shirt
                        // moves one step above it.
                        this.highlightImage.setPosition(this.playerShirts[idx].getX() - this.playerShirts[idx].getWidth() * 0.5F, this.playerShirts[idx].getY() - this.playerShirts[idx].getHeight() * 0.5F);
                        this.highlightImage.setName("" + idx);
                        this.highlightImage.setZIndex(this.playerShirts[idx].getZIndex());
                        this.playerShirts[idx].setZIndex(this.playerShirts[idx].getZIndex() + 1);
                        if (this.playerShirts[idx].isVisible()) {
                            this.highlightImage.setVisible(true);
                        }
                    }
                } else if (!simple) {
                    this.controller.cardBackDrawable = new TextureRegionDrawable(this.controller.frontAtlas.findRegion("card_bg"));
                    this.deckImage.setDrawable(this.controller.cardBackDrawable);
                }

            }
        }
    }


    public void loadSmilies() {
        try {
            String folderName = this.app.getConnection().smileSet;

            // The 5×5 grid holds 25 smilies, and toLayoutIndex maps each grid position to an id. Ids
            // below 10 get a leading zero, so 7 loads smile_07 and 12 loads smile_12.
            for(int sy = 0; sy < 5; ++sy) {
                for(int sx = 0; sx < 5; ++sx) {
                    int smileIdx = this.toLayoutIndex(sy * 5 + sx);
                    Image smileImage = (Image)this.overlay.findActor("smilie_" + smileIdx + "_");
                    String fileName = "smile_" + smileIdx;
                    if (smileIdx < 10) {
                        fileName = "smile_0" + smileIdx;
                    }

                    // The smile_classic set keeps the drawables the images already have.
                    if (!folderName.equals("smile_classic")) {
                        try {
                            Texture tx = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + folderName + "/" + fileName + ".png"), true);
                            tx.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                            smileImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tx)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }


    public void refreshPlaces() {
        if (this.places != null) {
            int idx = 1;

            for(int max = 6; idx < max; ++idx) {
                this.places[idx].updateStatus();
            }

        }
    }


    public void addFriendRow(JSONObject data) {
        // Only FRIEND entries are added, and only once both the table and playerGroup exist.
        if (data != null && this.friendsTable != null && this.playerGroup != null && data.optString("kind").equals("FRIEND")) {
            JSONObject friend = data.optJSONObject("user");
            int friendId = friend.optInt("id");
            Array<Actor> children = this.friendsTable.getChildren();
            boolean alreadyAdded = false;

            // Rows are named with the friend id, so adding the same friend again does nothing.
            for(int i = 0; i < children.size; ++i) {
                if (children.get(i).getName().equals("" + friendId)) {
                    alreadyAdded = true;
                }
            }

            if (!alreadyAdded) {
                Group rowGroup = new Group();
                rowGroup.setSize(this.playerGroup.getWidth() * 0.86F, this.playerGroup.getHeight() * 0.15F);
                Image av = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
                av.setSize(rowGroup.getHeight() * 0.85F, rowGroup.getHeight() * 0.85F);
                av.setPosition(rowGroup.getHeight() * 0.07F, rowGroup.getHeight() * 0.08F);
                rowGroup.addActor(av);
                Image avImg = new Image(this.app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
                avImg.setSize(rowGroup.getHeight() * 0.7F, rowGroup.getHeight() * 0.7F);
                avImg.setPosition(rowGroup.getHeight() * 0.07F + rowGroup.getHeight() * 0.075F, rowGroup.getHeight() * 0.08F + rowGroup.getHeight() * 0.075F);
                rowGroup.addActor(avImg);
                String avatarUrl = friend.optString("avatar");
                avImg.setName(avatarUrl);
                // A cached avatar is used at once. Otherwise, for a non-empty URL, it is loaded
                // remotely into avImg.
                if (this.app.getAvatarCache().hasAvatar(avatarUrl, true)) {
                    avImg.setDrawable(this.app.getAvatarCache().getAvatar(avatarUrl, true).getDrawable());
                }

                if (!avatarUrl.isEmpty() && !this.app.getAvatarCache().hasAvatar(avatarUrl, true)) {
                    (new RemoteImageLoader(avImg, true, false)).loadImage(avatarUrl);
                }

                Label nameLabel = new Label(data.optJSONObject("user").optString("name"), this.app.getAppController().getWhiteStyle());
                nameLabel.setFontScale(this.app.getTextStyles().fontScale * 0.2F);
                nameLabel.setHeight(rowGroup.getHeight() * 0.65F);
                nameLabel.setPosition(avImg.getRight() + rowGroup.getHeight() * 0.07F, rowGroup.getHeight() * 0.05F);
                rowGroup.addActor(nameLabel);
                TextureRegionDrawable addDrawable2 = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red"));
                TextureRegionDrawable addDrawable = new TextureRegionDrawable(this.app.getAppController().getUiAtlas().findRegion("game_button_add_red_press"));
                final Image addImg = new Image(addDrawable2);
                addImg.setSize(rowGroup.getHeight() * 0.8F, rowGroup.getHeight() * 0.8F);
                addImg.setPosition(rowGroup.getWidth() - addImg.getWidth() * 1.1F, rowGroup.getHeight() * 0.1F);
                rowGroup.addActor(addImg);
                // This capture listener only swaps between the pressed and normal button images.
                rowGroup.addCaptureListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        addImg.setDrawable(addDrawable);
                        return true;
                    }

                    @Override
                    public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                        addImg.setDrawable(addDrawable2);
                    }
                });
                rowGroup.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        addImg.setDrawable(new TextureRegionDrawable(TableScreen.this.app.getAppController().getUiAtlas().findRegion("game_button_red_check")));
                        // Disabling touch after the first click means each row sends at most one
                        // invite.
                        rowGroup.setTouchable(Touchable.disabled);

                        try {
                            JSONObject invc = new JSONObject();
                            invc.put("user_id", friendId);
                            TableScreen.this.app.getConnection().sendMessage("invite_to_game", invc);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                    }
                });
                rowGroup.setName("" + friendId);
                this.friendsTable.add(rowGroup);
                this.friendsTable.row();
            }
        }
    }


    void playSpecialCard() {
        if (this.controller.isDefending && this.controller.table.cardCount > 0) {
            // Any earlier "sw" card is removed first, so at most one is ever on the table.
            this.controller.table.removeCard("sw", false);
            if (this.controller.allStacksEmpty() && this.controller.table.cardCount < 4) {
                boolean handled = false;
                // This compares everything after the first character of the trump code and of the
                // first table card's code.
                if (this.controller.table.cardCount == 3 && this.gameState.attackIndex > 0 && this.gameState.trumpSuit.substring(1).equals(this.controller.table.cards.get(0).title.substring(1))) {
                    handled = true;
                }

                if (!handled && this.controller.stackSizes[this.controller.selectedCount] == 9) {
                    // Lay the card into a new slot with a small random offset and tilt
                    SeatSlot cardSlot = this.controller.table.addCard("sw", "", false);
                    // nextInt(51) / 10 gives 0.0 to 5.0. marginLeft therefore spans -2 to -7, and
                    // marginRight and marginTop span 2 to 7; the horizontal ones are scaled by
                    // screen width / 480. At a width of 960 and a draw of 30, marginLeft = (-2 -
                    // 3) * 2 = -10.
                    cardSlot.marginLeft = (-2.0F - (float)this.random.nextInt(51) / 10.0F) * (this.app.getAppController().getScreenWidth() / 480.0F);
                    cardSlot.marginRight = ((float)this.random.nextInt(51) / 10.0F + 2.0F) * (this.app.getAppController().getScreenWidth() / 480.0F);
                    cardSlot.marginTop = (float)this.random.nextInt(51) / 10.0F + 2.0F;
                    this.cards[this.controller.deckSize].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    this.cards[this.controller.deckSize].highlight.setVisible(false);
                    this.cards[this.controller.deckSize].setScale(this.controller.overlapRatio);
                    // The card is centred in the slot at overlapRatio scale. marginLeft shifts x,
                    // marginRight is the y shift, and marginTop is then used as the rotation in
                    // degrees.
                    this.cards[this.controller.deckSize].setPosition((cardSlot.cardWidth - this.cards[this.controller.deckSize].getWidth() * this.controller.overlapRatio) * 0.5F + cardSlot.marginLeft, (cardSlot.cardHeight - this.cards[this.controller.deckSize].getHeight() * this.controller.overlapRatio) * 0.5F + cardSlot.marginRight);
                    this.cards[this.controller.deckSize].setRotation(cardSlot.marginTop);
                    cardSlot.addActor(this.cards[this.controller.deckSize]);
                }
            }
        }

    }


    void collectCards() {
        this.isAnimating = true;
        // Every wait is the last card's stagger plus two base delays. With selectedIndex 6,
        // stagger 0.1 and baseDelay 0.5 this is 0.5 + 1.0 = 1.5 s for isAnimating, and 1.5 + 2.5 =
        // 4.0 s for clearTask.
        this.app.stage.addAction(Actions.sequence(Actions.delay(this.cardStagger * (float)(this.gameState.selectedIndex - 1) + this.baseDelay * 2.0F), Actions.run(new Runnable() {
            @Override
            public void run() {
                TableScreen.this.isAnimating = false;
            }
        })));
        // Clearing drops any clearTask still pending from an earlier call, so only the latest one
        // fires. Tasks started with Timer.schedule run on libGDX's shared timer and are not
        // affected.
        this.actionTimer.clear();
        this.actionTimer.scheduleTask(this.clearTask, this.cardStagger * (float)(this.gameState.selectedIndex - 1) + this.baseDelay * 2.0F + 2.5F);
        float deckX = this.deckGroup.getX() + this.deckImage.getX();
        float deckY = this.deckGroup.getY() + this.deckImage.getY();
        int cardIdx = 0;

        // Cards are walked from last dealt to first. Each card's delay depends on idx, not on this
        // order, so idx 0 still starts first. The player's own cards use savedCards in the order
        // they come up in this walk.
        for(int idx = this.gameState.selectedIndex - 1; idx > -1; --idx) {
            int pid = this.gameState.json.optInt(idx);
            int pi = this.indexOfPlace(pid);
            String cardString;
            if (pid == this.controller.selectedCount) {
                int nextCardIdx = cardIdx + 1;
                cardString = this.gameState.savedCards[cardIdx];
                int index = this.indexOfCard(cardString);
                if (index != -1) {
                    this.cards[index].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                    this.cards[index].setScale(this.controller.smallScale);
                    this.cards[index].setOrigin(0.0F, 0.0F);
                    this.cards[index].setRotation(this.deckImage.getRotation());
                    this.cards[index].setPosition(this.cards[index].cardImage.getX() + deckX, this.cards[index].cardImage.getY() + deckY);
                    // The card is added last on the stage and would draw above everything. The
                    // panels below are then raised so the flying card passes beneath them.
                    this.app.stage.addActor(this.cards[index]);
                    this.actionPanel.setZIndex(1000);
                    if (this.app.getAppController().getGameSession().isVisible()) {
                        this.app.getAppController().getGameSession().setZIndex(1000);
                    }

                    if (this.overlay.isVisible()) {
                        this.overlay.setZIndex(1000);
                    }

                    if (this.app.stage.getRoot().findActor("achievements") != null) {
                        this.app.stage.getRoot().findActor("achievements").setZIndex(1000);
                    }

                    this.cards[index].addAction(Actions.sequence(Actions.delay(this.cardStagger * (float)idx, new DealCardAction(this, index, deckX, deckY, cardString, cardIdx))));
                }
                cardIdx = nextCardIdx;
            } else {
                Card card;
                // When attackIndex is 0, the last dealt card reuses the card found under
                // trumpSuit, if that card exists. Every other card dealt to another player is a
                // new blank Card.
                if (this.gameState.attackIndex == 0 && idx == this.gameState.selectedIndex - 1 && this.indexOfCard(this.gameState.trumpSuit) != -1) {
                    card = this.cards[this.indexOfCard(this.gameState.trumpSuit)];
                    card.setOrigin(0.0F, 0.0F);
                } else {
                    card = new Card("", this.controller);
                }

                card.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                card.setScale(this.controller.smallScale * card.getWidth() / this.deckImage.getWidth());
                card.setRotation(this.deckImage.getRotation());
                // Deck coordinates minus the place's position give the start point in the place's
                // local space.
                card.setPosition(deckX - this.places[pi].getX(), deckY - this.places[pi].getY());
                this.places[pi].addActor(card);
                card.addAction(Actions.delay(this.cardStagger * (float)idx, Actions.run(new CardDrawAnimation(this, card, pid, pi))));
            }
        }

        // This reset runs after all actions have been created, so the delays above still use the
        // old selectedIndex. A later call then has nothing to deal.
        this.gameState.json = null;
        this.gameState.selectedIndex = 0;
        this.gameState.cardCount = 0;
    }


    // Fans out an opponent's hand behind the given card once the delay has passed.
    void animateHandFan(Card firstCard, final int seatIdx, final int cardCount, float delay, float duration) {
        // clear() cancels any clearTask still pending, so only one run is ever scheduled, 2.5 s
        // after the latest call.
        actionTimer.clear();
        actionTimer.scheduleTask(clearTask, 2.5f);

        // The work runs as a stage action after the delay. Actors are therefore looked up when it
        // fires, not when this method is called.
        app.stage.addAction(Actions.delay(delay, Actions.run(new Runnable() {
            @Override
            public void run() {
            // Each seat's card actors are named by concatenating seat index and card index, for
            // example seat 1 card 3 is "13". This loop skips the last card, which is handled
            // separately below.
            for (int i = 0; i < cardCount - 1; i++) {
                if (app.stage.getRoot().findActor("" + seatIdx + "" + i) != null) {
                    Actor actor = app.stage.getRoot().findActor("" + seatIdx + "" + i);
                    actor.clearActions();
                    // The origin is still (0,0) only on an actor that has not been fanned yet.
                    // Such an actor gets a top-centre pivot and is shifted down by its height
                    // once, so repeated calls don't push it further down.
                    if (app.stage.getRoot().findActor("" + seatIdx + "" + i).getOriginX() == 0 && app.stage.getRoot().findActor("" + seatIdx + "" + i).getOriginY() == 0) {
                        app.stage.getRoot().findActor("" + seatIdx + "" + i).setOrigin(app.stage.getRoot().findActor("" + seatIdx + "" + i).getWidth() * 0.5f, app.stage.getRoot().findActor("" + seatIdx + "" + i).getHeight());
                        app.stage.getRoot().findActor("" + seatIdx + "" + i).setPosition(0, -app.stage.getRoot().findActor("" + seatIdx + "" + i).getHeight());
                    }
                    app.stage.getRoot().findActor("" + seatIdx + "" + i).setZIndex(i);
                    app.stage.getRoot().findActor("" + seatIdx + "" + i).setScale(controller.minOverlap);
                }
            }
            // The last card only has its stacking order set and is not moved. It keeps the highest
            // z-index so it draws over the rest of the fan.
            if (app.stage.getRoot().findActor("" + seatIdx + "" + (cardCount - 1)) != null) {
                app.stage.getRoot().findActor("" + seatIdx + "" + (cardCount - 1)).setZIndex(cardCount - 1);
            }
            // In cases 2 to 5 a missing actor makes findActor return null, so the chained call
            // throws. The catch below turns that into a resync.
            try {
                int offset = indexOfPlace(seatIdx);
                switch (cardCount) {
                    case 1: {
                        firstCard.addAction(Actions.rotateTo(0, duration));
                        break;
                    }
                    case 2: {
                        firstCard.addAction(Actions.rotateTo(0, duration));
                        app.stage.getRoot().findActor("" + seatIdx + "0").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "0").getWidth() * 0.5f, computeCardY(seatIdx, 1, 2) - app.stage.getRoot().findActor("" + seatIdx + "0").getHeight(), duration),
                                Actions.rotateTo(-25, duration))));
                        break;
                    }
                    case 3: {
                        firstCard.addAction(Actions.rotateTo(11, duration));
                        app.stage.getRoot().findActor("" + seatIdx + "0").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "0").getWidth() * 0.5f, computeCardY(seatIdx, 1, 3) - app.stage.getRoot().findActor("" + seatIdx + "0").getHeight(), duration),
                                Actions.rotateTo(-25, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "1").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "1").getWidth() * 0.5f, computeCardY(seatIdx, 2, 3) - app.stage.getRoot().findActor("" + seatIdx + "1").getHeight(), duration),
                                Actions.rotateTo(-7, duration))));
                        break;
                    }
                    case 4: {
                        firstCard.addAction(Actions.rotateTo(13, duration));
                        app.stage.getRoot().findActor("" + seatIdx + "0").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "0").getWidth() * 0.5f, computeCardY(seatIdx, 1, 4) - app.stage.getRoot().findActor("" + seatIdx + "0").getHeight(), duration),
                                Actions.rotateTo(-25, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "1").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "1").getWidth() * 0.5f, computeCardY(seatIdx, 2, 4) - app.stage.getRoot().findActor("" + seatIdx + "1").getHeight(), duration),
                                Actions.rotateTo(-12, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "2").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "2").getWidth() * 0.5f, computeCardY(seatIdx, 3, 4) - app.stage.getRoot().findActor("" + seatIdx + "2").getHeight(), duration),
                                Actions.rotateTo(0, duration))));
                        break;
                    }
                    case 5: {
                        // Five cards step 10 degrees apart: -25, -15, -5, 5, with firstCard at 15.
                        firstCard.addAction(Actions.rotateTo(15, duration));
                        app.stage.getRoot().findActor("" + seatIdx + "0").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "0").getWidth() * 0.5f, computeCardY(seatIdx, 1, 5) - app.stage.getRoot().findActor("" + seatIdx + "0").getHeight(), duration),
                                Actions.rotateTo(-25, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "1").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "1").getWidth() * 0.5f, computeCardY(seatIdx, 2, 5) - app.stage.getRoot().findActor("" + seatIdx + "1").getHeight(), duration),
                                Actions.rotateTo(-15, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "2").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "2").getWidth() * 0.5f, computeCardY(seatIdx, 3, 5) - app.stage.getRoot().findActor("" + seatIdx + "2").getHeight(), duration),
                                Actions.rotateTo(-5, duration))));
                        app.stage.getRoot().findActor("" + seatIdx + "3").addAction(Actions.sequence(Actions.parallel(
                                Actions.moveTo(places[offset].getWidth() * 0.5f - app.stage.getRoot().findActor("" + seatIdx + "3").getWidth() * 0.5f, computeCardY(seatIdx, 4, 5) - app.stage.getRoot().findActor("" + seatIdx + "3").getHeight(), duration),
                                Actions.rotateTo(5, duration))));
                        break;
                    }
                    case 6: {
                        firstCard.addAction(Actions.rotateTo(25, duration));

                        for (int h = 0; h < cardCount - 1; h++) {
                            Group grp = app.stage.getRoot().findActor("" + seatIdx + "" + h);
                            if (grp != null) {
                                grp.addAction(Actions.sequence(Actions.parallel(

                                        Actions.moveTo(places[offset].getWidth() * 0.5f - grp.getWidth() * 0.5f, computeCardY(seatIdx, h + 1, cardCount) - grp.getHeight(), duration),
                                        Actions.rotateTo((h * 50f / (cardCount - 1)) + (-1 * 25F), duration))
                                ));
                            }
                        }
                        break;
                    }

                    // From seven cards up, the Y positions use the seat's count from gameState as
                    // the total instead of cardCount. The angles still use cardCount. The loop
                    // only runs for cardCount >= 2, so the division by cardCount - 1 never hits
                    // zero.
                    default: {

                        firstCard.addAction(Actions.rotateTo(25, duration));

                        for (int h = 0; h < cardCount - 1; h++) {
                            Group grp = app.stage.getRoot().findActor("" + seatIdx + "" + h);
                            if (grp != null) {
                                grp.addAction(Actions.sequence(Actions.parallel(

                                        Actions.moveTo(places[offset].getWidth() * 0.5f - grp.getWidth() * 0.5f, computeCardY(seatIdx, h + 1, gameState.counts[seatIdx]) - grp.getHeight(), duration),
                                        Actions.rotateTo((h * 50f / (cardCount - 1)) + (-1 * 25F), duration))
                                ));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Card actors are out of sync: ask the server for the table and hands again
                if (controller.state == GameController.GAME_STATE.START) {
                    app.getConnection().sendCommand("get_table");
                    // isRefreshing is raised before "get_hands" is sent, so it is already set when
                    // the hands reply arrives.
                    isRefreshing  = true;
                    app.getConnection().sendCommand("get_hands");
                }
            }
            }
        })));
    }


    /**
     * Returns a Y inside the seat's place as a fraction of its height, plus a constant lift of
     * baseHeight * 0.2 * minOverlap. total must be positive.
     */
    float computeCardY(int seat, int index, int total) {
        int place = indexOfPlace(seat);
        float baseY;

        // The branch test uses integer half (total / 2) and the formulas use float half (total /
        // 2f). For total 4: index 1 gives 0.55 - 0.15 * 1 / 2 = 0.475, index 3 gives 0.45 + 1 *
        // 0.1 / 2 = 0.5. For total 5, index 2 goes to the second branch with (2 - 2.5), giving
        // 0.45 - 0.02 = 0.43.
        if (index < total / 2) {
            baseY = (0.55f + index * (-0.15f) / (total / 2f)) * places[place].getHeight()
                    + controller.baseHeight * 0.2f * controller.minOverlap;
        } else {
            baseY = (0.45f + (index - total / 2f) * (0.100000024f) / (total / 2f)) * places[place].getHeight()
                    + controller.baseHeight * 0.2f * controller.minOverlap;
        }
        return baseY;
    }


    // Compares the card actors on screen with the hand state and requests a resync when they differ.
    void verifyTable() {
        // This is skipped while anything is animating, dealing or busy, since actors are
        // legitimately out of place then. It is also skipped once hide() has nulled controller and
        // gameState.
        if (controller != null && gameState != null && !isAnimating && !dealing && !busy) {
            if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                boolean req = false;

                for (int i = 0; i < controller.playerCount; i++) {
                    // selectedCount is the own seat, whose cards are checked through the cards
                    // array below instead.
                    if (i != controller.selectedCount) {
                        int offset = indexOfPlace(i);
                        for (int card = 0; card < gameState.counts[i]; card++) {
                            // A card counts as present if it is under its place or directly on the
                            // stage root, where it sits while moving.
                            if (places[offset].findActor("" + i + "" + card) == null && app.stage.getRoot().findActor("" + i + "" + card) == null) {
                                req = true;
                            }
                        }
                        for (int c = 0; c < places[offset].getChildren().size; c++) {
                            Actor g = places[offset].getChildren().get(c);
                            String s = g.getName();
                            if (s != null) {
                                try {
                                    // The seat is matched by the first character only, so this
                                    // check relies on seat indexes 0 to 9. Any actor whose card
                                    // index is at or above the seat's count is an extra card.
                                    if ((i + "").equals(s.substring(0, 1))) {
                                        if (Integer.parseInt(s.substring(1, s.length())) > gameState.counts[i] - 1) {
                                            req = true;
                                        }
                                    }
                                } catch (IndexOutOfBoundsException exm) {
                                    exm.printStackTrace();
                                }
                            }
                        }
                    }
                }
                int countActor = 0, countTable = 0;
                for (int i = 0; i < controller.deckSize; ++i) {
                    // state 1 marks a card in the own hand, which must be a direct child of the
                    // stage root. state 2 marks a card on the table. cards must hold at least
                    // deckSize entries.
                    if (cards[i].state == 1) {
                        ++countActor;
                        if (!app.stage.getRoot().equals(cards[i].getParent())) {
                            req = true;
                        }
                    } else if (cards[i].state == 2) {
                        ++countTable;

                    }
                }
                // The own hand count, the number of hand actors and turnIndex must all agree. A
                // card being held or selected suspends this check.
                if ((gameState.counts[controller.selectedCount] != countActor || gameState.counts[controller.selectedCount] != gameState.turnIndex || countActor != gameState.turnIndex) && selectedCard == null) {
                    req = true;
                }
                // The table is requested on its own here. It can be sent together with the
                // "get_hands" request below in the same pass.
                if (controller.table.cardCount != countTable) {
                    if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                        app.getConnection().sendCommand("get_table");
                    }
                }
                if (req==true) {
                    if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                        isRefreshing = true;
                        app.getConnection().sendCommand("get_hands");
                    }
                }
            }
        }
    }



    @Override
    public void hide() {
        // Queued requests are dropped and timers stopped before listeners are detached, so nothing
        // scheduled earlier fires into a hidden screen.
        app.getConnection().incomingMessages.clear();
        if (pauseTimer != null) pauseTimer.clear();
        if (actionTimer != null) actionTimer.clear();

        // Every server message handler registered for this screen is detached, so replies arriving
        // after hide() are not dispatched here.
        app.getConnection().setLocalHandler("game", null);
        app.getConnection().setLocalHandler("features", null);
        app.getConnection().setLocalHandler("cp", null);
        app.getConnection().setLocalHandler("player_swap_request", null);
        app.getConnection().setLocalHandler("p", null);

        app.getConnection().setLocalHandler("game_ready", null);
        app.getConnection().setLocalHandler("ready_timeout", null);
        app.getConnection().setLocalHandler("btn_ready_on", null);
        app.getConnection().setLocalHandler("btn_ready_off", null);
        app.getConnection().setLocalHandler("ready_on", null);
        app.getConnection().setLocalHandler("ready_off", null);
        app.getConnection().setLocalHandler("game_start", null);
        app.getConnection().setLocalHandler("player_pos", null);
        app.getConnection().setLocalHandler("chs", null);
        app.getConnection().setLocalHandler("user_info", null);

        app.getConnection().setLocalHandler("hand", null);
        app.getConnection().setLocalHandler("order", null);
        app.getConnection().setLocalHandler("turn", null);
        app.getConnection().setLocalHandler("mode", null);
        app.getConnection().setLocalHandler("end_turn", null);
        app.getConnection().setLocalHandler("t", null);
        app.getConnection().setLocalHandler("f", null);
        app.getConnection().setLocalHandler("s", null);
        app.getConnection().setLocalHandler("rt", null);
        app.getConnection().setLocalHandler("rf", null);
        app.getConnection().setLocalHandler("rs", null);
        app.getConnection().setLocalHandler("b", null);
        app.getConnection().setLocalHandler("rb", null);
        app.getConnection().setLocalHandler("rct", null);
        app.getConnection().setLocalHandler("rcb", null);
        app.getConnection().setLocalHandler("hl", null);
        app.getConnection().setLocalHandler("discard", null);
        app.getConnection().setHandler("smile", null);
        app.getConnection().setLocalHandler("surrender", null);
        app.getConnection().setLocalHandler("draw", null);
        app.getConnection().setLocalHandler("win", null);
        app.getConnection().setLocalHandler("game_over", null);
        app.getConnection().setLocalHandler("game_reset", null);
        app.getConnection().setLocalHandler("game_status", null);
        app.getConnection().setLocalHandler("p_off", null);
        app.getConnection().setLocalHandler("p_on", null);
        app.getConnection().setLocalHandler("table", null);
        app.getConnection().setLocalHandler("hands", null);
        app.getConnection().setLocalHandler("not_enough_coins", null);
        app.getConnection().setLocalHandler("game_public", null);
        app.getConnection().setLocalHandler("tour_win", null);
        app.getConnection().setLocalHandler("tour_game_start", null);
        app.getConnection().setLocalHandler("tour_start_timer", null);
        app.getConnection().setLocalHandler("tour_score", null);
        app.getConnection().setLocalHandler("tour_game_stop", null);

        if (overlayGroup2 != null) {
            overlayGroup2.remove();
            overlayGroup2 = null;
            playerGroup = null;
        }

        if (app.stage != null) {
            // Backwards, because each remove shifts the later actors down by one.
            for (int i = app.stage.getActors().size - 1; i >= 0; i--) {
                app.stage.getActors().items[i].remove();
            }
            // After dispose the stage cannot be reused and must be created again before the table
            // is shown.
            app.stage.dispose();
        }
        controller = null;
        gameState = null;
        app.getMenuHandler().lockPortraitOrientation();
        hideMenu();
        gameId = 0;
        // Throwable is caught so a failure while releasing assets does not stop the field reset
        // below.
        try {
            this.finalize();
            System.gc();
        } catch (Throwable th) {
            th.printStackTrace();
        }

        // Fields go back to their initializer values so the next game on this instance starts like
        // a fresh screen.
        shortDelay = 0.2f;
        baseDelay = 0.5f;
        longDelay = 1.2f;
        moveDelay = 0.3f;
        fadeDuration = 0.3f;
        cardMoveDuration = 0.3f;
        dealDuration = 0.3f;
        animDuration = 0.6f;
        flipDuration = 1.5f;
        dealDelay = 3f;
        draggedKey = "";
        selectedCard = null;
        selectedIndex = 0;
        animating = false;
        lastTapTime = 0;
        dealCount = 0;
        gameId = 0;
        activeSeat = 1;
        dealing = false;
        bottomMargin = 0.14f;
        isRefreshing = false;
        shirtSelected = false;
        cardBackStyle = "shirt_classic";
    }


    int countLevelledPlayers() {
        int count = 0;

        // optInt yields 0 for a missing "lvl", so such opponents and null entries are not counted.
        for (JSONObject opponentInfo : controller.cardInfoByOther.values()) {
            if (opponentInfo != null && opponentInfo.optInt("lvl") > 0) {
                count++;
            }
        }

        return count;
    }


    void buildDeck() {
        {
            deckGroup = new Group();
            attackLabel = new ScaledLabel("" + controller.deckSize, app.getAppController().getWhiteStyle(), 0.25f, Touchable.disabled, controller.baseWidth * controller.smallScale, 0.035f * app.getAppController().getScreenHeight(), Align.left, 0.01f * app.getAppController().getScreenWidth(), 0f);
            Card c = new Card("", controller);
            c.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
            deckImage = new Image(c.cardImage.getDrawable());
            deckImage.setSize(c.cardImage.getWidth(), (c.cardImage.getHeight()));
            deckImage.setScale(controller.smallScale);
            deckImage.setRotation(-controller.cardGapX);
            deckGroup.setHeight(attackLabel.getHeight() + deckImage.getHeight());
            deckGroup.setWidth(attackLabel.getMinWidth() * 1.2f);
            float py = app.getAppController().getScreenHeight() * 0.5f;
            deckGroup.setPosition(0, py);
            // The scaled deck image ends exactly at the group's left edge. The count label sits at
            // 90% of the scaled image height.
            deckImage.setPosition(-deckImage.getWidth() * controller.smallScale, 0);
            attackLabel.setY(deckImage.getHeight() * 0.9f * controller.smallScale);
            deckGroup.addActor(attackLabel);
            deckGroup.addActor(deckImage);
            deckGroup.setName("deckGroup");
            // The group starts at x = 0, so this is the group's width. It is the horizontal space
            // taken by the deck.
            cardSpacing = deckGroup.getRight();

            app.stage.addActor(deckGroup);

            // Invisible strip below the deck: tapping its right edge cycles the sort mode of the own hand
            overlayGroup = new Group();
            // The strip's height spans from the hand's offset up to the deck, and its bottom is
            // placed 1.2 heights below the deck.
            overlayGroup.setSize(50, deckGroup.getY()-cardsOffsetY);
            overlayGroup.setPosition(0, deckGroup.getY() - overlayGroup.getHeight() * 1.2f);
            overlayGroup.addListener(new InputListener() {
                @Override
                public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {

                    // Returning true claims the touch. Without it, touchUp would never be
                    // delivered to this listener.
                    return true;
                }

                @Override
                public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                    try {
                        if (gameState.counts[controller.selectedCount] > 0) {
                            // This uses the raw screen X from Gdx.input, not the listener's local
                            // x. Only a release within 100 px of the screen's right edge changes
                            // the order, and never while cards animate.
                            if (Gdx.input.getX() > app.getAppController().getScreenWidth() - 100 && !isAnimating) {

                                // The taps cycle through four orders: original, reversed, sorted,
                                // sorted reversed, then back to original via syncShownCards.
                                if (gameState.sorted == false && gameState.reversed == false) {
                                    gameState.reverseShown();
                                    gameState.reversed = true;
                                } else
                                if (gameState.sorted == false && gameState.reversed == true) {
                                    gameState.sortShown();
                                    gameState.reversed = false;
                                    gameState.sorted = true;
                                } else
                                if (gameState.sorted == true && gameState.reversed == false) {
                                    gameState.reverseShown();
                                    gameState.reversed = true;
                                    gameState.sorted = true;
                                } else {
                                    gameState.syncShownCards();
                                    gameState.reversed = false;
                                    gameState.sorted = false;
                                }
                                // Shown cards get consecutive z-indexes starting at 27 in shown
                                // order, so later cards draw over earlier ones. The action panel
                                // then goes just above the last card.
                                int index = 27;
                                for (int q = 0; q < gameState.counts[controller.selectedCount]; q++) {
                                    cards[indexOfCard(gameState.shownCards[q])].setZIndex(index);
                                    index++;
                                }
                                for (int k=0; k<gameState.counts[controller.selectedCount]; k++) {
                                    // Rescheduling inside the loop leaves a single clearTask
                                    // pending, 2.5 s after the last card's move starts.
                                    actionTimer.clear();
                                    actionTimer.scheduleTask(clearTask, 2.5f);

                                    Actor card = cards[indexOfCard(gameState.shownCards[k])];
                                    card.addAction(Actions.parallel(
                                            Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - k, gameState.counts[controller.selectedCount]), 0.3f),
                                            Actions.moveTo(getCardX(k, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth()), getCardY(k, gameState.counts[controller.selectedCount], app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight()), 0.3f)));

                                }
                                actionPanel.setZIndex(index);
                                // The new order is saved so it is restored next time. reversed is
                                // stored as "turnSort" and sorted as "valueSort".
                                app.getAppController().getPreferences().putBoolean("turnSort", gameState.reversed);
                                app.getAppController().getPreferences().putBoolean("valueSort", gameState.sorted);
                                app.getAppController().getPreferences().flush();

                            }
                        }
                    }
                    catch (Exception e) {

                    }
                }

                @Override
                public void touchDragged(InputEvent event, float x, float y, int pointer) {
                }
            });
            app.stage.addActor(overlayGroup);
        }
    }


	void buildTableInfo()
	{
		handGroup = new Group();
		Image dollarIcon =new Image(app.getAppController().getUiAtlas().findRegion("dollar")); 
		dollarIcon.setSize(0.07f*app.getAppController().getBaseSize(),0.05965517f*app.getAppController().getBaseSize());
		handGroup.setSize(0.3f*app.getAppController().getBaseSize()+dollarIcon.getWidth(),dollarIcon.getHeight());
		// The group is pinned to the top-right corner, with a gap of one tenth of its height above
		// it.
		handGroup.setPosition(app.getAppController().getScreenWidth()-handGroup.getWidth(), app.getAppController().getScreenHeight()-handGroup.getHeight()*1.1f);
		dollarIcon.setPosition(handGroup.getWidth()-dollarIcon.getWidth(), 0);
		handGroup.addActor(dollarIcon);
		// handGroup is still laid out when hidden, because discardGroup2 is stacked beneath it
		// using its y.
		if (controller.isTournament)handGroup.setVisible(false);
		ScaledLabel betLabel = new ScaledLabel(app.formatCompactNumber(controller.endTime), app.getAppController().getWhiteStyle(), 0.25f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), dollarIcon.getHeight(), Align.right, dollarIcon.getX()-0.3f*app.getAppController().getBaseSize(),dollarIcon.getY());
		handGroup.addActor(betLabel);
		app.stage.addActor(handGroup);
		
		discardGroup2 = new Group();
		Image starIcon =new Image(app.getAppController().getUiAtlas().findRegion("star")); 
		starIcon.setSize(dollarIcon.getWidth()*0.8f,dollarIcon.getHeight()*0.8f);
		discardGroup2.setSize(dollarIcon.getWidth()+0.3f*app.getAppController().getBaseSize(),starIcon.getHeight());
		discardGroup2.setPosition(app.getAppController().getScreenWidth()-discardGroup2.getWidth(), handGroup.getY()-starIcon.getHeight()*1.1f);
		starIcon.setPosition(discardGroup2.getWidth()-starIcon.getWidth()*1.1f, 0);
		discardGroup2.addActor(starIcon);
		bonusLabel = new ScaledLabel("+50%", app.getAppController().getWhiteStyle(), 0.15f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), starIcon.getHeight(), Align.right, starIcon.getX()-0.3f*app.getAppController().getBaseSize(),starIcon.getY());
		discardGroup2.addActor(bonusLabel);
		discardGroup2.setVisible(false);
		app.stage.addActor(discardGroup2);
		
		if (controller.isTournament) {
			ScaledLabel infoLabel = new ScaledLabel("", app.getAppController().getWhiteStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.bottom, (app.getAppController().getScreenWidth()-0.3f*app.getAppController().getBaseSize())*0.5f,app.getAppController().getScreenHeight()-0.06f*app.getAppController().getBaseSize());
			infoButton=infoLabel; 
			// Round codes: -2 is the third-place game, 0 the final, 1 the semifinal. Any higher n
			// shows "1/2^n", so 2 gives "1/4" and 3 gives "1/8". Other negative values leave the
			// text empty.
			if(controller.tournamentRound==-2)infoLabel.setText(app.getTexts().translate("3d place game"));
			else if(controller.tournamentRound==0)infoLabel.setText(app.getTexts().translate("Final"));
			else if(controller.tournamentRound==1)infoLabel.setText(app.getTexts().translate("Semifinal"));
			else if(controller.tournamentRound>0)infoLabel.setText("1/"+(int)Math.pow(2,controller.tournamentRound));
			else infoLabel.setText("");
			// The win-target suffix is added only to a non-empty round title, using the singular
			// word only when winsNeeded is exactly 1.
			if(!infoButton.getText().toString().isEmpty())infoButton.setText(infoButton.getText()+" ("+app.getTexts().translate("up to")+" "+controller.winsNeeded+" "+(controller.winsNeeded == 1?app.getTexts().translate("t_win"):app.getTexts().translate("t_wins"))+")");
			app.stage.addActor(infoButton);	
			scoreLabel = new ScaledLabel((" " + 0 + " : " + 0 +" "), app.getAppController().getWhiteStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.bottom, (app.getAppController().getScreenWidth()-0.3f*app.getAppController().getBaseSize())*0.5f,app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(scoreLabel);
			// The label is added first, then shrunk to its preferred width and recentered. The two
			// name labels take their x from scoreLabel's x and right edge, so they must be created
			// after this step.
			scoreLabel.setWidth(scoreLabel.getPrefWidth());
			scoreLabel.setX((app.getAppController().getScreenWidth()-scoreLabel.getWidth())*0.5f);
			firstPlayerLabel = new ScaledLabel("name1", app.getAppController().getWhiteStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.right, scoreLabel.getX()-0.3f*app.getAppController().getBaseSize(),app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(firstPlayerLabel);
			exitButton = new ScaledLabel("name2", app.getAppController().getWhiteStyle(), 0.14f,Touchable.disabled, 0.3f*app.getAppController().getBaseSize(), 0.04f*app.getAppController().getBaseSize(), Align.left, scoreLabel.getRight(),app.getAppController().getScreenHeight()-0.1f*app.getAppController().getBaseSize());
			app.stage.addActor(exitButton);
			scoreLabel.setVisible(false);
			firstPlayerLabel.setVisible(false);
			exitButton.setVisible(false);

		}
		
		float space = app.getAppController().getBaseSize()*0.005f;
		handGroup2 = new Group();
		handGroup2.setSize(0.3f*app.getAppController().getBaseSize()+space*3, 0.08f*app.getAppController().getBaseSize());
		float leftMargin = 0;
		Image i = new Image(app.getAppController().getUiAtlas().findRegion(controller.isDefending?"game_icon_perevodnoi_durak":"game_icon_podkidnoi_durak"));
		// The width is a quarter of 0.3*base and the height is scaled by the same factor to keep
		// the region's aspect ratio.
		i.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, i.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/i.getWidth());
		// The group holds four icon slots of 0.075*base each, separated by space, with slot n at
		// n*(0.075*base+space). With base 1000: space 5, slots at 0, 80, 160, 240, group width
		// 315. Tournaments drop j and l, so i and k shift right to keep the row right-aligned, and
		// the fast icon takes slot 3.
		i.setPosition(controller.isTournament?(controller.isFast?(0.3f*app.getAppController().getBaseSize()*0.25f+space):(0.3f*app.getAppController().getBaseSize()*0.5f+space*2)):leftMargin, handGroup2.getHeight()-i.getHeight());
		i.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				app.getMenuHandler().requestAvatar(app.getTexts().translate(controller.isDefending?"Transfer":"Passing") ,false);
				return true;
			}
		});
		handGroup2.addActor(i);
		Image j = new Image(app.getAppController().getUiAtlas().findRegion(controller.isMyTurn?"game_icon_podkidivanie_po_sosednim":"game_icon_podkidivanie_ot_vseh"));
		j.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, j.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/j.getWidth());
		j.setPosition(0.3f*app.getAppController().getBaseSize()*0.25f+space, handGroup2.getHeight()-j.getHeight());
		j.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().requestAvatar(app.getTexts().translate("Type")+" "+app.getTexts().translate(controller.isMyTurn?"Neighbors":"All"),false);
				return true;
			}
		});
		if(!controller.isTournament)handGroup2.addActor(j);
		Image k = new Image(app.getAppController().getUiAtlas().findRegion(controller.isAttacking?"game_icon_bandit":"game_icon_chestnaia_igra"));
		k.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, k.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/k.getWidth());
		k.setPosition(controller.isTournament&&!controller.isFast?0.3f*app.getAppController().getBaseSize()*0.75f+space*3:0.3f*app.getAppController().getBaseSize()*0.5f+space*2, handGroup2.getHeight()-k.getHeight());
		k.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().requestAvatar(app.getTexts().translate(controller.isAttacking?"WithSharpers":"Honest"),false);
				return true;
			}
		});
		handGroup2.addActor(k);
		Image l = new Image(app.getAppController().getUiAtlas().findRegion(controller.isReady?"game_icon_nichya_on":"game_icon_nichya_off"));
		l.setSize(0.3f*app.getAppController().getBaseSize()*0.25f, k.getHeight()*0.25f*(0.3f*app.getAppController().getBaseSize())/k.getWidth());
		l.setPosition(0.3f*app.getAppController().getBaseSize()*0.75f+space*3, handGroup2.getHeight()-l.getHeight());
		l.addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				app.getMenuHandler().requestAvatar(app.getTexts().translate(controller.isReady?"Draw on":"Draw off"),false);
				return true;
			}
		});
		if(!controller.isTournament)handGroup2.addActor(l);
		// avatarImage exists only in fast games, so every use below is guarded by isFast.
		if(controller.isFast){
			avatarImage = new Image(app.getAppController().getUiAtlas().findRegion("game_icon_speed_fast")); 
			avatarImage.setSize(handGroup2.getWidth()*0.25f, avatarImage.getHeight()*0.25f*(handGroup2.getWidth())/avatarImage.getWidth());
			avatarImage.addCaptureListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					app.getMenuHandler().requestAvatar(app.getTexts().translate("Fast") ,false);
					return true;
				}
			});
		}
		if(app.getMenuHandler().isOnline()){
			handGroup2.setPosition((app.getAppController().getScreenWidth()*0.99f-handGroup2.getWidth()), discardGroup2.getY()-handGroup2.getHeight());
			if (controller.isFast){
				avatarImage.setPosition(handGroup2.getRight()-avatarImage.getWidth(), handGroup2.getY()-avatarImage.getHeight());
				app.stage.addActor(avatarImage);}
		} else { 
			// In the narrow layout the row is centered near the top; in fast games it shifts left
			// by half the fast icon, so the row and the icon together stay centered.
			handGroup2.setPosition(((app.getAppController().getScreenWidth()-handGroup2.getWidth())*0.5f), app.getAppController().getScreenHeight()-handGroup2.getHeight()*1.3f);
			if (controller.isFast){
				handGroup2.setX(((app.getAppController().getScreenWidth()-handGroup2.getWidth())*0.5f)-avatarImage.getWidth()*0.5f);
				avatarImage.setPosition(handGroup2.getRight()+space, handGroup2.getY());
				app.stage.addActor(avatarImage);}
		}
		
		// This overrides the layout chosen above. avatarImage was already added to the stage
		// there, and addActor moves it into handGroup2, so its position here is local to the
		// group.
		if (controller.isTournament){
			// scoreLabel is always set in tournaments, and in the wide layout the row is placed
			// just below the score line instead of the screen top.
			handGroup2.setPosition(app.getAppController().getScreenWidth()*0.99f-handGroup2.getWidth(), ((scoreLabel!=null&&app.getMenuHandler().isOnline())?scoreLabel.getY():app.getAppController().getScreenHeight())-handGroup2.getHeight()*1.1f);
			if (controller.isFast){
				avatarImage.setPosition(0.3f*app.getAppController().getBaseSize()*0.75f+space*3, k.getY());
				handGroup2.addActor(avatarImage);}
		}
		
		if(controller.isAttacking){
			// Spans 96% of the screen width, centered with a 2% margin on each side, directly
			// above actionPanel. actionPanel must exist before this method runs.
			rightSeat = new ScaledLabel(app.getTexts().translate("GameCh"), app.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled, 0.96f*app.getAppController().getScreenWidth(), 0.1f*app.getAppController().getBaseSize(), Align.center, (app.getAppController().getScreenWidth()-0.96f*app.getAppController().getScreenWidth())*0.5f,actionPanel.getHeight());
			rightSeat.setWrap(true); 
			rightSeat.setTouchable(Touchable.disabled);
			app.stage.addActor(rightSeat);
		}
		
		if(controller.isPrivate){
			attackGroup = new Group();
			attackGroup.setBounds((app.getAppController().getScreenWidth()-0.7f*app.getAppController().getBaseSize())*0.5f, actionPanel.getHeight()+0.12f*app.getAppController().getBaseSize(), 0.7f*app.getAppController().getBaseSize(), 0.08f*app.getAppController().getBaseSize());
			passwordLabel = new ScaledLabel(app.getTexts().translate("Password")+" "+(this.controller.lastSuffix), app.getAppController().getWhiteStyle(), 0.15f, Touchable.disabled, 0.35f*app.getAppController().getBaseSize(), 0.08f*app.getAppController().getBaseSize(), Align.left, 0, 0);
			passwordLabel.setTouchable(Touchable.disabled);
			attackGroup.addActor(passwordLabel);
			Label label = new Label(app.getTexts().translate("Open"),app.getAppController().getWhiteStyle());
			chatBox= new InfoPanel(0.35f*app.getAppController().getBaseSize(), 0.35f*app.getAppController().getBaseSize()*0.2837838f, 0.35f*app.getAppController().getBaseSize(),0, RSTCompositeButton.BUTTON_TYPE.OPEN, app.getAppController().getUiAtlas(), label);
			// A capture listener handles taps that land on the button's child label before the
			// label sees them.
			chatBox.addCaptureListener(new InputListener() {
				@Override
				public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
					chatBox.label.setColor(Color.GRAY); 
					chatBox.press();
					return true;
				}
				@Override
				public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
					chatBox.label.setColor(Color.WHITE); 
					chatBox.release();
					// The publish command is sent on release, after the pressed look is restored.
					app.getConnection().sendCommand("game_publish");
				}
			});
			attackGroup.addActor(chatBox);
			app.stage.addActor(attackGroup);
		}
		
		app.stage.addActor(handGroup2);
		// Tournament tables get no invite button.
		if (controller.isTournament) return;
		buildInviteButton();
	}


	void buildInviteButton()
	{
		
		Label label = new Label(app.getTexts().translate("Invite friends"),app.getAppController().getWhiteStyle());
		atlasCache= new InfoPanel(0.7f*app.getAppController().getBaseSize(),0.099661015f*app.getAppController().getBaseSize(),0.5f*app.getAppController().getScreenWidth()-0.35f*app.getAppController().getBaseSize(),actionPanel.getHeight()+0.25f*app.getAppController().getBaseSize(), RSTCompositeButton.BUTTON_TYPE.INVITE, app.getAppController().getUiAtlas(),label);
		app.stage.addActor(atlasCache);
		// This listener only drives the pressed look. touchDown returns true so the matching
		// touchUp arrives, and the action itself is in the ClickListener below.
		atlasCache.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x,
											 float y, int pointer, int button) {
				atlasCache.label.setColor(Color.GRAY); 
				atlasCache.press();
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x,
											 float y, int pointer, int button) {
				atlasCache.label.setColor(Color.WHITE); 
				atlasCache.release();
			}
		});

		atlasCache.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event,
											float x, float y) {

				// The invite overlay is built once on the first click and kept; later clicks only
				// make it visible again, so nothing below this branch runs twice.
				if (overlayGroup2!=null){
					overlayGroup2.setVisible(true);
				} else {
					overlayGroup2 = new Group();
					overlayGroup2.setSize(app.getAppController().getScreenWidth(),app.getAppController().getScreenHeight());

					playerGroup = new Group();


					
					overlayGroup2.setName("inviteGroup");
					final Image overlayImage =new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie")); 
					overlayImage.setSize(app.getAppController().getBaseSize()*0.9f,(app.getAppController().getBaseSize()*0.9f)*overlayImage.getHeight()/overlayImage.getWidth());
					float ratio=1;
					// This caps the image height at 0.98*base minus half the action panel height,
					// and the same ratio scales the width to keep the aspect. Example: base 1000,
					// panel 100, image 900x1000 gives cap 930, ratio 0.93, final size 837x930.
					if(overlayImage.getHeight()>app.getAppController().getBaseSize()*0.98f-actionPanel.getHeight()*0.5f)ratio=(app.getAppController().getBaseSize()*0.98f-actionPanel.getHeight()*0.5f)/overlayImage.getHeight();
					overlayImage.setSize(overlayImage.getWidth()*ratio,overlayImage.getHeight()*ratio);

					overlayImage.setPosition((app.getAppController().getScreenWidth()-overlayImage.getWidth())*0.5f, (app.getAppController().getScreenHeight()-overlayImage.getHeight())*0.5f);
					// playerGroup takes the image's centered stage position, then the image is
					// reset to 0,0 so it sits at the group's local origin.
					playerGroup.setBounds(overlayImage.getX(), overlayImage.getY(), overlayImage.getWidth(), overlayImage.getHeight());
					overlayImage.setPosition(0, 0);
					playerGroup.addActor(overlayImage);

					final Drawable drawableCancel = new TextureRegionDrawable(
							app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
					final Drawable redC = new TextureRegionDrawable(
							app.getAppController().getUiAtlas().findRegion("red circle"));
					final Image cancelButton = new Image(drawableCancel);
					cancelButton.setSize(playerGroup.getWidth()*0.08169935f,playerGroup.getWidth()*0.08196721f);
					cancelButton.setPosition(playerGroup.getWidth()*0.07540984f, playerGroup.getHeight()-(playerGroup.getHeight()*0.042075735f)-cancelButton.getHeight());

					cancelButton.addListener(new InputListener() {
						@Override
						public boolean touchDown(InputEvent event, float x,
												 float y, int pointer, int button) {
							// Returning true keeps touchUp coming to this listener, so the normal
							// drawable is always restored.
							cancelButton.setDrawable(redC);
							return true;
						}

						@Override
						public void touchUp(InputEvent event, float x,
																		 float y, int pointer, int button) {
							cancelButton.setDrawable(drawableCancel);
						}
					});
					cancelButton.addListener(new ClickListener() {
						@Override
						public void clicked(InputEvent event, float x, float y) {
							if( app.getSoundBank().sfxEnabled)app.getSoundBank().button.play();
							overlayGroup2.setVisible(false);
						}
					});
					playerGroup.addActor(cancelButton);

					friendsTable = new Table();
					handScroll = new ScrollPane(friendsTable);
					handScroll.setSmoothScrolling(true);
					// Horizontal scrolling is disabled and vertical scrolling is allowed.
					handScroll.setScrollingDisabled(true, false);
					handScroll.setName("friendsPane");
					friendsTable.setName("friendsTable");

					handScroll.setSize(overlayImage.getWidth()*0.86f, overlayImage.getHeight()*0.75F);
					// overlayImage is already at 0,0 here, so these offsets are local to
					// playerGroup. Margins of 0.07 on the left and 0.86 for the width leave 0.07
					// on the right, which centers the pane.
					handScroll.setPosition(overlayImage.getX()+overlayImage.getWidth()*0.07f, overlayImage.getY()+overlayImage.getHeight()*0.1f);
					friendsTable.setSize(overlayImage.getWidth()*0.86f, overlayImage.getHeight()*0.75F);
					// Rows start at the top of the table instead of being centered vertically.
					friendsTable.top();
					playerGroup.addActor(handScroll); 
					
					overlayImage.setName("inviteOverlay");
					// hide the overlay when tapping outside the invite panel
					overlayGroup2.addListener(new ClickListener(){
						@Override
						public void clicked(InputEvent event, float x, float y) {
							// Gdx.input reports raw pointer coordinates with y growing downward,
							// so y is flipped against the screen height before comparing with
							// playerGroup's y-up bounds. This only works because overlayGroup2
							// sits at the origin, so playerGroup's local bounds equal stage
							// coordinates.
							if(Gdx.input.getX()<playerGroup.getX()||Gdx.input.getX()>playerGroup.getRight()||(app.getAppController().getScreenHeight()-Gdx.input.getY())<playerGroup.getY()||(app.getAppController().getScreenHeight()-Gdx.input.getY())>playerGroup.getTop())overlayGroup2.setVisible(false); 
						}
					});

					
					overlayGroup2.addActor(playerGroup);
					app.stage.addActor(overlayGroup2);
					// The friend list is requested at most once per app run, and only for an
					// authorized user; in every other case the existing list is redrawn through
					// refreshFriends().
					if(!app.friendsScreen.friendListRequested&&app.getConnection().userStatus.equals(JsonIpServerConnector.USER_STATUS.AUTORIZED)){
						app.getConnection().sendCommand("friend_list"); 
						app.friendsScreen.friendListRequested=true;
					}
					else refreshFriends();  
				}

			}
		});

	}


    // Numbers the seats relative to the local player's seat, wrapping around the player count.
    void assignSeatNumbers(int firstSeat) {
        // Seat 0 is always the local player. Which of the visual slots 1..5 get a number depends
        // on the player count: 2 uses slot 3, 3 uses 2 and 4, 4 uses 1, 3 and 5, 5 uses all but 3,
        // and 6 uses all. Counts outside 2..6 leave those slots' numbers unchanged.
        RSTGamePlace[] seats = places;
        seats[0].seatIndex = firstSeat;
        int count = controller.playerCount;
        if (count == 2) {
            if (firstSeat == 0) {
                seats[3].seatIndex = 1;
            } else {
                seats[3].seatIndex = 0;
            }
        } else if (count == 3) {
            // Wraps by subtracting count once, so firstSeat must lie in 0..count-1. For example,
            // with count 4 and firstSeat 2, slot 1 gets 3, slot 3 gets 0 and slot 5 gets 1.
            seats[2].seatIndex = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[4].seatIndex = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
        } else if (count == 4) {
            seats[1].seatIndex = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[3].seatIndex = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[5].seatIndex = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
        } else if (count == 5) {
            seats[1].seatIndex = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[2].seatIndex = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[4].seatIndex = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
            seats[5].seatIndex = firstSeat + 4 > count - 1 ? firstSeat + 4 - count : firstSeat + 4;
        } else if (count == 6) {
            seats[1].seatIndex = firstSeat + 1 > count - 1 ? firstSeat + 1 - count : firstSeat + 1;
            seats[2].seatIndex = firstSeat + 2 > count - 1 ? firstSeat + 2 - count : firstSeat + 2;
            seats[3].seatIndex = firstSeat + 3 > count - 1 ? firstSeat + 3 - count : firstSeat + 3;
            seats[4].seatIndex = firstSeat + 4 > count - 1 ? firstSeat + 4 - count : firstSeat + 4;
            seats[5].seatIndex = firstSeat + 5 > count - 1 ? firstSeat + 5 - count : firstSeat + 5;
        }
        // players[0] is never created, so code that reads this array must start at index 1. Labels
        // show seatIndex + 1, making the numbering 1-based on screen.
        players = new ScaledLabel[6];
        for (int i = 1; i < 6; i++) {
            players[i] = new ScaledLabel("" + (places[i].seatIndex + 1), app.getAppController().getWhiteStyle(), 0.25f, Touchable.disabled, places[i].getWidth(),
                    places[i].getHeight() * 0.5f, Align.center, places[i].getX(), places[i].getY() - places[i].getHeight() * 0.5f);
            app.stage.addActor(players[i]);
        }
        int visibleCount = controller.playerCount;
        // Hides exactly the slots that received no seat number above for the same count.
        if (visibleCount == 2) {
            players[1].setVisible(false);
            players[2].setVisible(false);
            players[4].setVisible(false);
            players[5].setVisible(false);
        } else if (visibleCount == 3) {
            players[1].setVisible(false);
            players[3].setVisible(false);
            players[5].setVisible(false);
        } else if (visibleCount == 4) {
            players[2].setVisible(false);
            players[4].setVisible(false);
        } else if (visibleCount == 5) {
            players[3].setVisible(false);
        }
    }


    /**
     * Reads places and deckGroup, so both must be laid out before this is called. Shirts and the
     * glow are sized from 70% of seat 0's width.
     */
    public void createHighlightImages() {
        float size = places[0].getWidth() * 0.7f;
        highlightImage = new Image(app.getAppController().getUiAtlas().findRegion("glow"));
        playerShirts = new Image[6];
        // This first image only supplies the shared drawable; the loop replaces it with a fresh
        // Image.
        playerShirts[0] = new Image(app.getAppController().getUiAtlas().findRegion("quad_small"));
        highlightImage.setOrigin(highlightImage.getWidth() * 0.5f, highlightImage.getHeight() * 0.5f);
        for (int i = 0; i < 6; i++) {
            playerShirts[i] = new Image(playerShirts[0].getDrawable());
            playerShirts[i].setOrigin(playerShirts[i].getWidth() * 0.5f, playerShirts[i].getHeight() * 0.5f);
            playerShirts[i].setName("");
        }
        playerShirts[0].setBounds(deckGroup.getRight(), deckGroup.getY() + size, size, size);
        // Shirts for seats 1..5 sit two shirt heights below their place. Slots 1 and 2 are
        // right-aligned, 3 is centred and 4 and 5 are left-aligned to it.
        float offsetY = 2f * size;
        playerShirts[1].setBounds(places[1].getRight() - size, places[1].getY() - offsetY, size, size);
        playerShirts[2].setBounds(places[2].getRight() - size, places[2].getY() - offsetY, size, size);
        playerShirts[3].setBounds(places[3].getX() + places[3].getWidth() * 0.5f - 0.5f * size, places[3].getY() - offsetY, size, size);
        playerShirts[4].setBounds(places[4].getX(), places[4].getY() - offsetY, size, size);
        playerShirts[5].setBounds(places[5].getX(), places[5].getY() - offsetY, size, size);
        highlightImage.setVisible(false);
        // The glow is added before the shirts, so the shirts draw above it.
        app.stage.addActor(highlightImage);
        for (int i = 0; i < 6; i++) {
            app.stage.addActor(playerShirts[i]);
            playerShirts[i].setVisible(false);
        }
        // The glow covers twice the shirt size, which is 1.4 times seat 0's width.
        highlightImage.setSize(offsetY, offsetY);
    }


    void createSmileyPanel() {
        overlay = new Group();
        overlay.setSize(app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
        cardGroup = new Group();
        Image background = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
        background.setSize(app.getAppController().getBaseSize() * 0.9f,
                app.getAppController().getBaseSize() * 0.9f * background.getHeight() / background.getWidth());
        float scale;
        // Shrinks the panel uniformly when it would be taller than 98% of the short side minus
        // half the action bar. For example, with a short side of 1000, a bar 100 high and a
        // background 1200 high, the limit is 930 and the scale is 0.775.
        if (background.getHeight() > app.getAppController().getBaseSize() * 0.98f - actionPanel.getHeight() * 0.5f) {
            scale = (app.getAppController().getBaseSize() * 0.98f - actionPanel.getHeight() * 0.5f) / background.getHeight();
        } else {
            scale = 1f;
        }
        background.setSize(background.getWidth() * scale, background.getHeight() * scale);
        background.setPosition((app.getAppController().getScreenWidth() - background.getWidth()) * 0.5f, actionPanel.getHeight() * 0.5f);
        // The group takes the background's screen bounds, and the background then moves to 0,0 in
        // the group's local coordinates.
        cardGroup.setBounds(background.getX(), background.getY(), background.getWidth(), background.getHeight());
        background.setPosition(0f, 0f);
        cardGroup.addActor(background);
        Image sample = new Image(app.getAppController().getUiAtlas().findRegion("smilie_0_"));
        // Each smiley is 18% of the panel width, leaving a 5% margin on each side. With a width of
        // 900, column 4 spans 693 to 855, which is 45 short of the edge.
        float smileyWidth = background.getWidth() * 0.9f / 5f;
        float smileyHeight = sample.getHeight() * smileyWidth / sample.getWidth();
        float marginX = background.getWidth() * 0.05f;
        float marginY = background.getHeight() * 0.06f;
        for (int row = 0; row < 5; row++) {
            for (int col = 0; col < 5; col++) {
                // Must be final so the listener can capture it.
                final int smileyId = toLayoutIndex(row * 5 + col);
                Image smiley = new Image(app.getAppController().getUiAtlas().findRegion("smilie_" + smileyId + "_"));
                smiley.setName("smilie_" + smileyId + "_");
                // (4 - row) puts grid row 0 at the top.
                smiley.setBounds(col * smileyWidth + marginX, (4 - row) * smileyHeight + marginY, smileyWidth, smileyHeight);
                cardGroup.addActor(smiley);
                // touchDown returning true does not stop the event from bubbling to the overlay's
                // ClickListener, so that listener's bounds test is what keeps this tap from being
                // treated as a click outside.
                smiley.addListener(new InputListener() {
                    @Override
                    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                        if (app.getSoundBank().sfxEnabled) {
                            app.getSoundBank().button.play();
                        }
                        JSONObject object = new JSONObject();
                        try {
                            object.put("id", smileyId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().sendMessage("smile", object);
                        overlay.setVisible(false);
                        return true;
                    }
                });
            }
        }
        Drawable normal = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
        Drawable pressed = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
        Image cancelButton = new Image(normal);
        cancelButton.setSize(cardGroup.getWidth() * 0.08169935f, cardGroup.getWidth() * 0.08196721f);
        cancelButton.setPosition(cardGroup.getWidth() * 0.07540984f, cardGroup.getHeight() - cardGroup.getHeight() * 0.042075735f - cancelButton.getHeight());
        // touchDown must return true, or touchUp never arrives and the pressed image stays.
        cancelButton.addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                cancelButton.setDrawable(pressed);
                return true;
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                cancelButton.setDrawable(normal);
            }
        });
        // Closing goes through a ClickListener so it fires only on release over the button.
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (app.getSoundBank().sfxEnabled) {
                    app.getSoundBank().button.play();
                }
                overlay.setVisible(false);
            }
        });
        cardGroup.addActor(cancelButton);
        // a click outside the panel closes it
        overlay.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Compares raw screen pixels, with Y flipped because input Y grows downward,
                // against stage coordinates. This only matches while stage units equal screen
                // pixels.
                if (Gdx.input.getX() < cardGroup.getX() || Gdx.input.getX() > cardGroup.getRight()
                        || app.getAppController().getScreenHeight() - Gdx.input.getY() < cardGroup.getY()
                        || app.getAppController().getScreenHeight() - Gdx.input.getY() > cardGroup.getTop()) {
                    overlay.setVisible(false);
                }
            }
        });
        // The overlay starts hidden and is added to the stage last, so it draws above the table.
        overlay.setVisible(false);
        overlay.addActor(cardGroup);
        app.stage.addActor(overlay);
    }


    /**
     * Counts only visible EMPTY places among slots 1..5. The local seat is excluded, and a null
     * array or null entries yield 0.
     */
    int countEmptyPlaces() {
        int emptyCount = 0;
        if (places != null) {
            for (int i = 1; i < 6; i++) {
                RSTGamePlace place = places[i];
                if (place != null && place.placeType.equals(RSTGamePlace.PLACE_TYPE.EMPTY) && places[i].isVisible()) {
                    emptyCount++;
                }
            }
        }
        return emptyCount;
    }


    public void refreshTable(long newVersion) {
        if (friendsTable != null)
            friendsTable.clear();
        refreshFriends();
    }


    @Override
    public void render(float delta) {
        try {
            // WindowedMean reports 0 until five deltas are collected, so the first frames use the
            // raw delta. The mean is read before the current delta is added, so it lags by one
            // frame.
            app.stage.act(frameMean.getMean() == 0 ? delta : frameMean.getMean());
            frameMean.addValue(delta);

            Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            //draw active scene
            app.stage.draw();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The order of steps matters: places before seat labels and shirts, handGroup before
     * discardGroup2, discardGroup2 and scoreLabel before handGroup2, and deckGroup before
     * discardImage because it sets anchorX and anchorY.
     */
    @Override
    public void resize(int width, int height) {
        app.stage.getViewport().update(width, height, true);

        if (hideBonus && bgImage != null) {
            if (width > height) {
                // With the default origin at the bottom-left, a -90° turn swings the image below y
                // = 0. Raising it by its width brings it back on screen.
                bgImage.setRotation(-90);
                bgImage.setY(bgImage.getWidth());
            } else {
                bgImage.setRotation(0);
                bgImage.setPosition(0, 0);
            }
        }

        deckImage2.setPosition((width - app.getAppController().getBaseSize() * 0.1f) * 0.5f, (height - app.getAppController().getBaseSize() * 0.1f) * 0.5f);

        if (actionPanel != null)
            actionPanel.resizeBar(width);

        positionPlaces(app.getMenuHandler().isOnline(), width, height);

        if (players != null)
            updateSeatPositions(width, height);

        //label offsets
        errorLabel.setPosition((width - errorLabel.getWidth()) * 0.5f, height * 0.5f - errorLabel.getHeight());
        bannerLabel.setPosition((width - errorLabel.getWidth()) * 0.5f + 3f, height * 0.5f - errorLabel.getHeight() - 3f);
        avatar.setPosition((width - avatar.getWidth()) * 0.5f, height * 0.5f - avatar.getHeight());
        bottomLabel.setPosition((width - bottomLabel.getWidth()) * 0.5f, height * 0.5f - bottomLabel.getHeight());
        //portraits
        if (handGroup != null)
            handGroup.setPosition(width - handGroup.getWidth(), height - handGroup.getHeight() * 1.1f);
        if (discardGroup2 != null)
            discardGroup2.setPosition(width - discardGroup2.getWidth(), handGroup.getY() - discardGroup2.getHeight() * 1.1f);
        //buttons
        if (infoButton != null) {
            infoButton.setAlignment(app.getMenuHandler().isOnline() ? Align.right : Align.bottom);
            infoButton.setPosition(app.getMenuHandler().isOnline() ? width - infoButton.getWidth() * 1.1f : (width - infoButton.getWidth()) * 0.5f,
                    height - app.getAppController().getBaseSize() * 0.06f);
        }
        if (scoreLabel != null) {
            scoreLabel.setAlignment(app.getMenuHandler().isOnline() ? Align.right : Align.bottom);
            if (app.getMenuHandler().isOnline()) {
                exitButton.setPosition(infoButton.getRight() - exitButton.getWidth(),
                        app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.1f);
                scoreLabel.setPosition(exitButton.getX() - scoreLabel.getWidth(), exitButton.getY());
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), exitButton.getY());
            } else {
                scoreLabel.setPosition((width - scoreLabel.getWidth()) * 0.5f,
                        app.getAppController().getScreenHeight() - app.getAppController().getBaseSize() * 0.1f);
                firstPlayerLabel.setPosition(scoreLabel.getX() - firstPlayerLabel.getWidth(), scoreLabel.getY());
                exitButton.setPosition(scoreLabel.getRight(), scoreLabel.getY());
            }
        }
        if (handGroup2 != null) {
            if (controller.isTournament) {
                handGroup2.setPosition(0.99f * width - handGroup2.getWidth(), (scoreLabel != null && app.getMenuHandler().isOnline() ? scoreLabel.getY() : height) - handGroup2.getHeight() * 1.1f);
            } else if (app.getMenuHandler().isOnline()) {
                handGroup2.setPosition(0.99f * width - handGroup2.getWidth(), discardGroup2.getY() - handGroup2.getHeight());
                if (controller.isFast) {
                    avatarImage.setPosition(handGroup2.getRight() - avatarImage.getWidth(), handGroup2.getY() - avatarImage.getHeight());
                }
            } else {
                handGroup2.setPosition((width - handGroup2.getWidth()) * 0.5f, height - handGroup2.getHeight() * 1.3f);
                if (controller.isFast) {
                    handGroup2.setX((width - handGroup2.getWidth()) * 0.5f - avatarImage.getWidth() * 0.5f);
                    avatarImage.setPosition(handGroup2.getRight(), handGroup2.getY());
                }
            }
        }
        if (rightSeat != null) {
            rightSeat.setWidth(0.96f * width);
            rightSeat.setX((width - rightSeat.getWidth()) * 0.5f);
        }
        //popUp elements
        if (overlay != null && cardGroup != null) {
            layoutOverlay(width, height);
        }
        if (controller.isPrivate) {
            attackGroup.setX((width - attackGroup.getWidth()) * 0.5f);
        }
        if (atlasCache != null) {
            atlasCache.setX((width - atlasCache.getWidth()) * 0.5f);
        }
        if (overlayGroup2 != null) {
            overlayGroup2.setSize(width, height);
            playerGroup.setPosition((width - playerGroup.getWidth()) * 0.5f, (height - playerGroup.getHeight()) * 0.5f);
        }

        if (deckGroup != null) {
            updateDeckY(width, height);

            anchorX = deckGroup.getX() + deckImage.getX();
            anchorY = deckGroup.getY() + deckImage.getY();

            if (app.getMenuHandler().isOnline()) {
                overlayGroup.setPosition(0, deckGroup.getY());
            } else {
                overlayGroup.setPosition(0, deckGroup.getY() - overlayGroup.getHeight() * 1.2f);
            }

        }
        // When discardImage exists, this overrides the overlayGroup position set in the deck
        // block.
        if (discardImage != null) {
            discardImage.setPosition(deckImage.getWidth() * -0.2f, anchorY);
            if (app.getMenuHandler().isOnline()) {
                overlayGroup.setPosition(0, discardImage.getY());
            } else {
                overlayGroup.setPosition(0, discardImage.getY() - overlayGroup.getHeight() * 1.2f);
            }
        } else if (gameState != null && indexOfCard(gameState.trumpSuit) != -1 && gameState.trumpSuit.length() > 1) {//trump card vs suit
            cards[indexOfCard(gameState.trumpSuit)].setPosition(anchorX + cards[indexOfCard(gameState.trumpSuit)].getHeight() * 0.3f,
                    anchorY - cards[indexOfCard(gameState.trumpSuit)].getWidth() * 0.3f);
        }
        //all cards
        if (controller != null && gameState != null) {
            if (app.getMenuHandler().isOnline()) {
                // bigScale must be set before the hand loop and before cardsOffsetY, which both
                // read it.
                controller.bigScale = controller.scaleLimited ? 0.95f : 1.1f;
            } else {
                controller.bigScale = 1.2f;
            }

            for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                int cardIndex = indexOfCard(gameState.shownCards[i]);
                cards[cardIndex].setScale(controller.bigScale);
                cards[cardIndex].setPosition(getCardX(i, gameState.counts[controller.selectedCount], width), getCardY(i, gameState.counts[controller.selectedCount], width, height));
            }
        }

        // For example, with height 1000, bigScale 1.2, short side 1000 and baseHeight 100, the
        // non-mirrored result is 360 - 140 + 40 = 260.
        cardsOffsetY = app.getMenuHandler().isOnline() ?
                (0.3f * height * controller.bigScale - bottomMargin * app.getAppController().getBaseSize() + controller.baseHeight * 0.8f) :
                (0.3f * height * controller.bigScale - bottomMargin * app.getAppController().getBaseSize() + controller.baseHeight * 0.4f);
        if (controller != null && controller.table != null) {
            if (app.getMenuHandler().isOnline()) {
                // Mirrored layout uses a single row of handHeight under place 3. The other layout
                // uses two rows.
                controller.table.resize(cardSpacing * 1.1f, height - places[3].getHeight() - handHeight,
                        width - cardSpacing * 0.5f - cardOverlap, handHeight);
                controller.overlapRatio = 0.5f;
            } else {
                controller.table.resize(cardSpacing * 1.1f, height - handGroup2.getHeight() -
                                places[1].getHeight() * 1.5f - 2 * handHeight,
                        width - cardSpacing * 0.5f - cardOverlap, 2 * handHeight);
                controller.overlapRatio = 0.6f;
            }
            // Near-square screens, such as 1536x2048 with a ratio of exactly 0.75, get a table 70%
            // wide, inset by 15% of the width.
            if (app.getAppController().getBaseSize() / app.getAppController().getLongSide() >= 0.75f) {
                controller.table.resize(cardSpacing * 1.1f + width * 0.15f, height - handGroup2.getHeight() -
                                places[1].getHeight() * 1.5f - 2 * handHeight,
                        width * 0.7f - cardSpacing * 0.5f - cardOverlap, 2 * handHeight);
            }
            for (int i = 0; i < controller.table.cards.size(); i++) {
                SeatSlot cardCont = controller.table.cards.get(i);
                // indexOfCard returns -1 for an empty slot half, which is skipped.
                int cardIndex = indexOfCard(cardCont.title);
                if (cardIndex != -1) {
                    cards[cardIndex].setScale(controller.overlapRatio);
                    cards[cardIndex].setPosition((cardCont.getWidth() - cards[cardIndex].getWidth() * controller.overlapRatio) * 0.5f + cardCont.marginLeft,
                            (cardCont.getHeight() - cards[cardIndex].getHeight() * controller.overlapRatio) * 0.5f + cardCont.marginRight);
                    // title gets z 0 and subtitle z 1, so the second card in a slot draws over the
                    // first.
                    cards[indexOfCard(cardCont.title)].setZIndex(0);
                }
                cardIndex = indexOfCard(cardCont.subtitle);
                if (cardIndex != -1) {
                    cards[cardIndex].setScale(controller.overlapRatio);
                    cards[cardIndex].setPosition((cardCont.getWidth() - cards[cardIndex].getWidth() * controller.overlapRatio) * 0.5f + cardCont.marginBottom, (cardCont.getHeight() - cards[cardIndex].getHeight() * controller.overlapRatio) * 0.5f + cardCont.offsetLeft);
                    cards[indexOfCard(cardCont.subtitle)].setZIndex(1);
                }
            }
        }
        if (sideGroup != null) {
            sideGroup.setPosition(width - sideGroup.getWidth(), (height - sideGroup.getHeight()) * 0.5f);
        }
        // The discard pile is relaid out only while the betting panel has a discard overlay open.
        if (discardPile != null && actionPanel != null && actionPanel.bettingPanel.discardPending) {
            discardPile.resize(width, height);
        }
        if (playerShirts != null) {
            updateImagePositions();
        }

        // Runs last, after every actor above has been repositioned.
        updateZOrder();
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
            bgImage.setSize(app.getAppController().getScreenWidth() * 1.1f, app.getAppController().getScreenHeight() * 1.1f);
            app.stage.addActor(bgImage);
        } else {
            app.stage.addActor(app.getAppController().getTopImage());
            // The background goes at z 0 and the pattern at z 1, so the pattern always draws over
            // the background.
            app.getAppController().getTopImage().setZIndex(0);
            app.stage.addActor(app.getAppController().getBackgroundOverlay());
            app.getAppController().getBackgroundOverlay().setZIndex(1);
        }

        deckImage2 = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        // This is a square 10% of the asset width on a side, centred on the screen. For example,
        // screen 1080 and width 1000 give a 100-unit square at x = (1080 - 100) / 2 = 490.
        deckImage2.setBounds(
            (app.getAppController().getScreenWidth() - app.getAppController().getScreenWidth() * 0.1f) * 0.5f,
            (app.getAppController().getScreenHeight() - app.getAppController().getScreenWidth() * 0.1f) * 0.5f,
            app.getAppController().getScreenWidth() * 0.1f,
            app.getAppController().getScreenWidth() * 0.1f
        );
        app.stage.addActor(deckImage2);

        deckImage2.setOrigin(
                deckImage2.getWidth() * 0.5f,
                deckImage2.getHeight() * 0.5f
        );
        // 432000 degrees over 1200 seconds is 360 degrees per second. The spinner turns once a
        // second for up to 20 minutes.
        deckImage2.addAction(Actions.rotateTo(432000.0f, 1200.0f));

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
        app.getMenuHandler().setVibration(true);
        random = new Random();
        // Tasks still pending from an earlier visit to this screen are dropped before new ones are
        // scheduled.
        actionTimer.clear();
        actionTimer2.clear();
        app.getMenuHandler().setNotifications(true);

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
                    app.onBackPressed();
                    JSONObject json = new JSONObject();
                    try {
                        // check if we are in game now
                        if (controller != null && controller.lastUpdate > 0) {
                            if (isSpectator) {
                                long now = System.currentTimeMillis();
                                // Spectators get the notice at most once per 3000 ms. lastMoveTime
                                // is updated only when the notice is shown.
                                if (now - lastMoveTime > 3000) {
                                    bannerLabel.setText(app.getTexts().translate("Wait for the timer"));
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
                                    errorLabel.setText(app.getTexts().translate("Wait for the timer"));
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
                                    app.getMenuHandler().openDialog(new ConfirmCallback() {
                                        @Override
                                        public void onConfirm() {
                                            // controller is checked again because it may have
                                            // changed while the dialog was open.
                                            if (controller != null) {
                                                app.getConnection().sendCommand("surrender");
                                                controller.state = GameController.GAME_STATE.END_ROUND;
                                            }
                                        }
                                        @Override
                                        public void onCancel() {

                                        }
                                    }, app.getTexts().translate("Confirm text surrender"),
                                            app.getTexts().translate("Yes"),
                                            app.getTexts().translate("No"),
                                            true
                                    );
                                } else if (!isInitialized) {
                                    app.getConnection().sendMessage("leave", json);
                                    // After this, a later back press skips the server and goes
                                    // straight to leaveTable.
                                    controller.lastUpdate = -1;
                                    leaveTable();
                                } else {
                                    bannerLabel.setText(app.getTexts().translate("You cannot leave"));
                                    bannerLabel.setZIndex(1000);
                                    bannerLabel.setVisible(true);
                                    bannerLabel.clearActions();
                                    bannerLabel.addAction(sequence(
                                            fadeIn(0.f),
                                            delay(3.f, fadeOut(0.2f)))
                                    );
                                    errorLabel.setText(app.getTexts().translate("You cannot leave"));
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
                                (app.getAppController().getScreenHeight() - Gdx.input.getY() > cardsOffsetY) &&
                                actionPanel.actionButton.isVisible() &&
                                app.getAppController().getPreferences().getBoolean("Double tap action", false)) {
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
                app.getAppController().getBlackStyle(),
                0.3f,
                Touchable.disabled,
                app.getAppController().getScreenWidth(),
                app.getAppController().getScreenWidth() * 0.2f,
                Align.center,
                3.0f,
                app.getAppController().getScreenHeight() * 0.5f - app.getAppController().getScreenWidth() * 0.2f - 3.0f);
        bannerLabel.setWrap(true);
        bannerLabel.setTouchable(Touchable.disabled);
        bannerLabel.setVisible(false);
        app.stage.addActor(bannerLabel);
        errorLabel = new ScaledLabel("error",
                app.getAppController().getRedStyle(),
                0.3f,
                Touchable.disabled,
                app.getAppController().getScreenWidth(),
                app.getAppController().getScreenWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAppController().getScreenHeight() * 0.5f - app.getAppController().getScreenWidth() * 0.2f);
        errorLabel.setWrap(true);
        errorLabel.setTouchable(Touchable.disabled);
        errorLabel.setVisible(false);
        app.stage.addActor(errorLabel);
        avatar = new ScaledLabel(app.getTexts().translate("Tap Ready"),
                app.getAppController().getWhiteStyle(),
                0.3f,
                Touchable.disabled,
                app.getAppController().getScreenWidth(),
                app.getAppController().getScreenWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAppController().getScreenHeight() * 0.5f - app.getAppController().getScreenWidth() * 0.2f);
        avatar.setWrap(true);
        avatar.setTouchable(Touchable.disabled);
        avatar.setVisible(false);
        app.stage.addActor(avatar);
        bottomLabel = new ScaledLabel(app.getTexts().translate("Wait opponent"),
                app.getAppController().getWhiteStyle(),
                0.3f,
                Touchable.disabled,
                app.getAppController().getScreenWidth(),
                app.getAppController().getScreenWidth() * 0.2f,
                Align.center,
                0.0f,
                app.getAppController().getScreenHeight() * 0.5f - app.getAppController().getScreenWidth() * 0.2f);
        bottomLabel.setWrap(true);
        bottomLabel.setTouchable(Touchable.disabled);
        bottomLabel.setVisible(false);
        app.stage.addActor(bottomLabel);

        // Handlers are keyed by command name. Several commands share one handler, such as t, f and
        // s.
        app.getConnection().setLocalHandler("game", gameStartListener);
        app.getConnection().setLocalHandler("features", statsListener);
        app.getConnection().setLocalHandler("cp", playerUpdateListener);
        app.getConnection().setLocalHandler("player_pos", positionListener);
        app.getConnection().setLocalHandler("player_swap_request", swapListener);
        app.getConnection().setLocalHandler("p", onPlayerJoin);
        app.getConnection().setLocalHandler("p_on", onPlayerLeft);
        app.getConnection().setLocalHandler("p_off", onPlayerActive);
        app.getConnection().setHandler("smile", onSmile);
        app.getConnection().setLocalHandler("game_public", gamePublicHandler);
        app.getConnection().setLocalHandler("game_ready", onRoundPrepare);
        app.getConnection().setLocalHandler("ready_timeout", onGameExit);
        app.getConnection().setLocalHandler("btn_ready_on", onReadyPrompt);
        app.getConnection().setLocalHandler("btn_ready_off", onWaitState);
        app.getConnection().setLocalHandler("ready_on", onPlayerReady);
        app.getConnection().setLocalHandler("ready_off", onPlayerUnready);
        app.getConnection().setLocalHandler("game_start", gameStartHandler);
        app.getConnection().setLocalHandler("hand", cardsHandler);
        app.getConnection().setLocalHandler("order", idsHandler);
        app.getConnection().setLocalHandler("turn", trumpHandler);
        app.getConnection().setLocalHandler("mode", statusListener);
        app.getConnection().setLocalHandler("end_turn", messageHandler);
        app.getConnection().setLocalHandler("t", onAttackCard);
        app.getConnection().setLocalHandler("f", onAttackCard);
        app.getConnection().setLocalHandler("s", onAttackCard);
        app.getConnection().setLocalHandler("rt", onAttackCardAlt);
        app.getConnection().setLocalHandler("rf", onAttackCardAlt);
        app.getConnection().setLocalHandler("rs", onAttackCardAlt);
        app.getConnection().setLocalHandler("b", onDefendCard);
        app.getConnection().setLocalHandler("rb", onDefendCardAlt);
        app.getConnection().setLocalHandler("rct", onOpponentAttack);
        app.getConnection().setLocalHandler("rcb", onOpponentDefend);
        app.getConnection().setLocalHandler("hl", onHandUpdate);
        app.getConnection().setLocalHandler("discard", onTableCards);
        app.getConnection().setLocalHandler("surrender", onAttackEnd);
        app.getConnection().setLocalHandler("draw", drawHandler);
        app.getConnection().setLocalHandler("win", onDefenseDone);
        app.getConnection().setLocalHandler("game_over", onRoundEnd);
        app.getConnection().setLocalHandler("game_reset", resetListener);
        app.getConnection().setLocalHandler("game_status", gameStatusHandler);
        app.getConnection().setLocalHandler("chs", moveListener);
        app.getConnection().setLocalHandler("table", dealListener2);
        app.getConnection().setLocalHandler("hands", dealListener);
        app.getConnection().setLocalHandler("not_enough_coins", coinsListener);
        app.getConnection().setLocalHandler("tour_win", onRoundStart);
        app.getConnection().setLocalHandler("tour_game_start", onPassTurn);
        app.getConnection().setLocalHandler("tour_start_timer", onTimerStart);
        app.getConnection().setLocalHandler("tour_score", onScoreUpdate);
        app.getConnection().setLocalHandler("tour_game_stop", onResetPass);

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
                                        if (!app.getConnection().incomingMessages.isEmpty() &&
                                                !busy &&
                                                !paused &&
                                                (app.stage != null)) {
                                            JSONObject json;
                                            // The message leaves the queue before its handler
                                            // runs. A message whose handler throws is not retried.
                                            json = app.getConnection().incomingMessages.poll();
                                            try {
                                                String rc = json.optString("cmd");
                                                lastCommand = rc;
                                                JSONObject o = json.optJSONObject("params");
                                                lastParams = o;
                                                // A command with no registered handler is consumed
                                                // and dropped without effect.
                                                if (app.getConnection().getLocalHandlers().get(rc) != null) {
                                                    ((JsonCallback) app.getConnection().getLocalHandlers().get(rc)).onResponse(rc, o);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                try {
                                                    HashMap<String, String> loc = new HashMap<>();
                                                    loc.put("cmd", json.optString("cmd"));
                                                    loc.put("obj", json.optJSONObject("params").toString());
                                                    loc.put("message", e.getMessage());
                                                    loc.put("stack trace", Arrays.toString(e.getStackTrace()));
                                                    app.getMenuHandler().trackEvent("Exception on GameScreen", loc);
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
                                            if (app.overlay != null)
                                                app.overlay.setZIndex(1000);
                                        }
                                    }
                                }
                , 1, 0.1f
        );
        // topLayer is added last so it starts above every actor created here.
        app.stage.addActor(app.overlay);
    }


    /**
     * Rebuilds the list from scratch and does nothing until both friendsTable and playerGroup
     * exist. Only users of type FRIEND get a row.
     */
    public void refreshFriends() {
        if (friendsTable != null
                && playerGroup != null) {
            friendsTable.clear();
            for (Long userId : app.friendsScreen.friends.keySet()) {
                Friend f = app.friendsScreen.friends.get(userId);
                if (f.userType.equals(RSTUserGroup.USER_TYPE.FRIEND)) {
                    Group group = new Group();
                    // Each row is 86% of the panel width and 15% of its height. All sizes inside
                    // are fractions of the row height.
                    group.setSize(playerGroup.getWidth() * 0.86f, playerGroup.getHeight() * 0.15f);

                    Image shadow = new Image(app.getAppController().getUiAtlas().findRegion("ava_88x88_with_shadow"));
                    shadow.setSize(group.getHeight() * 0.85f, group.getHeight() * 0.85f);
                    shadow.setPosition(group.getHeight() * 0.07f, group.getHeight() * 0.08f);
                    group.addActor(shadow);

                    // avatar
                    Image avatar = new Image(app.getAppController().getUiAtlas().findRegion("ava_default_rounded"));
                    // A cached avatar is shown at once. Otherwise the default image stays until
                    // the remote load replaces it, and no load is started for an empty URL.
                    if (app.getAvatarCache().hasAvatar(f.avatarUrl, true)) {
                        avatar.setDrawable(app.getAvatarCache().getAvatar(f.avatarUrl, true).getDrawable());
                    }
                    avatar.setSize(group.getHeight() * 0.7f, group.getHeight() * 0.7f);
                    avatar.setPosition(group.getHeight() * 0.07f + group.getHeight() * 0.075f, group.getHeight() * 0.08f + group.getHeight() * 0.075f);
                    avatar.setName(f.name);
                    group.addActor(avatar);
                    if (!f.avatarUrl.isEmpty()) {
                        if (!app.getAvatarCache().hasAvatar(f.avatarUrl, true)) {
                            (new RemoteImageLoader(avatar, true, false))
                                    .loadImage(f.avatarUrl);
                        }
                    }
                    Label name = new Label(f.name, app.getAppController().getWhiteStyle());
                    name.setFontScale(app.getTextStyles().fontScale * 0.2f);
                    name.setHeight(group.getHeight() * 0.65f);
                    name.setPosition(avatar.getRight() + group.getHeight() * 0.07f, group.getHeight() * 0.05f);
                    group.addActor(name);
                    // invite button
                    TextureRegionDrawable addButton = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_add_red"));
                    TextureRegionDrawable addButtonPress = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_add_red_press"));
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
                            button.setDrawable(new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("game_button_red_check")));
                            group.setTouchable(Touchable.disabled);
                            try {
                                JSONObject tmpObj = new JSONObject();
                                tmpObj.put("user_id", f.id);
                                app.getConnection().sendMessage("invite_to_game", tmpObj);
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



    /**
     * Returns the x of card pos out of currentCardNum. When 90% of width gives each card more than
     * 0.8 card widths, or there is only one card, cards are spaced 0.8 card widths apart and
     * centred. Otherwise they are squeezed to fit the width.
     */
    float getCardX(int pos, int currentCardNum, float width) {

        if (((0.9f * width / currentCardNum) > 0.8 * controller.baseWidth) || (currentCardNum == 1)) {
            // Example: width 1000, cardWidth 100, 5 cards gives 180 > 80, so spread: pos 0 -> 500
            // - 2.5*80 = 300, pos 4 -> 620.
            float xpos = 0.5f * width - (0.5f * currentCardNum - pos) * (controller.baseWidth * 0.8f);
            // A NaN reading is logged with every intermediate term and replaced by 0. Logging
            // failures are swallowed so layout never throws from here.
            if (Float.isNaN(xpos)) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("type", "getCardx if = true");
                    data.put("width", "" + width);
                    data.put("gameController.cardWidth", "" + controller.baseWidth);
                    data.put("currentCardNum", "" + currentCardNum);
                    data.put("position", "" + pos);
                    data.put("(0.5f * width)", "" + (0.5f * width));
                    data.put("(0.5f * currentCardNum)", "" + (0.5f * currentCardNum));
                    data.put("(0.5f * currentCardNum - position)", "" + (0.5f * currentCardNum - pos));
                    data.put("(gameController.cardWidth * 0.8f)", "" + (controller.baseWidth * 0.8f));
                    data.put("((0.5f * currentCardNum - position) * (gameController.cardWidth * 0.8f))", "" + ((0.5f * currentCardNum - pos) * (controller.baseWidth * 0.8f)));
                    data.put("res", "" + xpos);
                    app.getMenuHandler().trackEvent("NAN", data);
                } catch (Exception e) {
                }
                return 0;
            }
            return xpos;
        } else {
            // The squeezed step is (width - 10% of screen width - 0.3 scaled card widths) /
            // currentCardNum, and the last card ends 0.4 scaled card widths from the right edge.
            float xpos = width - (controller.baseWidth * 0.4f) * controller.bigScale - (currentCardNum - pos) * ((width - app.getAppController().getBaseSize() * 0.1f - (controller.baseWidth * 0.3f) * controller.bigScale) / currentCardNum);
            if (Float.isNaN(xpos)) {
                try {
                    HashMap<String, String> data = new HashMap<>();
                    data.put("type", "getCardX if = false");
                    data.put("width", "" + width);
                    data.put("gameController.cardWidth", "" + controller.baseWidth);
                    data.put("gameController.cardHandScale", "" + controller.bigScale);
                    data.put("currentCardNum", "" + currentCardNum);
                    data.put("position", "" + pos);
                    data.put("(0.1f * game.getAppController().getBaseSize())", "" + (0.1f * app.getAppController().getBaseSize()));
                    data.put("0.3f* gameController.cardWidth* gameController.cardHandScale", "" + (0.3f * controller.baseWidth * controller.bigScale));
                    data.put("(width- 0.1f* game.getAppController().getBaseSize() - 0.3f* gameController.cardWidth* gameController.cardHandScale)", "" + (width - (0.1f * app.getAppController().getBaseSize()) - (0.3f * controller.baseWidth * controller.bigScale)));
                    data.put("((width- 0.1f* game.getAppController().getBaseSize() - 0.3f* gameController.cardWidth* gameController.cardHandScale)/currentCardNum)", "" + ((width - (0.1f * app.getAppController().getBaseSize()) - (0.3f * controller.baseWidth * controller.bigScale)) / currentCardNum));
                    data.put("((currentCardNum - position) * ((width- 0.1f* game.getAppController().getBaseSize() - 0.3f* gameController.cardWidth* gameController.cardHandScale)/currentCardNum))", "" + ((currentCardNum - pos) * ((width - (0.1f * app.getAppController().getBaseSize()) - (0.3f * controller.baseWidth * controller.bigScale)) / currentCardNum)));
                    data.put("res", "" + xpos);
                    app.getMenuHandler().trackEvent("NAN", data);
                } catch (Exception e) {
                }
                return 0;

            }
            return xpos;
        }
    }


    /**
     * Unlike getCardX, the spread centring uses currentCardNum - 1, so the middle index sits at
     * 0.5 * width. That value only drives the height curve below.
     */
    float getCardY(int pos, int currentCardNum, float width, float height) {


        float xpos;
        if (((0.9f * width / currentCardNum) > 0.8 * controller.baseWidth) || (currentCardNum == 1)) {
            xpos = 0.5f * width - (0.5f * (currentCardNum - 1) - pos) * (controller.baseWidth * 0.8f);
        } else {
            xpos = width - (controller.baseWidth * 0.4f) - (currentCardNum - pos) * ((width * 0.9f - controller.baseWidth * 0.5f) / currentCardNum);
        }

        if (Float.isNaN(xpos)) {
            try {
                HashMap<String, String> data = new HashMap<>();
                data.put("type", "getCardY xpos Nan");
                data.put("((0.9f * width / currentCardNum > 0.8 * gameController.cardWidth) || (currentCardNum == 1))", "" + (((0.9f * width / currentCardNum > 0.8 * controller.baseWidth) || (currentCardNum == 1)) + ""));
                data.put("width", "" + width);
                data.put("gameController.cardWidth", "" + controller.baseWidth);
                data.put("gameController.cardHandScale", "" + controller.bigScale);
                data.put("currentCardNum", "" + currentCardNum);
                data.put("position", "" + pos);
                app.getMenuHandler().trackEvent("NAN", data);
            } catch (Exception e) {
            }
            return 0;
        } else {

            float cardY;
            try {
                // is landscape
                if (app.getMenuHandler().isOnline()) {
                    // Height grows with the square root of the horizontal position. Math.abs keeps
                    // a negative x from making sqrt return NaN. Example: screen and width 1000,
                    // xpos 500: -105 + sqrt(250) * 250 / sqrt(1000) ≈ -105 + 125 = 20.
                    cardY = (float) (bottomMargin * -0.75f * app.getAppController().getBaseSize() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getBaseSize() / Math.sqrt(width)));
                    if (Float.isNaN(cardY)) {
                        try {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "getCardY  landscape true");
                            data.put("width", "" + width);
                            data.put("Math.sqrt(width)", "" + Math.sqrt(width));
                            data.put("(0.5f * xpos)", "" + (0.5f * xpos));
                            data.put("Math.abs(0.5f * xpos)", "" + (Math.abs(0.5f * xpos)));
                            data.put("Math.sqrt(Math.abs(0.5f * xpos))", "" + Math.sqrt(Math.abs(0.5f * xpos)));
                            data.put("res", "" + cardY);
                            app.getMenuHandler().trackEvent("NAN", data);
                        } catch (Exception e) {
                        }
                        return 0;
                    }

                } else {
                    cardY = (float) (bottomMargin * -0.85f * app.getAppController().getBaseSize() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getBaseSize() / Math.sqrt(width)));
                    // screens close to square use a smaller offset
                    if (app.getAppController().getBaseSize() / app.getAppController().getLongSide() >= 0.75f) {
                        // This replaces the -0.85 result computed just above, so the order of
                        // these two assignments matters.
                        cardY = (float) (bottomMargin * -0.7f * app.getAppController().getBaseSize() + Math.sqrt(Math.abs(0.5f * xpos)) * (0.25f * app.getAppController().getBaseSize() / Math.sqrt(width)));

                    }
                    if (Float.isNaN(cardY)) {
                        try {
                            HashMap<String, String> data = new HashMap<>();
                            data.put("type", "getCardY  landscape false");
                            data.put("width", "" + width);
                            data.put("Math.sqrt(width)", "" + Math.sqrt(width));
                            data.put("(0.5f * xpos)", "" + (0.5f * xpos));
                            data.put("Math.abs(0.5f * xpos)", "" + (Math.abs(0.5f * xpos)));
                            data.put("Math.sqrt(Math.abs(0.5f * xpos))", "" + Math.sqrt(Math.abs(0.5f * xpos)));
                            data.put("res", "" + cardY);
                            app.getMenuHandler().trackEvent("NAN", data);
                        } catch (Exception e) {
                        }
                        return 0;

                    }
                }
            } catch (Exception e) {
                // Any exception from the menu handler or app controller gives 0 instead of
                // breaking the render.
                return 0;
            }
            return cardY;
        }

    }


    /**
     * Assumes places holds at least 6 entries. A missing seat or null places returns 0, which
     * looks the same as the first place.
     */
    int indexOfPlace(int seatId) {
        if (places != null) {
            for (int i = 0; i < 6; i++) {
                if (places[i].seatIndex == seatId) {
                    return i;
                }
            }
        }
        return 0;
    }


    /**
     * The listener keeps its own clickCount, so each card needs its own listener instance.
     */
    public ClickListener cardClickListener(final String cardCode, final int clickMode) {
        return new ClickListener() {
            int clickCount = 0;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                // only listeners made with clickMode 1 ever send anything
                if (clickMode == 1) {
                    clickCount += 1;
                }


                // Sends only for cards in state 2, while controller allows card actions, after at
                // least one counted click.
                if (
                        cards[indexOfCard(cardCode)].state == 2 &&
                                controller.isAttacking && clickCount != 0){
                    // Reset before sending, so each counted click sends at most one message.
                    clickCount = 0;
                    int cardInd = controller.table.indexOfName(cardCode);
                    // The pair has no beating card yet: "cht" carries only the clicked card.
                    if(controller.table.cards.get(cardInd).subtitle.isEmpty()){
                        JSONObject data = new JSONObject();
                        try {
                            data.put("c", cardCode);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().sendMessage("cht", data);
                    } else {
                        JSONObject data = new JSONObject();
                        try {
                            // cardCode may be either card of the pair. "chb" always sends the
                            // pair's own card and its beating card, not cardCode.
                            data.put("c", controller.table.cards.get(cardInd).title);
                            data.put("b", controller.table.cards.get(cardInd).subtitle);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().sendMessage("chb", data);
                    }


                }
            }
        };
    }


    @Override
    public void dispose() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        // Re-applies the drawing order after the app comes back.
        updateZOrder();
    }


    public void setTouchBlocked(boolean b) {
        isSpectator = b;
    }


    // maps a place number to its slot in the table layout
    int toLayoutIndex(int place) {
        // Places 0..4 map to 16..20 and places 9, 14, 19, 24 map to 21..24. The remaining places
        // are packed into 0..15: 5..8 go to 0..3, 10..13 to 4..7, 15..18 to 8..11 and 20..23 to
        // 12..15. For example, place 12 maps to 6. Any value outside 0..24 falls back to 0, the
        // same slot as place 5.
        return place > -1 && place < 5 ? place + 16
                : place == 9 ? 21
                : place == 14 ? 22
                : place == 19 ? 23
                : place == 24 ? 24
                : place > 4 && place < 9 ? place - 5
                : place > 9 && place < 14 ? place - 6
                : place > 14 && place < 19 ? place - 7
                : place > 19 && place < 24 ? place - 8
                : 0;
    }


    // rotation of a card in a fanned hand, spread between -6 and 6 degrees
    float fanAngle(int i, int total) {
        // A single card gets -6 degrees. Otherwise i=1 gives -6 and i=total gives 6; for example
        // total 5 and i=3 gives 0. Callers pass total - position, so the leftmost card leans +6
        // and the rightmost -6.
        if (total == 1)
            return -6f;
        return (12f * (i - 1)) / ((total - 1) * 1f) + -6f;
    }


    /**
     * Builds the capture listener for one hand card. The index, card and widths are fixed when the
     * listener is built, so key must already be in cards by then. returnToHand builds a fresh
     * listener whenever a card comes back to the hand.
     */
    InputListener createCardListener(String key) {

        return new InputListener() {

            float x0, y0; //touched coordinates

            int index = indexOfCard(key), moveCount = 0;

            Card card = cards[index];

            float cardWidth = card.getWidth();

            // Overlap is 0.3359375 of the image width. A 128-wide image gives 43.
            float overlapWidth = card.cardImage.getWidth()*0.3359375f;

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Exceptions are swallowed, and true is still returned so this listener keeps
                // receiving drag and up events for this touch.
                try {
                paused = false;
                // Only a card in the hand (state 1), touched by the first pointer and not while
                // dealing, starts a drag.
                if (cards[index].state == 1 && pointer == 0 && !dealing) {
                    draggedKey = key;
                    selectedCard = card;
                    selectedCard.clearActions();
                    x0 = Gdx.input.getX();
                    y0 = Gdx.input.getY();
                    int position = gameState.indexOfCard(key);
                    selectedIndex = position;
                    Vector2 v = new Vector2(); //local coordinates
                    event.toCoordinates(card,v);
                    // For every card but the last, cardWidth becomes the visible gap to the next
                    // card, so the later v.x/cardWidth ratios run 0..1 across the uncovered strip.
                    if (position != gameState.counts[controller.selectedCount] - 1) {
                        int nextIndex = indexOfCard(gameState.shownCards[position+1]);
                        cardWidth = cards[nextIndex].getX() - card.getX();
                    }

                    // Clearing before scheduling keeps a single pending clearTask and pushes it
                    // back on every interaction.
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);

                    // lift the touched card
                    card.addAction(Actions.moveTo(card.getX(),
                            getCardY(gameState.counts[controller.selectedCount],
                                    gameState.counts[controller.selectedCount],
                                    app.getAppController().getScreenWidth(),
                                    app.getAppController().getScreenHeight()) + card.getHeight() *.25f,
                            .01f));

                    // Caps the overlap so a large hand still fits. For example, height 720 and 6
                    // cards cap it at 0.8*720/6 = 96.
                    if (overlapWidth > 0.8f*app.getAppController().getScreenWidth()/gameState.counts[controller.selectedCount])
                        overlapWidth = 0.8f*app.getAppController().getScreenWidth()/gameState.counts[controller.selectedCount];
                    // push the cards to the right of the touched one aside
                    for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                        String item = gameState.shownCards[i];
                        if (!key.equals(item)) {
                            int itemPosition = gameState.indexOfCard(item);
                            if (itemPosition > position) {
                                Card item1 = cards[indexOfCard(item)];
                                item1.clearActions();
                                item1.setScale(controller.bigScale);
                                if (itemPosition == position + 1) {
                                    actionTimer.clear();
                                    actionTimer.scheduleTask(clearTask, 2.5f);
                                    // Moves the right-hand neighbour between its pushed-aside x
                                    // (A) and its resting getCardX (X) by t = v.x / cardWidth,
                                    // giving A*(1-t) + X*t. Touching at the card's left edge (t=0)
                                    // pushes it fully aside. At t=1 it is back in place, and it is
                                    // raised by t*0.25 of the scaled base height.
                                    item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                    v.x*((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                            getCardX(gameState.indexOfCard(item),gameState.counts[controller.selectedCount],
                                                    app.getAppController().getScreenWidth()))/cardWidth,
                                            getCardY(gameState.counts[controller.selectedCount],
                                                    gameState.counts[controller.selectedCount],
                                                    app.getAppController().getScreenWidth(),
                                                    app.getAppController().getScreenHeight()) +
                                                    ((v.x*.25f)/cardWidth)*controller.baseHeight*controller.bigScale, .01f));
                                } else {
                                    actionTimer.clear();
                                    actionTimer.scheduleTask(clearTask, 2.5f);
                                    item1.clearActions();
                                    item1.setScale(controller.bigScale);
                                    // Cards further right stack against the right edge: edge -
                                    // 0.4*card width - (count - position)*overlapWidth. For
                                    // example, edge 800, width 100, overlap 40, count 6: position
                                    // 5 lands at 720 and position 4 at 680.
                                    item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth() -
                                            selectedCard.getWidth() * .4f) -
                                            (gameState.counts[controller.selectedCount] - itemPosition) * overlapWidth, item1.getY(), .01f));
                                }
                            }
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                try {
                if (selectedCard != null) {
                if (selectedCard.state == 1 && pointer == 0) {
                    if (!animating) {
                        // positionChanged stops a left step and a right step from both happening
                        // on the same drag event.
                        boolean positionChanged = false; //introduced to prevent double movements
                        // While the card is still in the hand, sliding the finger past the left
                        // edge of the selected card selects the card to its left. The raw pointer
                        // x is compared with the actor x.
                        if (Gdx.input.getX() < selectedCard.getX()) { //movement to the left
                            if (selectedIndex > 0) {
                                positionChanged = true;
                                moveCount = 0;
                                selectedIndex--;
                                draggedKey = gameState.shownCards[selectedIndex];
                                selectedCard = cards[indexOfCard(draggedKey)];
                                // The touch origin restarts at each step, so the upward-drag test
                                // below measures only from the newly selected card.
                                x0 = Gdx.input.getX();
                                y0 = Gdx.input.getY();
                                Vector2 v = new Vector2(); //local coordinates
                                event.toCoordinates(selectedCard,v);

                                actionTimer.clear();
                                actionTimer.scheduleTask(clearTask, 2.5f);
                                selectedCard.addAction(Actions.moveTo(selectedCard.getX(),
                                        getCardY(gameState.counts[controller.selectedCount],
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getScreenWidth(),
                                                app.getAppController().getScreenHeight()) + selectedCard.getHeight() *.25f,
                                        .01f));

                                for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                                    String item = gameState.shownCards[i];
                                    if (draggedKey.equals(item)) continue;
                                    int itemPosition = gameState.indexOfCard(item);
                                    Card item1 = cards[indexOfCard(item)];
                                    if (itemPosition > selectedIndex) {
                                        if (itemPosition == selectedIndex + 1) {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            v.x*((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                    getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth()))/selectedCard.getWidth(),
                                                    getCardY(gameState.counts[controller.selectedCount],
                                                            gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()) +
                                                            ((v.x*.25f)/cardWidth) * selectedCard.getHeight(), .01f
                                            ));
                                        } else {actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth,
                                                    getCardY(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()),
                                                            .01f
                                            ));
                                        }
                                    }
                                }
                            }
                        }
                        // Steps right once the pointer reaches the next card's x. There is no
                        // right step from the last card.
                        if (!positionChanged && selectedIndex < gameState.counts[controller.selectedCount] - 1) {
                            Card next = cards[indexOfCard(gameState.shownCards[selectedIndex + 1])];
                            if (Gdx.input.getX() >= next.getX()) { //movement to the right
                                positionChanged = true;
                                moveCount = 0;
                                selectedIndex++;
                                draggedKey = gameState.shownCards[selectedIndex];
                                selectedCard = cards[indexOfCard(draggedKey)];
                                x0 = Gdx.input.getX();
                                y0 = Gdx.input.getY();
                                Vector2 v = new Vector2(); //local coordinates
                                event.toCoordinates(selectedCard,v);

                                actionTimer.clear();
                                actionTimer.scheduleTask(clearTask, 2.5f);
                                selectedCard.addAction(Actions.moveTo(selectedCard.getX(),
                                        getCardY(gameState.counts[controller.selectedCount],
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getScreenWidth(),
                                                app.getAppController().getScreenHeight()) + selectedCard.getHeight() *.25f,
                                        .01f));

                                for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                                    String item = gameState.shownCards[i];
                                    if (draggedKey.equals(item)) continue;
                                    int itemPosition = gameState.indexOfCard(item);
                                    Card item1 = cards[indexOfCard(item)];
                                    if (itemPosition > selectedIndex) {
                                        if (itemPosition == selectedIndex + 1) {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            v.x*((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                                    app.getAppController().getScreenWidth()))/selectedCard.getWidth(),
                                                    getCardY(gameState.counts[controller.selectedCount],
                                                            gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()) +
                                                            ((v.x*.25f)/cardWidth)*selectedCard.getHeight(),.01f
                                            ));
                                        } else {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth,
                                                    getCardY(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()),
                                                            .01f
                                            ));
                                        }
                                    } else if (itemPosition == selectedIndex - 1) {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo(getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth()),
                                                    getCardY(
                                                            itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()),
                                                    .01f
                                            ));
                                        }
                                    }
                                }
                            }
                        if (!positionChanged) {
                            dragDeltaX = Math.abs(Gdx.input.getX() - x0);
                            // Gdx.input y grows downward, so y0 - getY() is the upward distance
                            // since the last reset.
                            elapsedTime = y0 - Gdx.input.getY();
                            // moveCount counts events where the upward motion exceeds the sideways
                            // motion.
                            if (elapsedTime > dragDeltaX) moveCount++;
                            // a mostly upward drag pulls the card out of the hand
                            if (moveCount > 2 || y0 - Gdx.input.getY() > card.getHeight() * .05f) {
                                animating = true;
                                moveCount = 0;
                                // When these actors share a parent, setZIndex clamps to the child
                                // count, so each later call lands above the earlier ones. The
                                // panel, hud, overlay and achievements therefore end up above the
                                // pulled card.
                                selectedCard.setZIndex(1000);
                                actionPanel.setZIndex(1000);
                                if (app.getAppController().getGameSession().isVisible())
                                    app.getAppController().getGameSession().setZIndex(1000);
                                if (overlay.isVisible())
                                    overlay.setZIndex(1000);
                                if (app.stage.getRoot().findActor("achievements") != null)
                                    app.stage.getRoot().findActor("achievements").setZIndex(1000);
                                // Removing the key from the hand first lets the loop below fan the
                                // remaining cards as if the pulled card were gone.
                                gameState.removeCard(draggedKey);
                                for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                                    actionTimer.clear();
                                    actionTimer.scheduleTask(clearTask, 5f);
                                    Card item = cards[indexOfCard(gameState.shownCards[i])];
                                    item.addAction(Actions.parallel(
                                            Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - i,
                                                    gameState.counts[controller.selectedCount]), moveDelay),
                                            Actions.moveTo(
                                                    getCardX(i,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth()),
                                                    getCardY(
                                                            i,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getScreenWidth(),
                                                            app.getAppController().getScreenHeight()),
                                                    moveDelay)
                                    ));
                                }
                                // Once pulled out, this event does not also move the neighbour
                                // below.
                                return;
                            }
                            // While the card is still in the hand, the right neighbour keeps
                            // tracking the touch point as in touchDown.
                            if (selectedIndex != gameState.counts[controller.selectedCount] - 1) {
                                int itemPosition = selectedIndex + 1;
                                Vector2 v = new Vector2(); //local coordinates
                                event.toCoordinates(selectedCard,v);
                                Card item1 = cards[indexOfCard(gameState.shownCards[itemPosition])];
                                actionTimer.clear();
                                actionTimer.scheduleTask(clearTask, 5f);
                                item1.addAction(Actions.moveTo((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                (gameState.counts[controller.selectedCount] -1 - selectedIndex)*overlapWidth -
                                                v.x*((app.getAppController().getScreenWidth()-selectedCard.getWidth()*.4f) -
                                                (gameState.counts[controller.selectedCount] -1 - selectedIndex)*overlapWidth -
                                                getCardX(selectedIndex +1,gameState.counts[controller.selectedCount],
                                                        app.getAppController().getScreenWidth()))/selectedCard.getWidth(),
                                        getCardY(gameState.counts[controller.selectedCount],
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getScreenWidth(),
                                                app.getAppController().getScreenHeight())
                                                + ((v.x*.25f)/selectedCard.getWidth())*controller.baseHeight*controller.bigScale,
                                        .01f
                                ));
                            }
                        }
                    } else {
                        // Out of the hand, the card follows the finger by the pointer delta. The
                        // panel and achievements are kept above it.
                        selectedCard.setZIndex(1000);
                        actionPanel.setZIndex(1001);
                        if (app.stage.getRoot().findActor("achievements")!=null)
                            app.stage.getRoot().findActor("achievements").setZIndex(1002);
                        selectedCard.setPosition(selectedCard.getX() + (Gdx.input.getX() - x0),
                                selectedCard.getY() + (y0 - Gdx.input.getY()));
                        x0 = Gdx.input.getX();
                        y0 = Gdx.input.getY();
                        // Below cardsOffsetY, no table card back is shown.
                        if (selectedCard.getTop() < cardsOffsetY) {
                            for (int i = 0; i< controller.table.cards.size(); i++) {
                                if (!controller.table.cards.get(i).title.isEmpty()) {
                                    cards[indexOfCard(controller.table.cards.get(i).title)].highlight.setVisible(false);
                                }
                            }
                        } else {
                            // Only in place state 9 is the back of the table card under the finger
                            // shown, and only while that card has no cover. All other backs are
                            // hidden.
                            if (controller.stackSizes[controller.selectedCount] == 9) {
                                for (int i = 0; i< controller.table.cards.size(); i++) {
                                    if (!controller.table.cards.get(i).title.isEmpty()) {
                                        cards[indexOfCard(controller.table.cards.get(i).title)].highlight.setVisible(false);
                                    }
                                }
                                int seatIndex = controller.findSlotAt(Gdx.input.getX(), selectedCard.getTop());
                                if (seatIndex != -1) {
                                    if (!controller.table.cards.get(seatIndex).title.equals("") &&
                                            controller.table.cards.get(seatIndex).subtitle.equals("")) {
                                        cards[indexOfCard(controller.table.cards.get(seatIndex).title)].highlight.setVisible(true);
                                    }
                                } else {
                                    for (int i = 0; i< controller.table.cards.size(); i++) {
                                        if (!controller.table.cards.get(i).title.isEmpty()) {
                                            cards[indexOfCard(controller.table.cards.get(i).title)].highlight.setVisible(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                try {
                if (selectedCard != null) {
                // Nothing happens in RESET or for a card that left the hand. Drag state is then
                // not cleared here.
                if (controller.state != GameController.GAME_STATE.RESET && selectedCard.state == 1 && pointer == 0) {
                    int selectedCount = controller.stackSizes[controller.selectedCount];
                    String emptySeatTitle = ""; //empty seat title
                    int seatIndex = controller.findSlotAt(Gdx.input.getX(), selectedCard.getTop());
                    if (seatIndex != -1) {
                        if (controller.table.cards.get(seatIndex).subtitle.equals("")) {
                            emptySeatTitle = controller.table.cards.get(seatIndex).subtitle;
                        }
                    }
                    // A drop is accepted only after the card was pulled out, outside dealing,
                    // above cardsOffsetY, with input unlocked, and in a place state other than
                    // 5..8 and 10. Fewer than 6 table cards are also required, except in state 9.
                    // State 9 further needs a seat under the finger and an unlocked controller.
                    if (animating && !dealing &&
                            !(selectedCard.getTop() < cardsOffsetY) && !app.connectionInProgress &&
                            selectedCount != 5 && selectedCount != 6 && selectedCount != 7 &&
                            selectedCount != 8 && selectedCount != 10 &&
                            (controller.table.cards.size() < 6 || selectedCount == 9) &&
                            !(selectedCount == 9 && (seatIndex == -1 || !emptySeatTitle.equals("") || controller.allStacksOccupied()))) {
                        if (selectedCount == 0 || selectedCount == 1 || selectedCount == 2 ||
                                selectedCount == 3 || selectedCount == 4) {
                            try {
                                // turnIndex is lowered before the drop. If the drop throws, the
                                // card goes back to the hand and turnIndex stays lowered.
                                gameState.turnIndex-=1;
                                dropOnHand(selectedCount);
                            } catch (Exception e) {
                                returnToHand();
                            }
                        } else if (selectedCount == 9 && !(seatIndex == -1 &&
                                !emptySeatTitle.equals("") && controller.allStacksOccupied())) {
                            try {
                                gameState.turnIndex-=1;
                                dropOnSeat(seatIndex);
                            } catch (Exception e) {
                                returnToHand();
                            }
                        } else {
                            returnToHand();
                        }
                    } else {
                        returnToHand();
                    }

                    // Whatever the outcome, table card backs are hidden and the shared drag state
                    // is reset for the next touch.
                    for (int i = 0; i < controller.table.cards.size(); i++) {
                        if (!controller.table.cards.get(i).title.isEmpty()) {
                            cards[indexOfCard(controller.table.cards.get(i).title)].highlight.setVisible(false);
                        }
                    }
                    animating = false;
                    selectedIndex = 0;
                    draggedKey = "";
                    selectedCard = null;
                }
                }
            } catch (Exception e) {
                e.printStackTrace();
                animating = false;
                selectedIndex = 0;
                draggedKey = "";
                selectedCard = null;
            }
            }

            // Places the dragged card as a new table card, reports it to the server, then animates
            // it into its slot. If the table gives no slot, the card returns to the hand.
            void dropOnHand(int selectedCount) {
                // paused stays set until 0.05 s after the move animation ends.
                paused = true;
                actionTimer2.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        paused = false;
                    }
                }, animDuration + .05f);
                JSONObject obj = new JSONObject();
                controller.table.lastIndex++;
                SeatSlot slot = controller.table.addCard(
                        draggedKey, "", false);
                if (slot != null) {
                    // nextInt(51)/10 spans 0..5.0. The x offset therefore lies in -2..-7, scaled
                    // by screen width / 480; for example, a width of 960 gives -4..-14.
                    slot.marginLeft = (-2f - random.nextInt(51) / 10f)*(app.getAppController().getScreenWidth()/480f);
                    // marginRight is used as the y offset (+2..+7, scaled) and marginTop as the
                    // rotation in degrees (2..7).
                    slot.marginRight = (2f + random.nextInt(51) / 10f)*(app.getAppController().getScreenWidth()/480f);
                    slot.marginTop = 2f + random.nextInt(51) / 10f;
                    int activeIndex2 = indexOfCard(draggedKey);
                    Card movingCard = selectedCard;
                    movingCard.state = 2;
                    movingCard.clearActions();
                    // A bottom-left origin makes scale and rotation pivot the same way in table
                    // coordinates and after reparenting into the slot.
                    movingCard.setOrigin(0, 0);
                    float slotX = controller.table.getX() + slot.getX() +
                            (slot.getWidth() - movingCard.getWidth()*controller.overlapRatio)
                                    *.5f;
                    float slotY = controller.table.getY() + slot.getY() +
                            (slot.getHeight() - movingCard.getHeight()*controller.overlapRatio)*.5f;
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    String key2 = draggedKey;
                    try {
                        obj.put("c", key2);
                        // The message name depends on the place state: states 0 and 3 send one
                        // name, all others the other. It is sent before the animation starts.
                        if (selectedCount == 0 || selectedCount == 3)
                            app.getConnection().sendMessage("f", obj);
                        else
                            app.getConnection().sendMessage("t",obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    movingCard.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, animDuration),
                                    Actions.moveTo(slotX + slot.marginLeft, slotY + slot.marginRight, animDuration),
                                    Actions.rotateTo(slot.marginTop, animDuration)
                            ),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    // After the move, the card is reparented into the slot using
                                    // slot-local coordinates with the same offsets, so it stays
                                    // where it landed.
                                    cards[activeIndex2].setPosition(
                                            (slot.cardWidth-movingCard.getWidth()
                                                    *controller.overlapRatio)*.5f + slot.marginLeft,
                                            (slot.cardHeight-movingCard.getHeight()
                                                    *controller.overlapRatio)*.5f + slot.marginRight);
                                    cards[activeIndex2].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                                    cards[activeIndex2].setRotation(slot.marginTop);
                                    cards[activeIndex2].setZIndex(0);
                                    slot.addActor(cards[activeIndex2]);
                                    if (app.getSoundBank().sfxEnabled) {
                                        // Picks one of sounds 1..3 at random.
                                        app.getSoundBank().trowBeat.get(random.nextInt(3) +1).play();
                                    }
                                    // The click listener is added only once the card has landed.
                                    if (!key2.equals(""))
                                        cards[indexOfCard(key2)].addListener(cardClickListener(key2,0));
                                }
                            }))
                    );
                }
                else {
                    returnToHand();
                }
            }

            // Drops onto the seat at seatIndex. A seat titled "sw" takes the card directly. Any
            // other seat gets the card laid over its existing card.
            void dropOnSeat(int seatIndex) {
                paused = true;
                actionTimer2.scheduleTask(new Timer.Task() {
                    @Override
                    public void run() {
                        paused = false;
                    }
                }, animDuration + .05f);
                int seatIndex2 = seatIndex;
                controller.table.lastIndex++;
                if (controller.table.cards.get(seatIndex2).title.equals("sw")) {
                    SeatSlot slot = controller.table.cards.get(seatIndex2);
                    slot.title = draggedKey;
                    Card movingCard = selectedCard;
                    movingCard.state = 2;
                    movingCard.clearActions();
                    int activeIndex2 = indexOfCard(draggedKey);
                    // The card at controller.cardIndex is taken off the stage before the dragged
                    // card takes the seat.
                    cards[controller.deckSize].remove();
                    movingCard.setOrigin(0, 0);
                    float slotX = controller.table.getX() + slot.getX() +
                            (slot.getWidth() - movingCard.getWidth()*controller.overlapRatio)*.5f;
                    float slotY = controller.table.getY() + slot.getY() +
                            (slot.getHeight() - movingCard.getHeight()*controller.overlapRatio)*.5f;
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    String key2 = draggedKey;
                    // Here the listener and the server message go out at once, before the
                    // animation.
                    if (!key2.equals("")) {
                        cards[indexOfCard(key2)].addListener(cardClickListener(key2, 0));
                        JSONObject obj2 = new JSONObject();
                        try {
                            obj2.put("c", key2);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        app.getConnection().sendMessage("s", obj2);
                    }

                    movingCard.addAction(Actions.sequence(
                            Actions.parallel(
                                    Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, animDuration),
                                    Actions.moveTo(slotX + slot.marginLeft, slotY + slot.marginRight, animDuration),
                                    Actions.rotateTo(slot.marginTop, animDuration)
                            ),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    cards[activeIndex2].setPosition(
                                            (slot.cardWidth-movingCard.getWidth()
                                                    *controller.overlapRatio)*.5f + slot.marginLeft,
                                            (slot.cardHeight-movingCard.getHeight()
                                                    *controller.overlapRatio)*.5f + slot.marginRight);
                                    cards[activeIndex2].setRotation(slot.marginTop);
                                    cards[activeIndex2].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                                    if (app.getSoundBank().sfxEnabled) {
                                        app.getSoundBank().trowBeat.get(random.nextInt(3) +1).play();
                                    }
                                    cards[activeIndex2].setZIndex(0);
                                    slot.addActor(cards[activeIndex2]);
                                }
                            })));
                } else {
                    SeatSlot slot = controller.table.addCard(
                            controller.table.cards.get(seatIndex2).title, draggedKey, true);
                    if (slot != null) {
                        // The x offset is 3..7 scaled by width/480 and the y offset is -3..-7
                        // scaled by width/640. offsetRight is the rotation, -5..-9 degrees.
                        slot.marginBottom = (3f + random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/480f);
                        slot.offsetLeft = (-3f - random.nextInt(41)/10f)*(app.getAppController().getScreenWidth()/640f);
                        slot.offsetRight = -5f - random.nextInt(41)/10f;
                        Card movingCard = selectedCard;
                        movingCard.state = 2;
                        movingCard.clearActions();
                        int activeIndex2 = indexOfCard(draggedKey);
                        movingCard.setOrigin(0, 0);
                        float slotX = controller.table.getX() + slot.getX() +
                                (slot.getWidth() - movingCard.getWidth()*controller.overlapRatio)*.5f;
                        float slotY = controller.table.getY() + slot.getY() +
                                (slot.getHeight() - movingCard.getHeight()*controller.overlapRatio)*.5f;
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        String key2 = controller.table.cards.get(seatIndex2).title;
                        String droppedKey = draggedKey;
                        if (!key2.equals("") && !droppedKey.equals("")) {
                            // The covered card's listener gets 1 and the covering card's listener
                            // gets 0.
                            cards[indexOfCard(key2)].addListener(cardClickListener(key2, 1));
                            cards[indexOfCard(droppedKey)].addListener(cardClickListener(droppedKey, 0));
                        }

                        movingCard.addAction(Actions.sequence(
                                Actions.parallel(
                                        Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, animDuration),
                                        Actions.moveTo(slotX + slot.marginBottom, slotY + slot.offsetLeft, animDuration),
                                        Actions.rotateTo(slot.offsetRight, animDuration)
                                ),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        cards[activeIndex2].setPosition(
                                                (slot.cardWidth - movingCard.getWidth()
                                                        * controller.overlapRatio) * .5f + slot.marginBottom,
                                                (slot.cardHeight - movingCard.getHeight()
                                                        * controller.overlapRatio) * .5f + slot.offsetLeft);
                                        cards[activeIndex2].setRotation(slot.offsetRight);
                                        cards[activeIndex2].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                                        slot.addActor(cards[activeIndex2]);
                                        if (app.getSoundBank().sfxEnabled) {
                                            app.getSoundBank().trowBeat.get(random.nextInt(3) + 1).play();
                                        }
                                        // Unlike the other drops, this message goes out only after
                                        // the covering card has landed. It carries the dropped key
                                        // under "b" and the covered key under "c".
                                        controller.table.removeCard("sw", false);
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("b", droppedKey);
                                            obj.put("c", key2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        app.getConnection().sendMessage("b", obj);
                                    }
                                }
                        )));
                    } else {
                        returnToHand();
                    }
                }
            }

            // Animates the selected card back to its fan position. It does nothing in RESET.
            void returnToHand() {
                if (controller.state != GameController.GAME_STATE.RESET) {
                    paused = true;
                    actionTimer2.scheduleTask(new Timer.Task() {
                        @Override
                        public void run() {
                            paused = false;
                        }
                    }, moveDelay + .05f);
                    // The key is re-added only if it is missing and longer than one character, so
                    // an empty key never enters the hand.
                    if (gameState.indexOfCard(draggedKey) == -1 && draggedKey.length() > 1) {
                        gameState.addCard(draggedKey);
                    }
                    if (selectedCard != null) {
                        // All listeners, including any click listener, are replaced by a fresh
                        // drag listener. That listener reads the current index and widths.
                        selectedCard.clearListeners();
                        selectedCard.addCaptureListener(createCardListener(draggedKey));
                        Actor item = selectedCard;
                        // The rotation uses count - position, matching the fan order used
                        // everywhere else.
                        item.addAction(Actions.parallel(
                                Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] -
                                                        gameState.indexOfCard(draggedKey),
                                        gameState.counts[controller.selectedCount]), moveDelay),
                                Actions.moveTo(getCardX(gameState.indexOfCard(draggedKey),
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getScreenWidth()),
                                        getCardY(gameState.indexOfCard(draggedKey),
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getScreenWidth(),
                                                app.getAppController().getScreenHeight()),
                                        moveDelay)
                        ));
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // after half the move, restack the hand and fan it out again
                        app.stage.addAction(
                                Actions.sequence(
                                        Actions.delay(moveDelay*.5f),
                                        new Action() {
                                            @Override
                                            public boolean act(float delta) {
                                                // State is checked again because it may have changed
                                                // to RESET during the delay.
                                                if (controller.state != GameController.GAME_STATE.RESET) {
                                                    // Hand cards are restacked from z-index 27 upward in
                                                    // hand order, with the action panel just above the
                                                    // last card.
                                                    int zIndex = 27;
                                                    for (int i = 0; i < gameState.counts[controller.selectedCount]; i++, zIndex++) {
                                                        Card item = cards[indexOfCard(gameState.shownCards[i])];
                                                        item.setZIndex(zIndex);
                                                    }
                                                    actionPanel.setZIndex(zIndex);
                                                    for (int i = 0; i < gameState.counts[controller.selectedCount]; i++) {
                                                        actionTimer.clear();
                                                        actionTimer.scheduleTask(clearTask, 2.5f);
                                                        Card item = cards[indexOfCard(gameState.shownCards[i])];
                                                        item.clearActions();
                                                        // The whole hand is retargeted over the remaining
                                                        // half of the move and returned to bigScale.
                                                        item.addAction(Actions.parallel(
                                                                Actions.rotateTo(
                                                                        fanAngle(gameState.counts[controller.selectedCount] - i,
                                                                                gameState.counts[controller.selectedCount]), moveDelay*.5f),
                                                                Actions.moveTo(
                                                                        getCardX(i, gameState.counts[controller.selectedCount],
                                                                                app.getAppController().getScreenWidth()),
                                                                        getCardY(
                                                                                i, gameState.counts[controller.selectedCount],
                                                                                app.getAppController().getScreenWidth(),
                                                                                app.getAppController().getScreenHeight()), moveDelay*.5f),
                                                                Actions.scaleTo(controller.bigScale, controller.bigScale, moveDelay*.5f)));
                                                    }

                                                }
                                                // Returning true ends the action after one run.
                                                return true;
                                            }
                                        }
                                )
                        );
                    }
                }
            }
        };
    }
}
