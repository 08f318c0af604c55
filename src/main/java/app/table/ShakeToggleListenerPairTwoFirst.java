/*
 * Handles taps on the toggle for the stats flag read by getDealOff, which is paired with the flag
 * read by getDealOn. A tap while the flag is off sets it and shows the selected look. A tap while
 * it is on clears the flag only if the paired flag is on, so this listener never leaves both off.
 * When clearing is refused, icon and label shake, and the nested action restores them to the x of
 * source.
 */
package app.table;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles the first option of the second pair. It may only be turned off while the second option is on;
 * otherwise the icon and its label are shaken.
 * This one is draw off (the pair: draw off / draw on).
 */
class ShakeToggleListenerPairTwoFirst extends InputListener {
    final FilterScreen screen;
    final Image icon;
    final Drawable selectedDrawable;
    /**
     * Style object changed in place, so a label sharing this instance redraws with the new font
     * color.
     */
    final Label.LabelStyle labelStyle;
    final Drawable normalDrawable;
    /**
     * Image giving the x the icon returns to once a shake ends; only the nested action reads it.
     */
    final Image source;
    final Label label;

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        // The click plays on every tap, even a refused one.
        if (screen.game.getSoundBank().sfxEnabled)
            screen.game.getSoundBank().button.play();
        if (!screen.game.getAppController().getStats().getDealOff()) {
            screen.game.getAppController().getStats().setDealOff(true);
            icon.setDrawable(selectedDrawable);
            labelStyle.fontColor = Color.RED;
        } else {
            // The paired flag being on is what allows turning this flag off.
            if (this.screen.game.getAppController().getStats().getDealOn()) {
                this.screen.game.getAppController().getStats().setDealOff(false);
                this.icon.setDrawable(this.normalDrawable);
                this.labelStyle.fontColor = Color.WHITE;
            } else {
                // The targets are computed once from the x at tap time. With width 50 and x 100,
                // the steps go to 105, 95, 102.5, 97.5 and back to 100, 0.02 s each. The closing
                // AlignXAction then puts the icon on source's x, so a second tap mid-shake cannot
                // leave it shifted.
                this.icon.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.icon.getX() + this.icon.getWidth() * 0.1F, this.icon.getY(), 0.02F), Actions.moveTo(this.icon.getX() - this.icon.getWidth() * 0.1F, this.icon.getY(), 0.02F), Actions.moveTo(this.icon.getX() + this.icon.getWidth() * 0.05F, this.icon.getY(), 0.02F), Actions.moveTo(this.icon.getX() - this.icon.getWidth() * 0.05F, this.icon.getY(), 0.02F), Actions.moveTo(this.icon.getX(), this.icon.getY(), 0.02F), new AlignXAction(this)}));
                // Offsets come from the icon's width, not the label's, so both move the same
                // distances.
                this.label.addAction(Actions.sequence(new Action[]{Actions.moveTo(this.label.getX() + this.icon.getWidth() * 0.1F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() - this.icon.getWidth() * 0.1F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() + this.icon.getWidth() * 0.05F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX() - this.icon.getWidth() * 0.05F, this.label.getY(), 0.02F), Actions.moveTo(this.label.getX(), this.label.getY(), 0.02F)}));
            }
        }

        return true;
    }

    ShakeToggleListenerPairTwoFirst(final FilterScreen screen, final Image icon, final Drawable selectedDrawable, final Label.LabelStyle labelStyle, final Drawable normalDrawable, final Image source, final Label label) {
        this.screen = screen;
        this.icon = icon;
        this.selectedDrawable = selectedDrawable;
        this.labelStyle = labelStyle;
        this.normalDrawable = normalDrawable;
        this.source = source;
        this.label = label;
    }

    /**
     * Puts the icon back on the x of the source image and the label on the x of the icon.
     */
    class AlignXAction extends Action {
        final ShakeToggleListenerPairTwoFirst listener;

        @Override
        public boolean act(float delta) {
            // Runs once after the last move and returns true, so the action ends in the same
            // frame.
            this.listener.icon.setX(this.listener.source.getX());
            // The label takes the icon's corrected x instead of keeping the end point of its own
            // shake.
            this.listener.label.setX(this.listener.icon.getX());
            return true;
        }

        AlignXAction(final ShakeToggleListenerPairTwoFirst listener) {
            this.listener = listener;
        }
    }
}
