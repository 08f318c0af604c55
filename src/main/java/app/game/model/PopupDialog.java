/*
 * Builds a full-screen modal group that centres a fixed-size panel, lays a background image over
 * the panel, and adds a close button and a vertically scrolling list to it. The constructor first
 * sizes the outer group from the app controller's screen size and then places the panel. Only
 * after that does it call the two builders, which both read the panel's size. Subclasses fill the
 * shared list, and clicking the close button removes the whole group from its parent.
 */
package app.game.model;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.VerticalGroup;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.CardGameApp;

public class PopupDialog extends Group {

	/**
	 * Column that subclasses add rows to; created in buildScrollList and sized to match the scroll
	 * pane.
	 */
	VerticalGroup list;
	ScrollPane scroll;
	CardGameApp game;
	Group panel;
	Image overlay;

	/**
	 * Create a generic blocking Dialog with a close button.
	 */
	public PopupDialog(float width, float height) {
		this(width, height, "");
	}
	/**
	 * Create a generic blocking Dialog with a close button.
	 * The title is not used.
	 */
	public PopupDialog(float width, float height, String title) {
		// The running application listener is cast to CardGameApp, so the dialog can only be built
		// inside that app; this reference supplies the atlas, screen size and sounds used below.
		game = (CardGameApp) Gdx.app.getApplicationListener();
		setBounds(0, 0, game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight());

		panel = new Group();
		// Centres the panel: on an 800x480 screen a 600x400 panel sits at (100, 40), and a panel
		// larger than the screen gets negative offsets.
		panel.setBounds((getWidth() - width) * 0.5f,
				(getHeight() - height) * 0.5f, width, height);
		addActor(panel);

		overlay = new Image(game.getAppController().getUiAtlas().findRegion("overlay_smilie"));
		overlay.setBounds(0f, 0f, panel.getWidth(), panel.getHeight());
		panel.addActor(overlay);

		// Add close button
		addCloseButton();
		// Build scroll pane
		buildScrollList();
	}

	void addCloseButton() {
		Drawable cancelDrawable = new TextureRegionDrawable(game.getAppController()
				.getUiAtlas().findRegion("round_button_cancel"));
		final Drawable redDrawable = new TextureRegionDrawable(
				game.getAppController().getUiAtlas().findRegion("red circle"));
		// Close popup
		final Image closeButton = new Image(cancelDrawable);
		// The button is a square with side 8% of panel width, placed 1.5 margins from the left and
		// one margin below the top, where a margin is 4% of panel height; for 600x400 that is 48
		// px at (24, 336).
		closeButton.setSize(panel.getWidth() * 0.08f, panel.getWidth() * 0.08f);
		float margin = panel.getHeight() * 0.04f;
		closeButton.setPosition(margin * 1.5f, panel.getHeight()
				- margin - closeButton.getHeight());
		closeButton.addListener(new InputListener() {
			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				// change image
				closeButton.setDrawable(redDrawable);
				// Returning true claims the touch, so touchUp is delivered later and the pressed
				// image is swapped back.
				return true;
			}

			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				// change image
				closeButton.setDrawable(cancelDrawable);
			}
		});
		closeButton.addListener(new ClickListener() {

			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (game.getSoundBank().sfxEnabled) {
					game.getSoundBank().button.play();
				}
				// Removes this whole dialog, overlay and outer group included, not just the panel.
				remove();
			}
		});
		panel.addActor(closeButton);
	}

	void buildScrollList() {
		list = new VerticalGroup();
		scroll = new ScrollPane(list);
		scroll.setSmoothScrolling(true);
		scroll.setScrollingDisabled(true, false);
		// The pane takes 86% by 75% of the panel, inset 7% from the left and 10% from the bottom;
		// for 600x400 that is 516x300 at (42, 40).
		scroll.setSize(panel.getWidth() * 0.86f, panel.getHeight() * 0.75f);
		scroll.setPosition(panel.getWidth() * 0.07f, panel.getHeight() * 0.1f);

		list.setSize(scroll.getWidth(), scroll.getHeight());
		// Rows stack from the top of the list instead of its vertical centre.
		list.top();

		panel.addActor(scroll);

	}

}
