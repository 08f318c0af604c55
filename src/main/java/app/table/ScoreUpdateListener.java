/*
 * Handles each per-seat score result. A negative value gives a fool hat and ScoreCardRunnable, any
 * other value a plus label and BadgeRunnable. lastTapTime, also written by PlayCardListener, acts
 * as a queue head, so each result waits for earlier ones. The reset task is rescheduled to follow
 * the last queued animation.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.TimeUtils;
import com.pelmelin.durak.controllers.GameController;

import org.json.JSONObject;

import app.net.JsonCallback;

class ScoreUpdateListener implements JsonCallback {
    final TableScreen screen;

    ScoreUpdateListener(TableScreen screen) {
        this.screen = screen;
    }

    @Override
    public void onResponse(String requestHeader, JSONObject response) {
        screen.busy = true;
        float delay = 0f;
        // The delay is the time left until lastTapTime, so 1500 ms ahead gives 1.5 s. If that time
        // has passed, the queue restarts from now with no delay.
        if (TimeUtils.millis() < screen.lastTapTime) {
            delay = (screen.lastTapTime - TimeUtils.millis()) / 1000f;
        } else {
            screen.lastTapTime = TimeUtils.millis();
        }
        int id = response.optInt("id");
        int index = screen.indexOfPlace(id);
        screen.places[index].setZIndex(1000);
        screen.places[index].hideBubbles();
        if (screen.app.getAppController().getGameSession().isVisible()) {
            screen.app.getAppController().getGameSession().setZIndex(1000);
        }
        if (screen.actionPanel.bettingPanel.discardPending) {
            screen.discardPile.setZIndex(1000);
        }
        if (screen.overlay.isVisible()) {
            screen.overlay.setZIndex(1000);
        }
        // A value of zero counts as a gain and takes the plus-label branch.
        boolean subtraction = response.optLong("value") < 0;
        if (subtraction) {
            // Hat variant: surrender if the attack ended, draw if only the defence ended, plain
            // fool otherwise.
            if (screen.attackEnded) {
                screen.places[index].setHatFoolSurrender();
            } else {
                if (screen.defenseEnded) {
                    screen.places[index].setHatFoolDraw();
                } else {
                    screen.places[index].setHatFool();
                }
            }
            screen.places[index].minusLabel.setText(screen.app.formatCompactNumber(response.optLong("value")));
            screen.places[index].hatGroup.addAction(
                    Actions.sequence(
                            Actions.delay(delay),
                            Actions.run(new ScoreCardRunnable(this, index, response))
                    )
            );
        } else {
            screen.places[index].plusLabel.setText("+" + screen.app.formatCompactNumber(response.optLong("value")));
            screen.places[index].dollarGroup.addAction(
                    Actions.sequence(
                            Actions.delay(delay),
                            Actions.run(new BadgeRunnable(this, index, response))
                    )
            );
        }
        // With one deal, each result restarts the queue at now + 8 fade durations; otherwise it
        // lengthens the queue. With fadeDuration 0.25, three quick results get delays of 0, 2 and
        // 4 s.
        if (screen.dealCount == 1) {
            screen.lastTapTime = TimeUtils.millis() + (long)(screen.fadeDuration * 8f * 1000);
        } else {
            screen.lastTapTime = screen.lastTapTime + (long)(screen.fadeDuration * 8f * 1000);
        }
        // The selected seat's own score sets MY_WIN, disables the highlight, card-return and
        // discard buttons, and unchecks highlight.
        if (response.optInt("id") == screen.controller.selectedCount) {
            screen.controller.state = GameController.GAME_STATE.MY_WIN;
            screen.actionPanel.bettingPanel.helpButton.setTouchable(Touchable.disabled);
            screen.actionPanel.bettingPanel.helpButton.setChecked(false);
            screen.actionPanel.bettingPanel.cancelButton.setTouchable(Touchable.disabled);
            screen.actionPanel.bettingPanel.trashButton.setTouchable(Touchable.disabled);
        }
        screen.actionTimer2.clear();
        // clear() drops any reset from an earlier result. The new one fires after this result's
        // delay plus eight fade durations.
        screen.actionTimer2.scheduleTask(screen.resetTask, screen.fadeDuration * 8f + delay);
    }
}
