/*
 * Plays the win sound at volume 0.3 once the badge has shrunk back, only for the selected seat and
 * with sound effects on.
 */
package app.table;

class BadgeWinSoundRunnable implements Runnable {
    final BadgeRunnable runnable;

    BadgeWinSoundRunnable(BadgeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable.response.optInt("id") == runnable.listener.screen.controller.selectedCount && runnable.listener.screen.app.getSoundBank().sfxEnabled) {
            runnable.listener.screen.app.getSoundBank().win.play(0.3f);
        }
    }
}
