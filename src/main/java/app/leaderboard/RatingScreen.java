package app.leaderboard;

/**
 * Rating screen: its title under the top edge and the bottom bar; Back returns.
 */
public class RatingScreen extends TitledScreen {

	public RatingScreen() {
		super("Rating");
	}
}
