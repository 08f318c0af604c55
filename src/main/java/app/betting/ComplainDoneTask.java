/*
 * Closes the dialog after a confirmed complaint as its own close paths do: avatar name "default",
 * userId -1, then removal from its parent.
 */
package app.betting;

class ComplainDoneTask implements Runnable {

    final ComplainConfirmCallback callback;

    ComplainDoneTask(ComplainConfirmCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        this.callback.listener.dialog.avatarImage.setName("default");
        this.callback.listener.dialog.userId = -1;
        this.callback.listener.dialog.remove();
    }
}
