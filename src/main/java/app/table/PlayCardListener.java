/*
 * Handles a round-end reply. A seat id under "l" gets a champ hat and the PlayCardRunnable
 * animation. A seat id under "w" plays the win sound if it is the selected seat. Either way the
 * screen turns busy and the reset is pushed eight fade durations out.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.TimeUtils;

import org.json.JSONObject;

import app.net.JsonCallback;

class PlayCardListener implements JsonCallback {
    final TableScreen screen;

    PlayCardListener(TableScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onResponse(String requestHeader, JSONObject response) {
        screen.busy = true;
        if (response.has("l")) {
            int id = response.optInt("l");
            int index = screen.indexOfPlace(id);
            if (screen.attackEnded) {
                screen.places[index].setHatChampSurrender();
            } else {
                screen.places[index].setHatChamp();
            }
            screen.places[index].setZIndex(1000);
            screen.places[index].hideBubbles();
            if (screen.app.getAppController().getGameSession().isVisible()) {
                screen.app.getAppController().getGameSession().setZIndex(1000);
            }
            screen.places[index].minusLabel.setText("");
            // The one-step sequence makes the hat animation start on the group's next act rather
            // than inside this callback.
            screen.places[index].hatGroup.addAction(
                    Actions.sequence(
                            Actions.run(new PlayCardRunnable(this, index, response))
                    )
            );
        }
        if (response.has("w")) {
            int id = response.optInt("w");
            if (id == screen.controller.selectedCount && screen.app.getSoundBank().sfxEnabled) {
                screen.app.getSoundBank().win.play(0.3f);
            }
        }
        // With fadeDuration 0.25, lastTapTime becomes now + 2000 ms. ScoreUpdateListener holds
        // later animations back until then, and clear() drops any earlier reset.
        screen.lastTapTime = TimeUtils.millis() + (long)(screen.fadeDuration * 8f * 1000);
        screen.actionTimer2.clear();
        screen.actionTimer2.scheduleTask(screen.resetTask, screen.fadeDuration * 8f);
    }
}
