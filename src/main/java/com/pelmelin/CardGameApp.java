package com.pelmelin;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Pixmap.Blending;
import com.badlogic.gdx.graphics.Pixmap.Filter;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.Action;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Label.LabelStyle;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.Timer.Task;
import com.pelmelin.durak.controllers.CardsController;
import com.pelmelin.durak.controllers.GameController;
import com.pelmelin.durak.screens.CreateGameScreen;
import com.pelmelin.durak.screens.FiltersScreen;
import com.pelmelin.durak.screens.GameScreen;
import com.pelmelin.durak.screens.SearchGameScreen;
import com.pelmelin.durak.screens.SearchPrivateGameScreen;
import com.pelmelin.nativefeatures.DeviceParametersInterface;
import com.pelmelin.nativefeatures.ImageLoaderInterface;
import com.pelmelin.nativefeatures.InAppBillingInterface;
import com.pelmelin.nativefeatures.NativeUIElementsInterface;
import com.pelmelin.nativefeatures.ShareInterface;
import com.pelmelin.nativefeatures.UserDataLoaderInterface;
import com.pelmelin.net.AsynchronousLoadingAndCache;
import com.pelmelin.net.JsonCommandListener;
import com.pelmelin.net.RstGameServerConnector;
import com.pelmelin.uiscreens.BuyCoinsScreen;
import com.pelmelin.uiscreens.BuyCreditsScreen;
import com.pelmelin.uiscreens.ChatScreen;
import com.pelmelin.uiscreens.FriendsScreen;
import com.pelmelin.uiscreens.LeaderBoardScreen;
import com.pelmelin.uiscreens.MenuScreen;
import com.pelmelin.uiscreens.NewsScreen;
import com.pelmelin.uiscreens.PresentsScreen;
import com.pelmelin.uiscreens.RulesScreen;
import com.pelmelin.uiscreens.SearchFriendScreen;
import com.pelmelin.uiscreens.SettingsScreen;
import com.pelmelin.uiscreens.ShareScreen;
import com.pelmelin.uiscreens.SplashScreen;
import com.pelmelin.uiscreens.StartScreen;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class DurakGame extends Game {

	public AppController appController;
	public GameController gameController;
	public CardsController cardsController;
	public SoundsController soundsController;
	public StartScreen startScreen;
	public MenuScreen menuScreen;
	public SearchFriendScreen searchFriendScreen;
	public NewsScreen newsScreen;
	public RulesScreen rulesScreen;
	public GameScreen gameScreen;
	public FiltersScreen filtersScreen;
	public CreateGameScreen createGameScreen;
	public SearchGameScreen searchGameScreen;
	public SearchPrivateGameScreen searchPrivateGameScreen;
	public BuyCoinsScreen buyCoinsScreen;
	public BuyCreditsScreen buyCreditsScreen;
	public SettingsScreen settingsScreen;
	public ShareScreen shareScreen;
	public PresentsScreen presentsScreen;
	public LeaderBoardScreen leaderBoardScreen;
	public ChatScreen chatScreen;
	public FriendsScreen friendsScreen;
	public Screen[] currentTabScreens;
	public Screen currentScreen;
	public Stage currentStage;
	public RstGameServerConnector mConnector;
	public LanguagesManager languageManager;
	public FontGenerator fontGenerator;
	public Image background;
	public Image backgroundShadow;
	public Drawable server;
	public Pixmap avatar;
	public ProgressBar prb;
	public Image avatarImage;
	public boolean avatarProgress = false;
	public Group netGroup;
	public Group t_chooseServerGroup;
	public boolean isOrientationChanged = false;
	public boolean flag = false;
	int userNumberForConnection = 0;
	boolean tryConnect = false;
	public float sizeOfNext = 0;
	public boolean rec = false;
	public boolean serverSelector = false;
	public boolean isPaused = false;
	public int start;
	public JSONObject params;
	public String serverToConnect = null;

	public JsonCommandListener onUserUpdateListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			// Each message updates one field: "k" names it and "v" carries the value as a string.
			// Numeric keys go through Long.parseLong, so a missing or non-numeric "v" throws
			// NumberFormatException. Most values are also written to settings and flushed.
			final String k = obj.optString("k");
			final String v = obj.optString("v");
			if (k.equals("name")) {
				mConnector.userName = v;
				appController.settings.putString("name", v);
				appController.settings.flush();
				if (menuScreen.menuStage != null) {
					Label l = (Label) menuScreen.menuStage.getRoot().findActor(
							"titleLabel");
					if (l != null) {
						l.setText(v);
					}
				}
			} else if (k.equals("avatar")) {
				mConnector.userAvatar = v;
				if (v.equals("") || v == null || v.equals("null")) {
					if (menuScreen.menuStage != null) {
						((Image) menuScreen.topPanel.findActor("avatarImage"))
								.setDrawable(new TextureRegionDrawable(
										appController.appTextureAtlas
												.findRegion("ava_default")));
					}
				} else {
					// A cached avatar is read from the .cim file named by the URL's hashCode
					// inside the imageLoader directory. The Texture is built in postRunnable
					// because GL objects must be created on the render thread.
					if (appController.imageLoader.is_exist(v, false)) {
						Gdx.app.postRunnable(new Runnable() {

							@Override
							public void run() {
								File root = new File(
										appController.imageLoader.get_path(v));
								File sdImageMainDirectory = new File(root,
										String.valueOf(v.hashCode()) + ".cim");
								Pixmap pi = PixmapIO
										.readCIM(new FileHandle(
												sdImageMainDirectory));
								avatarImage = new Image(new Texture(pi));
								avatarImage.setSize(100, 100);
								if (menuScreen.topPanel
										.findActor("avatarImage") != null) {
									((Image) menuScreen.topPanel
											.findActor("avatarImage"))
											.setDrawable(avatarImage
													.getDrawable());
								}
							}
						});
					} else {
						// For an avatar not yet cached, the image is hidden, a progress bar is
						// placed over it, and the image is loaded asynchronously into the same
						// actor.
						Image av = ((Image) menuScreen.topPanel
								.findActor("avatarImage"));
						av.setVisible(false);
						ProgressBar prb = new ProgressBar(DurakGame.this,
								appController.appTextureAtlas
										.findRegion("progress"));

						// The bar is 0.3 of the avatar size, and the 0.35 offset, (1 - 0.3) / 2,
						// centres it. A 100 x 100 avatar at x = 20 gets a 30 x 30 bar at x = 55.
						prb.progressBarImage.setSize(0.3f * av.getWidth(),
								0.3f * av.getHeight());
						// The avatar's position is in topPanel while the bar is added to
						// menuStage. Adding appHeight - topPanelHeight moves Y into stage space.
						prb.progressBarImage
								.setPosition(
										av.getX() + 0.35f * av.getWidth(),
										appController.appHeight
												- appController.topPanelHeight
												+ av.getY() + 0.35f
												* av.getHeight());
						prb.progressBarImage.setZIndex(1000);
						prb.progressBarImage.setName("prbAvatarMenu");

						menuScreen.menuStage.addActor(prb.progressBarImage);
						prb.show_progress_bar(10, true);
						AsynchronousLoadingAndCache ap = new AsynchronousLoadingAndCache();
						ap.loading_image(
								v,
								DurakGame.this,
								true,
								-1,
								(Image) menuScreen.topPanel
										.findActor("avatarImage"),
								prb.progressBarImage, false);
					}
				}
			} else if (k.equals("rid")) {
				mConnector.userrId = v;
				appController.settings.putString("rid", v);
				appController.settings.flush();
			} else if (k.equals("friends_count")) {
				mConnector.userFriendsCount = Long.parseLong(v);
				appController.settings.putLong("friends_count",
						mConnector.userFriendsCount);
				appController.settings.flush();
			} else if (k.equals("new_msg")) {
				mConnector.isNewMsg = Boolean.parseBoolean(v);
				appController.settings.putBoolean("new_msg",
						mConnector.isNewMsg);
				appController.settings.flush();
				// optBoolean also accepts the string "true", so it agrees with parseBoolean above.
				if (obj.optBoolean("v")) {
					// The sound is skipped on the game and chat screens and while paused.
					if (soundsController.soundOn
							&& !gameScreen.equals(currentScreen)
							&& !chatScreen.equals(currentScreen)
							&& !isPaused) {
						soundsController.newMsgSound.play();
					}
					if (menuScreen.menuStage != null
							&& menuScreen.menuStage.getRoot().findActor(
									"friendsButton") != null) {
						Image newMsg = new Image(
								appController.appTextureAtlas
										.findRegion("main_mail"));
						newMsg.setName("newMsg");
						// The mail icon is 0.9 of the friends button's height, with width scaled
						// to keep the region's aspect ratio.
						newMsg.setSize(0.9f
								* menuScreen.menuStage.getRoot()
										.findActor("friendsButton").getHeight()
								* newMsg.getWidth() / newMsg.getHeight(), 0.9f
								* menuScreen.menuStage.getRoot()
										.findActor("friendsButton").getHeight());
						newMsg.setPosition(appController.appWidth - 0.7f
								* newMsg.getWidth(), 0.05f
								* menuScreen.menuStage.getRoot()
										.findActor("friendsButton").getHeight());
						((Group) menuScreen.menuStage.getRoot().findActor(
								"friendsButton")).addActor(newMsg);
					}
					// The name "alert" is the guard against duplicate badges. Each screen gets its
					// own badge on its "returnToMainMenu" button. All positions are taken from the
					// menu bar's profile image.
					if (menuScreen.bottomBar.findActor("alert") == null) {
						Image alertImage = new Image(
								appController.appTextureAtlas
										.findRegion("icon_alerd"));
						Image profile = (Image) menuScreen.bottomBar
								.findActor("buttonImageProfile");

						// The badge is 0.25 of the bar height and overlaps the profile icon's
						// upper right. With bottomBarHeight = 100 the badge is 25 x 25 at x =
						// imageX + 60 - 10 and y = 87.5 - 35 = 52.5. The 60 matches the icon size
						// set in create_bottom_button.
						alertImage.setSize(0.25f
								* appController.bottomBarHeight,
								0.25f * appController.bottomBarHeight);

						alertImage
								.setPosition(
										profile.getImageX()
												+ ((int) (appController.bottomBarHeight * 0.6f))
												- 0.4f * alertImage.getWidth(),
										0.875f * appController.bottomBarHeight
												- 1.4f
												* alertImage.getHeight());
						alertImage.setName("alert");
						((Group) menuScreen.bottomBar
								.findActor("returnToMainMenu"))
								.addActor(alertImage);
					}
					if (searchGameScreen != null
							&& searchGameScreen.searchGameStage != null
							&& searchGameScreen.searchGameStage.getRoot()
									.findActor("alert") == null) {
						Image alertImage = new Image(
								appController.appTextureAtlas
										.findRegion("icon_alerd"));
						Image profile = (Image) menuScreen.bottomBar
								.findActor("buttonImageProfile");

						alertImage.setSize(0.25f
								* appController.bottomBarHeight,
								0.25f * appController.bottomBarHeight);

						alertImage
								.setPosition(
										profile.getImageX()
												+ ((int) (appController.bottomBarHeight * 0.6f))
												- 0.4f * alertImage.getWidth(),
										0.875f * appController.bottomBarHeight
												- 1.4f
												* alertImage.getHeight());
						alertImage.setName("alert");

						((Group) searchGameScreen.searchGameStage.getRoot()
								.findActor("returnToMainMenu"))
								.addActor(alertImage);
					}
					if (searchPrivateGameScreen != null
							&& searchPrivateGameScreen.searchGameStage != null
							&& searchPrivateGameScreen.searchGameStage
									.getRoot().findActor("alert") == null) {
						Image alertImage = new Image(
								appController.appTextureAtlas
										.findRegion("icon_alerd"));
						Image profile = (Image) menuScreen.bottomBar
								.findActor("buttonImageProfile");

						alertImage.setSize(0.25f
								* appController.bottomBarHeight,
								0.25f * appController.bottomBarHeight);

						alertImage
								.setPosition(
										profile.getImageX()
												+ ((int) (appController.bottomBarHeight * 0.6f))
												- 0.4f * alertImage.getWidth(),
										0.875f * appController.bottomBarHeight
												- 1.4f
												* alertImage.getHeight());
						alertImage.setName("alert");

						((Group) searchPrivateGameScreen.searchGameStage
								.getRoot().findActor("returnToMainMenu"))
								.addActor(alertImage);
					}
					if (createGameScreen != null
							&& createGameScreen.createGameStage != null
							&& createGameScreen.createGameStage.getRoot()
									.findActor("alert") == null) {
						Image alertImage = new Image(
								appController.appTextureAtlas
										.findRegion("icon_alerd"));
						Image profile = (Image) menuScreen.bottomBar
								.findActor("buttonImageProfile");

						alertImage.setSize(0.25f
								* appController.bottomBarHeight,
								0.25f * appController.bottomBarHeight);

						alertImage
								.setPosition(
										profile.getImageX()
												+ ((int) (appController.bottomBarHeight * 0.6f))
												- 0.4f * alertImage.getWidth(),
										0.875f * appController.bottomBarHeight
												- 1.4f
												* alertImage.getHeight());
						alertImage.setName("alert");

						((Group) createGameScreen.createGameStage.getRoot()
								.findActor("returnToMainMenu"))
								.addActor(alertImage);
					}

					if (filtersScreen != null
							&& filtersScreen.filtersStage != null
							&& filtersScreen.filtersStage.getRoot()
									.findActor("alert") == null) {
						Image alertImage = new Image(
								appController.appTextureAtlas
										.findRegion("icon_alerd"));
						Image profile = (Image) menuScreen.bottomBar
								.findActor("buttonImageProfile");

						alertImage.setSize(0.25f
								* appController.bottomBarHeight,
								0.25f * appController.bottomBarHeight);

						alertImage
								.setPosition(
										profile.getImageX()
												+ ((int) (appController.bottomBarHeight * 0.6f))
												- 0.4f * alertImage.getWidth(),
										0.875f * appController.bottomBarHeight
												- 1.4f
												* alertImage.getHeight());
						alertImage.setName("alert");

						((Group) filtersScreen.filtersStage.getRoot()
								.findActor("returnToMainMenu"))
								.addActor(alertImage);
					}
				} else {
					if (menuScreen.menuStage.getRoot().findActor(
							"newMsg") != null) {
						menuScreen.menuStage.getRoot().findActor("newMsg")
								.remove();
					}
					if (menuScreen.bottomBar.findActor("alert") != null) {
						menuScreen.bottomBar.findActor("alert").remove();
					}
					if (searchGameScreen != null
							&& searchGameScreen.bottomBar.findActor("alert") != null) {
						searchGameScreen.bottomBar.findActor("alert").remove();
					}
					if (searchPrivateGameScreen != null
							&& searchPrivateGameScreen.searchGameStage != null
							&& searchPrivateGameScreen.searchGameStage
									.getRoot().findActor("alert") != null) {
						searchPrivateGameScreen.searchGameStage.getRoot()
								.findActor("alert").remove();
					}

					if (filtersScreen != null
							&& filtersScreen.filtersStage != null
							&& filtersScreen.filtersStage.getRoot()
									.findActor("alert") != null) {
						filtersScreen.filtersStage.getRoot()
								.findActor("alert").remove();
					}
					if (createGameScreen != null
							&& createGameScreen.createGameStage != null
							&& createGameScreen.createGameStage.getRoot()
									.findActor("alert") != null) {
						createGameScreen.createGameStage.getRoot()
								.findActor("alert").remove();
					}
				}
			} else if (k.equals("coins")) {
				if (currentScreen.equals(gameScreen)) {
					gameScreen.on_user_update(obj);
				}
				if (soundsController.soundOn) {
					// This comparison must run before userCoins is overwritten below, or no gain
					// or spend sound can be chosen. nextInt(3) + 1 picks key 1, 2 or 3.
					if (Long.parseLong(v) > mConnector.userCoins) {
						soundsController.coinsClangSound.play();
					} else if (Long.parseLong(v) < mConnector.userCoins) {
						soundsController.spendCoinsSounds.get(
								gameScreen.r.nextInt(3) + 1).play();
					}
				}
				mConnector.userCoins = Long.parseLong(v);
				appController.settings.putLong("coins", mConnector.userCoins);
				appController.settings.flush();
				if (currentScreen.equals(presentsScreen)) {
					presentsScreen.updateCoins(mConnector.userCoins);
				}
				if (menuScreen != null) {
					Label l = (Label) menuScreen.topPanel.findActor("coins");
					if (l != null) {
						l.setText(format_number(v));
					}
				}
				if (gameScreen != null && gameScreen.gameStage != null) {
					Label l = (Label) menuScreen.menuStage.getRoot()
							.findActor("coinsGameScreen");

					if (l != null) {
						l.setText(appController.propertyController
								.format_bet(mConnector.userCoins));
					}
				}
			} else if (k.equals("wins")) {
				mConnector.userWinCount = Long.parseLong(v);
				appController.settings.putLong("userWinCount",
						mConnector.userWinCount);
				appController.settings.flush();
			} else if (k.equals("points_win")) {
				mConnector.userWinPoints = Long.parseLong(v);
				appController.settings.putLong("userWinPoints",
						mConnector.userWinPoints);
				appController.settings.flush();
			} else if (k.equals("points")) {
				mConnector.userPoints = Long.parseLong(v);
				appController.settings.putLong("points", mConnector.userPoints);
				appController.settings.flush();
				if (menuScreen != null) {
					Label l = (Label) menuScreen.topPanel.findActor("points");
					if (l != null) {
						l.setText(format_number(v));
					}
				}
				if (gameScreen != null && gameScreen.gameStage != null) {
					Label l = ((Label) menuScreen.menuStage.getRoot()
							.findActor("pointsGameScreen"));

					if (l != null) {
						l.setText(appController.propertyController
								.format_bet(mConnector.userPoints));
					}
				}
			} else if (k.equals("score")) {
				mConnector.userScore = Long.parseLong(v);
				appController.settings.putLong("score", mConnector.userScore);
				appController.settings.flush();
				// The old epaulet group is removed first, so the top panel holds only the one
				// built for the new score.
				if (menuScreen.topPanel.findActor("epGrMenu") != null) {
					menuScreen.topPanel.findActor("epGrMenu").remove();
				}
				Group epGr = menuScreen.create_epaulet_group(
						mConnector.userScore,
						(Image) menuScreen.topPanel.findActor("avatarImage"));
				epGr.setName("epGrMenu");
				menuScreen.topPanel.addActor(epGr);
			} else if (k.equals("news")) {
				if (obj.optBoolean("v")) {
					appController.isNewNews = true;
					if (menuScreen.menuStage != null
							&& menuScreen.menuStage.getRoot().findActor(
									"newsButton") != null) {
						Image newNews = new Image(
								appController.appTextureAtlas
										.findRegion("main_new"));
						newNews.setName("newNews");
						newNews.setSize(0.9f
								* menuScreen.menuStage.getRoot()
										.findActor("newsButton").getHeight()
								* newNews.getWidth() / newNews.getHeight(),
								0.9f * menuScreen.menuStage.getRoot()
										.findActor("newsButton").getHeight());
						newNews.setPosition(appController.appWidth - 1.5f
								* sizeOfNext - newNews.getWidth(), 0.05f
								* menuScreen.menuStage.getRoot()
										.findActor("newsButton").getHeight());
						((Group) menuScreen.menuStage.getRoot().findActor(
								"newsButton")).addActor(newNews);
					}
				} else {
					appController.isNewNews = false;
					if (menuScreen.menuStage.getRoot().findActor("newNews") != null) {
						menuScreen.menuStage.getRoot().findActor("newNews")
								.remove();
					}
				}
			}
		};
	};

	public JsonCommandListener onErrListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			// The game-related codes show their message in labelInfo and labelSh for 2 seconds.
			// After that they switch to the search screen only if the game screen is still
			// current. These codes need gameScreen and its gameStage to exist.
			String code = obj.optString("code");
			if (code.equals("user_not_found")) {

				if (startScreen == null) {
					startScreen = new StartScreen(DurakGame.this);
				}
				setScreen(startScreen);
			} else if (code.equals("need_new_version")) {
				// need_new_version requires "params" in the message; its "link" is passed to the
				// dialog.
				JSONObject params = obj.optJSONObject("params");
				appController.nativeUIelems.show_alert_dialog(
						languageManager.getString("App no longer supported"),
						null, true, false, params.optString("link"));

			} else if (code.equals("not_enough_points")) {
				gameScreen.pb.hide_progress_bar();
				((Label) gameScreen.gameStage.getRoot()
						.findActor("labelInfo")).setText(languageManager
						.getString("You don`t have enough credits"));

				gameScreen.gameStage.getRoot().findActor("labelInfo")
						.setVisible(true);

				((Label) gameScreen.gameStage.getRoot().findActor("labelSh"))
						.setText(languageManager
								.getString("You don`t have enough credits"));

				gameScreen.gameStage.getRoot().findActor("labelSh")
						.setVisible(true);

				Timer.schedule(new Task() {
					@Override
					public void run() {
						gameScreen.gameStage.getRoot().findActor("labelInfo")
								.setVisible(false);
						gameScreen.gameStage.getRoot().findActor("labelSh")
								.setVisible(false);

						if (currentScreen.equals(gameScreen)) {
							if (searchGameScreen == null) {
								searchGameScreen = new SearchGameScreen(
										DurakGame.this);
								// Slot 1 of currentTabScreens is what the Opened tab shows; it is
								// pointed at the newly created search screen.
								currentTabScreens[1] = searchGameScreen;
							}
							if (filtersScreen == null) {
								filtersScreen = new FiltersScreen(
										DurakGame.this);
							}
							setScreen(searchGameScreen);
							// Of these codes, only this one also calls on_back(true) after
							// switching.
							gameScreen.on_back(true);
						}
					}
				}, 2);
			} else if (code.equals("password_mismatch")) {
				gameScreen.pb.hide_progress_bar();
				((Label) gameScreen.gameStage.getRoot()
						.findActor("labelInfo")).setText(languageManager
						.getString("The password is incorrect"));
				gameScreen.gameStage.getRoot().findActor("labelInfo")
						.setVisible(true);

				((Label) gameScreen.gameStage.getRoot().findActor("labelSh"))
						.setText(languageManager
								.getString("The password is incorrect"));
				gameScreen.gameStage.getRoot().findActor("labelSh")
						.setVisible(true);

				Timer.schedule(new Task() {
					@Override
					public void run() {
						gameScreen.gameStage.getRoot().findActor("labelInfo")
								.setVisible(false);
						gameScreen.gameStage.getRoot().findActor("labelSh")
								.setVisible(false);
						if (currentScreen.equals(gameScreen)) {
							if (searchGameScreen == null) {
								searchGameScreen = new SearchGameScreen(
										DurakGame.this);
								currentTabScreens[1] = searchGameScreen;
							}
							if (filtersScreen == null) {
								filtersScreen = new FiltersScreen(
										DurakGame.this);
							}
							setScreen(searchGameScreen);
						}
					}
				}, 2);

			} else if (code.equals("game_not_found")) {
				gameScreen.pb.hide_progress_bar();
				((Label) gameScreen.gameStage.getRoot()
						.findActor("labelInfo")).setText(languageManager
						.getString("The game was removed or finished"));

				gameScreen.gameStage.getRoot().findActor("labelInfo")
						.setVisible(true);

				((Label) gameScreen.gameStage.getRoot().findActor("labelSh"))
						.setText(languageManager
								.getString("The game was removed or finished"));
				gameScreen.gameStage.getRoot().findActor("labelSh")
						.setVisible(true);

				// Clears the saved game by setting both keys to -1.
				appController.settings.putLong("currentGame", -1);
				appController.settings.flush();
				appController.settings.putInteger("currentPosition", -1);
				appController.settings.flush();

				Timer.schedule(new Task() {
					@Override
					public void run() {
						gameScreen.gameStage.getRoot().findActor("labelInfo")
								.setVisible(false);
						gameScreen.gameStage.getRoot().findActor("labelSh")
								.setVisible(false);
						if (currentScreen.equals(gameScreen)) {
							if (searchGameScreen == null) {
								searchGameScreen = new SearchGameScreen(
										DurakGame.this);
								currentTabScreens[1] = searchGameScreen;
							}
							if (filtersScreen == null) {
								filtersScreen = new FiltersScreen(
										DurakGame.this);
							}
							setScreen(searchGameScreen);
						}
					}
				}, 2);

			} else if (code.equals("game_full")) {
				gameScreen.pb.hide_progress_bar();
				((Label) gameScreen.gameStage.getRoot()
						.findActor("labelInfo")).setText(languageManager
						.getString("The game is full"));
				gameScreen.gameStage.getRoot().findActor("labelInfo")
						.setVisible(true);

				((Label) gameScreen.gameStage.getRoot().findActor("labelSh"))
						.setText(languageManager.getString("The game is full"));
				gameScreen.gameStage.getRoot().findActor("labelSh")
						.setVisible(true);

				Timer.schedule(new Task() {
					@Override
					public void run() {
						gameScreen.gameStage.getRoot().findActor("labelInfo")
								.setVisible(false);
						gameScreen.gameStage.getRoot().findActor("labelSh")
								.setVisible(false);
						if (currentScreen.equals(gameScreen)) {
							if (searchGameScreen == null) {
								searchGameScreen = new SearchGameScreen(
										DurakGame.this);
								currentTabScreens[1] = searchGameScreen;
							}
							if (filtersScreen == null) {
								filtersScreen = new FiltersScreen(
										DurakGame.this);
							}
							setScreen(searchGameScreen);
						}
					}
				}, 2);
			} else if (code.equals("game_not_open") || code.equals("game_running")) {
				gameScreen.pb.hide_progress_bar();
				((Label) gameScreen.gameStage.getRoot()
						.findActor("labelInfo")).setText(languageManager
						.getString("The game is running"));
				gameScreen.gameStage.getRoot().findActor("labelInfo")
						.setVisible(true);

				((Label) gameScreen.gameStage.getRoot().findActor("labelSh"))
						.setText(languageManager
								.getString("The game is running"));
				gameScreen.gameStage.getRoot().findActor("labelSh")
						.setVisible(true);

				Timer.schedule(new Task() {
					@Override
					public void run() {
						gameScreen.gameStage.getRoot().findActor("labelInfo")
								.setVisible(false);
						gameScreen.gameStage.getRoot().findActor("labelSh")
								.setVisible(false);
						if (currentScreen.equals(gameScreen)) {
							if (searchGameScreen == null) {
								searchGameScreen = new SearchGameScreen(
										DurakGame.this);
								currentTabScreens[1] = searchGameScreen;
							}
							if (filtersScreen == null) {
								filtersScreen = new FiltersScreen(
										DurakGame.this);
							}
							setScreen(searchGameScreen);
						}
					}
				}, 2);
			} else if (code.equals("no_coins")) {
				appController.nativeUIelems.show_alert_dialog(
						languageManager.getString("Not enough coins"), null,
						false, true, "");
			} else if (code.equals("forbidden")) {
				if(obj.has("params")){
					String message;
					// When count > 0 the "To get free" text comes first, and with tl == 0 it is
					// shown alone. When count is not positive, only the wait time is shown.
					// Nothing is shown if "params" is absent.
					if(obj.optJSONObject("params").optInt("count") > 0){
						if(obj.optJSONObject("params").optLong("tl") == 0){
							message = languageManager.getString("To get free");
							appController.nativeUIelems.show_alert_dialog(
									message, null,
									false, true, "");
						} else {
							// tl is in seconds. For tl = 3725, hours = 1 and minutes = (3725 -
							// 3600) / 60 = 2; leftover seconds are dropped. Under 60 seconds the
							// separate "less minute" text is used instead of hours and minutes.
							long seconds = obj.optJSONObject("params").optLong("tl");
							int hours;
							int minutes;
							message = languageManager.getString("To get free") + " ";
							if(seconds < 60){
								message = message + languageManager.getString("Next free credits less minute");
							}else{
								hours = (int) (seconds/3600);
								minutes = (int) ((seconds - hours * 3600)/60);
								message = message + languageManager.getString("Next free credits") + hours + languageManager.getString("h") +
										minutes + languageManager.getString("m");
							}
							
							appController.nativeUIelems.show_alert_dialog(
									message, null,
									false, true, "");
						}
						
	
					} else {
						long seconds = obj.optJSONObject("params").optLong("tl");
						int hours;
						int minutes;
						if(seconds < 60){
							message = languageManager.getString("Next free credits less minute");
						}else{
							hours = (int) (seconds/3600);
							minutes = (int) ((seconds - hours * 3600)/60);
							message = languageManager.getString("Next free credits") + hours + languageManager.getString("h") +
									minutes + languageManager.getString("m");
						}
						appController.nativeUIelems.show_alert_dialog(
								message, null,
								false, true, "");
						
					}
					
				}
				
			}
		};
	};
	public JsonCommandListener onAlertListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			// Uses the text for the current language and falls back to "en". "text" must be
			// present.
			JSONObject text = obj.optJSONObject("text");
			String message;
			if (text.has(languageManager.getLanguage())) {
				message = text.optString(languageManager.getLanguage());
			} else {
				message = text.optString("en");
			}
			appController.nativeUIelems.show_alert_dialog(message, null, false,
					false, "");

		};
	};
	public JsonCommandListener onSetTokenListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			String userToken = obj.optString("token");
			appController.userData.set_user_token(userToken);
			mConnector.userToken = userToken;
			mConnector.authorization();
		};
	};
	public JsonCommandListener onAuthorizedListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			mConnector.userID = obj.optLong("id");

			// The avatar is sent once per flagged change. On a JSONException the command still
			// goes out, without "base64".
			if (appController.sendAvatar) {
				JSONObject params = new JSONObject();
				try {
					params.put("base64",
							appController.imageLoader.image_to_base64());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mConnector.sendCommand("update_avatar", params);
				appController.sendAvatar = false;

			}

			// start holds the launch target from the constructor or from an invite. 1 opens
			// friends. 2 opens friends, then chat with params "name" and "id". 3 joins params
			// "game_id" with an optional "password". It is then set to -1, so the target runs on
			// the first authorization only.
			if (start > 0) {
				if (start == 1) {
					setScreen(friendsScreen);
				} else if (start == 2) {
					setScreen(friendsScreen);
					chatScreen.set_name_and_id(params.optString("name"),
							params.optLong("id"));
					chatScreen.set_send_readed(true);
					setScreen(chatScreen);
				} else if (start == 3) {
					JSONObject pars = new JSONObject();
					long gameID = params.optLong("game_id");
					try {
						pars.put("id", gameID);
						if (params.has("password")) {
							pars.put("password", params.optString("password"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The game id is stored and the game screen shown before join is sent.
					gameController.gameId = gameID;
					appController.settings.putLong("currentGame", gameID);
					appController.settings.flush();
					setScreen(gameScreen);
					mConnector.sendCommand("join", pars);
				}
				start = -1;
			}
			tryConnect = false;
			// Every screen except the menu is reloaded after each authorization.
			if (!currentScreen.equals(menuScreen)) {
				reconnect();
			}
			if (mConnector.isGcmRegistred == false) {
				appController.nativeUIelems.register_token();
			}
		};
	};
	public JsonCommandListener onTokenListener = new JsonCommandListener() {

		@Override
		public void onCommand(String cmd, JSONObject obj) {
			// Registration is retried only if the server refused it and a gcmRegId is available.
			mConnector.isGcmRegistred = obj.optBoolean("accept");
			appController.settings.putBoolean("isGcmRegistred",
					obj.optBoolean("accept"));
			appController.settings.flush();
			if (obj.optBoolean("accept") == false
					&& mConnector.gcmRegId != null
					&& mConnector.isGcmRegistred == false) {
				appController.nativeUIelems.register_token();
			}
		};
	};
	public JsonCommandListener onLagListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, JSONObject obj) {
			// Keys that are absent become 0 and are persisted as such.
			mConnector.lagA = obj.optInt("a");
			mConnector.lagB = obj.optInt("b");
			mConnector.lagC = obj.optInt("c");
			appController.settings.putInteger("lagA", mConnector.lagA);
			appController.settings.putInteger("lagB", mConnector.lagB);
			appController.settings.putInteger("lagC", mConnector.lagC);
			appController.settings.flush();
		}
	};

	public JsonCommandListener onInviteToGameListener = new JsonCommandListener() {
		@Override
		public void onCommand(String cmd, final JSONObject obj) {

			ConfirmInterface ci = new ConfirmInterface() {

				@Override
				public void yes() {
					// On the same server the game is joined directly. Otherwise the join is stored
					// as start = 3 plus params, the connection is closed and a new one opened to
					// that server. onAuthorizedListener performs the join once authorized.
					if (mConnector.tdc.sname
							.equals(obj.optString("server"))) {
						JSONObject pars = new JSONObject();
						try {
							pars.put("id", obj.optInt("game_id"));
							if (obj.has("password")) {
								pars.put("password",
										obj.optString("password"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						gameController.gameId = obj.optInt("game_id");
						appController.settings.putLong("currentGame",
								obj.optInt("game_id"));
						appController.settings.flush();

						// The screen change is posted to the render thread. The join command below
						// is sent without waiting for it.
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								setScreen(gameScreen);

							}
						});

						mConnector.sendCommand("join", pars);
					} else {
						start = 3;
						params = new JSONObject();
						try {
							params.put("game_id", obj.optInt("game_id"));
							if (obj.has("password")) {
								params.put("password",
										obj.optString("password"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (mConnector != null) {
							mConnector.close();
						}
						mConnector.tdc.connection(false,
								obj.optString("server"));
					}
				}

				@Override
				public void no() {

				}
			};

			appController.nativeUIelems
					.show_confirm_dialog(
							ci,
							obj.optString("alert"),
							languageManager.getString("Play"),
							languageManager.getString("Decline"));
		}
	};

	/**
	 * params may be null. serverToConnect is set only when params has "server". No screens are
	 * created here; create() shows the SplashScreen. This class uses slot 0 of currentTabScreens
	 * for the Profile tab and slot 1 for the Opened tab.
	 */
	public DurakGame(boolean small, int startScreen, JSONObject params) {
		start = startScreen;
		this.params = params;
		if (params != null && params.has("server")) {
			serverToConnect = params.optString("server");
		}
		appController = new AppController(small);
		gameController = new GameController();
		cardsController = new CardsController();
		currentTabScreens = new Screen[4];
		background = new Image();
		backgroundShadow = new Image();
	}

	public void set_native_features_interfaces(ImageLoaderInterface imageLoader,
			UserDataLoaderInterface userData,
			DeviceParametersInterface deviceParams,
			NativeUIElementsInterface nativeUIelms,
			InAppBillingInterface inAppBilling, ShareInterface share) {
		appController.imageLoader = imageLoader;
		appController.userData = userData;
		appController.deviceParams = deviceParams;
		appController.nativeUIelems = nativeUIelms;
		appController.inAppBilling = inAppBilling;
		appController.share = share;
	}

	@Override
	public void create() {
		appController.appWidth = Gdx.graphics.getWidth();
		appController.appHeight = Gdx.graphics.getHeight();

		setScreen(new SplashScreen(this));
	}

	/**
	 * Replaces slot i with the stored instance of the same class. Every field compared up to the
	 * match must be non-null, since getClass is called on each in turn.
	 */
	public void findTabScreen(int i) {
		if (currentTabScreens[i].getClass().equals(startScreen.getClass())) {
			currentTabScreens[i] = startScreen;
		} else if (currentTabScreens[i].getClass().equals(
				menuScreen.getClass())) {
			currentTabScreens[i] = menuScreen;
		} else if (currentTabScreens[i].getClass().equals(
				searchGameScreen.getClass())) {
			currentTabScreens[i] = searchGameScreen;
		} else if (currentTabScreens[i].getClass().equals(
				filtersScreen.getClass())) {
			currentTabScreens[i] = filtersScreen;
		} else if (currentTabScreens[i].getClass().equals(
				createGameScreen.getClass())) {
			currentTabScreens[i] = createGameScreen;
		}

	};

	/**
	 * Same as findTabScreen for currentScreen, with gameScreen as the last candidate.
	 */
	public void findScreen() {
		if (currentScreen.getClass().equals(startScreen.getClass())) {
			currentScreen = startScreen;
		} else if (currentScreen.getClass().equals(menuScreen.getClass())) {
			currentScreen = menuScreen;
		} else if (currentScreen.getClass()
				.equals(searchGameScreen.getClass())) {
			currentScreen = searchGameScreen;
		} else if (currentScreen.getClass().equals(filtersScreen.getClass())) {
			currentScreen = filtersScreen;
		} else if (currentScreen.getClass().equals(createGameScreen.getClass())) {
			currentScreen = createGameScreen;
		} else if (currentScreen.getClass().equals(gameScreen.getClass())) {
			currentScreen = gameScreen;
		}
	};

	@Override
	public void dispose() {
		if (startScreen != null) {
			startScreen.dispose();
		}
		if (menuScreen != null) {
			menuScreen.dispose();
		}
		if (filtersScreen != null) {
			filtersScreen.dispose();
		}

		if (searchGameScreen != null) {
			searchGameScreen.dispose();
		}
		if (createGameScreen != null) {
			createGameScreen.dispose();
		}
		// The connection is closed before the sounds are disposed, and onClose is called last.
		if (mConnector != null) {
			mConnector.close();
		}
		if (soundsController != null) {
			soundsController.dispose_sounds();
		}
		if (mConnector != null) {
			mConnector.onClose();
		}
	}

	@Override
	public void render() {
		// Clears to white every frame before the current screen draws.
		Gdx.gl.glClearColor(1, 1, 1, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		super.render();
	}

	@Override
	public void resize(int width, int height) {
	}

	@Override
	public void pause() {
		isPaused = true;
		// The background texture is freed on pause. resume() reloads it before wrapping it in a
		// drawable, so that order must stay.
		if (appController.backgroundTexture != null) {
			appController.backgroundTexture.dispose();
			appController.backgroundTexture = null;
		}
		if (currentScreen != null) {
			// The connection gets a 60 second grace period during an avatar upload in settings, on
			// the buy-coins screen and in a game. Every other screen closes it at once.
			if ((avatarProgress && settingsScreen.settingsStage != null)
					|| currentScreen.equals(buyCoinsScreen)
					|| currentScreen.equals(gameScreen)) {
				Timer.schedule(new Task() {
					@Override
					public void run() {
						// Does nothing if resume() ran before the timer fired, because resume()
						// clears isPaused.
						if (isPaused) {
							if (avatarProgress
									&& settingsScreen.settingsStage != null) {
								// During an avatar upload the close is pushed back another 30
								// seconds and happens only if the upload is still running then.
								// Actions.delay counts only time in which settingsStage is acted
								// on.
								settingsScreen.settingsStage
										.addAction(Actions.sequence(
												Actions.delay(30), new Action() {
													@Override
													public boolean act(
															float delta) {
														if (avatarProgress) {
															mConnector.close();
														}
														return true;
													}
												}));
							} else {
								if (mConnector != null) {
									mConnector.close();
								}
								rec = true;
							}
						}
					}
				}, 60f);
			} else {
				if (mConnector != null) {
					// Lookups on both search screens are stopped before the connection is closed.
					if (currentScreen.equals(searchGameScreen)) {
						searchGameScreen.stop_lookup();
					}
					if(currentScreen.equals(searchPrivateGameScreen)) {
						searchPrivateGameScreen.stop_lookup();
					}
					mConnector.close();
				}
				rec = true;
			}
		}
		super.pause();
	}

	@Override
	public void resume() {
		isPaused = false;
		appController.load_background();
		background.setDrawable(new TextureRegionDrawable(new TextureRegion(
				appController.backgroundTexture)));
		// The new-message sound plays only if the connection is still open after the pause, that
		// is, the grace period had not closed it.
		if (mConnector != null && mConnector.isConnected()
				&& mConnector.isNewMsg) {
			soundsController.newMsgSound.play();
		}
		// connect() is called on every resume that has a connector, whether or not it is still
		// connected.
		if (mConnector != null) {
			mConnector.connect();

		}
		super.resume();
	}

	/**
	 * Inserts a space between groups of three digits counted from the right. For "1234567" the
	 * length is 7, so offs = 1 and sn = 2, which gives "1" + " 234" + " 567" = "1 234 567". An
	 * empty string returns "".
	 */
	public String format_number(String number) {
		int offs = number.length() % 3;
		int sn = (int) ((number.length() - offs) / 3);
		String newNumber = number.substring(0, offs);
		for (int i = 0; i < sn; i++) {
			newNumber = newNumber + " "
					+ number.substring(i * 3 + offs, (i + 1) * 3 + offs);
		}
		return newNumber;
	}

	/**
	 * The title strip is 0.284 of the top panel high, and its bottom sits at 0.76235765 of the
	 * panel. With appHeight 1000 and topPanelHeight 200: ypos = 800 + 152.47 = 952.47 and height =
	 * 56.8. The background and switchServer start hidden. Their names are the lookup keys.
	 */
	public void set_title(Stage stageForTitle, String titleText) {
		Group titleGroup = new Group();
		titleGroup.setSize(appController.appWidth,
				(0.284f * appController.topPanelHeight));
		float ypos = appController.appHeight - appController.topPanelHeight
				+ (0.76235765f * appController.topPanelHeight);
		titleGroup.setPosition(0, ypos);

		Image titleBackground = new Image(new Texture("data/white.png"));
		titleBackground.setColor(1, 1, 1, 1);
		titleBackground.setSize(titleGroup.getWidth(), titleGroup.getHeight());
		titleBackground.setPosition(0, 0);
		titleBackground.setName("titleBackground");
		titleBackground.setVisible(false);
		titleGroup.addActor(titleBackground);

		LabelStyle ls = new LabelStyle(fontGenerator.ArialFont, Color.GRAY);

		Label title = new Label(titleText, ls);
		title.setFontScale(0.2f);
		title.setAlignment(Align.center);
		title.setHeight(titleGroup.getHeight());
		title.setWidth(appController.appWidth);
		title.setPosition(0, 0);
		title.setName("titleName");
		title.setTouchable(Touchable.disabled);
		titleGroup.addActor(title);

		titleGroup.setName("titleGroup");
		Image delimeterImage = new Image(
				appController.appTextureAtlas
						.findRegion("delimiter_for_lists"));

		delimeterImage.setWidth(appController.appWidth);
		delimeterImage.setHeight(0.5f * delimeterImage.getHeight());
		delimeterImage.setColor(Color.GRAY);
		titleGroup.addActor(delimeterImage);

		Image switchServer = new Image(new Texture("data/temp.png"));
		switchServer.setHeight(titleGroup.getHeight());
		// Width = height * 140 / 88, so height 44 gives width 70. X leaves 0.2 of that width free
		// at the right edge.
		switchServer.setWidth(switchServer.getHeight() * 140f / 88f);
		switchServer.setX(appController.appWidth - 1.2f
				* switchServer.getWidth());
		switchServer.setName("switchServer");
		switchServer.setVisible(false);
		titleGroup.addActor(switchServer);

		stageForTitle.addActor(titleGroup);
	}

	/**
	 * Tabs from left to right are Profile, Opened, Private and Create game. The badge is added
	 * only when alert is true and the stage has no "alert" actor yet.
	 */
	public Table create_bottom_bar(boolean alert, Stage stage) {
		Group btBar = new Group();
		Table bottomBar = new Table();

		bottomBar.setBackground(new TextureRegionDrawable(
				appController.appTextureAtlas.findRegion("bottom_bar")));

		Button createGame = create_bottom_button(
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_create_game")),
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_create_game_press")),
				"Create game", new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						// Leaving settings sends the name and saves the check boxes first. Leaving
						// news or rules hides their native web view.
						if (currentScreen.equals(settingsScreen)) {
							settingsScreen.send_update_name();
							settingsScreen.save_check_boxes();
						}
						if (createGameScreen == null) {
							createGameScreen = new CreateGameScreen(
									DurakGame.this);
						}
						if (!currentScreen.equals(createGameScreen)) {
							if (currentScreen.equals(newsScreen)) {
								appController.nativeUIelems.hide_webView();
							}
							if (currentScreen.equals(rulesScreen)) {
								appController.nativeUIelems.hide_webView();
							}
							setScreen(createGameScreen);
						}
					}
				});
		createGame.setName("createGame");
		Button findPrivateGame = create_bottom_button(
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_private_games")),
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_private_games_press")),
				"Private", new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (searchPrivateGameScreen == null) {
							searchPrivateGameScreen = new SearchPrivateGameScreen(
									DurakGame.this);
						}
						if (currentScreen.equals(settingsScreen)) {
							settingsScreen.send_update_name();
							settingsScreen.save_check_boxes();
						}
						if (!currentScreen.equals(searchPrivateGameScreen)) {
							if (currentScreen.equals(newsScreen)) {
								appController.nativeUIelems.hide_webView();
							}
							if (currentScreen.equals(rulesScreen)) {
								appController.nativeUIelems.hide_webView();
							}
							setScreen(searchPrivateGameScreen);
						}
					}
				});
		
		findPrivateGame.setName("findPrivateGame");
		Button findGame = create_bottom_button(
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_search_games")),
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_search_games_press")),
				"Opened", new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (currentScreen.equals(searchPrivateGameScreen)) {
							searchPrivateGameScreen.stop_lookup();
						}
						if (currentScreen.equals(settingsScreen)) {
							settingsScreen.send_update_name();
							settingsScreen.save_check_boxes();
						}
						if (currentScreen.equals(newsScreen)) {
							appController.nativeUIelems.hide_webView();
						}
						if (currentScreen.equals(rulesScreen)) {
							appController.nativeUIelems.hide_webView();
						}
						if (searchGameScreen == null) {
							searchGameScreen = new SearchGameScreen(
									DurakGame.this);
							currentTabScreens[1] = searchGameScreen;
						}
						if (filtersScreen == null) {
							filtersScreen = new FiltersScreen(DurakGame.this);
						}
						// A second tap on Opened while its slot shows filters saves the filter
						// defaults and returns to the search list.
						if (!currentScreen.equals(currentTabScreens[1])) {
							if (currentScreen.equals(createGameScreen)) {
								createGameScreen.save_defaults();
							}
							setScreen(currentTabScreens[1]);
						} else if (currentTabScreens[1].equals(filtersScreen)) {
							appController.propertyController.save_defaults();
							setScreen(searchGameScreen);
						}
					}
				});
		findGame.setName("findGame");
		final Button returnToMainMenu = create_bottom_button(
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_profile")),
				new TextureRegionDrawable(appController.appTextureAtlas
						.findRegion("button_profile_press")),
				"Profile", new ClickListener() {
					@Override
					public void clicked(InputEvent event, float x, float y) {
						if (currentScreen.equals(settingsScreen)) {
							settingsScreen.send_update_name();
							settingsScreen.save_check_boxes();
						} else if (currentScreen.equals(createGameScreen)) {
							createGameScreen.save_defaults();
						}
						if (currentScreen.equals(newsScreen)) {
							appController.nativeUIelems.hide_webView();
						}
						if (currentScreen.equals(rulesScreen)) {
							appController.nativeUIelems.hide_webView();
						}

						// Tapping Profile while already on its slot's screen goes back to the
						// menu.
						if (currentScreen.equals(currentTabScreens[0])) {
							setScreen(menuScreen);
						} else {
							setScreen(currentTabScreens[0]);
						}
					}
				});
		returnToMainMenu.setName("returnToMainMenu");
		bottomBar.add(returnToMainMenu).expandX().center().padTop(5);
		bottomBar.add(findGame).expandX().center().padTop(5);
		bottomBar.add(findPrivateGame).expandX().center().padTop(5);
		bottomBar.add(createGame).expandX().center().padTop(5);
		btBar.setSize(bottomBar.getWidth(), bottomBar.getHeight());
		btBar.addActor(bottomBar);
		if (alert && stage.getRoot().findActor("alert") == null) {
			Image alertImage = new Image(
					appController.appTextureAtlas.findRegion("icon_alerd"));
			Image profile = (Image) bottomBar.findActor("buttonImageProfile");

			alertImage.setSize(0.25f * appController.bottomBarHeight,
					0.25f * appController.bottomBarHeight);

			alertImage.setPosition(
					profile.getImageX()
							+ ((int) (appController.bottomBarHeight * 0.6f))
							- 0.4f * alertImage.getWidth(),
					0.875f * appController.bottomBarHeight - 1.4f
							* alertImage.getHeight());
			alertImage.setName("alert");
			returnToMainMenu.addActor(alertImage);
		}
		return bottomBar;
	}

	/**
	 * The image is named "buttonImage" + text and the label "buttonLabel" + text. The alert code
	 * finds "buttonImageProfile" this way, so text is both the translation key and part of the
	 * lookup name. The icon is a square of (int)(0.6 * bottomBarHeight).
	 */
	Button create_bottom_button(Drawable up, Drawable down, String text,
			ClickListener clickListener) {
		final Drawable upd = up;
		final Drawable downd = down;
		final Button baseButton = new Button(
				new Button.ButtonStyle(null, null, null));

		final Image buttonImage = new Image(up);
		buttonImage.setName("buttonImage" + text);
		baseButton.add(buttonImage)
				.size((int) (appController.bottomBarHeight * 0.6f)).expandY();

		baseButton.row();
		final LabelStyle ls = new LabelStyle(fontGenerator.ArialFont,
				Color.GRAY);

		final Label buttonLabel = new Label(languageManager.getString(text), ls);
		buttonLabel.setName("buttonLabel" + text);
		buttonLabel.setFontScale(0.8f / 6);
		baseButton.add(buttonLabel).center().expandY()
				.height(0.02f * appController.appHeight);
		baseButton.addListener(new InputListener() {

			@Override
			public boolean touchDown(InputEvent event, float x, float y,
					int pointer, int button) {
				buttonLabel.setColor(Color.WHITE);
				buttonLabel.setColor(Color.RED);
				buttonImage.setDrawable(downd);

				// Returning true claims the touch, so this listener also receives touchDragged and
				// touchUp.
				return true;
			}

			@Override
			public void touchDragged(InputEvent event, float x, float y,
					int pointer) {
				// While dragging, the pressed look follows whether the button still counts as
				// pressed.
				if (!baseButton.isPressed()) {
					buttonImage.setDrawable(upd);
					buttonLabel.setColor(Color.WHITE);
					ls.fontColor = Color.GRAY;
				} else {
					buttonImage.setDrawable(downd);
					buttonLabel.setColor(Color.WHITE);
					buttonLabel.setColor(Color.RED);
				}
			}

			@Override
			public void touchUp(InputEvent event, float x, float y,
					int pointer, int button) {
				buttonImage.setDrawable(upd);
				buttonLabel.setColor(Color.WHITE);
				ls.fontColor = Color.GRAY;
			}

		});
		// The caller's click handler is added after the visual listener.
		baseButton.addListener(clickListener);
		return baseButton;
	}

	/**
	 * Returns a new pixmap the size of the mask image. Its RGB comes from the input scaled to that
	 * size and its alpha comes from the mask, so the mask's transparent pixels cut out the
	 * avatar's shape. The input pixmap is not modified.
	 */
	public Pixmap round_image(Pixmap imageForRounding) {
		TextureData td = new Texture(
				Gdx.files.internal("data/ava_mask_100x100.png"))
				.getTextureData();
		td.prepare();
		// Pixmap.setFilter and setBlending are static calls and stay in effect after this method
		// returns. BiLinear smooths the scaling done by drawPixmap below.
		Pixmap.setFilter(Filter.BiLinear);
		Pixmap pixmap = td.consumePixmap();

		// With blending off, drawPixel writes the mask alpha as-is instead of blending it onto the
		// transparent new pixmap.
		Pixmap.setBlending(Blending.None);

		Pixmap newPixmap = new Pixmap(pixmap.getWidth(), pixmap.getHeight(),
				Pixmap.Format.RGBA8888);

		Pixmap playerAv = new Pixmap(pixmap.getWidth(), pixmap.getHeight(),
				Pixmap.Format.RGBA8888);
		playerAv.drawPixmap(imageForRounding, 0, 0, imageForRounding.getWidth(),
				imageForRounding.getHeight(), 0, 0, playerAv.getWidth(),
				playerAv.getHeight());

		// One getPixel pair and three Color objects per pixel; for a 100 x 100 mask that is 10,000
		// iterations.
		for (int i = 0; i < pixmap.getWidth(); i++) {
			for (int j = 0; j < pixmap.getHeight(); j++) {
				Color c = new Color(playerAv.getPixel(i, j));
				Color cm = new Color(pixmap.getPixel(i, j));
				newPixmap.drawPixel(i, j, Color.rgba8888(new Color(c.r, c.g,
						c.b, cm.a)));
			}
		}
		return newPixmap;
	};

	/**
	 * Reloads the current screen with hide() then show(). Screens not listed are left as they are.
	 */
	public void reconnect() {

		if (currentScreen.equals(buyCoinsScreen)) {
			buyCoinsScreen.hide();
			buyCoinsScreen.show();
		} else if (currentScreen.equals(buyCreditsScreen)) {
			buyCreditsScreen.hide();
			buyCreditsScreen.show();
		} else if (currentScreen.equals(newsScreen)) {
			newsScreen.hide();
			newsScreen.show();
		} else if (currentScreen.equals(rulesScreen)) {
			rulesScreen.hide();
			rulesScreen.show();
		} else if (currentScreen.equals(friendsScreen)) {
			friendsScreen.hide();
			// friendsController is null when show() runs again on the friends or chat screen.
			appController.friendsController=null;
			friendsScreen.show();
		} else if (currentScreen.equals(chatScreen)) {
			chatScreen.hide();
			appController.friendsController=null;
			chatScreen.show();
		}
		if (searchGameScreen != null) {
			if (currentScreen.equals(searchGameScreen)) {
				searchGameScreen.hide();
				searchGameScreen.show();
			}
		}
		if(searchPrivateGameScreen != null) {
			if (currentScreen.equals(searchPrivateGameScreen)) {
				searchPrivateGameScreen.hide();
				searchPrivateGameScreen.show();
			}
		}
		if (filtersScreen != null) {
			if (currentScreen.equals(filtersScreen)) {
				filtersScreen.hide();
				filtersScreen.show();
			}
		}
		if (createGameScreen != null) {
			if (currentScreen.equals(createGameScreen)) {
				createGameScreen.hide();
				createGameScreen.show();
			}
		}
	}
}
