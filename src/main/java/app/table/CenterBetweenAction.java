/*
 * Places the three-players icon midway between the left edge of the four-players icon and the
 * right edge of the two-players icon, directly below the players header.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class CenterBetweenAction extends Action {
    final ShakeToggleListener listener;

    CenterBetweenAction(ShakeToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean act(float delta) {
        // Example: fourPlayers x 100, twoPlayers x 300 width 60, threePlayers width 40 give (100 +
        // 360) / 2 - 20 = 210.
        listener.screen.threePlayersIcon.setPosition((listener.screen.fourPlayersIcon.getX() + listener.screen.twoPlayersIcon.getX() + listener.screen.twoPlayersIcon.getWidth()) / 2f - listener.screen.threePlayersIcon.getWidth() / 2f, listener.screen.playersHeader.getY() - listener.screen.threePlayersIcon.getHeight());
        return true;
    }
}
