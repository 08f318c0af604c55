package app.betting;

/**
 * Answer of a confirm dialog (GameInterface.openDialog): OK calls onConfirm, cancel calls onCancel.
 */
public interface ConfirmCallback {
    void onConfirm();

    void onCancel();
}
