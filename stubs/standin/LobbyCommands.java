// Part of the game server stand-in (see GameServerStandIn): the lobby. It answers the lobby screens
// (app.table.OpenGamesScreen, PrivateGamesScreen, com.pelmelin.durak.screens.CreateGameScreen): "gb" with
// the allowed bets, "lookup_start" with the list of the tables that match the filters sent ("gl"), then
// keeps that connection told of every change ("g" a table added or changed, "gd" a table gone or full)
// until "lookup_stop"; "create" and "join" check what the lobby checks (credits, table found, seats free,
// the password of a private table) and seat the player through the table stand-in (TableCommands), which
// holds the tables and sends the table's own messages. "free" offers free credits to a player whose credits
// can't cover the lowest bet (at login and after a loss).
package standin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LobbyCommands {
    /**
     * The bets a table may have, ascending ("bets" {v}: the client takes the first and last as its limits).
     * The lowest is what a new account has (GameServerStandIn.START_POINTS), so a new player can play.
     */
    static final long[] BETS = {10, 25, 50, 100, 250, 500, 1000, 2500, 5000, 10000};
    /**
     * The free credits a player whose credits can't cover the lowest bet may take, and every how many seconds: the
     * offer ("free") and the credits shop's free package (ProfileCommands) both pay them.
     */
    static final long FREE_CREDITS = 500, FREE_INTERVAL = 4 * 3600;

    private final GameServerStandIn server;
    /** The connections that look up tables, with the filters of their last "lookup_start". */
    private final Map<GameServerStandIn.Session, JSONObject> lookups = new ConcurrentHashMap<>();

    private LobbyCommands(GameServerStandIn server) {
        this.server = server;
    }

    /** Adds the lobby's commands to the stand-in; the instance is the one tableChanged finds. */
    public static LobbyCommands register(GameServerStandIn server) {
        LobbyCommands lobby = new LobbyCommands(server);
        server.setHandler("gb", (s, p) -> lobby.bets(s));
        server.setHandler("lookup_start", lobby::lookupStart);
        server.setHandler("lookup_stop", (s, p) -> lobby.lookups.remove(s));
        server.setHandler("create", lobby::create);
        server.setHandler("join", lobby::join);
        server.onLogin((s, p) -> offerFree(s));
        return lobby;
    }

    /**
     * A table changed outside the lobby's commands (a seat taken or freed, the game started or over):
     * every connection looking up tables is told ("g" while it matches its filters, else "gd").
     */
    public static void tableChanged(GameServerStandIn server, long gameId) {
        server.getLobby().notifyLookups(gameId);
    }

    /** "gb": bets {v: the allowed bets, ascending}. */
    private void bets(GameServerStandIn.Session s) throws JSONException {
        JSONArray values = new JSONArray();
        for (long bet : BETS) {
            values.put(bet);
        }
        JSONObject reply = new JSONObject();
        reply.put("v", values);
        s.send("bets", reply);
    }

    /**
     * "lookup_start" {status "open", pr [private?], and for open games players, deck, betMin, betMax, sw,
     * nb, ch, fast, dr}: gl {g: [the tables that match]}; from now on this connection gets g/gd.
     */
    private void lookupStart(GameServerStandIn.Session s, JSONObject filters) throws JSONException {
        lookups.put(s, filters);
        JSONArray games = new JSONArray();
        for (TableCommands.Table table : TableCommands.tables(server)) {
            if (matches(table, filters)) {
                games.put(entry(table));
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("g", games);
        s.send("gl", reply);
    }

    /**
     * "create" {bet, players, deck, sw, nb, ch, fast, password?, dr?}: a bet above the player's credits
     * is refused (err not_enough_points); otherwise the table stand-in makes the table and seats the
     * player, and the lookers are told.
     */
    private void create(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account account = s.getAccount();
        if (account == null) {
            return;
        }
        if (p.optLong("bet") > account.getPoints()) {
            error(s, "not_enough_points");
            return;
        }
        long id = TableCommands.create(server, s, p);
        notifyLookups(id);
    }

    /**
     * "join" {id, password?}: an unknown table (game_not_found), a full one (game_full), a private one
     * with another password (password_mismatch) or a bet above the player's credits (not_enough_points)
     * is refused with "err"; otherwise the table stand-in seats the player and the lookers are told.
     */
    private void join(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        if (s.getAccount() == null) {
            return;
        }
        TableCommands.Table table = find(p.optLong("id"));
        if (table == null) {
            error(s, "game_not_found");
        } else if (table.getBet() > s.getAccount().getPoints()) {
            error(s, "not_enough_points");
        } else if (table.getSeated() >= table.getPlayers()) {
            error(s, "game_full");
        } else if (table.getPassword() != null && !table.getPassword().equals(p.optString("password", null))) {
            error(s, "password_mismatch");
        } else if (!TableCommands.join(server, s, table.getId())) {
            error(s, "game_full");
        } else {
            notifyLookups(table.getId());
        }
    }

    private void notifyLookups(long gameId) {
        TableCommands.Table table = find(gameId);
        for (Map.Entry<GameServerStandIn.Session, JSONObject> lookup : lookups.entrySet()) {
            GameServerStandIn.Session s = lookup.getKey();
            if (!s.isOpen()) {
                lookups.remove(s);
                continue;
            }
            try {
                if (table != null && matches(table, lookup.getValue())) {
                    s.send("g", entry(table));
                } else {
                    JSONObject gone = new JSONObject();
                    gone.put("id", gameId);
                    s.send("gd", gone);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private TableCommands.Table find(long id) {
        for (TableCommands.Table table : TableCommands.tables(server)) {
            if (table.getId() == id) {
                return table;
            }
        }
        return null;
    }

    /**
     * Whether the table passes the lookup's filters. Each filter the client sent is the list of the values
     * it takes (pr, players, deck, sw, nb, ch, fast, dr; a table without draw counts as dr false) or the
     * bet range betMin..betMax; a filter not sent takes all. "open" takes tables with a free seat.
     */
    static boolean matches(TableCommands.Table table, JSONObject filters) {
        return (!"open".equals(filters.optString("status")) || table.getSeated() < table.getPlayers())
                && takes(filters, "pr", table.getPassword() != null)
                && takes(filters, "players", table.getPlayers())
                && takes(filters, "deck", table.getDeck())
                && takes(filters, "sw", table.isSw())
                && takes(filters, "nb", table.isNb())
                && takes(filters, "ch", table.isCh())
                && takes(filters, "fast", table.isFast())
                && takes(filters, "dr", table.isDr())
                && (!filters.has("betMin") || table.getBet() >= filters.optLong("betMin"))
                && (!filters.has("betMax") || table.getBet() <= filters.optLong("betMax"));
    }

    private static boolean takes(JSONObject filters, String key, Object value) {
        JSONArray values = filters.optJSONArray(key);
        if (values == null) {
            return true;
        }
        for (int i = 0; i < values.length(); i++) {
            Object v = values.opt(i);
            if (v.equals(value) || (v instanceof Number && value instanceof Number
                    && ((Number) v).longValue() == ((Number) value).longValue())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One table as the lobby rows read it (app.betting.PlayerRow): id, name (its creator's), bet, deck,
     * p (seats), cp (players seated), pc (crowned players: the stand-in has no premium), sw, nb, ch,
     * fast, dr, pr (private).
     */
    private static JSONObject entry(TableCommands.Table table) throws JSONException {
        JSONObject game = new JSONObject();
        game.put("id", table.getId());
        game.put("name", table.getName());
        game.put("bet", table.getBet());
        game.put("deck", table.getDeck());
        game.put("p", table.getPlayers());
        game.put("cp", table.getSeated());
        game.put("pc", 0);
        game.put("sw", table.isSw());
        game.put("nb", table.isNb());
        game.put("ch", table.isCh());
        game.put("fast", table.isFast());
        game.put("dr", table.isDr());
        game.put("pr", table.getPassword() != null);
        return game;
    }

    /**
     * "free" {count, tl}: the free credits on offer (Create offers them for a bet over the credits), sent when
     * the player's credits can't cover the lowest bet: at login and after a loss (TableCommands).
     */
    static void offerFree(GameServerStandIn.Session s) {
        Account account = s.getAccount();
        if (account != null && account.getPoints() < BETS[0]) {
            try {
                s.send("free", new JSONObject().put("count", FREE_CREDITS).put("tl", FREE_INTERVAL));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    static void error(GameServerStandIn.Session s, String code) throws JSONException {
        JSONObject err = new JSONObject();
        err.put("code", code);
        s.send("err", err);
    }
}
