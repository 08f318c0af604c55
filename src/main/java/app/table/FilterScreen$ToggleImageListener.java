/*
 * Plays the button click if it is enabled, then reads the stats to decide between flipping the
 * 36-card deck flag and refusing. A refusal queues shake sequences on the blocking icons. Each is
 * five 0.02 s moveTo steps from tap-time coordinates, followed by a nested action that rebuilds
 * the resting position from layout actors. The nested actions read toggleImage, anchorImage and
 * the screen's icons through this listener.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

/**
 * Tap handler for the 36-card deck toggle. Turning it on always succeeds. Turning it off is
 * refused in two filter states: icons shake instead and the filter is left unchanged.
 */
class FilterScreen$ToggleImageListener extends InputListener {
	/**
	 * Owning screen: the source of the sound bank, the stats and the icons that the closing
	 * actions move.
	 */
	final FilterScreen screen;
	/**
	 * The tapped deck image; its drawable follows the flag, and it shakes in the second refusal.
	 */
	final Image toggleImage;
	final Drawable offDrawable;
	/**
	 * Left reference for CenterValAboveAction, which centres toggleImage between this image and
	 * passingIcon.
	 */
	final Image anchorImage;
	final Drawable onDrawable;

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer,
			int button) {
		// The click also sounds on refused taps.
		if ((screen.game.getSoundBank()).sfxEnabled) {
			(screen.game.getSoundBank()).button.play();
		}
		// The flag is on, so this tap tries to clear it. The two refusals cannot both match, since
		// the first needs the 24-card deck on and the second needs it off.
		if (screen.game.getAppController().getStats().getDeck36()) {
			// Refusal one: the 24-card deck and five and/or six are on; the 52-card deck, two,
			// three and four are off. It uses the same 0.1 s shake and closing snap as ShakeTouchListener.
			if (screen.game.getAppController().getStats().getDeck24()
					&& !screen.game.getAppController().getStats().getDeck52()
					&& (screen.game.getAppController().getStats().getFivePlayers() || screen.game.getAppController().getStats().getSixPlayers())
					&& !screen.game.getAppController().getStats().getTwoPlayers()
					&& !screen.game.getAppController().getStats().getThreePlayers()
					&& !screen.game.getAppController().getStats().getFourPlayers()) {

				// With width 50 and x 100, fivePlayersIcon steps through 95, 105, 97.5 and 102.5
				// and back to 100, then CenterPAboveAction recentres it from its neighbours.
				if (screen.game.getAppController().getStats().getFivePlayers()) {
					screen.fivePlayersIcon.addAction(sequence(
							moveTo(screen.fivePlayersIcon.getX()
									- screen.fivePlayersIcon.getWidth() * 0.1f,
									screen.fivePlayersIcon.getY(), 0.02f),
							moveTo(screen.fivePlayersIcon.getX()
									+ screen.fivePlayersIcon.getWidth() * 0.1f,
									screen.fivePlayersIcon.getY(), 0.02f),
							moveTo(screen.fivePlayersIcon.getX()
									- screen.fivePlayersIcon.getWidth() * 0.05f,
									screen.fivePlayersIcon.getY(), 0.02f),
							moveTo(
									screen.fivePlayersIcon.getX()
											+ screen.fivePlayersIcon.getWidth()
											* 0.05f, screen.fivePlayersIcon
											.getY(), 0.02f),
							moveTo(screen.fivePlayersIcon.getX(),
									screen.fivePlayersIcon.getY(), 0.02f),
							new FilterScreen$ToggleImageListener$CenterPAboveAction(this)));
				}

				// sixPlayersIcon shakes only if six is on, and its sequence ends with
				// AlignDrawOffAction.
				if (screen.game.getAppController().getStats().getSixPlayers()) {
					screen.sixPlayersIcon.addAction(sequence(
							moveTo(screen.sixPlayersIcon.getX()
									- screen.sixPlayersIcon.getWidth() * 0.1f,
									screen.sixPlayersIcon.getY(), 0.02f),
							moveTo(screen.sixPlayersIcon.getX()
									+ screen.sixPlayersIcon.getWidth() * 0.1f,
									screen.sixPlayersIcon.getY(), 0.02f),
							moveTo(screen.sixPlayersIcon.getX()
									- screen.sixPlayersIcon.getWidth() * 0.05f,
									screen.sixPlayersIcon.getY(), 0.02f),
							moveTo(
									screen.sixPlayersIcon.getX()
											+ screen.sixPlayersIcon.getWidth()
											* 0.05f, screen.sixPlayersIcon
											.getY(), 0.02f),
							moveTo(screen.sixPlayersIcon.getX(),
									screen.sixPlayersIcon.getY(), 0.02f),
							new FilterScreen$ToggleImageListener$AlignDrawOffAction(this)));
				}

				// passingIcon shakes on every refusal of this kind and ends at the passing actor's
				// x.
				screen.passingIcon.addAction(sequence(
						moveTo(screen.passingIcon.getX()
								- screen.passingIcon.getWidth() * 0.1f, screen.passingIcon
								.getY(), 0.02f),
						moveTo(screen.passingIcon.getX()
								+ screen.passingIcon.getWidth() * 0.1f, screen.passingIcon
								.getY(), 0.02f),
						moveTo(screen.passingIcon.getX()
								- screen.passingIcon.getWidth() * 0.05f, screen.passingIcon
								.getY(), 0.02f),
						moveTo(screen.passingIcon.getX()
								+ screen.passingIcon.getWidth() * 0.05f, screen.passingIcon
								.getY(), 0.02f),
						moveTo(screen.passingIcon.getX(), screen.passingIcon
								.getY(), 0.02f),
						new FilterScreen$ToggleImageListener$AlignPassingTAction(this)));
			} else if (!screen.game.getAppController().getStats().getDeck24()
					&& !screen.game.getAppController().getStats().getDeck52()) {
				// Refusal two: neither the 24- nor the 52-card deck is on. toggleImage shakes and
				// is then recentered next to passingIcon.
				toggleImage.addAction(sequence(
						moveTo(toggleImage.getX() - toggleImage.getWidth()
								* 0.1f, toggleImage.getY(), 0.02f),
						moveTo(toggleImage.getX() + toggleImage.getWidth()
								* 0.1f, toggleImage.getY(), 0.02f),
						moveTo(toggleImage.getX() - toggleImage.getWidth()
								* 0.05f, toggleImage.getY(), 0.02f),
						moveTo(toggleImage.getX() + toggleImage.getWidth()
								* 0.05f, toggleImage.getY(), 0.02f),
						moveTo(toggleImage.getX(), toggleImage.getY(),
								0.02f),
						new FilterScreen$ToggleImageListener$CenterValAboveAction(this)));
			} else {
				// The 36-card deck is cleared only here.
				screen.game.getAppController().getStats().setDeck36(false);
				// The drawable changes together with the flag, so the image keeps showing the
				// stored state.
				toggleImage.setDrawable(offDrawable);
			}
		} else {
			// Turning the 36-card deck on needs no checks.
			screen.game.getAppController().getStats().setDeck36(true);
			toggleImage.setDrawable(onDrawable);
		}

		// Returning true claims the touch, so scene2d routes the later touchUp and touchDragged
		// events of this pointer here.
		return true;
	}

	/**
	 * The drawables and images are kept for every later tap, and the closing actions read
	 * toggleImage and anchorImage from here.
	 */
	FilterScreen$ToggleImageListener(FilterScreen screen,
			Image toggleImage, Drawable offDrawable, Image anchorImage,
			Drawable onDrawable) {
		super();
		this.screen = screen;
		this.toggleImage = toggleImage;
		this.offDrawable = offDrawable;
		this.anchorImage = anchorImage;
		this.onDrawable = onDrawable;
	}

}
