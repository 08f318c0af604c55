/*
 * Drives the friend list, player profiles, chat and coin gifts end to end: each test sets up
 * accounts and their friend links on the test server, starts the game with runGame, and then taps
 * and types in the window while waiting with await for the screens to change. Each check is made
 * twice where it can, once on the commands the game sends (waitForCommand and their params) and
 * once on the server's stored state or the actors on screen. Scene actors are read inside onRender
 * lambdas, and private fields of screens and rows are reached with the reflective field helper at
 * the bottom. The step helpers keep the order a user needs: log in and reach the menu, open the
 * friends screen, then a row, a profile or a chat.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import app.betting.UserProfileDialog;
import standin.Account;
import standin.FriendsCommands;
import standin.GameServerStandIn.Received;

/** Friends, player profiles, chat and coin gifts, driven through the window the way a user does. */
public class FriendsTest extends GameHost {

    @Test
    public void theFriendListShowsOnlineFriendsFirstAndMarksRequestsAndInvites() throws Throwable {
        // The logged-in user has two friends (one online), one request received and one sent, so
        // the list should end up with four rows.
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        Account carl = server.createAccount("Carl");
        Account dina = server.createAccount("Dina");
        Account egor = server.createAccount("Egor");
        befriend(me, bob);
        befriend(me, carl);
        // Only this friend is online, so its row must come first even though the other friend was
        // added earlier.
        friends().setOnline(carl, true);
        // A request from another player to the user shows on the user's row for that player as
        // "Friend request"; the reverse call below gives "Request sent".
        friends().request(dina, me);
        friends().request(me, egor);
        runGame(() -> {
            openFriends();
            assertNotNull(server.waitForCommand("friend_list", TIMEOUT_MS));
            // The four-row wait comes before any row lookup, since rows are added after
            // friend_list is answered.
            await("four rows", () -> rowNames().size() == 4);
            // Rows carry the friend id as their actor name, so the first name is compared with the
            // online friend's id.
            assertEquals(String.valueOf(carl.getId()), rowNames().get(0));
            assertTrue(onRender(() -> rowText(dina, "Friend request") && rowText(egor, "Request sent")
                    && !rowText(bob, "Friend request") && !rowText(bob, "Request sent")));
            // Only a friend's row shows the mail button, and the invite button is hidden as long
            // as the list has rows.
            assertTrue(onRender(() -> button(row(bob), "mailButton").isVisible() && !button(row(dina), "mailButton").isVisible()
                    && !((Actor) field(game().friendsScreen, "inviteButton")).isVisible()));
        });
    }

    @Test
    public void aFriendComingOnlineMovesToTheTopAndARemovedFriendLeaves() throws Throwable {
        // Both friends start offline, so the first one added leads until the other comes online.
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        Account carl = server.createAccount("Carl");
        befriend(me, bob);
        befriend(me, carl);
        runGame(() -> {
            openFriends();
            await("two rows", () -> rowNames().size() == 2);
            assertEquals(String.valueOf(bob.getId()), rowNames().get(0));
            friends().setOnline(carl, true);
            await("Carl on top", () -> rowNames().get(0).equals(String.valueOf(carl.getId())));
            // The friends map of the screen is read too: its first key follows the row order, so
            // after the status change it is the online friend.
            assertEquals(carl.getId(), (long) onRender(() -> game().friendsScreen.friends.keySet().iterator().next()));
            // A removal made by the friend must take the row and the map entry away without any
            // tap by the user.
            friends().delete(carl, me);
            await("Carl's row gone", () -> rowNames().equals(List.of(String.valueOf(bob.getId()))));
            assertNull(onRender(() -> game().friendsScreen.friends.get(carl.getId())));
            friends().delete(bob, me);
            // With the last friend gone the list is empty, and only then does the invite button
            // show.
            await("the invite button", () -> rowNames().isEmpty() && ((Actor) field(game().friendsScreen, "inviteButton")).isVisible());
        });
    }

    @Test
    public void aPlayerFoundByIdGetsAFriendRequest() throws Throwable {
        // The second account has no link to the user, so its profile offers "toFriends".
        Account me = storeToken(server.createAccount("Anna"));
        Account zoe = server.createAccount("Zoe");
        runGame(() -> {
            openFriends();
            onRender(() -> tap((Actor) field(game().friendsScreen, "searchButton")));
            await("the search screen", () -> game().getScreen() == game().userListScreen);
            onRender(() -> {
                // The query field of the search screen is a wrapper, so its inner textField is
                // fetched before tapping; the typed newline submits the id.
                tap((Actor) field(field(game().userListScreen, "queryField"), "textField"));
                type(zoe.getId() + "\n");
            });
            // Submitting an id asks the server for that user's info, which is what opens the
            // profile.
            Received asked = server.waitForCommand("get_user_info", TIMEOUT_MS);
            assertEquals(zoe.getId(), asked.params.optLong("id"));
            await("Zoe's profile", () -> dialog().getStage() != null && findText("Zoe") != null && findText(text("toFriends")) != null);
            onRender(() -> tap(findText(text("toFriends"))));
            // Tapping "toFriends" sends friend_request with the stranger's id.
            assertEquals(zoe.getId(), server.waitForCommand("friend_request", TIMEOUT_MS).params.optLong("id"));
            // The server records the request as a request from the user to the stranger, while the
            // app already keeps the stranger in its friends map.
            await("the request on both sides", () -> FriendsCommands.REQUEST.equals(friends().kind(zoe, me))
                    && game().friendsScreen.friends.containsKey(zoe.getId()));
            onRender(() -> pressBack());
            // Back returns to the friends screen, where the new row is marked as a request the
            // user sent.
            await("the friends screen with Zoe marked", () -> game().getScreen() == game().friendsScreen
                    && row(zoe) != null && rowText(zoe, "Request sent"));
        });
    }

    @Test
    public void aRequestIsAcceptedAndAnotherRefused() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account dina = server.createAccount("Dina");
        Account fedor = server.createAccount("Fedor");
        // Both players asked the user, so both rows are request rows showing the add and cancel
        // buttons.
        friends().request(dina, me);
        friends().request(fedor, me);
        runGame(() -> {
            openFriends();
            await("two requests", () -> rowNames().size() == 2);
            // On a request row the add button accepts: it sends friend_request for the asker,
            // which turns the pair into friends.
            onRender(() -> tap(button(row(dina), "addButton")));
            await("Dina a friend", () -> FriendsCommands.FRIEND.equals(friends().kind(me, dina))
                    && button(row(dina), "mailButton").isVisible() && !rowText(dina, "Friend request"));
            // The latest dialog is kept before the tap so confirm can tell the new confirmation
            // from any older one.
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // On a request row the cancel button refuses, after a confirmation, by sending
            // friend_delete.
            onRender(() -> tap(button(row(fedor), "cancelButton")));
            confirm(before);
            assertEquals(fedor.getId(), server.waitForCommand("friend_delete", TIMEOUT_MS).params.optLong("id"));
            await("Fedor's row gone", () -> row(fedor) == null);
            assertNull(friends().kind(fedor, me));
            // One accepted and one refused request leave a count of one friend on the user's
            // account.
            assertEquals("1", me.get("friends_count"));
        });
    }

    @Test
    public void theProfileOffersATagAComplaintAndTheChat() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        befriend(me, bob);
        runGame(() -> {
            openFriends();
            await("Bob's row", () -> row(bob) != null);
            // Tapping the row's avatar opens the profile dialog for that friend.
            openProfile(bob);
            // his own assets (three free ones) and collections (two)
            await("Bob's assets and collections", () -> ((Table) field(dialog(), "table3")).getChildren().size == 5);
            // a tag
            onRender(() -> tap(findText(text("Add tag"))));
            // The tag editor, once open, is held in the dialog's t field, so its appearance is
            // awaited there.
            await("the tag editor", () -> dialog().t != null);
            onRender(() -> {
                tap((Actor) field(dialog().t, "textField"));
                type("cheater");
                // Save stores the tag and closes the editor; the text field is filled before it so
                // the save picks up the typed text.
                tap((Actor) field(dialog().t, "saveButton"));
            });
            // The tag is read back from the tag storage by the friend's id and must also be drawn
            // on the profile.
            assertEquals("cheater", onRender(() -> game().getTagStorage().getTagText(bob.getId())));
            assertNotNull(onRender(() -> findText("cheater")));
            // a complaint, confirmed
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(findText(text("Complain"))));
            // A complaint is sent only after its confirmation is answered Yes.
            confirm(before);
            assertEquals(bob.getId(), server.waitForCommand("complaint", TIMEOUT_MS).params.optLong("id"));
            await("the profile closed", () -> dialog().getStage() == null);
            assertTrue(onRender(() -> game().complainedIds.contains(bob.getId())));
            // Each stored complaint is an array whose first entry is the id of the user who
            // complained.
            assertEquals(me.getId(), friends().getComplaints().get(0)[0]);
            // the chat
            openProfile(bob);
            onRender(() -> tap(findText(text("Chat"))));
            await("the chat with Bob, the profile closed", () -> game().getScreen() == game().chatScreen && findText("Bob") != null
                    && dialog().getStage() == null);
            // The chat screen asks for the conversation with the friend it was opened for.
            assertEquals(bob.getId(), server.waitForCommand("get_conversation", TIMEOUT_MS).params.optLong("id"));
        });
    }

    @Test
    public void theChatLoadsSendsReceivesLoadsOlderAndIsMarkedRead() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        befriend(me, bob);
        List<Long> ids = new ArrayList<>();
        // PAGE + 5 messages are stored, alternating by index: even indices come from the friend,
        // odd ones from the user.
        for (int i = 0; i < FriendsCommands.PAGE + 5; i++) {
            ids.add(i % 2 == 0 ? friends().send(bob, me, "b" + i) : friends().send(me, bob, "a" + i));
        }
        runGame(() -> {
            openChat(bob);
            // The first page holds the newest PAGE messages, indices 5 to PAGE + 4, so index 4
            // must not be shown yet.
            await("the newest page", () -> cell(ids.get(ids.size() - 1)) != null && cell(ids.get(5)) != null);
            assertNull(onRender(() -> cell(ids.get(4))));
            // older messages: scrolled up to "Load more"
            onRender(() -> {
                ScrollPane pane = game().chatScreen.scrollPane;
                // Scrolling to the top and validating the pane lays out the "Load more" label, so
                // it can be found and tapped.
                pane.setScrollPercentY(0);
                pane.updateVisualScroll();
                pane.invalidate();
                pane.validate();
                tap(findText(text("Load more")));
            });
            // The second get_conversation is awaited, the first having come when openChat opened
            // the chat.
            Received older = server.waitForCommand("get_conversation", 2, TIMEOUT_MS);
            // The older page is asked for from the oldest message shown, index 5, so the next page
            // covers indices 0 to 4.
            assertEquals(ids.get(5).longValue(), older.params.optLong("msg_id"));
            await("the older page", () -> cell(ids.get(0)) != null && cell(ids.get(ids.size() - 1)) != null);
            // sending
            onRender(() -> {
                // The input field is found by its actor name in the chat's bottom panel.
                tap(game().chatScreen.panelActor.findActor("tfName"));
                type("Hello Bob");
                tap(sendButton());
            });
            Received sent = server.waitForCommand("send_user_msg", TIMEOUT_MS);
            // send_user_msg carries the receiver's id in "to" and the text in "msg".
            assertEquals(bob.getId(), sent.params.optLong("to"));
            assertEquals("Hello Bob", sent.params.optString("msg"));
            await("my message", () -> findText("Hello Bob") != null);
            // receiving
            long hi = friends().send(bob, me, "Hi Anna");
            await("Bob's message", () -> cell(hi) != null && findText("Hi Anna") != null);
            // my date clear above my delete button; Bob's avatar within his row
            assertTrue(onRender(() -> dateClearOfDelete((Group) cell(ids.get(ids.size() - 2)))));
            assertTrue(onRender(() -> avatarWithinRow((Group) cell(hi))));
            // The incoming message stays unread on the server while the chat is open; leaving the
            // chat marks it read.
            assertTrue(friends().isUnread(hi));
            // Back marks it read
            onRender(() -> pressBack());
            // Back sends msg_readed with the partner's id, after which the account has no new
            // messages.
            assertEquals(bob.getId(), server.waitForCommand("msg_readed", TIMEOUT_MS).params.optLong("id"));
            await("the friends screen", () -> game().getScreen() == game().friendsScreen);
            assertFalse(friends().isUnread(hi));
            assertEquals("false", me.get("new_msg"));
        });
    }

    @Test
    public void aMessageDeletedByLongPressLeavesTheConversationAndItsReopeningShowsWhatCameMeanwhile() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        // This player has its own connection to the server, so it can send commands such as the
        // coin gift below as a second client would.
        OtherPlayer other = new OtherPlayer(server, "Bob");
        Account bob = other.account;
        befriend(me, bob);
        long keep = friends().send(me, bob, "stays");
        long gone = friends().send(bob, me, "goes");
        runGame(() -> {
            openChat(bob);
            await("both messages", () -> cell(keep) != null && cell(gone) != null);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            // The screen point of the message's middle is taken so raw touch events can be sent to
            // the stage there.
            Vector2 at = onRender(() -> middle(game().chatScreen.messagesTable.findActor(String.valueOf(gone))));
            onRender(() -> game().stage.touchDown((int) at.x, (int) at.y, 0, Input.Buttons.LEFT));
            // The touch is held for 1.6 seconds between down and up so the press counts as a long
            // press, which asks to delete the message.
            Thread.sleep(1600);
            onRender(() -> game().stage.touchUp((int) at.x, (int) at.y, 0, Input.Buttons.LEFT));
            confirm(before);
            assertEquals(gone, server.waitForCommand("delete_msg", TIMEOUT_MS).params.optLong("msg_id"));
            await("the message removed", () -> cell(gone) == null && findText("goes") == null);
            assertNotNull(onRender(() -> cell(keep)));
            // After the deletion only the user's own message is stored for this pair.
            List<JSONObject> left = friends().getMessages(me, bob);
            assertEquals(1, left.size());
            assertEquals(keep, left.get(0).optLong("id"));
            // closed, Bob writes and gives coins; reopened, the chat shows that and not the deleted one
            onRender(() -> pressBack());
            await("the friends screen", () -> game().getScreen() == game().friendsScreen);
            long later = friends().send(bob, me, "while away");
            // A gift of 150 coins from the other player is answered by present_confirm, and it
            // also adds a message to the conversation.
            other.send("present", "{\"id\":" + me.getId() + ",\"amount\":150,\"verify_code\":\"x\"}");
            assertNotNull(other.received("present_confirm", 1, TIMEOUT_MS));
            // With the deleted message gone the stored list is the kept message, the one sent
            // while away, then the gift at index 2.
            long gift = friends().getMessages(me, bob).get(2).optLong("id");
            onRender(() -> tap(button(row(bob), "mailButton")));
            // Reopening from the mail button loads the conversation afresh, so it shows what came
            // meanwhile and not the deleted message.
            await("the reopened chat", () -> game().getScreen() == game().chatScreen && cell(keep) != null
                    && cell(later) != null && cell(gift) != null && cell(gone) == null && findText("goes") == null);
        });
    }

    @Test
    public void aPictureGoesThroughThePickerAndShowsInItsBubble() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        befriend(me, bob);
        // A 120 by 80 picture is written to a temporary PNG file; being wider than high, it can be
        // told from a blank square after the round trip.
        File picture = File.createTempFile("chat", ".png");
        picture.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            android.graphics.Bitmap.createBitmap(120, 80, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        // Granting the media permission up front lets the picker open without a permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        runGame(() -> {
            openChat(bob);
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(regionImage("load_ava_place")));
            // Tapping the picture button first asks the server for the price of a picture message,
            // then asks for a confirmation.
            assertEquals(bob.getId(), server.waitForCommand("img_msg_price", TIMEOUT_MS).params.optLong("id"));
            confirm(before);
            onRender(() -> {
                StartActivity activity = (StartActivity) game().getMenuHandler();
                // The confirmation starts a chooser for a result; the test answers it with the
                // file's Uri as a picked picture.
                Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            });
            Received sent = server.waitForCommand("img_msg", TIMEOUT_MS);
            // The sent payload is base64 and is decoded back into a bitmap to check its shape.
            byte[] jpeg = android.util.Base64.decode(sent.params.optString("payload"), android.util.Base64.DEFAULT);
            // the picked picture (wider than high), not a blank square
            android.graphics.Bitmap picked = android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertTrue(picked.getWidth() > picked.getHeight());
            JSONObject message = friends().getMessages(me, bob).get(0);
            assertEquals("image", message.optString("kind"));
            // A picture message stores an id as its payload, and the chat asks for the picture by
            // that id with get_img.
            assertEquals(message.optString("payload"), server.waitForCommand("get_img", TIMEOUT_MS).params.optString("id"));
            await("the picture in its bubble", () -> cell(message.optLong("id")) != null
                    && field(cell(message.optLong("id")), "contentImage") != null);
            // The account started with 1000 coins, so one picture leaves 1000 - IMAGE_PRICE.
            assertEquals(1000 - FriendsCommands.IMAGE_PRICE, me.getCoins());
            // Bob's picture comes in while the chat is open: his bubble takes its size and shows it
            long his = friends().sendPicture(bob, me, "bobs", pngBase64(60, 40));
            assertEquals("bobs", server.waitForCommand("get_img", 2, TIMEOUT_MS).params.optString("id"));
            await("Bob's picture in his bubble", () -> cell(his) != null && ((Group) cell(his)).findActor("content") != null
                    && ((Group) cell(his)).findActor("progress") == null);
            Group bubble = onRender(() -> ((Group) cell(his)).findActor("content"));
            // The bubble takes the picture's height, 40, and its last child is 15 narrower than
            // the picture's width, 60 - 15 = 45.
            assertEquals(40, bubble.getHeight(), 0.01f);
            assertEquals(60 - 15, bubble.getChildren().peek().getWidth(), 0.01f);
        });
    }

    @Test
    public void aStrangerAndOneselfAreComplainedAboutFromTheProfile() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account zoe = server.createAccount("Zoe");
        runGame(() -> {
            openFriends();
            onRender(() -> tap((Actor) field(game().friendsScreen, "searchButton")));
            await("the search screen", () -> game().getScreen() == game().userListScreen);
            // a stranger: Complain (by name) and add to friends
            findPlayer(zoe);
            await("Zoe's profile", () -> dialog().getStage() != null && dialog().userId == zoe.getId()
                    && action("tf9").equals(text("Complain")) && action("tf10").equals(text("toFriends")));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap((Actor) field(dialog(), "tf9")));
            confirm(before);
            assertEquals(zoe.getId(), server.waitForCommand("complaint", TIMEOUT_MS).params.optLong("id"));
            await("the profile closed", () -> dialog().getStage() == null);
            assertTrue(onRender(() -> game().complainedIds.contains(zoe.getId())));
            // oneself: only Complain
            findPlayer(me);
            await("my own profile", () -> dialog().getStage() != null && dialog().userId == me.getId()
                    && action("tf9").equals(text("Complain")) && !((Actor) field(dialog(), "tf10")).isVisible());
            AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap((Actor) field(dialog(), "tf9")));
            confirm(second);
            // The second complaint command is awaited, the first having been the stranger's.
            assertEquals(me.getId(), server.waitForCommand("complaint", 2, TIMEOUT_MS).params.optLong("id"));
            await("my profile closed", () -> dialog().getStage() == null);
            // Both complaints are stored, including the one the user made about themselves.
            assertEquals(2, friends().getComplaints().size());
        });
    }

    @Test
    public void aGiftOfCoinsIsSentAndConfirmed() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        befriend(me, bob);
        runGame(() -> {
            openGift(bob);
            // The amount is set before leaving, so the check after coming back shows whether the
            // screen keeps it.
            setAmount("300");
            // to the menu and back to the gift: the field shows the amount that is sent
            onRender(() -> tap(find("bottomButtonImageProfile")));
            openGift(bob);
            assertEquals("300", onRender(() -> ((TextField) find("tfName")).getText()));
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            onRender(() -> tap(find("giftSendButton")));
            Received present = server.waitForCommand("present", TIMEOUT_MS);
            assertEquals(bob.getId(), present.params.optLong("id"));
            assertEquals(300, present.params.optLong("amount"));
            // Each present carries a non-empty verify_code.
            assertFalse(present.params.optString("verify_code").isEmpty());
            // The gift is confirmed when a new dialog has shown, the send button takes touches
            // again and the balance reads 700, which is 1000 - 300, both in the connection and on
            // the label.
            await("the gift confirmed", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                    && find("giftSendButton").isTouchable() && game().getConnection().coins == 700
                    && ((Label) find("coins")).getText().toString().equals(game().formatThousands("700")));
            // The friend started with 1000 coins too, so the 300 bring them to 1300, and the
            // gift's amount is stored as the message text.
            assertEquals(1300, bob.getCoins());
            assertEquals("300", friends().getMessages(me, bob).get(0).optString("msg"));
        });
    }

    @Test
    public void theGiftAmountIsHeldWithin1And10000() throws Throwable {
        Account me = storeToken(server.createAccount("Anna"));
        Account bob = server.createAccount("Bob");
        befriend(me, bob);
        runGame(() -> {
            openGift(bob);
            // An amount over the range is held at 10000, one under it at 1; six backspaces in
            // setAmount clear the five digits of 10000 first.
            setAmount("50000");
            assertEquals("10000", onRender(() -> ((TextField) find("tfName")).getText()));
            setAmount("0");
            assertEquals("1", onRender(() -> ((TextField) find("tfName")).getText()));
            onRender(() -> tap(find("giftSendButton")));
            // The held value is what is sent, so one coin goes and the balance drops from 1000 to
            // 999.
            assertEquals(1, server.waitForCommand("present", TIMEOUT_MS).params.optLong("amount"));
            await("the gift confirmed", () -> game().getConnection().coins == 999);
        });
    }

    // ---- steps

    private FriendsCommands friends() {
        // Each call wraps the test's server, so these helpers always act on the same server state
        // as runGame.
        return FriendsCommands.of(server);
    }

    private void befriend(Account a, Account b) throws Exception {
        // A request each way makes the two accounts friends, as the friend list then shows them
        // with the mail button.
        friends().request(a, b);
        friends().request(b, a);
    }

    private void openFriends() throws Exception {
        // The Friends button works only once the connection is authorized, so the main menu alone
        // is not enough to wait for.
        await("the main menu, logged in", () -> game().getScreen() == game().mainMenuScreen
                && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
        onRender(() -> tap(findText(text("Friends"))));
        await("the friends screen", () -> game().getScreen() == game().friendsScreen);
    }

    private void openProfile(Account who) throws Exception {
        // The row's avatarGroup has the capture listener that opens the profile and sends
        // get_user_info.
        onRender(() -> tap((Actor) field(row(who), "avatarGroup")));
        // The profile is ready once it is on the stage for that id and shows the name and the Chat
        // action.
        await(who.getName() + "'s profile", () -> dialog().getStage() != null && dialog().userId == who.getId()
                && findText(who.getName()) != null && findText(text("Chat")) != null);
    }

    private void openChat(Account who) throws Exception {
        openFriends();
        await(who.getName() + "'s row", () -> row(who) != null);
        onRender(() -> tap(button(row(who), "mailButton")));
        await("the chat", () -> game().getScreen() == game().chatScreen);
        // Opening a chat from the mail button makes the game ask for the conversation with that
        // friend, and this waits for that command.
        assertEquals(who.getId(), server.waitForCommand("get_conversation", TIMEOUT_MS).params.optLong("id"));
    }

    /** On the search screen: types the player's id and Enter (opens the profile). */
    private void findPlayer(Account who) throws Exception {
        onRender(() -> {
            tap((Actor) field(field(game().userListScreen, "queryField"), "textField"));
            // Eight backspaces clear any id typed by an earlier search before the new one is
            // typed.
            type("\b\b\b\b\b\b\b\b" + who.getId() + "\n");
        });
    }

    private void openGift(Account who) throws Exception {
        openChat(who);
        // The gift screen is reached from the chat's gift picture, found by its atlas region.
        onRender(() -> tap(regionImage("button_gift_red")));
        await("the gift screen", () -> game().getScreen() == game().giftScreen && find("tfName") != null);
    }

    /** Clears the amount field and types the amount. */
    private void setAmount(String amount) throws Exception {
        onRender(() -> {
            tap(find("tfName"));
            // Six backspaces clear the field for amounts of up to six digits.
            type("\b\b\b\b\b\b" + amount);
        });
    }

    /** Waits for a confirmation newer than `before` and answers Yes. */
    private void confirm(AlertDialog before) throws Exception {
        // The dialog must be both newer than before and showing, since the latest dialog can be an
        // old one that is already closed.
        await("a confirmation", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Only the positive button is pressed, which stands for Yes in the confirmations shown
        // here.
        onRender(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick());
    }

    // ---- looks (render thread)

    private UserProfileDialog dialog() {
        // The profile dialog is the object the game session returns, the same one the row's avatar
        // puts on the overlay.
        return game().getAppController().getGameSession();
    }

    /** The text of the profile's action label tf9 or tf10, "" when hidden. */
    private String action(String name) {
        Label label = (Label) field(dialog(), name);
        // A hidden label gives "" so a test can tell a hidden action from a visible one with other
        // text.
        return label.isVisible() ? label.getText().toString() : "";
    }

    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        // The friend list's table holds the rows in display order, and each row is named by its
        // friend's id.
        for (Actor a : ((Table) field(game().friendsScreen, "list")).getChildren()) {
            names.add(a.getName());
        }
        return names;
    }

    private Group row(Account who) {
        // Rows are found anywhere under the stage's root by the friend's id; null means no row for
        // that account.
        return game().stage.getRoot().findActor(String.valueOf(who.getId()));
    }

    private boolean rowText(Account who, String key) {
        // The mark under the name holds the translated request or invite text, or "" for a friend.
        Label mark = (Label) field(row(who), "markLabel");
        return mark.getText().toString().equals(text(key));
    }

    private static Button button(Group row, String name) {
        return (Button) field(row, name);
    }

    private Actor cell(long id) {
        Table table = game().chatScreen.messagesTable;
        // The table is null until the chat has been built, and each message cell is named "cell"
        // plus the message id.
        return table == null ? null : table.findActor("cell" + id);
    }

    /** In my message row: the date's text starts above the delete button's top. */
    private static boolean dateClearOfDelete(Group mine) {
        Label date = (Label) field(mine, "dateLabel");
        Actor delete = (Actor) field(mine, "deleteButton");
        // The label's background bottom padding is added to its y, so the comparison is made where
        // the text starts.
        float textBottom = date.getY() + (date.getStyle().background == null ? 0 : date.getStyle().background.getBottomHeight());
        // The delete button's top is converted into the row's coordinates, since the button may
        // sit inside a nested group.
        return textBottom >= delete.localToAscendantCoordinates(mine, new Vector2(0, delete.getHeight())).y;
    }

    /** In the partner's message row: the avatar frame lies within the row's height. */
    private static boolean avatarWithinRow(Group his) {
        for (Actor a : his.getChildren()) {
            // The avatar frame is told apart by the name of its atlas region, "ava_frame".
            if (a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable
                    && ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion()).name.equals("ava_frame")) {
                // A 0.01 margin on both ends lets float rounding pass at the row's edges.
                return a.getY() >= -0.01f && a.getY() + a.getHeight() <= his.getHeight() + 0.01f;
            }
        }
        throw new AssertionError("no avatar frame");
    }

    private Button sendButton() {
        // The first Button among the panel's direct children is taken as the send button.
        for (Actor a : game().chatScreen.panelActor.getChildren()) {
            if (a instanceof Button) {
                return (Button) a;
            }
        }
        throw new AssertionError("no send button");
    }

    /** The image on the stage that shows this atlas region. */
    private Image regionImage(String region) {
        // Only the stage's top-level actors are searched, not those nested in groups.
        for (Actor a : game().stage.getActors()) {
            if (a instanceof Image && ((Image) a).getDrawable() instanceof TextureRegionDrawable) {
                Object r = ((TextureRegionDrawable) ((Image) a).getDrawable()).getRegion();
                // A region of another kind has no name to compare, so it is skipped.
                if (r instanceof TextureAtlas.AtlasRegion && ((TextureAtlas.AtlasRegion) r).name.equals(region)) {
                    return (Image) a;
                }
            }
        }
        throw new AssertionError("no image " + region);
    }

    private static Vector2 middle(Actor actor) {
        Stage stage = actor.getStage();
        // The middle is taken in the actor's own coordinates, moved to the stage and then to
        // screen coordinates, which is what stage.touchDown expects.
        return stage.stageToScreenCoordinates(actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2)));
    }

    private static Object field(Object owner, String name) {
        // Walks up from the object's class, so private fields declared in a superclass are found
        // as well.
        for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                // the superclass then
            } catch (IllegalAccessException e) {
                // A field that exists but cannot be read fails the test at once rather than being
                // searched for further up.
                throw new AssertionError(e);
            }
        }
        // Reaching the top of the class chain without a match means the name is wrong for this
        // object.
        throw new AssertionError("no field " + name);
    }

    /** A PNG picture of that size, as base64. */
    private static String pngBase64(int width, int height) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // The picture is built with AWT in the test JVM and written as PNG into memory, then
        // returned as base64 for a picture message.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }
}
