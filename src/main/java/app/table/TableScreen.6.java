package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.settings.CardHand;
import app.game.model.BottomBar;
import app.game.model.SeatSlot;
import app.net.JsonCallback;
import app.betting.ScaledLabel;
import java.util.Random;

import org.json.JSONObject;

/**
 * Screen for the card table: the player's hand, the other players' places, the table seats, the
 * deck and the discard pile.
 */
public class TableScreen implements Screen {
    Group sideGroup;
    public Group overlay;
    Image backImage;
    Image deckImage;
    public Card[] cards;
    public Random random;
    public BottomBar actionPanel;
    Timer timer;
    RSTGamePlace[] places;
    Timer pauseTimer;
    boolean busy;
    boolean blocked;
    public Image dimBg;
    Group discardPile;
    ScaledLabel[] playerLabels;
    public ScaledLabel infoLabel;
    public ScaledLabel statusLabel;
    Group handGroup;
    Group trumpGroup;
    Group deckGroup;
    Image chipsImage;
    ScaledLabel scoreLabel;
    Group attackGroup;
    InfoPanel rankPanel;
    ScaledLabel bonusLabel;
    public GameController controller;
    CardHand gameState;
    InfoPanel chatBox;
    Timer.Task clearTask;
    Group root;
    /**
     * Durations in seconds, as taken by scene2d Actions and Timer.
     */
    float shortDelay = 0.2F;
    float longDelay = 1.2F;
    float moveDelay = 0.3F;
    float fadeDuration = 0.3F;
    float dealDuration = 0.3F;
    String draggedKey = "";
    Card selectedCard = null;
    int selectedIndex = 0;
    boolean animating = false;
    boolean dealing = false;
    /**
     * Cast at construction, so the running application listener must be a CardGameApp.
     */
    CardGameApp app = ((CardGameApp) Gdx.app.getApplicationListener());
    /**
     * A separate Timer, so clear() drops only the pending clearTask and not tasks put on the
     * shared Timer.
     */
    Timer actionTimer = new Timer();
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
                        cards[indexOfCard(gameState.shownCards[i])].addAction(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - i, gameState.counts[controller.selectedCount]), moveDelay * 0.5f), Actions.moveTo(getCardX(i, gameState.counts[controller.selectedCount], app.getAppController().getCardScale()), getCardY(i, gameState.counts[controller.selectedCount], app.getAppController().getCardScale(), app.getAppController().getAppScale()), moveDelay * 0.5f)));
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
                if (app.getSocialController().soundEnabled)
                    app.getSocialController().discardSounds.get(app.tools.random.nextInt(3) + 1).play();
                for (int j = 0; j < controller.table.cardCount; j++) {
                    SeatSlot seat = controller.table.cards.get(j);
                    int index1 = indexOfCard(seat.title);
                    // The tilt is −45 to 25 degrees inclusive, since nextInt(71) yields 0 to 70.
                    float angle = -45 + random.nextInt(71);
                    // Random.nextInt throws IllegalArgumentException for a bound below 1, so the
                    // discard pile must be at least 1 unit wide. Positive angles land 0 to
                    // 2×width−1 right of the pile, the others 0 to width−1 left of it.
                    float x = angle > 0 ? random.nextInt((int) (discardPile.getWidth() * 2)) : -random.nextInt((int) discardPile.getWidth());
                    // The bound must stay at least 1 after truncation, so the pile height must
                    // exceed baseHeight × 0.7 × overlapRatio by at least 1.
                    float y = random.nextInt((int) (discardPile.getHeight() - controller.baseHeight * 0.7f * controller.overlapRatio));
                    if (index1 != -1) {
                        // defenderIndex is the write cursor into discardCards and advances once
                        // per discarded card, so the array needs room for every card sent there.
                        gameState.discardCards[gameState.defenderIndex++] = seat.title;
                        cards[index1].state = 3;
                        cards[index1].setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        // The move target is the pile-local point (x, y) expressed in the seat's
                        // frame. When run() reparents the card to discardPile with setPosition(x,
                        // y), it stays where the move ended.
                        cards[index1].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(angle, dealDuration), Actions.moveTo(discardPile.getX() + x - controller.table.getX() - seat.getX() - seat.marginLeft, discardPile.getY() + y - controller.table.getY() - seat.getY() - seat.marginRight, dealDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index1].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                cards[index1].setRotation(angle);
                                cards[index1].setPosition(x, y);
                                discardPile.addActor(cards[index1]);
                            }
                        })));
                    }

                    // The covering card uses offsetLeft and marginBottom in place of the first
                    // card's marginLeft and marginRight.
                    int index2 = indexOfCard(seat.subtitle);
                    float angle2 = -45 + random.nextInt(71);
                    float x2 = angle2 > 0 ? random.nextInt((int) (discardPile.getWidth() * 2)) : -random.nextInt((int) discardPile.getWidth());
                    float y2 = random.nextInt((int) discardPile.getHeight());
                    if (index2 != -1) {
                        gameState.discardCards[gameState.defenderIndex++] = seat.subtitle;
                        cards[index2].state = 3;
                        cards[index2].setName("");
                        actionTimer.clear();
                        actionTimer.scheduleTask(clearTask, 2.5f);
                        cards[index2].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(angle2, dealDuration), Actions.moveTo(discardPile.getX() + x2 - controller.table.getX() - seat.getX() - seat.offsetLeft, discardPile.getY() + y2 - controller.table.getY() - seat.getY() - seat.marginBottom, dealDuration)), Actions.run(new Runnable() {
                            @Override
                            public void run() {
                                cards[index2].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                                cards[index2].setRotation(angle2);
                                cards[index2].setPosition(x2, y2);
                                discardPile.addActor(cards[index2]);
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
                if (app.getSocialController().soundEnabled)
                    app.getSocialController().takeSounds.get(random.nextInt(3) + 1).play();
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
                            cards[indexOfCard(gameState.shownCards[i])].addAction(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - i, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(i, gameState.counts[controller.selectedCount], app.getAppController().getCardScale()), getCardY(i, gameState.counts[controller.selectedCount], app.getAppController().getCardScale(), app.getAppController().getAppScale()), moveDelay)));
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
                        if (app.getAppController().getPopup().isVisible())
                            app.getAppController().getPopup().setZIndex(1000);
                        if (overlay.isVisible())
                            overlay.setZIndex(1000);
                        if (app.stage.getRoot().findActor("achievements") != null)
                            app.stage.getRoot().findActor("achievements").setZIndex(1000);
                        // The fan angle uses the hand count before this card is added, because
                        // addCard only runs when the move ends. The re-fan scheduled above
                        // corrects every card once all have arrived.
                        cards[index1].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - offsetIndex, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getCardScale()), getCardY(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getCardScale(), app.getAppController().getAppScale()), moveDelay), Actions.scaleTo(controller.bigScale, controller.bigScale, moveDelay)), Actions.run(new Runnable() {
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
                        if (app.getAppController().getPopup().isVisible())
                            app.getAppController().getPopup().setZIndex(1000);
                        if (overlay.isVisible())
                            overlay.setZIndex(1000);
                        if (app.stage.getRoot().findActor("achievements") != null)
                            app.stage.getRoot().findActor("achievements").setZIndex(1000);
                        cards[index2].addAction(Actions.sequence(Actions.parallel(Actions.rotateTo(fanAngle(gameState.counts[controller.selectedCount] - offsetIndex, gameState.counts[controller.selectedCount]), moveDelay), Actions.moveTo(getCardX(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getCardScale()), getCardY(offsetIndex, gameState.counts[controller.selectedCount], app.getAppController().getCardScale(), app.getAppController().getAppScale()), moveDelay), Actions.scaleTo(controller.bigScale, controller.bigScale, moveDelay)), Actions.run(new Runnable() {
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
                if (app.getSocialController().soundEnabled)
                    app.getSocialController().takeSounds.get(random.nextInt(3) + 1).play();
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
}
