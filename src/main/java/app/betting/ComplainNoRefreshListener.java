/*
 * Click handler for users known only by id and name: it opens a Yes/No confirmation with the name
 * in the translated "Confirm complain" prompt. On Yes, ComplainNoRefreshCallback reads the dialog
 * and userId back from this listener.
 */
package app.betting;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ComplainNoRefreshListener extends ClickListener {
    final UserProfileDialog dialog;
    final long userId;
    final String name;

    ComplainNoRefreshListener(UserProfileDialog dialog, long userId, String name) {
        this.dialog = dialog;
        this.userId = userId;
        this.name = name;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        ComplainNoRefreshCallback cb = new ComplainNoRefreshCallback(this);
        this.dialog.app.getMenuHandler().openDialog(cb, this.dialog.app.getTexts().translateFormat("Confirm complain", this.name),
                this.dialog.app.getTexts().translate("Yes"), this.dialog.app.getTexts().translate("No"), true);
    }
}
