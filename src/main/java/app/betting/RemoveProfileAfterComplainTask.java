/*
 * Runnable posted after a confirmed complaint that only removes the profile dialog from its
 * parent, keeping its userId.
 */
package app.betting;

class RemoveProfileAfterComplainTask implements Runnable {
    final ComplainNoRefreshCallback callback;

    RemoveProfileAfterComplainTask(ComplainNoRefreshCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.listener.dialog.remove();
    }
}
