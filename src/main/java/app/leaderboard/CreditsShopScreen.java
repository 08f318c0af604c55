/*
 * Shows the credits packages the server prices. Each show builds a new stage, registers a
 * points_price handler and sends get_points_price. The reply is cached in pointsPrice and turned
 * by fillList into a scroll pane of rows, one per package. A paid row sends buy_points for its
 * package id when tapped, and a free row opens the menu handler's popup instead. prepare drops an
 * earlier visit's list, and hide removes the handler and disposes the stage, so show must run
 * before render or resize.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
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

import app.betting.LoadingRow;
import app.net.JsonCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditsShopScreen implements Screen{
    /**
     * Built once in the constructor and re-added to each new stage, so it outlives the stages it
     * is shown on.
     */
    Label loadingLabel;
    LoadingRow title;
    ScrollPane scrollMenu;
    CardGameApp game;
    /**
     * Replaced on every show and disposed in hide; render, resize and fillList use it, so they
     * rely on show having run.
     */
    Stage buyCreditsStage;
    /**
     * The last points_price reply's "ids": {id, price, quantity} per package.
     */
    JSONArray pointsPrice;

    public CreditsShopScreen() {
        this.game = (CardGameApp) Gdx.app.getApplicationListener();
        // The font scale is set before positioning because the minimum size used for centering is
        // measured at the current scale.
        // Label scales are relative to the font base, as ScaledLabel takes them (the older shop
        // screens' scales were for a font generated at 15% of the screen height).
        loadingLabel = new Label(game.getTexts().translate("Loading"), game.getAppController().getWhiteStyle());
        loadingLabel.setFontScale(0.2f * game.getTextStyles().fontScale);
    }

    /**
     * Drops the list of an earlier visit, so the next show starts from the loading label until
     * the fresh prices arrive.
     */
    public void prepare() {
        // With the cache null, resize does not rebuild the list, because create_scrollable_menu
        // reads pointsPrice.length().
        pointsPrice = null;
        if (scrollMenu != null) {
            scrollMenu.remove();
            scrollMenu = null;
        }
        loadingLabel.setVisible(true);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        buyCreditsStage.act(Gdx.graphics.getDeltaTime());
        buyCreditsStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Centring the camera keeps the origin at the bottom-left, so stage units match pixels for
        // the layout below.
        buyCreditsStage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        title.resize(width, height);
        // Centred by its minimum size: a width of 1080 and a label 200 wide give x = 440.
        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f, (height - loadingLabel.getMinHeight()) * 0.5f);
        // Rebuilt at the new size only when prices are cached, since building the list needs them.
        if (pointsPrice != null) fillList();
    }

    @Override
    public void show() {
        // A new stage is built on every show. Back or Escape returns to the screen before.
        buyCreditsStage = new Stage(new ScreenViewport()){
            @Override
            public boolean keyDown(int keycode) {
                if (keycode == Input.Keys.BACK || keycode == Input.Keys.ESCAPE) {
                    game.goBack(CreditsShopScreen.this);
                }
                // The key still goes to the stage's own handling after the back navigation.
                return super.keyDown(keycode);
            }
        };
        game.stage = buyCreditsStage;
        game.currentScreen = this;
        game.registerScreen(this);

        // The top image, overlay and bottom bar are shared actors; adding them here takes them
        // from their previous parent. Z indexes 0 and 1 keep the background under the title.
        buyCreditsStage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);

        buyCreditsStage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);

        title = new LoadingRow(game.getTexts().translate("Credits"), 1);
        buyCreditsStage.addActor(title);

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        buyCreditsStage.addActor(game.getAppController().getBottomBar());
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f,
                (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);
        buyCreditsStage.addActor(loadingLabel);
        loadingLabel.setVisible(true);
        // Any earlier pane belonged to a disposed stage, so fillList must not try to remove it
        // from this one.
        scrollMenu = null;
        Gdx.input.setInputProcessor(buyCreditsStage);
        Gdx.input.setCatchBackKey(true);

        // The reply arrives as a points_price command, and onPointsPriceListener turns it into the
        // list. The handler is set before the request so the reply is not missed.
        game.getConnection().setHandler("points_price", onPointsPriceListener);
        game.getConnection().sendCommand("get_points_price");
        // Added last so it draws above everything on the stage.
        buyCreditsStage.addActor(game.overlay);
    }

    /**
     * Replaces the cached price array and the list built from it. Row click handlers read the
     * cache by index when tapped, so they use whichever array is cached at that moment.
     */
    JsonCallback onPointsPriceListener = new JsonCallback() {
        public void onResponse(String command, JSONObject json) {
            // A reply without an "ids" array sets the cache to null and leaves any list on screen
            // unchanged.
            pointsPrice = json.optJSONArray("ids");
            // A reply that arrives after leaving the screen is only cached; the stage it would
            // draw on may already be disposed.
            if (pointsPrice != null && game.getScreen() == CreditsShopScreen.this) fillList();
        }
    };

    void fillList() {
        // Needs a cached, non-null pointsPrice and the current stage.
        loadingLabel.setVisible(false);
        if (scrollMenu != null) scrollMenu.remove();
        scrollMenu = create_scrollable_menu();
        buyCreditsStage.addActor(scrollMenu);
        // Keeps the overlay above the new list.
        game.overlay.toFront();
        Gdx.graphics.requestRendering();
    }

    @Override
    public void hide() {
        // Late points_price replies no longer reach this screen once it is hidden.
        game.getConnection().setHandler("points_price", null);
        // Clearing detaches the shared actors from this stage before it is disposed.
        buyCreditsStage.clear();
        buyCreditsStage.dispose();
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

    /**
     * Builds one row per cached package, laid out relative to the title's position, so the title
     * must already be on the stage.
     */
    private ScrollPane create_scrollable_menu() {
        Table scrollMenu = new Table();
        final ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
        scrollableMenu.setSmoothScrolling(true);
        scrollableMenu.setScrollingDisabled(true,false);
        // Fills the space between the bottom bar and the title.
        float width = buyCreditsStage.getWidth();
        float bottom = game.getAppController().getBottomBarOffset();
        // The pane spans from the bottom bar up to the title: a title at y 1700 and an offset of
        // 200 give a height of 1500.
        scrollableMenu.setSize(width, title.getY() - bottom);
        scrollableMenu.setPosition(0, bottom);
        scrollMenu.setSize(width, title.getY() - bottom);
        scrollMenu.top();
        // One eighth of the stage height: a stage 1920 high gives rows 240 high.
        final float menuItemHeight = 0.125f * buyCreditsStage.getHeight();
        Label.LabelStyle ls = game.getAppController().getWhiteStyle();
        for (int i = 0; i < pointsPrice.length();i++) {
            final Group itemButton = new Group();
            itemButton.setSize(width, menuItemHeight);
            // A missing price reads as 0, so that package is shown as free.
            if(pointsPrice.optJSONObject(i).optLong("price") > 0) {
                Image shopImage = new Image(game.getAppController().getUiAtlas().findRegion("button_shop"));
                shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
                shopImage.setPosition(itemButton.getWidth() - 0.6f * menuItemHeight, 0.25f * menuItemHeight);
                itemButton.addActor(shopImage);

                Image coin = new Image(game.getAppController().getUiAtlas().findRegion("coin"));
                coin.setSize(0.8f * menuItemHeight, 0.8f * menuItemHeight);
                // With width 1080 and a row height of 240, the coin spans 744 to 936 and the shop
                // button starts at 936.
                coin.setPosition(itemButton.getWidth() - 1.4f * menuItemHeight, 0.1f * menuItemHeight);
                itemButton.addActor(coin);

                Label l = new Label(game.getTexts().translate("For"), ls);
                l.setFontScale(0.2f * game.getTextStyles().fontScale);
                l.setPosition(0.5f * itemButton.getWidth(), 0.5f * (itemButton.getHeight() - l.getHeight()));
                itemButton.addActor(l);

                Label price = new Label(game.formatThousands(String.valueOf(pointsPrice.optJSONObject(i).optLong("price"))), ls);
                price.setFontScale(0.2f * game.getTextStyles().fontScale);
                price.setAlignment(Align.right);
                // Right-aligned so the price ends where the coin begins.
                price.setPosition(itemButton.getWidth() - 1.4f * menuItemHeight - price.getWidth(), 0.5f * (itemButton.getHeight() - price.getHeight()));
                itemButton.addActor(price);
            } else {
                Image shopImage = new Image(game.getAppController().getUiAtlas().findRegion("button_free"));
                shopImage.setSize(0.5f * menuItemHeight, 0.5f * menuItemHeight);
                shopImage.setPosition(itemButton.getWidth() -0.6f* menuItemHeight, 0.25f*menuItemHeight);
                itemButton.addActor(shopImage);

                Label l = new Label(game.getTexts().translate("Free"),ls);
                l.setFontScale(0.2f * game.getTextStyles().fontScale);
                l.setPosition(0.5f*itemButton.getWidth(), 0.5f*(itemButton.getHeight()-l.getHeight()));
                itemButton.addActor(l);
            }

            Image credits = new Image(game.getAppController().getUiAtlas().findRegion("dollar"));
            credits.setSize(0.8f * menuItemHeight,0.8f * menuItemHeight);
            // The dollar icon ends at the row's middle: 540 − 192 = 348 with a width of 1080 and a
            // row height of 240.
            credits.setPosition(0.5f*itemButton.getWidth()-0.8f*menuItemHeight,0.1f*menuItemHeight);
            itemButton.addActor(credits);

            Label creditsLabel = new Label(game.formatThousands(String.valueOf(pointsPrice.optJSONObject(i).optLong("quantity"))),ls);
            creditsLabel.setFontScale(0.2f * game.getTextStyles().fontScale);
            // The quantity fills the space left of the dollar icon and is right-aligned against
            // it.
            creditsLabel.setWidth(0.5f*itemButton.getWidth()-0.8f*menuItemHeight);
            creditsLabel.setPosition(0, 0.5f*(itemButton.getHeight()-creditsLabel.getHeight()));
            creditsLabel.setAlignment(Align.right);
            itemButton.addActor(creditsLabel);

            final Image delimeterImage = new Image(game.getAppController().getUiAtlas().findRegion("delimiter_for_lists"));
            delimeterImage.setWidth(itemButton.getWidth());
            delimeterImage.setPosition(0,0);
            itemButton.addActor(delimeterImage);
            // The last row has no delimiter under it.
            if (i == pointsPrice.length()-1) {
                delimeterImage.setVisible(false);
            }

            // the item index follows the "buy" prefix of the group name
            itemButton.setName("buy" + i);
            itemButton.addListener(new ClickListener(){
                public void clicked(InputEvent event, float x, float y){
                    // The index comes back from the name: "buy3" gives substring "3" and so
                    // package 3.
                    int n = Integer.parseInt(itemButton.getName().substring(3));
                    JSONObject params = new JSONObject();
                    try {
                        params.put("id", pointsPrice.optJSONObject(n).optString("id"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // A free package is paid by watching a rewarded ad; the platform sends
                    // buy_points once the ad is over (or could not be shown).
                    if (pointsPrice.optJSONObject(n).optLong("price") <= 0) {
                        game.getMenuHandler().showPopup(params.optString("id"));
                        return;
                    }
                    // A paid package is bought by sending its id, as {"id": ...}, to the server.
                    game.getConnection().sendMessage("buy_points", params);
                }
            });

            scrollMenu.add(itemButton);
            scrollMenu.row();
        }
        return scrollableMenu;
    }
}
