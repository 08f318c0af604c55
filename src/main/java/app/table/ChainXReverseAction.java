package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class ChainXReverseAction extends Action {
    final GroupShakeListener listener;

    ChainXReverseAction(GroupShakeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        // The icon is set first, because neighborsLabel copies the icon's x afterwards.
        listener.screen.neighborsIcon.setX(listener.screen.allIcon.getX());
        listener.neighborsLabel.setX(listener.screen.neighborsIcon.getX());
        return true;
    }
}
