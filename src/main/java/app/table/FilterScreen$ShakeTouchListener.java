/*
 * Handles taps on the four-player filter icon. Turning four players on always succeeds, while
 * turning it off is refused in three filter states: the blocking icons shake instead and the
 * stored flag stays as it was. Each shake is a sequence of five 0.02 s moveTo steps built from the
 * icon's position at tap time. A nested action then recomputes the icon's resting spot from layout
 * actors. Those nested actions reach the screen's icons through this listener's screen and group
 * fields, and only the final else branches write to the stats and swap the icon's drawable.
 */
package app.table;

import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

import static com.badlogic.gdx.scenes.scene2d.actions.Actions.moveTo;
import static com.badlogic.gdx.scenes.scene2d.actions.Actions.sequence;

class FilterScreen$ShakeTouchListener extends InputListener {
	/**
	 * Owning screen: its game supplies the sound bank and the stats, and the nested actions read
	 * its icons through this field.
	 */
	final FilterScreen screen;
	/**
	 * Drawn on fourPlayersIcon once four players is turned off.
	 */
	final Drawable offDrawable;
	/**
	 * Only read by CenterOAboveAction, which centres fourPlayersIcon across this group's width.
	 */
	final Group group;
	/**
	 * Drawn on fourPlayersIcon once four players is turned on.
	 */
	final Drawable onDrawable;

	@Override
	public boolean touchDown(InputEvent event, float x, float y, int pointer,
			int button) {
		// The click plays on every tap, refused or not, whenever sound effects are on.
		if ((screen.game.getSoundBank()).sfxEnabled) {
			(screen.game.getSoundBank()).button.play();
		}
		// Four players is on, so this tap tries to turn it off. The three refusal tests below are
		// mutually exclusive: the first needs five or six on, the second needs both of those off
		// with two or three on, and the third needs two, three, five and six all off.
		if (screen.game.getAppController().getStats().getFourPlayers()) {
			// Refusal one: the 24-card deck is on, the 36- and 52-card decks are off, five and/or
			// six are on, and two and three are off.
			if (screen.game.getAppController().getStats().getDeck24()
					&& !screen.game.getAppController().getStats().getDeck36()
					&& !screen.game.getAppController().getStats().getDeck52()
					&& (screen.game.getAppController().getStats().getFivePlayers() || screen.game.getAppController().getStats().getSixPlayers())
					&& !screen.game.getAppController().getStats().getThreePlayers()
					&& !screen.game.getAppController().getStats().getTwoPlayers()) {

				// Only icons whose player count is on shake; with five on and six off, just
				// fivePlayersIcon and passingIcon move.
				if (screen.game.getAppController().getStats().getFivePlayers()) {
					// Offsets are fractions of the icon's width taken at tap time: for width 50
					// and x 100 the steps go to 95, 105, 97.5, 102.5 and then 100, 0.1 s in all,
					// before CenterPAboveAction recentres the icon.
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
							new FilterScreen$ShakeTouchListener$CenterPAboveAction(this)));
				}

				// This sequence ends with AlignDrawOffAction, which ties the icon's right edge to
				// drawOff's right edge.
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
							new FilterScreen$ShakeTouchListener$AlignDrawOffAction(this)));
				}

				// The 24-card icon shakes in every refusal of this kind, even when only one of
				// five or six is on.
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
						new FilterScreen$ShakeTouchListener$AlignPassingPAction(this)));
			} else if (screen.game.getAppController().getStats().getShowAnimations()
					&& !screen.game.getAppController().getStats().getShowTips()
					&& (screen.game.getAppController().getStats().getTwoPlayers() || screen.game.getAppController().getStats().getThreePlayers())
					&& !screen.game.getAppController().getStats().getFivePlayers()
					&& !screen.game.getAppController().getStats().getSixPlayers()) {
				// Second refusal: two and/or three shake together with allIcon and allLabel.
				if (screen.game.getAppController().getStats().getTwoPlayers()) {
					// Ends with AlignPassingMAction, which puts twoPlayersIcon at the passing
					// actor's x.
					screen.twoPlayersIcon.addAction(sequence(
							moveTo(screen.twoPlayersIcon.getX()
									- screen.twoPlayersIcon.getWidth() * 0.1f,
									screen.twoPlayersIcon.getY(), 0.02f),
							moveTo(screen.twoPlayersIcon.getX()
									+ screen.twoPlayersIcon.getWidth() * 0.1f,
									screen.twoPlayersIcon.getY(), 0.02f),
							moveTo(screen.twoPlayersIcon.getX()
									- screen.twoPlayersIcon.getWidth() * 0.05f,
									screen.twoPlayersIcon.getY(), 0.02f),
							moveTo(
									screen.twoPlayersIcon.getX()
											+ screen.twoPlayersIcon.getWidth()
											* 0.05f, screen.twoPlayersIcon
											.getY(), 0.02f),
							moveTo(screen.twoPlayersIcon.getX(),
									screen.twoPlayersIcon.getY(), 0.02f),
							new FilterScreen$ShakeTouchListener$AlignPassingMAction(this)));
				}

				// Ends with CenterNAboveAction, which reads twoPlayersIcon's and fourPlayersIcon's
				// positions.
				if (screen.game.getAppController().getStats().getThreePlayers()) {
					screen.threePlayersIcon.addAction(sequence(
							moveTo(screen.threePlayersIcon.getX()
									- screen.threePlayersIcon.getWidth() * 0.1f,
									screen.threePlayersIcon.getY(), 0.02f),
							moveTo(screen.threePlayersIcon.getX()
									+ screen.threePlayersIcon.getWidth() * 0.1f,
									screen.threePlayersIcon.getY(), 0.02f),
							moveTo(screen.threePlayersIcon.getX()
									- screen.threePlayersIcon.getWidth() * 0.05f,
									screen.threePlayersIcon.getY(), 0.02f),
							moveTo(
									screen.threePlayersIcon.getX()
											+ screen.threePlayersIcon
													.getWidth() * 0.05f,
									screen.threePlayersIcon.getY(), 0.02f),
							moveTo(screen.threePlayersIcon.getX(),
									screen.threePlayersIcon.getY(), 0.02f),
							new FilterScreen$ShakeTouchListener$CenterNAboveAction(this)));
				}

				// Same amplitudes as the other shakes but mirrored, moving right first: x + 10%, x
				// - 10%, x + 5%, x - 5%, then x.
				screen.allIcon.addAction(sequence(
						moveTo(screen.allIcon.getX() + screen.allIcon.getWidth()
								* 0.1f, screen.allIcon.getY(), 0.02f),
						moveTo(screen.allIcon.getX() - screen.allIcon.getWidth()
								* 0.1f, screen.allIcon.getY(), 0.02f),
						moveTo(screen.allIcon.getX()
								+ screen.allIcon.getWidth() * 0.05f, screen.allIcon
								.getY(), 0.02f),
						moveTo(screen.allIcon.getX()
								- screen.allIcon.getWidth() * 0.05f, screen.allIcon
								.getY(), 0.02f),
						moveTo(screen.allIcon.getX(), screen.allIcon.getY(),
								0.02f),
						new FilterScreen$ShakeTouchListener$ChainKLAction(this)));

				// Offsets use allIcon's width, not allLabel's, so the label and the icon swing by
				// the same distances. This sequence has no closing action; ChainKLAction on
				// allIcon resets the label's x instead.
				screen.allLabel.addAction(sequence(
						moveTo(screen.allLabel.getX() + screen.allIcon.getWidth()
								* 0.1f, screen.allLabel.getY(), 0.02f),
						moveTo(screen.allLabel.getX() - screen.allIcon.getWidth()
								* 0.1f, screen.allLabel.getY(), 0.02f),
						moveTo(screen.allLabel.getX()
								+ screen.allIcon.getWidth() * 0.05f, screen.allLabel
								.getY(), 0.02f),
						moveTo(screen.allLabel.getX()
								- screen.allIcon.getWidth() * 0.05f, screen.allLabel
								.getY(), 0.02f),
						moveTo(screen.allLabel.getX(), screen.allLabel.getY(),
								0.02f)));
			} else if (!screen.game.getAppController().getStats().getThreePlayers()
					&& !screen.game.getAppController().getStats().getTwoPlayers()
					&& !screen.game.getAppController().getStats().getFivePlayers()
					&& !screen.game.getAppController().getStats().getSixPlayers()) {
				// Third refusal: four is the only player count on, so only its own icon shakes,
				// and then CenterOAboveAction recentres it.
				screen.fourPlayersIcon.addAction(sequence(
						moveTo(screen.fourPlayersIcon.getX()
								- screen.fourPlayersIcon.getWidth() * 0.1f,
								screen.fourPlayersIcon.getY(), 0.02f),
						moveTo(screen.fourPlayersIcon.getX()
								+ screen.fourPlayersIcon.getWidth() * 0.1f,
								screen.fourPlayersIcon.getY(), 0.02f),
						moveTo(screen.fourPlayersIcon.getX()
								- screen.fourPlayersIcon.getWidth() * 0.05f,
								screen.fourPlayersIcon.getY(), 0.02f),
						moveTo(
								screen.fourPlayersIcon.getX()
										+ screen.fourPlayersIcon.getWidth()
										* 0.05f, screen.fourPlayersIcon.getY(),
								0.02f),
						moveTo(screen.fourPlayersIcon.getX(),
								screen.fourPlayersIcon.getY(), 0.02f),
						new FilterScreen$ShakeTouchListener$CenterOAboveAction(this)));
			} else {
				// No refusal applies, so the flag is cleared and the icon shows its off drawable.
				screen.game.getAppController().getStats().setFourPlayers(false);
				screen.fourPlayersIcon.setDrawable(offDrawable);
			}
		} else {
			// Turning on has no guard: the flag is set and the on drawable is shown.
			screen.game.getAppController().getStats().setFourPlayers(true);
			screen.fourPlayersIcon.setDrawable(onDrawable);
		}

		// Returning true claims the touch for this listener in scene2d, so it also gets the later
		// touchUp and touchDragged events.
		return true;
	}

	/**
	 * Keeps the screen, both drawables and the group for later taps and for the closing actions.
	 */
	FilterScreen$ShakeTouchListener(FilterScreen screen,
			Drawable offDrawable, Group group, Drawable onDrawable) {
		super();
		this.screen = screen;
		this.offDrawable = offDrawable;
		this.group = group;
		this.onDrawable = onDrawable;
	}

}
