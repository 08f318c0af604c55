package app.table;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Timer;
import com.pelmelin.CardGameApp;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.utils.InfoPanel;

import app.betting.ScaledLabel;
import app.game.model.BottomBar;
import app.game.model.CardsOverlay;
import app.game.model.SeatSlot;
import app.settings.CardHand;
import java.util.Random;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Table screen for the card game. A hand card is dragged from the fanned hand and dropped onto the
 * table, and the server is told which card moved. Drag state lives in the fields below, shared by
 * all card listeners, so only one drag runs at a time.
 */
public class TableScreen implements Screen {

    public Group overlay;

    float shortDelay = 0.2f;

    float longDelay = 1.2f;

    public float animDuration = .3f;;

    float fadeDuration = .3f;

    float moveDelay = .3f;

    public BottomBar actionPanel;

    public GameController controller;
    public CardsOverlay discardPile;

    Group handGroup, handGroup2, attackGroup, overlayGroup2;

    CardHand gameState;

    public Card[] cards;

    ScaledLabel[] players;

    public ScaledLabel avatar;

    ScaledLabel rightSeat;

    public Image deckImage2;

    boolean busy, paused, dealing;

    public float cardsOffsetY;

    RSTGamePlace[] places;

    Timer timer, pauseTimer;

    Image avatarImage;

    Group playerGroup;

    ScaledLabel bonusLabel;

    Image deckImage;

    Group discardGroup;

    ScaledLabel bannerLabel;

    InfoPanel chatBox;

    InfoPanel atlasCache;

    public Random random;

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

    boolean isSpectator = false;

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

    Timer.Task clearTask;

    Timer actionTimer = new Timer();

    Timer actionTimer2 = new Timer();

    String draggedKey = "";

    Card selectedCard = null;

    int selectedIndex = 0;

    boolean animating = false;

    float dragDeltaX;

    float elapsedTime;

    CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();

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
                                    app.getAppController().getTopInset(),
                                    app.getAppController().getHeight()) + card.getHeight() *.25f,
                            .01f));

                    // Caps the overlap so a large hand still fits. For example, height 720 and 6
                    // cards cap it at 0.8*720/6 = 96.
                    if (overlapWidth > 0.8f*app.getAppController().getHeight()/gameState.counts[controller.selectedCount])
                        overlapWidth = 0.8f*app.getAppController().getHeight()/gameState.counts[controller.selectedCount];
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
                                    item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                    v.x*((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                            getCardX(gameState.indexOfCard(item),gameState.counts[controller.selectedCount],
                                                    app.getAppController().getHeight()))/cardWidth,
                                            getCardY(gameState.counts[controller.selectedCount],
                                                    gameState.counts[controller.selectedCount],
                                                    app.getAppController().getHeight(),
                                                    app.getAppController().getTopInset()) +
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
                                    item1.addAction(Actions.moveTo((app.getAppController().getHeight() -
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
                                                app.getAppController().getHeight(),
                                                app.getAppController().getTopInset()) + selectedCard.getHeight() *.25f,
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
                                            item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            v.x*((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                    getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight()))/selectedCard.getWidth(),
                                                    getCardY(gameState.counts[controller.selectedCount],
                                                            gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()) +
                                                            ((v.x*.25f)/cardWidth) * selectedCard.getHeight(), .01f
                                            ));
                                        } else {actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth,
                                                    getCardY(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()),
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
                                                app.getAppController().getHeight(),
                                                app.getAppController().getHeight()) + selectedCard.getHeight() *.25f,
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
                                            item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            v.x*((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth -
                                                            getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                                    app.getAppController().getHeight()))/selectedCard.getWidth(),
                                                    getCardY(gameState.counts[controller.selectedCount],
                                                            gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()) +
                                                            ((v.x*.25f)/cardWidth)*selectedCard.getHeight(),.01f
                                            ));
                                        } else {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                            (gameState.counts[controller.selectedCount] - itemPosition)*overlapWidth,
                                                    getCardY(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()),
                                                            .01f
                                            ));
                                        }
                                    } else if (itemPosition == selectedIndex - 1) {
                                            actionTimer.clear();
                                            actionTimer.scheduleTask(clearTask, 5f);
                                            item1.addAction(Actions.moveTo(getCardX(itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight()),
                                                    getCardY(
                                                            itemPosition,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()),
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
                                if (app.getAppController().getHud().isVisible())
                                    app.getAppController().getHud().setZIndex(1000);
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
                                                            app.getAppController().getHeight()),
                                                    getCardY(
                                                            i,gameState.counts[controller.selectedCount],
                                                            app.getAppController().getHeight(),
                                                            app.getAppController().getTopInset()),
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
                                item1.addAction(Actions.moveTo((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                (gameState.counts[controller.selectedCount] -1 - selectedIndex)*overlapWidth -
                                                v.x*((app.getAppController().getHeight()-selectedCard.getWidth()*.4f) -
                                                (gameState.counts[controller.selectedCount] -1 - selectedIndex)*overlapWidth -
                                                getCardX(selectedIndex +1,gameState.counts[controller.selectedCount],
                                                        app.getAppController().getHeight()))/selectedCard.getWidth(),
                                        getCardY(gameState.counts[controller.selectedCount],
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getHeight(),
                                                app.getAppController().getTopInset())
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
                                    cards[indexOfCard(controller.table.cards.get(i).title)].back.setVisible(false);
                                }
                            }
                        } else {
                            // Only in place state 9 is the back of the table card under the finger
                            // shown, and only while that card has no cover. All other backs are
                            // hidden.
                            if (controller.placeStates[controller.selectedCount] == 9) {
                                for (int i = 0; i< controller.table.cards.size(); i++) {
                                    if (!controller.table.cards.get(i).title.isEmpty()) {
                                        cards[indexOfCard(controller.table.cards.get(i).title)].back.setVisible(false);
                                    }
                                }
                                int seatIndex = controller.findSlotAt(Gdx.input.getX(), selectedCard.getTop());
                                if (seatIndex != -1) {
                                    if (!controller.table.cards.get(seatIndex).title.equals("") &&
                                            controller.table.cards.get(seatIndex).coverTitle.equals("")) {
                                        cards[indexOfCard(controller.table.cards.get(seatIndex).title)].back.setVisible(true);
                                    }
                                } else {
                                    for (int i = 0; i< controller.table.cards.size(); i++) {
                                        if (!controller.table.cards.get(i).title.isEmpty()) {
                                            cards[indexOfCard(controller.table.cards.get(i).title)].back.setVisible(false);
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
                    int selectedCount = controller.placeStates[controller.selectedCount];
                    String emptySeatTitle = ""; //empty seat title
                    int seatIndex = controller.findSlotAt(Gdx.input.getX(), selectedCard.getTop());
                    if (seatIndex != -1) {
                        if (controller.table.cards.get(seatIndex).coverTitle.equals("")) {
                            emptySeatTitle = controller.table.cards.get(seatIndex).coverTitle;
                        }
                    }
                    // A drop is accepted only after the card was pulled out, outside dealing,
                    // above cardsOffsetY, with input unlocked, and in a place state other than
                    // 5..8 and 10. Fewer than 6 table cards are also required, except in state 9.
                    // State 9 further needs a seat under the finger and an unlocked controller.
                    if (animating && !dealing &&
                            !(selectedCard.getTop() < cardsOffsetY) && !app.inputLocked &&
                            selectedCount != 5 && selectedCount != 6 && selectedCount != 7 &&
                            selectedCount != 8 && selectedCount != 10 &&
                            (controller.table.cards.size() < 6 || selectedCount == 9) &&
                            !(selectedCount == 9 && (seatIndex == -1 || !emptySeatTitle.equals("") || controller.isLocked()))) {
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
                                !emptySeatTitle.equals("") && controller.isLocked())) {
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
                            cards[indexOfCard(controller.table.cards.get(i).title)].back.setVisible(false);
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
                            app.getConnection().send("f", obj);
                        else
                            app.getConnection().send("t",obj);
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
                                    if (app.getSocialController().soundOn) {
                                        // Picks one of sounds 1..3 at random.
                                        app.getSocialController().sounds.get(random.nextInt(3) +1).play();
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
                    cards[controller.cardIndex].remove();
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
                        app.getConnection().send("s", obj2);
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
                                    if (app.getSocialController().soundOn) {
                                        app.getSocialController().sounds.get(random.nextInt(3) +1).play();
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
                                        if (app.getSocialController().soundOn) {
                                            app.getSocialController().sounds.get(random.nextInt(3) + 1).play();
                                        }
                                        // Unlike the other drops, this message goes out only after
                                        // the covering card has landed. It carries the dropped key
                                        // under "b" and the covered key under "c".
                                        controller.table.addAction("sw", false);
                                        JSONObject obj = new JSONObject();
                                        try {
                                            obj.put("b", droppedKey);
                                            obj.put("c", key2);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        app.getConnection().send("b", obj);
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
                                                        gameState.positionOf(draggedKey),
                                        gameState.counts[controller.selectedCount]), moveDelay),
                                Actions.moveTo(getCardX(gameState.positionOf(draggedKey),
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getHeight()),
                                        getCardY(gameState.positionOf(draggedKey),
                                                gameState.counts[controller.selectedCount],
                                                app.getAppController().getHeight(),
                                                app.getAppController().getTopInset()),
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
                                                                                app.getAppController().getHeight()),
                                                                        getCardY(
                                                                                i, gameState.counts[controller.selectedCount],
                                                                                app.getAppController().getHeight(),
                                                                                app.getAppController().getTopInset()), moveDelay*.5f),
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
