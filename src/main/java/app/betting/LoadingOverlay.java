package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

/**
 * Full-screen layer shown while the connection is being re-established: a dimmed background that
 * swallows touches, a spinning progress icon and a "Connecting" line. display() and hide() may be
 * called from the network thread, so the stage work is posted to the render thread.
 */
public class LoadingOverlay extends Group {

    CardGameApp app;
    Image shade;
    Image progressImage;
    ScaledLabel label;

    public LoadingOverlay() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
        // Touches on the layer stop here, so the screen below cannot be used while it shows.
        setTouchable(Touchable.enabled);

        shade = new Image(app.getAppController().getUiAtlas().findRegion("white"));
        shade.setColor(0, 0, 0, 0.5f);
        addActor(shade);

        progressImage = new Image(app.getAppController().getUiAtlas().findRegion("progress"));
        // A centred origin makes the rotation spin in place.
        progressImage.setOrigin(Align.center);
        addActor(progressImage);

        label = new ScaledLabel(app.getTexts().translate("Connecting"), app.getAppController().getWhiteStyle(), 0.3f,
                Touchable.disabled, 0, 0, Align.center, 0, 0);
        label.setColor(Color.WHITE);
        addActor(label);
        setVisible(false);
    }

    /**
     * Puts the layer over the current stage, sized to it, and starts the spin.
     */
    public void display() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (app.stage == null) return;
                float w = app.stage.getWidth();
                float h = app.stage.getHeight();
                setBounds(0, 0, w, h);
                shade.setBounds(0, 0, w, h);
                // The icon is a tenth of the short side, centred; the label sits just below it.
                float side = Math.min(w, h) * 0.1f;
                progressImage.setBounds((w - side) * 0.5f, (h - side) * 0.5f, side, side);
                progressImage.setOrigin(Align.center);
                progressImage.clearActions();
                progressImage.addAction(Actions.forever(Actions.rotateBy(360f, 1f)));
                label.setBounds(0, progressImage.getY() - side, w, side);
                // Added last so it stays above every other actor of the stage.
                app.stage.addActor(LoadingOverlay.this);
                setVisible(true);
                Gdx.graphics.requestRendering();
            }
        });
    }

    /**
     * Stops the spin and takes the layer off its stage.
     */
    public void hide() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                progressImage.clearActions();
                setVisible(false);
                remove();
                Gdx.graphics.requestRendering();
            }
        });
    }
}
