/*
 * After the user confirms, sends a "complaint" message whose data holds the listener's userId,
 * adds that id to the app's complainedIds, refreshes the table screen's places and posts
 * RemoveProfileTask, which removes the profile dialog on the render thread. Cancelling does
 * nothing.
 */
package app.betting;

import com.badlogic.gdx.Gdx;

import org.json.JSONException;
import org.json.JSONObject;

class ComplainByNameCallback implements ConfirmCallback {
    final ComplainByNameListener listener;

    ComplainByNameCallback(ComplainByNameListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        JSONObject data = new JSONObject();
        try {
            data.put("id", this.listener.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.listener.dialog.app.getConnection().sendMessage("complaint", data);
        this.listener.dialog.app.complainedIds.add(this.listener.userId);
        this.listener.dialog.app.tableScreen.updatePlaces();
        Gdx.app.postRunnable(new RemoveProfileTask(this));
    }

    @Override
    public void onCancel() {

    }
}
