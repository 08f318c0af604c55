package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Graphics;
import com.pelmelin.durak.utils.Card;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.junit.Test;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWCursorPosCallback;
import org.lwjgl.glfw.GLFWMouseButtonCallback;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.game.model.CardLayoutGroup;
import app.game.model.SeatSlot;
import app.settings.CardHand;
import app.table.TableScreen;
import standin.Account;
import standin.GameServerStandIn.Received;
import standin.TableCommands;

/** The card table: a seat, Ready, a round played from the deal to the result, and the rules it rests on. */
public class TableTest extends GameHost {

    @Test
    public void aSeatAndReadyDealTheCardsAndShowTheTrump() throws Throwable {
        start("Olga");
        runGame(() -> {
            sitAtQuickGame();
            TableCommands.Table t = serverTable();
            // the table built from "game", "cp", "p": own seat and the bot's seat filled
            await("the seats", () -> table().controller.playerCount == 2);
            await("the bot's name on its seat", () -> labelIn(game().stage.getRoot(), t.getSeat(1).getName().substring(0, 5), false));
            tapAction("Ready");
            assertNotNull(server.waitForCommand("ready", 5000));
            awaitDealt();
            // the hand is the one the server dealt, the trump is its trump
            assertEquals(t.getTrump(), onRender(() -> hand().trumpSuit));
            List<String> dealt = t.getSeat(0).getHand();
            for (String c : dealt) assertTrue(c, onRender(() -> hand().indexOfCard(c) != -1));
            assertEquals(String.valueOf(t.getDeckLeft()), onRender(() -> label("attackLabel").getText().toString()));
            // seat 0 (the player) attacks first: "Your turn" and no action yet
            assertTrue(onRender(() -> labelIn(table().actionPanel, text("Your turn"), true)));
        });
    }

    @Test
    public void aDroppedPlayerRejoinsAndGetsTheGameBack() throws Throwable {
        start("Lida");
        // servers.json reconnect_interval: the watchdog's delay
        server.setReconnectInterval(2500);
        runGame(() -> {
            sitAtQuickGame();
            TableCommands.Table t = serverTable();
            tapAction("Ready");
            awaitDealt();
            TableScreen before = table();
            List<String> dealt = t.getSeat(0).getHand();
            standin.PlatformCommands.of(server).dropConnections();
            // the watchdog logs in again; the saved game and seat (currentGame/currentPosition) -> "rejoin"
            Received rejoin = server.waitForCommand("rejoin", 20000);
            assertNotNull(rejoin);
            assertEquals(t.getId(), rejoin.params.optLong("id"));
            assertEquals(0, rejoin.params.optInt("p"));
            // a new table screen, rebuilt from "game", "hand", "turn" and "game_status": the same hand and trump
            await("the table again", () -> table() != before && game().getScreen() == table());
            awaitDealt();
            for (String c : dealt) assertTrue(c, onRender(() -> hand().indexOfCard(c) != -1));
            assertEquals(t.getTrump(), onRender(() -> hand().trumpSuit));
            assertTrue(onRender(() -> labelIn(table().actionPanel, text("Your turn"), true)));
        });
    }

    @Test
    public void aRoundIsPlayedFromTheDealToTheResult() throws Throwable {
        server.updateUser(start("Pavel"), "points", "100000");
        runGame(() -> {
            sitAtCreatedGame("create_game_players_2_", "create_game_cards_24_", "create_game_speed_fast");
            TableCommands.of(server).setBotDelay(100);
            stackDeck(24, DEAL_24, "♠A");
            tapAction("Ready");
            awaitDealt();
            TableCommands.Table t = serverTable();
            long points = server.findAccountByName("Pavel").getPoints();
            long end = System.currentTimeMillis() + 120000;
            while (server.waitForCommand("game_over", 0) == null && t.isStarted()) {
                assertTrue("the round ends (mode " + t.getMode(0) + "/" + myMode() + ", table " + t.getTableCards() + ")",
                        System.currentTimeMillis() < end);
                playOneStep(t);
            }
            await("game_over at the client", () -> table().controller.state.name().equals("END_ROUND")
                    || table().controller.state.name().equals("RESET") || table().controller.state.name().equals("WAIT"));
            // "win" showed the amounts: a plus and a minus label on the seats, the points changed by the bet
            long after = server.findAccountByName("Pavel").getPoints();
            // a win, a loss, or a draw when both hands run out together
            assertTrue(after == points + t.getBet() || after == points - t.getBet() || after == points);
            String shown = (after >= points ? "+" : "") + onRender(() -> game().formatCompactNumber(after - points));
            assertTrue(shown, onRender(() -> labelIn(game().stage.getRoot(), shown, false)));
            // game_reset: the table is ready for the next round (Ready again)
            awaitAction("Ready");
        });
    }

    @Test
    public void aRefusedMoveReturnsTheCardToTheHand() throws Throwable {
        start("Rita");
        runGame(() -> {
            sitAtQuickGame();
            stackDeck(36, DEAL_36, "♠7");
            tapAction("Ready");
            awaitDealt();
            TableCommands.Table t = serverTable();
            // the player attacks with ♣7, the bot beats it with ♣8; ♣K, a rank not on the table, comes back as "rt"
            dragToTable("♣7");
            awaitServer("the bot's beat", () -> "♣8".equals(t.getTableCards().get("♣7")));
            awaitIdle();
            int attacks = count("t");
            dragToTable("♣K");
            assertEquals("♣K", server.waitForCommand("t", attacks + 1, 5000).params.optString("c"));
            await("the card back in the hand", () -> hand().indexOfCard("♣K") != -1 && cardOf("♣K").state == 1);
            assertFalse(t.getTableCards().containsKey("♣K"));
            // Done; the bot attacks with ♦6: ♣K does not beat it and comes back as "rb"
            awaitPlayerDefends(t);
            assertEquals("♦6", openCard(t));
            // no transfer slot in a game without transfers
            assertEquals(-1, (int) onRender(() -> table().controller.table.indexOfName("sw")));
            awaitIdle();
            int beats = count("b");
            dragOnto("♣K", "♦6");
            Received b = server.waitForCommand("b", beats + 1, 5000);
            assertNotNull(b);
            assertEquals("♣K", b.params.optString("b"));
            await("the card back in the hand", () -> hand().indexOfCard("♣K") != -1 && cardOf("♣K").state == 1);
            assertEquals("", t.getTableCards().get("♦6"));
            // the action button still offers Take
            awaitAction("Take");
        });
    }

    @Test
    public void endTurnMovesTheTableToTheDiscardPileOrToTheTaker() throws Throwable {
        start("Semen");
        runGame(() -> {
            sitAtQuickGame();
            stackDeck(36, DEAL_36, "♠7");
            tapAction("Ready");
            awaitDealt();
            TableCommands.Table t = serverTable();
            // the player attacks until the bot beats a card and the player ends the turn with Done
            for (int i = 0; ; i++) {
                assertTrue("a turn the bot beats", i < 100);
                awaitIdle();
                if (myMode() == 1 && !t.getTableCards().isEmpty() && !t.getTableCards().containsValue("")) break;
                playOneStep(t);
            }
            int onTable = 0;
            for (String v : t.getTableCards().values()) onTable += v.isEmpty() ? 1 : 2;
            int discardedBefore = t.getDiscarded();
            int cardsBefore = onRender(() -> discardedCount());
            tapAction("Done");
            int sent = onTable;
            awaitServer("the table discarded", () -> t.getDiscarded() == discardedBefore + sent);
            await("the table in the discard pile", () -> discardedCount() == cardsBefore + sent);
            await("the table emptied", () -> table().controller.table.cardCount == 0);
            // show discard: the overlay opens and "discard" fills it with what the pile holds
            awaitIdle();
            onRender(() -> tap(table().actionPanel.bettingPanel.trashButton));
            assertNotNull(server.waitForCommand("show_discard", 5000));
            await("the discard overlay filled", () -> table().discardPile != null && table().discardPile.getStage() != null
                    && !table().discardPile.progressIcon.isVisible());
            // one use of the feature less ("features")
            await("two discard looks left", () -> table().actionPanel.bettingPanel.trashLabel.getText().toString().equals("2"));
            onRender(() -> table().discardPile.remove());
            // then the bot attacks: highlight greys the cards that do not beat it; the player takes,
            // the table goes into the player's hand
            awaitPlayerDefends(t);
            String attack = openCard(t);
            onRender(() -> tap(table().actionPanel.bettingPanel.helpButton));
            assertNotNull(server.waitForCommand("highlight", 5000));
            List<String> held = t.getSeat(0).getHand();
            await("the cards that do not beat " + attack + " grey", () -> {
                for (String c : held) if (cardOf(c).selected != !beats(c, attack, t.getTrump())) return false;
                return true;
            });
            int before = onRender(() -> hand().counts[table().controller.selectedCount]);
            tapAction("Take");
            Received end = server.waitForCommand("take", 5000);
            assertNotNull(end);
            await("the taken card in the hand", () -> hand().indexOfCard(attack) != -1);
            assertTrue(onRender(() -> hand().counts[table().controller.selectedCount]) > before);
            assertEquals(cardsBefore + sent, (int) onRender(() -> discardedCount()));
        });
    }

    @Test
    public void aTransferGoesOnlyOntoTheSlotOfATransferGame() throws Throwable {
        server.updateUser(start("Ulyana"), "points", "100000");
        runGame(() -> {
            sitAtCreatedGame("create_game_players_2_", "create_game_cards_24_", "create_game_speed_fast",
                    "create_game_variant_perevodnoi");
            assertTrue(serverTable().isSw());
            TableCommands.of(server).setBotDelay(100);
            stackDeck(24, DEAL_24, "♠A");
            tapAction("Ready");
            awaitDealt();
            TableCommands.Table t = serverTable();
            // defending, nothing beaten yet: the client lays the transfer slot ("sw") beside the attack
            for (int i = 0; ; i++) {
                assertTrue("a fresh attack on the player", i < 100);
                awaitPlayerDefends(t);
                if (t.getTableCards().size() == 1) break;
                playOneStep(t);
            }
            String attack = openCard(t);
            await("the transfer slot", () -> table().controller.table.indexOfName("sw") != -1);
            // a card of another rank on the slot is sent ("s") and refused ("rs"): it comes back
            String other = null;
            for (String c : t.getSeat(0).getHand()) if (rank(c) != rank(attack)) other = c;
            assertNotNull(other);
            String card = other;
            awaitIdle();
            dragOnto(card, "sw");
            assertEquals(card, server.waitForCommand("s", 5000).params.optString("c"));
            await("the card back in the hand", () -> hand().indexOfCard(card) != -1 && cardOf(card).state == 1);
            assertEquals(1, t.getTableCards().size());
            assertEquals(0, t.getDefender());
            // once a card is beaten the client offers no transfer any more
            String by = null;
            for (String c : t.getSeat(0).getHand()) if (beats(c, attack, t.getTrump())) by = c;
            assertNotNull(by);
            awaitIdle();
            dragOnto(by, attack);
            awaitServer("the beat", () -> !"".equals(t.getTableCards().getOrDefault(attack, "")));
            await("no transfer slot", () -> table().controller.table.indexOfName("sw") == -1);
        });
    }

    @Test
    public void backAsksAndSurrendersInPlayThenLeavesToTheMenu() throws Throwable {
        start("Tanya");
        runGame(() -> {
            sitAtQuickGame();
            tapAction("Ready");
            awaitDealt();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> pressBack());
            // the confirm dialog: Yes sends "surrender"
            await("the surrender question", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(text("Confirm text surrender"), onRender(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            assertNotNull(server.waitForCommand("surrender", 5000));
            awaitAction("Ready");
            onRender(() -> pressBack());
            Received leave = server.waitForCommand("leave", 5000);
            assertNotNull(leave);
            assertEquals(serverTableId, leave.params.optLong("id"));
            await("the menu", () -> game().getScreen() == game().mainMenuScreen);
        });
    }

    @Test
    public void aLossBelowTheLowestBetBringsTheFreeCreditsOffer() throws Throwable {
        // 10 credits: the quick game's bet is 10, a surrender loses them all
        start("Fima");
        runGame(() -> {
            sitAtQuickGame();
            tapAction("Ready");
            awaitDealt();
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> pressBack());
            await("the surrender question", () -> ShadowAlertDialog.getLatestAlertDialog() != before);
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            await("no credits, the free ones offered", () -> game().getConnection().points == 0
                    && game().getConnection().freeCredits > 0);
            long free = game().getConnection().freeCredits;
            long hours = game().getConnection().freeCreditsInterval / 3600;
            awaitAction("Ready");
            onRender(() -> pressBack());
            await("the menu", () -> game().getScreen() == game().mainMenuScreen);
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            await("the create screen", () -> game().getScreen() == game().createGameScreen);
            AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(findText(text("Create"))));
            await("the offer", () -> ShadowAlertDialog.getLatestAlertDialog() != shown);
            assertEquals(text("Not enough credits. You can take1") + free + text("Not enough credits. You can take2") + hours
                    + text("Not enough credits. You can take3") + free + text("Not enough credits. You can take4"),
                    onRender(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // Yes: the credits shop, whose FREE package shows and pays the offered credits (the ad fails to load,
            // the client's fallback asks for them)
            onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
            awaitScreen("the credits shop", () -> game().pointsShopScreen);
            await("the FREE package", () -> find("buy0") != null && findText((Group) find("buy0"), String.valueOf(free)) != null);
            onRender(() -> tap(find("buy0")));
            await("the free credits", () -> game().getConnection().points == free);
            // once: back in the shop, a second FREE within the wait is refused with the time left
            awaitScreen("back at Create", () -> game().createGameScreen);
            onRender(() -> pressBack());
            awaitScreen("the credits shop again", () -> game().pointsShopScreen);
            await("the FREE package", () -> find("buy0") != null);
            AlertDialog taken = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(find("buy0")));
            String wait = text("Next free credits") + hours + text("h") + 0 + text("m");
            String waitLess = text("Next free credits") + (hours - 1) + text("h") + 59 + text("m");
            await("the wait", () -> ShadowAlertDialog.getLatestAlertDialog() != taken && java.util.Arrays.asList(wait, waitLess)
                    .contains(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertEquals(free, game().getConnection().points);
            // a bet within the free credits is created
            onRender(() -> pressBack());
            awaitMenu();
            onRender(() -> tap(find("bottomButtonImageCreate game")));
            awaitScreen("the create screen", () -> game().createGameScreen);
            onRender(() -> tap(findText(text("Create"))));
            assertNotNull(server.waitForCommand("create", 5000));
            awaitScreen("the table", () -> game().tableScreen);
        });
    }

    @Test
    public void aTableOutOfStepIsAskedForAndLaidAgainAsTheServerHoldsIt() throws Throwable {
        start("Gleb");
        runGame(() -> {
            sitAtQuickGame();
            tapAction("Ready");
            awaitDealt();
            TableCommands.Table t = serverTable();
            String first = lowest(t.getSeat(0).getHand(), t.getTrump());
            dragToTable(first);
            awaitServer("the bot's answer", () -> !"".equals(t.getTableCards().get(first)) || t.getSeat(1).getHand().size() > 6);
            awaitIdle();
            Map<String, String> held = t.getTableCards();
            assertFalse(held.isEmpty());
            // a table card out of step (not laid): the screen's check (its timer runs it after moves) asks for the table
            onRender(() -> {
                cardOf(first).state = 0;
                java.lang.reflect.Method check = TableScreen.class.getDeclaredMethod("verifyTable");
                check.setAccessible(true);
                return check.invoke(table());
            });
            assertNotNull(server.waitForCommand("get_table", TIMEOUT_MS));
            await("the table laid as the server holds it", () -> {
                for (Map.Entry<String, String> e : held.entrySet()) {
                    for (String c : new String[] {e.getKey(), e.getValue()}) {
                        if (!c.isEmpty() && (cardOf(c).state != 2 || !(cardOf(c).getParent() instanceof SeatSlot))) return false;
                    }
                }
                return true;
            });
        });
    }

    @Test
    public void aCheatAtASharpersTableIsCaughtByATapOnIt() throws Throwable {
        server.updateUser(start("Vasya"), "points", "100000");
        runGame(() -> {
            sitAtCreatedGame("create_game_players_2_", "create_game_cards_24_", "create_game_speed_fast",
                    "create_game_regim_s_shulerami");
            TableCommands.Table t = serverTable();
            assertTrue(t.isCh());
            TableCommands.of(server).setBotDelay(100);
            // known hands: the player ♥A ♣9 ♦9 ♥9 ♣10 ♦10, the bot ♣J ♣Q ♦J ♦Q ♥10 ♥J; trump ♠, the deck's rest
            // ♣K ♣A ♦K ♦A ♥Q ♥K ♠10 ♠J ♠Q ♠K ♠A ♠9
            TableCommands.of(server).stackNextDeck(List.of("♥A", "♣J", "♣9", "♣Q", "♦9", "♦J", "♥9", "♦Q", "♣10", "♥10",
                    "♦10", "♥J", "♣K", "♣A", "♦K", "♦A", "♥Q", "♥K", "♠10", "♠J", "♠Q", "♠K", "♠A", "♠9"));
            tapAction("Ready");
            awaitDealt();
            // nothing of the bot's beats the ace: it covers it with its lowest card all the same (let through)
            dragToTable("♥A");
            awaitServer("the bot's cheat", () -> "♥10".equals(t.getTableCards().get("♥A")));
            await("the cheat on the table", () -> cardOf("♥10").state == 2 && !cardOf("♥10").hasActions());
            awaitAction("Done");
            // the player taps it: "chb" {c, b}, "chs": the card goes back to the bot, the bot's seat gets the
            // bandit mark, the ace lies open and the caught bot takes
            onRender(() -> tap(cardOf("♥10")));
            Received chb = server.waitForCommand("chb", 5000);
            assertNotNull(chb);
            assertEquals("♥A", chb.params.optString("c"));
            assertEquals("♥10", chb.params.optString("b"));
            await("the card back at the bot's seat", () -> cardOf("♥10").state == 41 && hand().counts[1] == 6);
            await("the bandit mark on the bot's seat", () -> place(1).banditIcon.isVisible()
                    && place(1).banditIcon.getParent() == place(1) && !place(1).banditIcon.hasActions());
            assertTrue(onRender(() -> table().controller.table.indexOfName("♥A") != -1
                    && table().controller.table.indexOfName("♥10") == -1));
            awaitAction("Pass");
            assertEquals(7, t.getMode(1));
            tapAction("Pass");
            awaitServer("the bot took", () -> t.getTableCards().isEmpty() && t.getSeat(1).getHand().contains("♥A"));
            // the bot beats a club, Done: then the bot attacks and the player answers with a card that does not
            // beat; it is let through, the bot sees it and catches it: back in the player's hand, Take again
            awaitIdle();
            dragToTable("♣9");
            awaitServer("the bot's beat", () -> "♣J".equals(t.getTableCards().get("♣9")));
            tapAction("Done");
            awaitPlayerDefends(t);
            String attack = openCard(t);
            String wrong = null;
            for (String c : t.getSeat(0).getHand()) if (!beats(c, attack, t.getTrump())) wrong = c;
            assertNotNull(wrong);
            String card = wrong;
            awaitIdle();
            int beats = count("b");
            dragOnto(card, attack);
            assertEquals(card, server.waitForCommand("b", beats + 1, 5000).params.optString("b"));
            await("the caught card back in the hand", () -> hand().indexOfCard(card) != -1 && cardOf(card).state == 1
                    && place(0).banditIcon.isVisible());
            assertTrue(t.getSeat(0).getHand().contains(card));
            assertEquals("", t.getTableCards().get(attack));
            awaitAction("Take");
        });
    }

    @Test
    public void aFreeSlotBetweenBeatenOnesTakesADropOnItsWholeRow() throws Throwable {
        start("Rita");
        runGame(() -> {
            sitAtQuickGame();
            await("the seats", () -> table().controller.playerCount == 2);
            // six cards on the table in two rows of three, the third, fourth and sixth beaten: the
            // fifth (lower middle) is the lower row's only free slot and takes a drop anywhere in that row
            int slot = onRender(() -> {
                CardLayoutGroup slots = table().controller.table;
                for (String c : new String[] {"♠6", "♠7", "♠8", "♠9", "♠10", "♠J"}) slots.addCard(c, "", false);
                for (String c : new String[] {"♠8", "♠9", "♠J"}) slots.addCard(c, "♠A", true);
                SeatSlot free = slots.cards.get(4);
                return table().controller.findSlotAt(slots.getX() + free.cardWidth * 0.5f, slots.getY() + free.cardHeight * 0.5f);
            });
            assertEquals(4, slot);
        });
    }

    @Test
    public void aSmileChosenOnTheOwnSeatShowsOnIt() throws Throwable {
        start("Zoya");
        runGame(() -> {
            sitAtQuickGame();
            await("the seats", () -> table().controller.playerCount == 2);
            Group panel = (Group) field(table(), "overlay");
            // a tap on the own seat opens the smile panel; a smile there sends "smile" {id} and closes it
            onRender(() -> tap(place(0)));
            await("the smile panel", () -> panel.isVisible());
            onRender(() -> tap(panel.findActor("smilie_7_")));
            Received smile = server.waitForCommand("smile", 5000);
            assertNotNull(smile);
            assertEquals(7, smile.params.optInt("id"));
            assertFalse(onRender(() -> panel.isVisible()));
            // "smile" {p, id, a} back: the smile shows on the own seat for a while
            await("the smile on the own seat", () -> place(0).findActor("smile0") != null);
        });
    }

    @Test
    public void aDoubleTapFiresTheActionButtonWhenTheSettingIsOn() throws Throwable {
        start("Yura");
        runGame(() -> {
            await("the main menu", () -> game().getScreen() == game().mainMenuScreen);
            onRender(() -> tap(findText(text("Settings"))));
            await("the settings", () -> game().getScreen() == game().settingsScreen);
            onRender(() -> tap(find("doubleTap")));
            assertTrue(onRender(() -> game().getAppController().getPreferences().getBoolean("Double tap action", false)));
            onRender(() -> pressBack());
            sitAtQuickGame();
            awaitAction("Ready");
            float[] at = onRender(() -> new float[] {game().stage.getWidth() * 0.5f, game().stage.getHeight() * 0.55f});
            // one tap on the table does nothing
            cursor(at[0], at[1], GLFW.GLFW_PRESS);
            cursor(at[0], at[1], GLFW.GLFW_RELEASE);
            Thread.sleep(600);
            assertEquals(0, count("ready"));
            // two quick taps fire the action button: Ready
            for (int i = 0; i < 2; i++) {
                cursor(at[0], at[1], GLFW.GLFW_PRESS);
                cursor(at[0], at[1], GLFW.GLFW_RELEASE);
            }
            assertNotNull(server.waitForCommand("ready", 5000));
        });
    }

    @Test
    public void aSwipeFromTheLeftStripToTheRightEdgeSortsTheHand() throws Throwable {
        start("Xenia");
        runGame(() -> {
            sitAtQuickGame();
            tapAction("Ready");
            awaitDealt();
            List<String> before = onRender(() -> shown());
            // first swipe: the hand reversed ("turnSort" stored)
            swipeToTheRightEdge();
            List<String> reversed = new ArrayList<>(before);
            java.util.Collections.reverse(reversed);
            await("the hand reversed", () -> shown().equals(reversed));
            assertTrue(onRender(() -> game().getAppController().getPreferences().getBoolean("turnSort", false)));
            awaitIdle();
            // second swipe: sorted by value ("valueSort"), the cards laid out left to right in that order
            swipeToTheRightEdge();
            await("the hand sorted by value", () -> {
                List<String> now = shown();
                for (int i = 1; i < now.size(); i++) if (rank(now.get(i - 1)) > rank(now.get(i))) return false;
                return now.size() == before.size() && now.containsAll(before);
            });
            assertTrue(onRender(() -> game().getAppController().getPreferences().getBoolean("valueSort", false)));
            await("the cards in that order", () -> {
                List<String> now = shown();
                for (int i = 1; i < now.size(); i++) {
                    if (cardOf(now.get(i)).hasActions() || cardOf(now.get(i - 1)).getX() >= cardOf(now.get(i)).getX()) return false;
                }
                return true;
            });
        });
    }

    // ---- a player's moves through the window ----

    /** One move of the player, whatever the mode asks for: attack with the lowest card, beat, or take/done/pass. */
    private void playOneStep(TableCommands.Table t) throws Exception {
        awaitIdle();
        if (!t.isStarted()) return;
        int mode = t.getMode(0);
        if (mode != myMode()) {
            Thread.sleep(50);
            return;
        }
        Map<String, String> onTable = t.getTableCards();
        if (mode == 1 && onTable.isEmpty()) {
            String card = lowest(t.getSeat(0).getHand(), t.getTrump());
            dragToTable(card);
            // a drop beside the table puts the card back and the player tries again
            await("the attack", () -> !t.getTableCards().isEmpty() || !t.isStarted() || backInHand(card));
        } else if (mode == 1 && !onTable.containsValue("")) {
            tapAction("Done");
            awaitServer("end of the turn", () -> t.getTableCards().isEmpty() || !t.isStarted());
        } else if (mode == 0) {
            tapAction("Pass");
            awaitServer("end of the turn", () -> t.getTableCards().isEmpty() || !t.isStarted());
        } else if (mode == 9 && onTable.containsValue("")) {
            String attack = openCard(t);
            String by = null;
            for (String c : t.getSeat(0).getHand()) {
                if (beats(c, attack, t.getTrump()) && (by == null || value(c, t.getTrump()) < value(by, t.getTrump()))) by = c;
            }
            // a beat the hand put back twice (a drop beside that card's place): the player takes instead
            if (by == null || missedBeats >= 2) {
                missedBeats = 0;
                tapAction("Take");
                awaitServer("the take", () -> t.getTableCards().isEmpty() || !t.isStarted());
            } else {
                int laid = t.getTableCards().size();
                String card = by;
                dragOnto(card, attack);
                await("the beat", () -> !attack.equals(openCard(t)) || t.getTableCards().size() != laid || !t.isStarted()
                        || backInHand(card));
                if (attack.equals(openCard(t)) && t.getTableCards().size() == laid) missedBeats++;
            }
        } else {
            Thread.sleep(100);
        }
    }

    private int missedBeats;

    private void awaitPlayerDefends(TableCommands.Table t) throws Exception {
        for (int i = 0; i < 100; i++) {
            awaitIdle();
            if (t.getMode(0) == 9 && openCard(t) != null) {
                // the server has the player defend: wait for the client's "mode" rather than play on
                await("the player defends", () -> table().controller.stackSizes[table().controller.selectedCount] == 9);
                return;
            }
            playOneStep(t);
        }
        throw new AssertionError("the player never had to defend");
    }

    /** Drags a hand card up into the middle of the table. */
    private void dragToTable(String code) throws Exception {
        float[] to = onRender(() -> {
            return new float[] {game().stage.getWidth() * 0.5f, game().stage.getHeight() * 0.55f};
        });
        drag(code, to[0], to[1]);
    }

    /** Drags a hand card onto a card on the table (its top edge into that card's slot). */
    private void dragOnto(String code, String onto) throws Exception {
        float[] to = onRender(() -> {
            Card c = cardOf(onto);
            Vector2 p = c.localToStageCoordinates(new Vector2(c.getWidth() * 0.3f, c.getHeight() * 0.3f));
            return new float[] {p.x, p.y};
        });
        drag(code, to[0], to[1]);
    }

    /**
     * A finger through the window's own input path (GLFW's cursor and button callbacks): down on the visible
     * part of the hand card, straight up to lift it, then to (x, topY) for the card's top edge, and up.
     */
    private void drag(String code, float x, float topY) throws Exception {
        float[] from = onRender(() -> visiblePoint(code));
        for (int i = 0; from == null && i < 10; i++) {
            // still on its way into the hand
            Thread.sleep(200);
            from = onRender(() -> visiblePoint(code));
        }
        assertNotNull("a visible part of " + code, from);
        String picked = "";
        for (int attempt = 0; attempt < 3 && !code.equals(picked); attempt++) {
            if (attempt > 0) {
                cursor(from[0], from[1], GLFW.GLFW_RELEASE);
                Thread.sleep(300);
            }
            cursor(from[0], from[1], GLFW.GLFW_PRESS);
            Thread.sleep(60);
            picked = onRender(() -> (String) field(table(), "draggedKey"));
        }
        assertEquals("the finger is on " + code + " " + onRender(() -> cardOf(code).getX() + "," + cardOf(code).getY() + " x"
                + cardOf(code).getScaleX() + " state " + cardOf(code).state + " at " + hand().indexOfCard(code) + "/"
                + hand().counts[table().controller.selectedCount] + " dealing " + field(table(), "dealing")), code, picked);
        float y = from[1];
        for (int i = 1; i <= 4; i++) {
            cursor(from[0], from[1] + 15 * i, -1);
            Thread.sleep(30);
        }
        float top = onRender(() -> cardOf(code).getTop());
        float dy = topY - top;
        float startY = from[1] + 60;
        for (int i = 1; i <= 6; i++) {
            cursor(from[0] + (x - from[0]) * i / 6f, startY + dy * i / 6f, -1);
            Thread.sleep(30);
        }
        cursor(x, startY + dy, GLFW.GLFW_RELEASE);
        Thread.sleep(100);
    }

    /**
     * A point of the hand card that the finger reaches (not under the next card nor the bottom bar), between
     * its left edge and the next card's, where the hand reads the finger as on this card; null if none.
     */
    private float[] visiblePoint(String code) {
        Card c = cardOf(code);
        int i = hand().indexOfCard(code);
        float right = i + 1 < hand().counts[table().controller.selectedCount]
                ? cardOf(hand().shownCards[i + 1]).getX() : Float.MAX_VALUE;
        for (float fy = 0.9f; fy > 0.2f; fy -= 0.1f) {
            for (float fx = 0.05f; fx < 0.95f; fx += 0.1f) {
                Vector2 p = c.localToStageCoordinates(new Vector2(c.getWidth() * fx, c.getHeight() * fy));
                Actor hit = game().stage.hit(p.x, p.y, true);
                if (hit != null && (hit == c || hit.isDescendantOf(c)) && p.x >= c.getX() && p.x < right) {
                    return new float[] {p.x, p.y};
                }
            }
        }
        return null;
    }

    /** A finger down on the strip at the left (below the deck), across to the right edge, and up. */
    private void swipeToTheRightEdge() throws Exception {
        float[] from = onRender(() -> {
            Group strip = (Group) field(table(), "overlayGroup");
            for (float fy = 0.9f; fy > 0.05f; fy -= 0.05f) {
                Vector2 p = strip.localToStageCoordinates(new Vector2(strip.getWidth() * 0.5f, strip.getHeight() * fy));
                if (game().stage.hit(p.x, p.y, true) == strip) return new float[] {p.x, p.y};
            }
            return null;
        });
        assertNotNull("a reachable point of the strip", from);
        float right = onRender(() -> game().stage.getWidth() - 20);
        cursor(from[0], from[1], GLFW.GLFW_PRESS);
        for (int i = 1; i <= 5; i++) {
            cursor(from[0] + (right - from[0]) * i / 5f, from[1], -1);
            Thread.sleep(20);
        }
        cursor(right, from[1], GLFW.GLFW_RELEASE);
    }

    /** Moves the pointer to a stage point and presses/releases the left button (-1: only moves). */
    private void cursor(float stageX, float stageY, int action) throws Exception {
        onRender(() -> {
            try {
                Vector2 p = game().stage.stageToScreenCoordinates(new Vector2(stageX, stageY));
                long window = ((Lwjgl3Graphics) Gdx.graphics).getWindow().getWindowHandle();
                ((GLFWCursorPosCallback) field(Gdx.input, "cursorPosCallback")).invoke(window, p.x, p.y);
                if (action >= 0) {
                    ((GLFWMouseButtonCallback) field(Gdx.input, "mouseButtonCallback"))
                            .invoke(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, action, 0);
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    private void tapAction(String action) throws Exception {
        awaitAction(action);
        onRender(() -> tap(table().actionPanel.actionButton));
    }

    // ---- the start ----

    private long serverTableId;

    private void sitAtQuickGame() throws Exception {
        await("the main menu, logged in", () -> game().getScreen() == game().mainMenuScreen
                && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
        onRender(() -> tap(findText(text("Quick game"))));
        await("the table", () -> game().getScreen() == game().tableScreen);
        assertNotNull(server.waitForCommand("quick_game", 5000));
        awaitServer("a seat", () -> serverTable() != null && serverTable().getSeated() == 2);
        serverTableId = serverTable().getId();
    }

    /** Create game (bottom bar): the chosen options, Create; a stand-in bot then takes each free seat. */
    private void sitAtCreatedGame(String... icons) throws Exception {
        await("the main menu, logged in", () -> game().getScreen() == game().mainMenuScreen
                && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
        onRender(() -> tap(find("bottomButtonImageCreate game")));
        await("the create screen", () -> game().getScreen() == game().createGameScreen);
        assertNotNull(server.waitForCommand("gb", 5000));
        for (String icon : icons) {
            await("the option " + icon, () -> icon(game().stage.getRoot(), icon) != null);
            onRender(() -> tap(icon(game().stage.getRoot(), icon)));
        }
        onRender(() -> tap(findText(text("Create"))));
        assertNotNull(server.waitForCommand("create", 5000));
        await("the table", () -> game().getScreen() == game().tableScreen);
        awaitServer("a seat", () -> serverTable() != null);
        serverTableId = serverTable().getId();
        TableCommands.fillWithBots(server, serverTableId);
    }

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

    private void awaitDealt() throws Exception {
        await("six cards in the hand", () -> hand() != null && hand().counts[table().controller.selectedCount] == 6
                && hand().trumpSuit.length() > 1);
        awaitIdle();
    }

    /**
     * Known hands (before Ready): the deal's cards first (a card a seat in turn, the player first), the rest of the
     * deck by suit and rank, the trump last; so no test rests on the shuffle.
     */
    private void stackDeck(int size, String dealt, String trump) {
        List<String> deck = new ArrayList<>(List.of(dealt.split(" ")));
        for (String suit : "♠ ♣ ♦ ♥".split(" ")) {
            for (String r : RANKS.split(" ")) {
                String c = suit + r;
                if (rank(c) >= 13 - size / 4 && !deck.contains(c) && !c.equals(trump)) deck.add(c);
            }
        }
        deck.add(trump);
        assertEquals("a deck of " + size, size, deck.size());
        TableCommands.of(server).stackNextDeck(deck);
    }

    private Account start(String name) {
        Account account = server.createAccount(name);
        prefs("PELMELIN").putString("PELMELIN-DURAK-TOKEN", account.getToken()).flush();
        return account;
    }

    // ---- reading the table ----

    private TableCommands.Table serverTable() {
        for (standin.GameServerStandIn.Session s : server.getSessions()) {
            TableCommands.Table t = TableCommands.tableOf(server, s);
            if (t != null) return t;
        }
        return null;
    }

    private TableScreen table() {
        return game().tableScreen;
    }

    private CardHand hand() {
        return (CardHand) field(table(), "gameState");
    }

    /** The place showing the seat (the own seat is place 0). */
    private com.pelmelin.durak.utils.RSTGamePlace place(int seat) {
        for (com.pelmelin.durak.utils.RSTGamePlace p : (com.pelmelin.durak.utils.RSTGamePlace[]) field(table(), "places")) {
            if (p.seatIndex == seat) return p;
        }
        throw new AssertionError("no place of seat " + seat);
    }

    /** The own hand in the order it is shown. */
    private List<String> shown() {
        return new ArrayList<>(java.util.Arrays.asList(hand().shownCards).subList(0, hand().counts[table().controller.selectedCount]));
    }

    private int myMode() throws Exception {
        return onRender(() -> table().controller.stackSizes[table().controller.selectedCount]);
    }

    private Card cardOf(String code) {
        for (Card c : table().cards) if (c != null && code.equals(c.code)) return c;
        throw new AssertionError("no card " + code);
    }

    /** Cards that lie in the discard pile (the group end_turn moves them to). */
    private int discardedCount() {
        Group pile = (Group) field(table(), "sideGroup");
        return pile.getChildren().size;
    }

    /** The card lies in the hand again, nothing held (a drop the client did not send). */
    private boolean backInHand(String card) {
        return hand().indexOfCard(card) != -1 && cardOf(card).state == 1 && field(table(), "selectedCard") == null
                && !cardOf(card).hasActions();
    }

    private boolean holds(List<String> cards) {
        for (String c : cards) {
            if (hand().indexOfCard(c) == -1 || cardOf(c).state != 1 || cardOf(c).hasActions()) return false;
        }
        return true;
    }

    private Label label(String name) {
        return (Label) field(table(), name);
    }

    /** Nothing moving, and the hand holds what the server dealt. */
    private void awaitIdle() throws Exception {
        TableCommands.Table t = serverTable();
        long end = System.currentTimeMillis() + 20000;
        while (!onRender(() -> !(boolean) field(table(), "dealing") && !(boolean) field(table(), "isAnimating")
                && field(table(), "selectedCard") == null && table().controller.state.name().equals("START")
                && (t == null || holds(t.getSeat(0).getHand())))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the table never came to rest: " + onRender(() -> "dealing " + field(table(), "dealing")
                        + ", animating " + field(table(), "isAnimating") + ", held " + field(table(), "selectedCard")
                        + ", state " + table().controller.state + ", server hand " + (t == null ? null : t.getSeat(0).getHand())
                        + ", client hand " + java.util.Arrays.asList(hand().shownCards).subList(0, hand().counts[table().controller.selectedCount])));
            }
            Thread.sleep(50);
        }
        Thread.sleep(150);
    }

    private void awaitAction(String action) throws Exception {
        await("the action button " + action, () -> table() != null && table().actionPanel != null
                && table().actionPanel.actionButton.isVisible()
                && labelIn(table().actionPanel, text(action), true));
    }

    private static void awaitServer(String what, java.util.function.BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(30);
        }
    }

    private static boolean labelIn(Group group, String text, boolean exact) {
        for (Actor a : group.getChildren()) {
            if (a instanceof Label && a.isVisible()) {
                String shown = ((Label) a).getText().toString();
                if (exact ? shown.equals(text) : shown.startsWith(text)) return true;
            }
            if (a instanceof Group && a.isVisible() && labelIn((Group) a, text, exact)) return true;
        }
        return false;
    }

    private static Object field(Object owner, String name) {
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    // ---- the rules, as the player reads them ----

    private static final String RANKS = "2 3 4 5 6 7 8 9 10 J Q K A";
    /** A quick game's deal: the player ♣7 ♥8 ♥9 ♦10 ♠J ♣K, the bot ♣8 ♦6 ♥6 ♦7 ♥J ♠6 (trump ♠7). */
    private static final String DEAL_36 = "♣7 ♣8 ♥8 ♦6 ♥9 ♥6 ♦10 ♦7 ♠J ♥J ♣K ♠6";
    /** A 24-card deal: the player ♣9 ♥10 ♦J ♥Q ♠K ♣A, the bot ♣10 ♦9 ♥9 ♦Q ♥J ♠9 (trump ♠A). */
    private static final String DEAL_24 = "♣9 ♣10 ♥10 ♦9 ♦J ♥9 ♥Q ♦Q ♠K ♥J ♣A ♠9";

    private static int rank(String card) {
        List<String> r = new ArrayList<>(List.of(RANKS.split(" ")));
        return r.indexOf(card.substring(1));
    }

    private static boolean beats(String by, String card, String trump) {
        if (by.charAt(0) == card.charAt(0)) return rank(by) > rank(card);
        return by.charAt(0) == trump.charAt(0);
    }

    private static int value(String card, String trump) {
        return rank(card) + (card.charAt(0) == trump.charAt(0) ? 100 : 0);
    }

    private static String lowest(List<String> hand, String trump) {
        String low = null;
        for (String c : hand) if (low == null || value(c, trump) < value(low, trump)) low = c;
        return low;
    }

    private static String openCard(TableCommands.Table t) {
        for (Map.Entry<String, String> e : t.getTableCards().entrySet()) if (e.getValue().isEmpty()) return e.getKey();
        return null;
    }
}
