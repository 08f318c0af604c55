/*
 * Fetches the client config from several mirrors at once, applies only a strictly newer
 * shuffle_android version, caches the raw text in the SERVERS preferences and rebuilds a
 * ClientConfig from it. loadServers restores the cached copy and then calls checkCacheConfig,
 * which sends one request per mirror and counts them in pendingRequests. Each reply runs
 * requestServers' listener, which calls parseServers, or retryIfNeeded on failure. serverMap holds
 * the servers open to the weighted pick in chooseRandomServer, minus those that removeServer moved
 * to removedServers. getStaticUrl separately probes the config's static list and keeps the first
 * base URL that answers.
 */
package app.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.utils.TimeUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.pelmelin.CardGameApp;

public class ServerManager {

  public String name = "durak";
  public String log = "cardstudio";
  /**
   * parseServers replaces this object whole; until then it is a default ClientConfig.
   */
  public ClientConfig config;

  /**
   * Preferences key under which saveServers keeps the raw config text that loadFromPrefs parses on
   * the next start.
   */
  final String              serversKey = "servers";
  CardGameApp game;
  JSONObject                cachedJson;
  Preferences prefs;
  /**
   * When true, a config reply older than the applied one makes requestServers pick a new random
   * server and disconnect.
   */
  boolean                   pickRandomServer;
  String[] serverUrls = { "https://static.cardstudio.example/durak/servers.json", "https://static-mirror.cardstudio.example/durak/servers.json", "https://bucket.cardstudio.example/public/servers.json",  "https://storage.cardstudio.example/durak/servers.json" };
  /**
   * Wall-clock millis of the last reply whose version was not older; 0 makes the first check see a
   * very large gap.
   */
  long                      lastCheckTime = 0;
  /**
   * Config requests in flight, changed under this object's lock; a new round starts only when it
   * is back to zero.
   */
  int                       pendingRequests = 0;
  /**
   * Version of the applied config; a reply without shuffle_android reads as -1, so it never counts
   * as newer.
   */
  long                      shuffleVersion = -1;
  /**
   * Games-section version from the last parsed config, -1 before any is parsed.
   */
  long                      gamesShuffle = -1;
  /**
   * Servers open to chooseRandomServer, in config order; rebuilt by parseServers.
   */
  LinkedHashMap<String, ServerEntry> serverMap = new LinkedHashMap<String, ServerEntry>();
  /**
   * Servers taken out by removeServer; they stay out across config reloads until clearServers.
   */
  LinkedHashMap<String, ServerEntry> removedServers = new LinkedHashMap<String, ServerEntry>();

  String                              staticUrl = "";
  long                                lastStaticTime = 0;
  int                                 pendingStaticRequests = 0;
  /**
   * Keeps later 2xx replies in a probe round from overwriting the first one.
   */
  boolean                             staticUrlSet = false;
  /**
   * Set by any 2xx config reply in the current round; retryIfNeeded does nothing once it is set.
   */
  boolean                             gotResponse = false;

  public ServerManager() {
    game = (CardGameApp)Gdx.app.getApplicationListener();
    prefs = Gdx.app.getPreferences("SERVERS");
    config = new ClientConfig();
  }

  public void checkCacheConfig() {
    game.log.info("Check cacheConfig");
    long time = System.currentTimeMillis();
    float timeSecs = (time - lastCheckTime)/1000f;
    // A round starts only when more than config.startTime seconds have passed and nothing is in
    // flight; with startTime 300 and the last accepted reply 120 s ago, the call does nothing.
    if(timeSecs > config.startTime && pendingRequests == 0) {
      gotResponse = false;
      // a "configUrl" saved in the SERVERS preferences replaces the built-in mirrors, so a test or
      // staging setup can hand the app its own servers.json
      String configUrl = prefs.getString("configUrl", "");
      for (String serverUrl : configUrl.isEmpty() ? serverUrls : new String[] { configUrl }) {
        synchronized (this) {
          // The count rises before each send, so an early reply from the first mirror cannot bring
          // it to zero while later mirrors are still unsent.
          pendingRequests++;
        }
        requestServers(serverUrl);
      }
    }
  }
  
  void requestServers(final String url) {
    HttpRequest request = new HttpRequest(Net.HttpMethods.GET);
		// The current millis as a query string keeps HTTP caches from returning an earlier copy.
		request.setUrl(url + "?" + TimeUtils.millis());
		request.setContent(null);
    request.setTimeOut(10000);

		Gdx.net.sendHttpRequest(request, new HttpResponseListener() {
			public void handleHttpResponse(HttpResponse httpResponse) {
				synchronized (ServerManager.this) {
					--pendingRequests;
				}
				int statusCode = httpResponse.getStatus().getStatusCode();
        game.log.info(url+" "+statusCode);
				if ((statusCode >= 200) && (statusCode < 300)) {
          // Set before parsing, so a 2xx reply ends retries for the round even if its body turns
          // out bad.
          gotResponse = true;
					String res = httpResponse.getResultAsString();
					try {
						JSONObject json = new JSONObject(res);
            long newShuffleVersion = json.optLong("shuffle_android", -1);
            game.log.info("New shuffle = "+newShuffleVersion+", old shuffle = "+shuffleVersion);
            // With version 5 applied, a reply of 5 only restarts the cache timer, 6 is applied,
            // and 4 takes the else branch.
            if(newShuffleVersion >= shuffleVersion) {
              lastCheckTime = System.currentTimeMillis();
              if(newShuffleVersion > shuffleVersion) {
                game.log.info(url+" New shuffle = "+newShuffleVersion+", old shuffle = "+shuffleVersion);
                try {
                  parseServers(json);
                } catch(RuntimeException e) {
                  throw new JSONException("bad config: " + e.getMessage());
                }
                // The version and saved text change only after parsing succeeded, so a bad config
                // keeps the previous version and cache.
                shuffleVersion = newShuffleVersion;
                saveServers(res);
                loadFromPrefs();
                game.getConnection().refreshGames();
              }
            } else {
              // A mirror served an older version than the applied one; with random picking on, the
              // client switches server and drops its connection.
              if(pickRandomServer) {
                chooseRandomServer();
                game.getConnection().disconnect();
              }
            }
					} catch(JSONException e) {
            // Tracks the raw body and URL of a reply that could not be parsed or applied, then
            // retries if needed.
            LinkedHashMap<String,String> errorMap = new LinkedHashMap<String,String>();
            errorMap.put("status", "failed to create json");
            errorMap.put("by url", url);
            errorMap.put("res", res);
            game.getMenuHandler().trackEvent("FAILED_TO_LOAD_FILE", errorMap);
            game.log.info("failed to create json "+res+" "+e.getMessage());
            retryIfNeeded();
          }
				} else {
          LinkedHashMap<String,String> errorMap = new LinkedHashMap<String,String>();
          errorMap.put("status code", "not 200: "+statusCode);
          errorMap.put("by url", url);
          game.getMenuHandler().trackEvent("FAILED_TO_LOAD_FILE", errorMap);
          game.log.info("status code "+statusCode);
          retryIfNeeded();
        }
			}

			public void failed(Throwable t) {
				synchronized (ServerManager.this) {
					--pendingRequests;
				}
				retryIfNeeded();
			}
      
      public void cancelled() {
        synchronized (ServerManager.this) {
          --pendingRequests;
        }
      }
		});
  }

  /**
   * Probes one static base URL with the client locale appended; only the first 2xx reply of a
   * round sets staticUrl.
   */
  void requestStaticUrl(final String url) {
    HttpRequest request = new HttpRequest(Net.HttpMethods.GET);
		request.setUrl(url+config.getLocale());
		request.setContent(null);
    request.setTimeOut(10000);

		Gdx.net.sendHttpRequest(request, new HttpResponseListener() {
			public void handleHttpResponse(HttpResponse httpResponse) {
				--pendingStaticRequests;
        int statusCode = httpResponse.getStatus().getStatusCode();
        game.log.info(url+" "+statusCode);
        if ((statusCode >= 200) && (statusCode < 300)) {
          // the first static server that answers wins
          if(!staticUrlSet) {
            staticUrlSet = true;
            staticUrl = url;
            game.log.info("static url setted " + url);
          }
        } else {
          LinkedHashMap<String, String> errorMap = new LinkedHashMap<String, String>();
          errorMap.put("status code", "not 200: " + statusCode);
          errorMap.put("by url", url);
          game.getMenuHandler().trackEvent("FAILED_TO_LOAD_FILE", errorMap);
          game.log.info("status code " + statusCode);
        }
			}

			public void failed(Throwable t) {
				--pendingStaticRequests;
			}

      public void cancelled() {
        --pendingStaticRequests;
      }
		});
  }

  /**
   * Returns the selected server's image string for the current language, or empty when no key is
   * selected or the key is not in the config.
   */
  public String getServerName() {
    String selectedServerKey = game.getConnection().serverName;
    if(!selectedServerKey.isEmpty() && config.servers.containsKey(selectedServerKey)) {
      return config.servers.get(selectedServerKey).getImage(game.getTexts().getLanguageCode());
    }
    return "";
  }
  
  /**
   * Searches only the servers still open to random picking by host and port; null when none match.
   */
  ServerEntry findServer(String host, int port) {
    Iterator<String> it = serverMap.keySet().iterator();
    while(it.hasNext()) {
      String key = it.next();
      if (serverMap.get(key).host.equals(host) && serverMap.get(key).port == port) {
        return serverMap.get(key);
      }
    }
    return null;
  }

  /**
   * Searches every configured server, removed ones included, and returns its key or an empty
   * string; host must not be null.
   */
  public String findServerKey(String host, int port) {
    Iterator<String> it = config.servers.keySet().iterator();
    while (it.hasNext()) {
      String key = it.next();
      if (host.equals(config.servers.get(key).host) && port == config.servers.get(key).port) {
        return key;
      }
    }
    return "";
  }

  public int getAppCount() {
    if(config.getServers() == null) return 0;
    return config.getServers().size();
  }

  public String getStaticUrl() {
    long time = System.currentTimeMillis();
    float timeSecs = (time - lastStaticTime) / 1000f;
    // A new probe round starts when no base is known yet, or when more than config.getEndTime()
    // seconds have passed with no probe in flight. The current value, possibly empty, is returned
    // at once, because the replies arrive later.
    if (staticUrl.isEmpty() || (timeSecs > config.getEndTime() && pendingStaticRequests == 0)) {
      staticUrlSet = false;
      for (int i=0; i<config.getNotifications().length(); ++i) {
        // One probe per entry of the config's static array.
        requestStaticUrl(config.getNotifications().optString(i));
        pendingStaticRequests++;
      }
    }
    return staticUrl;
  }

  /**
   * Throws JSONException when the stored text is not a JSON object; loadServers checks that the
   * key exists before calling.
   */
  void loadFromPrefs() throws JSONException {
    cachedJson = new JSONObject(prefs.getString(serversKey));
    shuffleVersion = cachedJson.optLong("shuffle_android", -1);
    parseServers(cachedJson);
  }

  /**
   * Rebuilds serverMap and config from one parsed config; the user, help, tos, news and share
   * sections are read without null checks, so a missing one throws.
   */
  void parseServers(final JSONObject json) {
    LinkedHashMap<String,ServerEntry> beforeUpdateServersMap = new LinkedHashMap<>();
    LinkedHashMap<Integer,AppEntry> games = new LinkedHashMap<>();
    LinkedHashMap<String,String> helpMsg = new LinkedHashMap<>();
    LinkedHashMap<String,String> termsMsg = new LinkedHashMap<>();
    LinkedHashMap<String,String> newsMsg = new LinkedHashMap<>();
    LinkedHashMap<String,String> shareMsg = new LinkedHashMap<>();
    LinkedHashMap<String,String> tourMsg = new LinkedHashMap<>();

    JSONObject userJson = json.optJSONObject("user");
    JSONArray userNames = userJson.names();
    // Cleared and then trimmed of removed servers, so a server dropped from the config also leaves
    // the pick.
    serverMap.clear();
    // Each user key becomes one ServerEntry; its languages come from the name object's keys, and
    // an image missing for a language is stored as an empty string.
    for (int i = 0; i < userJson.length(); ++i) {
      String key = userNames.optString(i);
      JSONObject user = userJson.optJSONObject(key);
      JSONObject nameJson = user.optJSONObject("name");
      JSONObject imageJson = user.optJSONObject("image");
      JSONArray namesArray = nameJson.names();
      LinkedHashMap<String,String> names = new LinkedHashMap<String,String>();
      LinkedHashMap<String,String> images = new LinkedHashMap<String,String>();
      for (int j = 0; j < namesArray.length(); ++j) {
        String lang = namesArray.optString(j);
        names.put(lang, nameJson.optString(lang));
        images.put(lang, imageJson.optString(lang));
      }
      String host = user.optString("host");
      // A missing port reads as 0, not the -1 that ServerEntry maps to its default, and a missing
      // weight reads as NaN.
      int port = user.optInt("port");
      float weight = (float)(user.optDouble("weight"));
      ServerEntry entry = new ServerEntry(names, images, host, port, weight, key);
      // The unfiltered map goes into config.servers, so removed servers stay selectable by key.
      beforeUpdateServersMap.put(key, entry);
      serverMap.put(key, entry);
    }
    removeDisabledServers();
    boolean betRegime = false;
    try {
      if (json.has("games")) {
        JSONObject gamesJson = json.optJSONObject("games");
        if (gamesJson.has("status_android"))
          betRegime = gamesJson.optBoolean("status_android");
        try {
          gamesShuffle = gamesJson.optInt("shuffle_android");
          JSONObject appsJson = gamesJson.optJSONObject("apps");
          JSONArray appsNames = appsJson.names();
          if(appsNames != null) {
            for (int i = 0; i < appsJson.length(); ++i) {
              JSONObject appJson = appsJson.optJSONObject(appsNames.optString(i));
              JSONObject nameJson = appJson.optJSONObject("name");
              JSONArray langNames = nameJson.names();
              LinkedHashMap<String,String> gameNames = new LinkedHashMap<>();
              for (int j = 0; j < langNames.length(); ++j) {
                String lang = langNames.optString(j);
                gameNames.put(lang, nameJson.optString(lang));
              }
              String nameOfApplication = "";
              if (appJson.optJSONObject("app").has("android"))
                nameOfApplication = appJson.optJSONObject("app").optString("android");
              AppEntry gameEntry = new AppEntry(
                  appJson.optInt("sort"),
                  nameOfApplication,
                  gameNames,
                  appJson.optJSONObject("icon").optString("android"));
              // Keyed by sort, so two apps with the same sort keep only the later one.
              games.put(gameEntry.getSort(), gameEntry);
            }
          }
        } catch (Exception e) { }
      }
    } catch(Exception e) { }
    // a malformed games section keeps whatever was parsed before the error

    JSONObject helpJson = json.optJSONObject("help").optJSONObject("android");
    JSONArray langNames = helpJson.names();
    for(int i = 0; i < langNames.length(); ++i)
      helpMsg.put(langNames.optString(i), helpJson.optString(langNames.optString(i)));

    JSONObject termsJson = json.optJSONObject("tos").optJSONObject("android");
    langNames = termsJson.names();
    for(int i = 0; i < langNames.length(); ++i)
      termsMsg.put(langNames.optString(i), termsJson.optString(langNames.optString(i)));

    JSONObject newsJson = json.optJSONObject("news").optJSONObject("android");
    langNames = newsJson.names();
    for(int i = 0; i < langNames.length(); ++i)
      newsMsg.put(langNames.optString(i), newsJson.optString(langNames.optString(i)));

    JSONObject shareJson = json.optJSONObject("share").optJSONObject("android");
    langNames = shareJson.names();
    for(int i = 0; i < langNames.length(); ++i)
      shareMsg.put(langNames.optString(i), shareJson.optString(langNames.optString(i)));

    // the tour page is optional: without it the config falls back to its built-in page
    if (json.has("tour")) {
      JSONObject tourJson = json.optJSONObject("tour").optJSONObject("android");
      langNames = tourJson.names();
      // names() returns null for an empty object, hence the check.
      for(int i = 0; langNames != null && i < langNames.length(); ++i)
        tourMsg.put(langNames.optString(i), tourJson.optString(langNames.optString(i)));
    }

    int avatarSize = 0;
    if(json.has("avatar_size")) avatarSize = json.optInt("avatar_size");
    int chatImgSize = 0;
    if (json.has("chat_img_size")) chatImgSize = json.optInt("chat_img_size");

    int androidShuffle = json.optInt("shuffle_android");
    int reconnectInterval = json.optInt("reconnect_interval");
    long cacheConfigTime = json.optLong("cache_config");
    long cacheStaticTime = json.optLong("cache_static");
    String staticTest = json.optString("static_test");
    JSONArray staticArray = json.optJSONArray("static");

    config = new ClientConfig(beforeUpdateServersMap, games, betRegime, helpMsg, termsMsg,
        newsMsg, shareMsg, tourMsg, avatarSize, androidShuffle, chatImgSize, reconnectInterval,
        cacheConfigTime, cacheStaticTime, staticTest, staticArray);

    if(json.has("achieves_count")) {
      game.getConnection().totalAchievements = json.optInt("achieves_count");
      game.getAppController().getPreferences().putInteger("numOfAchs", game.getConnection().totalAchievements);
      game.getAppController().getPreferences().flush();

      // the main menu is the screen that shows the achievement count; a reply comes on the
      // network thread, so the label is changed on the render thread
      Gdx.app.postRunnable(new Runnable() {
        public void run() {
          if(game.getScreen() == game.mainMenuScreen && game.mainMenuScreen != null) {
            game.mainMenuScreen.achievementsLabel.setText(game.getConnection().userAchievementCount+"/"+game.getConnection().totalAchievements);
            game.mainMenuScreen.achievementsLabel.setVisible(true);
          }
        }
      });
    }
  }

  /**
   * Retries only while the app is in the foreground, no request of the round is pending, none got
   * a 2xx status and the client is not connected.
   */
  void retryIfNeeded() {
    if(!game.isBackground && pendingRequests == 0 && !gotResponse && !game.getConnection().isConnected()) {
      checkCacheConfig();
    }
  }

  /**
   * Moves a matching active server into removedServers so the next random pick skips it; an
   * unknown host and port change nothing.
   */
  public void removeServer(String host, int port) {
    ServerEntry server = findServer(host, port);
    if(server != null) {
      removedServers.put(server.key, server);
      serverMap.remove(server.key);
    }
  }

  /**
   * Gives the servers dropped by removeServer another chance: those the config still lists go
   * back into the random pick.
   */
  public void clearServers() {
    for(String key : removedServers.keySet()) {
      // Restores the current config entry rather than the removed object, so its host and port
      // follow the latest config.
      if(config.servers.containsKey(key)) serverMap.put(key, config.servers.get(key));
    }
    removedServers.clear();
  }

  /**
   * Runs after parseServers refills serverMap, keeping removed servers out across config updates.
   */
  void removeDisabledServers() {
    for(String key : removedServers.keySet()) {
      if(serverMap.containsKey(key)) serverMap.remove(key);
    }
  }
  
  void saveServers(String text) {
    prefs.putString(serversKey, text);
    prefs.flush();
  }

  public void chooseRandomServer() {
    int size = serverMap.size();
    game.log.info("Servers size = "+size);
    if(size > 0) {
      int i = 0, j = 0;
      Set<String> keys = serverMap.keySet();
      // cumulative weights, normalized to 0..1, for a weighted random pick
      float[] weightArr = new float[size];
      float weightSum = 0;
      for (String key : keys) {
        weightSum += serverMap.get(key).weight;
        weightArr[i++] = weightSum;
      }
      // All-zero weights skip the division and leave every bound at 0, so the first server is
      // picked.
      if (weightSum != 0.0f) {
        for (i = 0; i < size; ++i) {
          weightArr[i] /= weightSum;
        }
      }
      Random rnd = new Random();
      float random = rnd.nextFloat();
      if (random > weightArr[0]) {
        for (int index = 1; index < size; ++index) {
          if (random > weightArr[index - 1] && random <= weightArr[index]) {
            j = index;
          }
        }
      }
      int k = 0;
      // Walks to the j-th key and reads host and port from config.servers, which holds every key
      // of serverMap.
      for (String key : serverMap.keySet()) {
        if (k == j) {
          game.getConnection().host = config.servers.get(key).host;
          game.getConnection().port = config.servers.get(key).port;
          game.getConnection().serverName = key;
          game.log.info("Host: " + game.getConnection().host + " port: " + game.getConnection().port + " " + key);
        }
        k++;
      }
    }
  }

  /**
   * Selects by key among all configured servers, removed or not; false leaves the connection
   * untouched.
   */
  public boolean selectServer(String serverKey) {
    if(config.servers.containsKey(serverKey)) {
      game.getConnection().host = config.servers.get(serverKey).host;
      game.getConnection().port = config.servers.get(serverKey).port;
      game.getConnection().serverName = serverKey;
      return true;
    }
    return false;
  }

  public void loadServers() {
    if(prefs.contains(serversKey)) {
      try {
        loadFromPrefs();
      } catch(JSONException e) {
        cachedJson = null;
      }
    }
    checkCacheConfig();
  }

  public String getLastHost() { return prefs.getString("lastHost", ""); }

  public int getLastPort() { return prefs.getInteger("lastPort", -1); }
  
  public long getGamesShuffle() { return gamesShuffle; }

  public void setPickRandomServer(boolean bool) {
    this.pickRandomServer = bool;
  }
}
