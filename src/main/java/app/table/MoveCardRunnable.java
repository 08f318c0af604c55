package app.table;

class MoveCardRunnable implements Runnable {
    final DelayedMoveAction delayedMove;

    MoveCardRunnable(DelayedMoveAction aDelayedMove) {
        delayedMove = aDelayedMove;
    }

    @Override
    public void run() {
        // Fans the hand with no start delay over flyDelay. counts is read when this runs, not when
        // it was created.
        delayedMove.listener.tableScreen.animateHandFan(delayedMove.card,
                delayedMove.playerIndex,
                delayedMove.listener.tableScreen.gameState.counts[delayedMove.playerIndex],
                0, delayedMove.listener.tableScreen.flyDelay);
    }
}
