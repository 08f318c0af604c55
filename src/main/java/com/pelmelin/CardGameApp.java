package com.pelmelin;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Base64Coder;
import com.badlogic.gdx.utils.Logger;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;
import com.pelmelin.durak.screens.CreateGameScreen;
import com.pelmelin.net.GameServerConnector;
import com.pelmelin.uicontrollers.AssetsController;
import com.pelmelin.uiscreens.MainMenuScreen;
import com.pelmelin.uiscreens.NewsAndRulesScreen;
import com.pelmelin.utils.RSTUserGroup;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

import app.betting.ConfirmCallback;
import app.betting.LoadingOverlay;
import app.betting.TourScreen;
import app.betting.UserProfileDialog;
import app.image.AvatarCache;
import app.image.AvatarDownloader;
import app.image.FontManager;
import app.image.GameInterface;
import app.image.Localization;
import app.image.TagStorage;
import app.leaderboard.AvatarScreen;
import app.leaderboard.ChatPanel;
import app.leaderboard.CoinsScreen;
import app.leaderboard.CoinsShopScreen;
import app.leaderboard.CreditsShopScreen;
import app.leaderboard.FriendsScreen;
import app.leaderboard.GiftScreen;
import app.leaderboard.HistoryScreen;
import app.leaderboard.LeaderboardScreen;
import app.leaderboard.LeadersScreen;
import app.leaderboard.PlayerListScreen;
import app.leaderboard.PremiumShopScreen;
import app.leaderboard.RatingScreen;
import app.leaderboard.SearchScreen;
import app.leaderboard.SettingsScreen;
import app.leaderboard.SplashScreen;
import app.leaderboard.StartScreen;
import app.leaderboard.TableSelectScreen;
import app.leaderboard.TourHallScreen;
import app.leaderboard.TournamentScreen;
import app.leaderboard.WardrobeScreen;
import app.model.Friend;
import app.net.JsonCallback;
import app.net.ServerManager;
import app.table.FilterScreen;
import app.table.OpenGamesScreen;
import app.table.PrivateGamesScreen;
import app.table.TableScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application root. SplashScreen installs the services (connection, server list, texts,
 * fonts, sounds), registers the handler fields below for the server's messages and builds every
 * screen; the screens reach each other through the fields here.
 */
public class CardGameApp extends Game {

	public AppController appController;

	// Screens, built by SplashScreen once the assets are loaded.
	public StartScreen startScreen;
	public TourScreen tourScreen;
	/** The terms page, opened by the start screen's license links (a TourScreen showing the tos address). */
	public TourScreen licenseScreen;
	public PrivateGamesScreen privateGamesScreen;
	public PremiumShopScreen premiumShopScreen;
	public MainMenuScreen mainMenuScreen;
	public NewsAndRulesScreen newsAndRulesScreen;
	public HistoryScreen historyScreen;
	public OpenGamesScreen openGamesScreen;
	public CreateGameScreen createGameScreen;
	public FilterScreen gameTableScreen;
	public SearchScreen userListScreen;
	public SettingsScreen settingsScreen;
	public PlayerListScreen playerListScreen;
	public CreditsShopScreen pointsShopScreen;
	public CoinsShopScreen coinsShopScreen;
	public FriendsScreen friendsScreen;
	public ChatPanel chatScreen;
	public CoinsScreen coinsScreen;
	public LeadersScreen leadersScreen;
	public LeaderboardScreen leaderboardScreen;
	public TableSelectScreen tableSelectScreen;
	public TableScreen tableScreen;
	public WardrobeScreen wardrobeScreen;
	public AvatarScreen avatarScreen;
	public GiftScreen giftScreen;
	public RatingScreen ratingScreen;
	public TourHallScreen tourHallScreen;
	public TournamentScreen tournamentScreen;
	/**
	 * The splash, shown while the assets load and the first connection is made.
	 */
	public SplashScreen loadingScreen;

	/**
	 * The screen last shown; screens also set it themselves in show().
	 */
	public Screen currentScreen;
	/**
	 * The screen shown before the current one; Back on screens opened from several places returns
	 * here.
	 */
	public Screen previousScreen;
	/**
	 * Screens that registered in show(), oldest first; goBack returns to the one below.
	 */
	private final Array<Screen> backStack = new Array<Screen>();

	public Stage stage;
	/**
	 * The top layer: every screen adds it to its stage last, so what is put in it (dialogs, the
	 * user profile, toasts) is drawn above the screen. Only its children take touches.
	 */
	public Group overlay;
	public LoadingOverlay loadingOverlay;
	/**
	 * The splash pack; its backgrounds are also used by later screens.
	 */
	public TextureAtlas atlas;
	public final Logger log = new Logger("CardGameApp", Logger.INFO);
	public final Random random = new Random();

	/**
	 * Launch target (from the notification that started the app, an invite or a tournament on
	 * another server), run once authorized: 1 friends, 2 chat with startupParams' user, 3 join
	 * startupParams' game, 4 return to the saved game, 5 create the tournament game; -1 none.
	 */
	public int pendingAction;
	public JSONObject startupParams;
	/**
	 * Server named by the startup parameters or chosen in the server list; empty for none.
	 */
	public String serverName = "";
	/**
	 * Server an invite asked for; the connector clears it once another server answered.
	 */
	public String serverToConnect = "";
	public boolean serverChanged = false;

	public boolean connectionInProgress = false;
	public boolean connectionLost = false;
	/**
	 * True between pause() and resume().
	 */
	public boolean isBackground = false;
	/**
	 * The pause's grace period; dispose() ends it.
	 */
	private Thread graceThread;
	/**
	 * True while another activity is in front for a reason of ours: the avatar picker or the
	 * Google sign-in. pause() then keeps the connection for the grace period.
	 */
	public boolean avatarBusy = false;
	public boolean signInRequested = false;

	/**
	 * Tokens of the accounts used on this device and the users the server returned for them,
	 * keyed by token.
	 */
	public JSONArray userTokens;
	public JSONObject usersJson;
	public boolean usersChanged = false;
	/**
	 * The rid of the account in use, compared with the account cards in settings.
	 */
	public String currentRid = "";
	/**
	 * The last user_info reply, read by the asset rows of the profile dialog.
	 */
	public JSONObject userJson = new JSONObject();
	/**
	 * The asset (a frame) whose owner's profile was asked for; the profile shows it around the
	 * avatar when it arrives.
	 */
	public String profileAssetId;
	/**
	 * The frame texture the profile dialog shows; disposed when replaced.
	 */
	private Texture profileFrameTexture;
	/**
	 * Players the user complained about; their avatars are no longer shown.
	 */
	public final HashSet<Long> complainedIds = new HashSet<Long>();
	/**
	 * Frame and icon textures of the leaderboard and asset list rows, by file, loaded once each
	 * (the lists build new rows on every refresh); disposed in dispose().
	 */
	public final HashMap<String, Texture> rowTextures = new HashMap<String, Texture>();

	/**
	 * Size of the rank badge relative to the avatar it sits on (top-right corner).
	 */
	public float frameWidthRatio = 0.21f;
	public float frameHeightRatio = 0.54f;

	// Ad networks the server allows (ad_nets): AdMob rewarded ads and Unity Ads.
	private boolean adMobEnabled = false;
	private boolean unityAdsEnabled = false;

	// Services of the current version, installed by SplashScreen (registerHandler, setServerList,
	// setLocalization, setTextStyles, setSoundBank).
	private GameServerConnector connection;
	private ServerManager serverList;
	private Localization texts;
	private FontManager textStyles;
	private SoundBank soundBank;
	public final GameInterface platformBridge;
	private final AssetManager assetManager = new AssetManager();
	private AvatarCache avatarCache;
	private AvatarDownloader avatarDownloader;
	private TagStorage tagStorage;
	private final AssetsController assetsController = new AssetsController();

	public AppController getAppController() {
		return appController;
	}

	public GameServerConnector getConnection() {
		return connection;
	}

	public void registerHandler(GameServerConnector connection) {
		if (connection != null) {
			this.connection = connection;
		}
	}

	public ServerManager getServerList() {
		return serverList;
	}

	public void setServerList(ServerManager serverList) {
		this.serverList = serverList;
	}

	public Localization getTexts() {
		return texts;
	}

	public void setLocalization(Localization texts) {
		this.texts = texts;
	}

	public FontManager getTextStyles() {
		return textStyles;
	}

	public void setTextStyles(FontManager textStyles) {
		this.textStyles = textStyles;
	}

	public SoundBank getSoundBank() {
		return soundBank;
	}

	public void setSoundBank(SoundBank soundBank) {
		this.soundBank = soundBank;
	}

	public GameInterface getMenuHandler() {
		return platformBridge;
	}

	public AssetManager getAssetManager() {
		return assetManager;
	}

	/**
	 * Avatars downloaded so far, rounded and plain, keyed by their address. Made on first use,
	 * because it needs the GL context.
	 */
	public AvatarCache getAvatarCache() {
		if (avatarCache == null) {
			avatarCache = new AvatarCache();
		}
		return avatarCache;
	}

	/**
	 * Downloads queued avatars one at a time into getAvatarCache().
	 */
	public AvatarDownloader getAvatarDownloader() {
		if (avatarDownloader == null) {
			avatarDownloader = new AvatarDownloader(getAvatarCache(), true, true);
		}
		return avatarDownloader;
	}

	/**
	 * The tags (colour and text) the user put on other players. The tags of the account in use
	 * are loaded once it is authorized.
	 */
	public TagStorage getTagStorage() {
		if (tagStorage == null) {
			tagStorage = new TagStorage();
			try {
				tagStorage.loadTags();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return tagStorage;
	}

	/**
	 * Holds the last "assets" reply.
	 */
	public AssetsController getAssetsController() {
		return assetsController;
	}

	/**
	 * "uu" {k, v}: one field of the user's profile changed; "k" names it and "v" carries the value
	 * as a string. Values are kept on the connection and in the preferences (under the keys the
	 * connector reads back at start), and the views that show them are refreshed.
	 */
	public JsonCallback profileUpdateHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			final String k = obj.optString("k");
			final String v = obj.optString("v");
			Preferences prefs = getAppController().getPreferences();
			try {
				if (k.equals("name")) {
					// the account cards (Settings, the account list) show the new name once fetched again
					if (usersJson != null && !v.equals(getConnection().userName)) {
						requestUsersByTokens();
					}
					getConnection().userName = v;
					prefs.putString("name", v);
				} else if (k.equals("avatar")) {
					prefs.putString("avatar", v);
					// The new avatar is fetched into the avatar cache; an empty value or "null"
					// means the default avatar.
					if (!v.isEmpty() && !v.equals("null")) {
						getAvatarDownloader().enqueue(v, true);
						getAvatarDownloader().processNext();
					}
					// the account cards (Settings, the account list) show the new avatar once fetched again
					if (usersJson != null) {
						requestUsersByTokens();
					}
				} else if (k.equals("rid")) {
					getConnection().rid = v;
					currentRid = v;
					prefs.putString("rid", v);
				} else if (k.equals("friends_count")) {
					prefs.putLong("friends_count", Long.parseLong(v));
				} else if (k.equals("new_msg")) {
					boolean newMail = Boolean.parseBoolean(v);
					getConnection().hasNewMail = newMail;
					getConnection().alertPending = newMail;
					prefs.putBoolean("new_msg", newMail);
					// The sound is skipped on the game and chat screens and while paused.
					if (newMail && getSoundBank() != null && getSoundBank().sfxEnabled
							&& getSoundBank().newMessage != null && getScreen() != tableScreen && getScreen() != chatScreen
							&& !isBackground) {
						getSoundBank().newMessage.play();
					}
					if (getAppController().getBottomBar() != null) {
						getAppController().getBottomBar().setAlertVisible(newMail);
					}
				} else if (k.equals("coins")) {
					long coins = Long.parseLong(v);
					// This comparison must run before coins is overwritten below, or no gain
					// or spend sound can be chosen. nextInt(3) + 1 picks key 1, 2 or 3.
					if (getSoundBank() != null && getSoundBank().sfxEnabled && getSoundBank().coinsClang != null) {
						if (coins > getConnection().coins) {
							getSoundBank().coinsClang.play();
						} else if (coins < getConnection().coins) {
							getSoundBank().spendCoins.get(random.nextInt(3) + 1).play();
						}
					}
					getConnection().coins = coins;
					prefs.putLong("coins", coins);
					if (getScreen() == giftScreen) {
						giftScreen.updateCoins(coins);
					}
				} else if (k.equals("wins")) {
					prefs.putLong("userWinCount", Long.parseLong(v));
				} else if (k.equals("points_win")) {
					prefs.putLong("userWinPoints", Long.parseLong(v));
				} else if (k.equals("points")) {
					getConnection().points = Long.parseLong(v);
					prefs.putLong("points", getConnection().points);
				} else if (k.equals("score")) {
					getConnection().score = Long.parseLong(v);
					prefs.putLong("score", getConnection().score);
				} else if (k.equals("news")) {
					getConnection().hasNews = Boolean.parseBoolean(v);
					prefs.putBoolean("news", getConnection().hasNews);
				} else if (k.equals("achieves")) {
					getConnection().userAchievementCount = Integer.parseInt(v);
					prefs.putInteger("userAchc", getConnection().userAchievementCount);
				}
			} catch (NumberFormatException e) {
				log.error("uu " + k + ": not a number: " + v);
			}
			prefs.flush();
			refreshProfileViews(k.equals("new_msg") || k.equals("news") || k.equals("achieves"));
		}
	};

	/**
	 * "err" {code, params}: a request was refused. The code picks the text; the game codes also
	 * leave the table for the lobby when the table is still shown two seconds later.
	 */
	public JsonCallback errorHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			String code = obj.optString("code");
			JSONObject params = obj.optJSONObject("params");
			if (code.equals("user_not_found")) {
				// The saved token belongs to no account: sign in and register again.
				getConnection().authToken = null;
				signIn();
			} else if (code.equals("need_new_version")) {
				getMenuHandler().changeScreen(getTexts().translate("App no longer supported"), null, true, false,
						params != null ? params.optString("link") : "");
			} else if (code.equals("not_enough_points")) {
				leaveTable(getTexts().translate("You don`t have enough credits"));
			} else if (code.equals("password_mismatch")) {
				leaveTable(getTexts().translate("The password is incorrect"));
			} else if (code.equals("game_not_found")) {
				// Clears the saved game by setting both keys to -1.
				getAppController().getPreferences().putLong("currentGame", -1);
				getAppController().getPreferences().putInteger("currentPosition", -1);
				getAppController().getPreferences().putBoolean("inGame", false);
				getAppController().getPreferences().flush();
				leaveTable(getTexts().translate("The game was removed or finished"));
			} else if (code.equals("game_full")) {
				leaveTable(getTexts().translate("The game is full"));
			} else if (code.equals("game_not_open") || code.equals("game_running")) {
				leaveTable(getTexts().translate("The game is running"));
			} else if (code.equals("no_coins")) {
				getMenuHandler().changeScreen(getTexts().translate("Not enough coins"), null, false, true, "");
			} else if (code.equals("forbidden")) {
				// Free credits were asked for too early: "count" is how many are left today and
				// "tl" the seconds until the next. Nothing is shown without "params".
				if (params != null) {
					String message;
					long seconds = params.optLong("tl");
					if (params.optInt("count") > 0 && seconds == 0) {
						message = getTexts().translate("To get free");
					} else {
						message = params.optInt("count") > 0 ? getTexts().translate("To get free") + " " : "";
						message = message + waitText(seconds);
					}
					getMenuHandler().changeScreen(message, null, false, true, "");
				}
			} else {
				// Any other code is shown as its translation.
				showMessage(getTexts().translate(code));
			}
		}
	};

	/**
	 * "fl_update" {id, name, avatar, online, friend, kind, rating, level}: a friend's entry changed
	 * or a user became a friend; kind REQUEST (the user asks to be friends) and INVITE (asked by
	 * us) are listed too. The answer to "friend_list" is one of these per entry. The entry is kept
	 * in the friends screen's map and its row updated when the list is shown.
	 */
	public JsonCallback userInfoHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			long id = obj.optLong("id");
			Friend friend = friendsScreen.friends.get(id);
			boolean added = friend == null;
			boolean listed = !added && !friend.userType.equals(RSTUserGroup.USER_TYPE.NOT_FRIEND);
			if (added) {
				friend = new Friend();
				friend.id = id;
			}
			if (obj.has("name")) friend.name = obj.optString("name");
			if (obj.has("avatar")) friend.avatarUrl = obj.optString("avatar");
			if (obj.has("online")) friend.online = obj.optBoolean("online");
			if (obj.has("rating")) friend.rating = obj.optLong("rating");
			if (obj.has("level")) friend.level = obj.optInt("level");
			if (obj.has("friend")) {
				friend.userType = obj.optBoolean("friend") ? RSTUserGroup.USER_TYPE.FRIEND : RSTUserGroup.USER_TYPE.NOT_FRIEND;
			}
			if (obj.optString("kind").equals("REQUEST") || obj.optString("kind").equals("INVITE")) {
				friend.userType = RSTUserGroup.USER_TYPE.valueOf(obj.optString("kind"));
			}
			friendsScreen.friends.put(id, friend);
			boolean listedNow = !friend.userType.equals(RSTUserGroup.USER_TYPE.NOT_FRIEND);
			if (listedNow && !listed) {
				friendsScreen.friendCount++;
			} else if (listed && !listedNow && friendsScreen.friendCount > 0) {
				friendsScreen.friendCount--;
			}
			if (getScreen() == friendsScreen) {
				if (listedNow) {
					friendsScreen.addOrUpdateFriend(id);
				} else {
					friendsScreen.removeFriend(id);
				}
				Gdx.graphics.requestRendering();
			} else if (getScreen() == tableScreen) {
				// the table's invite list (its first opening asked for the list) shows the friends
				tableScreen.refreshFriends();
			}
		}
	};

	/**
	 * "fl_delete" {id}: the user is no longer a friend.
	 */
	public JsonCallback userRemovedHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			long id = obj.optLong("id");
			Friend friend = friendsScreen.friends.remove(id);
			// The count must be updated before removeFriend, which shows the invite button from it.
			if (friend != null && !friend.userType.equals(RSTUserGroup.USER_TYPE.NOT_FRIEND) && friendsScreen.friendCount > 0) {
				friendsScreen.friendCount--;
			}
			if (getScreen() == friendsScreen) {
				friendsScreen.removeFriend(id);
			}
		}
	};

	/**
	 * "bets" {v}: the bet values the server allows, in ascending order, answer to "gb". They feed
	 * the bet sliders; the first and last are kept as the bet limits for later sessions.
	 */
	public JsonCallback betLimitsHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			JSONArray bets = obj.optJSONArray("v");
			if (bets == null || bets.length() == 0) {
				return;
			}
			getConnection().betValues = bets;
			// The settings hold the limits the sliders read, and save them.
			getAppController().getStats().setBetMin(bets.optLong(0));
			getAppController().getStats().setBetMax(bets.optLong(bets.length() - 1));
			if (getScreen() == gameTableScreen || getScreen() == createGameScreen) {
				reloadScreen(getScreen());
			}
		}
	};

	/**
	 * "sign": the server will not take the saved token and asks this device to sign in again
	 * (with Google, from the start screen).
	 */
	public JsonCallback signHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			getConnection().userStatus = GameServerConnector.USER_STATUS.CONFIRMED;
			signIn();
		}
	};

	/**
	 * "confirmed": the client info was accepted, so the login commands may be sent. A Google
	 * sign-in that finished logs in with Google, else the saved token logs in; a device without
	 * a token (the first run) signs in from the start screen.
	 */
	public JsonCallback confirmedHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			getConnection().userStatus = GameServerConnector.USER_STATUS.CONFIRMED;
			if (getConnection().googleAuthToken != null && !getConnection().googleAuthToken.isEmpty()) {
				getConnection().authenticate(true);
			} else if (getConnection().authToken != null && !getConnection().authToken.isEmpty()) {
				getConnection().authenticate(false);
			} else {
				signIn();
			}
		}
	};

	/**
	 * "server" {time, id}: the server's clock and name. serverTime drives every countdown.
	 */
	public JsonCallback timeHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (obj.has("time")) {
				getConnection().connectionDate = obj.optString("time");
				try {
					getConnection().serverTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(obj.optString("time"));
				} catch (Exception e) {
					log.error("server time " + obj.optString("time"), e);
				}
			}
			if (obj.has("id")) {
				getConnection().serverName = obj.optString("id");
			}
			// The tournament's countdown follows the server's clock.
			if (tournamentScreen != null && getScreen() == tournamentScreen) {
				tournamentScreen.updateTimer();
			}
		}
	};

	/**
	 * "authorized" {id}: logged in (the connector already took the id). The launch target runs
	 * once, the tags of this account are loaded, and the screen shown before is reloaded.
	 */
	public JsonCallback authHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			getConnection().userStatus = GameServerConnector.USER_STATUS.AUTORIZED;
			getConnection().loginDate = getConnection().connectionDate;
			signInRequested = false;
			// The account logged in (also one switched to in the account list) is the one the
			// next start logs in with.
			if (getConnection().authToken != null) {
				getMenuHandler().showRankings(getConnection().authToken);
			}
			if (loadingOverlay != null) {
				loadingOverlay.hide();
			}
			// the Google sign-in's "Authorization" spinner
			getMenuHandler().resumeGame();
			try {
				getTagStorage().loadTags();
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// An avatar picked before the login is sent now, once.
			if (getConnection().avatarData != null) {
				JSONObject params = new JSONObject();
				try {
					params.put("base64", getConnection().avatarData);
					getConnection().sendMessage("update_avatar", params);
					getConnection().avatarData = null;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			if (runPendingAction()) {
				return;
			}
			// From the splash, the start screen or the account list the user arrives in the
			// menu; any other screen is reloaded with the new session.
			Screen screen = getScreen();
			if (screen == null || screen instanceof SplashScreen || screen == startScreen || screen == playerListScreen) {
				setScreen(mainMenuScreen);
			} else if (serverChanged || screen != tableScreen) {
				serverChanged = false;
				reloadScreen(screen);
			}
			if (!getConnection().gcmRegistered && getConnection().fcmToken != null && !getConnection().fcmToken.isEmpty()) {
				sendPushToken();
			} else if (!getConnection().gcmRegistered) {
				// no push token yet: the device registers for pushes (GCMIntentService sends the token)
				getMenuHandler().register_token();
			}
		}
	};

	/**
	 * "assets" {smile, shirt, frame, owned, selected}: the assets of the game and the bit masks of
	 * those the user owns and has chosen. The wardrobe, when shown, builds its list from it.
	 */
	public JsonCallback assetsHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getAssetsController().assets = obj;
			if (obj.has("owned")) {
				getConnection().ownedAssets = obj.optJSONArray("owned");
			}
			if (obj.has("selected")) {
				getConnection().selectedAssets = obj.optJSONArray("selected");
			}
			if (getScreen() == wardrobeScreen) {
				wardrobeScreen.assetsListener.onResponse(cmd, obj);
			}
			Gdx.graphics.requestRendering();
		}
	};

	/**
	 * "give_asset" {id, index, mask, name}: an asset was given to the user (a gift or a reward).
	 * It is marked as owned and counted as new in the menu.
	 */
	public JsonCallback giveAssetHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			addMask(getConnection().ownedAssets, obj.optInt("index"), obj.optInt("mask"));
			getConnection().assets++;
			showMessage(getTexts().translate("You got a new asset") + " " + localizedText(obj.opt("name")));
			if (getScreen() == wardrobeScreen) {
				wardrobeScreen.refreshAssets();
			} else if (getScreen() == mainMenuScreen) {
				reloadScreen(mainMenuScreen);
			}
		}
	};

	/**
	 * "give_achieve" {id, name}: an achievement was reached.
	 */
	public JsonCallback giveAchieveHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getConnection().userAchievementCount++;
			getAppController().getPreferences().putInteger("userAchc", getConnection().userAchievementCount);
			getAppController().getPreferences().flush();
			showMessage(getTexts().translate("New achievement") + " " + localizedText(obj.opt("name")));
			if (getScreen() == mainMenuScreen) {
				mainMenuScreen.achievementsLabel.setText(getConnection().userAchievementCount + "/" + getConnection().totalAchievements);
				Gdx.graphics.requestRendering();
			}
		}
	};

	/**
	 * "give_coll_item" {coll_id, item_id, index, mask, from}: an item of a collection was given
	 * to the user.
	 */
	public JsonCallback giveCollItemHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (obj.has("mask")) {
				addMask(getConnection().itemMasks, obj.optInt("index"), obj.optInt("mask"));
			}
			String from = obj.optString("from", "");
			showMessage(getTexts().translate("You got a collection item") + (from.isEmpty() ? "" : " (" + from + ")"));
			if (getScreen() == wardrobeScreen) {
				// The collections are asked for again so the popups count the new item.
				reloadScreen(wardrobeScreen);
			}
		}
	};

	/**
	 * "users_by_tokens" {token: user, ...}: the accounts behind the tokens saved on this device,
	 * answer to get_users_by_tokens. The account lists show them.
	 */
	public JsonCallback usersByTokensHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			usersJson = obj;
			usersChanged = true;
			// the device keeps the tokens of the accounts the server still knows
			if (obj.names() != null) {
				getMenuHandler().applyServerData(obj.names());
			}
			checkUsersSync();
		}
	};

	/**
	 * "delete_conversation_success" {id}: the conversation with a user was deleted; the chat with
	 * that user is left for the friends list.
	 */
	public JsonCallback deleteConversationSuccessHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			showMessage(getTexts().translate("Conversation deleted"));
			if (getScreen() == chatScreen) {
				setScreen(friendsScreen);
			}
		}
	};

	/**
	 * "screen_change" {screen}: the server sends the user to a screen (for example after a
	 * notification or a promotion). Unknown names are ignored.
	 */
	public JsonCallback screenChangeHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			String name = obj.optString("screen");
			Screen target = null;
			if (name.equals("menu")) {
				target = mainMenuScreen;
			} else if (name.equals("friends")) {
				target = friendsScreen;
			} else if (name.equals("coins")) {
				target = coinsShopScreen;
			} else if (name.equals("credits")) {
				pointsShopScreen.prepare();
				target = pointsShopScreen;
			} else if (name.equals("premium")) {
				target = premiumShopScreen;
			} else if (name.equals("news")) {
				newsAndRulesScreen.setType(NewsAndRulesScreen.TYPE.NEWS);
				target = newsAndRulesScreen;
			} else if (name.equals("rules")) {
				newsAndRulesScreen.setType(NewsAndRulesScreen.TYPE.RULES);
				target = newsAndRulesScreen;
			} else if (name.equals("tour")) {
				target = tournamentScreen;
			} else if (name.equals("lobby")) {
				target = openGamesScreen;
			} else if (name.equals("private")) {
				target = privateGamesScreen;
			} else if (name.equals("assets")) {
				target = wardrobeScreen;
			} else if (name.equals("leaderboard")) {
				target = leadersScreen;
			} else if (name.equals("settings")) {
				target = settingsScreen;
			}
			// A running game is never left for another screen.
			if (target != null && getScreen() != tableScreen && getScreen() != target) {
				setScreen(target);
			}
		}
	};

	/**
	 * "alert" {text: {lang: text}}: a notice in the user's language, or English.
	 */
	public JsonCallback textHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getMenuHandler().changeScreen(localizedText(obj.opt("text")), null, false, false, "");
		}
	};

	/**
	 * "message" {text, link}: a message for the user, plain or by language, with an optional link
	 * the dialog opens.
	 */
	public JsonCallback textDialogHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getMenuHandler().changeScreen(localizedText(obj.opt("text")), null, false, false,
					obj.optString("link"));
		}
	};

	/**
	 * "token" {accept}: whether the server took the push token. A refused token is registered
	 * again for a new one, and sent again at the next login.
	 */
	public JsonCallback gcmHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			boolean accepted = obj.optBoolean("accept");
			getConnection().gcmRegistered = accepted;
			getAppController().getPreferences().putBoolean("isGcmRegistred", accepted);
			getAppController().getPreferences().flush();
			if (!accepted && getConnection().fcmToken != null && !getConnection().fcmToken.isEmpty()) {
				getMenuHandler().register_token();
			}
		}
	};

	/**
	 * "lag" {a, b, c}: the timing allowances of the table.
	 */
	public JsonCallback lagHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			// Keys that are absent become 0 and are persisted as such.
			Preferences prefs = getAppController().getPreferences();
			prefs.putInteger("lagA", obj.optInt("a"));
			prefs.putInteger("lagB", obj.optInt("b"));
			prefs.putInteger("lagC", obj.optInt("c"));
			prefs.flush();
		}
	};

	/**
	 * "set_token" {token}: the server issued the account token (after a registration). It is
	 * saved with the device's tokens and used to log in.
	 */
	public JsonCallback tokenHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			String token = obj.optString("token");
			saveToken(token);
			getConnection().authenticate(false);
		}
	};

	/**
	 * "user_info" {id, name, avatar, score, dtp, friend, stats, achieves, assets, coll, gold,
	 * silver, bronze, streak}: a player's profile, answer to get_user_info. It fills the profile
	 * dialog, which the caller has put on the stage.
	 */
	public JsonCallback profileShowHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			userJson = obj;
			UserProfileDialog dialog = getAppController().getGameSession();
			if (dialog == null) {
				return;
			}
			long id = obj.optLong("id");
			String name = obj.optString("name");
			Friend friend = friendsScreen.friends.get(id);
			if (friend == null) {
				friend = new Friend();
				friend.id = id;
				friend.name = name;
				friend.avatarUrl = obj.optString("avatar");
			}
			if (id == getConnection().userId) {
				dialog.showNamedUserActions(id, name);
			} else if (obj.optBoolean("friend") || friend.userType.equals(RSTUserGroup.USER_TYPE.FRIEND)) {
				dialog.showOwnProfile(id, friend);
			} else {
				dialog.showStrangerActions(id, name);
			}
			dialog.userId = id;
			dialog.setUserName(name);
			String avatar = obj.optString("avatar");
			if (!avatar.isEmpty() && !avatar.equals("null") && getAvatarCache().hasAvatar(avatar, true)) {
				dialog.setAvatarImage(getAvatarCache().getAvatar(avatar, true));
			}
			dialog.setFrame(createRankBadge(obj.optLong("score"), dialog.avatarImage));
			// The frame being previewed in the wardrobe is shown around the avatar.
			if (profileAssetId != null) {
				try {
					Texture frame = new Texture(Gdx.files.internal("data/general_textures/achieves_and_assets/" + profileAssetId + "/frame.png"), true);
					frame.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
					dialog.avatarBorder.setDrawable(new TextureRegionDrawable(new TextureRegion(frame)));
					dialog.avatarBorder.setVisible(true);
					if (profileFrameTexture != null) {
						profileFrameTexture.dispose();
					}
					profileFrameTexture = frame;
				} catch (Exception e) {
					e.printStackTrace();
				}
				profileAssetId = null;
			}
			dialog.setStreakFrame(obj.optInt("streak"));
			JSONObject stats = obj.optJSONObject("stats");
			if (stats != null) {
				dialog.setStats(stats.optLong("season_wins"), stats.optLong("season_coins"), stats.optLong("season_points"),
						stats.optLong("wins"), stats.optLong("coins"), stats.optLong("points"));
			}
			dialog.setChampCounts(obj.optInt("gold"), obj.optInt("silver"), obj.optInt("bronze"));
			dialog.updateTag(getTagStorage().getTagText(id));
			dialog.setTagColor(getTagStorage().getTagColor(id));
			JSONArray achieves = obj.optJSONArray("achieves");
			JSONArray assets = obj.optJSONArray("assets");
			JSONObject collections = obj.optJSONObject("coll");
			dialog.fillAchievements(achieves != null ? achieves : new JSONArray(), assets != null ? assets : new JSONArray(),
					collections != null ? collections : new JSONObject());
			Gdx.graphics.requestRendering();
		}
	};

	/**
	 * "invite_to_game" {server, game_id, password, alert}: a friend invites the user to a game.
	 * On acceptance a game on this server is joined at once; on another server the join is kept
	 * as the launch target, the app switches server and joins once authorized there.
	 */
	public JsonCallback gameInviteHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, final JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			getMenuHandler().openDialog(new ConfirmCallback() {

				@Override
				public void onConfirm() {
					final String server = obj.optString("server");
					final long gameId = obj.optLong("game_id");
					final String password = obj.has("password") ? obj.optString("password") : null;
					Gdx.app.postRunnable(new Runnable() {
						@Override
						public void run() {
							if (server.isEmpty() || server.equals(getConnection().serverName)) {
								joinGame(gameId, password);
							} else {
								pendingAction = 3;
								startupParams = new JSONObject();
								try {
									startupParams.put("game_id", gameId);
									if (password != null) {
										startupParams.put("password", password);
									}
									startupParams.put("server", server);
								} catch (JSONException e) {
									e.printStackTrace();
								}
								switchServer(server);
							}
						}
					});
				}

				@Override
				public void onCancel() {
				}
			}, obj.optString("alert"), getTexts().translate("Play"), getTexts().translate("Decline"), true);
		}
	};

	/**
	 * "free" {points, count, tl}: "count" credits may be taken for free every "tl" seconds (Create
	 * offers them when the bet is over the balance); "points", when sent, is the new balance.
	 */
	public JsonCallback betHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getConnection().freeCredits = obj.optInt("count");
			getConnection().freeCreditsInterval = obj.optLong("tl");
			if (obj.has("points")) {
				getConnection().points = obj.optLong("points");
				getAppController().getPreferences().putLong("points", getConnection().points);
				getAppController().getPreferences().flush();
			}
			refreshProfileViews(false);
		}
	};

	/**
	 * "img_msg_price" {id, price}: what sending a picture in the chat costs. On confirmation the
	 * picture is picked and sent under the request id.
	 */
	public JsonCallback imgMsgPriceHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			final long requestId = obj.optLong("id");
			long price = obj.optLong("price");
			getMenuHandler().openDialog(new ConfirmCallback() {
				@Override
				public void onConfirm() {
					getMenuHandler().setRewardTime(getServerList().config.getBufferSize(), requestId);
				}

				@Override
				public void onCancel() {
				}
			}, getTexts().translate("Send a picture for") + " " + formatThousands(String.valueOf(price)),
					getTexts().translate("Yes"), getTexts().translate("No"), true);
		}
	};

	/**
	 * "durak_google_need_registration" {captcha}: the Google account has no game account yet.
	 * The user picks a name (and solves the captcha when one is sent) on the start screen, which
	 * then registers with the same Google token.
	 */
	public JsonCallback captchaHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			getConnection().googleRegisterToken = getConnection().googleAuthToken;
			signInRequested = false;
			if (loadingOverlay != null) {
				loadingOverlay.hide();
			}
			getMenuHandler().resumeGame();
			String captcha = obj.optString("captcha");
			if (!captcha.isEmpty()) {
				byte[] bytes = Base64Coder.decode(captcha);
				Pixmap pixmap = new Pixmap(bytes, 0, bytes.length);
				getAppController().setCaptchaDrawable(new TextureRegionDrawable(new TextureRegion(new Texture(pixmap))));
				pixmap.dispose();
				// A non-null captcha makes the start screen show the captcha row.
				getConnection().captcha = "";
			}
			if (getScreen() != startScreen) {
				setScreen(startScreen);
			} else {
				reloadScreen(startScreen);
			}
		}
	};

	/**
	 * "durak_google_auth_success" {token}: logged in with Google; the account token is kept for
	 * the next start.
	 */
	public JsonCallback refreshHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			signInRequested = false;
			getConnection().captcha = null;
			if (obj.has("token")) {
				saveToken(obj.optString("token"));
			}
		}
	};

	/**
	 * "durak_set_tokens_success": the server stored the device's account tokens; they are not
	 * sent again.
	 */
	public JsonCallback tokenSetHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getMenuHandler().setTokensSent(true);
		}
	};

	/**
	 * "day_bonus" {coins, day}: the daily bonus was paid.
	 */
	public JsonCallback dayBonusHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			long bonus = obj.optLong("coins");
			getMenuHandler().changeScreen(getTexts().translate("Daily bonus") + ": " + formatThousands(String.valueOf(bonus)),
					null, false, false, "");
			if (getSoundBank() != null && getSoundBank().sfxEnabled && getSoundBank().coinsClang != null) {
				getSoundBank().coinsClang.play();
			}
		}
	};

	/**
	 * "buy_points_success" {points}: credits were bought (or earned by an ad).
	 */
	public JsonCallback buyPointsSuccessHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (obj.has("points")) {
				getConnection().points = obj.optLong("points");
				getAppController().getPreferences().putLong("points", getConnection().points);
				getAppController().getPreferences().flush();
			}
			showMessage(getTexts().translate("completion purchase"));
			refreshProfileViews(false);
			if (getScreen() == pointsShopScreen) {
				setScreen(previousScreen != null ? previousScreen : mainMenuScreen);
			}
		}
	};

	/**
	 * "tour" {data, stage, status, gold, silver, bronze}: the tournament, its stage and how the
	 * user stands in it. "data" holds the dates (dta, dts, dtf), rules, rewards and server.
	 */
	public JsonCallback tourHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (!screensReady()) {
				repost(this, cmd, obj);
				return;
			}
			GameServerConnector conn = getConnection();
			conn.tourInfo = obj;
			if (obj.optJSONObject("data") == null) {
				try {
					obj.put("data", new JSONObject());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			conn.tourStage = obj.optInt("stage", conn.tourStage);
			conn.tourPlayerStatus = obj.optInt("status", conn.tourPlayerStatus);
			conn.tourGold = obj.optInt("gold", conn.tourGold);
			conn.tourSilver = obj.optInt("silver", conn.tourSilver);
			conn.tourBronze = obj.optInt("bronze", conn.tourBronze);
			persistState();
			if (getScreen() == tournamentScreen) {
				tournamentScreen.reload();
			} else if (getScreen() == mainMenuScreen) {
				mainMenuScreen.updateChampionBadge();
			}
			Gdx.graphics.requestRendering();
		}
	};

	/**
	 * "give_tour_reward" {place, coins}: a tournament medal ("gold", "silver" or "bronze") and its
	 * prize.
	 */
	public JsonCallback giveTourRewardHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			GameServerConnector conn = getConnection();
			String place = obj.optString("place");
			if (place.equals("gold")) {
				conn.tourGold++;
			} else if (place.equals("silver")) {
				conn.tourSilver++;
			} else if (place.equals("bronze")) {
				conn.tourBronze++;
			}
			persistState();
			getMenuHandler().changeScreen(getTexts().translate("Tour reward") + " " + getTexts().translate(place) + ": "
					+ formatThousands(String.valueOf(obj.optLong("coins"))), null, false, false, "");
		}
	};

	/**
	 * "change_server" {server}: the server asks the client to continue on another server.
	 */
	public JsonCallback serverSwitchHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			switchServer(obj.optString("server"));
		}
	};

	/**
	 * "migrate" {host, port}: the account moved to another host; the connection follows it and
	 * keeps it as the saved server.
	 */
	public JsonCallback migrateHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			if (obj.has("host") && obj.optInt("port", -1) > 0) {
				getConnection().host = obj.optString("host");
				getConnection().port = obj.optInt("port");
				getConnection().disconnect();
			}
		}
	};

	/**
	 * "migrate_info" {text}: notice of a coming move of the account, shown as "alert" is.
	 */
	public JsonCallback migrateInfoHandler = textHandler;

	/**
	 * "ad_nets" {admob, unity}: which ad networks may serve the rewarded ads.
	 */
	public JsonCallback adNetsHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			adMobEnabled = obj.optBoolean("admob");
			unityAdsEnabled = obj.optBoolean("unity");
		}
	};

	/**
	 * "functional_is_unavailable": the asked-for function is switched off on the server.
	 */
	public JsonCallback functionalUnavailableHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			showMessage(getTexts().translate("Function is unavailable"));
		}
	};

	/**
	 * "get_integrity_token" {hash}: the server asks for a Play Integrity token bound to the hash;
	 * the platform sends it as play_integrity.
	 */
	public JsonCallback requestHashHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			getMenuHandler().showScreen(obj.optString("hash"));
		}
	};

	/**
	 * "delete_notice" {token, text}: what deleting the account means, answer to
	 * requestDeleteNotice. Confirming asks the server to delete the account.
	 */
	public JsonCallback deleteNoticeHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, final JSONObject obj) {
			getMenuHandler().openDialog(new ConfirmCallback() {
				@Override
				public void onConfirm() {
					JSONObject params = new JSONObject();
					try {
						params.put("token", obj.optString("token"));
						getConnection().sendMessage("delete_account", params);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				@Override
				public void onCancel() {
				}
			}, localizedText(obj.opt("text")), getTexts().translate("Delete"), getTexts().translate("Cancel"), true);
		}
	};

	/**
	 * "delete_account" {token, dtdel}: the account will be deleted on dtdel; its card shows the
	 * date and offers recovery until then.
	 */
	public JsonCallback deleteAccountHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			JSONObject user = usersJson != null ? usersJson.optJSONObject(obj.optString("token")) : null;
			if (user != null) {
				try {
					user.put("dtdel", obj.optString("dtdel"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				usersChanged = true;
				checkUsersSync();
			}
		}
	};

	/**
	 * "remove_deletion" {token}: the deletion of the account was called off.
	 */
	public JsonCallback removeDeletionHandler = new JsonCallback() {

		@Override
		public void onResponse(String cmd, JSONObject obj) {
			JSONObject user = usersJson != null ? usersJson.optJSONObject(obj.optString("token")) : null;
			if (user != null) {
				user.remove("dtdel");
				usersChanged = true;
				checkUsersSync();
			}
			showMessage(getTexts().translate("Account recovered"));
		}
	};

	/**
	 * params may be null. serverToConnect is set only when params has "server". No screens are
	 * created here; create() shows the SplashScreen, which builds them.
	 */
	public CardGameApp(GameInterface menuHandler, boolean small, int startScreen, JSONObject params) {
		this.platformBridge = menuHandler;
		pendingAction = startScreen;
		startupParams = params;
		if (params != null && params.has("server")) {
			serverToConnect = params.optString("server");
		}
		appController = new AppController(small);
	}

	@Override
	public void create() {
		overlay = new Group();
		overlay.setTouchable(Touchable.childrenOnly);
		loadingScreen = new SplashScreen(this);
		setScreen(loadingScreen);
	}

	/**
	 * Also remembers the screen that was shown, for Back on screens opened from several places.
	 */
	@Override
	public void setScreen(Screen screen) {
		Screen shown = getScreen();
		if (shown != null && shown != screen) {
			previousScreen = shown;
		}
		currentScreen = screen;
		super.setScreen(screen);
	}

	/**
	 * Puts the screen on the back stack. Showing a screen already on it drops the screens above
	 * it, so the stack never holds a screen twice.
	 */
	public void registerScreen(Screen screen) {
		int index = backStack.indexOf(screen, true);
		if (index >= 0) {
			backStack.truncate(index + 1);
		} else {
			backStack.add(screen);
		}
	}

	/**
	 * Back from the given screen: the screen registered before it, else the one shown before it,
	 * else the menu. Back from the menu itself leaves the app.
	 */
	public void goBack(Screen from) {
		if (from == mainMenuScreen) {
			Gdx.app.exit();
			return;
		}
		int index = backStack.indexOf(from, true);
		if (index >= 0) {
			backStack.truncate(index);
		}
		Screen target = backStack.size > 0 ? backStack.peek() : null;
		if (target == null && previousScreen != null && previousScreen != from && !(previousScreen instanceof SplashScreen)) {
			target = previousScreen;
		}
		setScreen(target != null ? target : mainMenuScreen);
	}

	/**
	 * Shows or hides the balance panel (the own name, coins and credits above the bottom bar), as
	 * the table does with its menu; animated it fades over a quarter second.
	 */
	public void fadeBalanceButton(boolean visible, boolean animated) {
		Group panel = getAppController().getGameState();
		if (panel == null) {
			return;
		}
		panel.clearActions();
		if (visible) {
			panel.setVisible(true);
			if (animated) {
				panel.getColor().a = 0;
				panel.addAction(Actions.fadeIn(0.25f));
			} else {
				panel.getColor().a = 1;
			}
		} else if (animated) {
			panel.addAction(Actions.sequence(Actions.fadeOut(0.25f), Actions.visible(false)));
		} else {
			panel.setVisible(false);
		}
		Gdx.graphics.requestRendering();
	}

	/**
	 * What Back does on every screen before it leaves: the keyboard is hidden and the profile
	 * dialog, if open, is closed.
	 */
	public void onBackPressed() {
		Gdx.input.setOnscreenKeyboardVisible(false);
		if (getAppController().getGameSession() != null) {
			getAppController().getGameSession().remove();
		}
	}

	@Override
	public void dispose() {
		if (graceThread != null) {
			graceThread.interrupt();
		}
		if (connection != null) {
			connection.closeSelector();
		}
		super.dispose();
		if (avatarCache != null) {
			avatarCache.dispose();
		}
		if (profileFrameTexture != null) {
			profileFrameTexture.dispose();
		}
		for (Texture texture : rowTextures.values()) {
			texture.dispose();
		}
		assetManager.dispose();
	}

	@Override
	public void render() {
		// Clears to white every frame before the current screen draws.
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		super.render();
	}

	@Override
	public void pause() {
		isBackground = true;
		persistState();
		if (connection != null && getScreen() != null) {
			// The connection gets a 60 second grace period while our own activity is in front
			// (avatar picker, Google sign-in), in the shops (the purchase flow) and in a game.
			// Every other screen closes it at once.
			if (avatarBusy || signInRequested || getScreen() == coinsShopScreen || getScreen() == pointsShopScreen
					|| getScreen() == tableScreen) {
				graceThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(60000);
						} catch (InterruptedException e) {
							return;
						}
						// Does nothing if resume() ran before the timer fired, because resume()
						// clears isBackground.
						if (isBackground) {
							closeConnection();
						}
					}
				});
				graceThread.start();
			} else {
				closeConnection();
			}
		}
		super.pause();
	}

	/**
	 * Closes the connection on pause; lookups of both game lists are stopped first.
	 */
	private void closeConnection() {
		if (getScreen() == openGamesScreen) {
			openGamesScreen.stopLookup();
		} else if (getScreen() == privateGamesScreen) {
			privateGamesScreen.unregisterListeners();
		}
		connection.closeSelector();
		connectionLost = true;
	}

	@Override
	public void resume() {
		isBackground = false;
		// The new-message sound plays only if the connection is still open after the pause, that
		// is, the grace period had not closed it.
		if (connection != null && connection.isConnected() && connection.hasNewMail && soundBank != null
				&& soundBank.sfxEnabled) {
			soundBank.newMessage.play();
		}
		// A connection closed by pause() is opened again to the same server.
		if (connection != null && connectionLost && !connection.isConnected() && connection.hasSavedServer()) {
			if (loadingOverlay != null) {
				loadingOverlay.display();
			}
			connection.connect();
		}
		super.resume();
	}

	/**
	 * Saves the user state the connector reads back at start (profile values and the tournament
	 * standing).
	 */
	public void persistState() {
		if (connection == null || getAppController().getPreferences() == null) {
			return;
		}
		Preferences prefs = getAppController().getPreferences();
		if (connection.userName != null) {
			prefs.putString("name", connection.userName);
		}
		prefs.putLong("coins", connection.coins);
		prefs.putLong("points", connection.points);
		prefs.putLong("score", connection.score);
		prefs.putInteger("userAchc", connection.userAchievementCount);
		prefs.putInteger("tTourStage", connection.tourStage);
		prefs.putInteger("tPlayerStatus", connection.tourPlayerStatus);
		prefs.putInteger("tBronze", connection.tourBronze);
		prefs.putInteger("tSilver", connection.tourSilver);
		prefs.putInteger("tGold", connection.tourGold);
		prefs.flush();
	}

	/**
	 * Drops what the game screens hold from the server being left: the bet values, the friend
	 * list and the table. They are asked for again on the next server.
	 */
	public void resetGameScreens() {
		if (connection != null) {
			connection.betValues = null;
		}
		if (friendsScreen != null) {
			friendsScreen.friends.clear();
			friendsScreen.friendCount = 0;
			friendsScreen.friendListRequested = false;
		}
		if (tableScreen != null && getScreen() != tableScreen) {
			tableScreen = null;
		}
	}

	/**
	 * Called once connected: the screens whose header shows the connection state are rebuilt.
	 */
	public void refreshAllScreens() {
		Screen screen = getScreen();
		if (screen != null && (screen == openGamesScreen || screen == privateGamesScreen || screen == createGameScreen
				|| screen == gameTableScreen)) {
			reloadScreen(screen);
		}
	}

	/**
	 * The server an invite or a notification named could not be reached; the user is on another
	 * one.
	 */
	public void showServerAvailable() {
		getMenuHandler().changeScreen(getTexts().translate("Server is not available"), null, false, false, "");
	}

	/**
	 * Brings the account lists in line with usersJson: rebuilt when it changed, asked for when it
	 * was never received. Settings builds a new table on every show, so its cards are added each time.
	 */
	public void checkUsersSync() {
		if (usersJson == null) {
			requestUsersByTokens();
			return;
		}
		if (usersChanged || getScreen() == settingsScreen) {
			if (getScreen() == settingsScreen) {
				settingsScreen.reloadPlayerList();
			} else if (getScreen() == playerListScreen) {
				usersChanged = false;
				playerListScreen.reloadList();
			}
		}
	}

	/**
	 * Asks for the accounts behind the tokens saved on this device.
	 */
	public void requestUsersByTokens() {
		if (userTokens == null && connection != null) {
			// the tokens saved on this device (and the current one) are loaded and asked for
			getMenuHandler().setSoundEnabled(true);
			return;
		}
		if (userTokens == null || connection == null) {
			return;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("tokens", userTokens);
			connection.sendMessage("get_users_by_tokens", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Asks for what deleting the account with this token means; the answer (delete_notice) lets
	 * the user confirm.
	 */
	public void requestDeleteNotice(String token) {
		JSONObject params = new JSONObject();
		try {
			params.put("token", token);
			connection.sendMessage("delete_notice", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Calls off the scheduled deletion of the account with this token.
	 */
	public void removeDeletion(String token) throws JSONException {
		JSONObject params = new JSONObject();
		params.put("token", token);
		connection.sendMessage("remove_deletion", params);
	}

	/**
	 * Rewarded ads are served by AdMob when the server allows it.
	 */
	public boolean isPremiumFlag() {
		return adMobEnabled;
	}

	/**
	 * Otherwise by Unity Ads when the server allows that.
	 */
	public boolean isAdsFlag() {
		return unityAdsEnabled;
	}

	/**
	 * True when the date ("yyyy-MM-dd'T'HH:mm:ss", e.g. a premium end "dtp") is later than the
	 * server's time, or the device's before the server has sent one. An empty or unreadable date
	 * is not later.
	 */
	public boolean isAfterServerTime(String date) {
		if (date == null || date.isEmpty()) {
			return false;
		}
		try {
			Date now = connection != null && connection.serverTime != null ? connection.serverTime : new Date();
			return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(date).after(now);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * An address on one of the static mirrors is moved to the mirror that answered; any other
	 * address is returned as it is.
	 */
	public String replaceStaticHost(String url) {
		if (url == null || serverList == null || serverList.config == null) {
			return url;
		}
		String staticUrl = serverList.getStaticUrl();
		if (staticUrl.isEmpty()) {
			return url;
		}
		JSONArray mirrors = serverList.config.getNotifications();
		for (int i = 0; i < mirrors.length(); i++) {
			String mirror = mirrors.optString(i);
			if (!mirror.isEmpty() && url.startsWith(mirror)) {
				return staticUrl + url.substring(mirror.length());
			}
		}
		return url;
	}

	/**
	 * Shortens a number with K, M, B or T. Below 100 after scaling two (under 10) or one decimal
	 * is kept, floored, so 1234 gives "1.23K" and 15500 "15.5K"; the sign is kept.
	 */
	public String formatCompactNumber(long number) {
		String suffix = "";
		double value = Math.abs(number);
		String[] suffixes = {"K", "M", "B", "T"};
		for (int i = 0; i < suffixes.length && value >= 1000; i++) {
			value = value / 1000;
			suffix = suffixes[i];
		}
		String text;
		if ((value < 100) && (value - (long) value != 0)) {
			if (value < 10) {
				value = BigDecimal.valueOf(value).setScale(2, RoundingMode.FLOOR).doubleValue();
			} else {
				value = BigDecimal.valueOf(value).setScale(1, RoundingMode.FLOOR).doubleValue();
			}
			text = value + suffix;
			if (value == (long) value) text = (long) value + suffix;
		} else {
			text = (long) Math.floor(value) + suffix;
		}
		return number < 0 ? "-" + text : text;
	}

	/**
	 * Inserts a space between groups of three digits counted from the right. For "1234567" the
	 * length is 7, so offs = 1 and sn = 2, which gives "1" + " 234" + " 567" = "1 234 567". An
	 * empty string returns "".
	 * A leading minus stays in front.
	 */
	public String formatThousands(String number) {
		if (number.startsWith("-")) {
			return "-" + formatThousands(number.substring(1));
		}
		int offs = number.length() % 3;
		int sn = (number.length() - offs) / 3;
		String newNumber = number.substring(0, offs);
		for (int i = 0; i < sn; i++) {
			newNumber = newNumber + " " + number.substring(i * 3 + offs, (i + 1) * 3 + offs);
		}
		return newNumber.trim();
	}

	/**
	 * A UTC timestamp such as "2000-01-02T03:04:05.000Z" in the device's time zone as
	 * "02.01.00, 03:04". A timestamp that does not parse is returned as it is.
	 */
	public String formatDateShort(String date) {
		SimpleDateFormat readDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		readDate.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
		try {
			return new SimpleDateFormat("dd.MM.yy, HH:mm").format(readDate.parse(date));
		} catch (Exception e) {
			return date;
		}
	}

	/**
	 * The rank badge (epaulet) for a score, sized and placed on the avatar's top-right corner by
	 * frameWidthRatio and frameHeightRatio. The score packs three fields: score/10000/16 picks the
	 * colour tier, (score/10000)%16 the epaulet and (score/100)%100 the number shown. For score
	 * 1234567, score/10000 is 123, so the tier is 7, the epaulet 11 and the number "45".
	 */
	public Group createRankBadge(long score, Image avatar) {
		float width = frameWidthRatio * avatar.getWidth();
		float height = frameHeightRatio * avatar.getHeight();
		Group badge = new Group();
		badge.setSize(width, height);
		badge.setPosition(avatar.getX() + avatar.getWidth() - width, avatar.getY() + avatar.getHeight() - height);

		int tier = (int) (score / 10000 / 16);
		Color color;
		// Tiers 0 to 3 each have their own colour; every tier from 4 up shares the last one.
		if (tier == 0) color = new Color(0.7529411764705882f, 0.7529411764705882f, 0.7529411764705882f, 1);
		else if (tier == 1) color = new Color(0.9333333333333333f, 0.9098039215686274f, 0.6666666666666666f, 1);
		else if (tier == 2) color = new Color(0.6078431372549019f, 0.06666666666666667f, 0.11764705882352941f, 1);
		else if (tier == 3) color = new Color(0.3137254901960784f, 0.7843137254901961f, 0.47058823529411764f, 1);
		else color = new Color(0.058823529411764705f, 0.3215686274509804f, 0.7294117647058823f, 1);

		// The region name is "p<tier>_<two-digit epaulet>_", so tier 0 with epaulet 5 gives
		// "p0_05_".
		int epaulet = (int) ((score / 10000) % 16);
		String region = "p" + tier + "_" + (epaulet < 10 ? "0" + epaulet : "" + epaulet) + "_";

		Label number = new Label("" + (score / 100) % 100, new LabelStyle(getTextStyles().arialFont, color));
		number.setAlignment(Align.center);
		number.setFontScale(0.2777777777777778f * height / (0.15f * getAppController().getScreenHeight()));
		number.setBounds(0, 0.7222222222222222f * height, width, 0.2777777777777778f * height);
		badge.addActor(number);

		Image epauletImage = new Image(getAppController().getUiAtlas().findRegion(region));
		epauletImage.setSize(width, 0.7222222222222222f * height);
		badge.addActor(epauletImage);
		return badge;
	}

	private static final String[] CARD_SUITS = {"piki", "kresti", "chervi", "bubni"};
	private static final String[] CARD_RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};

	/**
	 * The region name of card 0..51 of a card collection: four suits (spades, clubs, hearts,
	 * diamonds) per rank, ranks from 2 up to the ace, so 0 is "piki_2" and 51 "bubni_A".
	 */
	public String cardName(int index) {
		return CARD_SUITS[index % 4] + "_" + CARD_RANKS[index / 4];
	}

	/**
	 * Runs the launch target once, after the first authorization. Returns true when it showed a
	 * screen of its own.
	 */
	private boolean runPendingAction() {
		int action = pendingAction;
		pendingAction = -1;
		JSONObject params = startupParams != null ? startupParams : new JSONObject();
		switch (action) {
			case 1:
				setScreen(friendsScreen);
				return true;
			case 2: {
				Friend partner = friendsScreen.friends.get(params.optLong("id"));
				if (partner == null) {
					partner = new Friend();
					partner.id = params.optLong("id");
					partner.name = params.optString("name");
					partner.avatarUrl = params.optString("avatar");
				}
				chatScreen.setPartner(partner);
				setScreen(chatScreen);
				return true;
			}
			case 3:
				joinGame(params.optLong("game_id"), params.has("password") ? params.optString("password") : null);
				return true;
			case 4: {
				// Back to the game that was running when the connection was lost.
				long game = getAppController().getPreferences().getLong("currentGame", -1);
				int position = getAppController().getPreferences().getInteger("currentPosition", -1);
				if (game == -1 || position == -1) {
					return false;
				}
				tableScreen = new TableScreen();
				tableScreen.gameId = game;
				setScreen(tableScreen);
				JSONObject rejoin = new JSONObject();
				try {
					rejoin.put("id", game);
					rejoin.put("p", position);
					connection.sendMessage("rejoin", rejoin);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return true;
			}
			case 5:
				// The tournament game on the tournament's own server.
				tableScreen = new TableScreen();
				tableScreen.hideBonus = true;
				setScreen(tableScreen);
				connection.sendCommand("tour_create");
				return true;
			default:
				return false;
		}
	}

	/**
	 * Signing in starts from the start screen, which shows while the platform's Google sign-in
	 * runs; its answer logs in (durak_google_auth) or asks for a registration.
	 */
	private void signIn() {
		if (loadingOverlay != null) {
			loadingOverlay.hide();
		}
		if (getScreen() != startScreen) {
			setScreen(startScreen);
		}
		if (!signInRequested) {
			getMenuHandler().setFullscreen(false);
		}
	}

	/**
	 * SplashScreen builds the screens once the assets are loaded; the profile dialog is the last
	 * thing it makes.
	 */
	private boolean screensReady() {
		return getAppController().getGameSession() != null;
	}

	/**
	 * Handles the message again on the next frame: the login messages can arrive before the
	 * splash has built the screens they lead to.
	 */
	private void repost(final JsonCallback handler, final String cmd, final JSONObject obj) {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				handler.onResponse(cmd, obj);
			}
		});
	}

	/**
	 * Opens a fresh table and joins the game on this server.
	 */
	private void joinGame(long gameId, String password) {
		JSONObject params = new JSONObject();
		try {
			params.put("id", gameId);
			if (password != null) {
				params.put("password", password);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		getAppController().getPreferences().putLong("currentGame", gameId);
		getAppController().getPreferences().flush();
		tableScreen = new TableScreen();
		tableScreen.gameId = gameId;
		setScreen(tableScreen);
		connection.sendMessage("join", params);
	}

	/**
	 * Moves to the named server (a random one when the list does not know it); the connection is
	 * closed and opened there, and the launch target runs once authorized.
	 */
	private void switchServer(String server) {
		serverName = server;
		serverToConnect = server;
		resetGameScreens();
		if (!serverList.selectServer(server)) {
			serverList.chooseRandomServer();
		}
		connection.disconnect();
	}

	/**
	 * Shows the refusal of a game request and leaves the table for the lobby two seconds later,
	 * if the table is still shown then.
	 */
	private void leaveTable(String message) {
		showMessage(message);
		if (loadingOverlay != null) {
			loadingOverlay.hide();
		}
		Timer.schedule(new Task() {
			@Override
			public void run() {
				if (getScreen() == tableScreen) {
					getAppController().getPreferences().putBoolean("inGame", false);
					getAppController().getPreferences().flush();
					setScreen(openGamesScreen);
				}
			}
		}, 2);
	}

	/**
	 * The wait until the next free credits: "less than a minute" under 60 seconds, else hours and
	 * minutes (3725 seconds give 1 h 2 m; leftover seconds are dropped).
	 */
	private String waitText(long seconds) {
		if (seconds < 60) {
			return getTexts().translate("Next free credits less minute");
		}
		int hours = (int) (seconds / 3600);
		int minutes = (int) ((seconds - hours * 3600) / 60);
		return getTexts().translate("Next free credits") + hours + getTexts().translate("h") + minutes
				+ getTexts().translate("m");
	}

	/**
	 * A text sent by language ({lang: text}) in the user's language, falling back to English; a
	 * plain string as it is.
	 */
	private String localizedText(Object text) {
		if (text instanceof JSONObject) {
			JSONObject byLanguage = (JSONObject) text;
			String language = getTexts().getLanguageCode();
			return byLanguage.has(language) ? byLanguage.optString(language) : byLanguage.optString("en");
		}
		return text == null ? "" : text.toString();
	}

	private void showMessage(String text) {
		getMenuHandler().requestAvatar(text, false);
	}

	/**
	 * Sets the bits of mask at index of an asset bit-mask array.
	 */
	private void addMask(JSONArray masks, int index, int mask) {
		if (masks == null) {
			return;
		}
		try {
			masks.put(index, masks.optInt(index) | mask);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the account token on the connection and, through the platform, as the current token
	 * for the next start.
	 */
	private void saveToken(String token) {
		if (token == null || token.isEmpty()) {
			return;
		}
		getConnection().authToken = token;
		getMenuHandler().showRankings(token);
	}

	/**
	 * Sends the push token so the server can notify this device.
	 */
	private void sendPushToken() {
		JSONObject params = new JSONObject();
		try {
			params.put("uid", getConnection().fcmToken);
			params.put("platform", "durak.android.all");
			getConnection().sendMessage("token", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The profile values changed: the balance panel shows them again. The menu, whose badges
	 * (news, mail, achievements) are built in show(), is rebuilt when one of those changed.
	 */
	private void refreshProfileViews(boolean menuBadges) {
		if (getAppController().getGameState() != null) {
			getAppController().getGameState().refresh();
		}
		if (menuBadges && getScreen() == mainMenuScreen) {
			reloadScreen(mainMenuScreen);
		}
		Gdx.graphics.requestRendering();
	}

	/**
	 * Rebuilds a shown screen: screens build their stage in show(), so hide() and show() with the
	 * current size bring in new data.
	 */
	private void reloadScreen(Screen screen) {
		if (screen != null && screen == getScreen()) {
			screen.hide();
			screen.show();
			screen.resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
			Gdx.graphics.requestRendering();
		}
	}
}
