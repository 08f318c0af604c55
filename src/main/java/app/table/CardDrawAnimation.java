/*
 * Flies one face-down card from the deck into another player's seat. It names the card after its
 * fan slot, counts it into that hand, lowers the deck counter and raises the seat above the table.
 * The card shrinks and drops in the air, PrepareCardRunnable runs, and then the card glides to its
 * slot while FlyCardRunnable starts alongside.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.pelmelin.durak.utils.Card;

/**
 * Animation for flying the card from the deck to the opponent's hand
 */
class CardDrawAnimation implements Runnable {
    final TableScreen tableScreen;
    final Card card;
    final int playerIndex, placeIndex;

    CardDrawAnimation(TableScreen aTableScreen, Card aCard, int aPlayer, int aPlace) {
        tableScreen = aTableScreen;
        card = aCard;
        playerIndex = aPlayer;
        placeIndex = aPlace;
    }

    @Override
    public void run() {
        Action EndCardAction;
        Action cardAction, delayedCardMoveAction, moveAction, scaleAction1;

        // The name is the player index followed by the count before this card, e.g. player 2
        // holding 3 cards gives "23"; RestoreZIndexAction turns the part after the first character
        // back into a z-index.
        card.setName("" + playerIndex + tableScreen.gameState.counts[playerIndex]);

        // Incremented before the glide is built, so computeCardY below sees the hand including
        // this card.
        tableScreen.gameState.counts[playerIndex]++;
        // attackLabel holds a number that drops by one per drawn card; when it goes from 2 to 1
        // the deck image is hidden.
        tableScreen.attackLabel.setText("" + (Integer.parseInt(tableScreen.attackLabel.getText().toString()) - 1));
        if (Integer.parseInt(tableScreen.attackLabel.getText().toString()) == 1) {
            tableScreen.deckImage.setVisible(false);
        }
        // Seat 1000, action panel 1001, session menu 1002 and overlay 1003 keep each later layer
        // above the flying card.
        tableScreen.places[placeIndex].setZIndex(1000);
        tableScreen.actionPanel.setZIndex(1001);
        //keep a visible menu above the cards
        if (tableScreen.app.getAppController().getGameSession().isVisible()) {
            tableScreen.app.getAppController().getGameSession().setZIndex(1002);
        }
        if (tableScreen.overlay.isVisible()) {
            tableScreen.overlay.setZIndex(1003);
        }
        if (tableScreen.app.getSoundBank().sfxEnabled) {
            // nextInt(3) yields 1..3, so dealShort needs entries at indices 1, 2 and 3.
            tableScreen.app.getSoundBank().dealShort.get((1 + tableScreen.app.random.nextInt(3))).play();
        }
        //scale in the air
        scaleAction1 = Actions.scaleTo(tableScreen.controller.minOverlap, tableScreen.controller.minOverlap,
                tableScreen.baseDelay * 0.5f);
        // While shrinking, the card drops by its scaled height and shifts by half its scaled
        // width; each leg lasts half of baseDelay, so with baseDelay 0.4 the air move and the
        // glide take 0.2 s each.
        delayedCardMoveAction = Actions.moveTo(card.getWidth() * 0.5f * tableScreen.controller.minOverlap,
                -card.getHeight() * tableScreen.controller.minOverlap, tableScreen.baseDelay * 0.5f);
        moveAction = Actions.parallel(scaleAction1, delayedCardMoveAction);
        EndCardAction = Actions.run(new PrepareCardRunnable(this));
        // The glide centers the card in the seat and sets its y to computeCardY for the new count,
        // minus the card height.
        cardAction = Actions.sequence(moveAction, EndCardAction, Actions.parallel(
                Actions.moveTo(tableScreen.places[placeIndex].getWidth() * 0.5f - card.getWidth() * 0.5f,
                        tableScreen.computeCardY(playerIndex,
                                tableScreen.gameState.counts[playerIndex],
                                tableScreen.gameState.counts[playerIndex]) - card.getHeight(), tableScreen.baseDelay * 0.5f),
                Actions.run(new FlyCardRunnable(this))));
        card.addAction(cardAction);
    }
}
