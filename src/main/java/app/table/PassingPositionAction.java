/*
 * Moves the two-players icon so its left edge matches the x of the "passing" actor and its top
 * edge touches the bottom of the players header; returning true makes it run once and finish.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class PassingPositionAction extends Action {
    final ShakeToggleListener listener;

    PassingPositionAction(ShakeToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        listener.screen.twoPlayersIcon.setPosition(listener.screen.game.stage.getRoot().findActor("passing").getX(), listener.screen.playersHeader.getY() - listener.screen.twoPlayersIcon.getHeight());
        return true;
    }
}
