package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.utils.RSTLeaderboardPosition;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import standin.Account;
import standin.GameServerStandIn.Received;
import standin.LeaderboardCommands;
import standin.TableCommands;

/** The leaderboard, the hall of fame and the tournament, driven from the main menu as a user does. */
public class LeaderboardTest extends GameHost {

    /** Thirty players; "Me" is 15th in the season's rating and 11th of all time. */
    private Account me;

    private void seedPlayers() {
        LeaderboardCommands lb = server.getLeaderboard();
        for (int i = 1; i <= 30; i++) {
            Account a = i == 15 ? me = server.createAccount("Me") : server.createAccount("P" + i);
            // season rating: P1 best ... P30 last; all time: reversed but "Me" moved up
            lb.setSeason(a, 3000 - i * 10, 300 - i);
            server.updateUser(a, "score", String.valueOf(i == 15 ? 2500 : 1000 + i * 10));
            server.updateUser(a, "points_win", String.valueOf(i * 3));
        }
    }

    @Test
    public void theLeaderboardOpensAtTheOwnSeasonPlaceWithAvatarsAndProfiles() throws Throwable {
        seedPlayers();
        Account p14 = server.findAccountByName("P14");
        server.updateUser(p14, "avatar", "http://" + server.getHost() + ":" + server.getHttpPort() + "/static/server.png");
        server.updateUser(p14, "points_win", "2300000");
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            Received asked = server.waitForCommand("s_lb_get_by_user", TIMEOUT_MS);
            assertEquals("score", asked.params.optString("type"));
            assertEquals(me.getId(), asked.params.optLong("user_id"));
            // a page of ten around place 15: places 10 ... 19, in order
            await("the rows", () -> rows().size() == 10);
            assertEquals(names(10, 19), onRender(() -> shownNames()));
            RSTLeaderboardPosition own = onRender(() -> row("Me"));
            // the own row is highlighted, the others are not
            assertTrue(onRender(() -> own.getChildren().first().isVisible() && !row("P14").getChildren().first().isVisible()));
            // P14's avatar is fetched by the avatar downloader and put into its row
            await("P14's avatar", () -> avatarOf(row("P14")).getDrawable() != null);
            assertTrue(server.getHttpRequests().contains("/static/server.png"));
            // a tap on a row opens that player's profile
            onRender(() -> tap(avatarOf(row("P14"))));
            Received info = server.waitForCommand("get_user_info", TIMEOUT_MS);
            assertEquals(p14.getId(), info.params.optLong("id"));
            await("the profile", () -> game().getAppController().getGameSession().getStage() != null
                    && findMatching(game().getAppController().getGameSession(), java.util.regex.Pattern.quote("P14")) != null);
            // 2,300,000 stars show in the compact form as 2.3M
            await("the stars", () -> findMatching(game().getAppController().getGameSession(), java.util.regex.Pattern.quote("2.3M")) != null);
            onRender(() -> pressBack());
        });
    }

    @Test
    public void aLongNameIsShrunkToFitItsRow() throws Throwable {
        seedPlayers();
        String name = "Konstantin Konstantinopolsky-Rimsky-Korsakov of Saint Petersburg";
        server.updateUser(server.findAccountByName("P14"), "name", name);
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            await("the rows", () -> rows().size() == 10 && row(name) != null);
            Label label = onRender(() -> (Label) row(name).getChildren().select(a -> a instanceof Label).iterator().next());
            assertTrue("the name fits its row", onRender(() -> label.getPrefWidth() <= label.getWidth()));
        });
    }

    @Test
    public void theTabsAndTopAskForTheirLists() throws Throwable {
        seedPlayers();
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            await("the rating rows", () -> rows().size() == 10);
            // Wins: by the season's wins, around the own place
            onRender(() -> tap(findText(text("Wons"))));
            Received wins = server.waitForCommand("s_lb_get_by_user", 2, TIMEOUT_MS);
            assertEquals("points_win", wins.params.optString("type"));
            await("the wins rows", () -> "points_win".equals(game().leadersScreen.rankType) && rows().size() == 10
                    && game().leadersScreen.pointsRows != null);
            // Top: the first ten of the wins
            onRender(() -> tap(findText(text("Top"))));
            Received top = server.waitForCommand("s_lb_get_top", TIMEOUT_MS);
            assertEquals("points_win", top.params.optString("type"));
            await("the top rows", () -> shownNames().equals(names(1, 10)));
            // Top again: back to the own place
            onRender(() -> tap(findText(text("Top"))));
            assertNotNull(server.waitForCommand("s_lb_get_by_user", 3, TIMEOUT_MS));
            await("the own place again", () -> shownNames().equals(names(10, 19)));
            // Rating: its list, loaded at the start, is shown again without asking
            onRender(() -> tap(findText(text("Rating"))));
            await("the rating rows", () -> "score".equals(game().leadersScreen.rankType) && shownNames().equals(names(10, 19)));
            assertEquals(3, countOf("s_lb_get_by_user"));
        });
    }

    @Test
    public void pullingPagesInThePlacesAboveAndBelowTheOwn() throws Throwable {
        seedPlayers();
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            await("the rows", () -> rows().size() == 10);
            // pulled down at the top: the places before the first shown one
            pull(true);
            Received up = server.waitForCommand("s_lb_get_by_place_up", TIMEOUT_MS);
            assertEquals(10, up.params.optLong("place"));
            await("places 1 to 19", () -> shownNames().equals(names(1, 19)));
            // pulled up at the bottom: the places after the last shown one
            onRender(() -> game().leadersScreen.scrollPane.setScrollY(game().leadersScreen.scrollPane.getMaxY()));
            onRender(() -> game().leadersScreen.scrollPane.updateVisualScroll());
            pull(false);
            Received down = server.waitForCommand("s_lb_get_by_place_down", TIMEOUT_MS);
            assertEquals(19, down.params.optLong("place"));
            await("places 1 to 29", () -> shownNames().equals(names(1, 29)));
        });
    }

    @Test
    public void theSeasonToggleChoosesThePlainCommandsAndIsKept() throws Throwable {
        seedPlayers();
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            await("the season rows", () -> shownNames().equals(names(10, 19)));
            onRender(() -> tap(findText(text("Season"))));
            Received plain = server.waitForCommand("lb_get_by_user", TIMEOUT_MS);
            assertEquals("score", plain.params.optString("type"));
            assertFalse(prefs("PELMELIN").getBoolean("season", true));
            // all time, "Me" (2500) is first: the page starts at place 1
            await("the all-time rows", () -> shownNames().size() == 10 && shownNames().get(0).equals("Me"));
        });
        runGame(() -> {
            openLeaderboard();
            assertNotNull(server.waitForCommand("lb_get_by_user", 2, TIMEOUT_MS));
            assertEquals(1, countOf("s_lb_get_by_user"));
        });
    }

    @Test
    public void theHallOfFameShowsTheMedalPlaces() throws Throwable {
        seedPlayers();
        storeToken(me);
        runGame(() -> {
            openLeaderboard();
            await("the rows", () -> rows().size() == 10);
            onRender(() -> tap(findText(text("Hall"))));
            awaitScreen("the hall of fame", () -> game().leaderboardScreen);
            assertNotNull(server.waitForCommand("get_hall_gold", TIMEOUT_MS));
            // gold: first of all time by rating ("Me", 2500) and by wins (P30, 90)
            await("the gold rows", () -> listedNames().equals(java.util.Arrays.asList("Me", "P30")));
            onRender(() -> tap(findText(text("Silver"))));
            assertNotNull(server.waitForCommand("get_hall_silver", TIMEOUT_MS));
            await("the silver rows", () -> listedNames().equals(java.util.Arrays.asList("P30", "P29")));
            onRender(() -> tap(findText(text("Bronze"))));
            assertNotNull(server.waitForCommand("get_hall_bronze", TIMEOUT_MS));
            await("the bronze rows", () -> listedNames().equals(java.util.Arrays.asList("P29", "P28")));
            onRender(() -> pressBack());
            awaitScreen("the leaderboard after Back", () -> game().leadersScreen);
        });
    }

    @Test
    public void theTournamentCountsDownAndTakesARegistration() throws Throwable {
        me = storeToken(server.createAccount("Me"));
        runGame(() -> {
            openTournament();
            assertNotNull(onRender(() -> findText("Stand-in cup")));
            assertTrue(onRender(() -> shown(findText(text("Timer before start")))));
            // the countdown runs on the server's clock
            String first = onRender(() -> countdown());
            await("the countdown to move on", () -> countdown() != null && !countdown().equals(first));
            // a resize (a turn of the device) builds the screen again, and it stays in use
            onRender(() -> game().resize(WIDTH, HEIGHT));
            assertTrue(onRender(() -> shown(findText("Stand-in cup")) && Gdx.input.getInputProcessor() == game().stage));
            // Register asks first, then sends tour_register; the entry price is paid
            onRender(() -> tap(findText(text("Registration") + "  " + 100)));
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            assertNotNull(server.waitForCommand("tour_register", TIMEOUT_MS));
            await("registered", () -> shown(findText(text("Registered"))));
            assertEquals(900, me.getCoins());
            await("the coins shown", () -> game().getConnection().coins == 900);
        });
    }

    @Test
    public void theTournamentsGamesArePlayedAtTheTableAgainstBotsUpToTheResultsAndTheHall() throws Throwable {
        me = storeToken(server.createAccount("Me"));
        LeaderboardCommands lb = server.getLeaderboard();
        lb.setPrice(600);
        assertTrue(lb.registerForTour(me));
        TableCommands.of(server).setBotDelay(50);
        // stand-in bots take the three free seats: Me - Bot Anna, Bot Boris - Bot Vera; a game between bots is
        // counted at once (on equal ratings the first of the pair wins)
        lb.start();
        runGame(() -> {
            openTournament();
            // from now on the stand-in runs the tournaments by itself (the next one announced 15 s after this one's
            // finish, which comes half a second after its last game); a waiting game calls Me every 2 s
            lb.playByItself(15000);
            lb.setWaits(500, 2000);
            // the bracket: the semi-final is the current stage
            assertTrue(onRender(() -> shown(findText("1/2")) && shown(findText(text("Final")))));
            // Play: the semi-final at a table against Bot Anna; it starts by itself, then Me gives up
            playAndSurrender();
            await("the third-place game as the stage", () -> game().getConnection().tourStage == -2);
            onRender(() -> pressBack());
            awaitScreen("the tournament after the table", () -> game().tournamentScreen);
            // Back leaves for the open games; the third-place game waits, so the stand-in sends Me back to it
            assertTrue(onRender(() -> {
                pressBack();
                return game().getScreen() == game().openGamesScreen;
            }));
            awaitScreen("the tournament again", () -> game().tournamentScreen);
            await("the third-place game shown", () -> shown(findText(text("3d place game"))));
            // the third-place game against Bot Vera, given up too: the tournament is over for Me
            playAndSurrender();
            await("lost", () -> game().getConnection().tourPlayerStatus == 5);
            onRender(() -> pressBack());
            awaitScreen("the finished tournament", () -> game().tournamentScreen);
            await("Finished", () -> findText(text("Finished")) != null);
            assertEquals(1000 - 600, me.getCoins());
            // Results: the champions, gold first, then the silver and bronze tabs
            onRender(() -> tap(findText(text("Results"))));
            awaitScreen("the tournament's hall", () -> game().tourHallScreen);
            assertNotNull(server.waitForCommand("tour_get_hall_gold", TIMEOUT_MS));
            await("the gold champion", () -> listedNames().equals(java.util.Arrays.asList("Bot Anna")));
            onRender(() -> tap(findText(text("Silver"))));
            await("the silver champion", () -> listedNames().equals(java.util.Arrays.asList("Bot Boris")));
            onRender(() -> tap(findText(text("Bronze"))));
            await("the bronze champion", () -> listedNames().equals(java.util.Arrays.asList("Bot Vera")));
            onRender(() -> pressBack());
            awaitMenu();
            // the next tournament's announcement sends Me to it; the 400 coins left don't pay its entry
            awaitScreen("the next tournament", () -> game().tournamentScreen);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(findText(text("Registration") + "  " + 600)));
            await("the question", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
            AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            await("Not enough coins", () -> ShadowAlertDialog.getLatestAlertDialog() != asked && text("Not enough coins")
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertEquals(1, lb.getTourStatus(me));
            assertEquals(400, me.getCoins());
        });
    }

    @Test
    public void registeringNeedsTheEntryPriceAndIsOverAtTheStart() throws Throwable {
        me = storeToken(server.createAccount("Me"));
        server.updateUser(me, "coins", "50");
        runGame(() -> {
            openTournament();
            onRender(() -> tap(findText(text("Registration") + "  " + 100)));
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            assertNotNull(server.waitForCommand("tour_register", TIMEOUT_MS));
            assertEquals(1, server.getLeaderboard().getTourStatus(me));
            assertEquals(50, me.getCoins());
            assertTrue(onRender(() -> shown(findText(text("Registration") + "  " + 100))));
            // once started (with two others), a player who did not register cannot any more
            assertTrue(server.getLeaderboard().registerForTour(server.createAccount("Anna")));
            assertTrue(server.getLeaderboard().registerForTour(server.createAccount("Boris")));
            server.getLeaderboard().start();
            await("not registered", () -> shown(findText(text("Not registered")))
                    && !shown(findText(text("Registration") + "  " + 100)));
        });
    }

    @Test
    public void aHallSectionWithoutWinnersShowsItsHeaderOnly() throws Throwable {
        storeToken(server.createAccount("Me"));
        runGame(() -> {
            openTournament();
            // nobody registered: the tournament is over at its start
            server.getLeaderboard().start();
            await("Finished", () -> findText(text("Finished")) != null);
            onRender(() -> tap(findText(text("Results"))));
            awaitScreen("the tournament's hall", () -> game().tourHallScreen);
            assertNotNull(server.waitForCommand("tour_get_hall_gold", TIMEOUT_MS));
            server.sendToAll("tour_hall", new JSONObject().put("type", "gold")
                    .put("desc", new JSONObject().put("tour", new JSONObject().put("en", "Cup").put("ru", "Cup")))
                    .put("items", new JSONObject().put("tour", new org.json.JSONArray())));
            await("the section's header", () -> findText("Cup") != null);
            assertTrue(onRender(() -> listedNames().isEmpty() && game().getScreen() == game().tourHallScreen));
        });
    }

    @Test
    public void theTourItemShowsTheTournamentPageInTheWebView() throws Throwable {
        storeToken(server.createAccount("Me"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("Tour"))));
            awaitScreen("the tour page", () -> game().tourScreen);
            StartActivity activity = (StartActivity) game().getMenuHandler();
            await("the page loaded", () -> activity.webView != null && shadowOf(activity.webView).getLastLoadedUrl() != null);
            String url = onRender(() -> shadowOf(activity.webView).getLastLoadedUrl());
            assertTrue(url, url.startsWith("http://" + server.getHost() + ":" + server.getHttpPort() + "/pages/en/tour.html?"));
            assertEquals(View.VISIBLE, (int) onRender(() -> activity.webView.getVisibility()));
            onRender(() -> pressBack());
            awaitMenu();
            await("the page hidden", () -> activity.webView.getVisibility() == View.INVISIBLE);
        });
    }

    @Test
    public void theTitleBarAndTheFriendsBubbleReadWithTheirWhiteText() throws Throwable {
        storeToken(server.createAccount("Me"));
        runGame(() -> {
            openLeaderboard();
            // the title and the Top toggle, white and (tapped) red, on the title bar
            Color bar = onRender(() -> regionColour(game().getAppController().getUiAtlas().findRegion("white")));
            assertTrue(onRender(() -> contrast(findText(text("Leaderboard")).getStyle().fontColor, bar)) >= 3);
            assertTrue(onRender(() -> contrast(findText(text("Top")).getStyle().fontColor, bar)) >= 3);
            onRender(() -> tap(findText(text("Top"))));
            assertEquals(Color.RED, onRender(() -> findText(text("Top")).getStyle().fontColor));
            assertTrue(contrast(Color.RED, bar) >= 3);
            // a friend's chat message is white text on the "message_white" bubble
            Color bubble = onRender(() -> regionColour(game().getAppController().getUiAtlas().findRegion("message_white")));
            assertTrue(contrast(game().getAppController().getWhiteStyle().fontColor, bubble) >= 3);
        });
    }

    // ---- helpers

    /** The colour at the middle of an atlas region (render thread). */
    private static Color regionColour(TextureRegion region) {
        TextureData data = region.getTexture().getTextureData();
        if (!data.isPrepared()) {
            data.prepare();
        }
        Pixmap pixmap = data.consumePixmap();
        Color colour = new Color(pixmap.getPixel(region.getRegionX() + region.getRegionWidth() / 2,
                region.getRegionY() + region.getRegionHeight() / 2));
        if (data.disposePixmap()) {
            pixmap.dispose();
        }
        return colour;
    }

    /** The contrast ratio of two colours as WCAG reckons it (1 to 21). */
    private static double contrast(Color a, Color b) {
        double la = luminance(a), lb = luminance(b);
        return (Math.max(la, lb) + 0.05) / (Math.min(la, lb) + 0.05);
    }

    private static double luminance(Color c) {
        float[] rgb = {c.r, c.g, c.b};
        double[] weight = {0.2126, 0.7152, 0.0722};
        double l = 0;
        for (int i = 0; i < 3; i++) {
            l += weight[i] * (rgb[i] <= 0.03928 ? rgb[i] / 12.92 : Math.pow((rgb[i] + 0.055) / 1.055, 2.4));
        }
        return l;
    }

    /** The server sends the player to the tournament (as for a promotion or a notification). */
    private void openTournament() throws Exception {
        awaitMenu();
        await("the tournament's data", () -> game().getConnection().tourInfo != null);
        server.sendToAll("screen_change", new JSONObject().put("screen", "tour"));
        awaitScreen("the tournament", () -> game().tournamentScreen);
    }

    /** Play on the tournament screen: the game's table fills and starts by itself; Back and Yes give it up. */
    private void playAndSurrender() throws Exception {
        int before = server.getReceivedCommands().size();
        onRender(() -> tap(findText(text("Play"))));
        awaitScreen("the tournament table", () -> game().tableScreen);
        assertTrue(game().tableScreen.hideBonus);
        await("the tournament game running", () -> game().tableScreen.controller.isTournament
                && game().tableScreen.controller.state == GameController.GAME_STATE.START);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        onRender(() -> pressBack());
        await("the surrender question", () -> ShadowAlertDialog.getLatestAlertDialog() != asked);
        onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
        await("surrender sent", () -> server.getReceivedCommands().subList(before, server.getReceivedCommands().size())
                .containsAll(java.util.Arrays.asList("tour_create", "surrender")));
        // the match is over: the table may be left
        await("the game stopped", () -> !game().tableScreen.isInitialized);
    }

    /** The countdown's text ("... m. 05 s. "), null when none is shown. */
    private String countdown() {
        Label label = findMatching(game().stage.getRoot(), ".*\\d+ " + java.util.regex.Pattern.quote(text("s.")) + " $");
        return label == null ? null : label.getText().toString();
    }

    private static Label findMatching(Group group, String regex) {
        for (Actor child : group.getChildren()) {
            if (child instanceof Label && ((Label) child).getText().toString().matches(regex)) {
                return (Label) child;
            }
            if (child instanceof Group) {
                Label found = findMatching((Group) child, regex);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The actor and every group it is in are visible (false for null). */
    private static boolean shown(Actor actor) {
        if (actor == null) {
            return false;
        }
        for (Actor a = actor; a != null; a = a.getParent()) {
            if (!a.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /** The names of the leaderboard rows on the stage (a hall's list), top to bottom. */
    private List<String> listedNames() {
        List<String> names = new ArrayList<>();
        collectRows(game().stage.getRoot(), names);
        return names;
    }

    private static void collectRows(Group group, List<String> names) {
        for (Actor child : group.getChildren()) {
            if (child instanceof RSTLeaderboardPosition) {
                names.add(nameOf((RSTLeaderboardPosition) child));
            } else if (child instanceof Group) {
                collectRows((Group) child, names);
            }
        }
    }

    private int countOf(String cmd) {
        int n = 0;
        for (String c : server.getReceivedCommands()) {
            if (c.equals(cmd)) {
                n++;
            }
        }
        return n;
    }

    private void openLeaderboard() throws Exception {
        awaitMenu();
        onRender(() -> tap(findText(text("Leaderboard"))));
        awaitScreen("the leaderboard", () -> game().leadersScreen);
    }

    /** A finger drags the list down at its top (or up at its bottom) past the edge and lets go. */
    private void pull(boolean atTop) throws Exception {
        ScrollPane pane = onRender(() -> game().leadersScreen.scrollPane);
        Stage stage = onRender(() -> pane.getStage());
        Vector2 middle = onRender(() -> stage.stageToScreenCoordinates(
                pane.localToStageCoordinates(new Vector2(pane.getWidth() / 2, pane.getHeight() / 2))));
        int x = (int) middle.x, y = (int) middle.y;
        onRender(() -> stage.touchDown(x, y, 0, Input.Buttons.LEFT));
        for (int i = 1; i <= 20; i++) {
            int dy = (atTop ? 1 : -1) * i * 15;
            onRender(() -> stage.touchDragged(x, y + dy, 0));
            Thread.sleep(20);
        }
        await("the list pulled past its edge", () -> atTop ? pane.getScrollY() < -45 : pane.getScrollY() > pane.getMaxY() + 45);
        Thread.sleep(100);
        onRender(() -> stage.touchUp(x, y + (atTop ? 300 : -300), 0, Input.Buttons.LEFT));
    }

    private List<RSTLeaderboardPosition> rows() {
        List<RSTLeaderboardPosition> rows = new ArrayList<>();
        if (game().leadersScreen.rowTable != null) {
            for (Actor a : game().leadersScreen.rowTable.getChildren()) {
                if (a instanceof RSTLeaderboardPosition) {
                    rows.add((RSTLeaderboardPosition) a);
                }
            }
        }
        return rows;
    }

    /** The names the rows show, top to bottom. */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (RSTLeaderboardPosition row : rows()) {
            names.add(nameOf(row));
        }
        return names;
    }

    private RSTLeaderboardPosition row(String name) {
        for (RSTLeaderboardPosition row : rows()) {
            if (nameOf(row).equals(name)) {
                return row;
            }
        }
        return null;
    }

    /** The name label: the first label child showing a player's name (after the avatar group). */
    private static String nameOf(RSTLeaderboardPosition row) {
        for (Actor a : row.getChildren()) {
            if (a instanceof Label) {
                return ((Label) a).getText().toString();
            }
        }
        return null;
    }

    /** The avatar image of a row: in its avatar group, the image right after the level badge. */
    private static Image avatarOf(RSTLeaderboardPosition row) {
        Group avatarGroup = null;
        for (Actor a : row.getChildren()) {
            if (a instanceof Group && !(a instanceof Label)) {
                avatarGroup = (Group) a;
                break;
            }
        }
        return (Image) avatarGroup.getChildren().get(2);
    }

    /** The names of the places first ... last of the season's rating (P1 best, "Me" at 15). */
    private static List<String> names(int first, int last) {
        List<String> names = new ArrayList<>();
        for (int i = first; i <= last; i++) {
            names.add(i == 15 ? "Me" : "P" + i);
        }
        return names;
    }
}
