/*
 * Shows the dollar group at the peak of the gain animation, while it is still at 3x scale.
 */
package app.table;

class ShowBadgeRunnable implements Runnable {
    final BadgeRunnable runnable;

    ShowBadgeRunnable(BadgeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.listener.screen.places[runnable.index].dollarGroup.setVisible(true);
    }
}
