package app.table;

class FlyCardRunnable implements Runnable {
    final CardDrawAnimation animation;

    FlyCardRunnable(CardDrawAnimation animation) {
        this.animation = animation;
    }

    @Override
    public void run() {
        // Reads the hand size for the player when run, not when the animation was built.
        animation.tableScreen.animateHandFan(animation.card, animation.playerIndex, animation.tableScreen.gameState.counts[animation.playerIndex],
                0.0f, animation.tableScreen.baseDelay * 0.5f);
    }
}
