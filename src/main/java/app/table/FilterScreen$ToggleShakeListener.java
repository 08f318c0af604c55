package app.table;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles the 52-card deck when the current settings allow it; otherwise it shakes the icons that
 * keep the 52-card deck on, and it stays unchanged.
 */
class FilterScreen$ToggleShakeListener extends InputListener {
    final FilterScreen screen;
    final Image image;
    final Drawable offDrawable;
    final Group group;
    final Drawable onDrawable;

    FilterScreen$ToggleShakeListener(FilterScreen screen, Image image, Drawable offDrawable, Group group, Drawable onDrawable) {
        this.screen = screen;
        this.image = image;
        this.offDrawable = offDrawable;
        this.group = group;
        this.onDrawable = onDrawable;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.game.getSoundBank().sfxEnabled) {
            screen.game.getSoundBank().button.play();
        }
        if (screen.game.getAppController().getStats().getDeck52()) {
            // The 52-card deck is locked on when the 24-card deck is on, the 36-card deck is off and
            // five and/or six are the only player counts selected. Selecting two, three or four
            // releases it.
            if (screen.game.getAppController().getStats().getDeck24() && !screen.game.getAppController().getStats().getDeck36() && (screen.game.getAppController().getStats().getFivePlayers() || screen.game.getAppController().getStats().getSixPlayers()) && !screen.game.getAppController().getStats().getTwoPlayers() && !screen.game.getAppController().getStats().getThreePlayers() && !screen.game.getAppController().getStats().getFourPlayers()) {
                // the option can't be turned off now: shake the icons that block it
                if (screen.game.getAppController().getStats().getFivePlayers()) {
                    // Each shake moves the icon by -10%, +10%, -5% and +5% of its width, then
                    // back, at 0.02 s a step. For width 80 that is -8, +8, -4, +4, 0 over 0.1 s.
                    // The targets come from the x at tap time.
                    screen.fivePlayersIcon.addAction(Actions.sequence(Actions.moveTo(screen.fivePlayersIcon.getX() - screen.fivePlayersIcon.getWidth() * 0.1f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() + screen.fivePlayersIcon.getWidth() * 0.1f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() - screen.fivePlayersIcon.getWidth() * 0.05f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX() + screen.fivePlayersIcon.getWidth() * 0.05f, screen.fivePlayersIcon.getY(), 0.02f), Actions.moveTo(screen.fivePlayersIcon.getX(), screen.fivePlayersIcon.getY(), 0.02f), new FilterScreen$ToggleShakeListener$CenterPAboveAction(this)));
                }
                if (screen.game.getAppController().getStats().getSixPlayers()) {
                    screen.sixPlayersIcon.addAction(Actions.sequence(Actions.moveTo(screen.sixPlayersIcon.getX() - screen.sixPlayersIcon.getWidth() * 0.1f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() + screen.sixPlayersIcon.getWidth() * 0.1f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() - screen.sixPlayersIcon.getWidth() * 0.05f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX() + screen.sixPlayersIcon.getWidth() * 0.05f, screen.sixPlayersIcon.getY(), 0.02f), Actions.moveTo(screen.sixPlayersIcon.getX(), screen.sixPlayersIcon.getY(), 0.02f), new FilterScreen$ToggleShakeListener$AlignDrawOffAction(this)));
                }
                // The 24-card icon shakes every time this branch runs, because the 24-card deck is
                // one of the conditions that lock the 52-card deck on.
                screen.passingIcon.addAction(Actions.sequence(Actions.moveTo(screen.passingIcon.getX() - screen.passingIcon.getWidth() * 0.1f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() + screen.passingIcon.getWidth() * 0.1f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() - screen.passingIcon.getWidth() * 0.05f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX() + screen.passingIcon.getWidth() * 0.05f, screen.passingIcon.getY(), 0.02f), Actions.moveTo(screen.passingIcon.getX(), screen.passingIcon.getY(), 0.02f), new FilterScreen$ToggleShakeListener$AlignPassingTAction(this)));
            } else {
                // With the 36- and 24-card decks both off, 52 is the last deck still on, so it
                // cannot be turned off.
                if (!screen.game.getAppController().getStats().getDeck36() && !screen.game.getAppController().getStats().getDeck24()) {
                    image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.1f, image.getY(), 0.02f), Actions.moveTo(image.getX() + image.getWidth() * 0.1f, image.getY(), 0.02f), Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f), Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f), Actions.moveTo(image.getX(), image.getY(), 0.02f), new FilterScreen$ToggleShakeListener$CenterValAboveAction(this)));
                } else {
                    // The 36- or 24-card deck is still on, so 52 may go off.
                    screen.game.getAppController().getStats().setDeck52(false);
                    image.setDrawable(offDrawable);
                }
            }
        } else {
            // Turning the 52-card deck on is never blocked.
            screen.game.getAppController().getStats().setDeck52(true);
            image.setDrawable(onDrawable);
        }
        // Returns true in every branch, so this listener claims the touch.
        return true;
    }
}
