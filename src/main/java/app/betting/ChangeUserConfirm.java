/*
 * Dialog callback that switches the session to the clicked profile's account once the user
 * confirms. It sets the connection's auth token and the app's current rid from that profile,
 * clears the stored push-registration flag and authenticates again. Cancelling does nothing.
 */
package app.betting;

class ChangeUserConfirm implements ConfirmCallback {
    final ProfileClickListener listener;

    ChangeUserConfirm(ProfileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onConfirm() {
        listener.owner.app.getConnection().authToken = listener.userId;
        listener.owner.app.currentRid = listener.userData.optString("rid");
        listener.owner.app.getAppController().getPreferences().putBoolean("isGcmRegistred", false).flush();
        listener.owner.app.getConnection().gcmRegistered = false;
        // Runs after the token and rid are set and the registration flag is cleared, so
        // authentication uses the new account.
        listener.owner.app.getConnection().authenticate(false);
    }

    @Override
    public void onCancel() {

    }
}
