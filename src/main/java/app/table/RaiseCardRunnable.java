/*
 * At the peak of the hat animation, lifts the place to z 1000 again and shows the hat while it is
 * still at 3x.
 */
package app.table;

class RaiseCardRunnable implements Runnable {
    final PlayCardRunnable runnable;

    RaiseCardRunnable(PlayCardRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.listener.screen.places[runnable.index].setZIndex(1000);
        runnable.listener.screen.places[runnable.index].hatGroup.setVisible(true);
    }
}
