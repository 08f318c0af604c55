// Part of the game server stand-in (see GameServerStandIn): its HTTP side on loopback. It serves the
// servers.json that app.net.ServerManager reads (the stand-in's own game port as the one server), the pages
// and images that file points at, and the avatars players uploaded. Every address in it is this server's.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class StandInHttp {
    /** The languages servers.json names texts and pages in (the client falls back to "en"). */
    private static final String[] LANGS = {"en", "ru"};
    private static final String[] PAGES = {"help", "tos", "news", "share", "tour"};

    private final GameServerStandIn server;
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** The shuffle_android of the stand-in made last in this JVM. */
    private static final AtomicLong LAST_SHUFFLE = new AtomicLong();
    /**
     * servers.json "shuffle_android": the time in seconds, and above that of any stand-in made before in this
     * JVM, so the client always takes this servers.json as newer than the one it has cached (Instant, not
     * System.currentTimeMillis, which reads the paused clock under Robolectric).
     */
    private final long shuffle = LAST_SHUFFLE.updateAndGet(last -> Math.max(last + 1, Instant.now().getEpochSecond()));
    private final byte[] logo = Png.solid(140, 88, 0x3070B0);
    /** servers.json "games": app id, English and Russian name of each; their icons in these colours. */
    static final String[][] GAMES = {{"com.example.solitaire", "Solitaire", "Пасьянс"}, {"com.example.chess", "Chess", "Шахматы"}};
    private static final int[] GAME_COLOURS = {0xC03030, 0x30A050};
    private HttpServer http;
    private int port;

    StandInHttp(GameServerStandIn server) {
        this.server = server;
    }

    void start(InetAddress address, int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(address, port), 0);
        http.createContext("/", this::handle);
        http.start();
        this.port = http.getAddress().getPort();
    }

    void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
    }

    int getPort() {
        return port;
    }

    /** The address the account's uploaded avatar is served at. */
    String avatarUrl(Account account, int version) {
        return base() + "/avatars/" + account.getId() + "/" + version + ".jpg";
    }

    String base() {
        return "http://" + server.getHost() + ":" + getPort();
    }

    List<String> getRequests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** servers.json as ServerManager.parseServers reads it: this stand-in, and the servers added with addServer. */
    JSONObject serversJson() throws JSONException {
        String base = base();
        JSONObject names = new JSONObject();
        JSONObject images = new JSONObject();
        for (String lang : LANGS) {
            names.put(lang, "Stand-in");
            images.put(lang, base + "/static/server.png");
        }
        JSONObject entry = new JSONObject();
        entry.put("name", names);
        entry.put("image", images);
        entry.put("host", server.getHost());
        entry.put("port", server.getPort());
        entry.put("weight", 1);
        JSONObject user = new JSONObject();
        user.put(server.getServerKey(), entry);
        // the servers added with addServer: the same, on their own port
        for (java.util.Map.Entry<String, Integer> other : server.getOtherServers().entrySet()) {
            JSONObject otherNames = new JSONObject();
            for (String lang : LANGS) {
                otherNames.put(lang, "Stand-in " + other.getKey());
            }
            JSONObject otherEntry = new JSONObject(entry.toString());
            otherEntry.put("name", otherNames);
            otherEntry.put("port", other.getValue());
            user.put(other.getKey(), otherEntry);
        }

        JSONObject json = new JSONObject();
        json.put("shuffle_android", shuffle);
        json.put("user", user);
        JSONObject games = new JSONObject();
        games.put("status_android", false);
        games.put("shuffle_android", 1);
        // two other games of the maker (More games), listed in the file out of their sort order
        JSONObject apps = new JSONObject();
        for (int i = 0; i < GAMES.length; i++) {
            JSONObject app = new JSONObject();
            app.put("sort", GAMES.length - i);
            app.put("name", new JSONObject().put("en", GAMES[i][1]).put("ru", GAMES[i][2]));
            app.put("app", new JSONObject().put("android", GAMES[i][0]));
            app.put("icon", new JSONObject().put("android", base + "/static/games/" + i + ".png"));
            apps.put("game" + i, app);
        }
        games.put("apps", apps);
        json.put("games", games);
        for (String page : PAGES) {
            JSONObject urls = new JSONObject();
            for (String lang : LANGS) {
                urls.put(lang, base + "/pages/" + lang + "/" + page + ".html");
            }
            json.put(page, new JSONObject().put("android", urls));
        }
        json.put("reconnect_interval", server.getReconnectInterval());
        json.put("avatar_size", 200);
        json.put("chat_img_size", 1024);
        json.put("cache_config", 60);
        json.put("cache_static", 60);
        json.put("static_test", "test.txt");
        json.put("static", new JSONArray().put(base + "/static/"));
        json.put("achieves_count", GameServerStandIn.ACHIEVES_COUNT);
        return json;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        try {
            if (path.equals("/servers.json")) {
                reply(exchange, 200, "application/json", serversJson().toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/static/server.png")) {
                reply(exchange, 200, "image/png", logo);
            } else if (path.matches("/static/games/\\d\\.png") && path.charAt(14) - '0' < GAMES.length) {
                reply(exchange, 200, "image/png", Png.solid(64, 64, GAME_COLOURS[path.charAt(14) - '0']));
            } else if (path.equals("/static/test.txt")) {
                reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/pages/") && path.endsWith(".html")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5);
                String page = "<html><body><h1>" + name + "</h1><p>Game server stand-in.</p></body></html>";
                reply(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/avatars/")) {
                // /avatars/<id>/<version>.jpg: the version changes the address with each upload
                byte[] image = null;
                try {
                    String id = path.substring(9, Math.max(9, path.indexOf('/', 9)));
                    Account account = server.findAccount(Long.parseLong(id));
                    image = account != null ? account.getAvatar() : null;
                } catch (NumberFormatException ignored) {
                }
                if (image != null) {
                    // the client uploads JPEG (StartActivity.encodeAvatarBase64)
                    boolean jpeg = image.length > 1 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8;
                    reply(exchange, 200, jpeg ? "image/jpeg" : "image/png", image);
                } else {
                    reply(exchange, 404, "text/plain", new byte[0]);
                }
            } else {
                reply(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body.length > 0) {
                out.write(body);
            }
        }
    }
}
