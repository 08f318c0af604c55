/*
 * Recentres threePlayersIcon just below playersHeader after its shake in ShakeTouchListener.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ShakeTouchListener$CenterNAboveAction extends Action {
	final FilterScreen$ShakeTouchListener listener;

	FilterScreen$ShakeTouchListener$CenterNAboveAction(
			FilterScreen$ShakeTouchListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// Midpoint of twoPlayersIcon's right edge and fourPlayersIcon's left edge: two at x 20
		// with width 40 and four at x 140 give (140 + 60) / 2 = 100, so a 30-wide icon gets x 85.
		listener.screen.threePlayersIcon.setPosition(
				(listener.screen.fourPlayersIcon.getX()
						+ listener.screen.twoPlayersIcon.getX() + listener.screen.twoPlayersIcon
						.getWidth()) / 2
						- listener.screen.threePlayersIcon.getWidth() / 2,
				listener.screen.playersHeader.getY()
						- listener.screen.threePlayersIcon.getHeight());

		return true;
	}

}
