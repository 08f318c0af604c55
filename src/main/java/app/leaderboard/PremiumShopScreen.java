package app.leaderboard;

/**
 * Premium shop screen: its title under the top edge and the bottom bar; Back returns.
 */
public class PremiumShopScreen extends TitledScreen {

	public PremiumShopScreen() {
		super("Premium");
	}
}
