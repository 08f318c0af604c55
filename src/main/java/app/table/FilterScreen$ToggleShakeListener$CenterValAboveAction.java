package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ToggleShakeListener$CenterValAboveAction extends Action {
	final FilterScreen$ToggleShakeListener listener;

	FilterScreen$ToggleShakeListener$CenterValAboveAction(
			FilterScreen$ToggleShakeListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// Centers the 52-card image across the cards group's width starting from x 0, e.g. 300 / 2
		// - 50 / 2 = 125, just below playersHeader.
		listener.image.setPosition(listener.group.getWidth() / 2
				- listener.image.getWidth() / 2,
				listener.screen.playersHeader.getY()
						- listener.image.getHeight());

		return true;
	}

}
