/*
 * Final action of sixPlayersIcon's shake in ToggleShakeListener. It places the icon just below
 * playersHeader using the drawGroup and drawOff layout.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Action;

class FilterScreen$ToggleShakeListener$AlignDrawOffAction extends Action {
	final FilterScreen$ToggleShakeListener listener;

	FilterScreen$ToggleShakeListener$AlignDrawOffAction(
			FilterScreen$ToggleShakeListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public boolean act(float delta) {
		// x is drawGroup's x plus drawOff's right edge minus the icon width, so the two right
		// edges meet: for example, 100 + 10 + 70 - 40 = 140.
		listener.screen.sixPlayersIcon.setPosition(
				listener.screen.game.stage.getRoot().findActor("drawGroup").getX()
						+ listener.screen.game.stage.getRoot()
								.findActor("drawOff").getX()
						+ listener.screen.game.stage.getRoot()
								.findActor("drawOff").getWidth()
						- listener.screen.sixPlayersIcon.getWidth(),
				listener.screen.playersHeader.getY()
						- listener.screen.sixPlayersIcon.getHeight());

		return true;
	}

}
