/*
 * Recentres fourPlayersIcon after its shake in ShakeTouchListener, taking the width from the
 * listener's group.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ShakeTouchListener$CenterOAboveAction extends Action {
	final FilterScreen$ShakeTouchListener listener;

	FilterScreen$ShakeTouchListener$CenterOAboveAction(
			FilterScreen$ShakeTouchListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// Half the group's width minus half the icon's width: 320 / 2 - 40 / 2 = 140, with the top
		// edge at playersHeader's y.
		listener.screen.fourPlayersIcon.setPosition(listener.group.getWidth()
				/ 2 - listener.screen.fourPlayersIcon.getWidth() / 2,
				listener.screen.playersHeader.getY()
						- listener.screen.fourPlayersIcon.getHeight());

		return true;
	}

}
