/*
 * Copies the neighbors icon's x onto the all icon, then the all icon's new x onto the all label,
 * leaving both y values unchanged.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ChainXAction extends Action {
    final ShakeToggleListener listener;

    ChainXAction(ShakeToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        listener.screen.allIcon.setX(listener.screen.neighborsIcon.getX());
        listener.screen.allLabel.setX(listener.screen.allIcon.getX());
        return true;
    }
}
