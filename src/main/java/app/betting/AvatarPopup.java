/*
 * Builds a full-screen overlay that shows a shirt picture from the named asset folder inside a
 * panel with a round cancel button. The constructor lays out the panel, loads the shirt texture
 * into the shared `shirtTexture` field and wires the listeners. Tapping cancel, or tapping
 * anywhere outside the panel, releases that texture through `disposeShirt` before detaching the
 * popup. `resize` re-centres the panel after a screen size change.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

public class AvatarPopup extends Group {

	Drawable cancelDrawable;
	Drawable pressedDrawable;

	Image smilieImage;
	Group panel;
	Image shirtImage;

	Image cancelButton;

	/**
	 * Holds the one texture this popup creates itself, so it can be released on close. It stays
	 * null if loading threw, and is set back to null after disposal so a second close does
	 * nothing.
	 */
	Texture shirtTexture;

	public AvatarPopup(float x, float y, float availAreaWidth, float availAreaHeight, String shirtFolder) {
		final CardGameApp app = (CardGameApp) Gdx.app.getApplicationListener();
		// Covers the whole screen so that taps outside the panel still reach this group's
		// listener.
		setBounds(0, 0, app.getAppController().getScreenWidth(), app.getAppController().getScreenHeight());
		smilieImage = new Image(app.getAppController().getUiAtlas().findRegion("overlay_smilie"));
		panel = new Group();
		smilieImage.setSize(availAreaWidth, availAreaHeight);
		panel.setBounds(x, y, smilieImage.getWidth(), smilieImage.getHeight());
		panel.addActor(smilieImage);

		try{
			// The second argument requests mipmaps, which the `MipMap` minification filter set
			// below relies on.
			Texture texture = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/"+shirtFolder + "/shirt.png"), true);
			shirtTexture = texture;
			texture.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
			shirtImage = new Image(texture);
			// The shirt is 60% of the panel height, keeps the texture's aspect ratio and is
			// centred. For a 500x300 panel and a 200x100 texture: height 180, width 360, x =
			// (500-360)/2 = 70, y = (300-180)/2 = 60.
			shirtImage.setBounds((smilieImage.getWidth()-smilieImage.getHeight()*0.6f*shirtImage.getWidth()/shirtImage.getHeight())*0.5f,
					(smilieImage.getHeight()-smilieImage.getHeight()*0.6f)*0.5f,
					smilieImage.getHeight()*0.6f*shirtImage.getWidth()/shirtImage.getHeight(), smilieImage.getHeight()*0.6f);
			// Both targets are computed now. The shirt first jumps to the panel's right edge, then
			// slides back to its centred x over 0.1 seconds.
			shirtImage.addAction(Actions.sequence(Actions.moveTo(panel.getWidth()-shirtImage.getWidth(), shirtImage.getY()),
					Actions.moveTo(shirtImage.getX(), shirtImage.getY(), 0.1f)));
			panel.addActor(shirtImage);
		}catch (Exception e){}

		cancelDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("round_button_cancel"));
		pressedDrawable = new TextureRegionDrawable(app.getAppController().getUiAtlas().findRegion("red circle"));
		cancelButton = new Image(cancelDrawable);
		cancelButton.setSize(panel.getWidth() * 0.08169935f, panel.getWidth() * 0.08196721f);
		cancelButton.setPosition(panel.getWidth() * 0.07540984f, panel.getHeight() - panel.getHeight() * 0.042075735f - cancelButton.getHeight());
		// Shows the pressed drawable while a finger is down. `touchDown` must return true, or
		// `touchUp` is not delivered and the button stays red.
		cancelButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				cancelButton.setDrawable(pressedDrawable);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				cancelButton.setDrawable(cancelDrawable);
			}
		});
		cancelButton.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if(app.getSoundBank().sfxEnabled) {
					app.getSoundBank().button.play();
				}
				disposeShirt();
				remove();
			}
		});
		panel.addActor(cancelButton);

		addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Converts the raw pointer from the top-left screen origin to a bottom-up y by
				// subtracting it from the screen height. Taps that land inside the panel's
				// rectangle but not on a child also bubble up here, and they do not close the
				// popup.
				if(Gdx.input.getX() < panel.getX() || Gdx.input.getX() > panel.getRight() ||
						(app.getAppController().getScreenHeight()-Gdx.input.getY()) < panel.getY() ||
						(app.getAppController().getScreenHeight()-Gdx.input.getY()) > panel.getTop()){
					disposeShirt();
					remove();
				}
			}
		});

		addActor(panel);
	}

	private void disposeShirt() {
		if (shirtTexture != null) {
			shirtTexture.dispose();
			shirtTexture = null;
		}
	}

	public void resize(float w, float h) {
		setSize(w, h);
		// Centres the panel. For example, a 1000x600 screen with a 500x300 panel places it at
		// (250, 150).
		panel.setPosition ((w-panel.getWidth())*0.5f, (h-panel.getHeight())*0.5f);
	}
}
