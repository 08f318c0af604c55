/*
 * Handles the server message that starts a round. It marks the table busy, switches the controller
 * to START and hides between-round widgets, then deals the number of cards the message gives each
 * seat. Local cards come from savedCards, go to the stage face down, and are later flipped by
 * FlipCardAction. Other seats get face-down cards that fly into their place, are restacked by
 * RestoreZIndexAction and are fanned by DrawCardRunnable. Results in "win" and seats in "off" are
 * then shown, and resetTask is scheduled on actionTimer2.
 */
package app.table;

import app.net.JsonCallback;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.utils.Card;

import org.json.JSONArray;
import org.json.JSONObject;

class RoundStartListener implements JsonCallback {
    final TableScreen tableScreen;

    RoundStartListener(TableScreen aTableScreen) {
        tableScreen = aTableScreen;
    }

    @Override
    public void onResponse(String message, JSONObject j) {
        tableScreen.busy = true;
        tableScreen.controller.state = GameController.GAME_STATE.START;
        if (tableScreen.hideBonus) {
            tableScreen.isInitialized = true;
        }
        tableScreen.bottomLabel.setVisible(false);
        tableScreen.setSeatsVisible(false);
        if (tableScreen.handGroup2 != null) {
            tableScreen.handGroup2.setVisible(true);
        }
        if (tableScreen.attackGroup != null) {
            tableScreen.attackGroup.setVisible(false);
        }
        if (tableScreen.rightSeat != null) {
            tableScreen.rightSeat.setVisible(false);
        }
        if (tableScreen.atlasCache != null) {
            tableScreen.atlasCache.setVisible(false);
        }
        // These three betting-panel buttons are made touchable for the round.
        tableScreen.actionPanel.bettingPanel.cancelButton.setTouchable(Touchable.enabled);
        tableScreen.actionPanel.bettingPanel.helpButton.setTouchable(Touchable.enabled);
        tableScreen.actionPanel.bettingPanel.trashButton.setTouchable(Touchable.enabled);
        // An attackIndex of 0 or 1 leaves attackLabel as it was.
        if (tableScreen.gameState.attackIndex > 1) {
            tableScreen.attackLabel.setText("" + tableScreen.gameState.attackIndex);
        }
        JSONObject jj = j.optJSONObject("cards");
        // "cards" maps seat numbers as strings to how many cards each draws. Seats are visited
        // from "0" up to the object's size, and optInt yields 0 for an absent key, so that seat
        // draws nothing.
        for (int i = 0; i < jj.length(); i++) {
            int co = jj.optInt("" + i);
            if (i == tableScreen.controller.selectedCount) {
                for (int c = 0; c < co; c++) {
                    // addCard's return value becomes the slot FlipCardAction moves this card to.
                    int newCount = tableScreen.gameState.addCard(tableScreen.gameState.savedCards[c]);
                    int index = tableScreen.indexOfCard(tableScreen.gameState.savedCards[c]);
                    // -1 means no actor holds this code, so nothing is animated for it.
                    if (index != -1) {
                        tableScreen.cards[index].setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                        tableScreen.cards[index].state = 1;
                        // The actor goes on the stage, so it starts at the deck's stage position,
                        // deckGroup's offset plus deckImage's, with origin 0,0 and the deck's
                        // rotation.
                        tableScreen.cards[index].setPosition(tableScreen.deckGroup.getX() + tableScreen.deckImage.getX(),
                                tableScreen.deckGroup.getY() + tableScreen.deckImage.getY());
                        tableScreen.cards[index].setScale(tableScreen.controller.smallScale);
                        tableScreen.cards[index].setOrigin(0, 0);
                        tableScreen.cards[index].setRotation(tableScreen.deckImage.getRotation());
                        tableScreen.app.stage.addActor(tableScreen.cards[index]);
                        // Each dealt card pushes clearTask back to 2.5 s from now.
                        tableScreen.actionTimer.clear();
                        tableScreen.actionTimer.scheduleTask(tableScreen.clearTask,
                                2.5f);
                        // The delay uses the seat index i, not c, so all of the local player's
                        // cards wait i * 0.1 s together, e.g. 0.2 s at seat 2.
                        tableScreen.cards[index].addAction(Actions.sequence(Actions.delay(i * 0.1f,
                                new FlipCardAction(this, index, newCount,
                                        tableScreen.gameState.savedCards[c]))));
                    }
                }
            } else {
                // Cards for other seats are children of their place, so the positions below are
                // relative to it.
                int cx = tableScreen.indexOfPlace(i);
                for (int c = 0; c < co; c++) {
                    Card cl;
                    // When attackIndex is 0, attackLabel reads 1 and the trump card's actor
                    // exists, that actor is dealt instead of a new blank card, and discardGroup is
                    // cleared.
                    if (tableScreen.gameState.attackIndex == 0 &&
                            (Integer.parseInt(tableScreen.attackLabel.getText().toString())) == 1 &&
                            (tableScreen.indexOfCard(tableScreen.gameState.trumpSuit)) != -1) {
                        cl = tableScreen.cards[tableScreen.indexOfCard(tableScreen.gameState.trumpSuit)];
                        tableScreen.discardGroup = null;
                    } else {
                        cl = new Card("", tableScreen.controller);
                    }
                    cl.setViewType(Card.CARD_VIEW_TYPE.BACKGROUND);
                    cl.setScale(tableScreen.controller.smallScale);
                    // Deck position minus place position starts the card on top of the deck, in
                    // the place's coordinates.
                    cl.setPosition(tableScreen.deckGroup.getX() + tableScreen.deckImage.getX() - tableScreen.places[cx].getX(),
                            tableScreen.deckGroup.getY() + tableScreen.deckImage.getY() - tableScreen.places[cx].getY());
                    cl.setRotation(tableScreen.deckImage.getRotation());
                    // Seat then count before increment, e.g. seat 3 holding 2 cards gives "32",
                    // which RestoreZIndexAction turns into z-index 2.
                    cl.setName("" + i + tableScreen.gameState.counts[i]);
                    tableScreen.gameState.counts[i]++;
                    tableScreen.places[cx].addActor(cl);
                    // Bottom-center origin, so scaling and rotation pivot on the card's lower
                    // edge.
                    cl.setOrigin(cl.getWidth() * 0.5f, cl.getHeight());
                    // attackLabel is only read here, not lowered, and the deck is hidden while it
                    // shows 1.
                    if ((Integer.parseInt(tableScreen.attackLabel.getText().toString())) == 1) {
                        tableScreen.deckImage.setVisible(false);
                    }
                    tableScreen.places[cx].setZIndex(1000);
                    tableScreen.actionTimer.clear();
                    tableScreen.actionTimer.scheduleTask(tableScreen.clearTask,
                            2.5f);
                    // The move to (0, -height) runs over baseDelay while the shrink to minOverlap
                    // takes half of it. Then the z-index is restored, and the card glides to its
                    // centered slot at computeCardY for the updated count as DrawCardRunnable fans
                    // the hand.
                    Action moveAction = Actions.moveTo(0, -cl.getHeight(), tableScreen.baseDelay),
                            // scale in the air
                            scaleAction = Actions.scaleTo(tableScreen.controller.minOverlap,
                                    tableScreen.controller.minOverlap, tableScreen.baseDelay * 0.5f),
                            transitAction = Actions.parallel(moveAction, scaleAction), cardAction;
                    Action EndCardAction = new RestoreZIndexAction(this, cl);

                    cardAction = Actions.sequence(transitAction,
                            EndCardAction, Actions.parallel(
                                    Actions.moveTo(tableScreen.places[cx].getWidth() * 0.5f - cl.getWidth() * 0.5f,
                                            tableScreen.computeCardY(i,
                                                    tableScreen.gameState.counts[i],
                                                    tableScreen.gameState.counts[i]) - cl.getHeight(),
                                            tableScreen.baseDelay),
                                    Actions.run(new DrawCardRunnable(this, cl, i))));
                    cl.addAction(cardAction);
                }
            }
        }
        // "win" maps player numbers to amounts, and a negative amount is shown as a loss. The fool
        // hat depends on how the round ended: by surrender (attackEnded) or by draw (defenseEnded).
        if (!j.isNull("win")) {
            JSONObject jw = j.optJSONObject("win");
            // Only seats below playerCount that appear in "win" are marked, and an amount of 0
            // takes the gain branch.
            for (int w = 0; w < tableScreen.controller.playerCount; w++) {
                if (jw.has("" + w)) {
                    int ww = tableScreen.indexOfPlace(w);
                    if (jw.optLong("" + w) < 0) {
                        if (tableScreen.attackEnded) {
                            tableScreen.places[ww].setHatFoolSurrender();
                        } else if (tableScreen.defenseEnded) {
                            tableScreen.places[ww].setHatFoolDraw();
                        } else {
                            tableScreen.places[ww].setHatFool();
                        }
                        tableScreen.places[ww].minusLabel.setText(tableScreen.app.formatCompactNumber(jw.optLong("" + w)));
                        tableScreen.places[ww].hatGroup.setVisible(true);
                    } else {
                        tableScreen.places[ww].plusLabel.setText(tableScreen.app.formatCompactNumber(jw.optLong("" + w)));
                        tableScreen.places[ww].dollarGroup.setVisible(true);
                    }
                    // MY_WIN is set when the message's "id" equals the local seat and at least one
                    // listed seat is processed.
                    if (j.optInt("id") == tableScreen.controller.selectedCount) {
                        tableScreen.controller.state = GameController.GAME_STATE.MY_WIN;
                    }
                }
            }
        }
        // "off" lists seat numbers, and each one's place shows the disconnect icon.
        JSONArray jof = j.optJSONArray("off");
        for (int f = 0; f < jof.length(); f++) {
            int fl = jof.optInt(f);
            int x = tableScreen.indexOfPlace(fl);
            tableScreen.places[x].disconnectIcon.setVisible(true);
        }
        // actionTimer2 is cleared first, so only this resetTask is pending, due moveDelay after
        // the message.
        tableScreen.actionTimer2.clear();
        tableScreen.actionTimer2.scheduleTask(tableScreen.resetTask,
                tableScreen.moveDelay);
    }
}
