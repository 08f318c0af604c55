/*
 * Builds one full-width list row showing a centre icon with its text and, optionally, a "For"
 * label, a right-side icon and a second text. It also draws a background image and a separate icon
 * at the row's right end. Sizes come from the screen dimensions held by the app controller. A
 * capture listener makes a pressed overlay visible while the row is touched. `setRowWidth` widens
 * the background, the overlay and the right icon, but not the inner `content` group.
 */
package app.betting;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.CardGameApp;

public class ChoiceRow extends Group {
	CardGameApp game;

	/**
	 * Every child size and position below is a fraction of this value.
	 */
	float rowHeight;
	Image pressedOverlay;
	Image backgroundImage;
	Image iconImage;
	Group content;

	public ChoiceRow(String textCenter, TextureRegionDrawable drawableIconCenter, String textRight,  TextureRegionDrawable drawableIconRight,
	                 TextureRegionDrawable drawableIconLeft, TextureRegionDrawable drawableBackground, boolean content2) {
		game = (CardGameApp) Gdx.app.getApplicationListener();
		// The screen heights cancel out, giving about 0.2133 × screen width. For example, a
		// 720-wide screen gives a row about 153.6 high.
		rowHeight = game.getAppController().getScreenHeight() * 0.12f * 1.7777778f * game.getAppController().getScreenWidth()
				/ (game.getAppController().getScreenHeight()*1f);
		if(game.getMenuHandler().isTablet()) {
			// On tablets the row height is 8% of the screen height instead.
			rowHeight = game.getAppController().getScreenHeight() * 0.08f;
		}

		setSize(game.getAppController().getScreenWidth(), rowHeight);

		// Added first, so it sits beneath every other child when shown.
		pressedOverlay = new Image(game.getAppController().getBackground());
		pressedOverlay.setSize(getWidth(), rowHeight);
		pressedOverlay.setVisible(false);
		addActor(pressedOverlay);

		backgroundImage = new Image(drawableBackground);
		backgroundImage.setWidth(getWidth());
		addActor(backgroundImage);

		iconImage = new Image(drawableIconLeft);
		// Half a row high, vertically centred (0.25 + 0.5 + 0.25), with its right edge 0.1 row
		// heights from the row's end.
		iconImage.setBounds(getWidth() - rowHeight * 0.6f, rowHeight * 0.25f, rowHeight * 0.5f, rowHeight * 0.5f);
		addActor(iconImage);

		content = new Group();
		content.setSize(game.getAppController().getScreenWidth() * 0.8f, rowHeight);
		// Caps `content` at 90% of the width left beside the icon. With a width of 720 and an icon
		// of 76.8, the cap is 578.9, so 80% (576) is kept.
		if (content.getWidth() > (game.getAppController().getScreenWidth() - iconImage.getWidth()) * 0.9f) {
			content.setWidth((game.getAppController().getScreenWidth() - iconImage.getWidth()) * 0.9f);
		}

		Label l3 = new Label(game.getTexts().translate("For"), game.getAppController().getWhiteStyle());
		l3.setFontScale(game.getTextStyles().fontScale * 0.16f);
		l3.setPosition(content.getWidth() * 0.5f, (content.getHeight() - l3.getHeight()) * 0.5f);
		l3.setWidth(l3.getMinWidth());
		// Even when `content2` leaves `l3` out of the row, its width and right edge still position
		// `bottomBet`.
		if(!content2)
		content.addActor(l3);

		Actor bottomBetIcon = new Image(drawableIconRight);
		bottomBetIcon.setBounds(content.getWidth() - rowHeight * 0.8f, rowHeight * 0.1f, rowHeight * 0.8f, rowHeight * 0.8f);
		if(!content2)
		content.addActor(bottomBetIcon);

		Label bottomBet = new Label(textRight, game.getAppController().getWhiteStyle());
		bottomBet.setFontScale(game.getTextStyles().fontScale * 0.16f);
		bottomBet.setAlignment(Align.right);
		// `bottomBet` fills the right half up to the right icon, less the "For" label's width.
		bottomBet.setWidth(content.getWidth() * 0.5f - bottomBetIcon.getWidth() - l3.getWidth());
		bottomBet.setPosition(l3.getRight(), (content.getHeight() - bottomBet.getHeight()) * 0.5f);
		content.addActor(bottomBet);
		// With `content2` set, the text instead starts at the midpoint, aligned left.
		if(content2){
			bottomBet.setAlignment(Align.left);
			bottomBet.setX(content.getWidth() * 0.5f);
		}

		Actor topBetIcon = new Image(drawableIconCenter);
		// The centre icon ends exactly at the midpoint of `content`, and `topBet` fills the space
		// to its left, aligned right.
		topBetIcon.setBounds(content.getWidth() * 0.5f - rowHeight * 0.8f, rowHeight * 0.1f, rowHeight * 0.8f, rowHeight * 0.8f);
		content.addActor(topBetIcon);

		Label topBet = new Label(textCenter, game.getAppController().getWhiteStyle());
		topBet.setFontScale(game.getTextStyles().fontScale * 0.16f);
		topBet.setWidth(content.getWidth() * 0.5f - rowHeight * 0.8f);
		topBet.setPosition(0, (content.getHeight() - topBet.getHeight()) * 0.5f);
		topBet.setAlignment(Align.right);
		content.addActor(topBet);
		addActor(content);

		// As a capture listener it runs before the children, so touching any part of the row shows
		// the overlay.
		addCaptureListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
				pressedOverlay.setVisible(true);
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
				pressedOverlay.setVisible(false);
			}
		});
	}

	public void setRowWidth(float rowWidth) {
		setWidth(rowWidth);
		backgroundImage.setWidth(rowWidth);
		pressedOverlay.setWidth(rowWidth);
		iconImage.setX(rowWidth - rowHeight * 0.6f);
	}

	public void hideBackground() {
		backgroundImage.setVisible(false);
	}
}
