/*
 * Shows a scrollable wardrobe list of smileys, card shirts and frames built from a server reply.
 * show() builds a fresh stage with a centred loading label, a vertically scrolling table and the
 * shared bottom bar. It then registers the "assets" and "coll" handlers and sends "get_assets".
 * The collection field holds the latest "coll" reply, and fillAssets reads it to mark which
 * smileys and shirts are owned. resize, resume and refreshAssets later re-lay out or re-style the
 * rows that fillAssets added to the table.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.pelmelin.CardGameApp;
import com.pelmelin.uicontrollers.AssetsController.ASSET_TYPE;
import com.pelmelin.utils.DurakBottomBar;
import com.pelmelin.utils.RSTAssetPosition;

import app.assets.AssetInfo;
import app.betting.AvatarPopup;
import app.betting.CardCollectionPopup;
import app.betting.SmileyCollectionPopup;
import app.betting.SmilePicker;
import app.net.JsonCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class WardrobeScreen  implements Screen {
    /**
     * Taken from the running application listener in the constructor, so the screen can only be
     * built once the app has started.
     */
    public CardGameApp game;
    Table table;
    ScrollPane scrollPane;
    public SmilePicker topPanel;
    public SmileyCollectionPopup bottomPanel;
    public AvatarPopup sidePanel;
    public CardCollectionPopup overlayPanel;

    public Label loadingLabel;
    private JSONObject collection;
    /**
     * The back or escape key handler clears active.
     */
    public boolean active = false, loaded = false;

    /**
     * When invoked, this hides the loading text and rebuilds the whole list from the reply.
     */
    public JsonCallback assetsListener = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject response) {
            loadingLabel.setVisible(false);
            fillAssets(response);
        }
    };
    /**
     * Replaces the owned-items map wholesale. show() first sets it to an empty object, so assets
     * filled before any "coll" reply arrives all show as not owned.
     */
    JsonCallback collectionListener = new JsonCallback() {
        @Override
        public void onResponse(String event, JSONObject response) {
            collection = response;
        }
    };

    public WardrobeScreen() {
        game = (CardGameApp) Gdx.app.getApplicationListener();
    }
    /**
     * Clears the table, then handles the sections in the fixed order smile, shirt, frame. Each
     * non-empty section gets a 4-pixel white line as wide as the screen, followed by one row per
     * entry. A missing key or an empty array adds nothing for that section.
     */
    void fillAssets(JSONObject response) {
        table.clear();
        if(response.has("smile")) {

            JSONArray array = response.optJSONArray("smile");
            if(array.length()>0){
                //Line
                TextureAtlas.AtlasRegion whiteRegion = game.getAppController().getUiAtlas().findRegion("white");
                Image up = new Image((whiteRegion));
                table.add(up).size(game.getAppController().getScreenWidth(), 4);
                table.row();

                RSTAssetPosition lastAdded = null;
                // Entries are added grouped by level, 0 to 6
                for(int i = 0; i<7; i++){
                    for(int index=0; index<array.length();index++){
                        if (array.optJSONObject(index).optInt("level")==i){
                            JSONObject jsonObject = array.optJSONObject(index);
                            String lang = game.getTexts().getLanguageCode();
                            AssetInfo assetInfo = new AssetInfo(jsonObject, lang);

                            String id = array.optJSONObject(index).optString("id");
                            // Owned smileys use the collection type and pass the "items" object
                            // found under their id in the collection map. Unowned ones get the
                            // plain type and null items.
                            boolean inCollection = collection.has(id);
                            ASSET_TYPE tp = inCollection?ASSET_TYPE.COLL_SMILE:ASSET_TYPE.SMILE;

                            long pid = game.getConnection().userId;

                            JSONObject items = null;
                            if(inCollection)
                                items = collection.optJSONObject(id).optJSONObject("items");
                            lastAdded = new RSTAssetPosition(assetInfo,tp, pid, items);

                            table.add(lastAdded);
                            table.row();
                        }
                    }
                }
                // Hides the separator of the section's last row so no divider hangs below it. The
                // next section starts with its own white line.
                if(lastAdded!=null){
                    lastAdded.delimiter.setVisible(false);
                }
            }
        }
        if(response.has("shirt")) {
            JSONArray array = response.optJSONArray("shirt");
            if(array.length()>0){
                //Line
                TextureAtlas.AtlasRegion whiteRegion = game.getAppController().getUiAtlas().findRegion("white");
                Image up = new Image((whiteRegion));
                table.add(up).size(game.getAppController().getScreenWidth(), 4);
                table.row();

                RSTAssetPosition lastAdded = null;
                // Same level grouping as the smile section, but owned shirts map to the shirt
                // collection type.
                for(int i = 0; i<7; i++){
                    for(int index=0; index<array.length();index++){
                        if (array.optJSONObject(index).optInt("level")==i){
                            JSONObject jsonObject = array.optJSONObject(index);
                            String lang = game.getTexts().getLanguageCode();
                            AssetInfo assetInfo = new AssetInfo(jsonObject, lang);

                            String id = array.optJSONObject(index).optString("id");
                            boolean inCollection = collection.has(id);
                            ASSET_TYPE tp = inCollection?ASSET_TYPE.COLL_SHIRT:ASSET_TYPE.SHIRT;

                            long pid = game.getConnection().userId;
                            JSONObject items = null;
                            if(inCollection)
                                items = collection.optJSONObject(id).optJSONObject("items");
                            lastAdded = new RSTAssetPosition(assetInfo,tp, pid, items);

                            table.add(lastAdded);
                            table.row();
                        }
                    }
                }
                if(lastAdded!=null){
                    lastAdded.delimiter.setVisible(false);
                }
            }
        }
        if(response.has("frame")) {
            JSONArray array = response.optJSONArray("frame");
            if(array.length()>0){
                //Line
                TextureAtlas.AtlasRegion whiteRegion = game.getAppController().getUiAtlas().findRegion("white");
                Image up = new Image((whiteRegion));
                table.add(up).size(game.getAppController().getScreenWidth(), 4);
                table.row();
                RSTAssetPosition lastAdded = null;
                for(int i = 0; i<7; i++){
                    for(int index=0; index<array.length();index++){
                        if (array.optJSONObject(index).optInt("level")==i){
                            JSONObject jsonObject = array.optJSONObject(index);
                            String lang = game.getTexts().getLanguageCode();
                            AssetInfo assetInfo = new AssetInfo(jsonObject, lang);

                            // Frames are never checked against the collection, so they always get
                            // the plain frame type and null items.
                            ASSET_TYPE tp = ASSET_TYPE.FRAME;

                            long pid = game.getConnection().userId;
                            lastAdded = new RSTAssetPosition(assetInfo,tp, pid, null);

                            table.add(lastAdded);
                            table.row();
                        }
                    }
                }
                // Hides the trailing divider under the final frame row.
                if(lastAdded != null)
                    lastAdded.delimiter.setVisible(false);
            }
        }
    }

    /**
     * Fits the scroll pane to the window minus the bottom panel offset. Rows whose class is
     * exactly RSTAssetPosition re-lay out for the new width. Every other child, such as the white
     * separators, is only stretched to that width.
     */
    void resizeContent(float w, float h) {
        if (scrollPane != null && table != null) {
            scrollPane.setSize(w, h - game.getAppController().getBottomPanelOffset());
            table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
            table.top();
            Array<Actor> children = table.getChildren();
            children.ordered = false;
            for (int i = 0; i < children.size; i++) {
                if (children.get(i).getClass().equals(RSTAssetPosition.class)) {
                    ((RSTAssetPosition) children.get(i)).layoutForWidth(w);
                } else
                    children.get(i).setWidth(w);
            }
        }
    }
    /**
     * Asks every asset row to refresh its state in place without rebuilding the table. Separator
     * images are skipped because only exact RSTAssetPosition instances match.
     */
    public void refreshAssets(){
        if(table!= null) {
            Array<Actor> children = table.getChildren();
            children.ordered = false;
            for (int i = 0; i < children.size; i++) {
                if (children.get(i).getClass().equals(RSTAssetPosition.class)) {
                    ((RSTAssetPosition) children.get(i)).refreshState();
                }
            }
        }
    }
    @Override
    public void show() {
        // Marks this as the current screen before building anything, so app-level code can route
        // events here.
        game.currentScreen = this;

        game.registerScreen(this);

        // With continuous rendering off, frames are drawn on input or on request rather than every
        // tick.
        Gdx.graphics.setContinuousRendering(false);

        // Back and escape notify the app, navigate back and clear active. The key is still passed
        // to the stage afterwards.
        game.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    game.onBackPressed();
                    game.goBack(WardrobeScreen.this);
                    active = false;
                }
                return super.keyDown(keyCode);
            }
        };
        Gdx.input.setInputProcessor(game.stage);
        // Catching BACK keeps the key press inside the game instead of letting the system handle
        // it.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);

        // The top image and background overlay are added first so they sit behind the list and
        // panels.
        game.stage.addActor(game.getAppController().getTopImage());
        game.stage.addActor(game.getAppController().getBackgroundOverlay());

        loadingLabel = new Label(game.getTexts().translate("Loading"), game.getAppController().getWhiteStyle());
        loadingLabel.setFontScale((game.getTextStyles().fontScale) * 0.2f);
        // Centres the label using its minimum size, which reflects the font scale set just above.
        loadingLabel.setPosition((game.getAppController().getScreenWidth() - loadingLabel.getMinWidth()) * 0.5f,
                (game.getAppController().getScreenHeight() - loadingLabel.getMinHeight()) * 0.5f);

        game.stage.addActor(loadingLabel);

        table = new Table();
        scrollPane = new ScrollPane(table);
        scrollPane.setSmoothScrolling(true);
        // Disables horizontal scrolling and keeps vertical scrolling.
        scrollPane.setScrollingDisabled(true, false);
        // Starts the pane above the bottom panel offset and shortens its height by the same
        // amount, so it does not overlap the bottom bar.
        scrollPane.setBounds(0, game. getAppController().getBottomPanelOffset(), game.getAppController().getScreenWidth(), game.getAppController().getScreenHeight()-game.getAppController().getBottomPanelOffset());
        table.setSize(scrollPane.getWidth(), scrollPane.getHeight());
        table.top();
        game.stage.addActor(scrollPane);

        game.getConnection().setHandler("assets", game.assetsHandler);

        // Reset before the handler is set and the command is sent, so owned data from an earlier
        // visit is not reused.
        collection = new JSONObject();
        game.getConnection().setHandler("coll", collectionListener);
        // Sent only after both handlers are registered, so the replies have somewhere to go.
        game.getConnection().sendCommand("get_assets");

        game.getAppController().getBottomBar().selectTab(DurakBottomBar.Tab.MENU);
        game.stage.addActor(game.getAppController().getBottomBar());

        game.getAppController().getGameState().reset();
        game.stage.addActor(game.getAppController().getGameState());
        game.getAppController().getGameState().refresh();
        // Added last so the overlay draws above every other actor.
        game.stage.addActor(game.overlay);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0f, 0f, 0f, 0f);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // Advances actors by the graphics delta time, not by the delta parameter.
        game.stage.act(Gdx.graphics.getDeltaTime());
        game.stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Passing true re-centres the camera on the new viewport size.
        game.stage.getViewport().update(width, height, true);
        game.getAppController().getBottomBar().resize(width, game.getAppController().getBottomBar().getHeight());
        // Lays out the game state using twice the bottom bar height as its lower offset.
        game.getAppController().getGameState().layout(width, 2f * (game.getAppController().getBottomBar().getHeight()), height);
        // Relies on show() having run, because scrollPane, table and loadingLabel are only created
        // there.
        if (scrollPane != null)
            resizeContent(width, height);
        if(topPanel != null)
            topPanel.resize(width, height);

        if(bottomPanel != null)
            bottomPanel.resize(width, height);
        if(sidePanel != null)
            sidePanel.resize(width, height);
        if(overlayPanel != null)
            overlayPanel.layoutPanel(width, height);

        loadingLabel.setPosition((width - loadingLabel.getMinWidth()) * 0.5f,
                (height - loadingLabel.getMinHeight()) * 0.5f);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {
        // Re-adds the top image and background overlay and pins them to z-index 0 and 1, putting
        // them back behind the list after resuming.
        game.getAppController().getTopImage().remove();
        game.stage.addActor(game.getAppController().getTopImage());
        game.getAppController().getTopImage().setZIndex(0);
        game.getAppController().getBackgroundOverlay().remove();
        game.stage.addActor(game.getAppController().getBackgroundOverlay());
        game.getAppController().getBackgroundOverlay().setZIndex(1);
    }

    @Override
    public void hide() {
        // Removes every actor from the shared stage. The next show() replaces the stage with a new
        // one.
        game.stage.clear();
    }

    @Override
    public void dispose() {

    }
}
