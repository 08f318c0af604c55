/*
 * Boots the app while a splash picture and a loading label are on screen. show() builds the shared
 * stage, loads the splash atlas at once, and sets up preferences, language and sounds. It queues
 * the main texture atlases, registers network message handlers, picks a server and connects.
 * render() then polls the asset manager each frame; once everything has loaded it builds fonts,
 * styles, background images and every app screen, and the assetsReady flag keeps this from running
 * twice. resize() fits both images to the window, and hide() unloads the splash atlas and clears
 * the stage.
 */
package app.leaderboard;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.pelmelin.AppController;
import com.pelmelin.CardGameApp;
import com.pelmelin.SoundBank;
import com.pelmelin.durak.screens.CreateGameScreen;
import com.pelmelin.net.GameServerConnector;
import com.pelmelin.uiscreens.MainMenuScreen;
import com.pelmelin.uiscreens.NewsAndRulesScreen;

import java.lang.reflect.Field;
import java.util.Locale;

import app.betting.LoadingOverlay;
import app.betting.TourScreen;
import app.betting.UserProfileDialog;
import app.image.FontManager;
import app.image.Localization;
import app.net.ServerManager;
import app.table.FilterScreen;
import app.table.OpenGamesScreen;
import app.table.PrivateGamesScreen;
import app.table.TableScreen;

/**
 * Screen shown during startup. Its state lives mostly on the shared CardGameApp, which this class
 * fills in for the screens created later.
 */
public class SplashScreen implements Screen {

    /**
     * Shared application object. Its stage, atlas, asset manager, connection and screen fields are
     * all written from here.
     */
    CardGameApp controller;

    TextureRegion splashRegion;
    TextureRegion loadingRegion;
    /**
     * Placeholder images that show() replaces with images built from the atlas regions.
     */
    Image splashImage = new Image();
    Image loadingImage = new Image();

    /**
     * Becomes true after the first frame in which the asset manager reports all queued assets
     * loaded, so the setup in render runs once.
     */
    boolean assetsReady = false;

    public SplashScreen(CardGameApp controller) {
        this.controller = controller;
    }

    @Override
    public void show() {
        // Creates a new stage on a ScreenViewport for the shared controller. Back or Escape quits
        // the app, but the key is still passed to the stage's normal handling.
        controller.stage = new Stage(new ScreenViewport()) {
            @Override
            public boolean keyDown(int keyCode) {
                if (keyCode == Input.Keys.BACK || keyCode == Input.Keys.ESCAPE) {
                    Gdx.app.exit();
                }
                return super.keyDown(keyCode);
            }
        };
        controller.setServerList(new ServerManager());
        controller.log.info(getClass()+" show");

        //Load the splash atlas and get the splash and loading screen images
        controller.getAssetManager().load(controller.getAppController().getTimerType() + "splash.pack", TextureAtlas.class);
        try {
            Field field = ((CardGameApp) Gdx.app.getApplicationListener()).getServerList().getClass().getField("name");
            field.set(((CardGameApp) Gdx.app.getApplicationListener()).getServerList(), "bet");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Blocks until only the splash atlas is loaded, so its regions can be looked up on the
        // next lines. The other assets are queued later and load in the background.
        controller.getAssetManager().finishLoadingAsset(controller.getAppController().getTimerType() + "splash.pack");
        // Kept on the controller because render later takes the background and premium background
        // regions from this same atlas.
        controller.atlas = controller.getAssetManager().get(controller.getAppController().getTimerType() + "splash.pack", TextureAtlas.class);
        splashRegion = controller.atlas.findRegion("splash_screen");
        loadingRegion = controller.atlas.findRegion("loading-en");

        //Create images for the two textures
        splashImage = new Image(splashRegion);
        controller.stage.addActor(splashImage);
        loadingImage = new Image(loadingRegion);
        controller.stage.addActor(loadingImage);

        // Must run before any getPreferences() call below, since every later setting is read from
        // this preferences store.
        controller.getAppController().setupPreferences(Gdx.app.getPreferences(controller.getAppController().getPrefix()));
        long currentTime = System.currentTimeMillis();
        // 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms, or one week. With no stored time the default
        // 0 makes the difference huge, so the first launch also hides the banner and records the
        // time.
        if (currentTime - controller.getAppController().getPreferences().getLong("previous time", 0) > 7 * 24 * 60 * 60 * 1000L) {
            controller.getMenuHandler().hideBanner();
            controller.getAppController().getPreferences().putLong("previous time", currentTime);
            controller.getAppController().getPreferences().flush();
        }


        // Installed before the language lookup below, which goes through getTexts().
        controller.setLocalization(Localization.getInstance());
        // "no" is the default for when no language was stored. It is treated as "not set" on the
        // next line.
        String language = controller.getAppController().getPreferences().getString("language", "no");
        // The fallback order is: the stored language if it is accepted, then the device locale
        // string such as "en_US". If both are rejected, the "english" preference decides between
        // "en" and "ru". That preference defaults to whether the current code is already "en".
        if (language.equals("no") || !controller.getTexts().setLanguageCode(language)) {
            if (!controller.getTexts().setLanguageCode(Locale.getDefault().toString())) {
                if (controller.getAppController().getPreferences().getBoolean("english", controller.getTexts().getLanguageCode().equals("en")))
                    controller.getTexts().setLanguageCode("en");
                else
                    controller.getTexts().setLanguageCode("ru");
            }
        }

        // Sound and vibration both default to on when no preference is stored.
        controller.setSoundBank(new SoundBank(controller.getAppController().getPreferences().getBoolean("soundOn", true),
                controller.getAppController().getPreferences().getBoolean("vibrationOn", true)));
        //Start loading the main pack in the background
        controller.getSoundBank().loadSounds(controller.getAssetManager());
        // Both atlases are only queued here. render fetches them once update() reports loading
        // complete.
        controller.getAssetManager().load("packs/general_textures/appTexture4444.pack", TextureAtlas.class);
        controller.getAssetManager().load("packs/general_textures/appTexture8888.pack", TextureAtlas.class);

        controller.registerHandler(GameServerConnector.getInstance());
        controller.registerHandler(GameServerConnector.reinitialize());
        controller.getServerList().loadServers();

        // Maps each server message name to a controller handler. The connection is opened further
        // down, after this registration.
        controller.getConnection().setHandler("uu", controller.profileUpdateHandler);
        controller.getConnection().setHandler("err", controller.errorHandler);
        controller.getConnection().setHandler("fl_update", controller.userInfoHandler);
        controller.getConnection().setHandler("fl_delete", controller.userRemovedHandler);
        controller.getConnection().setHandler("bets", controller.betLimitsHandler);
        controller.getConnection().setHandler("sign", controller.signHandler);
        controller.getConnection().setHandler("confirmed", controller.confirmedHandler);
        controller.getConnection().setHandler("server", controller.timeHandler);
        controller.getConnection().setHandler("authorized", controller.authHandler);
        controller.getConnection().setHandler("assets", controller.assetsHandler);
        controller.getConnection().setHandler("give_asset", controller.giveAssetHandler);
        controller.getConnection().setHandler("give_achieve", controller.giveAchieveHandler);
        controller.getConnection().setHandler("give_coll_item", controller.giveCollItemHandler);
        controller.getConnection().setHandler("users_by_tokens", controller.usersByTokensHandler);
        controller.getConnection().setHandler("delete_conversation_success", controller.deleteConversationSuccessHandler);
        controller.getConnection().setHandler("screen_change", controller.screenChangeHandler);
        controller.getConnection().setHandler("alert", controller.textHandler);
        controller.getConnection().setHandler("message", controller.textDialogHandler);
        controller.getConnection().setHandler("token", controller.gcmHandler);
        controller.getConnection().setHandler("lag", controller.lagHandler);
        controller.getConnection().setHandler("set_token", controller.tokenHandler);
        controller.getConnection().setHandler("user_info", controller.profileShowHandler);
        controller.getConnection().setHandler("invite_to_game", controller.gameInviteHandler);
        controller.getConnection().setHandler("free", controller.betHandler);
        controller.getConnection().setHandler("img_msg_price", controller.imgMsgPriceHandler);
        controller.getConnection().setHandler("durak_google_need_registration", controller.captchaHandler);
        controller.getConnection().setHandler("durak_google_auth_success", controller.refreshHandler);
        controller.getConnection().setHandler("durak_set_tokens_success", controller.tokenSetHandler);
        controller.getConnection().setHandler("day_bonus", controller.dayBonusHandler);
        controller.getConnection().setHandler("buy_points_success", controller.buyPointsSuccessHandler);
        controller.getConnection().setHandler("tour", controller.tourHandler);
        controller.getConnection().setHandler("give_tour_reward", controller.giveTourRewardHandler);
        controller.getConnection().setHandler("change_server", controller.serverSwitchHandler);
        controller.getConnection().setHandler("migrate", controller.migrateHandler);
        controller.getConnection().setHandler("migrate_info", controller.migrateInfoHandler);
        controller.getConnection().setHandler("ad_nets", controller.adNetsHandler);
        controller.getConnection().setHandler("functional_is_unavailable", controller.functionalUnavailableHandler);
        controller.getConnection().setHandler("get_integrity_token", controller.requestHashHandler);
        controller.getConnection().setHandler("delete_notice", controller.deleteNoticeHandler);
        controller.getConnection().setHandler("delete_account", controller.deleteAccountHandler);
        controller.getConnection().setHandler("remove_deletion", controller.removeDeletionHandler);

        // A "server" entry in the startup parameters overrides the stored server name.
        if (controller.startupParams != null && controller.startupParams.has("server")) {
            controller.serverName = controller.startupParams.optString("server");
        }
        // A named server is selected if the list knows it, otherwise a random one is chosen. With
        // no name, the last host and port are reused if the host is non-empty and the port is at
        // least 0. The server key is then looked up from that pair. Otherwise a random server is
        // chosen.
        if (!controller.serverName.isEmpty()) {
            if (!controller.getServerList().selectServer(controller.serverName)) {
                controller.getServerList().chooseRandomServer();
            }
        }
        else if (!controller.getServerList().getLastHost().isEmpty() && controller.getServerList().getLastPort() > -1) {
            controller.getConnection().host = controller.getServerList().getLastHost();
            controller.getConnection().port = controller.getServerList().getLastPort();
            controller.getConnection().serverName = controller.getServerList().findServerKey(controller.getConnection().host, controller.getConnection().port);
        } else {
            controller.getServerList().chooseRandomServer();
        }
        // Connects at once only when the connection has a saved server. Otherwise the server list
        // is told to pick a random server.
        if (controller.getConnection().hasSavedServer()) {
            controller.getConnection().connect();
        } else {
            controller.getServerList().setPickRandomServer(true);
        }
        // Prefixes the JVM-wide HTTP user agent with a token built from getAvatarUrl(), keeping
        // the previous value after a space.
        System.setProperty("http.agent", "FoolAndroid/" + controller.getMenuHandler().getAvatarUrl() + " " + System.getProperty("http.agent"));

        //Init input processor and catch keys.
        Gdx.input.setInputProcessor(controller.stage);
        // Catching Back keeps the system from handling it, so the stage's keyDown override above
        // receives it instead.
        Gdx.input.setCatchKey(Input.Keys.BACK, true);
    }

    @Override
    public void resize(int width, int height) {
        controller.log.info(getClass()+" resize");

        //Use a viewport to handle the rescaling of the images.
        Viewport viewport = controller.stage.getViewport();
        // The true flag centres the camera, so stage coordinates match window pixels with the
        // origin at the bottom-left.
        viewport.update(width, height, true);

        //Calculate the best fit for the splash image.
        float finalWidth = width;
        // The splash image first fills the window width with its aspect ratio kept. If that makes
        // it taller than 80% of the height, it is fitted to that height instead. For example, an
        // 800x600 image in a 1920x1080 window gives 1440 at full width. That is over 864, so it
        // becomes 1152x864 at (384, 108).
        float finalHeight = splashImage.getHeight() * width / splashImage.getWidth();
        if (finalHeight > height * 0.8f) {
            finalHeight = height * 0.8f;
            finalWidth = splashImage.getWidth() * finalHeight / splashImage.getHeight();
        }
        //Set image to the calculated size
        splashImage.setBounds((width - finalWidth) * 0.5f, (height - finalHeight) * 0.5f, finalWidth, finalHeight);

        //Size the loading image to 5% of the screen height and place it just below the splash image
        finalHeight = height * 0.05f;
        // Scales by the image's current width-to-height ratio, so the aspect ratio holds across
        // repeated resizes. The label sits centred and directly under the splash image's bottom
        // edge.
        loadingImage.setSize(loadingImage.getWidth() * finalHeight / loadingImage.getHeight(), finalHeight);
        loadingImage.setPosition((width - loadingImage.getWidth()) * 0.5f, splashImage.getY() - loadingImage.getHeight());
    }

    @Override
    public void render(float delta) {
        //Clear screen
        Gdx.gl.glClearColor(1, 1, 1, 1);
        // Clears to opaque white each frame before drawing the stage.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Uses the graphics delta time rather than the delta argument. For a normal render call
        // the two are the same.
        controller.stage.act(Gdx.graphics.getDeltaTime());
        controller.stage.draw();

        // update() loads a bit more each call and returns true once the queue is empty. The flag
        // stops the block from running on later frames.
        if (controller.getAssetManager().update() && !assetsReady) {
            controller.setTextStyles(new FontManager());
            controller.getSoundBank().fetchSounds(controller.getAssetManager());
            // Both atlases are registered, each under its own texture format type, from the packs
            // queued in show().
            controller.getAppController().setAtlas(controller.getAssetManager().get("packs/general_textures/appTexture8888.pack", TextureAtlas.class), AppController.TEXTURE_TYPE.RGBA8888);
            controller.getAppController().setAtlas(controller.getAssetManager().get("packs/general_textures/appTexture4444.pack", TextureAtlas.class), AppController.TEXTURE_TYPE.RGBA4444);
            // Passes true only when the stored language is "he". The "no" default counts as not
            // Hebrew.
            controller.getAppController().initStyles(controller.getAppController().getPreferences().getString("language", "no").equals("he"));
            controller.getTextStyles().setLanguage(controller.getAppController().getPreferences().getString("language", "no"));
            controller.loadingOverlay = new LoadingOverlay();

            //Set up background images
            controller.getAppController().setTopImage(new Image(controller.atlas.findRegion("background")));
            // Both backgrounds are sized to 1.1 times getOffsetY() by getOffsetX(), width first.
            controller.getAppController().getTopImage().setSize(controller.getAppController().getOffsetY() * 1.1f, controller.getAppController().getOffsetX() * 1.1f);
            controller.getAppController().setBottomImage(new Image(controller.atlas.findRegion("background_prem")));
            controller.getAppController().getBottomImage().setSize(controller.getAppController().getOffsetY() * 1.1f, controller.getAppController().getOffsetX() * 1.1f);
            // When the X scale exceeds the Y scale, both backgrounds are turned 90 degrees
            // clockwise. An actor's origin defaults to its bottom-left corner, so the rotation
            // would swing the image below y = 0. Raising y by the image's width brings it back
            // into view.
            if (controller.getAppController().getScaleX() > controller.getAppController().getScaleY()) {
                controller.getAppController().getTopImage().setRotation(-90f);
                controller.getAppController().getBottomImage().setRotation(-90f);
                controller.getAppController().getTopImage().setY(controller.getAppController().getTopImage().getWidth());
                controller.getAppController().getBottomImage().setY(controller.getAppController().getBottomImage().getWidth());
            }
            // Loaded directly as a Texture, not through the asset manager. Unloading managed
            // assets does not free it.
            controller.getAppController().setBackground(new TextureRegionDrawable(new TextureRegion(new Texture("data/general_textures/white_alpha_0_5.png"))));

            //Create all screens once the assets are loaded.
            controller.startScreen = new StartScreen();
            controller.tourScreen = new TourScreen();
            controller.licenseScreen = new TourScreen();
            controller.privateGamesScreen = new PrivateGamesScreen();
            controller.premiumShopScreen = new PremiumShopScreen();
            controller.mainMenuScreen = new MainMenuScreen();
            controller.newsAndRulesScreen = new NewsAndRulesScreen();
            controller.historyScreen = new HistoryScreen();
            controller.openGamesScreen = new OpenGamesScreen();
            controller.createGameScreen = new CreateGameScreen();
            controller.gameTableScreen = new FilterScreen();
            controller.userListScreen = new SearchScreen();
            controller.settingsScreen = new SettingsScreen();
            controller.playerListScreen = new PlayerListScreen();
            controller.pointsShopScreen = new CreditsShopScreen();
            controller.coinsShopScreen = new CoinsShopScreen();
            controller.friendsScreen = new FriendsScreen();
            controller.chatScreen = new ChatPanel();
            controller.coinsScreen = new CoinsScreen();
            controller.leadersScreen = new LeadersScreen();
            controller.leaderboardScreen = new LeaderboardScreen();
            controller.tableSelectScreen = new TableSelectScreen();
            controller.tableScreen = new TableScreen();
            controller.wardrobeScreen = new WardrobeScreen();
            controller.avatarScreen = new AvatarScreen();
            controller.giftScreen = new GiftScreen();
            controller.ratingScreen = new RatingScreen();
            controller.tourHallScreen = new TourHallScreen();
            controller.tournamentScreen = new TournamentScreen();
            controller.getAppController().setGameSession(new UserProfileDialog());
            // Set after every screen exists, so the block above cannot run again even though
            // update() keeps returning true.
            assetsReady = true;

        }
    }

    /**
     * pause, resume and dispose only log. The splash resources are released in hide.
     */
    @Override
    public void pause() {
        controller.log.info(getClass()+" pause");
    }

    @Override
    public void resume() {
        controller.log.info(getClass()+" resume");
    }

    @Override
    public void hide() {
        controller.log.info(getClass()+" hide");
        // Drops the region references before the atlas that owns them is unloaded. The check means
        // unload is only called for an atlas the manager still holds.
        splashRegion = null;
        loadingRegion = null;
        if (controller.getAssetManager().containsAsset(controller.getAppController().getTimerType() + "splash.pack"))
            controller.getAssetManager().unload(controller.getAppController().getTimerType() + "splash.pack");
        splashImage = null;
        loadingImage = null;
        // Turns notifications off on the menu handler as the splash screen goes away.
        controller.getMenuHandler().setNotifications(false);
        // Removes the splash actors from the shared stage, which is kept on the controller rather
        // than disposed here.
        controller.stage.clear();
    }

    @Override
    public void dispose() {
        controller.log.info(getClass()+" dispose");
    }
}
