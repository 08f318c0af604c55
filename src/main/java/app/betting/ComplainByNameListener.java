/*
 * Click handler that opens a Yes/No confirmation whose prompt is the translated "Confirm complain"
 * format filled with the stored name. On Yes, ComplainByNameCallback reads the dialog and userId
 * back from this listener; the name only feeds the prompt.
 */
package app.betting;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

class ComplainByNameListener extends ClickListener {
    final UserProfileDialog dialog;
    final long userId;
    final String name;

    ComplainByNameListener(UserProfileDialog dialog, long userId, String name) {
        this.dialog = dialog;
        this.userId = userId;
        this.name = name;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        ComplainByNameCallback cb = new ComplainByNameCallback(this);
        this.dialog.app.getMenuHandler().openDialog(cb, this.dialog.app.getTexts().translateFormat("Confirm complain", this.name),
                this.dialog.app.getTexts().translate("Yes"), this.dialog.app.getTexts().translate("No"), true);
    }
}
