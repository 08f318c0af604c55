package app.leaderboard;

/**
 * Table choice screen: its title under the top edge and the bottom bar; Back returns.
 */
public class TableSelectScreen extends TitledScreen {

	public TableSelectScreen() {
		super("Tables");
	}
}
