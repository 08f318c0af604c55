/*
 * Runs after allIcon's shake in ShakeTouchListener and realigns allIcon and allLabel on
 * neighborsIcon's x.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ShakeTouchListener$ChainKLAction extends Action {
	final FilterScreen$ShakeTouchListener listener;

	@Override
	public boolean act(float delta) {
		listener.screen.allIcon.setX(listener.screen.neighborsIcon.getX());
		// Must follow the previous line, because it copies allIcon's freshly set x.
		listener.screen.allLabel.setX(listener.screen.allIcon.getX());

		return true;
	}

	FilterScreen$ShakeTouchListener$ChainKLAction(
			FilterScreen$ShakeTouchListener listener) {
		super();
		this.listener = listener;
	}

}
