/*
 * Timer task that hides the avatar and the arrow hint. Then, while place 0's green timer runs and
 * the viewer is not a spectator, it replays a hint animation that shows the hint, slides it down
 * 20 units over longDelay and hides it again.
 */
package app.table;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Timer;

class BannerHideTask extends Timer.Task {
    /**
     * Passed on to BannerShowRunnable, which plays the sound and vibration only when this is true.
     */
    final boolean show;
    final TableScreen screen;

    BannerHideTask(TableScreen screen, boolean b) {
        super();
        this.screen = screen;
        show = b;
    }

    @Override
    public void run() {
        screen.avatar.setVisible(false);
        screen.actionPanel.arrowHint.clearActions();
        screen.actionPanel.arrowHint.setVisible(false);
        if (screen.places[0].greenTimer.isRunning() && !screen.isSpectator) {

            screen.actionPanel.arrowHint.setPosition(screen.actionPanel.actionButton.getX() + (screen.actionPanel.actionButton.getWidth() - screen.actionPanel.arrowHint.getWidth()) * 0.5f, screen.actionPanel.getTop() + 20);
            screen.actionPanel.arrowHint.addAction(Actions.sequence(Actions.run(new BannerShowRunnable(this)), Actions.parallel(Actions.moveTo(screen.actionPanel.arrowHint.getX(), screen.actionPanel.arrowHint.getY() - 20, screen.longDelay, Interpolation.circle)), Actions.run(new BannerHideRunnable(this))));
        }
    }


}
