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

public class TableScreen implements Screen {

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    public GameController controller;

    long selectedUserId;
    int selectedPlayerId;
    ScaledLabel[] players;
    ScaledLabel firstPlayerLabel;
    ScaledLabel attackLabel;
    ScaledLabel scoreLabel, scoreLabel2;
    ScaledLabel bonusLabel;

    ScaledLabel rightSeat;

    public ScaledLabel avatar;
    public ScaledLabel statusLabel;

    ScaledLabel bottomLabel;
    Image avatarImage;

    boolean hasDiscardPile = false;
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
    float anchorX, anchorY;

    public BottomBar actionPanel;
    boolean cardsDealt = false;

    RSTGamePlace[] places;

    InfoPanel chatBox;

    CardHand gameState;

    // Card data
    public Card[] cards;

    InfoPanel atlasCache;

    public boolean isInitialized = false;
    Table friendsTable;
    ScrollPane handScroll;
    float handHeight;
    public float cardsOffsetY;
    float bottomMargin = 0.14f;

    // Animation durations
    float shortDelay = 0.2f;
    float baseDelay = 0.5f;
    float longDelay = 1.2f;
    float moveDelay = 0.3f;
    float fadeDuration = 0.3f;
    public float resultDelay = 0.3f;
    float dealDuration = 0.3f;
    float animDuration = 0.6f;
    float flipDuration = 1.5f;
    float dealDelay = 3f;
    float elapsedTime, dragDeltaX, dragStartY;

    public ScaledLabel confirmButton;

    String draggedKey = "";

    Card selectedCard = null;
    int selectedIndex = 0;
    boolean busy, animating, attackEnded, attackEnded2, defenseEnded, isAnimating;
    long lastTapTime = 0;
    boolean paused;

    boolean isRefreshing;
    boolean shirtSelected;
    String cardBackStyle = "shirt_classic";

    protected WindowedMean frameMean = new WindowedMean(5);
    public Random random;

    int dealCount = 0;
    public long gameId = 0;
    int activeSeat = 1;
    boolean dealing = false;
    boolean isSpectator = false;

    long lastMoveTime = 0;
    String lastCommand = "";
    JSONObject lastParams = null;

    Timer timer;
    Timer.Task resetTask, clearTask;
    Timer pauseTimer;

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
            controller.tourStage = params.optInt("t_tour_stage", -1);
            controller.tourWinsCount = params.optInt("t_wins_count", 1);
            controller.isTgTour = params.optBoolean("tour_is_tg", false);
            controller.loadCardTextures("");
            isInitialized = params.optBoolean("tour_is_tg", false);

            // Tournament background
            if (isInitialized && bgImage == null) {
                bgImage = new Image(app.atlas.findRegion("bg_champ"));
                // The background is oversized by 10% on each axis (1080 by 1920 becomes 1188 by
                // 2112) so its edges are not visible.
                bgImage.setSize(app.getAppController().getWidth() * 1.1f, app.getAppController().getHeight() * 1.1f);
                app.stage.addActor(bgImage);
                bgImage.setZIndex(0);
                app.getAppController().getTopBar().remove();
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
                controller.hasPassword = true;
                controller.lastSuffix = params.optString("password");
            }

            // Speed up animations in fast games
            if (controller.isFast) {
                shortDelay = shortDelay * 0.7f;
                baseDelay = baseDelay * 0.7f;
                longDelay = longDelay * 0.7f;
                moveDelay = moveDelay * 0.7f;
                fadeDuration = fadeDuration * 0.7f;
                resultDelay = resultDelay * 0.7f;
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
            gameState.sorted = app.getAppController().getPrefs().getBoolean("valueSort", false);
            gameState.reversed = app.getAppController().getPrefs().getBoolean("turnSort", false);

            // Set player seat info
            controller.selectedCount = params.optInt("position");
            selectedPlayerId = controller.selectedCount;
            selectedUserId = app.getConnection().userId;
            app.getAppController().getPrefs().putLong("currentGame", controller.lastUpdate);
            app.getAppController().getPrefs().putInteger("currentPosition", controller.selectedCount);
            app.getAppController().getPrefs().putBoolean("inGame", true);
            // The flush writes the current game, seat and in-game flag to storage immediately.
            app.getAppController().getPrefs().flush();

            // Initialize bottom bar
            float panelSize = app.getAppController().getWidth() * 0.17f;
            if (app.getMenuHandler().isPhone()) panelSize = app.getAppController().getWidth() * 0.13f;
            if (app.getAppController().getWidth() / app.getAppController().getHeight() >= 0.75f)
                panelSize = app.getAppController().getWidth() * 0.11f;
            // The bar height is 1.25 times the panel size.
            actionPanel = new BottomBar(app.getAppController().getCenterX(), panelSize * 1.25f, app.getAppController().getPrefs().getBoolean("actionButton", false));
            actionPanel.resizeBar(app.getAppController().getCenterX());
            actionPanel.reset();

            // Create UI elements
            buildTableInfo();
            app.stage.addActor(actionPanel);
            createPlaces(controller.playerCount, panelSize);
            positionPlaces(app.getMenuHandler().isPortrait(), app.getAppController().getCenterX(), app.getAppController().getTop());

            layoutSeats(params.optInt("position"));

            createSmileyPanel();

            loadSmilies();

            buildDeck();
            createGlowImages();

            // Store correct anchor position for new game
            anchorX = deckGroup.getX() + deckImage.getX();
            anchorY = deckGroup.getY() + deckImage.getY();

            // At a card spacing of 100, the overlap is 60.
            cardOverlap = cardSpacing * 0.6f;

            // Position card group based on orientation
            if (app.getMenuHandler().isPortrait()) {
                // Portrait adds 0.8 of the base card height, while landscape adds 0.4.
                cardsOffsetY = (app.getAppController().getTop() * 0.3f) * (controller.bigScale) - (bottomMargin * app.getAppController().getWidth()) + controller.baseHeight * 0.8f;
            } else {
                cardsOffsetY = (app.getAppController().getTop() * 0.3f) * (controller.bigScale) - (bottomMargin * app.getAppController().getWidth()) + controller.baseHeight * 0.4f;
            }

            // This reads places[1] and places[3], so createPlaces must have built at least four
            // seats before this point.
            handHeight = app.getAppController().getWidth() * 0.7f - places[3].getHeight() * 2f;

            float test = app.getAppController().getHeight() * 0.7f - handGroup2.getHeight() * 2f - places[1].getHeight() * 2.25f;

            // The hand height becomes the larger of the width-based value and half the
            // height-based value.
            if (handHeight * 2f < test) handHeight = test / 2f;

            // The phone shrink is applied before the table is built, but the wide-screen branch
            // below recomputes handHeight and discards it.
            if (app.getMenuHandler().isPhone()) handHeight = handHeight * 0.9f;

            // Calculate table position
            if (app.getMenuHandler().isPortrait()) {
                // In portrait the table is one handHeight tall; in landscape it is two.
                controller.createTable(cardSpacing * 1.1f, app.getAppController().getTop() - places[3].getHeight() - handHeight, app.getAppController().getCenterX() - (cardSpacing * 0.5f) - cardOverlap, handHeight);
            } else {
                controller.createTable(cardSpacing * 1.1f, app.getAppController().getTop() - handGroup2.getHeight() - (places[1].getHeight() * 1.5f) - handHeight * 2f, app.getAppController().getCenterX() - (cardSpacing * 0.5f) - cardOverlap, handHeight * 2f);
            }

            // Wide screen override
            if (app.getAppController().getWidth() / app.getAppController().getHeight() >= 0.75f) {
                // On wide screens handHeight is recomputed from 0.8 of the height, and the table
                // is narrowed to 0.7 of centerX and shifted right by 0.15 of centerX.
                handHeight = (app.getAppController().getHeight() * 0.8f - handGroup2.getHeight() * 2f - places[1].getHeight() * 2.25f) / 2f;
                controller.table.resize(cardSpacing * 1.1f + app.getAppController().getCenterX() * 0.15f, app.getAppController().getTop() - handGroup2.getHeight() - (places[1].getHeight() * 1.5f) - handHeight * 2f, (app.getAppController().getCenterX() * 0.7f - (cardSpacing * 0.5f) - cardOverlap), handHeight * 2f);
            }

            app.stage.addActor(controller.table);

            sideGroup = new Group();
            // Uses the final handHeight and is centred vertically under the top edge, half the
            // overlap wide.
            sideGroup.setBounds(app.getAppController().getCenterX() - cardOverlap * 0.5f, (app.getAppController().getTop() - handHeight) * 0.5f, cardOverlap * 0.5f, handHeight);
            app.stage.addActor(sideGroup);

            if (controller.isTgTour) bottomLabel.setVisible(true);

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
            actionPanel.bettingPanel.cardsLabel.setText("" + params.optInt("cr"));
            actionPanel.bettingPanel.discardsLabel.setText("" + params.optInt("dis"));
            actionPanel.bettingPanel.handLabel.setText("" + params.optInt("hl"));
            updateZOrder();

            busy = false;
        }
    };

}
