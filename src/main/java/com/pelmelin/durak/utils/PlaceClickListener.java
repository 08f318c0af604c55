/*
 * Handles taps on a table seat, choosing the action from the owning seat's placeType at the moment
 * of the click. An empty seat sends "player_swap" with that seat's index. The player's own seat
 * toggles the table screen's overlay, but only when the "Show smiles" preference is on. Another
 * player's seat opens a profile dialog and requests that user's info while the game controller is
 * in START or MY_WIN. In any other state it posts a SwapRunnable, which asks whether to view the
 * player or swap places.
 */
package com.pelmelin.durak.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.pelmelin.durak.controllers.GameController;

import app.betting.UserProfileDialog;

import org.json.JSONException;
import org.json.JSONObject;

class PlaceClickListener extends ClickListener {
    /**
     * The seat this listener serves; every field the click reads (placeType, seatIndex, userId,
     * nameLabel, app) is taken from it at click time.
     */
    final RSTGamePlace owner;

    PlaceClickListener(RSTGamePlace owner) {
        this.owner = owner;
    }

    @Override
    public void clicked(InputEvent event, float x, float y) {
        if (owner.placeType == RSTGamePlace.PLACE_TYPE.EMPTY) {
            try {
                JSONObject data = new JSONObject();
                // The server gets the seat index, not a user id, since an empty seat has no user
                // (its userId is -1).
                data.put("id", owner.seatIndex);
                owner.app.getConnection().sendMessage("player_swap", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (owner.placeType == RSTGamePlace.PLACE_TYPE.MY) {
            // The preference defaults to true, so a device that never stored it still toggles the
            // overlay.
            if (owner.app.getAppController().getPreferences().getBoolean("Show smiles", true)) {
                if (owner.app.getSoundBank().sfxEnabled) {
                    owner.app.getSoundBank().button.play();
                }
                if (owner.app.tableScreen.overlay.isVisible()) {
                    owner.app.tableScreen.overlay.setVisible(false);
                } else {
                    // scene2d clamps a z-index past the child count to the last slot, so 1000 puts
                    // the overlay on top of its siblings before it is shown.
                    owner.app.tableScreen.overlay.setZIndex(1000);
                    owner.app.tableScreen.overlay.setVisible(true);
                }
            }
        } else if (owner.placeType == RSTGamePlace.PLACE_TYPE.PLAYER) {
            // Outside these two states the click falls through to the see-or-swap dialog instead
            // of opening the profile directly.
            if (owner.app.tableScreen.controller.state == GameController.GAME_STATE.START ||
                    owner.app.tableScreen.controller.state == GameController.GAME_STATE.MY_WIN) {
                UserProfileDialog dialog = owner.app.getAppController().getGameSession();
                dialog.showStrangerActions(owner.userId, owner.nameLabel.getText().toString());
                owner.app.stage.addActor(owner.app.getAppController().getGameSession());
                JSONObject data = new JSONObject();
                try {
                    data.put("id", owner.userId);
                    owner.app.getConnection().sendMessage("get_user_info", data);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // during a game ask whether to view the player or swap places
                final long userId = owner.userId;
                // The user id is copied now, so the dialog still refers to the player clicked even
                // if the seat changes before the runnable runs on the next frame.
                Gdx.app.postRunnable(new SwapRunnable(this, userId));
            }
        }
    }
}
