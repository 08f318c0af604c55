/*
 * Shows the arrow hint at the start of BannerHideTask's sequence, with a sound and vibration when
 * the task's show flag is set.
 */
package app.table;

import com.badlogic.gdx.Gdx;

class BannerShowRunnable implements Runnable {
    private final BannerHideTask task;

    BannerShowRunnable(BannerHideTask bannerHideTask) {
        task = bannerHideTask;
    }

    @Override
    public void run() {
        // Centres the hint over the action button: a button at x 100 with width 80 and a hint of
        // width 40 gives x 120, and y is 20 above the panel top.
        task.screen.actionPanel.arrowHint.setPosition(task.screen.actionPanel.actionButton.getX() + (task.screen.actionPanel.actionButton.getWidth() - task.screen.actionPanel.arrowHint.getWidth()) * 0.5f, task.screen.actionPanel.getTop() + 20);
        task.screen.actionPanel.arrowHint.setVisible(true);
        if (task.show) {
            if (task.screen.app.getSoundBank().sfxEnabled)
                task.screen.app.getSoundBank().timeToAct.play(.5f);
            if (task.screen.app.getSoundBank().musicEnabled) Gdx.input.vibrate(500);
        }
    }
}
