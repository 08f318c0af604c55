package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

// puts the image back, centered under the two neighbouring images, after the shake
class CenterOnActorAction extends Action {
    final ToggleImageListener2 listener;

    CenterOnActorAction(ToggleImageListener2 listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        // Centres the image on the span from leftImage's left edge to rightImage's right edge,
        // with its top at the header's y. For example, left x 100, right x 300 width 50 and image
        // width 40 give x 205.
        listener.image.setPosition((listener.leftImage.getX() + listener.rightImage.getX() + listener.rightImage.getWidth()) / 2f - listener.image.getWidth() / 2f, listener.screen.playersHeader.getY() - listener.image.getHeight());
        return true;
    }
}
