/*
 * One-shot action that restacks the local player's hand in shownCards order, from z-index 27
 * upward. It puts the action panel just above the last card, e.g. 6 cards take 27 to 32 and the
 * panel 33.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class RaiseCardsAction extends Action {
    final CardPlayListener listener;

    RaiseCardsAction(CardPlayListener aListener) {
        listener = aListener;
    }

    @Override
    public boolean act(float delta) {
        int z = 27;
        //set z-indexes for the player's hand
        for (int i = 0; i < listener.outer.gameState.counts[listener.outer.controller.selectedCount]; i++) {
            listener.outer.cards[listener.outer.indexOfCard(
                    listener.outer.gameState.shownCards[i])].setZIndex(z++);
        }
        listener.outer.actionPanel.setZIndex(z);
        return true;
    }
}
