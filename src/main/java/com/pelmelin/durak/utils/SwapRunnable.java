/*
 * Opens the see-or-swap confirm dialog when libGDX runs it on the next frame. It passes itself to
 * SwapDialogCallback so the callback can reach the listener and the clicked user's id.
 */
package com.pelmelin.durak.utils;

class SwapRunnable implements Runnable {
    final PlaceClickListener listener;
    final long userId;
    SwapRunnable(PlaceClickListener listener, long userId) {
        this.listener = listener;
        this.userId = userId;
    }

    @Override
    public void run() {
        listener.owner.app.getMenuHandler().openDialog(new SwapDialogCallback(this), listener.owner.app.getTexts().translate("Confirm text swap or look"),
                listener.owner.app.getTexts().translate("See"), listener.owner.app.getTexts().translate("Swap"), true);
    }
}
