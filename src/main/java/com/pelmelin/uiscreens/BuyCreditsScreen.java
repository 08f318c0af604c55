package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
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
import com.pelmelin.net.JsonCommandListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the credit packages the server returns as a vertical scroll list. Tapping a row sends
 * buy_points with that package's id.
 */
public class BuyCreditsScreen implements Screen{
    Stage buyCreditsStage;
    Label loadingLabel;
    DurakGame game;

    public BuyCreditsScreen(DurakGame game) {
        this.game = game;
        // The font scale is set before positioning because the minimum size used for centering is
        // measured at the current scale.
        loadingLabel = new Label(game.languageManager.getString("Loading"),new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE));
        loadingLabel.setFontScale(0.2f);
        loadingLabel.setPosition((game.appController.appWidth - loadingLabel.getMinWidth())*0.5f, (game.appController.appHeight-loadingLabel.getMinHeight())*0.5f);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        buyCreditsStage.act(Gdx.graphics.getDeltaTime());
        buyCreditsStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // A new stage is built on every show. Back or Escape returns to the menu screen.
        buyCreditsStage = new Stage(){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    game.setScreen(game.menuScreen);
                    buyCreditsStage.dispose();
                }
                return super.keyDown(keycode);
            }
        };
        // Points the shared game state at this screen and stage so other code can tell which one
        // is active.
        game.currentStage = buyCreditsStage;
        game.currentScreen = game.buyCreditsScreen;
        game.currentTabScreens[0] = game.buyCreditsScreen;

        // The background and shadow actors are shared between screens. Adding them here moves them
        // onto this stage, and the z-indices keep them beneath everything added later.
        buyCreditsStage.addActor(game.background);
        game.background.setZIndex(0);

        buyCreditsStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        // The top panel and bottom bar belong to the menu screen. They are reconfigured for this
        // screen and moved onto its stage.
        game.menuScreen.topPanel.findActor("addPointButton").setVisible(false);
        game.menuScreen.topPanel.findActor("addCoinsButton").setVisible(true);
        ((Label)game.menuScreen.topPanel.findActor("titleLabel")).setText(game.languageManager.getString("Credits"));
        buyCreditsStage.addActor(game.menuScreen.topPanel);

        buyCreditsStage.addActor(game.menuScreen.bottomBar);
        ((Image)game.menuScreen.bottomBar.findActor("buttonImageProfile")).setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_profile_press")));
        game.menuScreen.bottomBar.findActor("returnToMainMenu").setTouchable(Touchable.enabled);
        ((Label)game.menuScreen.bottomBar.findActor("buttonLabelProfile")).setColor(Color.RED);
        buyCreditsStage.addActor(loadingLabel);
        loadingLabel.setVisible(true);
        Gdx.input.setInputProcessor(buyCreditsStage);
        Gdx.input.setCatchBackKey(true);

        // The reply arrives as a points_price command, and onPointsPriceListener turns it into the
        // list.
        game.mConnector.sendCommand("get_points_price");
        game.mConnector.setGUICommandListener("points_price", onPointsPriceListener);
        // Added last so it is drawn above the rest of the stage.
        buyCreditsStage.addActor(game.netGroup);
    }

    /**
     * Replaces the cached price array and adds a list built from it. Row click handlers read the
     * cache by index when tapped, so they use whichever array is cached at that moment.
     */
    JsonCommandListener onPointsPriceListener = new JsonCommandListener() {
        public void onCommand(String command, JSONObject json) {
            loadingLabel.setVisible(false);
            game.mConnector.cachePointsprice = json.optJSONArray("ids");
            buyCreditsStage.addActor(create_scrollable_menu());
        }
    };

    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void dispose() {

    }

    private ScrollPane create_scrollable_menu() {
        Table scrollMenu = new Table();
        final ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
        scrollableMenu.setSmoothScrolling(true);
        // Only vertical scrolling is allowed.
        scrollableMenu.setScrollingDisabled(true,false);
        // Leaves room for 98/112 of the bottom bar and 288/302 of the top panel. For example,
        // appHeight 1280, bottomBarHeight 112 and topPanelHeight 302 give 1280 - 98 - 288 = 894.
        scrollableMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98.0f * game.appController.bottomBarHeight / 112.0f - 288.0f * game.appController.topPanelHeight / 302.0f);
        scrollableMenu.setPosition(0,98.0f * game.appController.bottomBarHeight / 112.0f);
        scrollMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98.0f * game.appController.bottomBarHeight / 112.0f - 288.0f * game.appController.topPanelHeight / 302.0f);
        scrollMenu.top();
        // Each row is an eighth of the screen height, e.g. 160 for 1280. The icon sizes below are
        // fractions of it.
        final float menuItemHeight = 0.125f*game.appController.appHeight;
        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        for (int i = 0; i < game.mConnector.cachePointsprice.length();i++) {
            final Group itemButton = new Group();
            itemButton.setSize(game.appController.appWidth,menuItemHeight);
            // A missing or zero price reads as 0 and shows the row as free.
            if(game.mConnector.cachePointsprice.optJSONObject(i).optLong("price") > 0) {
                Image shopImage = new Image(game.appController.appTextureAtlas.findRegion("button_shop"));
                shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
                // The 0.5h icon sits 0.1h from the right edge and is centered vertically. With h =
                // 160 it is 80 wide with a 16 margin.
                shopImage.setPosition(itemButton.getWidth() - 0.6f * menuItemHeight, 0.25f * menuItemHeight);
                itemButton.addActor(shopImage);

                Image coin = new Image(game.appController.appTextureAtlas.findRegion("coin"));
                coin.setSize(0.8f * menuItemHeight, 0.8f * menuItemHeight);
                // The coin spans width - 1.4h to width - 0.6h, ending where the shop icon begins.
                coin.setPosition(itemButton.getWidth() - 1.4f * menuItemHeight, 0.1f * menuItemHeight);
                itemButton.addActor(coin);

                Label l = new Label(game.languageManager.getString("For"), ls);
                l.setFontScale(0.2f);
                l.setPosition(0.5f * itemButton.getWidth(), 0.5f * (itemButton.getHeight() - l.getHeight()));
                itemButton.addActor(l);

                Label price = new Label(game.format_number(String.valueOf(game.mConnector.cachePointsprice.optJSONObject(i).optLong("price"))), ls);
                price.setFontScale(0.2f);
                price.setAlignment(Align.right);
                // The price ends at the coin's left edge, and right alignment keeps the digits
                // against it.
                price.setPosition(itemButton.getWidth() - 1.4f * menuItemHeight - price.getWidth(), 0.5f * (itemButton.getHeight() - price.getHeight()));
                itemButton.addActor(price);
            } else {
                Image shopImage = new Image(game.appController.appTextureAtlas.findRegion("button_free"));
                shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
                shopImage.setPosition(itemButton.getWidth() -0.6f* menuItemHeight, 0.25f*menuItemHeight);
                itemButton.addActor(shopImage);

                Label l = new Label(game.languageManager.getString("Free"),ls);
                l.setFontScale(0.2f);
                l.setPosition(0.5f*itemButton.getWidth(), 0.5f*(itemButton.getHeight()-l.getHeight()));
                itemButton.addActor(l);
            }

            Image credits = new Image(game.appController.appTextureAtlas.findRegion("dollar"));
            credits.setSize(0.8f * menuItemHeight,0.8f * menuItemHeight);
            // The dollar icon ends at the horizontal center, so the quantity fills the left half.
            credits.setPosition(0.5f*itemButton.getWidth()-0.8f*menuItemHeight,0.1f*menuItemHeight);
            itemButton.addActor(credits);

            Label creditsLabel = new Label(game.format_number(String.valueOf(game.mConnector.cachePointsprice.optJSONObject(i).optLong("quantity"))),ls);
            creditsLabel.setFontScale(0.2f);
            // The quantity runs from the left edge up to the dollar icon and is right-aligned
            // against it.
            creditsLabel.setWidth(0.5f*itemButton.getWidth()-0.8f*menuItemHeight);
            creditsLabel.setPosition(0, 0.5f*(itemButton.getHeight()-creditsLabel.getHeight()));
            creditsLabel.setAlignment(Align.right);
            itemButton.addActor(creditsLabel);

            final Image delimeterImage = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
            delimeterImage.setWidth(itemButton.getWidth());
            delimeterImage.setPosition(0,0);
            itemButton.addActor(delimeterImage);
            // The last row has no delimiter under it.
            if (i ==game.mConnector.cachePointsprice.length()-1) {
                delimeterImage.setVisible(false);
            }

            // the item index follows the "buy" prefix of the group name
            itemButton.setName("buy" + i);
            itemButton.addListener(new ClickListener(){
                public void clicked(InputEvent event, float x, float y){
                    // Strips the three-character prefix, e.g. "buy12" gives 12.
                    int n = Integer.parseInt(itemButton.getName().substring(3));
                    JSONObject params = new JSONObject();
                    try {
                        // JSONObject.put declares JSONException. Only the package id is sent.
                        params.put("id", game.mConnector.cachePointsprice.optJSONObject(n).optString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    game.mConnector.sendCommand("buy_points", params);
                }
            });

            // One item per table row.
            scrollMenu.add(itemButton);
            scrollMenu.row();
        }
        return scrollableMenu;
    }
}
