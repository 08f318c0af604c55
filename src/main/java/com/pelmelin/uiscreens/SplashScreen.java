/*
 * Shows a splash image with a loading banner, then on the stage's first update posts one runnable
 * that builds the whole app. That runnable sizes cards and backgrounds, creates fonts, cards,
 * settings, sounds, the network status bar and the server connector with its command listeners,
 * and then builds every screen. Everything is written into fields of the shared game object, and
 * later steps read what earlier steps stored. Finally it chooses the first screen from the saved
 * token and orientation state, switches to it and disposes the splash stage.
 */
package com.pelmelin.uiscreens;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.DurakGame;
import com.pelmelin.FontGenerator;
import com.pelmelin.LanguagesManager;
import com.pelmelin.ProgressBar;
import com.pelmelin.SoundsController;
import com.pelmelin.durak.controllers.PropertyController;
import com.pelmelin.durak.screens.CreateGameScreen;
import com.pelmelin.durak.screens.GameScreen;
import com.pelmelin.net.RstGameServerConnector;
import com.pelmelin.net.TDownloadConfig;

/**
 * A one-shot screen: after the loading runnable has switched screens, nothing here is used again.
 */
public class SplashScreen implements Screen{

    /**
     * Created in show(); render() draws it, so it relies on show() having run first.
     */
    Stage splashStage;

    float timer = 0f;

    DurakGame game;



    public SplashScreen(DurakGame game){

        this.game = game;

    }

    @Override
    public void render(float delta) {
        // Clears the previous frame, because the images do not cover the whole window.
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        splashStage.act(Gdx.graphics.getDeltaTime());
        splashStage.draw();

    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void show() {

        // Back or Escape quits the app even while loading is pending; the key is still passed on
        // to the normal stage handling.
        splashStage = new Stage() {
            @Override
            public boolean keyDown(int keyCode) {

                if(keyCode==Keys.BACK || keyCode==Keys.ESCAPE)
                    Gdx.app.exit();


                return super.keyDown(keyCode);
            }
        };
        // Without this the stage would never receive the keyDown override above.
        Gdx.input.setInputProcessor(splashStage);

        // The atlas stored here is shared: the splash, loading banner, background shadow and
        // progress icon all come from it.
        if(game.appController.small){

            game.appController.appTextureAtlas = new TextureAtlas("packs/small_textures.pack");

        }else{

            game.appController.appTextureAtlas = new TextureAtlas("packs/big_textures.pack");

        }



        Image splash = new Image(
                game.appController.appTextureAtlas.findRegion("splash_screen"));

        // The image first fills the app width, and its height follows from the region's aspect
        // ratio.
        float x = game.appController.appWidth;

        float y = ((float) splash.getHeight() * (float) x /
                (float) splash.getWidth());

        // If that height is above 80% of the app height, the height is clamped and the width
        // recomputed. For example, a 400x300 region on an 800x480 app gives y=600, which is above
        // 384, so y=384 and x=400*384/300=512.
        if (y > (0.8f * game.appController.appHeight)){
            y = 0.8f * game.appController.appHeight;
            x = (float) splash.getWidth() * (float) y /
                    (float) splash.getHeight();
        }

        splash.setSize(x,y);

        // Centres the scaled image on both axes.
        splash.setPosition(game.appController.appWidth / 2 - splash.getWidth()
                / 2, game.appController.appHeight / 2 - splash.getHeight() / 2);

        splashStage.addActor(splash);


        Image loading = new Image(
                game.appController.appTextureAtlas.findRegion("loading-en"));

        // The banner height is 5% of the app height (24 for 480), and its width keeps the region's
        // aspect ratio.
        loading.setSize(game.appController.appHeight*0.05f*loading.getWidth()/loading
                .getHeight(), game.appController.appHeight*0.05f);

        // Centred horizontally and placed right under the splash, since stage y grows upward.
        loading.setPosition(0.5f*(game.appController.appWidth-loading.getWidth()),
                splash.getY()-loading.getHeight());



        splashStage.addActor(loading);

        // load everything on the next frame so the splash is drawn first
        splashStage.addAction(new Action() {
            // Returning true marks the action finished, so the stage removes it after one act and
            // the runnable is posted only once.
            @Override
            public boolean act(float delta) {

                Gdx.app.postRunnable(new Runnable() {


                    @Override
                    public void run() {

                        // Cards taller than a quarter of the app height are scaled down by one
                        // factor for both sides. For example, with cardHeight 200 and appHeight
                        // 480 the limit is 120, so sc=0.6 and a 140 width becomes 84.
                        if(game.cardsController.cardHeight>
                                0.25f*game.appController.appHeight){

                            float sc = (0.25f*game.appController.appHeight/
                                    game.cardsController.cardHeight);

                            game.cardsController.cardHeight = game.cardsController.cardHeight*sc;


                            game.cardsController.cardWidth = game.cardsController.cardWidth*sc;


                        }


                        game.background.setSize(game.appController.appWidth,
                                game.appController.appHeight);
                        game.background.setPosition(0, 0);
                        // Must run before the next line, which wraps backgroundTexture in a
                        // drawable.
                        game.appController.load_background();
                        game.background.setDrawable(new TextureRegionDrawable(
                                new TextureRegion(game.appController.backgroundTexture)));


                        game.backgroundShadow.setSize(
                                game.appController.appWidth,
                                game.appController.appHeight
                        );
                        game.backgroundShadow.setPosition(0, 0);
                        game.backgroundShadow.setDrawable(new TextureRegionDrawable(
                                game.appController.appTextureAtlas.findRegion(
                                        "background_shadow_layer")));

                        // generate fonts

                        game.languageManager = LanguagesManager.getInstance();

                        // Fonts are sized from the app height; create_netGroup below reads
                        // ArialFont and the language manager, so both must exist first.
                        game.fontGenerator = new FontGenerator(game.appController.appHeight);




                        // The game reference is handed over before set_cards builds the cards.
                        game.cardsController.set_game(game);
                        game.cardsController.set_cards();

                        // properties controller

                        game.appController.propertyController = new PropertyController(game);
                        // Settings must be loaded before the next line reads "soundOn"; sound
                        // defaults to on when the key is absent.
                        game.appController.load_settings();

                        game.soundsController = new SoundsController(
                                game.appController.settings.getBoolean("soundOn", true));
                        game.soundsController.load_sounds();

                        // Needs the fonts, language manager and atlas set up above.
                        create_netGroup();

                        // The connector gets the game and a TDownloadConfig; the field is then set
                        // again from getDefault(), and the listeners below are registered on the
                        // object that call returns.
                        game.mConnector = RstGameServerConnector.getConnector();
                        game.mConnector.setGame(game);

                        game.server = new TextureRegionDrawable(new TextureRegion(new Texture("data/white.png")));


                        game.mConnector.tdc = new TDownloadConfig(game);

                        game.mConnector = RstGameServerConnector.getDefault();

                        // Maps server command names to the game's handlers; "uu" and "lag" go
                        // through setMainCommandListener, and the rest go through
                        // setGUICommandListener.
                        game.mConnector.setMainCommandListener("uu",game.onUserUpdateListener);
                        game.mConnector.setGUICommandListener("err",game.onErrListener);
                        game.mConnector.setGUICommandListener("alert",game.onAlertListener);
                        game.mConnector.setGUICommandListener("set_token",game.onSetTokenListener);
                        game.mConnector.setGUICommandListener("token",game.onTokenListener);
                        game.mConnector.setGUICommandListener("authorized",game.onAuthorizedListener);
                        game.mConnector.setMainCommandListener("lag",game.onLagListener);
                        game.mConnector.setGUICommandListener("invite_to_game",game.onInviteToGameListener);


                        // Resources are loaded before any screen is constructed, since screens are
                        // built right after.
                        game.appController.load_resources(game);

                        game.menuScreen = new MenuScreen(game);
                        game.gameScreen = new GameScreen(game);
                        game.createGameScreen = new CreateGameScreen(game);
                        game.buyCreditsScreen = new BuyCreditsScreen(game);
                        game.buyCoinsScreen = new BuyCoinsScreen(game);
                        game.rulesScreen = new RulesScreen(game);
                        game.newsScreen = new NewsScreen(game);
                        game.leaderBoardScreen = new LeaderBoardScreen(game);
                        game.shareScreen = new ShareScreen(game);
                        game.friendsScreen = new FriendsScreen(game);
                        game.searchFriendScreen= new SearchFriendScreen(game);
                        game.chatScreen = new ChatScreen(game);
                        game.presentsScreen = new PresentsScreen(game);
                        game.settingsScreen = new SettingsScreen(game);

                        // A non-empty stored token skips the start screen: it goes to the menu, or
                        // after an orientation change game.findScreen() picks the screen.
                        if (game.mConnector.userToken!=null && !game.mConnector.userToken.equals("")){

                            if(!game.isOrientationChanged){

                                game.currentScreen = game.menuScreen;

                            }else{

                                game.findScreen();

                            }

                        }else{

                            // The start screen is created lazily and reused if it already exists.
                            if(game.startScreen==null)
                                game.startScreen = new StartScreen(game);

                            game.currentScreen = game.startScreen;

                        }

                        // Fills tab slots 0, 1 and 3 with defaults on a fresh start; after an
                        // orientation change, findTabScreen chooses each one instead. Slot 2 is
                        // not touched here.
                        if(!game.isOrientationChanged){

                            game.currentTabScreens[0] = game.menuScreen;
                            game.currentTabScreens[1] = game.searchGameScreen;
                            game.currentTabScreens[3] = game.createGameScreen;

                        }else{

                            game.findTabScreen(0);
                            game.findTabScreen(1);
                            game.findTabScreen(3);

                        }

                        // libGDX Game.setScreen calls hide() on this screen and show() on the
                        // chosen one.
                        game.setScreen(game.currentScreen);

                        // The stage is disposed only after the switch, because this screen is no
                        // longer rendered.
                        splashStage.dispose();

                        try {
                            SplashScreen.this.finalize();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }

                    }
                });

                return true;
            }
        });

    }

    /**
     * Builds the connection status bar across the top 7% of the app height. It starts hidden, and
     * touch is disabled so it never blocks input to the screens below.
     */
    void create_netGroup(){

        game.netGroup = new Group();
        game.netGroup.setSize(game.appController.appWidth, game.appController.appHeight*0.07f);
        game.netGroup.setPosition(0, 0.93f*game.appController.appHeight);

        // This background texture is loaded from its own file, not from the atlas, and is
        // stretched to fill the bar.
        Image backgr = new Image(new Texture("data/background_reconnect_layer.png"));
        backgr.setSize(game.netGroup.getWidth(),game.netGroup.getHeight() );

        // Names let other code find the group and its label with findActor.
        game.netGroup.setName("netGroup");
        game.netGroup.setTouchable(Touchable.disabled);
        game.netGroup.addActor(backgr);

        Label.LabelStyle ls = new Label.LabelStyle(game.fontGenerator.ArialFont, Color.WHITE);

        Label info = new Label(game.languageManager.getString("Connection to the server..."), ls);
        info.setName("netInfo");
        info.setTouchable(Touchable.disabled);
        info.setFontScale(0.26666665f);
        info.setSize(0.84f*game.netGroup.getWidth(), game.netGroup.getHeight());
        // The label starts at 16% of the width, which leaves the left part of the bar for the
        // progress icon.
        info.setX(0.16f*game.netGroup.getWidth());


        game.netGroup.addActor(info);

        // The icon is a square 10% of the app width, set 5% in from the left and centred
        // vertically in the bar.
        game.prb = new ProgressBar(game, game.appController.appTextureAtlas.findRegion("progress"));
        game.prb.progressBarImage.setSize(game.appController.appWidth *0.10f, game.appController.appWidth *0.10f);
        game.prb.progressBarImage.setPosition(game.appController.appWidth *0.05f,0.5f*(game.netGroup.getHeight()-game.prb.progressBarImage.getHeight()));
        game.netGroup.addActor(game.prb.progressBarImage);

        game.netGroup.setVisible(false);

    }

    /**
     * Empty: the stage is disposed inside the loading runnable, so hiding this screen does no
     * cleanup here.
     */
    @Override
    public void hide() {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    /**
     * Does nothing, so the splash textures stay in the shared atlas for the rest of the app.
     */
    @Override
    public void dispose() {

    }
}
