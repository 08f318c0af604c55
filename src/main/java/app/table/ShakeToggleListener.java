/*
 * Handles taps on a toggle backed by the stats flag read by getShowTips, with screen.neighborsIcon
 * and the given label as its visible parts. A tap while the flag is off sets it and switches the
 * icon and label to the selected look. A tap while it is on clears it only when the player-count
 * flags don't block it and getShowAnimations is true. Otherwise the icons involved play a short
 * horizontal shake and no state changes. All state lives in the shared stats object and the
 * screen's actors; the listener keeps only the references given to its constructor.
 */
package app.table;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles the neighbors option. When it may not be turned off, the icons in the way are shaken instead.
 */
class ShakeToggleListener extends InputListener {
    /**
     * Screen whose game supplies the sound bank and the stats, and whose icons are restyled or
     * shaken.
     */
    final FilterScreen screen;
    final Drawable selectedDrawable;
    /**
     * Style object changed in place, so every label drawing with this same style picks up the new
     * font color.
     */
    final Label.LabelStyle labelStyle;
    final Drawable normalDrawable;
    /**
     * Label shaken together with the neighbors icon; its offsets use the icon's width so both move
     * by the same amount.
     */
    final Label label;

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // The click plays on every tap, whether or not the tap changes any state.
        if (screen.game.getSoundBank().sfxEnabled)
            screen.game.getSoundBank().button.play();
        // Turning on is never refused: the flag is set and the icon and label switch to the
        // selected look.
        if (!screen.game.getAppController().getStats().getShowTips()) {
            screen.game.getAppController().getStats().setShowTips(true);
            screen.neighborsIcon.setDrawable(selectedDrawable);
            labelStyle.fontColor = Color.RED;
        } else {
            // Two or three players are on and none of four, five or six: "All" alone is refused there
            if ((this.screen.game.getAppController().getStats().getTwoPlayers() || this.screen.game.getAppController().getStats().getThreePlayers()) && (!this.screen.game.getAppController().getStats().getFourPlayers() && (!this.screen.game.getAppController().getStats().getFivePlayers() && !this.screen.game.getAppController().getStats().getSixPlayers()))) {
                // Only the player-count icons that are on get shaken, each from the x it has at
                // the moment of the tap. With width 100 and x 50, the five 0.02 s steps go to 40,
                // 60, 45, 55 and back to 50, which takes 0.1 s, and then the closing action runs.
                if (this.screen.game.getAppController().getStats().getTwoPlayers()) {
                    this.screen.twoPlayersIcon.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.screen.twoPlayersIcon.getX() - this.screen.twoPlayersIcon.getWidth() * 0.1F, this.screen.twoPlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.twoPlayersIcon.getX() + this.screen.twoPlayersIcon.getWidth() * 0.1F, this.screen.twoPlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.twoPlayersIcon.getX() - this.screen.twoPlayersIcon.getWidth() * 0.05F, this.screen.twoPlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.twoPlayersIcon.getX() + this.screen.twoPlayersIcon.getWidth() * 0.05F, this.screen.twoPlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.twoPlayersIcon.getX(), this.screen.twoPlayersIcon.getY(), 0.02F), new PassingPositionAction(this)}));
                }

                if (this.screen.game.getAppController().getStats().getThreePlayers()) {
                    this.screen.threePlayersIcon.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.screen.threePlayersIcon.getX() - this.screen.threePlayersIcon.getWidth() * 0.1F, this.screen.threePlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.threePlayersIcon.getX() + this.screen.threePlayersIcon.getWidth() * 0.1F, this.screen.threePlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.threePlayersIcon.getX() - this.screen.threePlayersIcon.getWidth() * 0.05F, this.screen.threePlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.threePlayersIcon.getX() + this.screen.threePlayersIcon.getWidth() * 0.05F, this.screen.threePlayersIcon.getY(), 0.02F), Actions.moveTo(this.screen.threePlayersIcon.getX(), this.screen.threePlayersIcon.getY(), 0.02F), new CenterBetweenAction(this)}));
                }

                // The All icon starts its shake to the right, opposite to the player-count icons.
                // Its label follows, using the icon's width as the offset. No flag changes on this
                // path, so the tap only points at the options that keep this one on.
                this.screen.allIcon.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.screen.allIcon.getX() + this.screen.allIcon.getWidth() * 0.1F, this.screen.allIcon.getY(), 0.02F), Actions.moveTo(this.screen.allIcon.getX() - this.screen.allIcon.getWidth() * 0.1F, this.screen.allIcon.getY(), 0.02F), Actions.moveTo(this.screen.allIcon.getX() + this.screen.allIcon.getWidth() * 0.05F, this.screen.allIcon.getY(), 0.02F), Actions.moveTo(this.screen.allIcon.getX() - this.screen.allIcon.getWidth() * 0.05F, this.screen.allIcon.getY(), 0.02F), Actions.moveTo(this.screen.allIcon.getX(), this.screen.allIcon.getY(), 0.02F), new ChainXAction(this)}));
                this.screen.allLabel.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.screen.allLabel.getX() + this.screen.allIcon.getWidth() * 0.1F, this.screen.allLabel.getY(), 0.02F), Actions.moveTo(this.screen.allLabel.getX() - this.screen.allIcon.getWidth() * 0.1F, this.screen.allLabel.getY(), 0.02F), Actions.moveTo(this.screen.allLabel.getX() + this.screen.allIcon.getWidth() * 0.05F, this.screen.allLabel.getY(), 0.02F), Actions.moveTo(this.screen.allLabel.getX() - this.screen.allIcon.getWidth() * 0.05F, this.screen.allLabel.getY(), 0.02F), Actions.moveTo(this.screen.allLabel.getX(), this.screen.allLabel.getY(), 0.02F)}));
            } else if (this.screen.game.getAppController().getStats().getShowAnimations()) {
                this.screen.game.getAppController().getStats().setShowTips(false);
                this.screen.neighborsIcon.setDrawable(this.normalDrawable);
                this.labelStyle.fontColor = Color.WHITE;
            } else {
                // Turning off is refused here: the toggle's own icon and label shake, starting to
                // the right, and the stats stay as they are.
                this.screen.neighborsIcon.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.screen.neighborsIcon.getX() + this.screen.neighborsIcon.getWidth() * 0.1F, this.screen.neighborsIcon.getY(), 0.02F), Actions.moveTo(this.screen.neighborsIcon.getX() - this.screen.neighborsIcon.getWidth() * 0.1F, this.screen.neighborsIcon.getY(), 0.02F), Actions.moveTo(this.screen.neighborsIcon.getX() + this.screen.neighborsIcon.getWidth() * 0.05F, this.screen.neighborsIcon.getY(), 0.02F), Actions.moveTo(this.screen.neighborsIcon.getX() - this.screen.neighborsIcon.getWidth() * 0.05F, this.screen.neighborsIcon.getY(), 0.02F), Actions.moveTo(this.screen.neighborsIcon.getX(), this.screen.neighborsIcon.getY(), 0.02F), new ChainXReverseAction(this)}));
                this.label.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.label.getX() + this.screen.neighborsIcon.getWidth() * 0.1F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() - this.screen.neighborsIcon.getWidth() * 0.1F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() + this.screen.neighborsIcon.getWidth() * 0.05F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() - this.screen.neighborsIcon.getWidth() * 0.05F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX(), this.label.getY(), 0.02F)}));
            }
        }

        // Returning true marks the touch as handled, so scene2d keeps sending this listener the
        // rest of that touch's events.
        return true;
    }

    /**
     * Stores the given references without copying or checking them. Each is used on some tap path,
     * so a null one fails there.
     */
    ShakeToggleListener(final FilterScreen screen, final Drawable selectedDrawable, final Label.LabelStyle labelStyle, final Drawable normalDrawable, final Label label) {
        this.screen = screen;
        this.selectedDrawable = selectedDrawable;
        this.labelStyle = labelStyle;
        this.normalDrawable = normalDrawable;
        this.label = label;
    }
}
