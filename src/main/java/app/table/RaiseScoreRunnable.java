/*
 * Shows the fool hat at the peak of the score-loss animation, while it is still at 3x.
 */
package app.table;

class RaiseScoreRunnable implements Runnable {
    final ScoreCardRunnable runnable;

    RaiseScoreRunnable(ScoreCardRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.listener.screen.places[runnable.index].hatGroup.setVisible(true);
    }
}
