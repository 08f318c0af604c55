package com.pelmelin.durak;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3FileHandle;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Layout;
import com.pelmelin.CardGameApp;
import com.pelmelin.net.GameServerConnector;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import standin.Account;
import standin.GameServerStandIn;

/**
 * The Android host with its GL: StartActivity is created by Robolectric (its onCreate builds the real
 * CardGameApp), and that CardGameApp then runs in an LWJGL3 window on the same thread, which idles
 * Robolectric's main looper every frame so posted Android work runs. The game server stand-in runs on
 * loopback; the app finds it through the SERVERS preferences (lastHost/lastPort, configUrl = its
 * servers.json). Each run keeps its preferences in a fresh temporary folder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w" + GameHost.WIDTH + "dp-h" + GameHost.HEIGHT + "dp-port-mdpi",
        shadows = {ShadowAndroidGraphics.class, ShadowImagesMedia.class}, instrumentedPackages = "com.badlogic.gdx.backends.android")
public abstract class GameHost {
    /** The window's size in pixels; the Robolectric display has the same (mdpi: 1 dp = 1 px). */
    static final int WIDTH = 540, HEIGHT = 960;
    static final long TIMEOUT_MS = 20000;

    protected GameServerStandIn server;
    protected File prefsDir;
    private volatile Lwjgl3Window window;

    /** What a test does while the game runs; called on its own thread, the game runs on the test's. */
    protected interface Driver {
        void drive() throws Exception;
    }

    @Before
    public void startServer() throws Exception {
        server = new GameServerStandIn();
        server.start();
        prefsDir = java.nio.file.Files.createTempDirectory("durak-prefs").toFile();
        Lwjgl3Preferences servers = prefs("SERVERS");
        servers.putString("lastHost", server.getHost());
        servers.putInteger("lastPort", server.getPort());
        servers.putString("configUrl", server.getServersJsonUrl());
        servers.flush();
    }

    @After
    public void stopServer() {
        server.stop();
        for (File file : prefsDir.listFiles()) {
            file.delete();
        }
        prefsDir.delete();
    }

    /** The app's preferences of that name, as the window's Gdx.app.getPreferences finds them. */
    protected Lwjgl3Preferences prefs(String name) {
        return new Lwjgl3Preferences(new Lwjgl3FileHandle(new File(prefsDir, name), Files.FileType.Absolute));
    }

    /**
     * One start of the program: StartActivity through Robolectric, then its game in an LWJGL3
     * window until the driver returns (null: until the window is closed). Rethrows what failed.
     */
    protected void runGame(final Driver driver) throws Throwable {
        runGame(null, driver);
    }

    /** The same, started by this intent (as a notification or another app starts the activity). */
    protected void runGame(Intent intent, final Driver driver) throws Throwable {
        // every start is a fresh process: no connector (with the server of an earlier start) yet
        Field connector = GameServerConnector.class.getDeclaredField("instance");
        connector.setAccessible(true);
        connector.set(null, null);
        stopWatchdog();
        // nor FileProvider's roots, cached per authority (an earlier test's files folder is gone)
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        Robolectric.buildActivity(StartActivity.class, intent).create().start().resume();
        final CardGameApp game = StartActivity.game;
        final CountDownLatch created = new CountDownLatch(1);
        final Throwable[] failure = new Throwable[1];
        Thread driverThread = null;
        if (driver != null) {
            driverThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (!created.await(TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                            throw new AssertionError("no window");
                        }
                        driver.drive();
                    } catch (Throwable t) {
                        failure[0] = t;
                    } finally {
                        Lwjgl3Window w = window;
                        if (w != null) {
                            w.closeWindow();
                        }
                    }
                }
            }, "test driver");
            driverThread.start();
        }

        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Durak");
        config.setWindowedMode(WIDTH, HEIGHT);
        config.setResizable(false);
        config.setPreferencesConfig(prefsDir.getAbsolutePath(), Files.FileType.Absolute);
        config.setWindowListener(new Lwjgl3WindowAdapter() {
            @Override
            public void created(final Lwjgl3Window created_) {
                window = created_;
                // Android's main looper runs once per frame, with the time that really passed.
                created_.postRunnable(new Runnable() {
                    long last = System.nanoTime();

                    public void run() {
                        long now = System.nanoTime();
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
                        last = now;
                        frame();
                        created_.postRunnable(this);
                    }
                });
                created.countDown();
            }
        });
        try {
            new Lwjgl3Application(game, config);
        } finally {
            window = null;
            if (driverThread != null) {
                driverThread.interrupt();
                driverThread.join(TIMEOUT_MS);
            }
            // a ping read while the window closed may have armed the closed game's watchdog again
            Thread.sleep(300);
            stopWatchdog();
            // The closed game's connector is cut off from its game: a late answer (servers.json) or timer
            // would connect it again, to the next start's server, with the closed game's handlers.
            if (game.getConnection() != null) {
                Field app = GameServerConnector.class.getDeclaredField("app");
                app.setAccessible(true);
                app.set(game.getConnection(), null);
            }
        }
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /** Called on the render thread every frame, after Android's main looper ran (the launcher shows Android's windows). */
    protected void frame() {
    }

    /**
     * Cancels the reconnect watchdog (one static timer for every connector): a closed game's watchdog would
     * otherwise reconnect that game's connector to the next start's server (it reads Gdx.app's preferences),
     * and take over the watchdog of the game now running.
     */
    private static void stopWatchdog() {
        java.util.Timer watchdog = GameServerConnector.reconnectTimer;
        if (watchdog != null) {
            watchdog.cancel();
        }
        GameServerConnector.reconnectTimer = null;
    }

    protected CardGameApp game() {
        return StartActivity.game;
    }

    /** Runs the step on the render thread and returns its result. */
    protected <T> T onRender(Callable<T> step) throws Exception {
        FutureTask<T> task = new FutureTask<T>(step);
        Lwjgl3Window w = window;
        if (w == null) {
            throw new IllegalStateException("the window is closed");
        }
        w.postRunnable(task);
        try {
            return task.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            throw new RuntimeException(e.getCause());
        }
    }

    protected void onRender(final Runnable step) throws Exception {
        onRender(() -> {
            step.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the render thread, holds. */
    protected void await(String what, final BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!onRender(() -> condition.getAsBoolean())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (screen: " + onRender(() -> game().getScreen()) + ")");
            }
            Thread.sleep(50);
        }
    }

    protected void awaitMenu() throws Exception {
        await("the main menu, logged in", () -> game().getScreen() == game().mainMenuScreen
                && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
    }

    protected void awaitScreen(String what, Supplier<Screen> screen) throws Exception {
        await(what, () -> screen.get() != null && game().getScreen() == screen.get());
    }

    protected String text(String key) {
        return game().getTexts().translate(key);
    }

    /** The token a registration saves, as a device that registered before keeps it. */
    protected Account storeToken(Account account) {
        prefs("PELMELIN").putString("PELMELIN-DURAK-TOKEN", account.getToken()).flush();
        return account;
    }

    /** How often the stand-in received that command. */
    protected int count(String command) {
        int n = 0;
        for (String c : server.getReceivedCommands()) {
            if (c.equals(command)) {
                n++;
            }
        }
        return n;
    }

    /** The first actor of that name on the stage (render thread). */
    protected Actor find(String name) {
        return game().stage.getRoot().findActor(name);
    }

    /** The first label on the stage that shows this text (render thread). */
    protected Label findText(String text) {
        return findText(game().stage.getRoot(), text);
    }

    /** The first label under the group that shows this text (render thread). */
    protected static Label findText(Group group, String text) {
        for (Actor child : group.getChildren()) {
            if (child instanceof Label && ((Label) child).getText().toString().equals(text)) {
                return (Label) child;
            }
            if (child instanceof Group) {
                Label found = findText((Group) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A finger on the middle of the actor, down and up, through the stage (render thread). */
    protected static void tap(Actor actor) {
        Stage stage = actor.getStage();
        // laid out as the next frame would draw it (a screen rebuilt in this frame is not yet)
        validate(stage.getRoot());
        Vector2 point = stage.stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
        stage.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
    }

    private static void validate(Group group) {
        if (group instanceof Layout) {
            ((Layout) group).validate();
        }
        for (Actor child : group.getChildren()) {
            if (child instanceof Group) {
                validate((Group) child);
            }
        }
    }

    /** Types on the keyboard into the focused field (render thread). */
    protected static void type(String text) {
        for (char c : text.toCharArray()) {
            Gdx.input.getInputProcessor().keyTyped(c);
        }
    }

    /** The Back key (render thread). */
    protected static void pressBack() {
        Gdx.input.getInputProcessor().keyDown(Input.Keys.BACK);
        Gdx.input.getInputProcessor().keyUp(Input.Keys.BACK);
    }
}
