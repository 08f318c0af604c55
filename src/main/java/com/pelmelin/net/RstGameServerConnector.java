/*
 * Keeps the game's JSON command connection to the server alive and authorized, extending
 * JsonIpServerConnector through its connect, send, message and close hooks. On connect it sends a
 * client handshake and, when a token is stored, an auth command, and an authorized reply can
 * rejoin a saved game. Each incoming message or empty keepalive restarts three one-shot timers: A
 * queues a newline keepalive, B shows a slow-connection notice, and C closes the connection and
 * reconnects two seconds later. A lazily created shared instance is reached through getConnector
 * and getDefault.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.pelmelin.DurakGame;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RstGameServerConnector extends JsonIpServerConnector {
	public static String TAG = "PELMELIN";
	
	DurakGame game;
	
	public static int SEND_ALIVE_COUNT_MAX 		= 10;
	public static int SEND_ALIVE_COUNT_LOST 	= 4;
	public static int SEND_ALIVE_SECONDS 	= 10;

	public String userToken;
	public String userName;
	public String userAvatar;
	public long userCoins;
	public long userPoints;
	public long userID;
	public boolean isGcmRegistred;
	public String gcmRegId;
		
	//Timers
	protected Timer aliveTimerA;
	protected Timer aliveTimerB;
	protected Timer aliveTimerC;
	
	/**
	 * Counter that sends push up and incoming messages pull back toward SEND_ALIVE_COUNT_LOST.
	 * onConnected sets it to 2, or to 0 once auth is sent.
	 */
	protected int countNoDataTimers;
	/**
	 * Delays in milliseconds for timers A, B and C. restoreDefaults reads them from settings, with
	 * defaults of 5000, 10000 and 40000.
	 */
	public int lagA;
	public int lagB;
	public int lagC;
	
	/**
	 * -1 and null mean nothing is cached, and restoreDefaults resets them to these values.
	 */
	public long cacheBetMin;
	public long cacheBetMax;
	public JSONArray cacheBets;
	public JSONArray cachePointsprice;
	public JSONArray cachFriendsList;
	
	//Данные сервера при регистрации пользователя
	public String verifyCode;
	public String userrId;
	
	//данные игрока по результатам игры
	public long userWinPoints;
	public long userWinCount;
	public long userScore;
	public boolean isNewMsg;
	public long userFriendsCount;
	
	public void setGame(DurakGame game) {
		this.game = game;
	}

	protected static RstGameServerConnector defaultConnector;

	/**
	 * Creates the shared instance on the first call without reading any settings; getDefault loads
	 * them.
	 */
	public static RstGameServerConnector getConnector() {
		if (defaultConnector == null)
			defaultConnector = new RstGameServerConnector();

		return defaultConnector;
	}

	/**
	 * setGame must have been called first, because every value is read through game. The token
	 * read has its own try, so if it fails userToken stays null and the rest is still loaded.
	 */
	public void restoreDefaults() throws Exception {
		lagA = game.appController.settings.getInteger("lagA", 5000);
		lagB = game.appController.settings.getInteger("lagB", 10000);
		lagC = game.appController.settings.getInteger("lagC", 40000);

		userToken = null;
		try {
			userToken = game.appController.userData.get_user_token();
		} catch (Exception e) {
			e.printStackTrace();
		}
		userName = game.appController.settings.getString("name", game.languageManager.getString("Your name"));
		userPoints = game.appController.settings.getLong("points", 0);
		userCoins=game.appController.settings.getLong("coins", 0);
		isGcmRegistred=game.appController.settings.getBoolean("isGcmRegistred",false);
		
		cacheBetMin=-1;
		cacheBetMax=-1;
		cacheBets=null;
	}

	/**
	 * Returns null instead of throwing when restoring fails, and clears the shared instance so the
	 * next getConnector builds a fresh one. If getConnector has not run yet, the
	 * NullPointerException is caught the same way and null is returned.
	 */
	public static RstGameServerConnector getDefault() {
		RstGameServerConnector res = null;
		try {
			defaultConnector.restoreDefaults();
			res = defaultConnector;

		} catch (Exception e) {
			defaultConnector = null;
			e.printStackTrace();
		}
		return res;
	}

	protected boolean isConnected;

	@Override
	public boolean connect() {
		return super.connect();
	}

	@Override
	protected void onConnected() {
		// The handshake always goes first, and auth follows only when the token is non-empty.
		connection();

		// Set after connection(), so the increment sendCommand may have just made is discarded.
		// authorization's increment is likewise overwritten by the 0 below, so the value ends at 2
		// or 0.
		countNoDataTimers = 2;
		if (userToken != null && !userToken.equals("")) {
			authorization();
			countNoDataTimers = 0;
		}

		isConnected = true;
		// Hides the connection or slow-connection notice that onDisconnected or timer B may have
		// shown.
		game.netGroup.setVisible(false);

		super.onConnected();
	}
	
	/**
	 * Cleared when a keepalive is queued and set again when an empty message is processed.
	 */
	boolean isSentingMessage = true;

	/**
	 * Runs on timer A's thread and writes straight into mMessageQueue without going through
	 * sendCommand, so the send counters are not touched. The keepalive payload is a bare newline
	 * encoded with mCharSet.
	 */
	protected void iAmAlive() {
		String msg = "\n";
		mMessageQueue.add(ByteBuffer.wrap(msg.getBytes(mCharSet)));
		isSentingMessage = false;
	}

	
	public void connection() {
		// Fixed handshake values; only version, language and time zone come from the device
		// parameters.
		String platform = "android";
		int protocol = 1;
		String name = "durak.android";
		String version = game.appController.deviceParams.get_app_version();
		String lang = game.appController.deviceParams.get_device_language();
		String tz = game.appController.deviceParams.get_device_time_zone();

		JSONObject params = new JSONObject();
		try {
			params.put("platform", platform);
			params.put("protocol", protocol);
			params.put("name", name);
			params.put("version", version);
			params.put("lang", lang);
			params.put("tz", tz);

			sendCommand("client", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void authorization() {
		JSONObject params = new JSONObject();
		try {
			params.put("token", userToken);

			sendCommand("auth", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void registration() {
		JSONObject params = new JSONObject();
		try {
			// The name is taken from game.mConnector, not from this instance's userName; the two
			// match only when game.mConnector is this connector.
			params.put("name", game.mConnector.userName);

			sendCommand("register", params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public synchronized void sendCommand(String cmd, JSONObject value) {
		// msgFromLastTimer only grows in this class, so after the first received or empty message
		// each command adds SEND_ALIVE_COUNT_LOST (4). upload_avatar adds 5 more: for example 4
		// becomes 13.
		if (msgFromLastTimer > 0) {
			countNoDataTimers += SEND_ALIVE_COUNT_LOST;
		}
		if(cmd.equals("upload_avatar")){
			countNoDataTimers+=5;
		}
		super.sendCommand(cmd, value);
	}

	protected int msgFromLastTimer;

	@Override
	protected void processEmptyMessage() {
		game.netGroup.setVisible(false);

		// The old timers are cancelled before they are replaced, because otherwise their pending
		// tasks, including C's close and reconnect, would still fire.
		if (aliveTimerA != null) {
			aliveTimerA.cancel();
		}
		aliveTimerA = null;
		if (aliveTimerB != null) {
			aliveTimerB.cancel();
		}
		aliveTimerB = null;
		if (aliveTimerC != null) {
			aliveTimerC.cancel();
		}
		aliveTimerC = null;

		// Each java.util.Timer runs its own background thread, and the cancels above end the
		// previous ones.
		aliveTimerA = new Timer();
		aliveTimerA.schedule(new AliveTaskA(), lagA);
			
		aliveTimerB = new Timer();
		aliveTimerB.schedule(new AliveTaskB(), lagB);
		
		aliveTimerC = new Timer();
		aliveTimerC.schedule(new AliveTaskC(), lagC);
		
		isSentingMessage = true;
		msgFromLastTimer++;
		countNoDataTimers = SEND_ALIVE_COUNT_LOST;
		super.processEmptyMessage();
	}

	@Override
	protected synchronized void notifyMessage(String cmd, JSONObject params) {
		game.netGroup.setVisible(false);
		
		if (aliveTimerA != null) {
			aliveTimerA.cancel();
		}
		aliveTimerA = null;
		if (aliveTimerB != null) {
			aliveTimerB.cancel();
		}
		aliveTimerB = null;
		if (aliveTimerC != null) {
			aliveTimerC.cancel();
		}
		aliveTimerC = null;

		aliveTimerA = new Timer();
		aliveTimerA.schedule(new AliveTaskA(), lagA);
		

		aliveTimerB = new Timer();
		aliveTimerB.schedule(new AliveTaskB(), lagB);
		
		aliveTimerC = new Timer();
		aliveTimerC.schedule(new AliveTaskC(), lagC);
		
		msgFromLastTimer++;
		// With LOST = 4, a value above 8 drops by 3, a value from 5 to 8 drops by 1, and a value
		// of 4 or less is set to 4. Traced from 13: 10, 7, 6, 5, 4, then it stays at 4.
		if (countNoDataTimers > SEND_ALIVE_COUNT_LOST * 2){
			countNoDataTimers -= SEND_ALIVE_COUNT_LOST - 1;
		}else if (countNoDataTimers > SEND_ALIVE_COUNT_LOST){
			countNoDataTimers--;
		}else{
			countNoDataTimers = SEND_ALIVE_COUNT_LOST;
		}
		// Authorization is handled here before the listeners registered in the superclass are
		// notified.
		if(cmd.equals("authorized")){ 
			authorized(params);
		}
		super.notifyMessage(cmd, params);
	}
	
	protected boolean isAuthorized;
	
	/**
	 * Обработчик авторизации клиента на сервере
	 * 
	 * @param obj: json параметры
	 */ 
	protected void authorized(JSONObject obj) {
		// Only the flag changes unless settings hold both a saved game id and a seat (currentGame
		// and currentPosition not -1) and the game screen is not already current.
		isAuthorized = true;
		
		long gId = game.appController.settings.getLong("currentGame",-1);
		int gPos = game.appController.settings.getInteger("currentPosition", -1);
		
		if(gId!=-1 && gPos!=-1){
			JSONObject params = new JSONObject(); 
			try{
				params.put("id", gId);
				params.put("p",  gPos);
			} catch (JSONException e){
				e.printStackTrace();
			}
			
			// The old game is ended through its game_over listener and the stage is reset and
			// recreated. Only then is rejoin sent and the screen switched.
			if (!game.currentScreen.equals(game.gameScreen)){
				game.gameScreen.onGameOverListener.onCommand("game_over", null);
				if (game.gameScreen.gameStage.getRoot().findActor("betImage")!=null) game.gameScreen.gameStage.getRoot().findActor("betImage").setVisible(false);
				if (game.gameScreen.gameStage.getRoot().findActor("betLabel")!=null) game.gameScreen.gameStage.getRoot().findActor("betLabel").setVisible(false);
				game.gameScreen.on_game_destroy();
				game.gameScreen.reset_game_stage(0);
				game.gameScreen.on_game_create();
				game.gameScreen.delayAnim=-1;
				game.mConnector.sendCommand("rejoin", params);
				game.setScreen(game.gameScreen);	
			}
		}
	}
	
	public boolean isAuthorized() {
		return isAuthorized;
	}

	
	@Override
	public void close() {
		if (aliveTimerA != null) {
			aliveTimerA.cancel();
		}
		aliveTimerA = null;
		if (aliveTimerB != null) {
			aliveTimerB.cancel();
		}
		aliveTimerB = null;
		if (aliveTimerC != null) {
			aliveTimerC.cancel();
		}
		aliveTimerC= null;
		super.close();
	}
	
	@Override
	protected void onDisconnected() {
		// Timer A keeps running. B is dropped and C is replaced by a single C at half of lagC,
		// which is 20000 ms with the default 40000, so a reconnect comes sooner.
		isAuthorized=false;
		Label nm=(Label) game.netGroup.findActor("netInfo");
		nm.setText(game.languageManager.getString("Connection to the server..."));
		game.prb.show_progress_bar(1000, false);
		game.netGroup.setVisible(true);
		if (aliveTimerB != null) {
			aliveTimerB.cancel();
		}
		aliveTimerB = null;
		if (aliveTimerC != null) {
			aliveTimerC.cancel();
		}
		aliveTimerC= null;
		
		aliveTimerC = new Timer();
		aliveTimerC.schedule(new AliveTaskC(), (long) (0.5f*lagC));
		
		super.onDisconnected();
	}

	/**
	 * Cancels the timers only; unlike close it does not call the superclass.
	 */
	public void onClose() {
		if (aliveTimerA != null)
			aliveTimerA.cancel();
		aliveTimerA = null;
		if (aliveTimerB != null)
			aliveTimerB.cancel();
		aliveTimerB = null;
		if (aliveTimerC != null)
			aliveTimerC.cancel();
		aliveTimerC = null;
	}

	/**
	 * TimerTask run() executes on the Timer's own thread, not on the render thread.
	 */
	protected class AliveTaskA extends TimerTask {

		@Override
		public void run() {
			iAmAlive();		
		}
	}
	
	protected class AliveTaskB extends TimerTask {

		@Override
		public void run() {
			// The label and group are changed on the render thread, because this task runs on the
			// timer thread.
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Label nm=(Label) game.netGroup.findActor("netInfo");
					nm.setText(game.languageManager.getString("Slow connection"));
					game.prb.show_progress_bar(1000, false);
					game.netGroup.setVisible(true);
				}
			});
		}
	}
	
	protected class AliveTaskC extends TimerTask {

		@Override
		public void run() {
			// close() also cancels this task's own Timer. The reconnect is then scheduled on
			// libGDX's Timer two seconds later, where the notice is shown and connect runs.
			close();
			com.badlogic.gdx.utils.Timer.schedule(new com.badlogic.gdx.utils.Timer.Task() {
				
				@Override
				public void run() {
					Label nm=(Label) game.netGroup.findActor("netInfo");
					nm.setText(game.languageManager.getString("Connection to the server..."));
					game.prb.show_progress_bar(1000, false);
					game.netGroup.setVisible(true);
					connect();						
				}
			}, 2f);
		}
	}
}
