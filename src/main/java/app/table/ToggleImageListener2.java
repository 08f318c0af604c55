/*
 * Flips the skipNoFlip flag in the app stats on each touch and swaps the image between its on and
 * off drawables. This listener never turns skipNoFlip off while smartFlip is off; such a tap plays
 * a short horizontal shake instead of changing anything. The shake targets are fixed at tap time,
 * so the closing CenterOnActorAction recenters the image under leftImage and rightImage and puts
 * it below the players header, undoing any drift from a tap made mid-shake. A button sound plays
 * first when sound effects are enabled.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles normal speed. Normal and fast speed are kept so that at least one of them stays on.
 */
class ToggleImageListener2 extends InputListener {
    final FilterScreen screen;
    final Image image;
    final Drawable offDrawable;
    /**
     * leftImage and rightImage are read only by CenterOnActorAction to find the resting x;
     * touchDown never uses them.
     */
    final Image leftImage;
    final Image rightImage;
    final Drawable onDrawable;

    ToggleImageListener2(FilterScreen screen, Image image, Drawable offDrawable, Image leftImage, Image rightImage, Drawable onDrawable) {
        this.screen = screen;
        this.image = image;
        this.offDrawable = offDrawable;
        this.leftImage = leftImage;
        this.rightImage = rightImage;
        this.onDrawable = onDrawable;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.game.getSoundBank().sfxEnabled) {
            screen.game.getSoundBank().button.play();
        }
        // Turning on needs no check; a refused off-tap moves an image 100 wide at x 200 through
        // 190, 210, 195, 205 and back to 200, 0.02 s per step, 0.1 s in total.
        if (!screen.game.getAppController().getStats().getSkipNoFlip()) {
            screen.game.getAppController().getStats().setSkipNoFlip(true);
            image.setDrawable(onDrawable);
        } else {
            // Off is allowed only while fast speed is on.
            if (screen.game.getAppController().getStats().getSmartFlip()) {
                screen.game.getAppController().getStats().setSkipNoFlip(false);
                image.setDrawable(offDrawable);
            } else {
                // the other mode is off, so this one has to stay on
                image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() + image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX(), image.getY(), 0.02f), new CenterOnActorAction(this)));
            }
        }

        // Returning true claims the touch for this listener.
        return true;
    }
}
