/*
 * Fetches a JSON server list over HTTP, picks a game server from it and connects the game's
 * connector to that host and port. The constructor either starts the download or, when the "conf"
 * preference is false, connects straight to the last saved address. The HTTP callbacks parse the
 * reply, compare its hash with the stored one, save a changed config, and then call connection.
 * connection chooses the server, saves its address and, when several servers exist, shows a
 * server-switch button on the current search or create screen. Shared state lives in the fields
 * and in the "SERVERS" preferences.
 */
package com.pelmelin.net;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.TimeUtils;
import com.pelmelin.DurakGame;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class TDownloadConfig implements Net.HttpResponseListener {
    public DurakGame game;
    /**
     * Parsed config from the latest successful response; its "user" object maps server names to
     * objects with host, port and image entries, so connection must not run before a response has
     * been parsed.
     */
    public JSONObject s;
    /**
     * Config of the chosen server; set from stored text in the constructor (null if that text is
     * not valid JSON) and replaced by the entry picked in connection.
     */
    JSONObject lastConf;
    String url;
    /**
     * Name of the config being downloaded; save_json stores the response under this key and
     * records it as "last".
     */
    String newurl;
    String res;
    public Net.HttpRequest httpRequest;
    public Preferences servers;
    /**
     * Name of the chosen server in the config's "user" object; stays empty until a server is
     * matched or picked, and the image load is skipped while it is empty.
     */
    public String sname = "";

    public TDownloadConfig (DurakGame game) {
        this.game = game;
        servers = Gdx.app.getPreferences("SERVERS");
        // The "conf" flag defaults to true, so a fresh install downloads the config; the config
        // name defaults to "servers".
        if (servers.getBoolean("conf", true)) {
            url = servers.getString("last", "servers");
            newurl = url;
            try {
                lastConf = new JSONObject(servers.getString(url));
            } catch (JSONException e) {lastConf = null;}
            String httpMethod = Net.HttpMethods.GET;
            String requestContent = null;
            httpRequest = new Net.HttpRequest(httpMethod);
            // Appending the current time in milliseconds makes each request URL distinct, so a
            // cached copy is not returned.
            String murl = "https://config.example/public/" + url + ".json?" + TimeUtils.millis();
            httpRequest.setUrl(murl);
            httpRequest.setContent(requestContent);
            // The reply arrives asynchronously in handleHttpResponse or failed on this same
            // object.
            Gdx.net.sendHttpRequest(httpRequest, this);
        } else {
            try {
                game.mConnector.mHOST = servers.getString("lastHost");
                game.mConnector.mPORT = servers.getInteger("lastPort");
            } catch (Exception e) {
                game.mConnector.mHOST = "server-a.example";
                game.mConnector.mPORT = 10772;
            }
            game.mConnector.connect();
            game.serverSelector = false;
        }
    }

    /**
     * Downloads another named config through the same callbacks; newurl is set first so a changed
     * response is saved under this name.
     */
    public void download_config (String url) {
        String httpMethod;
        httpMethod = Net.HttpMethods.GET;
        newurl = url;
        String requestContent = null;
        httpRequest = new Net.HttpRequest(httpMethod);
        String murl = "https://config.example/public/" + url + ".json?" + TimeUtils.millis();
        httpRequest.setUrl(murl);
        httpRequest.setContent(requestContent);
        Gdx.net.sendHttpRequest(httpRequest, this);
    }
	@Override
	public void handleHttpResponse(Net.HttpResponse httpResponse) {
        if (httpResponse.getStatus().getStatusCode() == 200) {
            res = httpResponse.getResultAsString();
            // String.hashCode of the body is the change check: an identical body gives the same
            // value as the stored one, so the last server is reused instead of a random pick.
            int hashCode = res.hashCode();
            int oldHashCode = servers.getInteger("hashCode", -1);

            try {
                s = new JSONObject(res);

                // An unchanged config keeps the last used server
                if (hashCode == oldHashCode) {
                    connection(true, game.serverToConnect);
                } else {
                    // The hash is put before save_json so that its flush also persists the new
                    // hash.
                    servers.putInteger("hashCode", hashCode);
                    save_json();
                    connection(false, game.serverToConnect);
                }

            } catch (JSONException e) {
                // An unparsable body is only logged; no connection is made in that case.
                e.printStackTrace();
            }
        } else {
            // Any status other than 200 shows an alert and reconnects to the last saved host and
            // port.
            game.appController.nativeUIelems.show_alert_dialog(game.languageManager.getString(
                    "Game servers are for maintenance"), null, false, false, "");
            game.mConnector.mHOST = servers.getString("lastHost");
            game.mConnector.mPORT = servers.getInteger("lastPort");
            game.mConnector.connect();
            game.serverSelector = false;
        }
	}

	@Override
	public void failed(Throwable t) {
        game.appController.nativeUIelems.show_alert_dialog(game.languageManager.getString(
                "Unable to connect"), null, false, false, "");
        t.printStackTrace();
        game.mConnector.mHOST = servers.getString("lastHost");
        game.mConnector.mPORT = servers.getInteger("lastPort");
        game.mConnector.connect();
        game.serverSelector = false;
	}

	@Override
	public void cancelled() {
	}
	/**
	 * Stores the raw response under the config name and marks that name as last, so the next start
	 * loads and requests it.
	 */
	void save_json () {
        servers.putString(newurl, res);
        servers.putString("last", newurl);
        servers.flush();
    }
    /**
     * Connects to serverToConnect if the config lists it, otherwise to the last saved address
     * (equalLast) or to a random listed server, saving the address whenever it is taken from the
     * config.
     */
    public void connection(boolean equalLast, String serverToConnect) {
        JSONObject user = s.optJSONObject("user");

        if (serverToConnect != null) {
            if (user.has(serverToConnect)) {
                sname = serverToConnect;
                lastConf = user.optJSONObject(serverToConnect);
                game.mConnector.mHOST = lastConf.optString("host");
                game.mConnector.mPORT = lastConf.optInt("port");
                game.mConnector.connect();
                servers.putString("lastHost", game.mConnector.mHOST);
                servers.putInteger("lastPort", game.mConnector.mPORT);
                servers.flush();
            } else {
                // An unknown requested name falls back to the no-request path with the same
                // equalLast value.
                connection(equalLast, null);
            }
        } else {
            if (equalLast) {
                game.mConnector.mHOST = servers.getString("lastHost");
                game.mConnector.mPORT = servers.getInteger("lastPort");
                // Finds the name whose host and port both match the saved address; if none
                // matches, sname keeps its earlier value.
                for (int i = 0; i < user.length(); i++) {
                    if (game.mConnector.mHOST.equals(
                            user.optJSONObject(user.names().optString(i)).optString("host")) &&
                            game.mConnector.mPORT == user.optJSONObject(
                                    user.names().optString(i)).optInt("port")) {
                        sname = user.names().optString(i);
                    }
                }
                game.mConnector.connect();
            } else {
                // Pick a random server from the config
                int n = user.length();
                Random r = new Random();
                // The pick needs at least one entry, as nextInt requires a positive bound; with
                // three names, nextInt(3) returns 0, 1 or 2.
                sname = user.names().optString(r.nextInt(n));
                lastConf = user.optJSONObject(sname);
                game.mConnector.mHOST = lastConf.optString("host");
                game.mConnector.mPORT = lastConf.optInt("port");
                game.mConnector.connect();
                servers.putString("lastHost", game.mConnector.mHOST);
                servers.putInteger("lastPort", game.mConnector.mPORT);
                servers.flush();
            }

        }

        // A switch button is offered only when more than one server is listed; with one,
        // serverSelector is cleared.
        if (s.optJSONObject("user").length() > 1) {
            game.serverSelector = true;
            ServerImageLoading sil = new ServerImageLoading(game);
            if (!sname.equals("")) {
                // The image key is "ru" for the Russian language and "en" for any other.
                if (game.languageManager.getLanguage().equals("ru")) {
                    sil.load_server_image(s.optJSONObject("user").optJSONObject(sname).optJSONObject(
                            "image").optString("ru"));
                } else {
                    sil.load_server_image(s.optJSONObject("user").optJSONObject(sname).optJSONObject(
                            "image").optString("en"));
                }
            }
            // Called from handleHttpResponse on the network thread: the screens' actors are
            // changed on the render thread.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (game.searchGameScreen != null && game.currentScreen != null && game.currentScreen.equals(
                            game.searchGameScreen) && game.searchGameScreen.searchGameStage != null) {
                        game.searchGameScreen.searchGameStage.getRoot().findActor("switchServer").setVisible(true);
                        // Old listeners are cleared first so repeated calls leave one click
                        // handler, which opens a list view built from the whole config s.
                        game.searchGameScreen.searchGameStage.getRoot().findActor("switchServer").clearListeners();
                        game.searchGameScreen.searchGameStage.getRoot().findActor("switchServer").addListener(
                                new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {
                                        game.appController.nativeUIelems.show_list_view(s);
                                    }
                                });
                    }
                    if (game.searchPrivateGameScreen != null && game.currentScreen != null && game.currentScreen.equals(
                            game.searchPrivateGameScreen) && game.searchPrivateGameScreen.searchGameStage != null) {
                        game.searchPrivateGameScreen.searchGameStage.getRoot().findActor("switchServer").setVisible(true);
                        game.searchPrivateGameScreen.searchGameStage.getRoot().findActor("switchServer").clearListeners();
                        game.searchPrivateGameScreen.searchGameStage.getRoot().findActor("switchServer").addListener(
                                new ClickListener() {
                                    @Override
                                    public void clicked(InputEvent event, float x, float y) {
                                        game.appController.nativeUIelems.show_list_view(s);
                                    }
                                });
                    }
                    // Unlike the search screens, the create screen is checked in two steps,
                    // logging the screen and its stage before testing that it is current.
                    if (game.createGameScreen != null && game.currentScreen != null) {
                        Gdx.app.log("GameApp null pointer", game.currentScreen + " " + game.createGameScreen + " "
                        + game.createGameScreen.createGameStage);
                        if (game.currentScreen.equals(game.createGameScreen) &&
                                game.createGameScreen.createGameStage != null) {
                            game.createGameScreen.createGameStage.getRoot().findActor("switchServer").setVisible(true);
                            game.createGameScreen.createGameStage.getRoot().findActor("switchServer").clearListeners();
                            game.createGameScreen.createGameStage.getRoot().findActor("switchServer").addListener(
                                    new ClickListener() {
                                        @Override
                                        public void clicked(InputEvent event, float x, float y) {
                                            game.appController.nativeUIelems.show_list_view(s);
                                        }
                                    });
                        }
                    }
                }
            });
        } else {
            game.serverSelector = false;
        }
    }
}
