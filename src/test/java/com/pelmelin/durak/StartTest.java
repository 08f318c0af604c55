/*
 * Drives the app end to end against the test's game server held in `server`, the way a user would.
 * Each test runs the game, waits for screens, taps actors inside onRender blocks, and then checks
 * both what the stage shows and what the server received or stored. Some tests seed state before
 * the run, such as a stored account token or cleared server preferences, so that the splash screen
 * either ends at the start screen or leads straight to the menu. The helpers at the end find the
 * next activity started for a result, read the last auth token sent, enter a name for registration
 * and read screen fields by reflection.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.pelmelin.CardGameApp;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.leaderboard.SplashScreen;
import standin.Account;
import standin.GameServerStandIn.Received;

/** The start, registration and main menu, driven through the window the way a user does. */
public class StartTest extends GameHost {

    @Test
    public void firstStartShowsTheSplashThenTheStartScreen() throws Throwable {
        // a device that never connected: the server comes from servers.json
        Preferences servers = prefs("SERVERS");
        servers.remove("lastHost");
        servers.remove("lastPort");
        // The preferences are flushed before runGame, so the app reads them cleared when it
        // starts.
        servers.flush();
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            assertTrue(game().previousScreen instanceof SplashScreen);
            assertEquals(USER_STATUS.CONFIRMED, game().getConnection().userStatus);
            // "c" must be the very first command the server saw; an auth or registration sent
            // ahead of it would fail this index check.
            assertEquals("c", server.getReceivedCommands().get(0));
            // onRender evaluates the condition where the stage is updated and hands back its
            // result, so actors are not read from the test thread.
            assertTrue(onRender(() -> find("textFieldToEnterName").isVisible() && findText(text("Continue")) != null));
        });
    }

    @Test
    public void registeringReachesTheMenuAndTheServerHoldsTheAccount() throws Throwable {
        runGame(() -> {
            // register waits for the start screen, then taps the name field, types the name and
            // taps Continue, all in one onRender block.
            register("Vasya");
            awaitMenu();
            Account account = server.findAccountByName("Vasya");
            assertNotNull(account);
            // The connection's user id must match the server account's id, and the menu handler's
            // auth token must match the account's token; this shows the registration reply was
            // applied.
            assertEquals(account.getId(), game().getConnection().userId);
            assertEquals(account.getToken(), game().getMenuHandler().getAuthToken());
            assertNotNull(onRender(() -> findText("Vasya")));
        });
    }

    @Test
    public void anEmptyNameStaysOnTheStartScreen() throws Throwable {
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            // Both the empty and the all-spaces input must be handled the same way: the screen
            // stays put, the "Input name" toast appears and keyboard focus stays on the field.
            for (String name : new String[] {"", "   "}) {
                onRender(() -> {
                    tap(find("textFieldToEnterName"));
                    type(name);
                    tap(findText(text("Continue")));
                });
                assertSame(game().startScreen, onRender(() -> game().getScreen()));
                assertEquals(text("Input name"), ShadowToast.getTextOfLatestToast());
                assertSame(find("textFieldToEnterName"), onRender(() -> game().stage.getKeyboardFocus()));
            }
            // The pause gives a registration sent by mistake time to reach the server before its
            // absence is checked; without it, the check could pass only because the command had
            // not arrived yet.
            Thread.sleep(500);
            assertFalse(server.getReceivedCommands().contains("durak_google_register"));
        });
    }

    @Test
    public void menuItemsAndTabsOpenTheirScreens() throws Throwable {
        // storeToken saves an existing account's token before the game starts, so the start leads
        // to the menu without registration.
        storeToken(server.createAccount("Petya"));
        runGame(() -> {
            awaitMenu();
            // Each pair is a label and the name of the public CardGameApp field that holds the
            // screen it opens. A leading "#" marks a bottom bar button, found by
            // "bottomButtonImage" plus the rest of the label; for example, "#Opened" taps
            // "bottomButtonImageOpened".
            String[][] items = {{"Quick game", "tableScreen"}, {"Tour", "tourScreen"}, {"News", "newsAndRulesScreen"},
                    {"Friends", "friendsScreen"}, {"Assets", "wardrobeScreen"}, {"Leaderboard", "leadersScreen"},
                    {"Achievements", "ratingScreen"}, {"Settings", "settingsScreen"}, {"Rules", "newsAndRulesScreen"},
                    {"More games", "tableSelectScreen"}, {"#Opened", "openGamesScreen"}, {"#Private", "privateGamesScreen"},
                    {"#Create game", "createGameScreen"}};
            for (String[] item : items) {
                // getField finds public fields only, so each screen named here must stay a public
                // field of CardGameApp.
                Field field = CardGameApp.class.getField(item[1]);
                onRender(() -> tap(item[0].startsWith("#") ? find("bottomButtonImage" + item[0].substring(1)) : findText(text(item[0]))));
                // Two labels may lead to the same screen object; News and Rules both expect
                // newsAndRulesScreen.
                awaitScreen(item[0], () -> screen(field));
                onRender(() -> pressBack());
                awaitScreen("the menu after Back from " + item[0], () -> game().mainMenuScreen);
                // the balance panel (name, coins, points) is back whole, also after the table faded it out
                Actor panel = game().getAppController().getGameState();
                // The label is passed as the assertion message, so a failure names the item whose
                // Back left the panel missing, hidden or partly transparent.
                assertTrue(item[0], onRender(() -> panel.getStage() == game().stage && panel.isVisible() && panel.getColor().a == 1f));
            }
            // Quick game was opened earlier in the loop, so "quick_game" must have reached the
            // server; the wait uses the shared timeout.
            assertNotNull(server.waitForCommand("quick_game", TIMEOUT_MS));
            onRender(() -> tap(findText(text("Share"))));
            // The chooser intent is read from the application shadow's queue of started
            // activities.
            assertEquals(Intent.ACTION_CHOOSER, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        });
    }

    @Test
    public void moreGamesListsTheServersGamesInTheirOrderAndOpensTheStorePage() throws Throwable {
        storeToken(server.createAccount("Olya"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("More games"))));
            awaitScreen("more games", () -> game().tableSelectScreen);
            // servers.json holds Solitaire (sort 2) before Chess (sort 1)
            assertTrue(onRender(() -> {
                // The Chess label's parent is its row. Index 0 among the row's siblings means
                // Chess is listed first, and its icon is an actor named by the image URL on the
                // server's HTTP port.
                Group chess = findText("Chess").getParent();
                return chess.getParent().getChildren().indexOf(chess, true) == 0 && findText("Solitaire") != null
                        && chess.findActor("http://" + server.getHost() + ":" + server.getHttpPort() + "/static/games/1.png") != null;
            }));
            onRender(() -> tap(findText("Chess")));
            // The tap opens the game's store page through a market: URI built from its package id.
            assertEquals("market://details?id=com.example.chess",
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        });
    }

    @Test
    public void theLicenseLinksShowTheTermsPageAndBackReturnsToTheStartScreen() throws Throwable {
        runGame(() -> {
            // The menu handler is the activity itself, which holds the WebView the terms page
            // loads into.
            StartActivity activity = (StartActivity) game().getMenuHandler();
            for (String link : new String[] {"license agreement1", "license agreement2"}) {
                awaitScreen("the start screen", () -> game().startScreen);
                // The WebView from before the tap is kept, so the wait can tell a newly created
                // view apart; each link must create a new view, not reuse the one from the
                // previous round.
                WebView before = onRender(() -> activity.webView);
                onRender(() -> tap(findText(text(link))));
                awaitScreen("the terms page", () -> game().licenseScreen);
                // The last loaded URL must start with the English terms page on the server's HTTP
                // port, followed by a query string.
                await("the terms page loaded", () -> activity.webView != before && activity.webView != null
                        && String.valueOf(shadowOf(activity.webView).getLastLoadedUrl()).startsWith(
                        "http://" + server.getHost() + ":" + server.getHttpPort() + "/pages/en/tos.html?"));
                // the balance panel's "+" opens the coins shop, whose Back returns to the terms page
                onRender(() -> tap(find("addCoinsButton")));
                awaitScreen("the coins shop", () -> game().coinsShopScreen);
                onRender(() -> pressBack());
                awaitScreen("the terms page again", () -> game().licenseScreen);
                // Back from the terms page returns to the start screen, which both the next round
                // and the final wait expect.
                onRender(() -> pressBack());
            }
            awaitScreen("the start screen", () -> game().startScreen);
        });
    }

    @Test
    public void theBadgesShowWhatUuReports() throws Throwable {
        // The account is kept so its user fields can be changed on the server while the menu is
        // showing.
        Account account = storeToken(server.createAccount("Masha"));
        runGame(() -> {
            awaitMenu();
            // For a fresh account, the alert image and the news badge both start hidden.
            assertFalse(onRender(() -> find("alertImage").isVisible() || newsBadge().isVisible()));
            server.updateUser(account, "new_msg", "true");
            server.updateUser(account, "news", "true");
            // The achievements label must begin with the count the server reports; "5" gives a
            // label starting with "5/".
            server.updateUser(account, "achieves", "5");
            await("the badges", () -> find("alertImage").isVisible() && newsBadge().isVisible()
                    && game().mainMenuScreen.achievementsLabel.getText().toString().startsWith("5/"));
        });
    }

    @Test
    public void aSecondStartWithTheStoredTokenGoesStraightToTheMenu() throws Throwable {
        // The first run registers the account. The second run must log in with the token stored by
        // the first run rather than register again.
        runGame(() -> {
            register("Kolya");
            awaitMenu();
        });
        String token = server.findAccountByName("Kolya").getToken();
        runGame(() -> {
            awaitMenu();
            assertTrue(game().previousScreen instanceof SplashScreen);
            // lastAuth takes the token of the last "auth" command, which must equal the token the
            // server gave the registered account.
            assertEquals(token, lastAuth(server.getReceived()));
        });
    }

    @Test
    public void theStartScreenAvatarAsksForThePermissionAndGoesWithTheRegistration() throws Throwable {
        // The temporary file holds the picture the picker returns, and it is removed when the JVM
        // exits.
        File picture = File.createTempFile("avatar", ".png");
        picture.deleteOnExit();
        // A 300x200 all-blue PNG is not square. A square avatar at the server therefore shows the
        // app resized or cropped it, while its centre pixel must still be blue.
        Bitmap blue = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            blue.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            onRender(() -> tap(findText(text("Load avatar"))));
            // Android asks; Allow grants it and answers the request as the system's dialog does
            Intent request = awaitStarted(PackageManager.ACTION_REQUEST_PERMISSIONS);
            String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
            // The request must ask for READ_MEDIA_IMAGES alone, as a one-element array.
            assertArrayEquals(new String[] {Manifest.permission.READ_MEDIA_IMAGES}, names);
            onRender(() -> {
                // The permission is granted before the result is delivered, as the system dialog
                // does, so the app finds it held when it handles the answer.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {PackageManager.PERMISSION_GRANTED}));
            });
            // then the picker, whose picture is the activity's result
            Intent chooser = awaitStarted(Intent.ACTION_CHOOSER);
            // The picker's answer carries the picture file's URI as its data.
            onRender(() -> shadowOf(activity()).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture))));
            // The picked avatar must be applied before registration starts.
            await("the picked avatar", () -> game().getAppController().customAvatar);
            register("Lera");
            // The avatar reaches the server in its own "update_avatar" command after registration.
            assertNotNull(server.waitForCommand("update_avatar", TIMEOUT_MS));
            byte[] avatar = server.findAccountByName("Lera").getAvatar();
            Bitmap sent = BitmapFactory.decodeByteArray(avatar, 0, avatar.length);
            // Equal width and height, together with a blue channel above 200 at the centre, show
            // that the sent avatar is square and still the blue picture.
            assertEquals(sent.getWidth(), sent.getHeight());
            assertTrue(Color.blue(sent.getPixel(sent.getWidth() / 2, sent.getHeight() / 2)) > 200);
        });
    }

    private StartActivity activity() {
        return (StartActivity) game().getMenuHandler();
    }

    /** The next activity the app started for a result with this action (the ones before it passed over). */
    private Intent awaitStarted(String action) throws Exception {
        // await calls the lambda repeatedly. The match is kept in an AtomicReference because a
        // lambda cannot assign a local variable, and the stored value also stops later calls from
        // draining the queue further.
        AtomicReference<Intent> found = new AtomicReference<>();
        await(action, () -> {
            ShadowActivity.IntentForResult started;
            // Each pass pops intents started for a result until one has the action. Intents with
            // other actions are consumed along the way, and once a match is found the loop stops
            // so later ones stay queued.
            while (found.get() == null && (started = shadowOf(activity()).getNextStartedActivityForResult()) != null) {
                if (action.equals(started.intent.getAction())) {
                    found.set(started.intent);
                }
            }
            return found.get() != null;
        });
        return found.get();
    }

    /**
     * Scans every received command in order, so a later auth replaces an earlier one. The result
     * is null if no auth was sent, and optString gives "" if the token parameter is absent.
     */
    private static String lastAuth(List<Received> received) {
        String token = null;
        for (Received r : received) {
            if (r.cmd.equals("auth")) {
                token = r.params.optString("token");
            }
        }
        return token;
    }

    private void register(String name) throws Exception {
        awaitScreen("the start screen", () -> game().startScreen);
        onRender(() -> {
            tap(find("textFieldToEnterName"));
            type(name);
            tap(findText(text("Continue")));
        });
    }

    /** The news badge is the last thing the menu adds to the News item. */
    private Actor newsBadge() {
        // peek returns the group's last child; another child added after the badge would make this
        // read the wrong actor.
        return ((Group) find("newsButton")).getChildren().peek();
    }

    private Screen screen(Field field) {
        try {
            // An access failure is turned into an AssertionError, so the test fails with the cause
            // attached.
            return (Screen) field.get(game());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
