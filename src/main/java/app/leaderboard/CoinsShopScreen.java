package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.utils.DurakBottomBar;

import java.util.HashSet;
import java.util.Set;

import app.betting.LoadingRow;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Coins shop screen. It shows a loading label until the billing products arrive (setProducts).
 * The server's shop ids (applyShopIds) choose which of them are listed; before they arrive every
 * product is listed. Tapping a row starts the purchase of that product.
 */
public class CoinsShopScreen implements Screen {
	CardGameApp game;
	public Stage buyCoinsStage;
    Label loadingLabel;
    LoadingRow title;
    ScrollPane scrollMenu;
    /**
     * The last product list from billing: {productId, price_currency_code, price, title}.
     */
    JSONArray products;
    /**
     * Product ids the server offers in this shop; null until android_purchase_ids answers.
     */
    Set<String> shopIds;

	public CoinsShopScreen() {
		this.game = (CardGameApp) Gdx.app.getApplicationListener();
        // Built once and centred on the screen. It is re-added on every show.
        // Label scales are relative to the font base, as ScaledLabel takes them (the older shop
        // screens' scales were for a font generated at 15% of the screen height).
        loadingLabel = new Label(game.getTexts().translate("Loading"), game.getAppController().getWhiteStyle());
        loadingLabel.setFontScale(0.2f * game.getTextStyles().fontScale);
	}

	@Override
	public void render (float delta) {
    	Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        buyCoinsStage.act(Gdx.graphics.getDeltaTime());
        buyCoinsStage.draw();
	}

	@Override
	public void resize (int width, int height) {
        buyCoinsStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        title.resize(width, height);
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
        fillList();
	}

	@Override
	public void show () {
		// Create the stage
		buyCoinsStage = new Stage(new ScreenViewport()) {
			@Override
			public boolean keyDown(int keyCode) {
				if (keyCode == Keys.BACK || keyCode == Keys.ESCAPE) {
					game.goBack(CoinsShopScreen.this);
				}
				return super.keyDown(keyCode);
			}
		};
		game.stage = buyCoinsStage;

		game.currentScreen = this;
        game.registerScreen(this);

        // The background and the bottom bar are shared actors. Adding them here removes them from
        // their previous stage's root.
        buyCoinsStage.addActor(game.getAppController().getTopImage());
		// Z order is set after adding, so the shadow lies above the background.
		game.getAppController().getTopImage().setZIndex(0);
		buyCoinsStage.addActor(game.getAppController().getBackgroundOverlay());
		game.getAppController().getBackgroundOverlay().setZIndex(1);

        title = new LoadingRow(game.getTexts().translate("Coins"), 1);
        buyCoinsStage.addActor(title);

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
		buyCoinsStage.addActor(game.getAppController().getBottomBar());

        // Products come again from billing on every show; until then only the label shows.
        products = null;
        scrollMenu = null;
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f,
                (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
		buyCoinsStage.addActor(loadingLabel);
		loadingLabel.setVisible(true);

		// Set focus
		Gdx.input.setInputProcessor(buyCoinsStage);
		Gdx.input.setCatchBackKey(true);

		// Added last so it draws above everything else.
		buyCoinsStage.addActor(game.overlay);

        // Billing is started on show and ended on hide.
        // It asks the server for the purchase ids, which lead to applyShopIds and then to
        // setProducts.
        game.getMenuHandler().startGame();
	}

	@Override
	public void hide () {
		if (buyCoinsStage != null) {
			buyCoinsStage.dispose();
		}
        game.getMenuHandler().exitGame();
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

    /**
     * The product list from billing. Billing answers on its own thread, so the list is built on
     * the render thread.
     */
    public void setProducts(final JSONArray content) {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                products = content;
                fillList();
            }
        });
    }

    /**
     * The ids of the products this shop offers, in the server's android_purchase_ids reply.
     */
    public void applyShopIds(JSONArray ids) {
        if (ids == null) return;
        shopIds = new HashSet<>();
        for (int i = 0; i < ids.length(); i++) {
            shopIds.add(ids.optString(i));
        }
        fillList();
    }

    /**
     * Replaces the list with one built from the products offered; nothing happens before the
     * products arrive or while the screen is not shown.
     */
    void fillList() {
        if (products == null || game.getScreen() != this) return;
        JSONArray content = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            JSONObject obj = products.optJSONObject(i);
            if (obj != null && (shopIds == null || shopIds.contains(obj.optString("productId")))) {
                content.put(obj);
            }
        }
        loadingLabel.setVisible(false);
        if (scrollMenu != null) scrollMenu.remove();
        scrollMenu = create_scrollable_menu(content);
        buyCoinsStage.addActor(scrollMenu);
        // Keeps the overlay above the new list.
        game.overlay.toFront();
        Gdx.graphics.requestRendering();
    }

    private ScrollPane create_scrollable_menu(JSONArray content){
        // Create the menu with coins
        Table scrollMenu = new Table();
        ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
        scrollableMenu.setSmoothScrolling(true);
        // Vertical scrolling only.
        scrollableMenu.setScrollingDisabled(true, false);
        // Fills the space between the bottom bar and the title.
        float width = buyCoinsStage.getWidth();
        float bottom = game.getAppController().getBottomBarOffset();
        scrollableMenu.setSize(width, title.getY() - bottom);
        scrollableMenu.setPosition(0, bottom);
        scrollMenu.setSize(width, title.getY() - bottom);
        scrollMenu.top();

        // Each row is one eighth of the app height.
        float menuItemHeight = 0.125f * buyCoinsStage.getHeight();

        Label.LabelStyle ls = game.getAppController().getWhiteStyle();
        // Add rows
        for (int i = 0; i < content.length(); i++) {
            JSONObject obj = content.optJSONObject(i);
            Group itemButton = new Group();

            itemButton.setSize(width, menuItemHeight);

            Image shopImage = new Image(game.getAppController().getUiAtlas().findRegion("button_shop"));
            shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
            shopImage.setPosition(itemButton.getWidth() - 0.6f * menuItemHeight, 0.25f * menuItemHeight);
            itemButton.addActor(shopImage);

            Image coin = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
            coin.setSize(0.8f * menuItemHeight, 0.8f * menuItemHeight);
            // The coin's right edge sits at 0.4 of the width. The value label ends where the coin
            // starts and is right-aligned against it.
            coin.setPosition(0.4f * itemButton.getWidth() - 0.8f * menuItemHeight, 0.1f * menuItemHeight);
            itemButton.addActor(coin);

            // Create label here
            Label l = new Label(game.getTexts().translate("For") + " ", ls);
            l.setFontScale(0.2f * game.getTextStyles().fontScale);
            l.setPosition(coin.getRight(), 0.5f * (itemButton.getHeight() - l.getHeight()));
            itemButton.addActor(l);

            Label price = new Label(obj.optString("price"), ls);
            price.setFontScale(0.2f * game.getTextStyles().fontScale);
            price.setAlignment(Align.left);
            // The price follows the "For " label.
            price.setPosition(coin.getRight() + l.getMinWidth(), 0.5f * (itemButton.getHeight() - price.getHeight()));
            itemButton.addActor(price);
            // Every non-digit is stripped from the title before parsing. A title with no digits,
            // or a value beyond int range, makes parseInt throw.
            Label valueLabel = new Label(game.formatThousands(String.valueOf(Integer.parseInt(obj.optString("title").replaceAll("[\\D]", "")))), ls);
            valueLabel.setFontScale(0.2f * game.getTextStyles().fontScale);
            valueLabel.setWidth(0.4f * itemButton.getWidth() - 0.8f * menuItemHeight);
            valueLabel.setPosition(0, 0.5f * (itemButton.getHeight() - valueLabel.getHeight()));
            valueLabel.setAlignment(Align.right);
            itemButton.addActor(valueLabel);
            // Insert delimiters
            Image delimeterImage = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
            delimeterImage.setWidth(itemButton.getWidth());
            delimeterImage.setPosition(0, 0);
            itemButton.addActor(delimeterImage);
            // The last row has no delimiter.
            if (i == (content.length() - 1)) {
                delimeterImage.setVisible(false);
            }
            // Each row's name carries its productId; a tap starts billing's purchase flow for it.
            itemButton.setName(obj.optString("productId"));
            itemButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (game.getSoundBank().sfxEnabled) game.getSoundBank().button.play();
                    game.getMenuHandler().showToast(event.getListenerActor().getName());
                }
            });
            scrollMenu.add(itemButton);
            scrollMenu.row();
        }
        return scrollableMenu;
    }
}
