/*
 * Recentres the listener's toggleImage just below playersHeader after its shake in
 * ToggleImageListener.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ToggleImageListener$CenterValAboveAction extends Action {
	final FilterScreen$ToggleImageListener listener;

	FilterScreen$ToggleImageListener$CenterValAboveAction(
			FilterScreen$ToggleImageListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// Midway between passingIcon's right edge and anchorImage's left edge: passingIcon at x 20
		// with width 40 and anchorImage at x 180 give 120, so a 40-wide image gets x 100.
		listener.toggleImage.setPosition(
				(listener.anchorImage.getX()
						+ listener.screen.passingIcon.getX() + listener.screen.passingIcon
						.getWidth()) / 2
						- listener.toggleImage.getWidth() / 2,
				listener.screen.playersHeader.getY()
						- listener.toggleImage.getHeight());

		return true;
	}

}
