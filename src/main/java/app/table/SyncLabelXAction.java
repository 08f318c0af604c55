/*
 * Ends ToggleLabelColorListener's refused-toggle shake by setting the image's x to the anchor
 * image's x, then the label's x to that same value.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class SyncLabelXAction extends Action {
    final ToggleLabelColorListener listener;

    SyncLabelXAction(ToggleLabelColorListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        listener.image.setX(listener.anchorImage.getX());
        listener.label.setX(listener.image.getX());
        return true;
    }
}
