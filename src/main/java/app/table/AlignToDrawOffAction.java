/*
 * Final step of the refused-toggle shake in ToggleDrawableListener: it snaps the image so its
 * right edge meets the right edge of the "drawOff" actor and its top sits just under the players
 * header.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

// puts the image back under the right edge of "drawOff" after the shake
class AlignToDrawOffAction extends Action {
    final ToggleDrawableListener listener;

    AlignToDrawOffAction(ToggleDrawableListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        // The "drawGroup" x is added to the "drawOff" x; e.g. group 100, drawOff x 50 width 80,
        // image width 40 give x = 190.
        listener.image.setPosition(listener.screen.game.stage.getRoot().findActor("drawGroup").getX() + listener.screen.game.stage.getRoot().findActor("drawOff").getX() + listener.screen.game.stage.getRoot().findActor("drawOff").getWidth() - listener.image.getWidth(), listener.screen.playersHeader.getY() - listener.image.getHeight());
        return true;
    }
}
