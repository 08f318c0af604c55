/*
 * Answers the see-or-swap dialog that SwapRunnable opens, reaching the seat through
 * swapRunnable.listener.owner. onConfirm ("See") opens the profile and requests user info, as the
 * listener does outside a game. onCancel ("Swap") sends "player_swap" with the seat's current
 * index.
 */
package com.pelmelin.durak.utils;

import app.betting.ConfirmCallback;
import app.betting.UserProfileDialog;

import org.json.JSONException;
import org.json.JSONObject;

class SwapDialogCallback implements ConfirmCallback {
    final SwapRunnable swapRunnable;

    SwapDialogCallback(SwapRunnable swapRunnable) {
        this.swapRunnable = swapRunnable;
    }

    // first button ("See")
    // opens the player's profile
    @Override
    public void onConfirm() {
        UserProfileDialog dialog = swapRunnable.listener.owner.app.getAppController().getGameSession();
        // The id is the one captured at click time, but the name is read from the seat's label
        // now.
        dialog.showStrangerActions(swapRunnable.userId, swapRunnable.listener.owner.nameLabel.getText().toString());
        swapRunnable.listener.owner.app.stage.addActor(swapRunnable.listener.owner.app.getAppController().getGameSession());
        JSONObject data = new JSONObject();
        try {
            data.put("id", swapRunnable.userId);
            swapRunnable.listener.owner.app.getConnection().sendMessage("get_user_info", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // second button ("Swap")
    // requests a swap to this seat
    @Override
    public void onCancel() {
        try {
            JSONObject data = new JSONObject();
            // The seat index is read when the button is pressed, not when the seat was clicked.
            data.put("id", swapRunnable.listener.owner.seatIndex);
            swapRunnable.listener.owner.app.getConnection().sendMessage("player_swap", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
