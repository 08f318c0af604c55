/*
 * Provides a header row pinned to the top of the screen with a white background, a text label, a
 * grey divider line and two right-aligned indicators: a static image and a spinner. The image
 * starts hidden. `startProgress` hides it and shows the spinner spinning, and `stopProgress` halts
 * and hides the spinner. `resize` stretches the row and moves it so its top edge sits at the given
 * y.
 */
package app.betting;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

public class LoadingRow extends Group{
	CardGameApp game;

	/**
	 * Shared by every row. It is created once and rebuilt only when `Gdx.app` changes, so a new
	 * application instance does not reuse a texture from the old one.
	 */
	private static Texture tempTexture;
	private static Application tempTextureApp;

	public Image tempImage;
	Image progressImage;
	Image background;
	Image delimiter;
	ScaledLabel label;

	public LoadingRow(String text, int align) {
		game = (CardGameApp) Gdx.app.getApplicationListener();
		// The row is 28.4% of the game state's height and placed flush with the top of the screen.
		setBounds(0, game.getAppController().getScreenHeight()- game.getAppController().getGameState().getHeight()*0.284f,
				game.getAppController().getScreenWidth(), game.getAppController().getGameState().getHeight()*0.284f);

		background = new Image(game.getAppController().getUiAtlas().findRegion("white"));
		background.setBounds(0, 0, getWidth(), getHeight());
		addActor(background);

		label = new ScaledLabel(text, game.getAppController().getWhiteAltStyle(), 0.2f, Touchable.disabled,
				game.getAppController().getScreenWidth(), getHeight(), align, 0, 0);
		addActor(label);

		delimiter = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
		delimiter.setSize(game.getAppController().getScreenWidth(), delimiter.getHeight()*0.5f);
		delimiter.setColor(Color.GRAY);
		addActor(delimiter);

		if (tempTexture == null || tempTextureApp != Gdx.app) {
			tempTexture = new Texture("data/general_textures/temp.png");
			tempTextureApp = Gdx.app;
		}
		tempImage = new Image(tempTexture);
		tempImage.setHeight(getHeight());
		// Keeps a 140:88 width-to-height ratio. A row 88 high gives an image 140 wide, inset from
		// the right by a fifth of its width.
		tempImage.setWidth(tempImage.getHeight()*140f/88);
		tempImage.setX(getWidth()-tempImage.getWidth()*1.2f);
		tempImage.setVisible(false);
		addActor(tempImage);

		progressImage = new Image(game.getAppController().getUiAtlas().findRegion("progress"));
		progressImage.setSize(getHeight()*0.8f, getHeight()*0.8f);
		progressImage.setPosition (getWidth()-progressImage.getWidth()*1.5f, getHeight()*0.1f);
		// Centring the origin makes the spin turn about the spinner's middle rather than its
		// corner.
		progressImage.setOrigin(Align.center);
		progressImage.setVisible(false);
		addActor(progressImage);
	}

	public void stopProgress() {
		progressImage.clearActions();
		progressImage.setVisible(false);
	}

	public void resize (float w, float y) {
		setWidth(w);
		// `y` is taken as the row's top edge, so the row's bottom is placed one row height below
		// it.
		setY(y-getHeight());
		background.setWidth(w);
		delimiter.setWidth(w);
		label.setWidth(w);
		tempImage.setX(getWidth()-tempImage.getWidth()*1.2f);
		progressImage.setX(getWidth()-progressImage.getWidth()*1.5f);
	}

	public void startProgress() {
		tempImage.setVisible(false);
		progressImage.setVisible(true);
		// One full turn per second, repeating until `stopProgress` clears the actions.
		progressImage.addAction(Actions.forever(Actions.rotateBy(360f, 1f)));
	}
}
