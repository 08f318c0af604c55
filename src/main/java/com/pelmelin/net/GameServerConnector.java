package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;

import com.pelmelin.CardGameApp;

import app.net.ServerManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton connector for the game server. A reconnect watchdog (ReconnectTask) is re-armed on
 * every connect, received message and ping, and if nothing arrives within the configured reconnect
 * delay it reconnects. Outgoing commands are gated by userStatus.
 */
public class GameServerConnector extends JsonIpServerConnector {


    /**
     * Static, so one watchdog is shared by all instances. Cancelling it is what keeps
     * ReconnectTask from firing. It is a daemon timer, so it never keeps the VM alive.
     */
    public static Timer reconnectTimer;
    /**
     * Runs the deferred sends one at a time on one daemon thread; sends with equal delays go out
     * in the order they were made.
     */
    static final ScheduledExecutorService sendQueue = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "GameServerConnector send");
            thread.setDaemon(true);
            return thread;
        }
    });
    boolean serverSwitchPending;
    public long lastLoginTime;
    public int userAchievementCount;
    public int totalAchievements;
    public long lastPingTime;
    public boolean autoLogin;
    public int newsCount;
    public int messageCount;
    public long sessionStart;
    public long lastPurchaseTime;
    public String pendingServer;
    public JSONObject pendingParams;
    public String userEmail;
    public String captcha;
    public String connectionDate = "";
    public String timeoutDate = null;
    CardGameApp app;
    public boolean premiumActive;
    public long lastTourneyTime, nextTourneyTime;
    public boolean reconnecting;
    public JSONArray achievementList;
    public JSONArray friendsList;
    public JSONArray blockedList;
    public JSONArray tournamentList;
    Timer timeoutTimer = new Timer(true);
    public String facebookToken;
    public String userMsgCode;
    public String userMsgText;
    public int unreadMessages;
    public String lastError;
    public boolean gcmRegistered;
    public String fcmToken;
    public String serverName = "";
    public long userId;

    public int tourStage;
    public int tourPlayerStatus;
    public int tourBronze;
    public int tourSilver;
    public int tourGold;

    public String socialToken;
    public String googleAuthToken;
    public String googleRegisterToken;
    public String password;
    public JSONArray pendingTourneys;
    public long score;
    public long points;
    public long coins;
    public long rating;
    public long gameCount;
    public long lossCount;
    public String userName;
    public String sessionId;
    public String authCode;
    public String premiumUntil;
    public Date serverTime;
    public JSONArray lobbyUsers;
    public JSONArray lobbyTables;

    /**
     * Bet steps in ascending order, from the "v" array of the "bets" reply to "gb". Null until
     * that reply arrives; the bet sliders then send "gb" and fill in 100, 250, 500, 1000.
     */
    public JSONArray betValues;
    /**
     * The last "tour" message as received; its "data" object holds dates, stages, params, rewards
     * and the tournament's server_id. Null until the first one arrives.
     */
    public JSONObject tourInfo;
    /**
     * Points the player may take for free, and the wait between two takes in seconds (the "free"
     * message).
     */
    public long freeCredits;
    public long freeCreditsInterval;
    /**
     * Ownership and selection bit words of the player's assets, and of the achievement items, by
     * word index. An asset counts when all bits of its mask are set in the word at its index; a
     * missing word reads as 0.
     */
    public JSONArray ownedAssets = new JSONArray();
    public JSONArray selectedAssets = new JSONArray();
    public JSONArray itemMasks = new JSONArray();
    /**
     * Asset ids of the player's own frame and smile set; the classic ones mean the built-in look.
     */
    public String frameAsset = "frame_classic";
    public String smileSet = "smile_classic";
    /**
     * The player's own statistics as the profile shows them: season wins, season points, season
     * score, then all-time wins and points (all-time score is score).
     */
    public long statOne;
    public long statTwo;
    public long statThree;
    public long statFour;
    public long statFive;
    /**
     * Server-side switches: no join bonus label at the table, no balance button fade at the table.
     */
    public boolean bonusDisabled;
    public boolean menuDisabled;
    /**
     * Shows the alert badge on the bottom bar's profile tab.
     */
    public boolean alertPending;
    /**
     * Unread news and unread mail flags ("news" and "new_msg" of the profile update "uu"); the
     * main menu shows a badge for each.
     */
    public boolean hasNews;
    public boolean hasNewMail;
    /**
     * Assets given to the player since start ("give_asset"), shown on the menu's assets button.
     */
    public int assets;
    /**
     * Server time (connectionDate) when this login was authorized. Players whose premium date
     * "dtp" lies after it get the table bonus.
     */
    public String loginDate = "";
    /**
     * Lists start avatar downloads once this many rows are queued.
     */
    public int loadBatchSize = 10;
    /**
     * The player's public id as given by the server ("rid"), quoted in support mail.
     */
    public String rid = "";
    /**
     * The player's own avatar picked on the device, Base64, sent as "update_avatar" once
     * authorized.
     */
    public String avatarData;

    public String authToken;
    protected static GameServerConnector instance;
    protected boolean authorized;
    protected boolean connecting;

    public static GameServerConnector reinitialize(){
        try {
            ((CardGameApp)Gdx.app.getApplicationListener()).getTexts().getClass().getField("shareTw").set(((CardGameApp)Gdx.app.getApplicationListener()).getTexts(), "arch");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Any failure here, including a null instance or a saved "dtp" date that does not parse,
        // leaves instance null and returns null, so the next getInstance builds a fresh one.
        try {
            instance.loadPreferences();
        } catch (Exception e1) {
            instance = null;
            e1.printStackTrace();
            return null;
        }

        return instance;
    }

    /**
     * The constructor does not set app. initAppReference, called from loadPreferences, must run
     * before any method that uses app.
     */
    public static GameServerConnector getInstance() {
        if (instance == null) {
            instance = new GameServerConnector();
        }

        return instance;
    }

    /**
     * Closes the current connection and starts a new one to host and port. closeSelector cancels
     * the watchdog, and connect arms it again unless in userMsgMode.
     */
    public void disconnect() {
        connectionStatus = CONNECTION_STATUS.DISCONNECTED;

        try {
            app.resetGameScreens();
        } catch (Exception e) {
            e.printStackTrace();
        }

        closeSelector();

        if (app.loadingOverlay != null) {
            app.loadingOverlay.display();
        }

        connect();
    }

    public void sendGoogleRegister() {
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("name", userName);
            if (captcha != null) {
                jObject.put("captcha", captcha);
            }
            jObject.put("id_token", googleRegisterToken);
            jObject.put("gavatar", !app.getAppController().customAvatar);
            sendMessage("durak_google_register", jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void loadPreferences() throws ParseException {
        initAppReference();
        connectionStatus = CONNECTION_STATUS.DISCONNECTED;

        authToken = null;
        try {
            authToken = app.getMenuHandler().getAuthToken();
        } catch (Exception e) {
            e.printStackTrace();
        }

        userName = app.getAppController().getPreferences().getString("name", app.getTexts().translate("Your name"));
        points = app.getAppController().getPreferences().getLong("points", 0);
        coins = app.getAppController().getPreferences().getLong("coins", 0);
        score = app.getAppController().getPreferences().getLong("score", 0);
        gcmRegistered = app.getAppController().getPreferences().getBoolean("isGcmRegistred", false);
        fcmToken = app.getAppController().getPreferences().getString("fcmToken", "");
        userAchievementCount = app.getAppController().getPreferences().getInteger("userAchc", 0);
        totalAchievements = app.getAppController().getPreferences().getInteger("numOfAchs", 67);

        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        // Falls back to the device's current time when connectionDate does not parse.
        try {
            serverTime = dateFormat.parse(app.getConnection().connectionDate);
        } catch(Exception e) {
            serverTime = new Date();
        }


        // Without a saved "dtp" the default equals serverTime, and after() is false for equal
        // dates, so premiumActive starts false. A saved value in another format leaves it false
        // too (it would otherwise make reinitialize return null).
        premiumUntil = app.getAppController().getPreferences().getString("dtp", dateFormat.format(serverTime));
        try {
            premiumActive = dateFormat.parse(premiumUntil).after(serverTime);
        } catch (ParseException e) {
            premiumActive = false;
        }

        lastTourneyTime = -1;
        nextTourneyTime = -1;
        pendingTourneys = null;
        tourStage = app.getAppController().getPreferences().getInteger("tTourStage", -1);
        tourPlayerStatus = app.getAppController().getPreferences().getInteger("tPlayerStatus", 0);
        tourBronze = app.getAppController().getPreferences().getInteger("tBronze", 0);
        tourSilver = app.getAppController().getPreferences().getInteger("tSilver", 0);
        tourGold = app.getAppController().getPreferences().getInteger("tGold", 0);

        userMsgMode = false;
        userStatus = USER_STATUS.NOT_CONFIRMED;
    }

    /**
     * The saved server is the one ReconnectTask and handleAuthorized switch back to.
     */
    void savePreferences() {
        Preferences preferences = Gdx.app.getPreferences("SERVERS");
        preferences.putString("lastServName", serverName);
        preferences.putString("lastHost", host);
        preferences.putInteger("lastPort", port);
        preferences.flush();
    }

    @Override
    public synchronized void closeSelector() {
        // Cancelled first so a deliberate close does not trigger a reconnect.
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        googleAuthToken = null;
        userStatus = USER_STATUS.NOT_CONFIRMED;
        super.closeSelector();
    }

    @Override
    public synchronized boolean connect() {
        // userMsgMode connections close themselves after sending, so they get no watchdog.
        if (!userMsgMode) {
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
                reconnectTimer = null;
            }
            // Armed before the connection starts, so a connect that never completes also ends in
            // ReconnectTask.
            reconnectTimer = new Timer(true);
            reconnectTimer.schedule(new ReconnectTask(), app.getServerList().config.getTimeout());
        }

        app.connectionInProgress = true;
        app.log.info("Try connect to " + app.getServerList().findServerKey(host, port) + " " + host + ":" + port);

        return super.connect();
    }

    @Override
    protected synchronized void dispatchMessage(final String cmd, final JSONObject jObject) {
        // With non-continuous rendering one frame is requested so the message shows up.
        // The table screen (animated) is left untouched.
        if (app.getScreen() != app.tableScreen){
            Gdx.graphics.setContinuousRendering(false);
            Gdx.graphics.requestRendering();
        }

        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }

        // Any incoming message pushes the reconnect back by the full delay.
        reconnectTimer = new Timer(true);
        reconnectTimer.schedule(new ReconnectTask(), app.getServerList().config.getTimeout());


        if (jObject != null) {
            // "gd" and "g" are not logged.
            if (!(cmd.equals("gd") || cmd.equals("g"))) {
                app.log.info("new message recieved: " + cmd + ", params: " + jObject.toString());
            }
        } else {
            app.log.info("new message recieved: " + cmd);
        }

        // Runs on the network thread before handlers are posted, so userId and the saved-game
        // server are set before any "authorized" handler runs.
        if (cmd.equals("authorized")) {
            handleAuthorized(jObject);
        }

        super.dispatchMessage(cmd, jObject);
    }

    @Override
    @SneakyThrows
    protected void onConnected() {
        // Only sends the message code. The sendMessage override closes the connection 500 ms
        // later.
        if (userMsgMode) {
            connecting = true;
            connectionStatus = CONNECTION_STATUS.CONNECTED;
            userStatus = USER_STATUS.NOT_CONFIRMED;
            JSONObject jObject = new JSONObject();
            jObject.put("code", userMsgCode);
            jObject.put("msg", userMsgText);
            sendMessage("send_user_msg_code", jObject);
        } else {

            app.connectionLost = false;
            connecting = true;
            connectionStatus = CONNECTION_STATUS.CONNECTED;
            serverName = app.getServerList().findServerKey(host, port);
            savePreferences();

            // The connected server differs from the requested one, so the user is told and the
            // request is dropped.
            if (!(app.serverToConnect.isEmpty()) && !serverName.equals(app.serverToConnect)) {
                app.log.info("Show error message. Current server " + serverName + ". ServerToConnect " + app.serverToConnect);
                app.showServerAvailable();
                app.serverToConnect = "";
                if (app.pendingAction == 3) app.pendingAction = -1;
            }

            // "c" is one of the two commands allowed while userStatus is NOT_CONFIRMED.
            sendClientInfo();

            if (app.loadingOverlay != null) {
                app.loadingOverlay.hide();
            }

            if (app.getScreen() != app.tableScreen){
                Gdx.graphics.setContinuousRendering(false);
                Gdx.graphics.requestRendering();
            }

            app.connectionInProgress = false;
            serverSwitchPending = false;
            app.refreshAllScreens();
            app.log.info("Connected to " + serverName + " " + host + ":" + port);
        }

        super.onConnected();
    }

    @Override
    protected synchronized void onPing() {
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        reconnectTimer = new Timer(true);
        reconnectTimer.schedule(new ReconnectTask(), app.getServerList().config.getTimeout());

        super.onPing();
    }

    /**
     * Every send is deferred on sendQueue by retryDelay (0 normally, 5000 ms after a connection
     * error). userStatus is checked when the send runs, not when this method is called.
     */
    @Override
    public synchronized void sendMessage(final String cmd, final JSONObject jObject) {
        if (cmd.equals("send_user_msg_code")) {
            super.sendMessage(cmd, jObject);

            // For this command only, the connection closes 500 ms after queuing, with no
            // userStatus check.
            new Timer(true).schedule(new TimerTask() {

                public void run() {
                    closeSelector();
                }
            }, 500);
        } else {
            sendQueue.schedule(new Runnable() {
                public void run() {
                    // NOT_CONFIRMED allows only "c" and "sign", CONFIRMED the listed login and
                    // registration commands (and "play_integrity", which the server may ask for
                    // before a login), and AUTORIZED everything.
                    if (
                            (userStatus.equals(USER_STATUS.NOT_CONFIRMED) && (cmd.equals("c") || cmd.equals("sign")))
                                    ||
                                    (userStatus.equals(USER_STATUS.CONFIRMED) && (cmd.equals("get_captcha") || cmd.equals("durak_google_register") || cmd.equals("auth") || cmd.equals("get_users_by_tokens") || cmd.equals("durak_google_auth") || cmd.equals("remove_deletion") || cmd.equals("play_integrity")))
                                    ||
                                    userStatus.equals(USER_STATUS.AUTORIZED)
                            )
                    {

                        // auth commands carry tokens, keep them out of the log
                        String loggedParams = (cmd.equals("auth") || cmd.equals("durak_google_auth") || cmd.equals("durak_google_register"))
                                ? "<hidden>" : String.valueOf(jObject);
                        app.log.info(userStatus + " send message: " + cmd + ", params: " + loggedParams);
                        GameServerConnector.super.sendMessage(cmd, jObject);
                        retryDelay = 0;
                    } else {
                        // A refused "lookup_stop" still stops the lookup locally: the game list
                        // handlers of the lobby screens are removed (their stopLookup would send
                        // "lookup_stop" again, to be refused again). A refused "join" from the
                        // table returns to the lobby. Any other refused command is dropped
                        // without notice.
                        try {
                            if (cmd.equals("lookup_stop")) {
                                setHandler("gl", null);
                                setHandler("g", null);
                                setHandler("gd", null);
                            } else if (cmd.equals("join") && app.getScreen().equals(app.tableScreen)) {
                                Gdx.app.postRunnable(new Runnable() {
                                    public void run() {
                                        app.setScreen(app.openGamesScreen);
                                    }
                                });
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }, retryDelay, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Fires when nothing arrived within the reconnect delay. Uses the saved server if there is
     * one; otherwise it drops the current server from the list and picks a random one.
     */
    public class ReconnectTask extends TimerTask {
        public void run() {
            Preferences preferences = Gdx.app.getPreferences("SERVERS");
            String host1 = preferences.getString("lastHost", "");
            int port1 = preferences.getInteger("lastPort", -1);
            if (port1 <= 0 || host1.isEmpty()) {
                app.getServerList().checkCacheConfig();
                app.getServerList().removeServer(host, port);
                app.getServerList().chooseRandomServer();
                app.serverToConnect = "";
            } else {
                host = host1;
                port = port1;
            }
            // disconnect also reconnects.
            disconnect();
            // Outside a game the saved server is cleared, so a second failure moves to another
            // server. A stale "inGame" flag is cleared when the game screen is not shown, so the
            // following failure clears the server too.
            if (!app.getAppController().getPreferences().getBoolean("inGame", false)) {
                preferences.putString("lastHost", "");
                preferences.putInteger("lastPort", -1);
                preferences.flush();
            } else {
                if (app.getScreen() != null)
                    if (!app.getScreen().equals(app.tableScreen)) {
                        app.getAppController().getPreferences().putBoolean("inGame", false);
                        app.getAppController().getPreferences().flush();
                    }
            }
        }
    }

    public void authenticate(boolean google) {
        if (google) {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("id_token", googleAuthToken);
                sendMessage("durak_google_auth", jObject);
                // Cleared as soon as sendMessage returns, before the deferred send or any reply.
                app.signInRequested = false;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            JSONObject jObject = new JSONObject();
            try {
                jObject.put("token", authToken);
                sendMessage("auth", jObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    protected void handleAuthorized(JSONObject jObject) {
        authorized = true;
        // Becomes 0 when "id" is missing, because optLong returns 0.
        userId = jObject.optLong("id");

        long game = app.getAppController().getPreferences().getLong("currentGame", -1);
        int position = app.getAppController().getPreferences().getInteger("currentPosition", -1);

        // With a saved game and position, the saved server replaces host and port only if the
        // server list still knows it. This does not reconnect by itself.
        if (game != -1 && position != -1) {
            app.pendingAction = 4;

            if (app.getServerList() != null) {
                Preferences preferences = Gdx.app.getPreferences("SERVERS");

                String host1 = preferences.getString("lastHost", "");
                int port1 = preferences.getInteger("lastPort", -1);

                String server1 = app.getServerList().findServerKey(host1, port1);
                if (!server1.isEmpty()) {
                    host = host1;
                    port = port1;
                    serverName = server1;
                }
            }
        }
    }

    public void clearLastServer() {
        Preferences preferences = Gdx.app.getPreferences("SERVERS");
        // Only switches server when no game is in progress and neither the lobby, search nor table
        // screen is shown.
        if (!app.getAppController().getPreferences().getBoolean("inGame", false)
                && app.getScreen() != null
                && !app.getScreen().equals(app.openGamesScreen)
                && !app.getScreen().equals(app.privateGamesScreen)
                && !app.getScreen().equals(app.tableScreen)) {


            preferences.putString("lastHost", "");
            preferences.putInteger("lastPort", -1);
            preferences.flush();

            app.getServerList().chooseRandomServer();
            disconnect();
        }
    }

    /**
     * Called by ServerManager once a newer server list is loaded. On a first run SplashScreen had
     * no server to connect to; now the requested server (the "server" startup param), else the
     * current host if the list still has it, else a random one is chosen and connected. An open
     * connection, or a connect already under way (the watchdog then takes care of failures), is
     * left alone. It runs on the render thread (the list arrives on the HTTP thread), after
     * SplashScreen.show(), so SplashScreen's own connect is seen and the two never both connect.
     */
    public void refreshGames() {
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if (userMsgMode || isConnected() || app.connectionInProgress) {
                    return;
                }

                ServerManager servers = app.getServerList();
                if (app.serverName == null || app.serverName.isEmpty() || !servers.selectServer(app.serverName)) {
                    if (!hasSavedServer() || servers.findServerKey(host, port).isEmpty()) {
                        servers.chooseRandomServer();
                    }
                }

                // The list held no usable server: SplashScreen's request for a random pick stays on.
                if (hasSavedServer()) {
                    servers.setPickRandomServer(false);
                    connect();
                }
            }
        });
    }

    public void sendClientInfo() {
        // Blocks the calling thread until all queued assets are loaded; from onConnected that is
        // the render thread.
        app.getAssetManager().finishLoading();
        String version = app.getMenuHandler().getAvatarUrl();
        String lang = app.getMenuHandler().getLanguageTag();
        String deviceId = app.getMenuHandler().getSessionId();
        String tz = app.getMenuHandler().getPlayerName();
        int and = app.getMenuHandler().getScore();
        JSONObject jObject = new JSONObject();
        try {
            jObject.put("pl", "android");
            jObject.put("p", 14);
            jObject.put("n", "durak.android");
            jObject.put("v", version);
            jObject.put("l", lang);
            // "d" is left out when no device id is available.
            if (deviceId != null) {
                jObject.put("d", deviceId);
            }

            jObject.put("tz", tz);
            jObject.put("and", and);
            sendMessage("c", jObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void initAppReference() {
        app = (CardGameApp) Gdx.app.getApplicationListener();
    }

    public boolean hasSavedServer() {
        // Reads host and port of app.getConnection(), not of this object. port defaults to -1, so
        // a connection that never set one returns false.
        if (!app.getConnection().host.isEmpty() && app.getConnection().port > -1) {
            return true;
        }
        return false;
    }

}
