/*
 * Last step of the score-loss animation: slides the hat group over fadeDuration, centred
 * horizontally on its place, with half its height above the place's top edge.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

class CenterScoreRunnable implements Runnable {
    final ScoreCardRunnable runnable;

    CenterScoreRunnable(ScoreCardRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.listener.screen.places[runnable.index].hatGroup.setOrigin(0, 0);
        // Example: a 200x150 place and an 80x40 hat give a target of (60, 130).
        runnable.listener.screen.places[runnable.index].hatGroup.addAction(Actions.moveTo((runnable.listener.screen.places[runnable.index].getWidth() - runnable.listener.screen.places[runnable.index].hatGroup.getWidth()) * 0.5f, runnable.listener.screen.places[runnable.index].getHeight() - runnable.listener.screen.places[runnable.index].hatGroup.getHeight() * 0.5f, runnable.listener.screen.fadeDuration));
    }
}
