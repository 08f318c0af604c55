/*
 * Plays the champ-hat animation for the seat under "l". The hat jumps to about mid-screen at 3x
 * scale and becomes visible, then shrinks back over fadeDuration. The loss sound and END_ROUND
 * follow, and after four fade durations the hat slides back onto its place.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import org.json.JSONObject;

class PlayCardRunnable implements Runnable {
    final PlayCardListener listener;
    final int index;
    final JSONObject response;

    PlayCardRunnable(PlayCardListener listener, int index, JSONObject response) {
        this.listener = listener;
        this.index = index;
        this.response = response;
    }

    @Override
    public void run() {
        // Target hat y is hatY + y, which is screenHeight/2 - placeY, or screenHeight/2 -
        // hatHeight for the selected seat. Example: height 800, place y 100 and hat height 60 give
        // 300 and 340.
        float y = listener.screen.app.getAppController().getScreenHeight() * 0.5f - listener.screen.places[index].getY() - listener.screen.places[index].hatGroup.getY();
        float centerY = listener.screen.app.getAppController().getScreenHeight() * 0.5f - listener.screen.places[index].hatGroup.getY();
        if (response.optInt("l") == listener.screen.controller.selectedCount) {
            y = centerY - listener.screen.places[index].hatGroup.getHeight();
        }
        // Centred origin so the 3x scale acts about the hat's middle; CenterCardRunnable resets it
        // to the corner.
        listener.screen.places[index].hatGroup.setOrigin(
                listener.screen.places[index].hatGroup.getWidth() * 0.5f,
                listener.screen.places[index].hatGroup.getHeight() * 0.5f);
        listener.screen.actionPanel.update();
        // moveTo and scaleTo with no duration apply at once: x becomes hatX + screenWidth/2 -
        // placeX - hatWidth/2 at scale 3.
        listener.screen.places[index].hatGroup.addAction(
                Actions.sequence(Actions.parallel(Actions.moveTo(listener.screen.places[index].hatGroup.getX()
                                        + (listener.screen.app.getAppController().getScreenWidth() * 0.5f
                                        - listener.screen.places[index].getX()) - listener.screen.places[index].hatGroup.getWidth() * 0.5f,
                                listener.screen.places[index].hatGroup.getY() + y),
                                Actions.scaleTo(3, 3)
                        ),
                        Actions.run(new RaiseCardRunnable(this)),
                        Actions.delay(0.1f),
                        Actions.scaleTo(1.0f, 1.0f, listener.screen.fadeDuration),
                        Actions.run(new EndRoundRunnable(this)),
                        Actions.delay(listener.screen.fadeDuration * 4.0f),
                        Actions.run(new CenterCardRunnable(this))
                )
        );
    }
}
