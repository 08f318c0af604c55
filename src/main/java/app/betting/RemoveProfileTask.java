/*
 * Runnable posted by ComplainByNameCallback that removes the profile dialog from its parent and
 * resets nothing else.
 */
package app.betting;

class RemoveProfileTask implements Runnable {
    final ComplainByNameCallback callback;

    RemoveProfileTask(ComplainByNameCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.listener.dialog.remove();
    }
}
