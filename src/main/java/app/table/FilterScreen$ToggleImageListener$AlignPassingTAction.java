package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ToggleImageListener$AlignPassingTAction extends Action {
	final FilterScreen$ToggleImageListener listener;

	FilterScreen$ToggleImageListener$AlignPassingTAction(
			FilterScreen$ToggleImageListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// Snaps back to the "passing" actor's x, with the top edge at playersHeader's y,
		// removing any offset left by the shake.
		listener.screen.passingIcon.setPosition(listener.screen.game.stage
				.getRoot().findActor("passing").getX(),
				listener.screen.playersHeader.getY()
						- listener.screen.passingIcon.getHeight());

		return true;
	}

}
