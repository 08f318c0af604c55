/*
 * Called when a dealt card lands in another player's seat: it plays one of three short deal sounds
 * and fans that player's hand around the card.
 */
package app.table;

import com.pelmelin.durak.utils.Card;

class DrawCardRunnable implements Runnable {
    final RoundStartListener listener;
    final Card card;
    final int playerIndex;

    DrawCardRunnable(RoundStartListener aListener, Card aCard, int aPlayer) {
        listener = aListener;
        card = aCard;
        playerIndex = aPlayer;
    }

    @Override
    public void run() {
        // play a card sound and fan out the hand
        if (listener.tableScreen.app.getSoundBank().sfxEnabled) {
            listener.tableScreen.app.getSoundBank().dealShort.get((1 + listener.tableScreen.random.nextInt(3))).play();
        }
        // Both trailing timing arguments are half of baseDelay, and the count is read when this
        // runs, after RoundStartListener has already incremented it.
        listener.tableScreen.animateHandFan(card, playerIndex,
                listener.tableScreen.gameState.counts[playerIndex],
                listener.tableScreen.baseDelay * 0.5f, listener.tableScreen.baseDelay * 0.5f);
    }
}
