package app.table;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/**
 * Toggles draw-off mode. Draw-off and draw-play are kept so that at least one of them stays on.
 */
class ToggleDrawableListener extends InputListener {
    final TableScreen screen;
    final Image image;
    final Drawable offDrawable;
    final Drawable onDrawable;

    ToggleDrawableListener(TableScreen screen, Image image, Drawable offDrawable, Drawable onDrawable) {
        this.screen = screen;
        this.image = image;
        this.offDrawable = offDrawable;
        this.onDrawable = onDrawable;
    }

    @Override
    public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
        if (screen.game.audio().soundOn) {
            screen.game.audio().clickSound.play();
        }
        // Turning the mode on needs no check.
        if (!screen.game.data().settings().isDrawOffMode()) {
            screen.game.data().settings().setDrawOffMode(true);
            image.setDrawable(onDrawable);
        } else {
            // Off is allowed only while draw-play mode is on.
            if (screen.game.data().settings().isDrawPlayMode()) {
                screen.game.data().settings().setDrawOffMode(false);
                image.setDrawable(offDrawable);
            } else {
                // the other mode is off, so this one has to stay on
                image.addAction(Actions.sequence(Actions.moveTo(image.getX() - image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() + image.getWidth() * 0.1f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() - image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX() + image.getWidth() * 0.05f, image.getY(), 0.02f),
                        Actions.moveTo(image.getX(), image.getY(), 0.02f), new AlignToDrawOffAction(this)));
            }
        }
        // Returns true in every branch, so this listener claims the touch.
        return true;
    }
}
