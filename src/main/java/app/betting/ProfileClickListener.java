/*
 * Handles taps on an account row. While a deletion is pending, it offers to recover the account.
 * Otherwise it ignores taps on the delete button and switches accounts: directly, followed by the
 * main menu, when the player list screen is showing, or after a confirmation when the row's rid
 * differs from the current one. Tapping the current account elsewhere does nothing.
 */
package app.betting;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;

import org.json.JSONObject;

class ProfileClickListener extends ClickListener {
    final String userId;
    final JSONObject userData;
    final PlayerProfileCard owner;

    ProfileClickListener(PlayerProfileCard owner, String userId, JSONObject userData) {
        this.owner = owner;
        this.userId = userId;
        this.userData = userData;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        // A pending deletion takes priority, even for taps on the delete-button area.
        if (owner.deleteScheduled) {
            owner.app.getMenuHandler().openDialog(new RecoverAccountConfirm(this),
                    owner.app.getTexts().translate("Recover account"),
                    owner.app.getTexts().translate("Yes"),
                    owner.app.getTexts().translate("No"), true);
        } else if (!owner.isInCancelArea(x, y)) {
            if (owner.app.getScreen().equals(owner.app.playerListScreen)) {
                // Same switch steps as ChangeUserConfirm.onConfirm, done without asking, followed
                // by a move to the main menu.
                owner.app.getConnection().authToken = userId;
                owner.app.currentRid = userData.optString("rid");
                owner.app.getAppController().getPreferences().putBoolean("isGcmRegistred", false).flush();
                owner.app.getConnection().gcmRegistered = false;
                owner.app.getConnection().authenticate(false);
                owner.app.setScreen(owner.app.mainMenuScreen);
            } else if (!owner.app.currentRid.equals(userData.optString("rid"))) {
                owner.app.getMenuHandler().openDialog(new ChangeUserConfirm(this),
                        owner.app.getTexts().translate("Change user"),
                        owner.app.getTexts().translate("Yes"),
                        owner.app.getTexts().translate("No"), true);
            }
        }
    }
}
