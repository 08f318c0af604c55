/*
 * Runs once the champ hat has shrunk back: plays the loss sound at volume 0.3 when sound effects
 * are on, and moves the game to END_ROUND.
 */
package app.table;

import com.pelmelin.durak.controllers.GameController;

class EndRoundRunnable implements Runnable {
    final PlayCardRunnable runnable;

    EndRoundRunnable(PlayCardRunnable runnable) {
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
