package app.table;

class FlyCardRunnable implements Runnable {
    final CardDrawAnimation animation;

    FlyCardRunnable(CardDrawAnimation animation) {
        this.animation = animation;
    }

    @Override
    public void run() {
        // Reads the hand size for seat index when run, not when the animation was built.
        animation.screen.animateHandFan(animation.card, animation.index, animation.screen.gameState.counts[animation.index],
                0.0f, animation.screen.baseDelay * 0.5f);
    }
}
