package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.GameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.Popup;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.betting.ScaledLabel;
import app.net.JsonCallback;
import app.settings.CardHand;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableScreen implements Screen {

    public BottomBar actionPanel;
    public Group overlay;
    public Card[] cards;
    public CardsOverlay discardPile;

    public ScaledLabel
            confirmButton,
            bonusLabel, bannerLabel;
    public Random
            random;
    public Image highlightImage;
    ScrollPane handScroll;

    GameApp app = (GameApp) Gdx.app.getApplicationListener();
    public GameController controller;
    CardHand gameState;

    boolean hasDiscardPile;
    /* card refill state */
    boolean isRefreshing = false;
    /**
     * Durations are in seconds.
     */
    float shortDelay = 0.2F;
    float baseDelay = 0.5F;
    float cardStagger = 0.1F;
    float fadeDuration = 0.3F;
    public float slideDuration = 0.3F;
    float dealDuration = 0.3F;

    Group
            cardGroup,
            deckGroup,
            discardGroup,
            playerGroup,
            overlayGroup,
            handGroup,
            sideGroup,
            discardArea;
    Image
            deckImage,
            trumpSuitImage,
            discardImage,
            avatarImage;
    ScaledLabel attackLabel, attackModeLabel, rightSeat, avatar;
    ScaledLabel[] players;

    Image[] playerShirts;
    Popup atlasCache;
    Popup chatBox;

    // target position of the trump card under the deck
    float anchorX, anchorY;

    boolean isSpectator = false;
    //card back
    String cardBackStyle = "shirt_classic";
    boolean busy, paused;
    Card pickedCard = null;

    RSTGamePlace[] places;
    Timer.Task resetTask;
    Timer timer;
    Timer pauseTimer;
    Timer.Task clearTask;
    Timer actionTimer = new Timer();
    Timer actionTimer2 = new Timer();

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
                if (app.getLayout().isLowRes()) hd = "shirt@0_5x";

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

            discardImage.setVisible(false);
            if (controller.hideSide) sideGroup.setVisible(false);
            if (controller.isAttacking) attackModeLabel.setVisible(false);
            if (atlasCache != null) atlasCache.setVisible(false);

            // Only occupied seats, those with seatIndex not -1, have their timers reset. Six
            // places are assumed.
            for (int i = 0; i < 6; i++) {
                if (places[i].seatIndex != -1) {
                    places[i].greenTimer.reset(places[i].greenFrame, true);
                }
            }
            gameState = null;
            // A fresh hand per game. Both sort preferences default to off.
            gameState = new CardHand(controller);
            gameState.sorted = app.getLayout().getPreferences().getBoolean("valueSort", false);
            gameState.reversed = app.getLayout().getPreferences().getBoolean("turnSort", false);
            actionPanel.controls.takeButton.setTouchable(Touchable.enabled);
            actionPanel.controls.doneButton.setTouchable(Touchable.enabled);
            actionPanel.controls.passButton.setTouchable(Touchable.enabled);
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
                                    getCardX(card, gameState.counts[controller.selectedCount], app.getLayout().getWidth()),
                                    getCardY(card, gameState.counts[controller.selectedCount], app.getLayout().getWidth(), app.getLayout().getHeight()));
                            cards[currentIndex].setRotation
                                    (fanAngle(gameState.counts[controller.selectedCount] - card, gameState.counts[controller.selectedCount]));
                            // Old actions and listeners are dropped so that a rebuilt card carries
                            // exactly one capture listener and no leftover tween.
                            cards[currentIndex].clearActions();

                            cards[currentIndex].clearListeners();
                            cards[currentIndex].addCaptureListener(createCardListener(currentCardId));
                            app.stageGroup.addActor(cards[currentIndex]);

                            // re-fan the cards already in the hand
                            for (int j = 0; j < gameState.counts[controller.selectedCount]; j++) {
                                cards[indexOfCard(gameState.shownCards[j])]
                                        .setRotation(fanAngle(gameState.counts[controller.selectedCount] - j, gameState.counts[controller.selectedCount]));
                                cards[indexOfCard(gameState.shownCards[j])].setPosition(
                                        getCardX(j, gameState.counts[controller.selectedCount], app.getLayout().getWidth())
                                        , getCardY(j, gameState.counts[controller.selectedCount], app.getLayout().getWidth(), app.getLayout().getHeight()));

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
            gameState.deckSize = err.optInt("deck");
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
            if (gameState.deckSize < 2) {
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
                    trumpSuitImage = new Image(controller.frontAtlas.findRegion(drawable));
                    trumpSuitImage.setBounds(deckImage.getWidth() * -0.2f,
                            deckGroup.getY() + deckImage.getY(),
                            deckImage.getWidth() * 0.8F,
                            deckImage.getHeight() * 0.8F);
                    app.stageGroup.addActor(trumpSuitImage);
                    // The delay grows with the number of dealt ids: with initTime 6 it is 0.1 * 5
                    // + 0.5 * 2 = 1.5 s. With initTime 0 it is still 0.9 s.
                    trumpSuitImage.addAction(Actions.delay(cardStagger * (initTime - 1) + baseDelay * 2F, Actions.run(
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
                    app.stageGroup.addActor(discardGroup);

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

                    controller.table.playedCount++;
                    Card c1 = cards[indexOfCard(key)];
                    //value = null means only one card has been played
                    SeatSlot s = controller.table.placeCard(key, "", false);
                    // Despite their names, marginLeft is the x offset, marginRight the y offset
                    // and marginTop the rotation in degrees. The offsets span 2 to 7 units scaled
                    // by baseSize / 480, so baseSize 960 gives 4 to 14. The angle is not scaled.
                    s.marginLeft = -2.0F - (random.nextInt(51)) / 10F;
                    s.marginLeft *= (app.getLayout().getBaseSize() / 480F);
                    s.marginRight = 2 + (random.nextInt(51)) / 10F;
                    s.marginRight *= (app.getLayout().getBaseSize() / 480F);
                    s.marginTop = 2 + (random.nextInt(51)) / 10F;
                    c1.state = 2;
                    c1.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    c1.setPosition(deckGroup.getX() + deckImage.getX(),
                            deckGroup.getY() + deckImage.getY());
                    c1.setRotation(deckImage.getRotation());
                    app.stageGroup.addActor(c1);
                    c1.clearActions();
                    c1.setOrigin(0, 0);
                    // Clearing first means each placed card restarts the countdown, so clearTask
                    // fires 2.5 s after the last card scheduled here.
                    actionTimer.clear();
                    actionTimer.scheduleTask(clearTask, 2.5f);
                    // There is no moveTo, so the card scales and turns at the deck. It then jumps
                    // into the slot, centred by (slot size - scaled size) / 2 plus the offsets.
                    c1.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, slideDuration),
                            Actions.rotateTo(s.marginTop, slideDuration)),
                            Actions.run(new Runnable() {
                                @Override
                                public void run() {
                                    c1.setPosition((s.cardWidth - (c1.getWidth() * controller.overlapRatio)) * 0.5F + s.marginLeft,
                                            (s.cardHeight - (c1.getHeight() * controller.overlapRatio)) * 0.5F + s.marginRight);
                                    c1.setRotation(s.marginTop);
                                    s.addActor(c1);
                                    if (app.getSounds().enabled) {
                                        // Plays one of the sounds at index 1 to 3.
                                        app.getSounds().cardSounds.get(random.nextInt(3) + 1).play();
                                    }
                                }
                            })
                    ));
                    // An uncovered attack card arrives as the string "null" or as an empty value.
                    if (!value.equals("null") && !value.equals("") && tableCards.optString(key) != null) {
                        controller.table.playedCount++;
                        Card c2 = cards[indexOfCard(value)];
                        controller.table.placeCard(key, value, true);
                        // The covering card uses its own offsets. x spans 3 to 7 scaled by / 480,
                        // y spans -7 to -3 scaled by / 640, and the final angle spans -9 to -5
                        // degrees unscaled. It animates towards marginTop and then snaps to this
                        // angle.
                        s.marginBottom = 3 + (random.nextInt(41)) / 10F;
                        s.marginBottom *= (app.getLayout().getBaseSize() / 480F);
                        s.marginRightOffset = -3 - (random.nextInt(41)) / 10F;
                        s.marginRightOffset *= (app.getLayout().getBaseSize() / 640F);
                        s.marginLeftOffset = -5 - (random.nextInt(41)) / 10F;
                        c2.state = 2;
                        c2.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                        c2.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        c2.setRotation(deckImage.getRotation());
                        app.stageGroup.addActor(c2);
                        c2.clearActions();

                        c2.setOrigin(0, 0);

                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        c2.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, slideDuration),
                                Actions.rotateTo(s.marginTop, slideDuration)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        c2.setPosition((s.cardWidth - (c2.getWidth() * controller.overlapRatio)) * 0.5F + s.marginBottom,
                                                (s.cardHeight - (c2.getHeight() * controller.overlapRatio)) * 0.5F + s.marginRightOffset);
                                        c2.setRotation(s.marginLeftOffset);
                                        s.addActor(c2);
                                        if (app.getSounds().enabled) {
                                            app.getSounds().cardSounds.get(random.nextInt(3) + 1).play();
                                        }
                                    }
                                })
                        ));
                    }
                    // 1000 is beyond any child count, so these go to the top, above the newly
                    // added cards.
                    if (hasDiscardPile) {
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
                            shift = random.nextInt((int) (discardArea.getWidth() * 2));
                        else
                            shift = -random.nextInt((int) (discardArea.getWidth()));
                        float fixedX = shift;
                        // nextInt needs a positive bound. discardArea must be taller than 0.7 *
                        // baseHeight * overlapRatio by at least one pixel, and at least one pixel
                        // wide, or this throws.
                        float fixedY = random.nextInt((int) (discardArea.getHeight() - (controller.baseHeight * 0.7f * controller.overlapRatio)));

                        // Each discard gets a new actor outside the cards array. It shows its back
                        // only on arrival.
                        Card currentCard = new Card("", controller);
                        currentCard.setPosition(deckGroup.getX() + deckImage.getX(),
                                deckGroup.getY() + deckImage.getY());
                        currentCard.setRotation(deckImage.getRotation());
                        app.stageGroup.addActor(currentCard);
                        currentCard.state = 3;
                        currentCard.setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // The flight uses stage coordinates. On arrival the card is re-parented
                        // with local offsets.
                        currentCard.addAction(Actions.sequence(Actions.parallel(Actions.scaleTo(controller.overlapRatio, controller.overlapRatio, dealDuration),
                                Actions.rotateTo(rotation, dealDuration),
                                Actions.moveTo(discardArea.getX() + fixedX, discardArea.getY() + fixedY, dealDuration)),
                                Actions.run(new Runnable() {
                                    @Override
                                    public void run() {
                                        currentCard.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                        currentCard.setRotation(rotation);
                                        currentCard.setPosition(fixedX, fixedY);
                                        discardArea.addActor(currentCard);
                                    }
                                })
                        ));
                    }
                }
            }
        }

    };
}
