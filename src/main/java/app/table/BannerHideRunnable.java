/*
 * Hides the arrow hint as the final step of the animation sequence that BannerHideTask builds.
 */
package app.table;

class BannerHideRunnable implements Runnable {
    final BannerHideTask task;

    BannerHideRunnable(BannerHideTask bannerHideTask) {
        task = bannerHideTask;
    }

    @Override
    public void run() {
        task.screen.actionPanel.arrowHint.setVisible(false);
    }
}
