/*
 * Last step of the gain animation: slides the dollar group over fadeDuration so it is centred
 * horizontally on its place, with half of it above the place's top edge.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

class CenterBadgeRunnable implements Runnable {
    final BadgeRunnable runnable;

    CenterBadgeRunnable(BadgeRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        runnable.listener.screen.places[runnable.index].dollarGroup.setOrigin(0, 0);
        // Example: a 200x150 place and an 80x40 group give a target of (60, 130).
        runnable.listener.screen.places[runnable.index].dollarGroup.addAction(Actions.moveTo((runnable.listener.screen.places[runnable.index].getWidth() - runnable.listener.screen.places[runnable.index].dollarGroup.getWidth()) * 0.5f, runnable.listener.screen.places[runnable.index].getHeight() - runnable.listener.screen.places[runnable.index].dollarGroup.getHeight() * 0.5f, runnable.listener.screen.fadeDuration));
    }
}
