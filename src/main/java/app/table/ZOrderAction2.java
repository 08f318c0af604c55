/*
 * Restacks exactly as ZOrderAction does, starting shown cards at 27 in hand order and placing the
 * action panel just above them.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ZOrderAction2 extends Action {
    final CardEventHandler handler;

    ZOrderAction2(CardEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean act(float delta) {
        // With an empty hand the loop is skipped and the panel gets 27.
        int index = 27;
        for (int i = 0; i < handler.screen.gameState.counts[handler.screen.controller.selectedCount]; i++) {
            int cardIndex = handler.screen.indexOfCard(handler.screen.gameState.shownCards[i]);
            handler.screen.cards[cardIndex].setZIndex(index);
            index++;
        }
        handler.screen.actionPanel.setZIndex(index);
        return true;
    }
}
