/*
 * Dialog callback that asks the app to cancel the pending deletion of the clicked account; JSON
 * errors are printed, and cancelling does nothing.
 */
package app.betting;

import org.json.JSONException;

class RecoverAccountConfirm implements ConfirmCallback {
    final ProfileClickListener listener;

    RecoverAccountConfirm(ProfileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        try {
            listener.owner.app.removeDeletion(listener.userId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCancel() {

    }
}
