/*
 * Recentres fivePlayersIcon just below playersHeader when its shake in ToggleImageListener ends.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ToggleImageListener$CenterPAboveAction extends Action {
	final FilterScreen$ToggleImageListener listener;

	FilterScreen$ToggleImageListener$CenterPAboveAction(
			FilterScreen$ToggleImageListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// The centre sits midway between fourPlayersIcon's right edge and sixPlayersIcon's left
		// edge: 175 and 255 give 215, so a 30-wide icon lands at x 200.
		listener.screen.fivePlayersIcon.setPosition(
				(listener.screen.sixPlayersIcon.getX()
						+ listener.screen.fourPlayersIcon.getX() + listener.screen.fourPlayersIcon
						.getWidth()) / 2
						- listener.screen.fivePlayersIcon.getWidth() / 2,
				listener.screen.playersHeader.getY()
						- listener.screen.fivePlayersIcon.getHeight());

		return true;
	}
}
