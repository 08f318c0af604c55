/*
 * Drives the app from its start activity against a GameServerStandIn and checks two sides of each
 * platform job: what the server received (waitForCommand, getReceivedCommands, sessions) and what
 * Android shows (notifications, alert dialogs, toasts, started activities and services). Pushes
 * are not sent over the network; push and deliver broadcast the GCM intents and run
 * GCMIntentService directly. Some tests run the game twice, keeping a notification's saved intent
 * from the first run and starting the second run with it, as a tap would. The lastDialog field
 * makes each awaitDialog call return only a dialog newer than the one before, so the tests that
 * show several dialogs in a row must take them in order. Reads that touch the game or Android
 * objects go through onRender, and waits go through await with a label and a condition.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.List;

import standin.Account;
import standin.GameServerStandIn;
import standin.GameServerStandIn.Received;
import standin.PlatformCommands;

/**
 * The platform jobs: push notifications and what their tap opens, sign-in, the connection and the server's own
 * messages, the language and the phone's share/mail/clipboard, driven from the program's start.
 */
public class PlatformTest extends GameHost {

    @Test
    public void aMessageNotificationsTapOpensTheChatWithItsSender() throws Throwable {
        storeToken(server.createAccount("Lena"));
        Account sender = server.createAccount("Olga");
        // A one-cell array lets the first run's lambda hand the tapped intent out to the second
        // run, since a lambda can only capture effectively final locals.
        Intent[] tap = new Intent[1];
        runGame(() -> {
            awaitMenu();
            // The extras after the alert text go in as name/value pairs; from_id carries the
            // sender's account id as a string, which the second run checks against
            // get_conversation.
            onRender(() -> push("user_msg", "Olga: hi", "from_id", String.valueOf(sender.getId()), "from_name", "Olga"));
            // get(0) assumes this push posted the only notification so far in this run.
            Notification notification = onRender(() -> shadowOf(notifications()).getAllNotifications().get(0));
            assertEquals("Olga: hi", notification.extras.getString(Notification.EXTRA_TEXT));
            assertNotNull(notifications().getNotificationChannel(notification.getChannelId()));
            PendingIntent pending = notification.contentIntent;
            // The mask keeps only the FLAG_IMMUTABLE bit, so any nonzero result means the flag was
            // set among whatever other flags the intent has.
            assertTrue((shadowOf(pending).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);
            // The saved intent is what Android would fire on a tap; it must target StartActivity
            // so the app starts again rather than some other component.
            tap[0] = shadowOf(pending).getSavedIntent();
            assertEquals(StartActivity.class.getName(), tap[0].getComponent().getClassName());
        });
        // the tap starts the activity again: the game opens the chat with the sender once logged in
        runGame(tap[0], () -> {
            awaitScreen("the chat", () -> game().chatScreen);
            // get_conversation is the request for the chat history, and its id must be the
            // sender's account id carried in from_id.
            Received conversation = server.waitForCommand("get_conversation", TIMEOUT_MS);
            assertEquals(sender.getId(), conversation.params.optLong("id"));
        });
    }

    @Test
    public void aNotifyIdStartJoinsTheGameItNames() throws Throwable {
        storeToken(server.createAccount("Dima"));
        // A start intent built as a notification would build it: the game id, password and server
        // key come in as extras and the game should join that table once logged in.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra("NOTIFY_ID", 11011).putExtra("GAMEID", 77L).putExtra("PASSWORD", "pw")
                .putExtra("SERVER", server.getServerKey());
        runGame(intent, () -> {
            Received join = server.waitForCommand("join", TIMEOUT_MS);
            assertNotNull(join);
            // optLong gives 0 for a missing id, so a join without an id fails here rather than
            // throwing.
            assertEquals(77, join.params.optLong("id"));
            assertEquals("pw", join.params.optString("password"));
            // The table screen must also hold 77, so the join reached the screen and not only the
            // socket.
            assertEquals(77, onRender(() -> game().tableScreen.gameId).longValue());
        });
    }

    @Test
    public void pushesOfAFriendRequestAndAPresentPin() throws Throwable {
        Account account = storeToken(server.createAccount("Sasha"));
        // The PIN is issued before the run; the push later carries it and present_confirm must
        // send back the same string.
        String pin = PlatformCommands.of(server).issuePin(account);
        Intent[] tap = new Intent[1];
        runGame(() -> {
            awaitMenu();
            // no push token yet: the login asked Google's push service for one
            Intent register = onRender(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
            assertEquals("563294647461", register.getStringExtra("sender"));
            // present_pin: no notification, the PIN goes back to the server with the verify code
            onRender(() -> push("present_pin", "", "pin", pin));
            Received confirm = server.waitForCommand("present_confirm", TIMEOUT_MS);
            assertEquals(pin, confirm.params.optString("pin"));
            // Checked after present_confirm arrived, so the push was fully handled and still
            // posted nothing.
            assertTrue(onRender(() -> shadowOf(notifications()).getAllNotifications().isEmpty()));
            // the device registered for pushes: its token goes to the server, which takes it
            onRender(() -> deliver(new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-7")));
            Received token = server.waitForCommand("token", TIMEOUT_MS);
            assertEquals("reg-7", token.params.optString("uid"));
            assertEquals("reg-7", account.getPushToken());
            // gcmRegistered is set on the client side once the token is taken; the friendship push
            // is sent only after that.
            await("the token taken", () -> game().getConnection().gcmRegistered);
            onRender(() -> push("friendship_request", "Olga wants to be friends"));
            // The friendship push must be the only notification, since present_pin posted none;
            // its saved intent becomes the second run's start intent.
            tap[0] = onRender(() -> shadowOf(shadowOf(notifications()).getAllNotifications().get(0).contentIntent).getSavedIntent());
        });
        runGame(tap[0], () -> awaitScreen("the friends list", () -> game().friendsScreen));
    }

    @Test
    public void aDroppedConnectionReconnectsToTheStandIn() throws Throwable {
        Account account = storeToken(server.createAccount("Ira"));
        // servers.json reconnect_interval: the watchdog's delay
        server.setReconnectInterval(2500);
        runGame(() -> {
            awaitMenu();
            // The current session is kept before the drop; a later session is told apart from it
            // by a larger id.
            GameServerStandIn.Session first = server.getSessions().get(0);
            PlatformCommands.of(server).dropConnections();
            // the watchdog (servers.json reconnect_interval) connects again and logs in with the saved token
            await("a new login", () -> loggedIn(account) != null && loggedIn(account).getId() > first.getId()
                    && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
            List<String> commands = loggedIn(account).getCommands();
            // The new session must open with the same handshake OtherPlayer.connect sends by hand:
            // "c" first, then "auth".
            assertEquals("c", commands.get(0));
            assertEquals("auth", commands.get(1));
            awaitMenu();
        });
    }

    @Test
    public void anAvatarThatCannotBeFetchedDoesNotHoldUpTheNext() throws Throwable {
        Account account = storeToken(server.createAccount("Zoya"));
        String reachable = server.getServersJson().getJSONObject("user").getJSONObject(server.getServerKey())
                .getJSONObject("image").getString("en");
        runGame(() -> {
            awaitMenu();
            // nothing listens there: the fetch fails
            server.updateUser(account, "avatar", "http://127.0.0.1:1/avatar.jpg");
            // Half a second gives the failed fetch time to run before the avatar changes again.
            Thread.sleep(500);
            // an answer that is no picture: it cannot be decoded, is asked for again, but not again and again
            server.updateUser(account, "avatar", "http://" + server.getHost() + ":" + server.getHttpPort() + "/static/test.txt");
            await("the answer that is no picture", () -> server.getHttpRequests().contains("/static/test.txt"));
            Thread.sleep(500);
            server.updateUser(account, "avatar", reachable);
            await("the avatar fetched", () -> game().getAvatarCache().hasAvatar(reachable, true));
            // The count of requests for the text file is taken only after the good avatar arrived,
            // so the next line shows whether retries go on.
            long asked = server.getHttpRequests().stream().filter("/static/test.txt"::equals).count();
            Thread.sleep(1000);
            // After a further second the count must be unchanged, so the undecodable answer is not
            // fetched again and again.
            assertEquals(asked, server.getHttpRequests().stream().filter("/static/test.txt"::equals).count());
        });
    }

    @Test
    public void errCodesAreShownAsTheOlderClientShowedThem() throws Throwable {
        // Each err code is sent to this account's connection while the menu shows, and the three
        // codes cover three different ways of reacting.
        Account account = storeToken(server.createAccount("Gleb"));
        runGame(() -> {
            awaitMenu();
            // a code with a dialog of its own
            PlatformCommands.of(server).send(account, "err", new JSONObject().put("code", "no_coins"));
            // no_coins must produce an alert dialog with the translated text, not a toast.
            assertEquals(text("Not enough coins"), awaitDialog().getMessage());
            // any other code: a toast of its text
            PlatformCommands.of(server).send(account, "err", new JSONObject().put("code", "some_refusal"));
            // For an unknown code the toast shows text("some_refusal"), the code looked up as a
            // text key.
            await("the toast", () -> text("some_refusal").equals(ShadowToast.getTextOfLatestToast()));
            // the saved token belongs to no account: sign in again from the start screen
            PlatformCommands.of(server).send(account, "err", new JSONObject().put("code", "user_not_found"));
            // user_not_found drops the saved login and goes back to the start screen.
            awaitScreen("the start screen", () -> game().startScreen);
        });
    }

    @Test
    public void theLanguageChoiceIsStoredAndApplied() throws Throwable {
        storeToken(server.createAccount("Yana"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("Settings"))));
            awaitScreen("the settings", () -> game().settingsScreen);
            // The icon has no name findText or find could use, so the screen's private field is
            // read by reflection.
            onRender(() -> tap(field(game().settingsScreen, "infoIcon"))); // the language icon, top right
            ListView languages = onRender(() -> {
                // getLatestDialog can still be null before the language dialog shows, so null is
                // passed on and the assertion below fails.
                Dialog dialog = ShadowDialog.getLatestDialog();
                return dialog == null ? null : (ListView) dialog.findViewById(R.id.listView1);
            });
            assertNotNull(languages);
            // The list must hold exactly nine languages; item 1 is then the one the next line
            // picks.
            assertEquals(9, languages.getAdapter().getCount());
            onRender(() -> shadowOf(languages).performItemClick(1)); // Русский
            // Both the language code and a shown Russian text must change, so the texts were
            // loaded and the screen redrawn.
            await("Russian texts", () -> "ru".equals(game().getTexts().getLanguageCode())
                    && findText("Звук включён") != null);
            // The choice is stored under "language" in the PELMELIN preferences, which the second
            // run reads back.
            assertEquals("ru", prefs("PELMELIN").getString("language"));
        });
        // the next start keeps it
        runGame(() -> {
            awaitMenu();
            // The second run starts with no setting changed, so Russian here can only come from
            // the stored preference.
            assertEquals("ru", game().getTexts().getLanguageCode());
            assertNotNull(onRender(() -> findText("Настройки")));
        });
    }

    @Test
    public void withoutAGoogleAccountTheStartScreenAsksToAuthorizeOrQuit() throws Throwable {
        // No saved token here, so the game stays on the start screen and starts the Google
        // sign-in.
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            StartActivity activity = (StartActivity) game().getMenuHandler();
            Intent signIn = awaitSignInIntent(activity);
            // the sign-in comes back without an account
            onRender(() -> shadowOf(activity).receiveResult(signIn, android.app.Activity.RESULT_CANCELED, null));
            ShadowAlertDialog dialog = awaitDialog();
            assertEquals(text("Canceling auth"), dialog.getMessage());
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            // Authorize: the account chooser again
            assertNotNull(awaitSignInIntent(activity));
            // After Authorize the game is still on the start screen, waiting for the new sign-in.
            assertEquals(game().startScreen, onRender(() -> game().getScreen()));
        });
    }

    @Test
    public void serverMessagesShowWhatTheyCarry() throws Throwable {
        Account account = storeToken(server.createAccount("Roma"));
        PlatformCommands platform = PlatformCommands.of(server);
        runGame(() -> {
            awaitMenu();
            // no Play services here: the integrity token cannot be made, so none is sent
            platform.requestIntegrity();
            // The alert text comes in several languages and the dialog shows the English one.
            platform.send(account, "alert", new JSONObject().put("text", new JSONObject().put("en", "Maintenance at 3").put("ru", "Работы в 3")));
            assertEquals("Maintenance at 3", awaitDialog().getMessage());
            platform.send(account, "message", new JSONObject().put("text", "Hello from the server").put("link", "http://127.0.0.1/news"));
            assertEquals("Hello from the server", awaitDialog().getMessage());
            // OK opens the link, and the game goes on
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            // getNextStartedActivity takes the activity OK started, which must be a view of the
            // message's link.
            Intent link = onRender(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals("http://127.0.0.1/news", link.getDataString());
            platform.send(account, "day_bonus", new JSONObject().put("coins", 1500));
            // 1500 coins are shown grouped with a space, "1 500", after the translated label and a
            // colon.
            assertEquals(text("Daily bonus") + ": 1 500", awaitDialog().getMessage());
            platform.send(account, "lag", new JSONObject().put("a", 3).put("b", 5).put("c", 7));
            // lagC is awaited because the values are stored after the message is handled; lagA is
            // then checked once.
            await("the lag values", () -> prefs("PELMELIN").getInteger("lagC") == 7);
            assertEquals(3, prefs("PELMELIN").getInteger("lagA"));
            platform.send(account, "give_achieve", new JSONObject().put("name", new JSONObject().put("en", "First win")));
            // Both the achievement count and the toast are awaited together, as each changes on
            // handling the message.
            await("the achievement", () -> game().getConnection().userAchievementCount == 1
                    && (text("New achievement") + " First win").equals(ShadowToast.getTextOfLatestToast()));
            platform.send(account, "functional_is_unavailable", new JSONObject());
            await("the toast", () -> text("Function is unavailable").equals(ShadowToast.getTextOfLatestToast()));
            platform.send(account, "free", new JSONObject().put("points", 40).put("count", 2).put("tl", 600));
            // The free credits message sets points to 40 and the count of free credits to 2; tl is
            // sent but not checked.
            await("the free credits", () -> game().getConnection().points == 40 && game().getConnection().freeCredits == 2);
            platform.send(account, "give_tour_reward", new JSONObject().put("place", "gold").put("coins", 500));
            assertEquals(text("Tour reward") + " " + text("gold") + ": 500", awaitDialog().getMessage());
            // A gold tour reward also adds one to the count of gold places.
            assertEquals(1, game().getConnection().tourGold);
            platform.send(account, "ad_nets", new JSONObject().put("admob", true).put("unity", false));
            // With admob true and unity false the game ends with the premium flag set and the ads
            // flag cleared.
            await("the ad networks", () -> game().isPremiumFlag() && !game().isAdsFlag());
            platform.send(account, "screen_change", new JSONObject().put("screen", "friends"));
            awaitScreen("the friends list", () -> game().friendsScreen);
            // Checked last, after all other messages, so no late integrity token slipped through.
            assertTrue(platform.getIntegrityTokens().isEmpty());
            assertEquals(0, count(server.getReceivedCommands(), "play_integrity"));
        });
    }

    @Test
    public void anInviteToGameIsConfirmedThenJoined() throws Throwable {
        Account account = storeToken(server.createAccount("Tolya"));
        PlatformCommands platform = PlatformCommands.of(server);
        runGame(() -> {
            awaitMenu();
            // The same invite object is sent twice, first to be declined and then to be accepted.
            JSONObject invite = new JSONObject().put("server", server.getServerKey()).put("game_id", 55)
                    .put("password", "secret").put("alert", "Olga invites you");
            // declined: nothing happens
            platform.send(account, "invite_to_game", invite);
            assertEquals("Olga invites you", awaitDialog().getMessage());
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
            // The pause gives a wrongly handled decline time to change screens or send a join
            // before the screen is checked.
            Thread.sleep(300);
            assertEquals(game().mainMenuScreen, onRender(() -> game().getScreen()));
            // accepted: the game on this server is joined
            platform.send(account, "invite_to_game", invite);
            awaitDialog();
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
            Received join = server.waitForCommand("join", TIMEOUT_MS);
            assertEquals(55, join.params.optLong("id"));
            assertEquals("secret", join.params.optString("password"));
            // Exactly one join in all: the declined invite must have sent none.
            assertEquals(1, count(server.getReceivedCommands(), "join"));
        });
    }

    @Test
    public void migrateMovesTheConnectionToTheOtherServer() throws Throwable {
        Account account = storeToken(server.createAccount("Vera"));
        GameServerStandIn other = new GameServerStandIn();
        other.start();
        try {
            runGame(() -> {
                awaitMenu();
                PlatformCommands.of(server).migrate(other);
                // The client must log in on the other server with the same saved token.
                Received auth = other.waitForCommand("auth", TIMEOUT_MS);
                assertEquals(account.getToken(), auth.params.optString("token"));
                awaitMenu();
                // lastPort in the SERVERS preferences follows the move, so the next start connects
                // to the new server.
                assertEquals(other.getPort(), prefs("SERVERS").getInteger("lastPort"));
                // migrate_info: the notice of a coming move
                PlatformCommands.of(other).send(account, "migrate_info", new JSONObject().put("text", new JSONObject().put("en", "Moving soon")));
                assertEquals("Moving soon", awaitDialog().getMessage());
                // change_server: on to the server servers.json names (the first stand-in's key)
                // counted from here: at the start, the splash and the servers.json reply may both connect
                int logins = count(server.getReceivedCommands(), "auth");
                PlatformCommands.of(other).send(account, "change_server", new JSONObject().put("server", server.getServerKey()));
                // The count must grow by exactly one from the value taken before change_server,
                // and the client must be AUTORIZED again.
                await("the login there", () -> count(server.getReceivedCommands(), "auth") == logins + 1
                        && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
                assertEquals(server.getPort(), prefs("SERVERS").getInteger("lastPort"));
            });
        } finally {
            other.stop();
        }
    }

    @Test
    public void aNetworkChangeOnTheStartScreenConnectsAgain() throws Throwable {
        // the watchdog would take a minute: what connects again here is the network change
        server.setReconnectInterval(60000);
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            // With no saved token the connection only gets to CONFIRMED; that is awaited so the
            // drop hits a working connection.
            await("the connection", () -> game().getConnection().userStatus == USER_STATUS.CONFIRMED);
            int first = server.getSessions().get(0).getId();
            PlatformCommands.of(server).dropConnections();
            await("the drop", () -> !game().getConnection().isConnected());
            // The connectivity broadcast is what makes the app connect again, well before the
            // one-minute watchdog.
            onRender(() -> RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
            // The newest session must be newer than the dropped one and must have sent "c", the
            // first command of a connection.
            await("a new connection", () -> !server.getSessions().isEmpty() && server.getSessions().get(0).getId() > first
                    && server.getSessions().get(0).getCommands().contains("c"));
        });
    }

    @Test
    public void aGoogleSignInsSpinnerClosesWhenTheServerAnswers() throws Throwable {
        // The Google sign-in stub is told to return this id token for the next sign-in.
        GoogleSignIn.signInNextAs("google-5");
        runGame(() -> {
            awaitScreen("the start screen", () -> game().startScreen);
            StartActivity activity = (StartActivity) game().getMenuHandler();
            Intent signIn = awaitSignInIntent(activity);
            onRender(() -> shadowOf(activity).receiveResult(signIn, android.app.Activity.RESULT_OK, null));
            // The id token from the sign-in goes to the server as id_token of durak_google_auth.
            assertEquals("google-5", server.waitForCommand("durak_google_auth", TIMEOUT_MS).params.optString("id_token"));
            // a new Google account: the start screen asks for its name, without the "Authorization" spinner
            await("the spinner closed", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                    && !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(game().startScreen, onRender(() -> game().getScreen()));
        });
    }

    @Test
    public void theAccountCardInSettingsShowsTheNewName() throws Throwable {
        Account account = storeToken(server.createAccount("Anna"));
        // Everything written to System.err during the run is copied into this buffer and checked
        // after the run.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream err = System.err;
        // what the game prints goes on to the console, and into the log
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                err.write(b);
                // Each byte goes both to the old stream and to the buffer, so console output is
                // kept while the log grows.
                log.write(b);
            }
        }, true));
        try {
            runGame(() -> {
                awaitMenu();
                onRender(() -> tap(findText(text("Settings"))));
                awaitScreen("the settings", () -> game().settingsScreen);
                String rid = String.valueOf(account.getId());
                // The card is found by the account id as the actor name, and the old name must
                // show inside that group.
                await("the account card", () -> find(rid) != null && findText((Group) find(rid), "Anna") != null);
                onRender(() -> {
                    game().settingsScreen.nameField.setText("Boris");
                    // submitName sends the text set in the field just before; the card must then
                    // show the new name.
                    game().settingsScreen.submitName();
                });
                await("the new name on the card", () -> find(rid) != null && findText((Group) find(rid), "Boris") != null);
            });
        } finally {
            // Restored in finally so later tests do not write into this test's buffer.
            System.setErr(err);
        }
        // the card asks for no frame or achievement picture the account does not have
        assertFalse(log.toString().contains("achieves_and_assets/frame.png"));
    }

    @Test
    public void shareAndSupportMailOpenThePhonesApps() throws Throwable {
        Account account = storeToken(server.createAccount("Nina"));
        // The share URL is read from the servers.json share entry for Android in English, and must
        // end the shared text.
        String shareUrl = server.getServersJson().getJSONObject("share").getJSONObject("android").getString("en");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("Share"))));
            // The app starts a chooser; the intent actually shared is the one wrapped in its
            // EXTRA_INTENT.
            Intent share = awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, share.getAction());
            // The shared text is the translated share text, a newline, then the URL.
            assertEquals(text("Share text") + "\n" + shareUrl, share.getStringExtra(Intent.EXTRA_TEXT));
            onRender(() -> tap(findText(text("Rules"))));
            awaitScreen("the rules", () -> game().newsAndRulesScreen);
            onRender(() -> tap(find("emailLabel")));
            Intent mail = awaitStarted().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("message/rfc822", mail.getType());
            // The mail subject carries the account id, so support can tell which account wrote.
            assertEquals("DurakOnline android " + account.getId(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        });
    }

    // ---- helpers

    /** A push as GCM sends it: type, text ("alert") and more extras in pairs (render thread). */
    private static void push(String type, String alert, String... extras) {
        // The intent uses GCM's RECEIVE action, with the push type and alert text as extras.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", type).putExtra("alert", alert);
        // Extras must come in pairs, name then value; the loop steps by two and reads extras[i +
        // 1].
        for (int i = 0; i < extras.length; i += 2) {
            push.putExtra(extras[i], extras[i + 1]);
        }
        deliver(push);
    }

    /** A GCM broadcast to the app's receiver; the service it starts runs as Android runs it (render thread). */
    private static void deliver(Intent broadcast) {
        RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
        // Idling the main looper runs the app's broadcast receiver, which starts the GCM service.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started;
        // Started services are taken off in order until one with an explicit component; the
        // login's REGISTER request has none and is skipped.
        do { // past the login's REGISTER request, unanswered here
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (started.getComponent() == null);
        assertEquals(GCMIntentService.class.getName(), started.getComponent().getClassName());
        // The service is built and its intent handled right here, so whatever it posts or sends
        // exists when deliver returns.
        Robolectric.buildIntentService(GCMIntentService.class, started).create().handleIntent();
    }

    /** A field the screen keeps to itself (the language icon has no name to find it by). */
    private static Actor field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (Actor) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test instead of handing back null.
            throw new AssertionError(e);
        }
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The connection logged in as that account, or null. */
    private GameServerStandIn.Session loggedIn(Account account) {
        for (GameServerStandIn.Session s : server.getSessions()) {
            // Compared by identity: the session must hold the very Account object the test created
            // on the server.
            if (s.getAccount() == account) {
                return s;
            }
        }
        return null;
    }

    /** The next activity the app started (a chooser), once it did. */
    private Intent awaitStarted() throws Exception {
        Intent[] started = new Intent[1];
        // The assignment inside the condition keeps the activity that was taken off, since
        // getNextStartedActivity removes it.
        await("a started activity", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Only a chooser is accepted; the caller reads the real intent out of its extras.
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        return started[0];
    }

    /** The next Google sign-in the activity started for its result. */
    private Intent awaitSignInIntent(StartActivity activity) throws Exception {
        Intent[] started = new Intent[1];
        await("the Google sign-in", () -> {
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            // Each call takes one request off the list; one with another request code is dropped
            // and the wait goes on.
            if (next != null && next.requestCode == 9003) {
                started[0] = next.intent;
            }
            return started[0] != null;
        });
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", started[0].getAction());
        return started[0];
    }

    /**
     * Counts exact matches of a command name in a list of names, as server.getReceivedCommands
     * returns.
     */
    private static int count(List<String> list, String item) {
        int n = 0;
        for (String s : list) {
            if (s.equals(item)) {
                n++;
            }
        }
        return n;
    }

    /** The dialog awaitDialog last returned. */
    private AlertDialog lastDialog;

    /** A new alert dialog once it shows (the platform builds it on the Android main thread). */
    private ShadowAlertDialog awaitDialog() throws Exception {
        // A dialog counts only if it differs from the one returned last and is showing, so a
        // dialog from an earlier step is never returned twice.
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != lastDialog
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The dialog is kept so the next awaitDialog waits for a newer one.
        lastDialog = onRender(() -> ShadowAlertDialog.getLatestAlertDialog());
        return shadowOf(lastDialog);
    }
}
