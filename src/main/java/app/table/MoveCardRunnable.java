package app.table;

class MoveCardRunnable implements Runnable {
    final DelayedMoveAction delayedMove;

    MoveCardRunnable(DelayedMoveAction aDelayedMove) {
        delayedMove = aDelayedMove;
    }

    @Override
    public void run() {
        // Fans the hand with no start delay over cardMoveDuration. counts is read when this runs, not when
        // it was created.
        delayedMove.listener.outer.animateHandFan(delayedMove.card,
                delayedMove.playerIndex,
                delayedMove.listener.outer.gameState.counts[delayedMove.playerIndex],
                0, delayedMove.listener.outer.cardMoveDuration);
    }
}
