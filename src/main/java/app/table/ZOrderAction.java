/*
 * A one-shot action that restacks the shown hand: shown cards take z-indices from 27 upward in
 * hand order, and the action panel takes the next one.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ZOrderAction extends Action {
    final CardEventHandler handler;

    ZOrderAction(CardEventHandler handler) {
        this.handler = handler;
    }

    @Override
    public boolean act(float delta) {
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
