/*
 * Tests the seat actions of a table before the deal, between the app's player and a second account
 * that talks to the server over its own connection. Each test seeds an account with points and a
 * stored token through start, lets sitAtNewGame create a table from the menu, and then checks
 * three views together: the places on screen, the server's own table, and the messages the other
 * connection received. Screen state is read inside onRender, while server state is polled from the
 * test thread. The helpers map a server seat to the place that shows it; the screen's places are
 * laid out so that index 0 holds the own seat.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.durak.utils.RSTGamePlace;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.betting.BackgroundPanel;
import app.table.TableScreen;
import standin.Account;
import standin.FriendsCommands;
import standin.GameServerStandIn.Received;
import standin.TableCommands;

/**
 * The seats of a table before the game: moving to a free seat, swapping with another person (asked and
 * confirmed), inviting a friend, publishing a private game, and the offline mark on another person's seat.
 * The other person is a plain connection (OtherPlayer).
 */
public class TableSeatsTest extends GameHost {

    @Test
    public void aTapOnAFreeSeatMovesThePlayerThere() throws Throwable {
        start("Nina");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        runGame(() -> {
            // The table has three seats: the creator holds seat 0, the joining account takes seat
            // 1, and seat 2 stays free.
            long id = sitAtNewGame(false, "create_game_players_3_");
            olga.send("join", "{\"id\":" + id + "}");
            await("Olga on seat 1", () -> "Olga".equals(nameAt(1)));
            assertEquals(RSTGamePlace.PLACE_TYPE.EMPTY, onRender(() -> place(2).placeType));
            // This is the count of "p" messages the other connection has received so far; the two
            // updates caused by the move are read by position as seen + 1 and seen + 2.
            int seen = olga.receivedCount("p");

            onRender(() -> tap(place(2)));
            // The swap command carries the server index of the target seat, here 2.
            assertEquals(2, server.waitForCommand("player_swap", TIMEOUT_MS).params.getInt("id"));
            // the server moved the player; the table is laid out again from the new seat
            await("the own seat 2", () -> table().controller.selectedCount == 2 && places()[0].seatIndex == 2);
            assertEquals("Nina", serverTable(id).getSeat(2).getName());
            assertNull(serverTable(id).getSeat(0));
            // The new seat is also stored in the "PELMELIN" preferences under currentPosition; the
            // default of -1 makes a missing key fail the check.
            assertEquals(2, prefs("PELMELIN").getInteger("currentPosition", -1));
            assertEquals("Olga", onRender(() -> nameAt(1)));
            assertEquals(RSTGamePlace.PLACE_TYPE.EMPTY, onRender(() -> place(0).placeType));
            // Olga saw seat 0 emptied and Nina come to seat 2
            JSONObject gone = olga.received("p", seen + 1, TIMEOUT_MS);
            assertEquals(0, gone.getInt("id"));
            assertFalse(gone.has("user"));
            JSONObject came = olga.received("p", seen + 2, TIMEOUT_MS);
            assertEquals(2, came.getInt("id"));
            assertEquals("Nina", came.getJSONObject("user").getString("name"));
            assertTrue(came.getBoolean("swap"));
        });
        olga.close();
    }

    @Test
    public void aSwapWithAnotherPersonIsAskedAndDoneWhenTheyConfirm() throws Throwable {
        start("Dasha");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        runGame(() -> {
            long id = sitAtNewGame(false, "create_game_players_3_");
            olga.send("join", "{\"id\":" + id + "}");
            await("Olga on seat 1", () -> "Olga".equals(nameAt(1)));

            // before the game a tap on her seat offers to look at her or to swap
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(place(1)));
            AlertDialog dialog = awaitDialog(before);
            assertEquals(text("Confirm text swap or look"), onRender(() -> shadowOf(dialog).getMessage().toString()));
            // In this question the negative button is labelled Swap; clicking it sends player_swap
            // with her seat index, 1.
            assertEquals(text("Swap"), onRender(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString()));
            onRender(() -> dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
            assertEquals(1, server.waitForCommand("player_swap", TIMEOUT_MS).params.getInt("id"));
            // Olga is asked first (from seat 0); nothing moves until she confirms
            assertEquals(0, olga.received("player_swap_request", 1, TIMEOUT_MS).getInt("id"));
            assertEquals("Dasha", serverTable(id).getSeat(0).getName());

            // She answers with the asker's seat, 0, which confirms the swap.
            olga.send("player_swap", "{\"id\":0}");
            await("the own seat 1", () -> table().controller.selectedCount == 1 && places()[0].seatIndex == 1);
            await("Olga on seat 0", () -> "Olga".equals(nameAt(0)));
            assertEquals(RSTGamePlace.PLACE_TYPE.EMPTY, onRender(() -> place(2).placeType));
            assertEquals("Dasha", serverTable(id).getSeat(1).getName());
            assertEquals("Olga", serverTable(id).getSeat(0).getName());
            // After the swap she receives player_pos with her new seat, 0.
            assertEquals(0, olga.received("player_pos", 1, TIMEOUT_MS).getInt("id"));

            // the other answer, See: her profile, and her info asked for
            AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(place(0)));
            AlertDialog look = awaitDialog(again);
            // The positive button, See, asks the server for her info by her account id, and the
            // game session's stage must then be set.
            onRender(() -> look.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            assertEquals(olga.account.getId(), server.waitForCommand("get_user_info", TIMEOUT_MS).params.getLong("id"));
            assertTrue(onRender(() -> game().getAppController().getGameSession().getStage() != null));
            // Two player_swap commands in all: the app's request and her confirmation; See sends
            // none.
            assertEquals(2, count("player_swap"));
        });
        olga.close();
    }

    @Test
    public void aSwapAskedByAnotherPersonIsRefusedOrConfirmed() throws Throwable {
        start("Inna");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        runGame(() -> {
            long id = sitAtNewGame(false, "create_game_players_3_");
            olga.send("join", "{\"id\":" + id + "}");
            await("Olga on seat 1", () -> "Olga".equals(nameAt(1)));

            // Olga asks for seat 0: the question names her; No sends nothing and nobody moves
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // Her request reaches the app as a question whose text is the "Player swap" format
            // filled in with her name.
            olga.send("player_swap", "{\"id\":0}");
            AlertDialog first = awaitDialog(before);
            assertEquals(onRender(() -> game().getTexts().translateFormat("Player swap", "Olga")), onRender(() -> shadowOf(first).getMessage().toString()));
            onRender(() -> first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick());
            // No second player_swap may reach the server within 500 ms. Her own request is the
            // first, so a refusal must send nothing.
            assertNull(server.waitForCommand("player_swap", 2, 500));
            assertEquals("Inna", serverTable(id).getSeat(0).getName());
            // selectedCount stays 0 because the refusal left this player on seat 0.
            assertEquals(0, (int) onRender(() -> table().controller.selectedCount));

            // she asks again: Yes swaps the two seats
            olga.send("player_swap", "{\"id\":0}");
            AlertDialog second = awaitDialog(first);
            onRender(() -> second.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            // The third player_swap is the app's answer, coming after her two requests; it carries
            // the app's new seat, 1.
            Received yes = server.waitForCommand("player_swap", 3, TIMEOUT_MS);
            assertEquals(1, yes.params.getInt("id"));
            await("the own seat 1, Olga on seat 0", () -> table().controller.selectedCount == 1 && "Olga".equals(nameAt(0)));
            assertEquals("Inna", serverTable(id).getSeat(1).getName());
        });
        olga.close();
    }

    @Test
    public void aFriendIsInvitedToTheTable() throws Throwable {
        Account me = start("Lara");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        // Requests in both directions make the two accounts friends, so she appears in the invite
        // list.
        FriendsCommands.of(server).request(me, olga.account);
        FriendsCommands.of(server).request(olga.account, me);
        runGame(() -> {
            long id = sitAtNewGame(false, "create_game_players_3_");
            onRender(() -> tap(findText(text("Invite friends"))));
            // the first opening asks for the friend list; her row comes with it
            assertNotNull(server.waitForCommand("friend_list", TIMEOUT_MS));
            // Her row is an actor named after her account id written as text, and it shows inside
            // the visible invite group.
            await("Olga's row", () -> find("" + olga.account.getId()) != null && find("inviteGroup").isVisible());
            onRender(() -> tap(find("" + olga.account.getId())));
            Received invite = server.waitForCommand("invite_to_game", TIMEOUT_MS);
            assertEquals(olga.account.getId(), invite.params.getLong("user_id"));
            // she gets the invitation to this game; her row is checked and takes no more taps
            JSONObject got = olga.received("invite_to_game", 1, TIMEOUT_MS);
            assertEquals(id, got.getLong("game_id"));
            assertEquals("Lara", got.getString("alert"));
            // After the invitation her row no longer accepts touches and shows the red check icon,
            // found by its atlas region name.
            assertEquals(Touchable.disabled, onRender(() -> find("" + olga.account.getId()).getTouchable()));
            assertNotNull(onRender(() -> icon((Group) find("" + olga.account.getId()), "game_button_red_check")));
        });
        olga.close();
    }

    @Test
    public void aPrivateGameIsPublished() throws Throwable {
        start("Mila");
        runGame(() -> {
            // true makes the game private with the PIN keys 9, 9 and OK, so the server stores "99"
            // as the password.
            long id = sitAtNewGame(true, "create_game_players_3_");
            assertEquals("99", serverTable(id).getPassword());
            // the table shows the password and the Open button
            await("the password", () -> findText(text("Password") + " 99") != null && findText(text("Open")) != null);
            // The tap goes to the label's parent, which is the button that reacts to it.
            onRender(() -> tap(findText(text("Open")).getParent()));
            assertNotNull(server.waitForCommand("game_publish", TIMEOUT_MS));
            // "game_public": the game is open; the password and the button are gone
            await("the open table", () -> !table().controller.isPrivate && !findText(text("Open")).getParent().getParent().isVisible());
            assertNull(serverTable(id).getPassword());
        });
    }

    @Test
    public void anotherPlayersSeatIsMarkedOfflineAndBackOnline() throws Throwable {
        start("Vika");
        OtherPlayer olga = new OtherPlayer(server, "Olga");
        runGame(() -> {
            // The table has two seats, so her joining fills it and the deal can start once both
            // players are ready.
            long id = sitAtNewGame(false, "create_game_players_2_");
            olga.send("join", "{\"id\":" + id + "}");
            await("Olga on seat 1", () -> "Olga".equals(nameAt(1)));
            olga.send("ready", "{}");
            await("Ready", () -> table().actionPanel.actionButton.isVisible());
            onRender(() -> tap(table().actionPanel.actionButton));
            // The deal is checked on the server from the test thread: the game has started and
            // seat 0 holds six cards.
            awaitServerSide("the deal", () -> serverTable(id).isStarted() && serverTable(id).getSeat(0).getHand().size() == 6);
            assertFalse(onRender(() -> place(1).disconnectIcon.isVisible()));
            // her connection drops: "p_off" marks her seat
            olga.close();
            await("the offline mark", () -> place(1).disconnectIcon.isVisible());
            // Only her place gets the mark; the own place at index 0 stays unmarked.
            assertFalse(onRender(() -> places()[0].disconnectIcon.isVisible()));
            // she logs in again and rejoins her seat: "p_on" takes the mark away
            olga.connect();
            // After logging in again she rejoins with the game id and her seat, 1.
            olga.send("rejoin", "{\"id\":" + id + ",\"p\":1}");
            await("the mark gone", () -> !place(1).disconnectIcon.isVisible());
        });
        // The connection is closed again after the run, because the test reopened it.
        olga.close();
    }

    // ---- the table

    /** Create game (bottom bar) with those options, private with the password 99 if asked; the game's id. */
    private long sitAtNewGame(boolean private_, String... icons) throws Exception {
        // Waits for the menu with an authorised connection before tapping Create game.
        await("the main menu, logged in", () -> game().getScreen() == game().mainMenuScreen
                && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
        onRender(() -> tap(find("bottomButtonImageCreate game")));
        await("the create screen", () -> game().getScreen() == game().createGameScreen);
        // Opening the create screen sends "gb"; the option icons are looked for only after that
        // command arrives.
        assertNotNull(server.waitForCommand("gb", TIMEOUT_MS));
        // Each name is an atlas region prefix for an option icon; for example,
        // "create_game_players_3_" picks the three-player table. The icon is awaited before the
        // tap because it may not be on the stage yet.
        for (String icon : icons) {
            await("the option " + icon, () -> icon(game().stage.getRoot(), icon) != null);
            onRender(() -> tap(icon(game().stage.getRoot(), icon)));
        }
        if (private_) {
            onRender(() -> tap(find("isPrivateCheckBox")));
            await("the PIN pad", () -> pad() != null);
            // The PIN is typed on the pad, found as a BackgroundPanel among the stage root's
            // children, and each key is found by its text within the pad.
            for (String key : new String[] {"9", "9", "OK"}) {
                onRender(() -> tap(findText(pad(), key)));
            }
        }
        onRender(() -> tap(findText(text("Create"))));
        assertNotNull(server.waitForCommand("create", TIMEOUT_MS));
        await("the table", () -> game().getScreen() == game().tableScreen && places() != null);
        // The first server table is taken as the new one, which requires this test to have created
        // the only table.
        TableCommands.Table t = TableCommands.tables(server).get(0);
        // The own seat is marked MY at index 0 before the id is returned.
        await("the own seat", () -> places()[0].placeType == RSTGamePlace.PLACE_TYPE.MY);
        return t.getId();
    }

    private TableScreen table() {
        return game().tableScreen;
    }

    /** The table's six places on the screen (0: the own seat). */
    private RSTGamePlace[] places() {
        try {
            // The field is private, so it is read by reflection; it is null until the table has
            // been built, which the await in sitAtNewGame checks.
            java.lang.reflect.Field f = TableScreen.class.getDeclaredField("places");
            f.setAccessible(true);
            return (RSTGamePlace[]) f.get(table());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The place on the screen that shows this seat of the server's table (render thread). */
    private RSTGamePlace place(int seat) {
        RSTGamePlace[] places = places();
        if (places == null) throw new AssertionError("the table is not built (screen shown again?)");
        for (RSTGamePlace p : places) {
            // A place other than index 0 counts only while visible, so a hidden place with the
            // same seat index is skipped; the own place counts even when hidden.
            if (p.seatIndex == seat && (p == places[0] || p.isVisible())) return p;
        }
        throw new AssertionError("no place for seat " + seat);
    }

    /** The name shown on that seat ("" when empty). */
    private String nameAt(int seat) {
        RSTGamePlace p = place(seat);
        // An empty seat gives "" instead of the label's text, so a check for a name fails cleanly
        // on an empty seat.
        return p.placeType == RSTGamePlace.PLACE_TYPE.EMPTY ? "" : p.nameLabel.getText().toString();
    }

    private TableCommands.Table serverTable(long id) {
        // Finds the table by asking for the table of each server session in turn; the first one
        // with a matching id is returned.
        for (standin.GameServerStandIn.Session s : server.getSessions()) {
            TableCommands.Table t = TableCommands.tableOf(server, s);
            if (t != null && t.getId() == id) return t;
        }
        throw new AssertionError("no table " + id);
    }

    private AlertDialog awaitDialog(AlertDialog before) throws Exception {
        // The dialog must be new and showing; comparing it with the earlier one stops a question
        // from an earlier step being returned.
        await("a question", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void awaitServerSide(String what, java.util.function.BooleanSupplier condition) throws Exception {
        // Polls every 30 ms on the calling thread until TIMEOUT_MS has passed, for server state
        // that needs no onRender.
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(30);
        }
    }

    private BackgroundPanel pad() {
        // Only the stage root's direct children are searched; null means no pad is open yet, which
        // the await in sitAtNewGame treats as not yet.
        for (Actor a : game().stage.getRoot().getChildren()) {
            if (a instanceof BackgroundPanel) return (BackgroundPanel) a;
        }
        return null;
    }

    /**
     * A depth-first search through visible children for an Image whose atlas region name starts
     * with the prefix. Hidden groups are not entered, and the first match in child order is
     * returned.
     */
    private static Image icon(Group group, String region) {
        for (Actor child : group.getChildren()) {
            if (child instanceof Image && child.isVisible() && ((Image) child).getDrawable() instanceof TextureRegionDrawable) {
                Object r = ((TextureRegionDrawable) ((Image) child).getDrawable()).getRegion();
                if (r instanceof TextureAtlas.AtlasRegion && ((TextureAtlas.AtlasRegion) r).name.startsWith(region)) {
                    return (Image) child;
                }
            }
            if (child instanceof Group && child.isVisible()) {
                Image found = icon((Group) child, region);
                if (found != null) return found;
            }
        }
        return null;
    }

    private Account start(String name) {
        Account account = server.createAccount(name);
        // Points are set on the server account and the token is stored in the "PELMELIN"
        // preferences before the game runs, so the app starts with this account's token.
        server.updateUser(account, "points", "100000");
        prefs("PELMELIN").putString("PELMELIN-DURAK-TOKEN", account.getToken()).flush();
        return account;
    }
}
