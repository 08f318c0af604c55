/*
 * Queued by ArrangeHandRunnable, this one-shot action restacks the local player's hand in
 * shownCards order. Slot 0 gets z-index 27 and each later card one more, then the action panel
 * goes one above the last card. The table is reached through the ArrangeHandRunnable and
 * FlipCardAction chain.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ReorderCardsAction extends Action {
    final ArrangeHandRunnable arrangeHand;

    ReorderCardsAction(ArrangeHandRunnable aArrangeHand) {
        arrangeHand = aArrangeHand;
    }

    @Override
    public boolean act(float delta) {
        // e.g. 5 cards take 27 to 31 and the panel gets 32.
        int z = 27;
        //set z-indexes for the player's hand
        for (int i = 0; i < arrangeHand.flipCard.listener.tableScreen.gameState.counts[
                arrangeHand.flipCard.listener.tableScreen.controller.selectedCount]; i++) {
            arrangeHand.flipCard.listener.tableScreen.cards[
                    arrangeHand.flipCard.listener.tableScreen.indexOfCard(
                            arrangeHand.flipCard.listener.tableScreen.gameState.shownCards[i])].setZIndex(z++);
        }
        arrangeHand.flipCard.listener.tableScreen.actionPanel.setZIndex(z);
        return true;
    }
}
