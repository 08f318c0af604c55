/*
 * Handles the server's reply to a card being played back into the hand at index
 * controller.selectedCount. While the controller is in START, it finds the card's sprite and
 * branches on its state: on the table (2), in the side group (3), or at player n's seat (40 + n).
 * Each branch moves the sprite onto the stage at its absolute position, adds the code to
 * gameState, and animates it into the fan. It then re-fans every shown card. Error code 5, or a
 * seat card that cannot be found, triggers a get_table and get_hands resync. Every path ends by
 * scheduling resetTask on actionTimer2.
 */
package app.table;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.delay;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.parallel;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.rotateTo;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;

import app.game.model.SeatSlot;

import app.net.JsonCallback;

import org.json.JSONObject;

class CardPlayListener implements JsonCallback {
    final TableScreen outer;

    CardPlayListener(TableScreen outer) {
        this.outer = outer;
    }

    @Override
    public void onResponse(String tag, JSONObject response) {
        // These two updates happen on every reply, before the state check, so the turn counter
        // advances even when nothing is animated.
        outer.busy = true;
        outer.gameState.turnIndex++;
        String code = response.optString("c");
        // Outside START, only the resetTask at the end is scheduled.
        if (outer.controller.state == GameController.GAME_STATE.START) {
            int idx = outer.indexOfCard(code);
            // Selected cards are shown grey and all others plain, before the card moves.
            if (outer.cards[idx].selected)
                outer.cards[idx].setViewType(Card.CARD_VIEW_TYPE.GREY);
            else
                outer.cards[idx].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
            // state 2: the card lies on the table
            if (outer.cards[idx].state == 2) {
                outer.controller.table.lastIndex--;
                // The slot is looked up by code before removeCard below takes the card off the
                // table.
                SeatSlot slot2 = outer.controller.table.cards.get(outer.controller.table.indexOfName(code));
                // Origin is set to the lower-left corner so the rotate and scale below pivot
                // there. Position converts slot-local to stage coordinates by centring the scaled
                // base size in the slot: a slot 100 wide with baseWidth 80 and overlapRatio 0.5
                // gives 0.5 * (100 - 40) = 30 before the margin.
                outer.cards[idx].setOrigin(0,0);
                outer.cards[idx].setPosition(outer.controller.table.getX() + slot2.getX() + 0.5f * (slot2.getWidth() - outer.controller.baseWidth * outer.controller.overlapRatio) + slot2.marginLeft,
                        outer.controller.table.getY() + slot2.getY() + 0.5f * (slot2.getHeight() - outer.controller.baseHeight * outer.controller.overlapRatio) + slot2.marginRight);
                // Adding to the stage puts the card on top of the root, so the panels and overlays
                // below are raised back above it.
                outer.app.stage.addActor(outer.cards[idx]);
                outer.actionPanel.setZIndex(1000);
                if (outer.app.getAppController().getGameSession().isVisible()) outer.app.getAppController().getGameSession().setZIndex(1000);
                if (outer.overlay.isVisible()) outer.overlay.setZIndex(1000);
                if (outer.app.stage.getRoot().findActor("achievements")!=null) outer.app.stage.getRoot().findActor("achievements").setZIndex(1000);
                outer.controller.table.removeCard(code, false);
                // addCard returns the card's slot in the shown hand, which drives both its fan
                // angle and its position.
                int addIndex = outer.gameState.addCard(code);
                outer.cards[idx].highlight.setVisible(false);
                outer.cards[idx].clearActions();
                outer.cards[idx].clearListeners();
                // The old listeners are dropped so the card only reacts through the hand listener
                // built for its code.
                outer.cards[idx].addCaptureListener(outer.createCardListener(code));
                // Clearing before scheduling restarts the timer, so clearTask fires 2.5 s after
                // the most recent animation, not the first.
                outer.actionTimer.clear();
                outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                // Rotation, move and scale to bigScale run together over moveDelay. With 6 shown
                // cards and addIndex 2 the angle is fanAngle(4, 6).
                outer.cards[idx].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - addIndex, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                        moveTo(outer.getCardX(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay),
                        Actions.scaleTo(outer.controller.bigScale, outer.controller.bigScale, outer.moveDelay)));
                outer.playSpecialCard();
                // Each branch sets state to 1 once the card has been added to gameState.
                outer.cards[idx].state = 1;
                // Inserting a card shifts the slots of the others, so every shown card is re-aimed
                // at its own index i with the same angle and position formulas.
                for (int i = 0; i < outer.gameState.counts[outer.controller.selectedCount]; i++) {
                    outer.actionTimer.clear();
                    outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                    outer.cards[outer.indexOfCard(outer.gameState.shownCards[i])].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - i, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                            moveTo(outer.getCardX(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay)));
                }
            // state 3: the card lies in the side group
            } else if (outer.cards[idx].state == 3) {
                // Leaving the side group lowers defenderIndex by one.
                outer.gameState.defenderIndex--;
                // Side-group-local coordinates become stage coordinates by adding the group's
                // origin.
                outer.cards[idx].setPosition(outer.sideGroup.getX() + outer.cards[idx].getX(), outer.sideGroup.getY() + outer.cards[idx].getY());
                outer.app.stage.addActor(outer.cards[idx]);
                int addIndex = outer.gameState.addCard(code);
                outer.cards[idx].clearListeners();
                outer.cards[idx].addCaptureListener(outer.createCardListener(code));
                outer.actionTimer.clear();
                outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                outer.cards[idx].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - addIndex, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                        moveTo(outer.getCardX(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay),
                        Actions.scaleTo(outer.controller.bigScale, outer.controller.bigScale, outer.moveDelay)));
                outer.cards[idx].state = 1;
                for (int i = 0; i < outer.gameState.counts[outer.controller.selectedCount]; i++) {
                    outer.actionTimer.clear();
                    outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                    outer.cards[outer.indexOfCard(outer.gameState.shownCards[i])].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - i, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                            moveTo(outer.getCardX(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay)));
                }
                outer.actionTimer.clear();
                outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                // Queued on the stage root, so it runs on the stage's next act, after the card
                // actions above are in place.
                outer.app.stage.addAction(new RaiseCardsAction(CardPlayListener.this));
            // state 40 + n: the card lies at the seat of player n
            } else if (outer.cards[idx].state >= 40) {
                // The seat-owner's player index is encoded as state minus 40, and indexOfPlace
                // maps it to the places slot holding that seat.
                int playerIndex = outer.cards[idx].state - 40;
                int playerSeat = outer.indexOfPlace(playerIndex);
                // Seat cards are named by player index followed by position, so this finds the
                // last card in the row: player 2 with 5 cards looks up "24".
                Card playerCard = (Card)outer.places[playerSeat].findActor("" + playerIndex + (outer.gameState.counts[playerIndex] - 1));
                if (playerCard != null) {
                    // When the last seat card is not the played one, codes are swapped so that the
                    // sprite taken from the seat is always the last in the row. The played code
                    // moves onto it and it replaces cards[idx]. If that seat card had a code, idx
                    // is repointed to that code's sprite, which receives the played sprite's old
                    // code.
                    if (!playerCard.code.equals(code)) {
                        if (!playerCard.code.isEmpty()) {
                            idx = outer.indexOfCard(playerCard.code);
                            int pIdx = outer.indexOfCard(code);
                            outer.cards[pIdx].setCode(playerCard.code, outer.controller);
                        } else {
                            outer.cards[idx].setCode("", outer.controller);
                        }
                        playerCard.setCode(code, outer.controller);
                        outer.cards[idx] = null;
                        outer.cards[idx] = playerCard;
                    }
                    outer.cards[idx].clearActions();
                    outer.cards[idx].clearListeners();
                    // The seat's count drops here, before the next-last card is looked up again
                    // further down.
                    outer.gameState.counts[playerIndex]--;
                    // Seat-local coordinates become stage coordinates by adding the place's
                    // origin.
                    outer.cards[idx].setPosition(outer.places[playerSeat].getX() + outer.cards[idx].getX(), outer.places[playerSeat].getY() + outer.cards[idx].getY());
                    outer.cards[idx].clearActions();
                    // Clearing the name keeps this card out of later player-plus-position lookups
                    // at the seat.
                    outer.cards[idx].setName("");
                    outer.cards[idx].setViewType(Card.CARD_VIEW_TYPE.SIMPLE);
                    outer.app.stage.addActor(outer.cards[idx]);
                    int addIndex = outer.gameState.addCard(code);
                    outer.cards[idx].clearListeners();
                    outer.cards[idx].addCaptureListener(outer.createCardListener(code));
                    outer.actionTimer.clear();
                    outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                    outer.cards[idx].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - addIndex, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                            moveTo(outer.getCardX(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(addIndex, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay),
                            Actions.scaleTo(outer.controller.bigScale, outer.controller.bigScale, outer.moveDelay)));
                    outer.cards[idx].state = 1;
                    for (int i = 0; i < outer.gameState.counts[outer.controller.selectedCount]; i++) {
                        outer.actionTimer.clear();
                        outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                        outer.cards[outer.indexOfCard(outer.gameState.shownCards[i])].addAction(parallel(rotateTo(outer.fanAngle(outer.gameState.counts[outer.controller.selectedCount] - i, outer.gameState.counts[outer.controller.selectedCount]), outer.moveDelay),
                                moveTo(outer.getCardX(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth()), outer.getCardY(i, outer.gameState.counts[outer.controller.selectedCount],outer.app.getAppController().getScreenWidth(),outer.app.getAppController().getScreenHeight()), outer.moveDelay)));
                    }
                    outer.actionTimer.clear();
                    outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                    // Queued on the stage root so it runs after the card actions set up above.
                    outer.app.stage.addAction(new RaiseHandAction(CardPlayListener.this));
                    outer.cards[idx].setOrigin(0,0);
                    // Because the count was already decremented, this now finds the new last card
                    // of the row.
                    playerCard = (Card)outer.places[playerSeat].findActor("" + playerIndex + (outer.gameState.counts[playerIndex] - 1));
                    if (playerCard!=null) {
                        outer.actionTimer.clear();
                        outer.actionTimer.scheduleTask(outer.clearTask, 2.5f);
                        // delay(0, …) starts the DelayedMoveAction on this card's next act.
                        playerCard.addAction(delay(0, new DelayedMoveAction(CardPlayListener.this, playerCard, playerSeat, playerIndex)));
                    }
                } else {
                    // No card was found at the seat, so the local view is out of step with the
                    // server. The table and hands are requested again, with isRefreshing raised
                    // between the two commands.
                    if (outer.controller.state == GameController.GAME_STATE.START) {
                        outer.app.getConnection().sendCommand("get_table");
                        outer.isRefreshing = true;
                        outer.app.getConnection().sendCommand("get_hands");
                    }
                }
            }
            // Error 5 is answered with the same resync as a missing seat card; any other code is
            // shown with showError.
            if (response.has("e")) {
                if (response.optInt("e") != 5)
                    outer.showError(response.optInt("e"));
                else if (outer.controller.state == GameController.GAME_STATE.START) {
                    outer.app.getConnection().sendCommand("get_table");
                    outer.isRefreshing = true;
                    outer.app.getConnection().sendCommand("get_hands");
                }
            }
            // The discard pile is raised when the betting panel has a discard pending, and the
            // overlay is kept above it.
            if (outer.actionPanel.bettingPanel.discardPending) outer.discardPile.setZIndex(1000);
            if (outer.overlay.isVisible()) outer.overlay.setZIndex(1000);
        }
        // Runs on every reply, START or not, so the reset always follows moveDelay after the
        // latest response.
        outer.actionTimer2.clear();
        outer.actionTimer2.scheduleTask(outer.resetTask, outer.moveDelay);
    }
}
