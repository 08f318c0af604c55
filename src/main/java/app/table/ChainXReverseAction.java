package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ChainXReverseAction extends Action {
    final ShakeToggleListener listener;

    ChainXReverseAction(ShakeToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        // The icon is set first, because the neighbors label copies the icon's x afterwards.
        listener.screen.neighborsIcon.setX(listener.screen.allIcon.getX());
        listener.label.setX(listener.screen.neighborsIcon.getX());
        return true;
    }
}
