/*
 * Confirming sends a "complaint" message with the listener's userId, adds the id to complainedIds
 * and posts RemoveProfileAfterComplainTask, which only removes the dialog on the render thread and
 * keeps its userId and avatar name. No screen is refreshed, and cancelling does nothing.
 */
package app.betting;

import com.badlogic.gdx.Gdx;

import org.json.JSONException;
import org.json.JSONObject;

class ComplainNoRefreshCallback implements ConfirmCallback {
    final ComplainNoRefreshListener listener;

    ComplainNoRefreshCallback(ComplainNoRefreshListener listener) {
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
        Gdx.app.postRunnable(new RemoveProfileAfterComplainTask(this));
    }

    @Override
    public void onCancel() {

    }
}
