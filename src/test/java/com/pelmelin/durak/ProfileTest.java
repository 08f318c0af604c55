/*
 * Drives the game's profile features the way a user would and checks both the game's state and the
 * commands the test server received. Each test creates an account on `server` and stores its
 * token, then starts the game with `runGame`. Inside, taps, key presses and dialog clicks run on
 * the render thread through `onRender`, and `await` waits for each condition to hold. Some tests
 * call `runGame` twice to show that stored preferences or the chosen account survive a restart.
 * The private helpers at the end find actors by name, text or atlas region, scroll lists so rows
 * can be hit, and press platform dialog buttons.
 */
package com.pelmelin.durak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.glutils.PixmapTextureData;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.pelmelin.net.JsonIpServerConnector.USER_STATUS;

import app.betting.SmileyCollectionPopup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Supplier;

import standin.Account;
import standin.GameServerStandIn.Received;

/**
 * The player's own things, driven from the menu the way a user does: settings (name, avatar, toggles, id,
 * version, language menu, the device's accounts), the wardrobe, the coin, credits and premium shops, news and
 * rules, and the plain screens.
 */
public class ProfileTest extends GameHost {

    // ---- settings

    @Test
    public void settingsChangeTheNameAndRefuseAnEmptyOne() throws Throwable {
        // The token is stored before the game starts, so the game signs in as this account on its
        // own and the settings screen shows its name.
        Account account = storeToken(server.createAccount("Anna"));
        runGame(() -> {
            openSettings();
            replaceName("Boris");
            // The rename must reach the server as exactly one `update_name` command whose `value`
            // is the typed text.
            Received sent = server.waitForCommand("update_name", TIMEOUT_MS);
            assertEquals("Boris", sent.params.getString("value"));
            await("the new name", () -> "Boris".equals(game().getConnection().userName));
            // The account record on the server changes too, not only the client's cached
            // `userName`.
            assertEquals("Boris", account.getName());

            // Both an empty name and a name of only spaces are typed and submitted with Enter, and
            // neither may be sent.
            for (String name : new String[] {"", "   "}) {
                replaceName(name);
            }
            // The half-second pause gives any wrongly sent rename time to arrive before the count
            // is checked; without it a late command could slip past the assertion.
            Thread.sleep(500);
            // Still one `update_name`, the one for "Boris", so both blank names were refused on
            // the client.
            assertEquals(1, count("update_name"));
            assertEquals("Boris", account.getName());
        });
    }

    @Test
    public void theTogglesAreStoredAndReadWhereTheGameUsesThem() throws Throwable {
        storeToken(server.createAccount("Olga"));
        runGame(() -> {
            openSettings();
            // Both sound flags start on for a fresh account.
            assertTrue(onRender(() -> game().getSoundBank().sfxEnabled && game().getSoundBank().musicEnabled));
            onRender(() -> {
                // One `soundOn` toggle controls both effects and music, as the next assertion
                // checks that both flags went off.
                tap(find("soundOn"));
                tap(find("vibrationOn"));
                tap(find("valueSort"));
            });
            assertFalse(onRender(() -> game().getSoundBank().sfxEnabled || game().getSoundBank().musicEnabled));
            // `valueSort` is read back from the preferences the game stores into, with `false` as
            // the default. A missing key would therefore fail the check.
            assertTrue(onRender(() -> game().getAppController().getPreferences().getBoolean("valueSort", false)));
        });
        // the next start builds its sounds from what was stored
        runGame(() -> {
            // This is a new game run, so the sound flags below can only come from what the first
            // run stored.
            awaitMenu();
            assertFalse(onRender(() -> game().getSoundBank().sfxEnabled));
            assertFalse(onRender(() -> game().getSoundBank().musicEnabled));
            openSettings();
            // `showSmiles` was never tapped, so it must still show as checked; it also shows that
            // `checked` tells on from off by the drawable.
            assertTrue(onRender(() -> checked("valueSort") && !checked("soundOn") && checked("showSmiles")));
        });
    }

    @Test
    public void settingsCopyTheIdShowTheVersionAndChangeTheLanguage() throws Throwable {
        Account account = storeToken(server.createAccount("Ivan"));
        runGame(() -> {
            openSettings();
            // The text after the "App version" label and a space must equal this value taken from
            // the menu handler.
            String version = game().getMenuHandler().getAvatarUrl();
            assertNotNull(onRender(() -> findText(text("App version") + " " + version)));
            onRender(() -> tap(copyButton()));
            await("the clipboard", () -> {
                ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication()
                        .getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied clip must be the account id as a decimal string, the same form `rid`
                // uses for card names.
                return clipboard.hasPrimaryClip()
                        && String.valueOf(account.getId()).equals(clipboard.getPrimaryClip().getItemAt(0).getText().toString());
            });
            assertEquals(text("Your id copied"), ShadowToast.getTextOfLatestToast());
            // the icon sits in the top row, clear of the "Load avatar" button below it
            assertTrue(onRender(() -> {
                Actor label = findText(text("Load avatar"));
                // The label's top edge in stage coordinates, where y grows upward, must not be
                // above the icon's bottom edge. The icon is a direct child of the stage root, so
                // its `getY()` is already in stage coordinates.
                return label.localToStageCoordinates(new Vector2(0, label.getHeight())).y <= languageIcon().getY();
            }));
            onRender(() -> tap(languageIcon()));
            await("the language menu", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            assertEquals(text("Choose language"),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            // the screen is built again in the chosen language, the device's account card with it
            await("the account card", () -> find(rid(account)) != null);
            // The item at position 1 of the dialog's list is clicked. Robolectric's list view
            // shadow performs the click as a real item click would.
            onRender(() -> shadowOf((android.widget.ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.listView1)).performItemClick(1));
            // Settings must show a label in the newly chosen language and the account card again,
            // both after the rebuild.
            await("Russian settings with the account card", () -> findText("Звук включён") != null && find(rid(account)) != null);
        });
    }

    @Test
    public void settingsLoadAnAvatarThroughThePicker() throws Throwable {
        Account account = storeToken(server.createAccount("Pavel"));
        // The image permission is granted before the game starts, so pressing "Load avatar" goes
        // straight to the picker and no permission request comes up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        runGame(() -> {
            openSettings();
            // a red picture, then a green one: after each, the balance panel and the account card show it
            for (int i = 0; i < 2; i++) {
                File picture = File.createTempFile("avatar", ".png");
                picture.deleteOnExit();
                // A 300 by 200 bitmap filled with one colour, so the middle pixel of whatever the
                // game scales or crops it to still has that colour.
                android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(300, 200, android.graphics.Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(i == 0 ? android.graphics.Color.RED : android.graphics.Color.GREEN);
                try (FileOutputStream out = new FileOutputStream(picture)) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
                }
                onRender(() -> tap(findText(text("Load avatar"))));
                onRender(() -> {
                    StartActivity activity = (StartActivity) game().getMenuHandler();
                    // The game must have started a chooser intent for a result; the test takes it
                    // and answers as the picker would, with `RESULT_OK` and the file's Uri.
                    Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
                    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                    shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
                });
                // The count `i + 1` makes the second pass wait for the second `update_avatar`, not
                // return the first one again.
                assertNotNull(server.waitForCommand("update_avatar", i + 1, TIMEOUT_MS));
                // The avatar address stored in the preferences must match the one the server now
                // holds for the account.
                await("the avatar address", () -> account.get("avatar").equals(game().getAppController().getPreferences().getString("avatar")));
                String url = account.get("avatar");
                // `Pixmap.getPixel` returns RGBA8888, red in the top byte and green in the next.
                // For pure red, `0xFF0000FF >>> 24 & 0xff` is 255, above the 200 threshold.
                int shift = i == 0 ? 24 : 16; // red, then green, in RGBA8888
                await("the balance panel's avatar", () -> {
                    Image avatar = game().getAppController().getGameState().findActor("avatarImage");
                    TextureData data = ((TextureRegionDrawable) avatar.getDrawable()).getRegion().getTexture().getTextureData();
                    // Only a pixmap-backed texture can be read back here; any other kind gives
                    // `null`, and the wait tries again until the new picture is in place.
                    Pixmap p = data instanceof PixmapTextureData ? data.consumePixmap() : null;
                    return p != null && (p.getPixel(p.getWidth() / 2, p.getHeight() / 2) >>> shift & 0xff) > 200;
                });
                // The account card holds an actor named by the avatar address, so finding it by
                // `url` shows the card was refreshed with the new picture.
                await("the account card's avatar", () -> find(url) != null);
                // The loop moves on only after the upload finishes, so the second upload never
                // overlaps the first.
                await("the upload done", () -> !game().avatarBusy);
            }
        });
    }

    @Test
    public void theAccountListSwitchesAccountAndRecoversADeletion() throws Throwable {
        Account mine = storeToken(server.createAccount("Lena"));
        Account other = server.createAccount("Dima");
        // Both tokens are written to the stored token map before start, each with a time, so the
        // settings list has two accounts to show. The `flush` makes the write visible to the game.
        prefs("PELMELIN").putString("PELMELIN-DURAK-TOKENS", new JSONObject().put(mine.getToken(), "2026-01-01T10:00:00")
                .put(other.getToken(), "2025-12-01T10:00:00").toString()).flush();
        runGame(() -> {
            openSettings();
            await("both accounts", () -> find(rid(mine)) != null && find(rid(other)) != null);

            // a pending deletion, then its recovery
            tapInList(() -> ((Group) find(rid(other))).getChildren().select(a -> a instanceof Button).iterator().next());
            // Tapping delete first asks the server for a notice about the other account's token,
            // before any dialog is shown.
            assertEquals(other.getToken(), server.waitForCommand("delete_notice", TIMEOUT_MS).params.getString("token"));
            // Confirming the dialog is what sends the actual `delete_account`.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertNotNull(server.waitForCommand("delete_account", TIMEOUT_MS));
            await("the deletion countdown", () -> deleteTime(other));
            // The pending deletion is recorded on the server's account, matching the countdown on
            // the card.
            assertNotNull(other.getDeletion());
            // Tapping a card that has a pending deletion offers recovery; confirming sends
            // `remove_deletion` and the countdown label goes away.
            tapInList(() -> find(rid(other)));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertNotNull(server.waitForCommand("remove_deletion", TIMEOUT_MS));
            await("the card without the countdown", () -> find(rid(other)) != null && !deleteTime(other));
            assertNull(other.getDeletion());
            assertEquals(text("Account recovered"), ShadowToast.getTextOfLatestToast());

            // the other account
            tapInList(() -> find(rid(other)));
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // The switch is done only once the connection has both the other account's id and the
            // authorised status.
            await("the other account", () -> game().getConnection().userId == other.getId()
                    && game().getConnection().userStatus == USER_STATUS.AUTORIZED);
            // The last `auth` the server saw carries the other account's token, so the switch
            // signed in again with it.
            assertEquals(other.getToken(), lastAuth());
        });
        // the next start stays with the account switched to
        runGame(() -> {
            awaitMenu();
            // On restart the game signs in as the account it switched to, not the one first stored
            // by `storeToken`.
            assertEquals(other.getId(), game().getConnection().userId);
            assertEquals(other.getToken(), lastAuth());
        });
    }


    // ---- wardrobe

    @Test
    public void theWardrobeListsBuysSelectsAndPreviewsAssets() throws Throwable {
        // The new account starts with 1000 coins, as the refused purchase below shows.
        Account account = storeToken(server.createAccount("Sveta"));
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("Assets"))));
            // The "Assets" label in the menu leads to `wardrobeScreen`.
            awaitScreen("the wardrobe", () -> game().wardrobeScreen);
            await("the asset rows", () -> findText("Bicycle shirt") != null && findText("Classic frame") != null);
            // The asset rows come from the server's answer to `get_assets`.
            assertTrue(server.getReceivedCommands().contains("get_assets"));

            // too dear: refused, nothing owned, nothing paid
            tapInList(() -> findText("Bicycle shirt").getParent());
            // Confirming still sends `buy_asset`; the refusal comes back from the server.
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            assertNotNull(server.waitForCommand("buy_asset", TIMEOUT_MS));
            // `ownedAssets` holds a bitmask per asset group. Group 1 stays at 1, and the coins
            // stay at 1000.
            assertEquals(1, (int) onRender(() -> game().getConnection().ownedAssets.optInt(1)));
            assertEquals(1000, account.getCoins());

            // The row and its texture are kept so that, after the list is rebuilt, the test can
            // show the picture was reused.
            Actor bicycleRow = onRender(() -> findText("Bicycle shirt").getParent());
            Texture bicyclePicture = onRender(() -> pictureOf("Bicycle shirt"));
            tapInList(() -> findText("R-style shirt").getParent());
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            // Buying sets bit 2 in group 1 (`1 | 2`), and the coins fall from 1000 to 700, so this
            // shirt cost 300.
            await("the bought shirt", () -> (game().getConnection().ownedAssets.optInt(1) & 2) == 2
                    && game().getConnection().coins == 700 && findText("R-style shirt") != null);
            // the rebuilt list's rows show the pictures loaded for the first rows, none loaded again
            await("the rebuilt list", () -> findText("Bicycle shirt") != null && findText("Bicycle shirt").getParent() != bicycleRow);
            // The same texture instance shows the rebuilt row reused the picture that was already
            // loaded instead of loading it again.
            assertSame(bicyclePicture, onRender(() -> pictureOf("Bicycle shirt")));
            tapInList(() -> findText("R-style shirt").getParent());
            // Tapping a row the player already owns selects the item rather than buying it, and
            // sends its string id.
            assertEquals("shirt_rstyle", server.waitForCommand("asset_select", TIMEOUT_MS).params.getString("id"));
            // The selection is kept per group; group 1 now selects item 2.
            await("the chosen shirt", () -> game().getConnection().selectedAssets.optInt(1) == 2);

            // the previews open from the pictures
            // (each is taken off before the next picture: its own close reads the real pointer)
            tapPicture("Smiles");
            // `remove()` returns true only if the panel was on the stage, so this both proves the
            // preview opened and takes it off before the next tap.
            assertTrue(onRender(() -> game().wardrobeScreen.topPanel.remove()));
            tapPicture("Classic shirt");
            assertTrue(onRender(() -> game().wardrobeScreen.sidePanel.remove()));
            // a smile collection: the held smiley (item 1) shows, the others are faded; the own collection
            // offers no gift, and the cross closes it
            tapPicture("Party smiles");
            // The smile collection preview is the `bottomPanel`, kept so it can be checked after
            // it closes.
            SmileyCollectionPopup smiles = onRender(() -> game().wardrobeScreen.bottomPanel);
            // Cell 1 is fully opaque and cell 2 is faded. No listener on the held cell's parent
            // means the player's own collection offers no gift action.
            assertTrue(onRender(() -> smiles.getStage() != null && smiles.findActor("smilie_1_").getColor().a == 1f
                    && smiles.findActor("smilie_2_").getColor().a < 0.5f
                    && smiles.findActor("smilie_1_").getParent().getListeners().size == 0));
            onRender(() -> tap(closeButton(smiles)));
            // The cross removes the popup from the stage.
            assertNull(onRender(() -> smiles.getStage()));
            // Closing the popup sent no gift command.
            assertFalse(server.getReceivedCommands().contains("gift_coll_item"));
            tapPicture("R-style shirt");
            // A shirt preview opens as the overlay panel.
            assertTrue(onRender(() -> game().wardrobeScreen.overlayPanel.getStage() != null));
        });
    }

    // ---- shops

    @Test
    public void theCoinShopListsTheStoreProductsAndOnlyAPaidPurchaseGivesCoins() throws Throwable {
        Account account = storeToken(server.createAccount("Gleb"));
        runGame(() -> {
            awaitMenu();
            // The "+" beside the coin balance opens the coin shop.
            onRender(() -> tap(find("addCoinsButton")));
            awaitScreen("the coin shop", () -> game().coinsShopScreen);
            // The product list comes from the server's `get_android_purchase_ids`.
            assertNotNull(server.waitForCommand("get_android_purchase_ids", TIMEOUT_MS));
            await("the products", () -> find("coins_5000") != null && find("coins_100000") != null);
            // No `coins_offer` row is shown in this shop.
            assertNull(onRender(() -> find("coins_offer")));

            // the store answers unpaid: nothing is granted, the user is told
            onRender(() -> tap(find("coins_20000")));
            await("the cancel message", () -> RuntimeEnvironment.getApplication().getString(R.string.error_billing_user_canceled)
                    .equals(ShadowToast.getTextOfLatestToast()));
            // The pause gives a wrongly sent verification time to arrive before its absence is
            // checked.
            Thread.sleep(300);
            assertFalse(server.getReceivedCommands().contains("verify_purchase"));
            assertEquals(1000, account.getCoins());

            // This approves only the next purchase, the 5000-coin one tapped below.
            com.android.billingclient.api.BillingClient.approveNextPurchase();
            onRender(() -> tap(find("coins_5000")));
            Received verify = server.waitForCommand("verify_purchase", TIMEOUT_MS);
            // The game forwards the store's purchase data as a JSON string, and its product id
            // names what was bought.
            assertEquals("coins_5000", new JSONObject(verify.params.getString("purchase_data")).getString("productId"));
            // The coins go from 1000 to 6000, so the 5000 are added only after the server verifies
            // the purchase.
            await("the coins", () -> game().getConnection().coins == 6000);
            assertEquals(6000, account.getCoins());
        });
    }

    @Test
    public void theCreditsShopSellsCreditsAndGivesFreeOnesAfterTheAd() throws Throwable {
        Account account = storeToken(server.createAccount("Nina"));
        runGame(() -> {
            awaitMenu();
            openCredits();
            onRender(() -> tap(find("buy1")));
            // Row `buy1` asks for `points_10`, which costs all 1000 coins; credits end at 20 and
            // the shop returns to the menu.
            assertEquals("points_10", server.waitForCommand("buy_points", TIMEOUT_MS).params.getString("id"));
            await("the credits and the menu", () -> game().getConnection().points == 20 && game().getScreen() == game().mainMenuScreen);
            assertEquals(0, account.getCoins());

            // no coins left: refused
            openCredits();
            // With no coins left, `buy2` is still sent as the second `buy_points`, but the server
            // refuses it and the credits stay at 20.
            onRender(() -> tap(find("buy2")));
            assertNotNull(server.waitForCommand("buy_points", 2, TIMEOUT_MS));
            assertEquals(20, account.getPoints());

            // free: the ad does not load, so the code's own fallback asks for the credits
            onRender(() -> tap(find("buy0")));
            // The free row's request arrives as the third `buy_points`, with id `points_free`.
            assertEquals("points_free", server.waitForCommand("buy_points", 3, TIMEOUT_MS).params.getString("id"));
            // From 20 to 520, so the free grant adds 500.
            await("the free credits", () -> game().getConnection().points == 520);
        });
    }

    @Test
    public void theAchievementsShowTheCountAndTheOwnAchievements() throws Throwable {
        Account account = storeToken(server.createAccount("Gleb"));
        // The achievement is given on the server before start, so the first info request already
        // returns it.
        server.giveAchieve(account, "first_win", "First win");
        runGame(() -> {
            awaitMenu();
            onRender(() -> tap(findText(text("Achievements"))));
            awaitScreen("the achievements", () -> game().ratingScreen);
            // The screen asks for the info of the signed-in user by id.
            assertEquals(account.getId(), server.waitForCommand("get_user_info", TIMEOUT_MS).params.optLong("id"));
            // The achievement shows as an `Image` named by its id, beside the count label.
            await("the own achievement", () -> find("first_win") instanceof Image && findText("1/67") != null);
        });
    }

    @Test
    public void newsShowTheirPageAndAreMarkedRead() throws Throwable {
        Account account = storeToken(server.createAccount("Yura"));
        runGame(() -> {
            awaitMenu();
            // The news flag is changed on the server while the game runs; the client learns of it
            // without a restart.
            server.updateUser(account, "news", "true");
            await("the news flag", () -> game().getConnection().hasNews);
            onRender(() -> tap(findText(text("News"))));
            awaitScreen("the news", () -> game().newsAndRulesScreen);
            // Opening news sends `news_readed` once, which clears the flag on both sides.
            assertNotNull(server.waitForCommand("news_readed", TIMEOUT_MS));
            await("the news read", () -> !game().getConnection().hasNews);
            assertEquals("false", account.get("news"));
            // The web view loads the configured news address for the current language. `webPage`
            // gives "" until a page loads, so the wait keeps trying rather than failing.
            await("the news page", () -> webPage().startsWith(game().getServerList().config.getNewsUrl(game().getTexts().getLanguageCode())));

            onRender(() -> pressBack());
            awaitMenu();
            onRender(() -> tap(findText(text("Rules"))));
            awaitScreen("the rules", () -> game().newsAndRulesScreen);
            await("the rules page", () -> webPage().startsWith(game().getServerList().config.getHelpUrl(game().getTexts().getLanguageCode())));
            // Opening the rules did not mark news read a second time.
            assertEquals(1, count("news_readed"));
        });
    }

    @Test
    public void thePremiumShopOpensWhereTheServerSendsTheUser() throws Throwable {
        storeToken(server.createAccount("Roma"));
        runGame(() -> {
            awaitMenu();
            // The server pushes a screen change to every client, and the game follows it without
            // any tap.
            server.sendToAll("screen_change", new JSONObject().put("screen", "premium"));
            awaitScreen("the premium shop", () -> game().premiumShopScreen);
            assertNotNull(onRender(() -> findText(text("Premium"))));
            onRender(() -> pressBack());
            awaitMenu();
        });
    }

    // ---- helpers

    private void openCredits() throws Exception {
        // The "+" beside the credits balance opens the credits shop.
        onRender(() -> tap(find("addPointButton")));
        awaitScreen("the credits shop", () -> game().pointsShopScreen);
        // The wait lasts until `buy0` exists, so callers can tap price rows at once.
        await("the price list", () -> find("buy0") != null);
    }

    /** The address the platform's web view shows (StartActivity's; render thread). */
    private String webPage() {
        // The web view is read from the activity's field and may still be `null` before the first
        // page opens.
        android.webkit.WebView view = ((StartActivity) game().getMenuHandler()).webView;
        return view == null || shadowOf(view).getLastLoadedUrl() == null ? "" : shadowOf(view).getLastLoadedUrl();
    }

    /** Taps the picture at the left end of the asset row with that name. */
    /** The texture of the picture at the start of a wardrobe row. */
    private Texture pictureOf(String name) {
        // The row is the parent of the name label, so the name must be shown exactly once on
        // screen.
        Actor row = findText(name).getParent();
        // The hit point is half the row's height in from the left and from the bottom, the middle
        // of a square picture at the row's start. `true` limits the hit to touchable actors.
        Image picture = (Image) row.hit(row.getHeight() * 0.5f, row.getHeight() * 0.5f, true);
        return ((TextureRegionDrawable) picture.getDrawable()).getRegion().getTexture();
    }

    private void tapPicture(String name) throws Exception {
        // The row is scrolled into view first, so the touch lands on the picture and not outside
        // the pane.
        onRender(() -> scrolledTo(findText(name).getParent()));
        onRender(() -> {
            Actor row = findText(name).getParent();
            // `Stage.touchDown` takes screen coordinates, whose y runs downward, so the point goes
            // local to stage to screen.
            Vector2 point = row.getStage().stageToScreenCoordinates(row.localToStageCoordinates(
                    new Vector2(row.getHeight() * 0.5f, row.getHeight() * 0.5f)));
            // A down and then an up with pointer 0 make one tap, like a finger.
            row.getStage().touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
            row.getStage().touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
        });
    }

    private void openSettings() throws Exception {
        awaitMenu();
        onRender(() -> tap(findText(text("Settings"))));
        // Each test that opens settings needs the menu shown first.
        awaitScreen("settings", () -> game().settingsScreen);
    }

    /** Taps the name field, deletes what it holds, types the name and presses Enter. */
    private void replaceName(String name) throws Exception {
        onRender(() -> {
            tap(game().settingsScreen.nameField.textField);
            // END moves the cursor past the last character, so the backspaces below delete from
            // the end.
            Gdx.input.getInputProcessor().keyDown(Input.Keys.END);
            // One backspace per current character; an empty field gets none.
            for (int i = game().settingsScreen.nameField.getText().length(); i > 0; i--) {
                type("\b");
            }
            type(name);
            // Enter is what submits the name; a key down alone would not release the key.
            Gdx.input.getInputProcessor().keyDown(Input.Keys.ENTER);
            Gdx.input.getInputProcessor().keyUp(Input.Keys.ENTER);
        });
    }

    private boolean checked(String toggle) {
        Image image = (Image) find(toggle);
        // A toggle counts as on only when its drawable is the atlas region named `button_check`;
        // any other kind of region counts as off.
        return ((TextureRegionDrawable) image.getDrawable()).getRegion() instanceof TextureAtlas.AtlasRegion
                && ((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) image.getDrawable()).getRegion()).name.equals("button_check");
    }

    /** The round cross in the popup's grid (the one image there that is neither the backdrop nor a smiley cell). */
    private static Actor closeButton(SmileyCollectionPopup popup) {
        // The grid is the popup's last child and the cross is the grid's last child, so this
        // depends on the order the popup adds them.
        Group grid = (Group) popup.getChildren().peek();
        return grid.getChildren().peek();
    }

    /** The copy button sits in the id row, beside the "Copy" label. */
    private Actor copyButton() {
        // The label's text starts with two spaces; the first `Button` among its siblings is taken.
        for (Actor actor : findText("  " + text("Copy")).getParent().getChildren()) {
            if (actor instanceof Button) {
                return actor;
            }
        }
        // No button beside the label fails the test.
        throw new AssertionError("no copy button");
    }

    /** The language icon in the top-right corner: the image of the language's icon region. */
    private Actor languageIcon() {
        String icon = game().getTexts().getIconName();
        // Only direct children of the stage root are searched, so the icon must sit there, not
        // inside a group.
        for (Actor actor : game().stage.getRoot().getChildren()) {
            if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable
                    && ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion() instanceof TextureAtlas.AtlasRegion
                    && icon.equals(((TextureAtlas.AtlasRegion) ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion()).name)) {
                return actor;
            }
        }
        // An icon not found at the top level fails the test.
        throw new AssertionError("no language icon");
    }

    /** Scrolls the list (as a finger would) until the actor shows, then taps it. */
    private void tapInList(Supplier<Actor> actor) throws Exception {
        // The supplier is called again for the tap, so the actor is looked up anew after
        // scrolling.
        onRender(() -> scrolledTo(actor.get()));
        onRender(() -> tap(actor.get()));
    }

    private static Actor scrolledTo(Actor actor) {
        // The actor must be inside a `ScrollPane`; otherwise the climb runs past the root and
        // fails on `null`.
        Actor pane = actor;
        while (!(pane instanceof ScrollPane)) {
            pane = pane.getParent();
        }
        ScrollPane scroll = (ScrollPane) pane;
        // Layout is made current first, or the position and size used below could be stale.
        scroll.validate();
        Vector2 at = actor.localToAscendantCoordinates(scroll.getActor(), new Vector2());
        // The position is taken in the pane's content coordinates, which is what `scrollTo`
        // expects.
        scroll.scrollTo(at.x, at.y, actor.getWidth(), actor.getHeight());
        // The visual scroll jumps straight to the target instead of easing there, so the very next
        // tap hits.
        scroll.updateVisualScroll();
        // A frame is requested so the scrolled list gets drawn.
        Gdx.graphics.requestRendering();
        return actor;
    }

    private static String rid(Account account) {
        // Account cards are named by the account id in decimal, so cards are found by this string.
        return String.valueOf(account.getId());
    }

    /** Whether the account's card shows the deletion countdown. */
    private boolean deleteTime(Account account) {
        Group card = (Group) find(rid(account));
        // A missing card counts as no countdown.
        return card != null && showsTextStartingWith(card, text("Delete time"));
    }

    /**
     * Depth first through nested groups; the first label whose text starts with the prefix ends
     * the search.
     */
    private static boolean showsTextStartingWith(Group group, String prefix) {
        for (Actor child : group.getChildren()) {
            if (child instanceof com.badlogic.gdx.scenes.scene2d.ui.Label
                    && ((com.badlogic.gdx.scenes.scene2d.ui.Label) child).getText().toString().startsWith(prefix)) {
                return true;
            }
            if (child instanceof Group && showsTextStartingWith((Group) child, prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the platform's dialog and presses one of its buttons. */
    private void clickDialog(int button) throws Exception {
        // Waits until the latest platform dialog is both created and showing, since it is opened
        // from the game's own thread.
        await("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        onRender(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            dialog.getButton(button).performClick();
            // Idling the main looper runs the work the click posted, such as dismissing the dialog
            // and the game's callback.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        });
    }

    private String lastAuth() {
        // The last `auth` received wins, so after a switch this is the newest token; with no
        // `auth` it stays `null`.
        String token = null;
        for (Received r : server.getReceived()) {
            if (r.cmd.equals("auth")) {
                // `optString` gives "" when an `auth` has no token.
                token = r.params.optString("token");
            }
        }
        return token;
    }
}
