/*
 * Builds and runs the leaderboard screen: show() creates a fresh stage with the shared background,
 * the title, two tabs (wins and rating), a "Top" button and the bottom bar. It then registers a
 * listener for "lb" replies and asks the server for the user's wins leaderboard. Each "lb" reply
 * updates the rows held by the LeaderboardController, and the scroll pane named "leaderboardPane"
 * is then removed and rebuilt from those rows. Tab clicks and load-more clicks either send new
 * requests or rebuild the pane from rows already held. create_top_tabs must run before any pane is
 * built, because the pane sizes itself from the "Tabs" and "titleGroup" actors it finds by name.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.pelmelin.DurakGame;
import com.pelmelin.ProgressBar;
import com.pelmelin.durak.controllers.LeaderboardController;
import com.pelmelin.net.AsynchronousLoadingAndCache;
import com.pelmelin.net.JsonCommandListener;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only render, show and dispose do work; the other Screen callbacks are left empty.
 */
public class LeaderBoardScreen implements Screen{

    DurakGame game;
    Stage leaderBoardStage;
    LeaderboardController leaderboardController;
    /**
     * Height of every row in the scroll pane; all row contents are laid out as fractions of it.
     */
    float rowHeight;
    // File textures of the current pane's rows; freed when the next pane replaces it.
    private final ArrayList<Texture> textures = new ArrayList<Texture>();

    /**
     * Records the texture behind an Image built directly from a Texture so it can be freed later.
     * The cast works because Image(Texture) wraps the texture in a TextureRegionDrawable.
     */
    private void keep_texture(Image image){
        textures.add(((TextureRegionDrawable) image.getDrawable()).getRegion().getTexture());
    }

    public LeaderBoardScreen(DurakGame game){
        this.game = game;
        // Worked example: with an app height of 1280, each row is 0.12 × 1280 = 153.6 units tall.
        rowHeight = 0.12f*game.appController.appHeight;
        // One controller lives as long as the screen, so rows, kind and type carry over from one
        // show() to the next until clear_leaderboard is called.
        leaderboardController = new LeaderboardController();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        // The stage is advanced by the delta read from Gdx.graphics rather than by the delta
        // parameter.
        leaderBoardStage.act(Gdx.graphics.getDeltaTime());
        leaderBoardStage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {
        // The previous stage is freed here, not in hide(), so a late "lb" reply can still build on it.
        if (leaderBoardStage != null) leaderBoardStage.dispose();
        leaderBoardStage = new Stage(){
            // The guard makes dispose idempotent. keyDown and the next show() can both dispose the
            // same stage, and the second call then does nothing.
            boolean disposed;

            @Override
            public void dispose() {
                if (disposed) return;
                disposed = true;
                super.dispose();
            }

            @Override
            public boolean keyDown(int keyCode) {
                // BACK or ESCAPE returns to the menu, frees this stage and clears the controller,
                // so the next visit fetches fresh rows.
                if ((keyCode == Input.Keys.BACK) || (keyCode == Input.Keys.ESCAPE)){
                    game.setScreen(game.menuScreen);
                    leaderBoardStage.dispose();
                    leaderboardController.clear_leaderboard();
                }
                return super.keyDown(keyCode);
            }
        };

        game.currentScreen = game.leaderBoardScreen;
        game.currentTabScreens[0] = game.leaderBoardScreen;

        // Adding the shared background actors here moves them out of whichever stage held them
        // before. Z-indices 0 and 1 keep them under everything added later.
        leaderBoardStage.addActor(game.background);
        game.background.setZIndex(0);
        leaderBoardStage.addActor(game.backgroundShadow);
        game.backgroundShadow.setZIndex(1);

        game.set_title(leaderBoardStage,game.languageManager.getString("Leaderboard"));

        // These run after the title is set because both look up the "titleGroup" actor by name.
        create_top_tabs();
        create_get_top_button();
        leaderBoardStage.addActor(game.menuScreen.bottomBar);
        Gdx.input.setInputProcessor(leaderBoardStage);
        // Catching the back key lets Android BACK reach the stage's keyDown instead of closing the
        // app.
        Gdx.input.setCatchBackKey(true);

        // The listener is registered before the request is sent so the reply is handled by this
        // screen.
        game.mConnector.setGUICommandListener("lb", onLbCommandListener);

        JSONObject params = new JSONObject();
        try {
            // Starting with "points_win" matches the wins tab, which create_top_tabs draws pressed
            // and red by default.
            params.put("type", "points_win");
            params.put("user_id", game.mConnector.userID);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        game.mConnector.sendCommand("lb_get_by_user", params);

        // The network overlay is added last so it is drawn above the rest of the screen.
        leaderBoardStage.addActor(game.netGroup);

    }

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
        // Frees only the textures recorded for the last pane. Cached avatar drawables and the
        // stage itself are not touched here.
        for (Texture t : textures) t.dispose();
        textures.clear();
    }

    /**
     * Handles every "lb" reply. Kinds "user" and "top" replace the whole row list for the reply's
     * type. Kinds "up" and "down" go to the controller's update methods together with the kind.
     * The pane is rebuilt after any reply, even one with an unknown kind or type.
     */
    JsonCommandListener onLbCommandListener = new JsonCommandListener() {
        @Override
        public void onCommand(String cmd, JSONObject obj) {

            // The kind is stored before it is checked, so an unknown kind still becomes the
            // current kind used by the pane rebuild.
            leaderboardController.set_kind(obj.optString("kind"));
            if (obj.optString("kind").equals("user") || obj.optString("kind").equals("top")){

                if(obj.optString("type").equals("score")){
                    leaderboardController.set_type("score");
                    // Clearing first makes a full reply replace the held list rather than add to
                    // it.
                    if (!leaderboardController.rowsRating.isEmpty()) leaderboardController.rowsRating.clear();
                    leaderboardController.set_rows_rating(obj.optJSONArray("rows"));
                }
                else if(obj.optString("type").equals("points_win")){
                    leaderboardController.set_type("points_win");
                    if (!leaderboardController.rowsWons.isEmpty()) leaderboardController.rowsWons.clear();
                    leaderboardController.set_rows_wons(obj.optJSONArray("rows"));
                }
            }
            else if (obj.optString("kind").equals("up") || obj.optString("kind").equals("down")){
                if(obj.optString("type").equals("score")){
                    leaderboardController.update_rows_rating(obj.optJSONArray("rows"), obj.optString("kind"));
                }
                else if(obj.optString("type").equals("points_win")){
                    leaderboardController.update_rows_wons(obj.optJSONArray("rows"), obj.optString("kind"));
                }
            }

            // The old pane is found by name and removed before the new one is added, so only one
            // pane is on the stage at a time.
            if(leaderBoardStage.getRoot().findActor("leaderboardPane")!=null) leaderBoardStage.getRoot().findActor("leaderboardPane").remove();
            create_leaderboard_scrollpane();
        }
    };

    /**
     * Adds a red "Top" label and an up arrow at the right end of the title group. A click asks for
     * the top of the leaderboard for whichever type is currently shown.
     */
    public void create_get_top_button(){
        final Group titleGroup = (Group) leaderBoardStage.getRoot().findActor("titleGroup");
        LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        final Label top = new Label(game.languageManager.getString("Top"),ls);
        top.setFontScale(0.2f);
        top.setHeight(titleGroup.getHeight());
        // Worked example: with an app width of 720 and a label min width of 50, the label starts
        // at 630 and the arrow at 680, just right of the label.
        top.setPosition(game.appController.appWidth-1.8f*top.getMinWidth(), 0);
        titleGroup.addActor(top);

        Label arrow = new Label(" \u2191",ls);
        arrow.setFontScale(0.2f);
        arrow.setHeight(titleGroup.getHeight());
        arrow.setPosition(game.appController.appWidth-0.8f*top.getMinWidth(), 0.1f*arrow.getHeight());
        titleGroup.addActor(arrow);

        top.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                JSONObject params = new JSONObject();
                try {
                    params.put("type", leaderboardController.get_type());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                game.mConnector.sendCommand("lb_get_top",params);
            }
        });
        // The arrow reuses the label's click listener, so tapping either one sends the same
        // request.
        arrow.addListener(top.getListeners().first());
    }

    /**
     * Builds the "Tabs" group below the title, with a wins tab on the left half and a rating tab
     * on the right half. Each tab recolours both labels, swaps both images and then either fetches
     * rows or rebuilds the pane from rows already held.
     */
    public void create_top_tabs(){
        final Group contactGroup = new Group();
        // Worked example: with a top panel 200 high and a title 100 high, the height is 0.7 × (200
        // − 88) = 78.4. The group is placed so its top sits 88 units below the top of the app.
        contactGroup.setSize(game.appController.appWidth, 0.7f*(game.menuScreen.topPanel.getHeight()-0.88f*((Group)leaderBoardStage.getRoot().findActor("titleGroup")).getHeight()));
        contactGroup.setPosition(0, game.appController.appHeight - 0.88f*((Group) leaderBoardStage.getRoot().findActor("titleGroup")).getHeight() - contactGroup.getHeight());
        contactGroup.setName("Tabs");


        Image background = new Image(game.appController.appTextureAtlas.findRegion("top_panel"));
        // The background is 0.88 × title height taller than the group, so it reaches up behind the
        // title. The title is raised above the tabs at the end of this method.
        background.setSize(contactGroup.getWidth(), contactGroup.getHeight() + 0.88f*((Group)leaderBoardStage.getRoot().findActor("titleGroup")).getHeight());
        contactGroup.addActor(background);


        final Group wonsLeaderboardGroup = new Group();
        wonsLeaderboardGroup.setSize(0.5f*contactGroup.getWidth(), 0.8f*contactGroup.getHeight());
        // Each tab is half the width and 80% of the height of the group, leaving a 10% margin
        // below and above.
        wonsLeaderboardGroup.setPosition(0, 0.1f*contactGroup.getHeight());

        final LabelStyle lswl = new LabelStyle(game.fontGenerator.ArialFont, Color.RED);
        Label wonsLabel = new Label(game.languageManager.getString("Wons"), lswl);
        wonsLabel.setTouchable(Touchable.disabled);
        wonsLabel.setFontScale(0.13333333f);
        wonsLabel.setHeight(0.02f*game.appController.appHeight);
        wonsLabel.setWidth(wonsLeaderboardGroup.getWidth());
        wonsLabel.setAlignment(Align.center);
        wonsLeaderboardGroup.addActor(wonsLabel);

        final TextureRegionDrawable wonsDown = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_leaderboard_win_press"));
        final TextureRegionDrawable wonsUp = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_leaderboard_win"));
        // The wins tab starts pressed with a red label, and the rating tab starts unpressed with a
        // grey label, matching the first request sent in show().
        final Image wonsImage = new Image(wonsDown);
        float wh = wonsLeaderboardGroup.getHeight();
        // The width is scaled by the same factor as the height to keep the texture's aspect ratio.
        float ww = wonsImage.getWidth()*wh/wonsImage.getHeight();
        wonsImage.setSize(ww, wh);
        wonsImage.setPosition(0.5f*(wonsLeaderboardGroup.getWidth() - wonsImage.getWidth()), 0);
        wonsLeaderboardGroup.addActor(wonsImage);
        contactGroup.addActor(wonsLeaderboardGroup);

        final Group ratingLeaderboardGroup = new Group();
        ratingLeaderboardGroup.setSize(0.5f*contactGroup.getWidth(), 0.8f*contactGroup.getHeight());
        ratingLeaderboardGroup.setPosition(0.5f*contactGroup.getWidth(), 0.1f*contactGroup.getHeight());

        final LabelStyle lsrl = new LabelStyle(game.fontGenerator.ArialFont, Color.GRAY);
        Label ratingLabel = new Label(game.languageManager.getString("Rating"), lsrl);
        ratingLabel.setTouchable(Touchable.disabled);
        ratingLabel.setFontScale(0.13333333f);
        ratingLabel.setHeight(0.02f*game.appController.appHeight);
        ratingLabel.setWidth(ratingLeaderboardGroup.getWidth());
        ratingLabel.setAlignment(Align.center);
        ratingLeaderboardGroup.addActor(ratingLabel);

        final TextureRegionDrawable ratingDown = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_leaderboard_rating_press"));
        final TextureRegionDrawable ratingUp = new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("button_leaderboard_rating"));
        final Image ratingImage = new Image(ratingUp);
        float rh = ratingLeaderboardGroup.getHeight();
        float rw = ratingImage.getWidth()*rh/ratingImage.getHeight();
        ratingImage.setSize(rw, rh);
        ratingImage.setPosition(0.5f*(ratingLeaderboardGroup.getWidth() - ratingImage.getWidth()), 0);
        ratingLeaderboardGroup.addActor(ratingImage);
        contactGroup.addActor(ratingLeaderboardGroup);

        wonsLeaderboardGroup.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                game.soundsController.btnSound.play();

                wonsImage.setDrawable(wonsDown);
                // Each label keeps a reference to its style, so changing fontColor here recolours
                // the label on the next draw.
                lswl.fontColor = Color.RED;

                ratingImage.setDrawable(ratingUp);
                lsrl.fontColor = Color.GRAY;

                // A new request is sent when no wins rows are held or the last view was the top
                // list. Otherwise the pane is rebuilt at once from the held rows as a "user" view.
                if(leaderboardController.rowsWons.isEmpty() || leaderboardController.get_kind().equals("top")){
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "points_win");
                        params.put("user_id", game.mConnector.userID);
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
                    game.mConnector.sendCommand("lb_get_by_user",params);
                }
                else {
                    leaderboardController.set_type("points_win");
                    leaderboardController.set_kind("user");
                    if(leaderBoardStage.getRoot().findActor("leaderboardPane")!=null) leaderBoardStage.getRoot().findActor("leaderboardPane").remove();
                    create_leaderboard_scrollpane();
                }
            }
        });

        ratingLeaderboardGroup.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                game.soundsController.btnSound.play();

                wonsImage.setDrawable(wonsUp);
                lswl.fontColor = Color.GRAY;

                ratingImage.setDrawable(ratingDown);
                lsrl.fontColor = Color.RED;

                // Same rule as the wins tab, applied to the rating rows and the "score" type.
                if(leaderboardController.rowsRating.isEmpty()  || leaderboardController.get_kind().equals("top")){
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", "score");
                        params.put("user_id", game.mConnector.userID);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    game.mConnector.sendCommand("lb_get_by_user", params);
                }
                else {
                    leaderboardController.set_type("score");
                    leaderboardController.set_kind("user");
                    if(leaderBoardStage.getRoot().findActor("leaderboardPane")!=null) leaderBoardStage.getRoot().findActor("leaderboardPane").remove();
                    create_leaderboard_scrollpane();
                }
            }
        });

        leaderBoardStage.addActor(contactGroup);
        // Raises the title above the tabs group, whose background overlaps it.
        leaderBoardStage.getRoot().findActor("titleGroup").setZIndex(contactGroup.getZIndex()+1);
    }

    /**
     * Builds a vertically scrolling table of rows from the controller's current type and kind. An
     * upward load-more row is added unless the kind is "top", and a downward load-more row is
     * always added. The pane then scrolls to the user's row or to the controller's position.
     */
    public void create_leaderboard_scrollpane(){
        // Textures from the previous pane are freed here; callers have already removed that pane
        // from the stage.
        for (Texture t : textures) t.dispose();
        textures.clear();
        Table scrollMenu = new Table();
        final ScrollPane scrollableMenu = new ScrollPane(scrollMenu);
        scrollableMenu.setSmoothScrolling(true);
        scrollableMenu.setScrollingDisabled(true, false);
        scrollableMenu.setName("leaderboardPane");
        // Worked example: with an app height of 1280, a bottom bar height of 112, tabs 80 high and
        // a title 100 high, the height is 1280 − 98 − 71.5 − 100 = 1010.5. The pane starts 98
        // units above the bottom.
        scrollableMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98f * game.appController.bottomBarHeight/112f - 0.89403975f*leaderBoardStage.getRoot().findActor("Tabs").getHeight() - leaderBoardStage.getRoot().findActor("titleGroup").getHeight());
        scrollableMenu.setPosition(0, 98f * game.appController.bottomBarHeight/112f);
        scrollMenu.setSize(game.appController.appWidth, game.appController.appHeight - 98f * game.appController.bottomBarHeight/112f - 0.89403975f*leaderBoardStage.getRoot().findActor("Tabs").getHeight() - leaderBoardStage.getRoot().findActor("titleGroup").getHeight());
        scrollMenu.top();

        ArrayList<JSONObject> leaderboardArray;
        // Any type other than "score" shows the wins rows.
        if(leaderboardController.get_type().equals("score")){
            leaderboardArray = leaderboardController.get_rows_rating();
        }
        else{
            leaderboardArray = leaderboardController.get_rows_wons();
        }
        // Index of the user's own row, used for the initial scroll. It stays 0 if no row matches.
        int pos = 0;

        // When the kind is "top", the pane has no upward load-more row.
        if(!leaderboardController.get_kind().equals("top")) {
            final Group loadMore = new Group();
            loadMore.setSize(game.appController.appWidth, rowHeight);

            final Image backForLoadMore = new Image(new Texture("data/white.png"));
            keep_texture(backForLoadMore);
            backForLoadMore.setSize(loadMore.getWidth(), loadMore.getHeight());
            backForLoadMore.setColor(1f, 1f, 1f, 0.3f);
            loadMore.addActor(backForLoadMore);

            LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
            final Label lmLabel = new Label(game.languageManager.getString("Load more"), ls);
            lmLabel.setTouchable(Touchable.disabled);
            lmLabel.setFontScale(0.2f);
            lmLabel.setHeight(0.03f * game.appController.appHeight);
            lmLabel.setSize(loadMore.getWidth(), loadMore.getHeight());
            lmLabel.setAlignment(Align.center);
            loadMore.addActor(lmLabel);

            loadMore.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    JSONObject params = new JSONObject();
                    try {
                        params.put("type", leaderboardController.get_type());
                        // The request carries the place returned by get_up_place together with the
                        // current type. The reply rebuilds the whole pane, which replaces the
                        // "Loading" text.
                        params.put("place", leaderboardController.get_up_place());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    game.mConnector.sendCommand("lb_get_by_place_up", params);
                    backForLoadMore.setVisible(false);
                    lmLabel.setText(game.languageManager.getString("Loading"));
                }
            });
            scrollMenu.add(loadMore);
            scrollMenu.row();
        }

        for (int i = 0; i < leaderboardArray.size(); i++){
            final Group leaderboardItem = new Group();
            leaderboardItem.setSize(game.appController.appWidth, rowHeight);

            // The user's row is found by comparing names and is highlighted. If several rows
            // match, pos ends at the last one.
            if(leaderboardArray.get(i).optString("name").equals(game.mConnector.userName)){
                final Image backlight = new Image(new Texture("data/1.png"));
                keep_texture(backlight);
                backlight.setSize(leaderboardItem.getWidth(), leaderboardItem.getHeight());
                backlight.setColor(new Color(1f, 1f, 1f, 0.5f));
                leaderboardItem.addActor(backlight);
                pos = i;
            }

            Image avaFrame = new Image(new Texture("data/ava_frame.png"));
            keep_texture(avaFrame);
            avaFrame.setSize(0.89f*rowHeight,0.89f*rowHeight);
            avaFrame.setPosition(0.05f*rowHeight, 0.06f*rowHeight);
            leaderboardItem.addActor(avaFrame);

            // A placeholder avatar is drawn first, then replaced below from the cache, from disk,
            // from the network, or by the default image.
            final Image avatar = new Image(new Texture("data/1.png"));
            keep_texture(avatar);
            avatar.setSize(0.8f*rowHeight,0.8f*rowHeight);
            avatar.setPosition(0.095f*rowHeight, 0.105f*rowHeight);
            leaderboardItem.addActor(avatar);

            final String v = leaderboardArray.get(i).optString("avatar");
            // Avatar values that are empty or the literal string "null" fall through to the
            // default image.
            if(!v.equals("") && v != null && !v.equals("null")) {
                // The drawables cached in the controller are not recorded in textures, so they
                // survive pane rebuilds and are reused without loading again.
                if (leaderboardController.avatars.containsKey(v)) {
                    avatar.setDrawable(leaderboardController.avatars.get(v));
                } else {
                    if (game.appController.imageLoader.is_exist(v, false)) {
                        // Decoding is posted to the render thread because GL textures must be
                        // created there. The file is named after the avatar string's hashCode plus
                        // ".cim", inside the directory returned by get_path.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                File root = new File(game.appController.imageLoader.get_path(v));
                                File sdImageMainDirectory = new File(root, String.valueOf(v.hashCode()) + ".cim");

                                Pixmap pi = PixmapIO.readCIM(new FileHandle(sdImageMainDirectory));
                                Drawable t = new TextureRegionDrawable(new TextureRegion(new Texture(pi)));
                                leaderboardController.avatars.put(v, t);
                                avatar.setDrawable(t);
                            }
                        });
                    } else {
                        // When the image is not on disk, the avatar is hidden and a spinner is
                        // shown in its centre. The asynchronous loader is given both the avatar
                        // and the spinner.
                        avatar.setVisible(false);

                        ProgressBar prb = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
                        prb.progressBarImage.setSize(0.3f * avatar.getWidth(), 0.3f * avatar.getHeight());
                        prb.progressBarImage.setPosition(avatar.getX() + 0.35f * avatar.getWidth(), avatar.getY() + 0.35f * avatar.getHeight());
                        prb.progressBarImage.setZIndex(1000);
                        prb.progressBarImage.setName("prbAvatarMenu");
                        leaderboardItem.addActor(prb.progressBarImage);
                        prb.show_progress_bar(10, true);

                        AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache();
                        ap.loading_image(v, game, true, -1, avatar, prb.progressBarImage, true);
                    }
                }
            } else if (game.leaderBoardScreen.leaderBoardStage != null)
                avatar.setDrawable(new TextureRegionDrawable(game.appController.appTextureAtlas.findRegion("ava_default")));
            // The epaulet group is built from the row's score and placed relative to the avatar.
            leaderboardItem.addActor(game.menuScreen.create_epaulet_group(leaderboardArray.get(i).optLong("score"), avatar));

            LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
            // A missing place field reads as 0 through optInt.
            Label place = new Label(game.format_number(""+leaderboardArray.get(i).optInt("place")),ls);
            place.setTouchable(Touchable.disabled);
            place.setFontScale(0.2f);
            place.setHeight(0.03f * game.appController.appHeight);
            place.setPosition(avaFrame.getRight()+0.05f*rowHeight, 0.67f*rowHeight);
            leaderboardItem.addActor(place);

            LabelStyle nls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
            Label name = new Label(leaderboardArray.get(i).optString("name"),nls);
            name.setTouchable(Touchable.disabled);
            name.setFontScale(0.26666665f);
            name.setHeight(0.03f * game.appController.appHeight);
            name.setPosition(avaFrame.getRight()+0.05f*rowHeight, 0.18f*rowHeight);
            leaderboardItem.addActor(name);

            Image lbImage;
            // The type picks the icon: a star for "score" and the credits icon for wins.
            if (leaderboardController.get_type().equals("score")) lbImage = new Image(game.appController.appTextureAtlas.findRegion("icon_leaderboard_star"));
            else  lbImage =  new Image(game.appController.appTextureAtlas.findRegion("credits"));

            lbImage.setSize(0.4f * rowHeight,0.4f * rowHeight);
            lbImage.setPosition(game.appController.appWidth - 0.45f * rowHeight,0.5f*rowHeight);
            leaderboardItem.addActor(lbImage);

            Label score = new Label(game.format_number(""+leaderboardArray.get(i).optInt("count")),ls);
            score.setTouchable(Touchable.disabled);
            score.setFontScale(0.26666665f);
            score.setHeight(0.03f * game.appController.appHeight);
            // Right-aligned text. Worked example: with a row height of 120 and an app width of
            // 720, the label always ends at 660, just left of the icon at 666.
            score.setPosition(game.appController.appWidth -0.5f*rowHeight-score.getMinWidth(), 0.7f*rowHeight-0.5f*score.getHeight());
            leaderboardItem.addActor(score);

            // Every row except the last gets a divider line.
            if(i != leaderboardArray.size()-1){
                Image delimeter = new Image(game.appController.appTextureAtlas.findRegion("delimiter_for_lists"));
                delimeter.setWidth(game.appController.appWidth);
                leaderboardItem.addActor(delimeter);
            }
            scrollMenu.add(leaderboardItem);
            scrollMenu.row();
        }

        // The downward load-more row is always appended, whatever the kind.
        final Group loadMore = new Group();
        loadMore.setSize(game.appController.appWidth, rowHeight);

        final Image backForLoadMore = new Image(new Texture("data/white.png"));
        keep_texture(backForLoadMore);
        backForLoadMore.setSize(loadMore.getWidth(),loadMore.getHeight());
        backForLoadMore.setColor(1f,1f,1f,0.3f);
        loadMore.addActor(backForLoadMore);

        LabelStyle ls = new LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);
        final Label lmLabel = new Label(game.languageManager.getString("Load more"),ls);
        lmLabel.setTouchable(Touchable.disabled);
        lmLabel.setFontScale(0.26666665f);
        lmLabel.setHeight(0.03f * game.appController.appHeight);
        lmLabel.setSize(loadMore.getWidth(),loadMore.getHeight());
        lmLabel.setAlignment(Align.center);
        loadMore.addActor(lmLabel);

        loadMore.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                JSONObject params = new JSONObject();
                try {
                    params.put("type", leaderboardController.get_type());
                    // Sends the place returned by get_down_place. As with the upward row, the
                    // reply rebuilds the pane and replaces the "Loading" text.
                    params.put("place", leaderboardController.get_down_place());
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                game.mConnector.sendCommand("lb_get_by_place_down",params);
                backForLoadMore.setVisible(false);
                lmLabel.setText(game.languageManager.getString("Loading"));
            }
        });

        scrollMenu.add(loadMore);
        scrollMenu.row();

        // Layout runs first so the pane knows its scrollable height before a scroll percentage is
        // applied.
        scrollableMenu.layout();

        // Worked example: for a "user" view with the user at index 5 of 20 rows, the scroll is 5 /
        // 20 = 0.25. Other kinds use the controller's return_position instead.
        if(leaderboardController.get_kind().equals("user")) scrollableMenu.setScrollPercentY((float)pos/leaderboardArray.size());
        else scrollableMenu.setScrollPercentY((1f * leaderboardController.return_position() / leaderboardArray.size()));
        // Applies the scroll at once instead of letting smooth scrolling animate towards it.
        scrollableMenu.updateVisualScroll();
        leaderBoardStage.addActor(scrollableMenu);
    }
}
