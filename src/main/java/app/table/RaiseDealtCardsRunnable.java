/*
 * Restacks the selected hand so shown card i sits at z 27 + i, with the leftmost lowest. The
 * panel, session and overlay are then lifted to 1000 to 1002.
 */
package app.table;

class RaiseDealtCardsRunnable implements Runnable {
    final DealCardsRunnable runnable;

    RaiseDealtCardsRunnable(DealCardsRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        for (int i = 0; i < runnable.action.screen.gameState.counts[runnable.action.screen.controller.selectedCount]; i++) {
            runnable.action.screen.cards[runnable.action.screen.indexOfCard(runnable.action.screen.gameState.shownCards[i])].setZIndex(i + 27);
            // These are reapplied after each card, so they end up above every restacked card.
            runnable.action.screen.actionPanel.setZIndex(1000);
            if (runnable.action.screen.app.getAppController().getGameSession().isVisible()) {
                runnable.action.screen.app.getAppController().getGameSession().setZIndex(1001);
            }
            if (runnable.action.screen.overlay.isVisible()) {
                runnable.action.screen.overlay.setZIndex(1002);
            }
        }
    }
}
