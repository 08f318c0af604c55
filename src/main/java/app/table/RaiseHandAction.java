package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

/**
 * Runs once: gives the hand rising z-indexes from 27 in shownCards order, then the action panel
 * one higher.
 */
class RaiseHandAction extends Action {
    final CardPlayListener listener;

    RaiseHandAction(CardPlayListener aListener) {
        listener = aListener;
    }

    @Override
    public boolean act(float delta) {
        int z = 27;
        //set z-indexes for the player's hand
        for (int i = 0; i < listener.tableScreen.gameState.counts[listener.tableScreen.controller.selectedCount]; i++) {
            // Every shown card must be found by indexOfCard, or the array access fails.
            listener.tableScreen.cards[listener.tableScreen.indexOfCard(
                    listener.tableScreen.gameState.shownCards[i])].setZIndex(z++);
        }
        listener.tableScreen.actionPanel.setZIndex(z);
        return true;
    }
}
