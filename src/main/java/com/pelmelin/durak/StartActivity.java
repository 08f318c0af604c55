/*
 * Android host activity for the libGDX card game: onCreate builds the CardGameApp, puts its view
 * in a RelativeLayout, and this class then answers the GameInterface calls the game makes for
 * platform work. Those calls cover Google sign-in and Play Integrity tokens, billing through
 * BillingManager with its server reply handlers, rewarded ads behind a consent check (AdMob first,
 * Unity Ads as fallback), avatar and chat image picking with media permission requests, a token
 * history kept in libGDX preferences, an overlay WebView, dialogs, toasts and orientation locks.
 * Calls that touch Android views post to the UI thread with runOnUiThread, and work on game
 * objects goes back to the render thread through Gdx.app.postRunnable. Fields such as
 * maxImageSize, requestId, fromSettings and captureUri carry state from a picker launch or
 * permission request to onActivityResult or onRequestPermissionsResult, so the launch or request
 * must run first.
 */
package com.pelmelin.durak;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.TimeUtils;
import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryPerformance;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAdsShowOptions;
import com.unity3d.ads.metadata.PlayerMetaData;

import com.pelmelin.CardGameApp;

import app.image.GameInterface;

import app.billing.BillingManager;

import app.net.JsonCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import app.betting.ConfirmCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the Unity Ads initialization listener itself, so onInitializationComplete and
 * onInitializationFailed below continue the path that initUnityAds starts.
 */
public class StartActivity extends AndroidApplication implements GameInterface, IUnityAdsInitializationListener {
    /**
     * What the game opens with, set by a notification (see GCMIntentService) or by the NOTIFY_ID
     * extra of the starting intent: 3 invite, 1 friend request, 2 message, 6 the 11014 notice, -1
     * nothing. pendingActionData is the payload a notification left, or null.
     */
    public static int notifyType = -1;
    public static JSONObject pendingActionData = null;
    /**
     * Static so the static helpers such as sendIntegrityToken can reach the connection; each
     * onCreate replaces it with a new CardGameApp.
     */
    static CardGameApp game;
    BroadcastReceiver networkReceiver;
    /**
     * Read in onResume: when it is set but no longer showing, it is dismissed, cleared, and
     * sign-in restarts if the connection is up.
     */
    Dialog pendingDialog;
    /**
     * Parent of the game view and of the optional webView; getLevel and hasPurchases also measure
     * the window's visible frame through it.
     */
    RelativeLayout rootLayout;

    /**
     * Only one spinner is tracked: showProgress dismisses the current one before building the
     * next, and resumeGame dismisses it.
     */
    ProgressDialog progressDialog;
    /**
     * Created by reportResult, resized by updateScore and hidden by resetGame; null until
     * reportResult has run on the UI thread.
     */
    WebView webView;

    /**
     * Set from the display size in onCreate and refreshed by pauseGame; hasPurchases compares it
     * with the visible frame height.
     */
    int screenHeight;
    int screenWidth;
    private final ArrayList<String> pendingIds = new ArrayList<>();
    GoogleSignInClient googleSignInClient;
    /**
     * Created in onCreate; showScreen uses it to prepare a token provider, which
     * requestIntegrityFromProvider then stores in integrityTokenProvider.
     */
    private StandardIntegrityManager integrityManager;
    private StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;
    AlertDialog confirmDialog;
    AlertDialog languageDialog;
    /**
     * Tracks whether confirmDialog is on screen, so openDialog and the permission dialog in
     * onRequestPermissionsResult dismiss it before showing another.
     */
    boolean confirmShowing = false;
    boolean languageShowing = false;
    /**
     * Created by startGame and released by exitGame; payloadListener, verifyListener and showToast
     * test it for null before use.
     */
    BillingManager billingHelper;
    private ConsentInformation consentInformation;
    private RewardedAd rewardedAd;
    boolean adLoadRequested = false;
    String adsPrefsName = "PELMELIN" + "ADS";
    private String unityGameId = "YOUR_UNITY_GAME_ID";
    private String unityPlacementId = "Rewarded_Android";
    private boolean unityTestMode = false;
    private boolean unityInitialized = false;
    /**
     * Set by showPopup; finishAdWithPurchase sends it as buy_points when it is not empty, at the
     * end of an ad path.
     */
    private String pendingPurchaseId = "";
    /**
     * Read only in the request 102 branch of onActivityResult, as the fallback source when no
     * thumbnail comes back in the extras.
     */
    private Uri pickUri;
    /**
     * FileProvider URI of the file the camera writes to; launchAvatarPicker and
     * launchChatImagePicker each overwrite it before starting their chooser.
     */
    private Uri captureUri;
    private Uri resultUri;
    /**
     * Built by saveAvatar; the runnable it posts reads this field when it runs on the render
     * thread, not a value taken when it was posted.
     */
    Pixmap avatarPixmap = null;
    File avatarFile;
    File chatImageFile;
    /**
     * Upper bound in pixels for the chat image's longer side in onActivityResult; the avatar path
     * also stores avSize here while a permission request is pending.
     */
    int maxImageSize;
    /**
     * Sent back as id in the img_msg message that carries the picked chat image.
     */
    long requestId;
    Bitmap avatarBitmap;
    Image avatarImage;
    /**
     * Chooses in saveAvatar between uploading the avatar with update_avatar and installing it
     * locally as a texture; it is reset to false after an upload.
     */
    boolean fromSettings = false;
    /**
     * Gallery save arguments kept while the request with code 203 is pending;
     * onRequestPermissionsResult passes them to saveImageToGallery.
     */
    String pendingImageName;
    Pixmap pendingPixmap;

    /**
     * Type of the active network at onCreate, or -1 when there is none.
     */
    int networkType = -1;
    /**
     * Side in pixels of the square avatar that saveAvatar scales to; 200 until launchAvatarPicker
     * sets it.
     */
    int avatarSize = 200;
    boolean pendingLogout = false;

    static String rewardAdUnitId = "YOUR_REWARDED_AD_UNIT_ID";
    /**
     * Read from the isTablet boolean resource in onCreate and left false if that resource cannot
     * be found; it decides the orientation locks.
     */
    boolean isTablet = false;
    /**
     * Product id stored by showToast; payloadListener launches the purchase for it and then clears
     * it.
     */
    String pendingPayload = null;

    /**
     * Holds the rationale answer requestMediaPermission got before asking, not the grant state;
     * onRequestPermissionsResult compares it with a second rationale check to decide whether to
     * offer the app settings screen.
     */
    boolean hasStoragePermission = true;

    /**
     * Hands the account's ID token to the connection and authenticates with a progress spinner
     * shown; without a token the sign-in intent starts again, which returns through
     * onActivityResult with code 9003.
     */
    private void onSignInSuccess(GoogleSignInAccount account) {
        String idToken = account.getIdToken();
        if (idToken != "" && idToken != null) {
            game.getConnection().googleAuthToken = idToken;
            game.getConnection().authenticate(true);
            showProgress(game.getTexts().translate("Authorization"));
        } else {
            this.startGoogleSignIn();
        }
    }

    /**
     * Runs once consent allows ads. It shows a spinner, loads an AdMob rewarded ad and shows it as
     * soon as it loads; a load or show failure clears the ad and falls back to startAdFlow, which
     * goes on to Unity Ads or straight to finishAdWithPurchase.
     */
    private void loadRewardedAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        // The spinner and RewardedAd.load run on the UI thread, because this method can be reached
        // from callbacks on other threads.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(game.getTexts().translate("Loading"));
                RewardedAd.load(StartActivity.this, rewardAdUnitId, adRequest,
                        new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                // The spinner is dismissed before the ad covers the screen.
                                resumeGame();
                                rewardedAd = ad;
                                // Server-side verification carries the game's user id, so the
                                // reward report sent to the ad server names this player.
                                ServerSideVerificationOptions options =
                                        new ServerSideVerificationOptions.Builder().setUserId(String.valueOf(game.getConnection().userId)).build();
                                rewardedAd.setServerSideVerificationOptions(options);
                                rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // A show failure drops the one-shot ad and continues with
                                        // the other provider path through startAdFlow.
                                        rewardedAd = null;
                                        startAdFlow();
                                    }

                                    @Override
                                    public void onAdClicked() {
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // A rewarded ad can be shown only once, so it is cleared
                                        // after it closes; the next showPopup loads a new one.
                                        rewardedAd = null;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                    }
                                });
                                rewardedAd.show(StartActivity.this, new OnUserEarnedRewardListener() {
                                    @Override
                                    public void onUserEarnedReward(RewardItem rewardItem) {
                                        int rewardAmount = rewardItem.getAmount();
                                        String rewardType = rewardItem.getType();
                                    }
                                });
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                // A load failure takes the same fallback as a show failure, after
                                // the spinner is dismissed.
                                resumeGame();
                                rewardedAd = null;
                                startAdFlow();
                            }
                        });
            }
        });
    }

    /**
     * Deletes children depth-first before the directory itself, since File.delete removes only
     * empty directories. Any exception, for example when listFiles returns null for an unreadable
     * directory, is swallowed, so the call ends quietly and may leave files behind.
     */
    static void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.exists()) {
                if (fileOrDirectory.isDirectory()) {
                    for (File child : fileOrDirectory.listFiles()) {
                        deleteRecursive(child);
                    }
                }

                fileOrDirectory.delete();
            }
        } catch (Exception err) {
        }
    }

    /**
     * Maps the EXIF orientation tag to clockwise degrees for Matrix.postRotate: rotate-90 gives
     * 90, rotate-180 gives 180 and rotate-270 gives 270. Mirrored orientations, a missing tag, a
     * null path and an unreadable file all give 0, so the image is used as stored.
     */
    public static int getExifRotation(String image) {
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(image);
        } catch (Exception err) {
            err.printStackTrace();
        }
        if (exif != null) {
            int or = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
            if (or != -1) {
                if (or == ExifInterface.ORIENTATION_ROTATE_90) {
                    return 90;
                } else if (or == ExifInterface.ORIENTATION_ROTATE_180) {
                    return 180;
                } else if (or == ExifInterface.ORIENTATION_ROTATE_270) {
                    return 270;
                }
            }
        }
        return 0;
    }

    /**
     * On success, getResult hands the account to onSignInSuccess. On failure, and only while the
     * start screen is current, a non-cancelable dialog offers another try through
     * setFullscreen(true), which signs out and revokes access first, or quitting the app.
     */
    private void handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        if (completedTask.isSuccessful()) {
            try {
                onSignInSuccess(completedTask.getResult(ApiException.class));
            } catch (Exception err) {
                err.printStackTrace();
            }
        } else {
            if (game.startScreen != null && (game.getScreen().equals(game.startScreen) || game.getScreen().equals(game.startScreen))) {
                openDialog(new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        game.signInRequested = true;
                        game.signInRequested = true;
                        setFullscreen(true);
                    }

                    @Override
                    public void onCancel() {
                        Gdx.app.exit();
                    }
                }, game.getTexts().translate("Canceling auth"), game.getTexts().translate("Authorize"), game.getTexts().translate("Quit"), false);
            }
        }
    }

    /**
     * A failed token request is dropped; no retry is made here.
     */
    private static void ignoreTokenError(Exception ignored) {
    }

    /**
     * Sends the token string in a play_integrity message under the key it; a JSON error is
     * rethrown unchecked.
     */
    private static void sendIntegrityToken(StandardIntegrityManager.StandardIntegrityToken stdIntegrityToken) {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("it", stdIntegrityToken.token());
            game.getConnection().sendMessage("play_integrity", jobj);
        } catch (JSONException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Second step after showScreen has prepared a provider: the provider is kept in
     * integrityTokenProvider, then a token bound to requestHash is requested and, on success, sent
     * by sendIntegrityToken.
     */
    private void requestIntegrityFromProvider(
            String requestHash,
            StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
        integrityTokenProvider = tokenProvider;
        tokenProvider
                .request(StandardIntegrityManager.StandardIntegrityTokenRequest
                        .builder()
                        .setRequestHash(requestHash)
                        .build())
                .addOnSuccessListener(response -> sendIntegrityToken(response))
                .addOnFailureListener(exception -> ignoreTokenError(exception));
    }

    /**
     * purpose is the request code (201 avatar, 202 chat image, 203 gallery save) that
     * onRequestPermissionsResult later switches on. API 33 and up ask for READ_MEDIA_IMAGES, older
     * versions for read and write external storage, matching hasMediaPermission. When the system
     * says a rationale should be shown, PermissionRationaleTask runs on the UI thread instead of a
     * direct request.
     */
    private void requestMediaPermission(int purpose) {
        boolean has;
        if (Build.VERSION.SDK_INT >= 33) {
            has = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
        } else {
            has = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        hasStoragePermission = has;
        if (has) {
            this.runOnUiThread(new PermissionRationaleTask(this, purpose));
        } else {
            String[] perms;
            if (Build.VERSION.SDK_INT >= 33) {
                perms = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
            } else {
                perms = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE};
            }
            ActivityCompat.requestPermissions(this, perms, purpose);
        }
    }

    private static void ignorePrepareError(Exception ignored) {
    }

    /**
     * The msg argument is used as a product id: it is stored in pendingPayload and, when billing
     * is set up, its purchase flow is launched on the UI thread. pendingPayload is left set here;
     * payloadListener reads it and clears it.
     */
    @Override
    public void showToast(String msg) {
        pendingPayload = msg;
        if (pendingPayload != null && billingHelper != null) {
            final String productId = pendingPayload;
            // The shop calls this on the render thread; the purchase screen is started from the
            // UI thread.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (billingHelper != null) {
                        billingHelper.launchPurchaseFlow(productId);
                    }
                }
            });
        }
    }

    /**
     * Handles the android_purchase_ids reply that startGame requests: shop_ids go to the coins
     * shop screen only while that screen is current, and the ids array starts billing.
     */
    JsonCallback purchaseIdsListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, final JSONObject resp) {
            if (resp.has("shop_ids")) {
                if (game != null && game.getScreen() != null && game.getScreen().equals(game.coinsShopScreen)) {
                    game.coinsShopScreen.applyShopIds(resp.optJSONArray("shop_ids"));
                }
            }
            JSONArray ids = resp.optJSONArray("ids");
            billingHelper.startBilling(ids);
        }
    };

    /**
     * Reply to developer_payload: a stored pendingPayload is launched and then cleared, so a
     * repeated reply does nothing until showToast stores another id.
     */
    JsonCallback payloadListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, final JSONObject resp) {
            resp.optString("dp");
            if (pendingPayload != null && billingHelper != null) {
                billingHelper.launchPurchaseFlow(pendingPayload);
                pendingPayload = null;
            }
        }
    };

    /**
     * After the server confirms a purchase, the order_id from the reply is consumed through
     * billingHelper on the UI thread; a reply without order_id passes an empty string, as
     * optString returns.
     */
    JsonCallback verifyListener = new JsonCallback() {
        @Override
        public void onResponse(String cmd, final JSONObject resp) {
            StartActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String orderId = resp.optString("order_id");
                    if (billingHelper != null) {
                        billingHelper.consumePurchase(orderId);
                    }
                }
            });
        }
    };

    /**
     * Scales avatarBitmap to an avatarSize square, copies it into avatarPixmap, caches it as a
     * .cim file in the app's external durak folder, then either uploads it (fromSettings) or
     * installs it as the local texture on the render thread, and finally deletes the camera and
     * crop jpg files. A null avatarBitmap makes the whole call do nothing.
     */
    void saveAvatar() {
        if (avatarBitmap != null) {
            // Scaling to avatarSize by avatarSize makes the bitmap square, so smallestSquare below
            // equals avatarSize; with the default 200 the pixel array holds 40000 ints.
            avatarBitmap = Bitmap.createScaledBitmap(avatarBitmap, avatarSize, avatarSize,
                    true);
            int avatarWidth = avatarBitmap.getWidth();
            int avatarHeight = avatarBitmap.getHeight();
            int smallestSquare = avatarWidth;
            if (avatarWidth > avatarHeight) {
                smallestSquare = avatarHeight;
            }
            avatarPixmap = new Pixmap(smallestSquare,
                    smallestSquare,
                    Pixmap.Format.RGBA8888);
            // A stride of smallestSquare packs the rows back to back, which matches the Pixmap's
            // row layout for the copy below.
            int[] pixels = new int[smallestSquare * smallestSquare];
            avatarBitmap.getPixels(pixels, 0, smallestSquare, 0, 0,
                    smallestSquare, smallestSquare);
            // Shifts bind before & and |, so each pixel becomes (pixel << 8) | ((pixel >> 24) &
            // 0xff): 0xFF112233 becomes 0x112233FF, the alpha byte moving from the top to the
            // bottom and the sign bits from >> masked off.
            for (int j = 0; j < pixels.length; j++) {
                int pixel = pixels[j];
                // convert ARGB to RGBA
                pixels[j] = pixel << 8 | pixel >> 24 & 0xff;
            }
            avatarPixmap.getPixels().asIntBuffer().put(pixels);

            File folder = new File(
                    this.getExternalFilesDir(null) + File.separator + "durak" + File.separator);
            // folder.exists() is tested first so mkdirs runs only when the folder is missing;
            // mkdirs returns false for a folder that already exists.
            boolean success = folder.exists();
            if (!folder.exists()) {
                success = folder.mkdirs();
            }
            // success is true if the folder exists or this call made it, so the .cim file is written
            // only in that case.
            if (success) {
                // The own avatar is written under one fixed numeric name, so each save replaces
                // the same cache file.
                File dstDir = new File(folder, String.valueOf(-404431355) + ".cim");
                PixmapIO.writeCIM(new FileHandle(dstDir), avatarPixmap);
            }

            // From the settings screen the avatar goes to the server as base64 JPEG in
            // update_avatar; avatarBusy is cleared at once, without waiting for a reply.
            if (fromSettings) {
                String avatarData = encodeAvatarBase64();
                JSONObject obj = new JSONObject();
                try {
                    obj.put("base64", avatarData);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                game.getConnection().sendMessage("update_avatar", obj);
                game.avatarBusy = false;
                fromSettings = false;
            } else {
                // The texture must be created on the render thread, which owns the GL context, so
                // that work is posted; customAvatar is set before it runs.
                game.getAppController().customAvatar = true;
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A mipmapped texture with a MipMap minifying filter keeps the avatar
                        // smooth when drawn smaller; the encoded avatar is also stored on the
                        // connection as avatarData.
                        Texture tex = new Texture(avatarPixmap, true);
                        tex.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
                        if (avatarImage != null) {
                            avatarImage.setDrawable(new TextureRegionDrawable(new TextureRegion(tex)));
                        }
                        game.getAppController().setTexture(tex);
                        game.getAppController().setLoaded(true);
                        game.getConnection().avatarData = encodeAvatarBase64();
                        game.avatarBusy = false;
                    }
                });
            }

            // Removes the camera and crop files; the cached avatars (.cim) in the folder stay.
            File avatarFile = new File(folder, "my_avatar" + ".jpg");
            if (avatarFile != null) {
                if (avatarFile.exists()) {
                    deleteRecursive(avatarFile);
                }
            }

            File avatarFile2 = new File(folder, "my_avatar_crop" + ".jpg");
            if (avatarFile2 != null) {
                if (avatarFile2.exists()) {
                    deleteRecursive(avatarFile2);
                }
            }
        }
    }

    /**
     * Writes pixmap as a PNG named by the current millisecond time into the public Pictures/durak
     * folder, then asks the media scanner to index the file so gallery apps list it. The outcome
     * is shown as a short centred toast through requestAvatar.
     */
    public void saveImageToGallery(String imageName, Pixmap pixmap) {
        File picturesDirectory = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "durak");

        if (!picturesDirectory.exists()) {
            picturesDirectory.mkdirs();
        }

        File imageFile = new File(picturesDirectory, System.currentTimeMillis() + ".png");
        try {
            // writePNG throws GdxRuntimeException when the file cannot be written, for example
            // when the public folder could not be made; that case shows the no-memory-card text.
            PixmapIO.writePNG(new FileHandle(imageFile), pixmap);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(Uri.fromFile(imageFile));
            sendBroadcast(intent);

            requestAvatar(game.getTexts().translate("Image saved"), false);
        } catch (GdxRuntimeException err) {
            requestAvatar(game.getTexts().translate("No memory card"), false);
        }
    }

    /**
     * Opens a chooser for a gallery pick with every camera app added as an extra option. The
     * result returns to onActivityResult with code 101, where fromSettings, avatarSize, avatarFile
     * and captureUri set here decide how the image is read and saved. If the chooser cannot start,
     * the error is tracked as FAIL_CHOOSE_AVATAR.
     */
    public void launchAvatarPicker(Image avImage, boolean fromSet, int avSize) {
        maxImageSize = avSize;
        if (avImage != null) {
            avatarImage = avImage;
        }
        avatarSize = avSize;
        fromSettings = fromSet;
        File folder = new File(
                this.getApplicationContext().getExternalFilesDir(null) + File.separator + "durak" + File.separator);
        folder.mkdirs();
        avatarFile = new File(folder, "my_avatar.jpg");

        this.captureUri = FileProvider.getUriForFile(getContext(),
                "com.pelmelin.durak.provider", avatarFile);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per camera activity, each with EXTRA_OUTPUT set, so the chosen
        // camera writes the full photo to avatarFile through captureUri rather than returning only
        // a thumbnail.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            cameraIntents.add(intent);
        }
        // Create a galleryIntent
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);

        // Create a chooser from the galleryIntent
        Intent chooserIntent = Intent.createChooser(pickIntent,
                getResources().getText(R.string.select_source));

        // Add all camera intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));

        // Start chooser activity for result
        try {
            startActivityForResult(chooserIntent, 101);
        } catch (Exception err) {
            err.printStackTrace();
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("error", err.getMessage());
            game.getMenuHandler().trackEvent("FAIL_CHOOSE_AVATAR", map);
        }
    }

    /**
     * Same chooser as launchAvatarPicker, but the camera writes to filename.jpg and the result
     * returns with code 103; maxSize bounds the image's longer side and reqId is sent back with
     * the image in img_msg.
     */
    public void launchChatImagePicker(int maxSize, long reqId) {
        maxImageSize = maxSize;
        requestId = reqId;

        File folder = new File(
                this.getApplicationContext().getExternalFilesDir(null) + File.separator + "durak" + File.separator);
        folder.mkdirs();
        chatImageFile = new File(folder, "filename.jpg");

        this.captureUri = FileProvider.getUriForFile(getContext(),
                "com.pelmelin.durak.provider", chatImageFile);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(
                MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // As in launchAvatarPicker, each camera activity gets its own intent with EXTRA_OUTPUT
        // pointing at chatImageFile.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            cameraIntents.add(intent);
        }
        // Create a galleryIntent
        Intent pickIntent = new Intent();
        pickIntent.setType("image/*");
        pickIntent.setAction(Intent.ACTION_PICK);

        // Create a chooser from the galleryIntent
        Intent chooserIntent = Intent.createChooser(pickIntent,
                getResources().getText(R.string.select_source));

        // Add all camera intents
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                cameraIntents.toArray(new Parcelable[]{}));

        // Start chooser activity for result
        try {
            startActivityForResult(chooserIntent, 103);
        } catch (Exception err) {
            err.printStackTrace();
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("error", err.getMessage());
            game.getMenuHandler().trackEvent("FAIL_PICK_IMAGE_FOR_CHAT", map);
        }
    }

    /**
     * Looks the file path up through the MediaStore DATA column. A null uri, a null cursor, an
     * empty result or a provider without that column all end in null, because every exception is
     * caught; getExifRotation then returns 0 for it.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = this.getContentResolver().query(uri,
                    proj, null, null, null);
            try {
                if (cursor.moveToFirst()) {
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    path = cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        } catch (Exception err) {
            err.printStackTrace();
        }
        return path;
    }

    /**
     * Keeps the centred square of the shorter side. For 400x300, newWidth and newHeight are 300,
     * cropW is 50 and cropH is -50, clamped to 0, so columns 50 to 349 are kept. newHeight works
     * out to the shorter side in both branches.
     */
    Bitmap cropToSquare(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int newWidth = (height > width) ? width : height;
        int newHeight = (height > width) ? height - (height - width) : height;
        int cropW = (width - height) / 2;
        cropW = (cropW < 0) ? 0 : cropW;
        int cropH = (height - width) / 2;
        cropH = (cropH < 0) ? 0 : cropH;
        Bitmap cropImg = Bitmap.createBitmap(bitmap, cropW, cropH, newWidth, newHeight);
        return cropImg;
    }

    /**
     * Merges the server's token list with the stored token history: each listed token gets the
     * current time, but a token already stored keeps its stored time. The merged map is sorted
     * newest first, cut to 20, published as game.userTokens and saved back under
     * PELMELIN-DURAK-TOKENS. Stored tokens missing from the server list are dropped.
     */
    @Override
    public void applyServerData(JSONArray tokens) {
        JSONObject finalObj = new JSONObject();
        // Times have second precision and no zone; format and parse both use the device's default
        // zone, so the strings compare consistently on one device.
        SimpleDateFormat updateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        for (int i = 0; i < tokens.length(); i++) {
            String themToken = tokens.optString(i);
            try {
                finalObj.put(themToken, updateFormat.format(new Date()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        JSONObject settingsObj = new JSONObject();
        String currentTokens;
        try {
            // Preferences are read first; when they hold nothing, the system settings value is
            // copied into preferences so later reads find it there. A parse error leaves
            // settingsObj empty.
            currentTokens = Gdx.app.getPreferences("PELMELIN").getString("PELMELIN-DURAK-TOKENS", null);
            if (currentTokens == null) {
                currentTokens = Settings.System.getString(this.getContentResolver(),
                        "PELMELIN-DURAK-TOKENS");
                if (currentTokens != null) {
                    Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKENS",
                            currentTokens).flush();
                }
            }

            if (currentTokens != null) settingsObj = new JSONObject(currentTokens);
        } catch (Exception err) {
        }

        for (int i = 0; i < tokens.length(); i++) {
            String themToken = tokens.optString(i);
            if (settingsObj.has(themToken)) {
                try {
                    finalObj.put(themToken, settingsObj.optString(themToken));
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        }

        // Insertion sort, newest first: index moves past entries strictly newer than the new key
        // and stops at the first one that is not. With stored 10:00 and 08:00 and a new 09:00,
        // index stops at 1, the 08:00 entry moves to 2 and 09:00 goes to 1. An equal time goes
        // before the existing entry.
        JSONArray sortedArray = new JSONArray();
        Iterator<String> iterator = finalObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Date newKeyDate = updateFormat.parse(finalObj.optString(key));
                if (sortedArray.length() > 0) {
                    int index = 0;
                    for (int i = 0; i < sortedArray.length(); i++) {
                        JSONObject prevObj = sortedArray.getJSONObject(i);
                        String prevKey = prevObj.names().optString(0);
                        Date entryDate = updateFormat.parse(prevObj.optString(prevKey));

                        if (!entryDate.after(newKeyDate)) {
                            break;
                        }
                        index++;
                    }
                    if (index < sortedArray.length()) {
                        // Entries are copied from the end toward index so none is overwritten
                        // before it moves; put at position length grows the array by one.
                        for (int i = sortedArray.length(); i > index; i--) {
                            sortedArray.put(i, sortedArray.opt(i - 1));
                        }
                    }
                    JSONObject obj = new JSONObject();
                    obj.put(key, updateFormat.format(newKeyDate));
                    sortedArray.put(index, obj);
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put(key, updateFormat.format(newKeyDate));
                    sortedArray.put(0, obj);
                }
            } catch (Exception err) {
                // An unparsable time skips only that token and is reported as a
                // FAILED_GAME_SERVICES event.
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("type", "(device) failed sort tokens");
                map.put("error", err.getMessage());
                game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
            }
        }

        JSONObject lastTokens = new JSONObject();
        try {
            // Keeps the newest 20 at most: 25 sorted entries give 20, and 8 give 8.
            int maxTokens = 20;
            if (sortedArray.length() <= maxTokens) {

                maxTokens = sortedArray.length();
            }
            for (int i = 0; i < maxTokens; i++) {
                JSONObject tokenObj = sortedArray.optJSONObject(i);
                lastTokens.put(tokenObj.names().optString(0), tokenObj.optString(tokenObj.names().optString(0)));
            }
        } catch (Exception err) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("type", "(device) failed put 20 tokens");
            map.put("error", err.getMessage());
            game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
        }
        // names() returns null for an empty object, so userTokens is null when no token survives.
        game.userTokens = lastTokens.names();
        Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKENS",
                lastTokens.toString()).flush();
    }

    /**
     * The result returns to onActivityResult with code 9003, which passes it to
     * handleSignInResult.
     */
    public void startGoogleSignIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, 9003);
    }

    /**
     * getUsers decides whether the server is queried. The device's current token, from
     * PELMELIN-DURAK-TOKEN with the system settings fallback, is added to the stored history with
     * the current time; the history is sorted newest first, cut to 20 and set as game.userTokens.
     * With getUsers true and a connection, the tokens go out in get_users_by_tokens. The cut list
     * is not written back to preferences here.
     */
    @Override
    public void setSoundEnabled(boolean getUsers) {
        JSONObject settingsObj = new JSONObject();
        SimpleDateFormat updateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String currentTokens;
        try {
            currentTokens = Gdx.app.getPreferences("PELMELIN").getString("PELMELIN-DURAK-TOKENS", null);
            if (currentTokens == null) {
                currentTokens = Settings.System.getString(this.getContentResolver(),
                        "PELMELIN-DURAK-TOKENS");
                if (currentTokens != null) {
                    Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKENS",
                            currentTokens).flush();
                }
            }

            if (currentTokens != null) settingsObj = new JSONObject(currentTokens);
        } catch (Exception err) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("type", "(device) failed get tokens from settings");
            map.put("error", err.getMessage());
            game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
        }
        // Same fallback as getAuthToken: a system settings value is copied into preferences when
        // preferences have none.
        String currentToken = Gdx.app.getPreferences("PELMELIN").getString("PELMELIN-DURAK-TOKEN", null);
        if (currentToken == null) {
            currentToken = Settings.System.getString(this.getContentResolver(),
                    "PELMELIN-DURAK-TOKEN");
            if (currentToken != null) {
                Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKEN",
                        currentToken).flush();
            }
        }

        // A missing or empty current token adds nothing, so only the stored entries are sorted.
        if (currentToken != null && !currentToken.isEmpty()) {
            try {
                settingsObj.put(currentToken, updateFormat.format(new Date()));
            } catch (JSONException err) {
                err.printStackTrace();
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("type", "(device) failed put current token");
                map.put("error", err.getMessage());
                game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
            }
        }

        // Same newest-first insertion as in applyServerData, over the stored entries plus the
        // current token.
        JSONArray sortedArray = new JSONArray();
        Iterator<String> iterator = settingsObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                Date newKeyDate = updateFormat.parse(settingsObj.optString(key));
                if (sortedArray.length() > 0) {
                    int index = 0;
                    for (int i = 0; i < sortedArray.length(); i++) {
                        JSONObject prevObj = sortedArray.getJSONObject(i);
                        String prevKey = prevObj.names().optString(0);
                        Date entryDate = updateFormat.parse(prevObj.optString(prevKey));

                        if (!entryDate.after(newKeyDate)) {
                            break;
                        }
                        index++;
                    }
                    if (index < sortedArray.length()) {
                        for (int i = sortedArray.length(); i > index; i--) {
                            sortedArray.put(i, sortedArray.opt(i - 1));
                        }
                    }
                    JSONObject obj = new JSONObject();
                    obj.put(key, updateFormat.format(newKeyDate));
                    sortedArray.put(index, obj);
                } else {
                    JSONObject obj = new JSONObject();
                    obj.put(key, updateFormat.format(newKeyDate));
                    sortedArray.put(0, obj);
                }
            } catch (Exception err) {
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("type", "(device) failed sort tokens");
                map.put("error", err.getMessage());
                game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
            }
        }

        JSONObject lastTokens = new JSONObject();
        try {
            int maxTokens = 20;
            if (sortedArray.length() <= maxTokens) {

                maxTokens = sortedArray.length();
            }
            for (int i = 0; i < maxTokens; i++) {
                JSONObject tokenObj = sortedArray.optJSONObject(i);
                lastTokens.put(tokenObj.names().optString(0), tokenObj.optString(tokenObj.names().optString(0)));
            }
        } catch (Exception err) {
            LinkedHashMap<String, String> map = new LinkedHashMap<>();
            map.put("type", "(device) failed put 20 tokens");
            map.put("error", err.getMessage());
            game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
        }
        game.userTokens = lastTokens.names();

        // userTokens is null when nothing was stored, which skips the request.
        if (game.userTokens != null && game.getConnection() != null && getUsers) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("tokens", game.userTokens);
                game.getConnection().sendMessage("get_users_by_tokens", obj);
            } catch (Exception err) {
                err.printStackTrace();
                LinkedHashMap<String, String> map = new LinkedHashMap<>();
                map.put("type", "(device) fail put before send cmd");
                map.put("error", err.getMessage());
                game.getMenuHandler().trackEvent("FAILED_GAME_SERVICES", map);
            }
        }
    }

    /**
     * Without media permission, keeps the picker arguments in fields and requests permission with
     * code 201; onRequestPermissionsResult then calls launchAvatarPicker with them. avSize is kept
     * in maxImageSize, which comes back as the size on that path.
     */
    @Override
    public void placeAvatar(Image avImage, boolean fromSet, int avSize) {
        if (!hasMediaPermission()) {
            maxImageSize = avSize;
            if (avImage != null) {
                avatarImage = avImage;
            }
            fromSettings = fromSet;
            this.requestMediaPermission(201);
        } else {
            this.launchAvatarPicker(avImage, fromSet, avSize);
        }
    }

    /**
     * First step of a standard Play Integrity request: the cloud project number from resources
     * prepares a token provider, and on success requestIntegrityFromProvider asks for a token
     * bound to requestHash. A resource that is not a decimal number makes Long.parseLong throw
     * before any request starts.
     */
    @Override
    public void showScreen(String requestHash) {
        String project = getResources().getString(R.string.cloud_project_number);
        integrityManager.prepareIntegrityToken(
                        StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                .setCloudProjectNumber(Long.parseLong(project, 10))
                                .build())
                .addOnSuccessListener(tokenProvider -> requestIntegrityFromProvider(requestHash, tokenProvider))
                .addOnFailureListener(exception -> ignorePrepareError(exception));
    }

    /**
     * A confirm or language dialog already showing is dismissed first, so only one of these
     * dialogs is up at a time. The new dialog is built on the UI thread, and each button runs its
     * callback before cancelling the dialog and clearing confirmShowing. cancelable decides
     * whether back or an outside touch may close it.
     */
    @Override
    public void openDialog(final ConfirmCallback callback,
                           final String message,
                           final String ok,
                           final String cancel,
                           final boolean cancelable) {
        if (confirmShowing) {
            confirmDialog.dismiss();
        }
        if (languageShowing) {
            languageDialog.dismiss();
        }
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this)
                        .setTitle("")
                        .setMessage(message)
                        .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callback.onConfirm();
                                dialog.cancel();
                                confirmShowing = false;
                            }
                        })

                        .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                callback.onCancel();
                                dialog.cancel();
                                confirmShowing = false;
                            }
                        }).setCancelable(cancelable).create();

                alertDialog.show();
                confirmShowing = true;
                confirmDialog = alertDialog;
            }
        });
    }

    /**
     * Deletes each plain file in the app's external durak folder, which holds the cached .cim
     * avatars and the picker's temporary images; subfolders are left alone. A missing folder makes
     * listFiles return null, and the resulting exception is swallowed.
     */
    @Override
    public void hideBanner() {
        if (this.getExternalFilesDir(null) != null) {
            try {
                File[] files = new File(
                        this.getExternalFilesDir(null) + File.separator + "durak" + File.separator).listFiles();
                for (File file : files) {
                    if (file.exists()) {
                        if (!file.isDirectory()) {
                            deleteRecursive(file);
                        }
                    }
                }
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Creates the billing manager and registers the three purchase reply handlers before asking
     * the server for purchase ids, so the android_purchase_ids reply finds purchaseIdsListener.
     * exitGame undoes these steps.
     */
    @Override
    public void startGame() {
        billingHelper = new BillingManager(this);
        game.getConnection().setHandler("android_purchase_ids", purchaseIdsListener);
        game.getConnection().setHandler("developer_payload", payloadListener);
        game.getConnection().setHandler("verify_purchase_success", verifyListener);

        game.getConnection().sendCommand("get_android_purchase_ids");
    }

    /**
     * Offers sharing or a review: the positive button calls rateApp, which opens a share chooser,
     * and the negative button calls logEvent with an empty url, which opens the app's store page.
     */
    @Override
    public void restartGame() {
        openDialog(new ConfirmCallback() {
            @Override
            public void onConfirm() {
                rateApp();
            }

            @Override
            public void onCancel() {
                logEvent("");
            }
        }, game.getTexts().translate("Review or share"), game.getTexts().translate("Share"), game.getTexts().translate("Review"), true);
    }

    /**
     * On API 33 and up, asks for POST_NOTIFICATIONS when it is not granted and NOTIFICATION_ASKED
     * is unset. onRequestPermissionsResult sets that flag only when the user denies, so after a
     * denial this asks no more.
     */
    @Override
    public void saveProgress() {
        Preferences prefs = Gdx.app.getPreferences("PELMELIN");
        if (!prefs.getBoolean("NOTIFICATION_ASKED", false)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 301);
                }
            }
        }
    }

    /**
     * Ad fallback path: with isAdsFlag it shows a spinner and initializes Unity Ads, which
     * continues in onInitializationComplete or onInitializationFailed; otherwise it goes straight
     * to finishAdWithPurchase. Each AdMob and consent failure callback lands here.
     */
    public void startAdFlow() {
        if (game.isAdsFlag()) {
            showProgress(game.getTexts().translate("Loading"));
            initUnityAds();
        } else {
            finishAdWithPurchase();
        }
    }

    /**
     * Opens a support email chooser on the UI thread. The subject carries the connection rid; the
     * body lists user name, rid, brand and device from getSessionId, Android release and API
     * level, the version name from getAvatarUrl, and the language code. The recipient address
     * comes from the translations.
     */
    @Override
    public void loadProgress() {
        StartActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{game.getTexts().translate("email address")});

                // Construct the email subject
                String emailSubject = "DurakOnline android " + game.getConnection().rid;
                email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
                String body = game.getTexts().translate("User: ") +
                        game.getConnection().userName + "\n" +
                        "RID: " + game.getConnection().rid + "\n" +
                        game.getTexts().translate("Device: ") + "android\n" +
                        game.getTexts().translate("Model Identifier: ") + getSessionId() + "\n" +
                        game.getTexts().translate("Android: ") + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")\n" +
                        game.getTexts().translate("App version: ") + getAvatarUrl() + "\n" +
                        game.getTexts().translate("Lang: ") + game.getTexts().getLanguageCode() + "\n\n";
                email.putExtra(Intent.EXTRA_TEXT, body);
                try {
                    startActivity(Intent.createChooser(email, "Send mail..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(StartActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Removes the three purchase handlers, disconnects and drops the billing manager and clears
     * pendingIds; startGame must run again before billing works.
     */
    @Override
    public void exitGame() {
        game.getConnection().setHandler("developer_payload", null);
        game.getConnection().setHandler("verify_purchase_success", null);
        game.getConnection().setHandler("android_purchase_ids", null);
        if (billingHelper != null) {
            billingHelper.disconnect();
            billingHelper = null;
        }
        pendingIds.clear();
    }

    /**
     * Shares the translated share text and the localized index URL through the system share sheet.
     */
    @Override
    public void rateApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                game.getTexts().translate("Share text") + "\n" + game.getServerList().config.getIndexUrl(game.getTexts().getLanguageCode()));
        sendIntent.setType("text/plain");
        getContext().startActivity(Intent.createChooser(sendIntent, null));
    }

    /**
     * Returns the installed versionName, or null if the package lookup fails; loadProgress puts it
     * in the email as the app version.
     */
    @Override
    public String getAvatarUrl() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException err) {
            err.printStackTrace();
        }
        return null;
    }

    /**
     * Opens url with ACTION_VIEW; an empty url opens this app's details page through the market
     * scheme.
     */
    @Override
    public void logEvent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (url.equals("")) {
            intent.setData(Uri.parse("market://details?id=" + "com.pelmelin.durak"));
        } else {
            intent.setData(Uri.parse(url));
        }
        startActivity(intent);
    }

    /**
     * Stores the purchase id for finishAdWithPurchase, then with isPremiumFlag takes the consent
     * and AdMob path, otherwise the Unity Ads path. Load and initialization failures on either
     * path fall through to finishAdWithPurchase, which sends the id as buy_points.
     */
    @Override
    public void showPopup(String purchaseUrl) {
        pendingPurchaseId = purchaseUrl;
        if (game.isPremiumFlag()) {
            requestConsent();
        } else {
            startAdFlow();
        }
    }

    /**
     * Shows ss in a simple alert with one OK button on the UI thread; nothing shows while the
     * activity is finishing, and OK only closes it.
     */
    @Override
    public void playSound(String ss) {
        String message = ss;
        StartActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    final AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this).create();
                    alertDialog.setMessage(message);
                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Copies text to the clipboard as plain text, on the UI thread.
     */
    @Override
    public void deleteSave(String text) {
        StartActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Copied Text", text);
                clipboard.setPrimaryClip(clip);
            }
        });
    }

    /**
     * Returns whether the screen is in landscape right now. getScreenOrientation gives the natural
     * orientation, so a landscape-natural tablet is landscape at rotation 0 or 2 and a
     * portrait-natural phone at 1 or 3; a phone turned sideways (rotation 1) returns true.
     */
    @Override
    public boolean isOnline() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (this.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            return (rotation == 0 || rotation == 2);
        } else {
            return (rotation == 1 || rotation == 3);
        }
    }

    /**
     * Turns FLAG_KEEP_SCREEN_ON on or off for the window, on the UI thread.
     */
    @Override
    public void setVibration(boolean enabled) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (enabled) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
    }

    /**
     * Returns the height in pixels of the window's visible frame, which shrinks when the soft
     * keyboard or system bars cover part of the window.
     */
    @Override
    public int getLevel() {
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);

        return r.height();
    }

    /**
     * Changes the locale of the Android resources so later getString calls use lang; the game's
     * own texts are switched separately in refreshAds.
     */
    public void setLocale(String lang) {
        Resources res = getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(lang);
        res.updateConfiguration(conf, dm);
    }

    /**
     * Requires reportResult to have created webView. The view is removed and re-added so the new
     * size and position take effect.
     */
    @Override
    public void updateScore(final int height, final int width, final float posY) {
        // The width comes from the caller here, while reportResult uses the game's screen width;
        // posY is the view's top offset in pixels.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rootLayout.removeView(webView);
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(width, height);

                webView.setMinimumWidth(width);
                webView.setY(posY);
                webView.setMinimumHeight(height);
                webView.setBackgroundColor(0x00000000);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.setLayoutParams(lp);
                rootLayout.addView(webView);
                webView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Passes the message, target screen and flags to ScreenMessageTask on the UI thread;
     * setFullscreen calls it with a null screen to report that no connection is available.
     */
    @Override
    public void changeScreen(final String message,
                             final Screen screen,
                             final boolean online,
                             final boolean showProgress,
                             final String pass) {
        this.runOnUiThread(new ScreenMessageTask(this, message, showProgress, screen, online, pass));
    }

    /**
     * Returns the device's API level, for example 33 on Android 13.
     */
    @Override
    public int getScore() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Shows the language picker on the UI thread. A pick maps the label to a language code, sets
     * the Android resource locale, and posts the game-side switch to the render thread.
     */
    @Override
    public void refreshAds() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Each label is matched by exact text in onItemClick; a label without a branch
                // falls back to en.
                final String[] languages = {"English", "Русский", "Українська", "Türkçe", "Italiano", "Français", "Español", "Deutsch", "Azərbaycanca"};
                AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);
                View view = StartActivity.this.getLayoutInflater().inflate(R.layout.custom, rootLayout, false);
                builder.setView(view);
                builder.setTitle(game.getTexts().translate("Choose language"));
                final ListView listView = (ListView) view.findViewById(R.id.listView1);
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(StartActivity.this, android.R.layout.simple_list_item_1, languages);
                listView.setAdapter(adapter);
                // An open language dialog is dismissed before the field is replaced by the new
                // one.
                if (languageShowing) {
                    languageDialog.dismiss();
                }
                languageDialog = builder.create();
                languageShowing = true;
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        TextView temp = ((TextView) view);
                        String selectedLang = temp.getText().toString();
                        String lang = "en";
                        if (!selectedLang.equals("English")) {
                            if (selectedLang.equals("Русский")) {
                                lang = "ru";
                            } else if (selectedLang.equals("Українська")) {
                                lang = "uk";
                            } else if (selectedLang.equals("Türkçe")) {
                                lang = "tr";
                            } else if (selectedLang.equals("Italiano")) {
                                lang = "it";
                            } else if (selectedLang.equals("Հայերեն")) {
                                lang = "hy";
                            } else if (selectedLang.equals("עברית")) {
                                lang = "he";
                            } else if (selectedLang.equals("Français")) {
                                lang = "fr";
                            } else if (selectedLang.equals("Español")) {
                                lang = "es";
                            } else if (selectedLang.equals("Deutsch")) {
                                lang = "de";
                            } else if (selectedLang.equals("Azərbaycanca")) {
                                lang = "az";
                            }
                        }
                        // For uk the Android resource locale is set to ru; the game itself still
                        // receives uk below.
                        if (lang.equals("uk")) {
                            setLocale("ru");
                        } else {
                            setLocale(lang);
                        }
                        final String language = lang;
                        // Styles, texts and preferences belong to game objects, so they change on
                        // the render thread; the current screen is then hidden and shown again,
                        // and a loading overlay is hidden.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                // Right-to-left styles are chosen only for he.
                                boolean isRtl = language.equals("he");
                                game.getAppController().initStyles(isRtl);
                                game.getTextStyles().setLanguage(language);

                                game.getAppController().getPreferences().putString("language", language);
                                game.getAppController().getPreferences().flush();

                                game.getTexts().setLanguageCode(language);

                                game.getScreen().hide();
                                game.getScreen().show();

                                if (game.loadingOverlay != null) {
                                    game.loadingOverlay.hide();
                                }
                            }
                        });
                        // The dialog closes right after the switch is posted, before the render
                        // thread has applied it.
                        languageDialog.dismiss();
                        languageShowing = false;
                    }
                });
                languageDialog.show();
            }
        });
    }

    /**
     * Brand and device name joined by one space; loadProgress puts it in the email as the model
     * identifier.
     */
    @Override
    public String getSessionId() {
        try {
            return Build.BRAND + ' ' + Build.DEVICE;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Compresses avatarBitmap to JPEG at quality 100 and returns its base64 text with line breaks
     * removed, so it fits in one JSON string value. A null avatarBitmap throws
     * NullPointerException.
     */
    public String encodeAvatarBase64() {
        Bitmap bm = avatarBitmap;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] b = baos.toByteArray();
        String encImage = Base64.encodeToString(b, Base64.DEFAULT);
        encImage = encImage.replace("\n", "");
        return encImage;
    }

    /**
     * url is used as a package name: if that package is installed its launch intent starts,
     * otherwise its store details page opens in a viewer.
     */
    @Override
    public void openLink(final String url) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PackageInfo info = null;
                try {
                    info = getPackageManager().getPackageInfo(url, 0);
                } catch (PackageManager.NameNotFoundException err) {
                    err.printStackTrace();
                }
                if (info != null) {
                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(url);
                    startActivity(launchIntent);
                } else {
                    Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                    launchIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + url));
                    startActivity(launchIntent);
                }
            }
        });
    }

    /**
     * Shows msg as a centred toast; longTime chooses Toast.LENGTH_LONG (1) over LENGTH_SHORT (0).
     */
    @Override
    public void requestAvatar(String msg, boolean longTime) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int duration = longTime ? 1 : 0;
                Toast toast = Toast.makeText(getApplicationContext(), msg, duration);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Locks the activity to the orientation it is in now, turning the display rotation into a
     * fixed orientation through the natural orientation from getScreenOrientation. A
     * portrait-natural phone at rotation 90 is locked to LANDSCAPE, and a landscape-natural tablet
     * at rotation 90 to REVERSE_PORTRAIT. onCreate calls it for tablets.
     */
    @Override
    public void showInterstitial() {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        if (this.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        } else {
            switch (rotation) {
                case Surface.ROTATION_0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Surface.ROTATION_90:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case Surface.ROTATION_180:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case Surface.ROTATION_270:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
                default:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
            }
        }
    }

    /**
     * Phones are locked to portrait; on tablets the current setting stays.
     */
    @Override
    public void lockPortraitOrientation() {
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * With media permission the chat image picker opens at once; otherwise maxSize and reqId are
     * stored and permission is requested with code 202, after which onRequestPermissionsResult
     * opens the picker with them.
     */
    @Override
    public void setRewardTime(int maxSize, long reqId) {
        if (hasMediaPermission()) {
            launchChatImagePicker(maxSize, reqId);
        } else {
            maxImageSize = maxSize;
            requestId = reqId;
            this.requestMediaPermission(202);
        }
    }

    /**
     * Only MODEL, which holds Build.PRODUCT, is tested against a few emulator product names and
     * sdk markers; a product named sdk_gphone_x86 contains sdk_ and matches. onCreate finishes the
     * activity on a match.
     */
    public boolean isEmulator() {
        String FINGERPRINT = Build.MODEL;
        String DEVICE = Build.BRAND;
        String MODEL = Build.PRODUCT;
        if (MODEL != null && (MODEL.equals("windroye") || MODEL.equals("arc") || MODEL.equals("sdk") || MODEL.contains("_sdk") || MODEL.contains("sdk_"))) {
            return true;
        }
        return false;
    }

    /**
     * Stores userToken as this device's current token under PELMELIN-DURAK-TOKEN, where
     * getAuthToken and setSoundEnabled read it.
     */
    @Override
    public void showRankings(String userToken) {
        try {
            Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKEN", userToken).flush();
        } catch (Exception err) {
            err.printStackTrace();
            game.log.info("fail to set user token");
        }
    }

    /**
     * Returns the device's natural orientation, the one at rotation 0: landscape when the
     * configuration is landscape at rotation 0 or 180, or portrait at 90 or 270. A phone held
     * sideways (portrait natural, rotation 90, configuration landscape) gives portrait, and an
     * undefined configuration also gives portrait.
     */
    public int getScreenOrientation() {
        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Configuration configuration = getResources().getConfiguration();

        int orientation = configuration.orientation;
        int rotation = wm.getDefaultDisplay().getRotation();
        boolean isLand = (rotation == Surface.ROTATION_0 ||
                rotation == Surface.ROTATION_180) &&
                orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean isLand2 = (rotation == Surface.ROTATION_90 ||
                rotation == Surface.ROTATION_270) &&
                orientation == Configuration.ORIENTATION_PORTRAIT;
        if (isLand || isLand2) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    /**
     * With needSave false, writes data as a .cim cache file in the durak folder, named by name
     * itself when isTroll and by name.hashCode() otherwise, the same names hasCachedAvatar looks
     * for. An existing file is deleted and created again before writing. With needSave true the
     * image goes to the gallery, with a code 203 permission request first when needed.
     */
    @Override
    public void cacheAvatar(String name, Pixmap data, boolean isTroll, boolean needSave) {
        if (!needSave) {
            if (this.getExternalFilesDir(null) != null) {
                try {
                    if (isTroll) {
                        File dstDir = new File(this.getExternalFilesDir(null)
                                + File.separator + "durak" + File.separator + name + ".cim");
                        dstDir.setWritable(true, false);
                        if (dstDir.exists()) {
                            deleteRecursive(dstDir);
                        }
                        if (!dstDir.isDirectory()) {
                            if (!dstDir.isHidden()) {
                                dstDir.getParentFile().mkdirs();
                                dstDir.createNewFile();
                                try {
                                    PixmapIO.writeCIM(new FileHandle(dstDir), data);
                                } catch (GdxRuntimeException err) {
                                }
                            }
                        }
                    } else {
                        File dstDir = new File(this.getExternalFilesDir(null)
                                + File.separator + "durak" + File.separator + String.valueOf(name.hashCode()) + ".cim");
                        dstDir.setWritable(true, false);
                        if (dstDir.exists()) {
                            deleteRecursive(dstDir);
                        }
                        if (!dstDir.isDirectory()) {
                            if (!dstDir.isHidden()) {
                                dstDir.getParentFile().mkdirs();
                                dstDir.createNewFile();
                                try {
                                    PixmapIO.writeCIM(new FileHandle(dstDir), data);
                                } catch (GdxRuntimeException err) {
                                }
                            }
                        }
                    }
                } catch (Exception err) {

                }
            }
        } else {
            if (hasMediaPermission()) {
                saveImageToGallery(name, data);
            } else {
                pendingImageName = name;
                pendingPixmap = data;
                this.requestMediaPermission(203);
            }
        }
    }

    /**
     * Codes 201, 202 and 203 continue the pending avatar pick, chat image pick or gallery save
     * with the fields stored before the request, once hasMediaPermission confirms the grant. Code
     * 301 records a notification denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 201:
            case 202:
            case 203: {
                if (grantResults.length > 0 && hasMediaPermission()) {
                    // The continuation runs on a Timer thread 100 ms later, not inside this
                    // callback; the chosen step then runs from that thread.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (requestCode == 201) {
                                launchAvatarPicker(avatarImage, fromSettings, maxImageSize);
                            } else if (requestCode == 202) {
                                launchChatImagePicker(maxImageSize, requestId);
                            } else if (requestCode == 203) {
                                saveImageToGallery(pendingImageName, pendingPixmap);
                            }
                        }
                    }, 100);
                } else {
                    // On denial, when no rationale is called for now and none was before the
                    // request, a dialog offers the app's settings screen, where the permission can
                    // be granted by hand.
                    boolean hasPerm;
                    if (Build.VERSION.SDK_INT >= 33) {
                        hasPerm = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_MEDIA_IMAGES);
                    } else {
                        hasPerm = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (!hasPerm && (hasStoragePermission == false)) {
                        if (confirmShowing) {
                            confirmDialog.dismiss();
                        }
                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog alertDialog = new AlertDialog.Builder(StartActivity.this)
                                        .setMessage(game.getTexts().translate("Go to application settings"))
                                        .setPositiveButton(game.getTexts().translate("Yes"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                confirmShowing = false;
                                                Intent allowIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                        Uri.fromParts("package", getPackageName(), null));
                                                allowIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                startActivity(allowIntent);
                                            }
                                        })

                                        .setNegativeButton(game.getTexts().translate("No"), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                dialog.cancel();
                                                confirmShowing = false;
                                            }
                                        }).setCancelable(true).create();

                                alertDialog.show();
                                confirmShowing = true;
                                confirmDialog = alertDialog;
                            }
                        });
                    }

                }
                break;
            }
            case 301: {
                // Only a denial sets NOTIFICATION_ASKED, so saveProgress asks no more after it.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    Preferences prefs = Gdx.app.getPreferences("PELMELIN");
                    prefs.putBoolean("NOTIFICATION_ASKED", true).flush();
                }
                break;
            }
        }
    }

    /**
     * Ends an ad path: dismisses the spinner and, if showPopup stored a purchase id, sends it in a
     * buy_points message.
     */
    void finishAdWithPurchase() {
        resumeGame();
        if (!pendingPurchaseId.isEmpty()) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("id", pendingPurchaseId);
                game.getConnection().sendMessage("buy_points", obj);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Only dismisses the progress spinner; the ad, consent and sign-in paths call it to clear the
     * spinner showProgress left.
     */
    @Override
    public void resumeGame() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Dismisses any current spinner on the calling thread, then builds a non-cancelable one on the
     * UI thread and keeps it in progressDialog.
     */
    public void showProgress(final String msg) {
        this.resumeGame();
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = new ProgressDialog(StartActivity.this);
                progressDialog.setMessage(msg);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });
    }

    /**
     * Starts Google sign-in when online: forceAccount signs out and revokes access first so an
     * account is chosen again, and an account already signed in goes straight to onSignInSuccess.
     * Offline, the connection error is shown through changeScreen.
     */
    @Override
    public void setFullscreen(boolean forceAccount) {
        if (this.isNetworkConnected()) {
            game.signInRequested = true;
            if (forceAccount) {
                googleSignInClient.signOut();
                googleSignInClient.revokeAccess();
            }
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
            if (account == null) {
                startGoogleSignIn();
            } else {
                onSignInSuccess(account);
            }
        } else {
            changeScreen(game.getTexts().translate("Unable to connect"), null, false, false, "");
        }
    }

    /**
     * Refreshes screenHeight from the current display, the baseline hasPurchases compares the
     * visible frame against.
     */
    @Override
    public void pauseGame() {

        screenHeight = getWindowManager().getDefaultDisplay().getHeight();
    }

    /**
     * Releases the orientation lock when full is true or on tablets; otherwise the current lock
     * stays.
     */
    @Override
    public void setNotifications(boolean full) {
        if (full || isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Stores the flag in preferences under PELMELIN_DURAK_TOKENS_SENDED and flushes it at once.
     */
    @Override
    public void setTokensSent(boolean sended) {
        Preferences prefs = Gdx.app.getPreferences("PELMELIN");
        prefs.putBoolean("PELMELIN_DURAK_TOKENS_SENDED", sended).flush();
    }

    @Override
    public boolean isTablet() {
        return isTablet;
    }

    /**
     * Hides the overlay webView without destroying it; updateScore makes it visible again.
     */
    @Override
    public void resetGame() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Forwards the event and its parameters to Flurry, whose session onStart opens.
     */
    @Override
    public void trackEvent(String event, HashMap<String, String> params) {
        FlurryAgent.logEvent(event, params);
    }

    /**
     * Replaces any overlay webView with a new transparent one as wide as the game screen, height
     * pixels tall and at posY. A url containing # loads the localized index page with #premium
     * instead, and a millisecond timestamp query is appended so each load asks for a fresh copy.
     */
    @Override
    public void reportResult(final String url, final int height, final float posY) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams((int) game.getAppController().getScreenWidth(), height);
                if (webView != null) {
                    // The old view is removed and destroyed before its replacement, so its page
                    // stops and it leaves the layout.
                    rootLayout.removeView(webView);
                    webView.destroy();
                }
                webView = new WebView(StartActivity.this);
                webView.setMinimumWidth((int) game.getAppController().getScreenWidth());
                webView.setY(posY);
                webView.setMinimumHeight(height);
                webView.setBackgroundColor(0x00000000);
                webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                if (url.contains("#")) {
                    webView.loadUrl(game.getServerList().config.getIndexUrl(game.getTexts().getLanguageCode()) + "?"
                            + TimeUtils.millis() + "#premium");
                } else {
                    webView.loadUrl(url + "?" + TimeUtils.millis());
                }
                webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                webView.setLayoutParams(lp);
                webView.setVisibility(View.VISIBLE);
                rootLayout.addView(webView);
            }
        });
    }

    /**
     * Returns the durak folder the cache methods use, with a trailing separator. With no external
     * storage getExternalFilesDir gives null, and String.valueOf makes the path start with the
     * text null.
     */
    @Override
    public String getCacheDirPath(String name) {
        String filesDir = String.valueOf(getExternalFilesDir(null));
        return filesDir + File.separator + "durak" + File.separator;
    }

    /**
     * False when there is no active network.
     */
    public boolean isNetworkConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                (this.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * Reads the device token from preferences, falling back to the system settings value and
     * copying it into preferences; returns null when neither holds one or reading fails.
     */
    @Override
    public String getAuthToken() {
        String result = null;
        try {
            result = Gdx.app.getPreferences("PELMELIN").getString("PELMELIN-DURAK-TOKEN", null);
            if (result == null) {
                result = Settings.System.getString(this.getContentResolver(),
                        "PELMELIN-DURAK-TOKEN");
                if (result != null) {
                    Gdx.app.getPreferences("PELMELIN").putString("PELMELIN-DURAK-TOKEN", result
                    ).flush();
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            game.log.info("fail to load user token");
        }
        return result;
    }

    /**
     * Reads the hashCode-named .cim that cacheAvatar writes for a non-troll name; hasCachedAvatar
     * with isTroll false checks for the same file, and readCIM throws when it is missing.
     */
    @Override
    public Pixmap loadAvatarPixmap(String name) {
        File folder = new File(this.getExternalFilesDir(null) + File.separator + "durak" + File.separator);
        File dstDir = new File(folder, String.valueOf(name.hashCode()) + ".cim");
        Pixmap pixmap = PixmapIO.readCIM(new FileHandle(dstDir));
        return pixmap;
    }

    /**
     * Looks for the file name cacheAvatar writes: the raw name for isTroll, name.hashCode()
     * otherwise.
     */
    @Override
    public boolean hasCachedAvatar(String name, boolean isTroll) {
        File file;
        if (isTroll) {
            file = new File(this.getExternalFilesDir(null) + File.separator + "durak" + File.separator + name + ".cim");
            return file.exists();
        } else {
            file = new File(this.getExternalFilesDir(null) + File.separator + "durak" + File.separator + String.valueOf(name.hashCode()) + ".cim");
            return file.exists();
        }
    }

    @Override
    public boolean hasPurchases() {
        // With screenHeight 2000 and a 1200 px visible frame the difference 800 gives true;
        // pauseGame refreshes screenHeight so the comparison uses the current display.
        Rect r = new Rect();
        rootLayout.getWindowVisibleDisplayFrame(r);

        // part of the screen is covered, e.g. by the soft keyboard
        return ((screenHeight - r.height()) > 0.0f);
    }

    /**
     * Sets orientation and fullscreen, measures the display, stops on emulators, reads the
     * starting notification, builds CardGameApp, then sets the offsets, the integrity manager and
     * Google sign-in before embedding the game view. The static notifyType and pendingActionData
     * are reset at the end, so a later onCreate does not repeat the same start action.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        config.useAccelerometer = false;
        config.useCompass = false;
        config.useImmersiveMode = false;
        try {
            isTablet = this.getResources().getBoolean(R.bool.isTablet);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }

        boolean isSmallScreen = true;
        // Phones are locked to portrait at once; tablets keep the orientation they start in,
        // through showInterstitial.
        if (!isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            showInterstitial();
        }
        rootLayout = new RelativeLayout(this);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        Display display = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        readDisplaySize(display, size);
        screenHeight = size.y;
        screenWidth = size.x;
        // Widths under 780 px count as a small screen for CardGameApp.
        if (screenWidth < 780) {
            isSmallScreen = true;
        } else {
            isSmallScreen = false;
        }
        // Emulators stop here, before a new CardGameApp is built and before any content view is
        // set.
        if (isEmulator()) {
            finish();
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        if (info != null) {
            networkType = info.getType();
        } else {
            networkType = -1;
        }
        int localId = getIntent().getIntExtra("NOTIFY_ID", -1);
        JSONObject localObj = null;

        // Notification ids choose notifyType and the start payload. 11011 and 11013 carry extras,
        // while 11012 and 11014 set only the type with a null payload. Without NOTIFY_ID, what a
        // notification left in notifyType and pendingActionData is used.
        if (localId == 11011) {
            notifyType = 3;
            try {
                localObj = new JSONObject();
                // -1 stands in the payload when the GAMEID extra is missing, as getLongExtra
                // returns its default.
                localObj.put("game_id", getIntent().getLongExtra("GAMEID", -1));
                if (getIntent().hasExtra("PASSWORD")) {
                    localObj.put("password", getIntent().getStringExtra("PASSWORD"));
                }
                localObj.put("server", getIntent().getStringExtra("SERVER"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (localId == 11012) {
            notifyType = 1;
        } else if (localId == 11013) {
            notifyType = 2;
            try {
                localObj = new JSONObject();
                localObj.put("id", getIntent().getLongExtra("ID", -1));
                localObj.put("name", getIntent().getStringExtra("NAME"));
                localObj.put("avatar", getIntent().getStringExtra("AVATAR"));
                localObj.put("score", getIntent().getLongExtra("SCORE", -1));
                localObj.put("dtp", getIntent().getStringExtra("DTP"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (localId == 11014) {
            notifyType = 6;
        } else if (localId == -1) {
            localObj = pendingActionData;
        }


        game = new CardGameApp(this, isSmallScreen, notifyType, localObj);

        (new Runnable() {
            public void run() {
                // Runs at once on this thread as a plain Runnable. On phones X gets the height and
                // Y the width. On tablets the navigation bar height is added to screenWidth, and X
                // takes the height in portrait or the padded width in landscape: a 1600x2560
                // portrait tablet with a 96 px bar gives X 2560 and Y 1696.
                int double10 = 0;
                Resources resources = getResources();
                int navBarId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
                if (navBarId > 0) {
                    double10 = resources.getDimensionPixelSize(navBarId);
                }
                if (isTablet) {
                    if (screenHeight > screenWidth) {
                        game.getAppController().setOffsetX(screenHeight);
                        game.getAppController().setOffsetY(screenWidth + double10);
                    } else {
                        game.getAppController().setOffsetX(screenWidth + double10);
                        game.getAppController().setOffsetY(screenHeight);
                    }
                } else {
                    game.getAppController().setOffsetX(screenHeight);
                    game.getAppController().setOffsetY(screenWidth);
                }

            }
        }).run();

        integrityManager =
                IntegrityManagerFactory.createStandard(getApplicationContext());
        String clientId = getString(R.string.server_client_id);
        // Requests an ID token for the server client id, which onSignInSuccess hands to the
        // connection for authentication.
        GoogleSignInOptions gso =
                new GoogleSignInOptions
                        .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(clientId)
                        .requestEmail()
                        .build();
        googleSignInClient = GoogleSignIn.getClient(this, gso);
        // initializeForView starts the libGDX application with the game; its view becomes the
        // first child of rootLayout, under any webView added later.
        View gameView = initializeForView(game, config);
        rootLayout.addView(gameView);

        setContentView(rootLayout);
        notifyType = -1;
        pendingActionData = null;

    }

    /**
     * Initializes Unity Ads with this activity as listener, so the result lands in
     * onInitializationComplete or onInitializationFailed.
     */
    public void initUnityAds() {
        UnityAds.initialize(this, unityGameId, unityTestMode, this);
    }

    /**
     * Returns the device's GMT offset as ±HH:MM: SimpleDateFormat with Z uses the default zone and
     * gives +0300, which is split into +03 and 00 and joined as +03:00.
     */
    @Override
    public String getPlayerName() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());
        String timeZone = (new SimpleDateFormat("Z", this.getResources().getConfiguration().locale))
                .format(calendar.getTime());
        timeZone = timeZone.substring(0, 3) + ":" + timeZone.substring(3, 5);
        return timeZone;
    }

    /**
     * Returns the game's current language code, the one refreshAds sets.
     */
    @Override
    public String getLanguageTag() {
        String tag = game.getTexts().getLanguageCode();
        return tag;
    }


    /**
     * After initialization, loads the rewarded placement on the UI thread and shows it once
     * loaded; load and show failures end in finishAdWithPurchase, while a completed show does not
     * call it.
     */
    @Override
    public void onInitializationComplete() {
        unityInitialized = true;
        StartActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UnityAds.load(unityPlacementId, new IUnityAdsLoadListener() {
                    @Override
                    public void onUnityAdsAdLoaded(String placementId) {
                        resumeGame();
                        // user_id and unit go into the player metadata as its server id, committed
                        // before the show starts.
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("user_id", game.getConnection().userId);
                            obj.put("unit", unityPlacementId);
                        } catch (JSONException err) {
                        }
                        PlayerMetaData pl = new PlayerMetaData(StartActivity.this);
                        pl.setServerId(obj.toString());
                        pl.commit();
                        UnityAds.show(StartActivity.this,
                                unityPlacementId,
                                new UnityAdsShowOptions(),
                                new IUnityAdsShowListener() {
                                    @Override
                                    public void onUnityAdsShowFailure(String placementId,
                                                                      UnityAds.UnityAdsShowError error,
                                                                      String message) {
                                        finishAdWithPurchase();
                                    }

                                    @Override
                                    public void onUnityAdsShowStart(String placementId) {
                                    }

                                    @Override
                                    public void onUnityAdsShowClick(String placementId) {
                                    }

                                    @Override
                                    public void onUnityAdsShowComplete(String placementId,
                                                                       UnityAds.UnityAdsShowCompletionState state) {
                                        if (state.equals(UnityAds.UnityAdsShowCompletionState.COMPLETED)) {
                                        } else {
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onUnityAdsFailedToLoad(String placementId,
                                                       UnityAds.UnityAdsLoadError error,
                                                       String message) {
                        resumeGame();
                        finishAdWithPurchase();
                    }
                });
            }
        });
    }

    /**
     * Clears the flag and the spinner, then ends the ad path through finishAdWithPurchase.
     */
    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        unityInitialized = false;
        resumeGame();
        finishAdWithPurchase();

    }

    /**
     * API 33 and up need READ_MEDIA_IMAGES; older versions need both read and write external
     * storage. This must match the set requestMediaPermission asks for, or a grant there would not
     * pass this check.
     */
    boolean hasMediaPermission() {
        boolean has;
        if (Build.VERSION.SDK_INT >= 33) {
            has = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES)
                    == PackageManager.PERMISSION_GRANTED;
        } else {
            has = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
        return has;
    }

    /**
     * Calls Display.getSize through reflection and falls back to getWidth and getHeight when the
     * lookup or the call fails; either way size ends up holding pixels.
     */
    void readDisplaySize(Display display, Point size) {
        Class cls = null;
        try {
            cls = Class.forName("android.graphics.Point");
        } catch (ClassNotFoundException err) {
            size.x = display.getWidth();
            size.y = display.getHeight();
            err.printStackTrace();
            return;
        }
        Method method = null;

        try {
            method = Display.class.getMethod("getSize", new Class[]{cls});
            method.invoke(display, new Object[]{size});
        } catch (Exception err) {
            size.x = display.getWidth();
            size.y = display.getHeight();
            err.printStackTrace();
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes come from the launchers: 9003 sign-in, 103 chat image, 101 avatar, and 102
        // a thumbnail branch that reads pickUri as fallback.
        if (requestCode == 9003) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleSignInResult(task);
            return;
        } else if (requestCode == 103) {
            if (resultCode == RESULT_OK) {
                try {
                    // Let's read picked image data - its URI
                    int rotationValue = 0;
                    // A null data or the image capture action means a camera wrote to captureUri;
                    // a gallery pick returns the chosen image's URI in data.
                    boolean isCamera = (data == null ||
                            (data.getAction() != null &&
                            data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));
                    if (isCamera) {
                        // Camera wrote the photo to "captureUri"
                        // set up in launchChatImagePicker
                        resultUri = captureUri;
                        if (chatImageFile != null) {
                            // The camera wrote to chatImageFile, so its EXIF orientation is read
                            // straight from that path.
                            rotationValue = getExifRotation(chatImageFile.getPath());
                        }
                    } else {
                        // User picked photo from the gallery, get the URI
                        // which points to this photo
                        resultUri = (data == null) ? null : data.getData();
                        rotationValue = getExifRotation(getPathFromUri(resultUri));
                    }
                    // Do we have such a URI that we could work with?
                    if (resultUri != null) {
                        // Prepare a matrix object for future use - to augment the photo
                        Matrix matrix = new Matrix();
                        // Read a photo from the storage using its URI
                        avatarBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);

                        // Rotate the photo with the value we discovered above
                        if (rotationValue != 0) {
                            // Update matrix with this rotation info
                            matrix.postRotate(rotationValue);
                            // Use matrix to augment the photo
                            avatarBitmap = Bitmap.createBitmap(avatarBitmap,
                                    0,
                                    0,
                                    avatarBitmap.getWidth(),
                                    avatarBitmap.getHeight(),
                                    matrix,
                                    true);
                        }

                        // Fits the image inside maxImageSize on both sides, keeping its aspect:
                        // with 1024, a 4000x3000 image becomes 1024x768 and a 500x3000 one becomes
                        // 170x1024 after truncation. A side below 1 is raised to 1 so
                        // createScaledBitmap gets a valid size.
                        float w = avatarBitmap.getWidth();
                        float h = avatarBitmap.getHeight();
                        if (w > maxImageSize) {
                            h *= maxImageSize / w;
                            w = maxImageSize;
                        }
                        if (h > maxImageSize) {
                            w *= maxImageSize / h;
                            h = maxImageSize;
                        }
                        if (w < 1) {
                            w = 1;
                        }
                        if (h < 1) {
                            h = 1;
                        }

                        avatarBitmap = Bitmap.createScaledBitmap(
                                avatarBitmap, (int) w, (int) h, true);

                        // Sends the chat image as base64 JPEG with the stored requestId in
                        // img_msg, shows the chat panel again and then deletes the camera's
                        // temporary file.
                        String avatarData = encodeAvatarBase64();
                        JSONObject obj = new JSONObject();
                        try {
                            obj.put("id", requestId);
                            obj.put("payload", avatarData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (game.chatScreen != null && game.chatScreen.panelActor != null) {
                            game.chatScreen.panelActor.setVisible(true);
                        }
                        if (game.getConnection() != null) {
                            game.getConnection().sendMessage("img_msg", obj);
                        }
                        game.avatarBusy = false;
                        if (chatImageFile != null) {
                            if (chatImageFile.exists()) {
                                deleteRecursive(chatImageFile);
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // A cancelled pick clears avatarBusy, as the success path does.
                game.avatarBusy = false;
            }
            return;
        } else if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                // We are using matrix here also
                Matrix matrix = new Matrix();
                boolean isCamera = (data == null ||
                        (data.getAction() != null &&
                        data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE)));
                int rotationValue = 0;
                if (isCamera) {
                    // Camera gave us a photo with the "captureUri" URI
                    // we previously used to store a photo
                    // Let's use it to read the photo data
                    resultUri = captureUri;
                    if (avatarFile != null) {
                        // The camera wrote to avatarFile, so its EXIF orientation is read from
                        // that path; the source and caller are then tracked as CHOOSE_AVATAR.
                        rotationValue = getExifRotation(avatarFile.getPath());
                    }
                    if (fromSettings) {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("type", "camera and settings");
                        game.getMenuHandler().trackEvent("CHOOSE_AVATAR", map);
                    } else {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("type", "camera and startScreen");
                        game.getMenuHandler().trackEvent("CHOOSE_AVATAR", map);
                    }
                } else {
                    // Gallery told us in the "data" var that we
                    // picked such and such photo from there
                    // Obtain the path to this photo
                    resultUri = (data == null) ? null : data.getData();
                    rotationValue = getExifRotation(getPathFromUri(resultUri));
                    if (fromSettings) {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("type", "gallery and settings");
                        game.getMenuHandler().trackEvent("CHOOSE_AVATAR", map);
                    } else {
                        LinkedHashMap<String, String> map = new LinkedHashMap<>();
                        map.put("type", "gallery and startScreen");
                        game.getMenuHandler().trackEvent("CHOOSE_AVATAR", map);
                    }
                }
                try {
                    // Read the photo from the URI we just got and store it in Bitmap object
                    InputStream avatarStream = getContentResolver().openInputStream(resultUri);
                    Bitmap bitmap;
                    // The stream is closed in finally even when decoding fails; decodeStream
                    // returns null for data it cannot decode.
                    try {
                        bitmap = BitmapFactory.decodeStream(avatarStream);
                    } finally {
                        if (avatarStream != null) {
                            try {
                                avatarStream.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    // If we need to rotate it, lets do this now
                    if (rotationValue != 0) {
                        // Update matrix with this rotation info
                        matrix.postRotate(rotationValue);
                        // Perform the rotation
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0,
                                bitmap.getWidth(), bitmap.getHeight(),
                                matrix, true);
                    }
                    // Let's crop our Bitmap square if it's not already like that
                    avatarBitmap = cropToSquare(bitmap);
                    // saveAvatar reads the squared avatarBitmap set just above, so this order must
                    // hold.
                    saveAvatar();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return;
                }
            } else {
                game.avatarBusy = false;
            }
        } else if (requestCode == 102) {
            // Takes the thumbnail Bitmap from the data extra, falling back to decoding pickUri,
            // then saves it as the avatar.
            if (resultCode == RESULT_OK) {
                // Take the thumbnail from the extras, or decode the picked image
                avatarBitmap = null;
                Bundle extras = data.getExtras();
                if (extras != null) {
                    avatarBitmap = (Bitmap) extras.getParcelable("data");
                }
                if (avatarBitmap == null) {
                    try {
                        avatarBitmap = BitmapFactory.decodeStream(getContentResolver()
                                .openInputStream(pickUri));
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                saveAvatar();
            }
        }
    }

    @Override
    protected void onStart() {
        // Flurry is configured and its session started before super.onStart; onStop ends the
        // session.
        new FlurryAgent.Builder()
                .withDataSaleOptOut(false)
                .withCaptureUncaughtExceptions(true)
                .withIncludeBackgroundSessionsInMetrics(true)
                .withLogLevel(Log.VERBOSE)
                .withPerformanceMetrics(FlurryPerformance.ALL)
                .build(this, getString(R.string.FLURRY_API_KEY));
        FlurryAgent.onStartSession(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    /**
     * Loads the consent form and shows it only while consent is still REQUIRED. On dismissal,
     * OBTAINED continues to loadRewardedAd and any other status loads and shows the form again, so
     * the ad waits until consent is given. A load failure falls back to startAdFlow.
     */
    public void showConsentForm() {
        UserMessagingPlatform.loadConsentForm(
                StartActivity.this,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        resumeGame();
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show(
                                    StartActivity.this,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                                loadRewardedAd();
                                            } else {
                                                showConsentForm();
                                            }
                                        }
                                    });
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        resumeGame();
                        startAdFlow();
                    }
                }
        );
    }

    /**
     * Refreshes the consent status behind a spinner. OBTAINED or NOT_REQUIRED goes straight to the
     * AdMob rewarded ad; otherwise an available form is shown through showConsentForm. A failed
     * refresh falls back to startAdFlow.
     */
    void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();
        consentInformation = UserMessagingPlatform.getConsentInformation(this);
        showProgress(game.getTexts().translate("Loading"));
        consentInformation.requestConsentInfoUpdate(
                this,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED
                                || consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
                            resumeGame();
                            loadRewardedAd();

                        } else if (consentInformation.isConsentFormAvailable()) {
                            showConsentForm();
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        resumeGame();
                        startAdFlow();
                    }
                });
    }

    @Override
    protected void onResume() {
        // Registered only while the activity is resumed. When the network returns and the start
        // screen is current in the foreground, a connection that reports not connected is
        // disconnected.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (isNetworkConnected()) {
                    if (game != null) {
                        if (game.startScreen != null) {
                            if (game.getScreen() != null && game.getScreen().equals(game.startScreen)) {
                                if (!game.isBackground) {
                                    if (game.getConnection() != null && !game.getConnection().isConnected()) {
                                        game.getConnection().disconnect();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };
        // From API 33 a receiver registered at run time must say whether other apps may send to it
        // (API 34 throws without it); the connectivity broadcast comes from the system either way.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // A pendingDialog no longer showing is cleared, and sign-in restarts without forcing an
        // account choice if the connection is up.
        if (pendingDialog != null) {
            if (!pendingDialog.isShowing()) {
                pendingDialog.dismiss();
                pendingDialog = null;
                if (game.getConnection() != null && game.getConnection().isConnected()) {
                    game.signInRequested = true;
                    setFullscreen(false);
                }
            }
        }
        NotificationManager nMgr = (NotificationManager)
                getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted once it comes to the foreground.
        nMgr.cancelAll();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Removes the receiver onResume registered, so it is registered only while the activity is
        // resumed.
        unregisterReceiver(networkReceiver);
        networkReceiver = null;
        super.onPause();
    }

    @Override
    public void clearCache() {
    }

    /** Registers with the sender GCMIntentService names; onRegistered there sends the id. */
    @Override
    public void register_token() {
        GCMRegistrar.register(this, "563294647461");
    }

    /**
     * Back never finishes the activity, as super is not called. On the render thread it returns
     * from the news-and-rules screen to previousScreen and from the license screen to the start
     * screen; on other screens it does nothing.
     */
    @Override
    public void onBackPressed() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (game != null) {
                    if (game.getScreen() != null) {
                        if (game.newsAndRulesScreen != null && game.previousScreen != null) {
                            if (game.getScreen().equals(game.newsAndRulesScreen)) {
                                game.setScreen(game.previousScreen);
                            }
                        }
                        if (game.licenseScreen != null && game.startScreen != null) {
                            if (game.getScreen().equals(game.licenseScreen)) {
                                game.setScreen(game.startScreen);
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
