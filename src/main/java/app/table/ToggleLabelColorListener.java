/*
 * Flips the showTimer flag in the app stats on each touch, swapping the image drawable and setting
 * the style's font colour to red when the flag turns on and white when it turns off. This listener
 * never clears showTimer while showPot is off. Such a tap instead shakes the image and the label
 * together, starting to the right. The two shakes run side by side, and only the image's sequence
 * ends with SyncLabelXAction, which sets both the image and the label to the anchor image's x. A
 * button sound plays first when sound effects are enabled.
 */
package app.table;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles the transfer variant and shows its state as a red or white label colour. Transfer and
 * throw-in are kept so that at least one stays on.
 */
class ToggleLabelColorListener extends InputListener {
    final FilterScreen screen;
    final Image image;
    final Drawable activeDrawable;
    /**
     * Its fontColor is rewritten on each successful toggle; the change is made on this style
     * object, not on the label itself.
     */
    final Label.LabelStyle style;
    final Drawable inactiveDrawable;
    /**
     * Read only by SyncLabelXAction, which puts both the image and the label at this x after a
     * refused tap.
     */
    final Image anchorImage;
    /**
     * Shaken alongside the image on a refused tap so that the text moves with its icon.
     */
    final Label label;

    ToggleLabelColorListener(FilterScreen screen, Image image, Drawable activeDrawable, Label.LabelStyle style, Drawable inactiveDrawable, Image anchorImage, Label label) {
        this.screen = screen;
        this.image = image;
        this.activeDrawable = activeDrawable;
        this.style = style;
        this.inactiveDrawable = inactiveDrawable;
        this.anchorImage = anchorImage;
        this.label = label;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.game.getSoundBank().sfxEnabled) {
            screen.game.getSoundBank().button.play();
        }
        // Turning on needs no check because it cannot leave both flags off; the font colour
        // follows the flag.
        if (!screen.game.getAppController().getStats().getShowTimer()) {
            screen.game.getAppController().getStats().setShowTimer(true);
            image.setDrawable(activeDrawable);
            style.fontColor = Color.RED;
        } else {
            // Off is allowed only while throw-in is on.
            if (screen.game.getAppController().getStats().getShowPot()) {
                // The flag, drawable and colour change together, so the image and the label text
                // always show the same state.
                screen.game.getAppController().getStats().setShowTimer(false);
                image.setDrawable(inactiveDrawable);
                style.fontColor = Color.WHITE;
            } else {
                // the other mode is off, so this one has to stay on
                image.addAction(Actions.sequence(Actions.moveTo(image.getX() + image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() - image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX(), image.getY(), 0.02f), new SyncLabelXAction(this)));
                // Offsets use the image's width, not the label's, so both actors move the same
                // distance; width 50 moves the label to x+5, x-5, x+2.5, x-2.5 and then x.
                label.addAction(Actions.sequence(Actions.moveTo(label.getX() + image.getWidth() * 0.1f, label.getY(), 0.02f),
                        Actions.moveTo(label.getX() - image.getWidth() * 0.1f, label.getY(), 0.02f),
                        Actions.moveTo(label.getX() + image.getWidth() * 0.05f, label.getY(), 0.02f),
                        Actions.moveTo(label.getX() - image.getWidth() * 0.05f, label.getY(), 0.02f),
                        Actions.moveTo(label.getX(), label.getY(), 0.02f)));
            }
        }
        // Returning true marks the touch as handled by this listener.
        return true;
    }
}
