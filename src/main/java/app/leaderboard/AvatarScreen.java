package app.leaderboard;

/**
 * Avatar screen: its title under the top edge and the bottom bar; Back returns.
 */
public class AvatarScreen extends TitledScreen {

	public AvatarScreen() {
		super("Avatar");
	}
}
