/*
 * Handles a server card event whose "b" field names a card, and while the controller is in START
 * moves that card into the local hand with animation. The card's state picks where it comes from:
 * 2 is a table slot, 3 the side group, and 40 or more another player's place. Each branch moves
 * the card to stage coordinates, reparents it to the stage, adds it to gameState through addCard,
 * gives it a fresh listener, animates it to its fan position and re-lays out the whole hand. Every
 * response also advances turnIndex, sets busy and schedules resetTask.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;

import app.game.model.SeatSlot;
import app.net.JsonCallback;

import org.json.JSONObject;

class CardEventHandler implements JsonCallback {
    /**
     * Screen whose actors, timers and game state every branch reads and changes.
     */
    final TableScreen screen;

    CardEventHandler(TableScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onResponse(String e, JSONObject json) {
        // Set on every response, and turnIndex advances on every response too, even for events
        // that are ignored outside START.
        screen.busy = true;
        screen.gameState.turnIndex++;
        // Card code named by the event; it is used to find the card's actor and to look it up by
        // name on the table.
        String cards = json.optString("b");

        // Only START moves cards; any other state falls through to the resetTask scheduling at the
        // end.
        if (screen.controller.state == GameController.GAME_STATE.START) {
            screen.controller.table.lastIndex--;
            // Index into screen.cards; the other-player branch may reassign both this index and
            // the array entry.
            int cardIndex = screen.indexOfCard(cards);
            Card openingCard = screen.cards[cardIndex];
            // Selected cards show grey and all others plain before the move begins.
            if (openingCard.selected) {
                openingCard.setViewType(Card.CARD_VIEW_TYPE.GREY);
            }
            else {
                openingCard.setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            }

            // state says where the card sits now: 2 is a table slot, 3 the side group, 40 or more
            // another player's place, and 1 is written once it is in the hand. Any other value
            // moves nothing but still reaches the error and z-order steps.
            if (openingCard.state == 2) {
                // card taken from a table slot
                SeatSlot seatLayout = screen.controller.table.cards.get(screen.controller.table.indexOfName(cards));
                screen.cards[cardIndex].setOrigin(0, 0);
                // Places the card in stage coordinates, centred in its slot using the scaled size
                // baseWidth*overlapRatio. With slot width 100, baseWidth 80 and ratio 0.5, x is
                // table x + slot x + 30 + marginBottom. The card is positioned before being
                // reparented so it does not jump.
                screen.cards[cardIndex].setPosition(screen.controller.table.getX() + seatLayout.getX() + (seatLayout.getWidth() - screen.controller.baseWidth * screen.controller.overlapRatio) / 2 + seatLayout.marginBottom, screen.controller.table.getY() + seatLayout.getY() + (seatLayout.getHeight() - screen.controller.baseHeight * screen.controller.overlapRatio) / 2 + seatLayout.offsetLeft);
                // Adding it to the stage takes the actor out of its current parent group.
                screen.app.stage.addActor(screen.cards[cardIndex]);
                screen.controller.table.removeCard(cards, true);
                // addCard returns the card's hand position, which drives its fan angle and
                // coordinates.
                int handPosition = screen.gameState.addCard(cards);

                screen.cards[cardIndex].highlight.setVisible(false);
                // Drops the animations and listeners from its table role so that only the hand
                // listener added below reacts.
                screen.cards[cardIndex].clearActions();
                screen.cards[cardIndex].clearListeners();

                screen.cards[cardIndex].addCaptureListener(screen.createCardListener(cards));
                // Timer.clear cancels pending tasks, so each clear-and-schedule pair pushes
                // clearTask back to 2.5 s after the last pair this handler runs.
                screen.actionTimer.clear();
                screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                // Rotates, moves and scales to bigScale in parallel over moveDelay. The angle
                // takes count minus position, so 6 cards at position 2 give fanAngle(4, 6).
                screen.cards[cardIndex].addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - handPosition, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay), Actions.scaleTo(screen.controller.bigScale, screen.controller.bigScale, screen.moveDelay)));
                screen.playSpecialCard();
                screen.cards[cardIndex].state = 1;
                // Re-lays out each entry of shownCards to slot i so the earlier cards shift to fit
                // the new count.
                for (int i = 0; i < screen.gameState.counts[screen.controller.selectedCount]; i++) {
                    screen.actionTimer.clear();
                    screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                    int cardIndex2 = screen.indexOfCard(screen.gameState.shownCards[i]);
                    screen.cards[cardIndex2].addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - i, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay)));
                }
            } else if (openingCard.state == 3) {
                // card taken from the side group
                screen.gameState.defenderIndex--;
                // The card's position is local to the side group, so the group's offset is added
                // to reach stage coordinates before reparenting.
                openingCard.setPosition(screen.sideGroup.getX() + openingCard.getX(), screen.sideGroup.getY() + openingCard.getY());
                screen.app.stage.addActor(openingCard);
                int handPosition = screen.gameState.addCard(cards);

                openingCard.clearListeners();
                openingCard.addCaptureListener(screen.createCardListener(cards));
                screen.actionTimer.clear();
                screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                openingCard.addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - handPosition, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay), Actions.scaleTo(screen.controller.bigScale, screen.controller.bigScale, screen.moveDelay)));
                openingCard.state = 1;
                for (int i = 0; i < screen.gameState.counts[screen.controller.selectedCount]; i++) {
                    screen.actionTimer.clear();
                    screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                    int cardIndex2 = screen.indexOfCard(screen.gameState.shownCards[i]);
                    screen.cards[cardIndex2].addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - i, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay)));
                }
                screen.actionTimer.clear();
                screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                // Queued on the stage after the layout actions and built around this handler.
                screen.app.stage.addAction(new ZOrderAction(this));
            } else if (openingCard.state >= 40) {
                // card taken from another player's place; state - 40 is that player
                int pickingPlayer = openingCard.state - 40;
                // Maps the player number to an index into screen.places.
                int placeId = screen.indexOfPlace(pickingPlayer);
                // Place cards are named by player number then position, so player 2 holding 4
                // cards looks up "23", the last one.
                Card extArea = (Card) screen.places[placeId].findActor("" + pickingPlayer + (screen.gameState.counts[pickingPlayer] - 1));
                // If no such actor exists, nothing moves in this branch.
                if (extArea != null) {
                    // When the place's actor carries another code, codes are exchanged so that
                    // actor becomes the card being taken: it gets the event's code and takes over
                    // an array slot. With a non-empty old code, the previous actor for the event's
                    // code inherits that code and cardIndex moves to the old code's index;
                    // otherwise the previous actor is blanked.
                    if (!extArea.code.equals(cards)) {
                        if (!extArea.code.isEmpty()) {
                            cardIndex = screen.indexOfCard(extArea.code);
                            int cardIndex2 = screen.indexOfCard(cards);
                            screen.cards[cardIndex2].setCode(extArea.code, screen.controller);
                        } else {
                            screen.cards[cardIndex].setCode("", screen.controller);
                        }
                        extArea.setCode(cards, screen.controller);
                        screen.cards[cardIndex] = null;
                        screen.cards[cardIndex] = extArea;
                    }
                    // The place-local position plus the place offset gives stage coordinates.
                    screen.cards[cardIndex].setPosition(screen.places[placeId].getX() + screen.cards[cardIndex].getX(), screen.places[placeId].getY() + screen.cards[cardIndex].getY());
                    // Stops any place animation, drops the player-plus-position name and switches
                    // to the SIMPLE view before moving it to the stage.
                    screen.cards[cardIndex].clearActions();
                    screen.cards[cardIndex].setName("");
                    screen.cards[cardIndex].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    screen.app.stage.addActor(screen.cards[cardIndex]);
                    int handPosition = screen.gameState.addCard(cards);
                    screen.cards[cardIndex].clearListeners();
                    screen.cards[cardIndex].addCaptureListener(screen.createCardListener(cards));
                    screen.actionTimer.clear();
                    screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                    screen.cards[cardIndex].addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - handPosition, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(handPosition, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay), Actions.scaleTo(screen.controller.bigScale, screen.controller.bigScale, screen.moveDelay)));
                    screen.cards[cardIndex].state = 1;
                    for (int i = 0; i < screen.gameState.counts[screen.controller.selectedCount]; i++) {
                        screen.actionTimer.clear();
                        screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                        int cardIndex2 = screen.indexOfCard(screen.gameState.shownCards[i]);
                        screen.cards[cardIndex2].addAction(Actions.parallel(Actions.rotateTo(screen.fanAngle(screen.gameState.counts[screen.controller.selectedCount] - i, screen.gameState.counts[screen.controller.selectedCount]), screen.moveDelay), Actions.moveTo(screen.getCardX(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth()), screen.getCardY(i, screen.gameState.counts[screen.controller.selectedCount], screen.app.getAppController().getScreenWidth(), screen.app.getAppController().getScreenHeight()), screen.moveDelay)));
                    }
                    screen.actionTimer.clear();
                    screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                    // Mirrors the side-group branch, but queues ZOrderAction2 instead.
                    screen.app.stage.addAction(new ZOrderAction2(this));

                    // The count drops only after the move is set up, so the lookup below finds the
                    // new last card, for example "22" once the count is 3.
                    screen.gameState.counts[pickingPlayer]--;
                    screen.cards[cardIndex].setOrigin(0, 0);
                    Card movingCard = (Card) screen.places[placeId].findActor("" + pickingPlayer + (screen.gameState.counts[pickingPlayer] - 1));
                    if (movingCard != null) {
                        screen.actionTimer.clear();
                        screen.actionTimer.scheduleTask(screen.clearTask, 2.5f);
                        // A delay of 0 runs MoveCardAction on a later act of this place card
                        // rather than immediately.
                        movingCard.addAction(Actions.delay(0, new MoveCardAction(this, movingCard, placeId, pickingPlayer)));
                    }

                }
            }
            // Error code 5 is not shown; any other value in "e" goes to showError.
            if (json.has("e")) {
                if (json.optInt("e") != 5) {
                    screen.showError(json.optInt("e"));
                }
            }
            // Z ORDER
            if (screen.actionPanel.bettingPanel.discardPending)
                screen.discardPile.setZIndex(1000);
            // setZIndex past the child count moves an actor to the end so it draws on top. The
            // discard pile goes first when discardPending is set and then the overlay if it is
            // visible, so the overlay ends up on top when both apply.
            if (screen.overlay.isVisible())
                screen.overlay.setZIndex(1000);
            // Z ORDER
        }
        // Runs for every response. Clearing actionTimer2 first leaves a single resetTask pending,
        // due moveDelay after the latest event.
        screen.actionTimer2.clear();
        screen.actionTimer2.scheduleTask(screen.resetTask, screen.moveDelay);

    }

}
