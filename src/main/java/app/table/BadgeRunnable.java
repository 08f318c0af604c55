/*
 * Plays the gain animation for one seat after the score callback's delay. The dollar group jumps
 * to about mid-screen at 3x scale, then a chained sequence reveals it, shrinks it back, may play
 * the win sound and, after a pause, slides it home. The listener, seat index and response are kept
 * so the later runnables in the chain can read them.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.actions.Actions;

import org.json.JSONObject;

class BadgeRunnable implements Runnable {
    final ScoreUpdateListener listener;
    final int index;
    final JSONObject response;

    BadgeRunnable(ScoreUpdateListener listener, int index, JSONObject response) {
        this.listener = listener;
        this.index = index;
        this.response = response;
    }

    @Override
    public void run() {
        float y = listener.screen.app.getAppController().getScreenHeight() * 0.5f - listener.screen.places[index].getY() - listener.screen.places[index].dollarGroup.getY();
        float centerY = listener.screen.app.getAppController().getScreenHeight() * 0.5f - listener.screen.places[index].getY() - listener.screen.places[index].dollarGroup.getY();
        if (response.optInt("id") == listener.screen.controller.selectedCount) {
            y = centerY;
        }
        // Centring the origin makes the 3x scale grow and shrink about the group's middle;
        // CenterBadgeRunnable resets it to the corner at the end.
        listener.screen.places[index].dollarGroup.setOrigin(
                listener.screen.places[index].dollarGroup.getWidth() * 0.5f,
                listener.screen.places[index].dollarGroup.getHeight() * 0.5f);
        listener.screen.actionPanel.update();
        // moveTo and scaleTo with no duration apply at once, so the group jumps to x = groupX +
        // screenWidth/2 - placeX - groupWidth/2 at scale 3. Only the shrink and the final slide
        // are animated.
        listener.screen.places[index].dollarGroup.addAction(
                Actions.sequence(Actions.parallel(Actions.moveTo(listener.screen.places[index].dollarGroup.getX()
                                        + (listener.screen.app.getAppController().getScreenWidth() * 0.5f
                                        - listener.screen.places[index].getX()) - listener.screen.places[index].dollarGroup.getWidth() * 0.5f,
                                listener.screen.places[index].dollarGroup.getY() + y),
                                Actions.scaleTo(3, 3)
                        ),
                        Actions.run(new ShowBadgeRunnable(this)),
                        Actions.delay(0.1f),
                        Actions.scaleTo(1.0f, 1.0f, listener.screen.fadeDuration),
                        Actions.run(new BadgeWinSoundRunnable(this)),
                        Actions.delay(listener.screen.fadeDuration * 4.0f),
                        Actions.run(new CenterBadgeRunnable(this))
                )
        );
    }
}
