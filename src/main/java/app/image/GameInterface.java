/*
 * Declares the calls the shared game code makes on its host platform: scores and saved progress,
 * avatar fetching and caching, screen changes, dialogs, toasts and popups, sound and vibration,
 * ads, links, analytics events, and session or auth data. It holds signatures only, so every
 * behaviour, threading rule and return value comes from the implementing class.
 */
package app.image;

import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import app.betting.ConfirmCallback;

import java.util.HashMap;

import org.json.JSONArray;

public interface GameInterface {

	public void updateScore(final int points, final int pos, final float score);

	public boolean isOnline();

	public boolean isTablet();

	public String getPlayerName();

	public String getCacheDirPath(final String name);

	public void lockPortraitOrientation();

	public void hideBanner();

	public String getAvatarUrl();

	public void saveProgress();

	public void deleteSave(final String file);

	public void applyServerData(JSONArray data);

	public void setSoundEnabled(boolean sound);

	public void setVibration(boolean vibration);

	public void setTokensSent(boolean sent);

	public int getLevel();

	public void openDialog(ConfirmCallback callback, String positive, String message, String okText, boolean cancel);

	public void showToast(String text);

	public void startGame();

	public void logEvent(final String evt);

	public void rateApp();

	public void requestAvatar(String id, boolean permanent);

	public Pixmap loadAvatarPixmap(String id);

	public void resetGame();

	public void reportResult(String id, int points, float score);

	public void showRankings(String id);

	public void showScreen(String screen);

	public void exitGame();

	/**
	 * The avatar downloader calls methods with these names, always with original false. It checks
	 * hasCachedAvatar before fetching and reads the picture through loadAvatarPixmap when that
	 * returns true. After a successful download it calls cacheAvatar with permanent and original
	 * both false, but only when its cache flag is set.
	 */
	public boolean hasCachedAvatar(String id, boolean original);

	public void cacheAvatar(String id, Pixmap pixmap, boolean permanent, boolean original);

	public void loadProgress();

	public void clearCache();

	/** Registers the device for pushes; the registration id reaches GCMIntentService.onRegistered. */
	public void register_token();

	public void placeAvatar(Image image, boolean rounded, int size);

	public void setNotifications(boolean notifications);

	/**
	 * Names the screen being left by a string, but takes the new screen as a libGDX Screen object.
	 */
	public void changeScreen(String from, Screen to, boolean left, boolean right, String intLabel);

	public int getScore();

	public String getAuthToken();

	public void pauseGame();

	public void setFullscreen(boolean fullscreen);

	public void playSound(String sound);

	public void refreshAds();

	public void openLink(String url);

	public void showInterstitial();

	public String getLanguageTag();

	public void setRewardTime(int slot, long time);

	public void resumeGame();

	public String getSessionId();

	public boolean hasPurchases();

	public void showPopup(String text);

	public void trackEvent(String event, HashMap<String, String> params);

	public void restartGame();
}
