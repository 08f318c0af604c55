/*
 * Runs after the fool hat has shrunk back from 3x: plays the loss sound at volume 0.3 when sound
 * effects are on, and sets END_ROUND for any seat.
 */
package app.table;

import com.pelmelin.durak.controllers.GameController;

class ScoreWinSoundRunnable implements Runnable {
    final ScoreCardRunnable runnable;

    ScoreWinSoundRunnable(ScoreCardRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (runnable.listener.screen.app.getSoundBank().sfxEnabled) {
            runnable.listener.screen.app.getSoundBank().loss.play(0.3f);
        }
        runnable.listener.screen.controller.state = GameController.GAME_STATE.END_ROUND;
    }
}
