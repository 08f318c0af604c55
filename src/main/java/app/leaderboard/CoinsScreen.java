package app.leaderboard;

/**
 * Coins screen: its title under the top edge and the bottom bar; Back returns.
 */
public class CoinsScreen extends TitledScreen {

	public CoinsScreen() {
		super("Coins");
	}
}
