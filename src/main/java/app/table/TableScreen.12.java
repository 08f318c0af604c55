package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;
import app.settings.CardHand;
import app.game.model.BottomBar;
import app.betting.ScaledLabel;
import java.util.Random;

import org.json.JSONObject;

public class TableScreen implements Screen {

    public BottomBar actionPanel;
    public ScaledLabel avatar;
    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
    public Card[] cards;
    public Group overlay;
    Group overlayGroup2;

    public Image deckImage2;
    public float cardMoveDuration = 0.3f;
    public long gameId = 0;
    public GameController controller;
    public ScaledLabel scoreLabel2;
    public Random random;
    public float cardsOffsetY;
    Image avatarImage;
    RSTGamePlace[] places;
    Group playerGroup;
    Image deckImage, discardImage;
    ScaledLabel attackLabel, discardLabel, scoreLabel;
    ScaledLabel[] seatLabels;
    Group deckGroup, discardGroup, discardGroup2, overlayGroup;
    InfoPanel chatBox;
    Group handGroup;
    float shortDelay = 0.2f;
    float baseDelay = 0.5f;
    float longDelay = 1.2f;
    float moveDelay = 0.3f;
    float fadeDuration = 0.3f;
    float dealDuration = 0.3f;
    float animDuration = 0.6f;
    float flipDuration = 1.5f;
    float dealDelay = 3f;
    float cardSpacing;
    String draggedKey = "";
    Card selectedCard = null;
    CardHand gameState;
    int selectedIndex = 0;
    boolean animating = false;
    boolean isAnimating = false;
    long lastTapTime = 0;
    int dealCount = 0;
    int activeSeat = 1;
    boolean dealing = false;
    float bottomMargin = 0.14f;
    boolean isRefreshing = false;
    boolean shirtSelected = false;
    boolean busy;
    boolean pending;
    String cardBackStyle = "shirt_classic";
    Timer.Task clearTask;
    Timer timer;
    Timer pauseTimer;
    InfoPanel atlasCache;
    Timer actionTimer = new Timer();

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
                    app.getConnection().send("get_table");
                    // isRefreshing is raised before "get_hands" is sent, so it is already set when
                    // the hands reply arrives.
                    isRefreshing  = true;
                    app.getConnection().send("get_hands");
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
                        app.getConnection().send("get_table");
                    }
                }
                if (req==true) {
                    if (controller.state == GameController.GAME_STATE.START || controller.state == GameController.GAME_STATE.MY_WIN) {
                        isRefreshing = true;
                        app.getConnection().send("get_hands");
                    }
                }
            }
        }
    }


    @Override
    public void hide() {
        // Queued requests are dropped and timers stopped before listeners are detached, so nothing
        // scheduled earlier fires into a hidden screen.
        app.getConnection().pendingRequests.clear();
        if (pauseTimer != null) pauseTimer.clear();
        if (actionTimer != null) actionTimer.clear();

        // Every server message handler registered for this screen is detached, so replies arriving
        // after hide() are not dispatched here.
        app.getConnection().setListener("game", null);
        app.getConnection().setListener("features", null);
        app.getConnection().setListener("cp", null);
        app.getConnection().setListener("player_swap_request", null);
        app.getConnection().setListener("p", null);

        app.getConnection().setListener("game_ready", null);
        app.getConnection().setListener("ready_timeout", null);
        app.getConnection().setListener("btn_ready_on", null);
        app.getConnection().setListener("btn_ready_off", null);
        app.getConnection().setListener("ready_on", null);
        app.getConnection().setListener("ready_off", null);
        app.getConnection().setListener("game_start", null);
        app.getConnection().setListener("player_pos", null);
        app.getConnection().setListener("chs", null);
        app.getConnection().setListener("user_info", null);

        app.getConnection().setListener("hand", null);
        app.getConnection().setListener("order", null);
        app.getConnection().setListener("turn", null);
        app.getConnection().setListener("mode", null);
        app.getConnection().setListener("end_turn", null);
        app.getConnection().setListener("t", null);
        app.getConnection().setListener("f", null);
        app.getConnection().setListener("s", null);
        app.getConnection().setListener("rt", null);
        app.getConnection().setListener("rf", null);
        app.getConnection().setListener("rs", null);
        app.getConnection().setListener("b", null);
        app.getConnection().setListener("rb", null);
        app.getConnection().setListener("rct", null);
        app.getConnection().setListener("rcb", null);
        app.getConnection().setListener("hl", null);
        app.getConnection().setListener("discard", null);
        app.getConnection().setRawListener("smile", null);
        app.getConnection().setListener("surrender", null);
        app.getConnection().setListener("draw", null);
        app.getConnection().setListener("win", null);
        app.getConnection().setListener("game_over", null);
        app.getConnection().setListener("game_reset", null);
        app.getConnection().setListener("game_status", null);
        app.getConnection().setListener("p_off", null);
        app.getConnection().setListener("p_on", null);
        app.getConnection().setListener("table", null);
        app.getConnection().setListener("hands", null);
        app.getConnection().setListener("not_enough_coins", null);

        if (overlayGroup2 != null) {
            overlayGroup2.remove();
            overlayGroup2 = null;
            playerGroup = null;
        }

        if (app.stage != null) {
            for (int i = 0; i < app.stage.getActors().size; i++) {
                app.stage.getActors().items[i].remove();
            }
            // After dispose the stage cannot be reused and must be created again before the table
            // is shown.
            app.stage.dispose();
        }
        controller = null;
        gameState = null;
        app.getMenuHandler().reset();
        hideMenu();
        gameId = 0;
        // Throwable is caught so a failure while releasing assets does not stop the field reset
        // below.
        try {
            app.assetCache.finalize();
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
            attackLabel = new ScaledLabel("" + controller.deckSize, app.getAppController().getPrefs(), 0.25f, Touchable.disabled, controller.baseWidth * controller.smallScale, 0.035f * app.getAppController().getFontUnit(), Align.left, 0.01f * app.getAppController().getPaddingUnit(), 0f);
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

}
