/*
 * Re-fans one seat's hand after a dealt card arrives, using that seat's current count, zero delay
 * and the shared move duration.
 */
package app.table;

class CardDealRunnable implements Runnable {
    final MoveCardAction action;

    CardDealRunnable(MoveCardAction action) {
        this.action = action;
    }

    @Override
    public void run() {
        action.handler.screen.animateHandFan(action.card, action.seatIndex, action.handler.screen.gameState.counts[action.seatIndex], 0, action.handler.screen.cardMoveDuration);
    }
}
