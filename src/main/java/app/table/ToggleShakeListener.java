package app.table;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles the draw setting when the current settings allow it; otherwise it shakes the icons that
 * keep draw on, and draw stays unchanged.
 */
class ToggleShakeListener extends InputListener {
    final TableScreen screen;
    final Image image;
    final Drawable offDrawable;
    final Group group;
    final Drawable onDrawable;

    ToggleShakeListener(TableScreen screen, Image image, Drawable offDrawable, Group group, Drawable onDrawable) {
        this.screen = screen;
        this.image = image;
        this.offDrawable = offDrawable;
        this.group = group;
        this.onDrawable = onDrawable;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.game.audio().soundOn) {
            screen.game.audio().clickSound.play();
        }
        if (screen.game.data().settings().isDrawEnabled()) {
            // Draw is locked on when passing is on, free play is off and five and/or six are the
            // only player counts selected. Selecting two, three or four releases it.
            if (screen.game.data().settings().isPassingEnabled() && !screen.game.data().settings().isFreePlayEnabled() && (screen.game.data().settings().isFivePlayers() || screen.game.data().settings().isSixPlayers()) && !screen.game.data().settings().isTwoPlayers() && !screen.game.data().settings().isThreePlayers() && !screen.game.data().settings().isFourPlayers()) {
                // the option can't be turned off now: shake the icons that block it
                if (screen.game.data().settings().isFivePlayers()) {
                    // Each shake moves the icon by -10%, +10%, -5% and +5% of its width, then
                    // back, at 0.02 s a step. For width 80 that is -8, +8, -4, +4, 0 over 0.1 s.
                    // The targets come from the x at tap time.
                    screen.fivePlayersIcon.addAction(Actions.sequence(Actions.moveTo(screen.fivePlayersIcon.getX() - screen.fivePlayersIcon.getWidth() * 0.1f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() + screen.fivePlayersIcon.getWidth() * 0.1f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() - screen.fivePlayersIcon.getWidth() * 0.05f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() + screen.fivePlayersIcon.getWidth() * 0.05f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX(), screen.fivePlayersIcon.getY(), 0.02f), new CenterPAboveAction(this)));
                }
                if (screen.game.data().settings().isSixPlayers()) {
                    screen.sixPlayersIcon.addAction(Actions.sequence(Actions.moveTo(screen.sixPlayersIcon.getX() - screen.sixPlayersIcon.getWidth() * 0.1f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() + screen.sixPlayersIcon.getWidth() * 0.1f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() - screen.sixPlayersIcon.getWidth() * 0.05f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() + screen.sixPlayersIcon.getWidth() * 0.05f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX(), screen.sixPlayersIcon.getY(), 0.02f), new AlignDrawOffAction(this)));
                }
                // The passing icon shakes every time this branch runs, because passing is one of
                // the conditions that lock draw on.
                screen.passingIcon.addAction(Actions.sequence(Actions.moveTo(screen.passingIcon.getX() - screen.passingIcon.getWidth() * 0.1f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() + screen.passingIcon.getWidth() * 0.1f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() - screen.passingIcon.getWidth() * 0.05f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() + screen.passingIcon.getWidth() * 0.05f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX(), screen.passingIcon.getY(), 0.02f), new AlignPassingTAction(this)));
            } else {
                // With free play and passing both off, draw is the last option still on, so it
                // cannot be turned off.
                if (!screen.game.data().settings().isFreePlayEnabled() && !screen.game.data().settings().isPassingEnabled()) {
                    image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.1f, image.getY(), 0.02f), Actions.moveTo(image.getX() + image.getWidth() * 0.1f, image.getY(), 0.02f), Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f), Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f), Actions.moveTo(image.getX(), image.getY(), 0.02f), new CenterValAboveAction(this)));
                } else {
                    // Free play or passing is still on, so draw may go off.
                    screen.game.data().settings().setDrawEnabled(false);
                    image.setDrawable(offDrawable);
                }
            }
        } else {
            // Turning draw on is never blocked.
            screen.game.data().settings().setDrawEnabled(true);
            image.setDrawable(onDrawable);
        }
        // Returns true in every branch, so this listener claims the touch.
        return true;
    }
}
