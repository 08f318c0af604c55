/*
 * Ends a shake of twoPlayersIcon in ShakeTouchListener, snapping it just below playersHeader at
 * the x of the stage actor named "passing".
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ShakeTouchListener$AlignPassingMAction extends Action {
	final FilterScreen$ShakeTouchListener listener;

	FilterScreen$ShakeTouchListener$AlignPassingMAction(
			FilterScreen$ShakeTouchListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// This is the same x that passingIcon's closing step uses, so both icons line up on the
		// left.
		listener.screen.twoPlayersIcon.setPosition(listener.screen.game.stage
				.getRoot().findActor("passing").getX(),
				listener.screen.playersHeader.getY()
						- listener.screen.twoPlayersIcon.getHeight());

		return true;
	}
}
