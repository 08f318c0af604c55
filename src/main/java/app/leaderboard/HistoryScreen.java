package app.leaderboard;

/**
 * Game history screen: its title under the top edge and the bottom bar; Back returns.
 */
public class HistoryScreen extends TitledScreen {

	public HistoryScreen() {
		super("History");
	}
}
