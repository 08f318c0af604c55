/*
 * Click handler that asks for confirmation before complaining about a friend. The prompt fills the
 * translated "Confirm complain" format with the Friend's name, and Yes runs
 * ComplainConfirmCallback, which reports the separately passed userId rather than anything read
 * from the Friend.
 */
package app.betting;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import app.model.Friend;

class ComplainListener extends ClickListener {
    final UserProfileDialog dialog;
    final long userId;
    final Friend friend;

    ComplainListener(UserProfileDialog dialog, long userId, Friend friend) {
        this.dialog = dialog;
        this.userId = userId;
        this.friend = friend;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        ComplainConfirmCallback cb = new ComplainConfirmCallback(this);
        this.dialog.app.getMenuHandler().openDialog(cb, this.dialog.app.getTexts().translateFormat("Confirm complain", this.friend.name),
                this.dialog.app.getTexts().translate("Yes"), this.dialog.app.getTexts().translate("No"), true);
    }
}
