/*
 * Runs when a dealt card reaches its slot: it fixes the card's scale, records it in the game
 * state, makes it tappable and re-fans every shown card of the selected seat.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

class DealCardsRunnable implements Runnable {
    final DealCardAction action;

    DealCardsRunnable(DealCardAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.screen.cards[action.cardIndex].setScale(action.screen.controller.bigScale);
        action.screen.gameState.addCard(action.code);
        action.screen.cards[action.cardIndex].addCaptureListener(action.screen.createCardListener(action.code));
        action.screen.cards[action.cardIndex].state = 1;
        // With n cards shown, slot i tilts to fanAngle(n - i, n) and moves to getCardX/Y(i, n).
        // For n = 3, slots 0, 1 and 2 get angle indices 3, 2 and 1.
        for (int i = 0; i < action.screen.gameState.counts[action.screen.controller.selectedCount]; i++) {
            action.screen.cards[
                    action.screen.indexOfCard(action.screen.gameState.shownCards[i])
                    ].addAction(
                    Actions.parallel(
                            Actions.rotateTo(action.screen.fanAngle(action.screen.gameState.counts[action.screen.controller.selectedCount] - i,
                                    action.screen.gameState.counts[action.screen.controller.selectedCount]), action.screen.baseDelay),
                            Actions.moveTo(action.screen.getCardX(i, action.screen.gameState.counts[action.screen.controller.selectedCount],
                                            action.screen.app.getAppController().getScreenWidth()),
                                    action.screen.getCardY(i, action.screen.gameState.counts[action.screen.controller.selectedCount],
                                            action.screen.app.getAppController().getScreenWidth(), action.screen.app.getAppController().getScreenHeight()),
                                    action.screen.baseDelay),
                            Actions.run(new RaiseDealtCardsRunnable(this))
                    )
            );
        }
    }
}
