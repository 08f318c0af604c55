/*
 * Gives the local hand's cards rising z-indexes from 27 in shownCards order, then places the
 * action panel one above them. With 4 cards they take 27 to 30 and the panel 31; the action ends
 * after a single act.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class RaiseHandAction extends Action {
    final CardPlayListener listener;

    RaiseHandAction(CardPlayListener aListener) {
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
