/*
 * Tests of the lobby that start the game logged in with a stored account token, drive the screens
 * with taps, Back presses and raw mouse events, and check both the commands the server receives
 * and the screens and settings that result. Each test body runs inside runGame. Stage work is
 * wrapped in onRender, which runs it in a render frame and returns its value. The waits (await,
 * awaitScreen, waitForCommand) poll until their condition holds or the timeout ends. The helpers
 * at the end find actors in the stage tree by atlas region name, and find the PIN pad and the bet
 * slider among the stage root's direct children. They also call the backend's GLFW callbacks
 * through reflection, so Gdx.input's pointer moves as it would with a real mouse.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.betting.BackgroundPanel;
import app.betting.BetRangeSlider;
import app.settings.GameSettings;
import standin.Account;
import standin.GameServerStandIn;
import standin.GameServerStandIn.Received;
import standin.PlatformCommands;
import standin.TableCommands;

/**
 * The lobby, driven through the window the way a user does: finding an open game, the search
 * filters, joining a private game with its PIN, creating a game, switching the server.
 */
public class LobbyTest extends GameHost {

    @Test
    public void anOpenGameIsFoundAndJoined() throws Throwable {
        // The token is stored so the game logs in as this account at start. The points are raised
        // to 1000 because a new account's 10 credits cannot cover the bet of 100 joined below (see
        // aBetOverTheCreditsOffersTheShop).
        server.updateUser(storeToken(server.createAccount("Misha")), "points", "1000");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        // The game is created before the app starts, so it is already open when the first lookup
        // runs. The returned id is also the name of the game's row, which is why find("" + first)
        // locates it.
        long first = olga.create("{\"bet\":100,\"players\":3,\"deck\":36,\"sw\":false,\"nb\":true,\"ch\":false,\"fast\":false}");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageOpened")));
            awaitScreen("the open games", () -> game().openGamesScreen);
            // The first lookup carries the default filters: non-private games only, and every
            // player count from 2 to 6.
            JSONObject lookup = server.waitForCommand("lookup_start", TIMEOUT_MS).params;
            assertEquals("open", lookup.getString("status"));
            assertEquals("[false]", lookup.getJSONArray("pr").toString());
            assertEquals("[2,3,4,5,6]", lookup.getJSONArray("players").toString());
            await("the row of Olga's game", () -> find("" + first) != null);

            // a game created while the list is shown comes in as "g", one that fills up leaves it ("gd")
            OtherPlayer petr = new OtherPlayer(server, "Petr");
            // A two-seat game: its creator takes one seat, so a single join fills it.
            long second = petr.create("{\"bet\":250,\"players\":2,\"deck\":24,\"sw\":true,\"nb\":true,\"ch\":false,\"fast\":false}");
            await("the row of Petr's game", () -> find("" + second) != null);
            OtherPlayer ivan = new OtherPlayer(server, "Ivan");
            ivan.send("join", "{\"id\":" + second + "}");
            await("Petr's full game to leave the list", () -> find("" + second) == null);

            onRender(() -> pressBack());
            awaitScreen("the menu after Back", () -> game().mainMenuScreen);
            // Leaving the list by Back must stop the lookup on the server.
            assertNotNull(server.waitForCommand("lookup_stop", TIMEOUT_MS));

            onRender(() -> tap(find("bottomButtonImageOpened")));
            await("the row of Olga's game again", () -> find("" + first) != null);
            onRender(() -> tap(find("" + first)));
            // The count 2 waits for the second "join" the server receives, because the first was
            // the third player's join of the two-seat game.
            Received join = server.waitForCommand("join", 2, TIMEOUT_MS);
            assertEquals(first, join.params.getLong("id"));
            // A public game is joined with no password key at all, not with an empty one.
            assertFalse(join.params.has("password"));
            awaitScreen("the table", () -> game().tableScreen);
            // The creator plus this user: 2 of the 3 seats.
            assertEquals(2, table(first).getSeated());
            // leaving the list stopped the lookup
            assertNotNull(server.waitForCommand("lookup_stop", 2, TIMEOUT_MS));
        });
        olga.close();
    }

    @Test
    public void theChosenFiltersAreStoredAndSentWithTheNextLookup() throws Throwable {
        storeToken(server.createAccount("Lena"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageOpened")));
            awaitScreen("the open games", () -> game().openGamesScreen);
            // the filter bar at the top opens the filters
            onRender(() -> tap(find("vPImage")));
            awaitScreen("the filters", () -> game().gameTableScreen);
            // the server's bets came ("gb" -> "bets") and the range slider's scale runs over them
            assertNotNull(server.waitForCommand("gb", TIMEOUT_MS));
            // The "10K" label can only appear once the bets from "gb" have been applied, because
            // the scale's top is the server's highest bet, 10000.
            await("the bet scale up to 10K", () -> findText("10K") != null);

            // Each tap switches one filter group off or on. The six asserts below read the stored
            // result of each tap, in the same order as the icons.
            for (String icon : new String[] {"find_game_players_2_", "find_game_cards_52_", "find_game_variant_perevodnoi",
                    "find_game_podkidivaiyt_vse", "find_game_speed_fast", "find_game_nichya_on"}) {
                onRender(() -> tap(icon(icon)));
            }
            GameSettings settings = settings();
            assertFalse(settings.getTwoPlayers());
            assertFalse(settings.getDeck52());
            assertFalse(settings.getShowTimer());
            assertFalse(settings.getShowAnimations());
            assertTrue(settings.getSmartFlip());
            assertFalse(settings.getDealOn());
            // stored at once: the saved values say the same
            assertFalse(onRender(() -> game().getAppController().getPreferences().getBoolean("pl2", true)));

            // the bet range: the right handle dragged to the end of the scale takes the highest bet,
            // the left one dragged after it stops at a tenth of that
            onRender(() -> drag(handle(false), WIDTH - 1));
            await("the right bet", () -> settings().getBetRight() == 10000);
            // The left handle is dragged to the same end, but the slider keeps it below the right
            // one, at 10000 / 10 = 1000.
            onRender(() -> drag(handle(true), WIDTH - 1));
            await("the left bet", () -> settings().getBetLeft() == 1000);

            onRender(() -> pressBack());
            awaitScreen("the open games again", () -> game().openGamesScreen);
            // The second "lookup_start", sent when Back returns to the list: it must carry the
            // filters chosen above.
            JSONObject lookup = server.waitForCommand("lookup_start", 2, TIMEOUT_MS).params;
            // Players 2 was switched off, so it is missing; deck 52 likewise. Where both values
            // are allowed, as for "fast", both appear.
            assertEquals("[3,4,5,6]", lookup.getJSONArray("players").toString());
            assertEquals("[24,36]", lookup.getJSONArray("deck").toString());
            assertEquals("[false]", lookup.getJSONArray("sw").toString());
            assertEquals("[true]", lookup.getJSONArray("nb").toString());
            assertEquals("[false,true]", lookup.getJSONArray("fast").toString());
            assertEquals("[false]", lookup.getJSONArray("dr").toString());
            // The bet bounds come straight from the two handles: 1000 and 10000.
            assertEquals(1000, lookup.getLong("betMin"));
            assertEquals(10000, lookup.getLong("betMax"));
            // The list's header shows the range in the K form used by the scale.
            assertNotNull(onRender(() -> findText("1K - 10K")));
        });
    }

    @Test
    public void theFiltersRefuseWhatWouldFindNoGame() throws Throwable {
        storeToken(server.createAccount("Gleb"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageOpened")));
            awaitScreen("the open games", () -> game().openGamesScreen);
            onRender(() -> tap(find("vPImage")));
            awaitScreen("the filters", () -> game().gameTableScreen);

            // the last deck of the group stays on and shakes
            onRender(() -> tap(icon("find_game_cards_24_")));
            onRender(() -> tap(icon("find_game_cards_36_")));
            assertRefused("find_game_cards_52_", () -> settings().getDeck52());

            // 24 cards alone with only 5 or 6 players
            for (String players : new String[] {"2", "3", "4"}) {
                onRender(() -> tap(icon("find_game_players_" + players + "_")));
            }
            // Deck 24 may come back on while 52 is still on. But 52 is then refused, since it
            // would leave 24 alone with 5 or 6 players.
            onRender(() -> tap(icon("find_game_cards_24_")));
            assertTrue(settings().getDeck24() && settings().getDeck52());
            assertRefused("find_game_cards_52_", () -> settings().getDeck52());
            // 36 on, then 52 off, leaves 24 and 36. Now 36 is refused, because dropping it would
            // leave 24 alone.
            onRender(() -> tap(icon("find_game_cards_36_")));
            onRender(() -> tap(icon("find_game_cards_52_")));
            assertFalse(settings().getDeck52());
            assertRefused("find_game_cards_36_", () -> settings().getDeck36());

            // "All" without "Neighbours" with only 2 or 3 players
            for (String players : new String[] {"2", "3", "5", "6"}) {
                onRender(() -> tap(icon("find_game_players_" + players + "_")));
            }
            assertTrue(settings().getTwoPlayers() && settings().getThreePlayers());
            assertFalse(settings().getFivePlayers() || settings().getSixPlayers());
            assertRefused("find_game_podkidivaiyt_krainie", () -> settings().getShowTips());
        });
    }

    @Test
    public void aPrivateGameIsJoinedWithItsPin() throws Throwable {
        storeToken(server.createAccount("Vera"));
        OtherPlayer boris = new OtherPlayer(server, "Boris");
        // The password makes the game private. Three seats with the creator in one is what the row
        // shows as "1/3".
        long id = boris.create("{\"bet\":10,\"players\":3,\"deck\":36,\"sw\":false,\"nb\":true,\"ch\":false,\"fast\":false,\"password\":\"4711\"}");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImagePrivate")));
            awaitScreen("the private games", () -> game().privateGamesScreen);
            // The private tab's lookup asks for private games only.
            assertEquals("[true]", server.waitForCommand("lookup_start", TIMEOUT_MS).params.getJSONArray("pr").toString());
            await("the row of Boris' game, one of three seats taken", () -> find("" + id) != null && findText("1/3") != null);
            // another player who knows the PIN sits down: the row says so
            OtherPlayer kira = new OtherPlayer(server, "Kira");
            kira.send("join", "{\"id\":" + id + ",\"password\":\"4711\"}");
            // Both conditions are checked so that the same row was updated to "2/3" and no "1/3"
            // row was left beside it.
            await("two of three seats taken", () -> findText("2/3") != null && findText("1/3") == null);
            onRender(() -> tap(find("" + id)));
            await("the PIN pad", () -> pad() != null);
            // Four digits and no OK: the join is sent by itself once the fourth digit is typed.
            // The wrong-PIN test needs OK after two.
            for (String digit : new String[] {"4", "7", "1", "1"}) {
                onRender(() -> tap(key(digit)));
            }
            // The second "join": the first is the one sent by the player who joined with the PIN
            // above.
            Received join = server.waitForCommand("join", 2, TIMEOUT_MS);
            assertEquals(id, join.params.getLong("id"));
            assertEquals("4711", join.params.getString("password"));
            awaitScreen("the table", () -> game().tableScreen);
            // The creator, the player who joined earlier and this user fill all 3 seats.
            assertEquals(3, table(id).getSeated());
        });
        boris.close();
    }

    @Test
    public void aWrongPinIsRefusedAndShown() throws Throwable {
        storeToken(server.createAccount("Dina"));
        OtherPlayer boris = new OtherPlayer(server, "Boris");
        // Two seats, so after a refused join only the creator is seated.
        long id = boris.create("{\"bet\":10,\"players\":2,\"deck\":36,\"sw\":false,\"nb\":true,\"ch\":false,\"fast\":false,\"password\":\"4711\"}");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImagePrivate")));
            await("the row of Boris' game", () -> find("" + id) != null);
            // Back closes the pad first
            onRender(() -> tap(find("" + id)));
            await("the PIN pad", () -> pad() != null);
            // With the pad open, Back removes the pad only: the screen stays on the private list,
            // as the next two asserts check.
            onRender(() -> pressBack());
            assertNull(onRender(() -> pad()));
            assertTrue(onRender(() -> game().getScreen() == game().privateGamesScreen));
            onRender(() -> tap(find("" + id)));
            await("the PIN pad", () -> pad() != null);
            // two digits and OK
            for (String digit : new String[] {"4", "2", "OK"}) {
                onRender(() -> tap(key(digit)));
            }
            Received join = server.waitForCommand("join", TIMEOUT_MS);
            // The typed digits are sent as they are, not padded to four.
            assertEquals("42", join.params.getString("password"));
            // The refusal comes back as a toast with the localised text that text() looks up.
            await("the refusal shown", () -> text("The password is incorrect").equals(ShadowToast.getTextOfLatestToast()));
            // The refused join seated no one; only the creator remains.
            assertEquals(1, table(id).getSeated());
            // the table is left for the lobby
            await("the lobby", () -> game().getScreen() == game().openGamesScreen);
        });
        boris.close();
    }

    @Test
    public void aCreatedGameOpensTheTable() throws Throwable {
        Account account = storeToken(server.createAccount("Fedor"));
        // 100000 points cover any bet on the scale, whose top is 10K.
        server.updateUser(account, "points", "100000");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            assertNotNull(server.waitForCommand("gb", TIMEOUT_MS));
            // the slider is rebuilt with the server's bets: its scale runs from 10 to 10K
            await("the bet scale from 10 to 10K", () -> findText("10") != null && findText("10K") != null);
            // The six taps set 4 players and 52 cards and switch the other options, which are
            // checked in the "create" parameters below.
            for (String icon : new String[] {"create_game_players_4_", "create_game_cards_52_", "create_game_variant_perevodnoi",
                    "create_game_podkidivaiyt_vse", "create_game_speed_fast", "create_game_nichya_on"}) {
                onRender(() -> tap(icon(icon)));
            }
            // a press on the bet line snaps the bet to an allowed value: the lowest at its start
            onRender(() -> press(betLine(), 0));
            await("the lowest bet", () -> settings().getCurrentBet() == 10 && findText("10") != null);
            // The middle of the line may snap to any allowed bet, so the test only checks that it
            // changed. It then checks that the bet is one of the server's values and is shown in
            // the screen's thousands format.
            onRender(() -> press(betLine(), 0.5f));
            await("a bet from the slider", () -> settings().getCurrentBet() != 10);
            long bet = settings().getCurrentBet();
            assertTrue(contains(game().getConnection().betValues, bet));
            assertNotNull(onRender(() -> findText(game().formatThousands(String.valueOf(bet)))));

            // "Private game" asks for the password on the PIN pad
            onRender(() -> tap(find("isPrivateCheckBox")));
            await("the PIN pad", () -> pad() != null);
            for (String digit : new String[] {"9", "9", "OK"}) {
                onRender(() -> tap(key(digit)));
            }
            await("the password shown", () -> findText(text("Password") + ": 99") != null);

            onRender(() -> tap(findText(text("Create"))));
            JSONObject create = server.waitForCommand("create", TIMEOUT_MS).params;
            // Every choice made above travels in "create": the snapped bet, the four players, the
            // 52 cards, the switched options and the password.
            assertEquals(bet, create.getLong("bet"));
            assertEquals(4, create.getInt("players"));
            assertEquals(52, create.getInt("deck"));
            assertTrue(create.getBoolean("sw"));
            assertFalse(create.getBoolean("nb"));
            assertTrue(create.getBoolean("fast"));
            assertTrue(create.getBoolean("dr"));
            assertEquals("99", create.getString("password"));
            awaitScreen("the table", () -> game().tableScreen);
            // This is the only table on the server, so the first one is the new one. Its name is
            // the creator's account name.
            TableCommands.Table table = TableCommands.tables(server).get(0);
            assertEquals("Fedor", table.getName());
            assertEquals("99", table.getPassword());
        });
    }

    @Test
    public void aBetOverTheCreditsOffersTheShop() throws Throwable {
        // a new account has 10 credits, the bet the screen starts with is 100
        storeToken(server.createAccount("Yana"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            // The bet the screen starts with is above the account's 10 credits, so the tap opens a
            // dialog instead of sending "create".
            onRender(() -> tap(findText(text("Create"))));
            AlertDialog dialog = onRender(() -> ShadowAlertDialog.getLatestAlertDialog());
            assertNotNull(dialog);
            assertEquals(text("Not enough credits. Go to shop?"), shadowOf(dialog).getMessage().toString());
            // The positive button leads to the shop, and no "create" is ever sent.
            onRender(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            awaitScreen("the credits shop", () -> game().pointsShopScreen);
            assertFalse(server.getReceivedCommands().contains("create"));
        });
    }

    @Test
    public void aBetOverTheCreditsOffersTheFreeCreditsWhenThereAreSome() throws Throwable {
        // 10 credits, the bet 100: the server offers 500 free credits every 4 hours
        Account account = storeToken(server.createAccount("Olya"));
        runGame(() -> {
            awaitMenu();
            // The server pushes a free-credits offer: count 500, with tl 4 * 3600 = 14400 seconds,
            // shown in the dialog as 4 hours.
            PlatformCommands.of(server).send(account, "free", new JSONObject().put("count", 500).put("tl", 4 * 3600));
            // The offer must be stored on the connection before Create is tapped, since the
            // dialog's text depends on it.
            await("the free credits", () -> game().getConnection().freeCredits == 500);
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            onRender(() -> tap(findText(text("Create"))));
            AlertDialog dialog = onRender(() -> ShadowAlertDialog.getLatestAlertDialog());
            assertNotNull(dialog);
            // The message is built from four localised pieces around the amount, 500, and the
            // hours, 14400 / 3600 = 4.
            assertEquals(text("Not enough credits. You can take1") + 500 + text("Not enough credits. You can take2") + 4
                    + text("Not enough credits. You can take3") + 500 + text("Not enough credits. You can take4"),
                    shadowOf(dialog).getMessage().toString());
            // they are taken in the credits shop (its free package)
            onRender(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            awaitScreen("the credits shop", () -> game().pointsShopScreen);
            // Opening the shop asks the server for its prices.
            assertNotNull(server.waitForCommand("get_points_price", TIMEOUT_MS));
            assertFalse(server.getReceivedCommands().contains("create"));
        });
    }

    @Test
    public void theCreateRulesKeepTheOptionsPlayable() throws Throwable {
        storeToken(server.createAccount("Zoya"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            // 2 or 3 players force "Neighbours", and "All" is refused below 4 players
            onRender(() -> tap(icon("create_game_players_5_")));
            onRender(() -> tap(icon("create_game_podkidivaiyt_vse")));
            assertFalse(settings().getGameType());
            // Going down to 3 players forces getGameType back to true. Tapping "All" again is
            // refused, and the value stays true.
            onRender(() -> tap(icon("create_game_players_3_")));
            assertTrue(settings().getGameType());
            onRender(() -> tap(icon("create_game_podkidivaiyt_vse")));
            assertTrue(settings().getGameType());
            // 24 cards are refused with 5 or more players
            onRender(() -> tap(icon("create_game_cards_24_")));
            assertEquals(24, settings().getDeckSize());
            onRender(() -> tap(icon("create_game_players_5_")));
            assertEquals(3, settings().getPlayerCount());
            // With 36 cards 6 players are accepted. Asking for 24 cards is then refused, and the
            // deck stays 36.
            onRender(() -> tap(icon("create_game_cards_36_")));
            onRender(() -> tap(icon("create_game_players_6_")));
            assertEquals(6, settings().getPlayerCount());
            onRender(() -> tap(icon("create_game_cards_24_")));
            assertEquals(36, settings().getDeckSize());
        });
    }

    @Test
    public void backFromCreateMarksThePrivateTabAndCreateOpensAgain() throws Throwable {
        storeToken(server.createAccount("Lida"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImagePrivate")));
            awaitScreen("the private games", () -> game().privateGamesScreen);
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            // Back returns to the private games with their tab marked, so the Create tab opens Create again
            onRender(() -> pressBack());
            awaitScreen("the private games again", () -> game().privateGamesScreen);
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen again", () -> game().createGameScreen);
        });
    }

    @Test
    public void theServerListSwitchesToTheChosenServer() throws Throwable {
        // the game has two servers; the app is on the first
        int second = server.addServer("second");
        storeToken(server.createAccount("Roma"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageOpened")));
            awaitScreen("the open games", () -> game().openGamesScreen);
            // the server's image in the header lists the servers of servers.json
            onRender(() -> tap(game().openGamesScreen.gamesPanel.tempImage));
            await("the server list", () -> findText("Stand-in second") != null && findText("Stand-in") != null);
            // a tap on its row (logins counted from here: at the start, two connects may race)
            int logins = count("auth");
            // The label's parent is the row that handles the tap.
            onRender(() -> tap(findText("Stand-in second").getParent()));
            // All three must hold together: the port switched, the user is authorised again, and
            // exactly one new "auth" arrived.
            await("the login on the second server", () -> game().getConnection().port == second
                    && game().getConnection().userStatus == USER_STATUS.AUTORIZED && count("auth") == logins + 1);
            assertEquals("second", game().getConnection().serverName);
            // the lobby asks the second server for its games
            await("a lookup on the second server", () -> lookupOn("second"));
            // Choosing a server closes the server list.
            assertNull(onRender(() -> findText("Stand-in second")));
            // the next start goes to the second server
            assertEquals(second, prefs("SERVERS").getInteger("lastPort", -1));
        });
    }

    // ---- helpers

    private boolean lookupOn(String serverKey) {
        // Ids of every session opened on the named server. A lookup counts only if one of these
        // sessions sent it.
        List<Integer> sessions = new ArrayList<>();
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getServerKey().equals(serverKey)) {
                sessions.add(s.getId());
            }
        }
        // True on the first "lookup_start" from such a session, false if there is none yet, so
        // await can poll this.
        for (Received r : server.getReceived()) {
            if (r.cmd.equals("lookup_start") && sessions.contains(r.session)) {
                return true;
            }
        }
        return false;
    }

    private TableCommands.Table table(long id) {
        // A linear search of the server's tables. A missing id throws an AssertionError with the
        // id instead of returning null.
        for (TableCommands.Table table : TableCommands.tables(server)) {
            if (table.getId() == id) {
                return table;
            }
        }
        throw new AssertionError("no table " + id);
    }

    /** A tap that the screen refuses: the setting stays as it was and the icon shakes. */
    private void assertRefused(String icon, BooleanSupplier setting) throws Exception {
        // The setting is read before the tap, and the positions of every actor in the icon's panel
        // are recorded, so both can be compared afterwards.
        boolean before = setting.getAsBoolean();
        List<Vector2> places = onRender(() -> places(panel(icon(icon))));
        // the shake is looked at in the tap's own frame: it lasts only a few frames
        assertTrue(icon + " shakes", onRender(() -> {
            tap(icon(icon));
            return hasActions(panel(icon(icon)));
        }));
        // A refused tap leaves the setting exactly as it was.
        assertEquals(icon, before, setting.getAsBoolean());
        // and every icon is back in its place once the shaking is over
        await("the shaking to end", () -> !hasActions(panel(icon(icon))));
        // Vector2.equals compares exact floats, so every actor must be back at precisely its
        // recorded position, in the same tree order.
        assertEquals(icon, places, onRender(() -> places(panel(icon(icon)))));
    }

    /** The screen's panel (the stage root's child) the actor is in. */
    private static Actor panel(Actor actor) {
        // Climbs until the parent is the stage root, so the actor must be on a stage and below the
        // root. An actor that is itself a child of the root is returned as it is.
        Actor panel = actor;
        while (panel.getParent() != panel.getStage().getRoot()) {
            panel = panel.getParent();
        }
        return panel;
    }

    private static List<Vector2> places(Actor actor) {
        // A pre-order list of x and y for the actor and all its descendants, depth first. Two
        // lists match only if the tree shape and every position are the same.
        List<Vector2> places = new ArrayList<>();
        places.add(new Vector2(actor.getX(), actor.getY()));
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                places.addAll(places(child));
            }
        }
        return places;
    }

    private static boolean hasActions(Actor actor) {
        // True as soon as the actor or any descendant still has an action. This is how a running
        // shake is detected.
        if (actor.hasActions()) {
            return true;
        }
        if (actor instanceof Group) {
            for (Actor child : ((Group) actor).getChildren()) {
                if (hasActions(child)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The icon that shows this atlas region (or its pressed form) on the stage (render thread). */
    private Image icon(String region) {
        // Searches from the stage root and fails the test at once if no icon matches.
        Image image = icon(game().stage.getRoot(), region);
        assertNotNull("icon " + region, image);
        return image;
    }

    private static Image icon(Group group, String region) {
        for (Actor child : group.getChildren()) {
            // Only an Image's own visibility is checked; a Group is searched whatever its
            // visibility. Only regions from an atlas carry a name to match.
            if (child instanceof Image && child.isVisible() && ((Image) child).getDrawable() instanceof TextureRegionDrawable) {
                Object r = ((TextureRegionDrawable) ((Image) child).getDrawable()).getRegion();
                if (r instanceof TextureAtlas.AtlasRegion) {
                    String name = ((TextureAtlas.AtlasRegion) r).name;
                    // The "press" and "_press" suffixes let the icon be found while it is drawn in
                    // its pressed form.
                    if (name.equals(region) || name.equals(region + "press") || name.equals(region + "_press")) {
                        return (Image) child;
                    }
                }
            }
            if (child instanceof Group) {
                Image found = icon((Group) child, region);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private BackgroundPanel pad() {
        // Only the stage root's direct children are searched. The first BackgroundPanel there is
        // taken as the pad, and null means it is closed, which the awaits poll for.
        for (Actor a : game().stage.getRoot().getChildren()) {
            if (a instanceof BackgroundPanel) {
                return (BackgroundPanel) a;
            }
        }
        return null;
    }

    /** A key of the PIN pad by its text. */
    private Actor key(String text) {
        // The key's label is looked up inside the pad only, so digits shown elsewhere on screen
        // cannot match.
        Label label = findText(pad(), text);
        assertNotNull("key " + text, label);
        return label;
    }

    private BetRangeSlider slider() {
        // The slider is looked for among the root's direct children only, and its absence fails
        // the test.
        for (Actor a : game().stage.getRoot().getChildren()) {
            if (a instanceof BetRangeSlider) {
                return (BetRangeSlider) a;
            }
        }
        throw new AssertionError("no bet range slider");
    }

    /** The left or right handle of the bet range slider (the two roller images). */
    private Image handle(boolean left) {
        List<Image> handles = new ArrayList<>();
        for (Actor a : slider().getChildren()) {
            // The handles are the slider's children drawn with the "roller_in_square" region.
            if (a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable
                    && "roller_in_square".equals(((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion()).name)) {
                handles.add((Image) a);
            }
        }
        // Exactly two handles are expected. Sorting by current x makes index 0 the left one,
        // whatever order the slider added them in.
        assertEquals(2, handles.size());
        handles.sort((a, b) -> Float.compare(a.getX(), b.getX()));
        return handles.get(left ? 0 : 1);
    }

    private Image betLine() {
        // The static search is used and the result asserted here, with the "bet_line" region as
        // the name.
        Image line = icon(game().stage.getRoot(), "bet_line");
        assertNotNull(line);
        return line;
    }

    /**
     * The mouse through the window's own input (the GLFW callbacks the backend registered), so that
     * Gdx.input's pointer moves as with a real mouse: pressed on the middle of the actor, moved to
     * the stage x, released.
     */
    private void drag(Actor actor, float toStageX) {
        // The start is the actor's centre. The end keeps the actor's mid-height and takes the
        // target stage x. Both are converted to window coordinates, whose y runs down as GLFW
        // reports it.
        Vector2 from = window(actor, 0.5f);
        Vector2 to = actor.getStage().stageToScreenCoordinates(new Vector2(toStageX, actor.localToStageCoordinates(new Vector2(0, actor.getHeight() / 2)).y));
        long handle = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
        GLFWCursorPosCallback move = callback("cursorPosCallback");
        GLFWMouseButtonCallback button = callback("mouseButtonCallback");
        // The pointer is placed before the button goes down, so the press lands on the actor.
        move.invoke(handle, from.x, from.y);
        button.invoke(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        // A step through the midpoint before the end gives the slider a move between press and
        // release, as a real drag would.
        move.invoke(handle, (from.x + to.x) / 2, to.y);
        move.invoke(handle, to.x, to.y);
        button.invoke(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }

    /** A mouse click at that share of the actor's width. */
    private void press(Actor actor, float share) {
        // The cursor moves, then the button goes down and up at the same point with no move
        // between, so the input is a click.
        Vector2 at = window(actor, share);
        long handle = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
        GLFWCursorPosCallback move = callback("cursorPosCallback");
        GLFWMouseButtonCallback button = callback("mouseButtonCallback");
        move.invoke(handle, at.x, at.y);
        button.invoke(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
        button.invoke(handle, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
    }

    private static Vector2 window(Actor actor, float share) {
        // share 0 is the actor's left edge and 0.5 its centre, taken at half its height. The point
        // goes from actor coordinates to the stage and then to the window.
        return actor.getStage().stageToScreenCoordinates(
                actor.localToStageCoordinates(new Vector2(actor.getWidth() * share, actor.getHeight() / 2)));
    }

    @SuppressWarnings("unchecked")
    private static <T> T callback(String name) {
        try {
            // The backend keeps its GLFW callbacks in private fields of DefaultLwjgl3Input, so
            // they are read by reflection. Gdx.input must be that class.
            Field field = DefaultLwjgl3Input.class.getDeclaredField(name);
            field.setAccessible(true);
            // T is decided by the variable the caller assigns to. A type that does not match fails
            // there with a ClassCastException.
            return (T) field.get(Gdx.input);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an AssertionError.
            throw new AssertionError(e);
        }
    }

    private static boolean contains(JSONArray values, long value) {
        // A linear scan of the server's bet values, each compared as a long.
        for (int i = 0; i < values.length(); i++) {
            if (values.optLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    private GameSettings settings() {
        // Read afresh on each call from the app controller, so polls see the latest filter and
        // create options.
        return game().getAppController().getStats();
    }
}
