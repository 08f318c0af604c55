package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coins shop screen. It shows a loading label until updateCoinsList gets the product list.
 */
public class BuyCoinsScreen implements Screen {
	DurakGame game;
	public Stage buyCoinsStage;
    Label loadingLabel;
	public BuyCoinsScreen(final DurakGame Game) {
		this.game = Game;
        // Built once and centred on the app size. It is re-added on every show.
        loadingLabel = new Label(game.languageManager.getString("Loading"),
                new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE));
        loadingLabel.setFontScale(0.2f);
        loadingLabel.setPosition((game.appController.appWidth - loadingLabel.getMinWidth()) * 0.5f,
                (game.appController.appHeight - loadingLabel.getMinHeight()) * 0.5f);
	}

	@Override
	public void render (float delta) {
    	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        buyCoinsStage.act(Gdx.graphics.getDeltaTime());
        buyCoinsStage.draw();
	}

	@Override
	public void resize (int width, int height) {
	}

	@Override
	public void show () {
		// Create the stage
		buyCoinsStage = new Stage() {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.setScreen(game.menuScreen);
				}
				return super.keyDown(keyCode);
			}
		};
		
		game.currentStage = buyCoinsStage;
		game.currentScreen = game.buyCoinsScreen;
        // Registers this screen as tab 0.
        game.currentTabScreens[0] = game.buyCoinsScreen;

        // The background, top panel, bottom bar and netGroup are shared actors. Adding them here
        // removes them from their previous stage's root.
        buyCoinsStage.addActor(game.background);
		// Z order is set after adding, so the shadow lies above the background.
		game.background.setZIndex(0);
		buyCoinsStage.addActor(game.backgroundShadow);
		game.backgroundShadow.setZIndex(1);
        // Set top panel button visibility
        (game.menuScreen.topPanel.findActor("addPointButton")).setVisible(true);
        (game.menuScreen.topPanel.findActor("addCoinsButton")).setVisible(false);

        ((Label) game.menuScreen.topPanel.findActor("titleLabel")).setText(game.languageManager.getString("Coins"));
		buyCoinsStage.addActor(game.menuScreen.topPanel);

		buyCoinsStage.addActor(game.menuScreen.bottomBar);
		((Image) game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(
				game.appController.appTextureAtlas.findRegion("button_profile_press")));
		game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
		((Label) game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED);

		buyCoinsStage.addActor(loadingLabel);
		loadingLabel.setVisible(true);

		// Set focus
		Gdx.input.setInputProcessor(buyCoinsStage);
		Gdx.input.setCatchBackKey(true);

		// Added last so it draws above everything else.
		buyCoinsStage.addActor(game.netGroup);

        // Billing is started on show and ended on hide.
        game.appController.inAppBilling.onCreateInAppBilling();
	}

	@Override
	public void hide () {
		if (buyCoinsStage != null) {
			buyCoinsStage.dispose();
		}
        game.appController.inAppBilling.onDestroyInAppBilling();
	}

	@Override
	public void pause () {
	}

	@Override
	public void resume () {
	}

	@Override
	public void dispose () {
	}

    public void updateCoinsList(JSONArray content, ClickListener buyCoinsClickListener) {
        loadingLabel.setVisible(false);
        ScrollPane scrollMenu = create_scrollable_menu(content, buyCoinsClickListener);
        buyCoinsStage.addActor(scrollMenu);
    }
    private ScrollPane create_scrollable_menu(JSONArray content, ClickListener buyCoinsClickListener){
        // Create the menu with coins
        Table scrollMenu = new Table();
        ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
        scrollableMenu.setSmoothScrolling(true);
        // Vertical scrolling only.
        scrollableMenu.setScrollingDisabled(true, false);
        // Leaves 98/112 of the bottom bar and 288/302 of the top panel uncovered. For example,
        // with appHeight 1000, bottomBarHeight 112 and topPanelHeight 302, the height is 1000 - 98
        // - 288 = 614 and y is 98.
        scrollableMenu.setSize(game.appController.appWidth, game.appController.appHeight
                - 98f * game.appController.bottomBarHeight / 112f
                - 288f * game.appController.topPanelHeight / 302f);
        scrollableMenu.setPosition(0, 98f * game.appController.bottomBarHeight / 112f);
        scrollMenu.setSize(game.appController.appWidth, game.appController.appHeight
                - 98f * game.appController.bottomBarHeight / 112f
                - 288f * game.appController.topPanelHeight / 302f);
        scrollMenu.top();

        // Each row is one eighth of the app height.
        float menuItemHeight = 0.125f * game.appController.appHeight;

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        // Add rows
        for (int i = 0; i < content.length(); i++) {
            JSONObject obj = content.optJSONObject(i);
            Group itemButton = new Group();

            itemButton.setSize(game.appController.appWidth, menuItemHeight);

            Image shopImage = new Image(game.appController.appTextureAtlas.findRegion("button_shop"));
            shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
            shopImage.setPosition(itemButton.getWidth() - 0.6f * menuItemHeight, 0.25f * menuItemHeight);
            itemButton.addActor(shopImage);

            Image coin = new Image(game.appController.appTextureAtlas.findRegion("coin"));
            coin.setSize(0.8f * menuItemHeight, 0.8f * menuItemHeight);
            // The coin's right edge sits at 0.4 of the width. The value label ends where the coin
            // starts and is right-aligned against it.
            coin.setPosition(0.4f * itemButton.getWidth() - 0.8f * menuItemHeight, 0.1f * menuItemHeight);
            itemButton.addActor(coin);

            // Create label here
            Label l = new Label(game.languageManager.getString("For") + " ", ls);
            l.setFontScale(0.2f);
            l.setPosition(coin.getRight(), 0.5f * (itemButton.getHeight() - l.getHeight()));
            itemButton.addActor(l);

            Label price = new Label(obj.optString("price"), ls);
            price.setFontScale(0.2f);
            price.setAlignment(Align.left);
            // The price follows the "For " label.
            price.setPosition(coin.getRight() + l.getMinWidth(), 0.5f * (itemButton.getHeight() - price.getHeight()));
            itemButton.addActor(price);
            // Every non-digit is stripped from the title before parsing. A title with no digits,
            // or a value beyond int range, makes parseInt throw.
            Label valueLabel = new Label(game.format_number(String.valueOf(Integer.parseInt(obj.optString("title").replaceAll("[\\D]", "")))), ls);
            valueLabel.setFontScale(0.2f);
            valueLabel.setWidth(0.4f * itemButton.getWidth() - 0.8f * menuItemHeight);
            valueLabel.setPosition(0, 0.5f * (itemButton.getHeight() - valueLabel.getHeight()));
            valueLabel.setAlignment(Align.right);
            itemButton.addActor(valueLabel);
            // Insert delimiters
            Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
            delimeterImage.setWidth(itemButton.getWidth());
            delimeterImage.setPosition(0, 0);
            itemButton.addActor(delimeterImage);
            // The last row has no delimiter.
            if (i == (content.length() - 1)) {
                delimeterImage.setVisible(false);
            }
            // The one listener is shared by all rows, and each row's name carries its productId.
            itemButton.setName(obj.optString("productId"));
            itemButton.addListener(buyCoinsClickListener);
            scrollMenu.add(itemButton);
            scrollMenu.row();
        }
        return scrollableMenu;
    }
}
