// Part of the game server stand-in (see GameServerStandIn): the leaderboards, the hall of fame and one
// tournament. The leaderboards rank the accounts the stand-in holds by their profile values ("score" for
// Rating, "points_win" for Wins) or, for the "s_" commands, by their season values (setSeason; 0 unless
// set); ties go to the older account. The tournament's registration and games come from what the clients
// send (tour_register, tour_create); its phases follow its dates, which start() and the games move on.
// At the start stand-in bots take the bracket's free seats; a person's game is played at a table
// (TableCommands.tour), a game between bots is counted at once (the better rating wins, the first of the
// pair on a tie). Run by itself (playByItself, the start command) it announces the tournament at the first
// login, sends a player who logs in and has not registered to the tournament screen (screen_change "tour"),
// starts at its time, finishes a while after its last game and, a while after that, announces the next one.
// Whenever the tournament waits for a player (a new announcement, their next game ready, and every REMIND_MS
// while that game waits) a logged-in player who is not at a table is sent to the tournament screen.
// Every answer is computed from those; the tournament's texts, rules, price and rewards are the stand-in's
// own.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LeaderboardCommands {
    /** Tournament player states, as the client's TournamentScreen reads "status". */
    static final int NOT_REGISTERED = 1, REGISTERED = 2, PLAYING = 3, LATE = 4, LOST = 5, BRONZE = 6, SILVER = 7,
            GOLD = 8;
    /** "stage" of the third-place game (the final is 0, the semi-finals 1, ...). */
    static final int THIRD_PLACE = -2;
    /** The tournament: 1/2 finals first (start_stage 1), so four players; entry price and rewards in coins. */
    static final int START_STAGE = 1;
    static final long PRICE = 100, GOLD_REWARD = 5000, SILVER_REWARD = 2500, BRONZE_REWARD = 1000;
    /** Games a player must win to win a tournament game ("wins_count"). */
    static final int WINS_COUNT = 1;
    /** Run by itself: how long a player sees the menu before being sent to the tournament, and its length. */
    static final long INVITE_AFTER_MS = 5000, LENGTH_MS = 20 * 60_000L;
    /** Run by itself: the finish comes this long after the last game, so that the players' results show first. */
    static final long RESULTS_MS = 30_000;
    /** How often a player whose game waits is sent to the tournament screen again. */
    static final long REMIND_MS = 20_000;
    /** The tournament dates as the client parses them (the stand-in's clock, see GameServerStandIn.now). */
    static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private final GameServerStandIn server;
    private volatile int pageSize = 10;
    /** Account id -> season values by leaderboard type. */
    private final Map<Long, Map<String, Long>> season = new HashMap<>();

    // ---- the tournament
    private Date entry, start, finish;
    private boolean started, finished;
    private int tourId = 1;
    private long price = PRICE;
    /** Run by itself: the start this long after the announcement (0: only start() starts it). */
    private long startsAfter;
    /** RESULTS_MS and REMIND_MS unless set (setWaits). */
    private long resultsFor = RESULTS_MS, remindAfter = REMIND_MS;
    private boolean announced;
    /** The stand-in bots (accounts) that took free seats, reused by later tournaments; those in this one. */
    private final List<Long> botPool = new ArrayList<>();
    private final Set<Long> bots = new HashSet<>();
    /** Account id -> the table where it waits for its opponent (a person) to come. */
    private final Map<Long, Long> tableOf = new HashMap<>();
    private final Map<Long, Integer> status = new HashMap<>();
    /** Account id -> the stage of the game the player plays next (while PLAYING). */
    private final Map<Long, Integer> stage = new HashMap<>();
    /** Registered players in order of registration; after the start the bracket, by pairs. */
    private final List<Long> registered = new ArrayList<>();
    /** The games of the current round: each a pair of account ids (the second 0 when unopposed). */
    private final List<long[]> games = new ArrayList<>();
    private final List<Long> thirdPlaceGame = new ArrayList<>();
    /** Account id -> the stage of the game the player was sent to (sent again while it waits). */
    private final Map<Long, Integer> called = new HashMap<>();
    /** Account id -> {gold, silver, bronze} medals won. */
    private final Map<Long, int[]> medals = new LinkedHashMap<>();
    private ScheduledExecutorService clock;

    private LeaderboardCommands(GameServerStandIn server) {
        this.server = server;
        Date now = new Date();
        entry = new Date(now.getTime() - 3600_000L);
        start = new Date(now.getTime() + 3600_000L);
        finish = new Date(now.getTime() + 3 * 3600_000L);
    }

    /** Adds the commands to the stand-in; the tournament is open for registration from now on. */
    public static LeaderboardCommands register(GameServerStandIn server) {
        LeaderboardCommands lb = new LeaderboardCommands(server);
        for (String prefix : new String[] {"", "s_"}) {
            boolean seasonal = !prefix.isEmpty();
            server.setHandler(prefix + "lb_get_by_user", (s, p) -> lb.byUser(s, p, seasonal));
            server.setHandler(prefix + "lb_get_top", (s, p) -> lb.page(s, p, seasonal, "top", 1));
            server.setHandler(prefix + "lb_get_by_place_up", (s, p) ->
                    lb.page(s, p, seasonal, "up", p.optLong("place") - lb.pageSize));
            server.setHandler(prefix + "lb_get_by_place_down", (s, p) ->
                    lb.page(s, p, seasonal, "down", p.optLong("place") + 1));
        }
        for (String medal : new String[] {"gold", "silver", "bronze"}) {
            server.setHandler("get_hall_" + medal, (s, p) -> lb.hall(s, medal));
            server.setHandler("tour_get_hall_" + medal, (s, p) -> lb.tourHall(s, medal));
        }
        server.setHandler("tour_register", lb::tourRegister);
        server.setHandler("tour_create", lb::tourCreate);
        server.onLogin((s, p) -> lb.login(s));
        return lb;
    }

    // ---- for tests and the stand-in's own use

    /** Rows per leaderboard answer (10 unless set). */
    public void setPageSize(int rows) {
        pageSize = rows;
    }

    /** The account's season values: its Rating ("score") and its Wins ("points_win"). */
    public synchronized void setSeason(Account account, long score, long pointsWin) {
        Map<String, Long> values = new HashMap<>();
        values.put("score", score);
        values.put("points_win", pointsWin);
        season.put(account.getId(), values);
    }

    /** The entry price in coins (PRICE unless set). */
    public synchronized void setPrice(long coins) {
        price = coins;
    }

    /**
     * The stand-in plays its part of the tournament by itself (the start command): the first login announces
     * it, starting startsAfterMs later; a tournament ended is followed startsAfterMs later by the next.
     */
    public synchronized void playByItself(long startsAfterMs) {
        startsAfter = startsAfterMs;
    }

    /** How long the results show before the finish (run by itself) and how often a waiting game calls its player. */
    public synchronized void setWaits(long resultsMs, long remindMs) {
        resultsFor = resultsMs;
        remindAfter = remindMs;
    }

    /** The account's tournament state (1 ... 8, as the client reads "status"). */
    public synchronized int getTourStatus(Account account) {
        return statusOf(account.getId());
    }

    /** Registers the account as its client's tour_register would (for players without a client here). */
    public synchronized boolean registerForTour(Account account) {
        return enter(account);
    }

    /** Registration closes and the games begin: registered players are paired in order of registration. */
    public synchronized void start() {
        if (started) {
            return;
        }
        started = true;
        Date now = new Date();
        start = new Date(now.getTime() - 1000);
        entry = new Date(Math.min(entry.getTime(), start.getTime() - 1000));
        // the bracket's free seats (four for the 1/2 finals) go to stand-in bots
        for (int i = registered.size(); !registered.isEmpty() && i < 2 << START_STAGE; i++) {
            if (botPool.size() <= bots.size()) {
                botPool.add(server.createAccount(TableCommands.BOT_NAMES[botPool.size() % TableCommands.BOT_NAMES.length]).getId());
            }
            long bot = botPool.get(bots.size());
            bots.add(bot);
            registered.add(bot);
        }
        for (int i = 0; i < registered.size(); i += 2) {
            long first = registered.get(i);
            long second = i + 1 < registered.size() ? registered.get(i + 1) : 0;
            games.add(new long[] {first, second});
        }
        for (long id : registered) {
            status.put(id, PLAYING);
            stage.put(id, START_STAGE);
        }
        if (registered.isEmpty()) {
            finished = true;
            finish = now;
            scheduleNext();
        }
        playBots();
        sendTourToAll();
        callReady();
    }

    // ---- leaderboards

    /** The accounts by the type's value, best first (ties: the older account first). */
    private synchronized List<Account> ranking(String type, boolean seasonal) {
        List<Account> list = new ArrayList<>(server.getAccounts().values());
        Collections.sort(list, (a, b) -> {
            int c = Long.compare(value(b, type, seasonal), value(a, type, seasonal));
            return c != 0 ? c : Long.compare(a.getId(), b.getId());
        });
        return list;
    }

    private synchronized long value(Account account, String type, boolean seasonal) {
        String key = type.equals("points_win") ? "points_win" : "score";
        if (seasonal) {
            Map<String, Long> values = season.get(account.getId());
            return values == null ? 0 : values.get(key);
        }
        String v = account.get(key);
        return v == null ? 0 : Long.parseLong(v);
    }

    /** [s_]lb_get_by_user {type, user_id}: a page of places around the user's own. */
    private void byUser(GameServerStandIn.Session s, JSONObject p, boolean seasonal) throws JSONException {
        String type = p.optString("type", "score");
        List<Account> ranking = ranking(type, seasonal);
        long place = 1;
        for (int i = 0; i < ranking.size(); i++) {
            if (ranking.get(i).getId() == p.optLong("user_id")) {
                place = i + 1;
            }
        }
        long first = Math.max(1, Math.min(place - pageSize / 2, ranking.size() - pageSize + 1));
        s.send("lb", rows(ranking, type, seasonal, "user", first, first + pageSize - 1));
    }

    /** [s_]lb_get_top {type}, lb_get_by_place_up/down {type, place}: the page from that place on. */
    private void page(GameServerStandIn.Session s, JSONObject p, boolean seasonal, String kind, long first)
            throws JSONException {
        String type = p.optString("type", "score");
        long last = first + pageSize - 1;
        if (kind.equals("up")) {
            last = p.optLong("place") - 1;
        }
        s.send("lb", rows(ranking(type, seasonal), type, seasonal, kind, Math.max(1, first), last));
    }

    /** "lb" {type, kind, rows: [{user_id, name, avatar, frame, achieve, score, pw, count, place, dtp}]}. */
    private JSONObject rows(List<Account> ranking, String type, boolean seasonal, String kind, long first, long last)
            throws JSONException {
        JSONArray rows = new JSONArray();
        for (long place = first; place <= last && place <= ranking.size(); place++) {
            Account a = ranking.get((int) place - 1);
            rows.put(user(a, "user_id", value(a, type, seasonal)).put("place", place));
        }
        JSONObject reply = new JSONObject();
        reply.put("type", type);
        reply.put("kind", kind);
        reply.put("rows", rows);
        return reply;
    }

    /** One user as the rows read it; count = the value shown by the trophy, score = the rating. */
    private static JSONObject user(Account a, String idKey, long count) throws JSONException {
        JSONObject row = new JSONObject();
        row.put(idKey, a.getId());
        row.put("name", a.getName());
        row.put("avatar", a.get("avatar") != null ? a.get("avatar") : JSONObject.NULL);
        row.put("frame", "frame_classic");
        row.put("achieve", "no_achive");
        row.put("score", a.getScore());
        row.put("pw", 0);
        row.put("count", count);
        // no premium: it ended when the account was made
        row.put("dtp", a.getCreated());
        return row;
    }

    /**
     * get_hall_{gold|silver|bronze}: "hall" {type, desc {key: {en, ru}}, items {key: [{place, user}]}}, one
     * section per leaderboard (Rating, Wins) with the account at that medal's place. No answer while no
     * account holds that place (the client needs a section).
     */
    private void hall(GameServerStandIn.Session s, String medal) throws JSONException {
        int place = medal.equals("gold") ? 1 : medal.equals("silver") ? 2 : 3;
        JSONObject desc = new JSONObject();
        JSONObject items = new JSONObject();
        String[][] sections = {{"score", "Rating", "Рейтинг"}, {"points_win", "Wins", "Победы"}};
        for (String[] section : sections) {
            List<Account> ranking = ranking(section[0], false);
            if (ranking.size() >= place) {
                Account a = ranking.get(place - 1);
                desc.put(section[0], texts(section[1], section[2]));
                JSONObject item = new JSONObject();
                item.put("place", place);
                item.put("user", user(a, "id", value(a, section[0], false)));
                items.put(section[0], new JSONArray().put(item));
            }
        }
        if (desc.length() > 0) {
            s.send("hall", new JSONObject().put("type", medal).put("desc", desc).put("items", items));
        }
    }

    /**
     * tour_get_hall_{gold|silver|bronze}: "tour_hall" {type, desc, items}, the players who won that medal, most
     * medals first (count). No answer while nobody has.
     */
    private synchronized void tourHall(GameServerStandIn.Session s, String medal) throws JSONException {
        int index = medal.equals("gold") ? 0 : medal.equals("silver") ? 1 : 2;
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, int[]> e : medals.entrySet()) {
            if (e.getValue()[index] > 0) {
                ids.add(e.getKey());
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        Collections.sort(ids, (a, b) -> Integer.compare(medals.get(b)[index], medals.get(a)[index]));
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.size(); i++) {
            Account a = server.findAccount(ids.get(i));
            list.put(new JSONObject().put("place", i + 1).put("user", user(a, "id", medals.get(ids.get(i))[index])));
        }
        JSONObject desc = new JSONObject().put("tour", texts("Stand-in cup", "Кубок стенда"));
        s.send("tour_hall", new JSONObject().put("type", medal).put("desc", desc)
                .put("items", new JSONObject().put("tour", list)));
    }

    private static JSONObject texts(String en, String ru) throws JSONException {
        return new JSONObject().put("en", en).put("ru", ru);
    }

    // ---- the tournament

    private int statusOf(long id) {
        Integer st = status.get(id);
        return st != null ? st : started ? LATE : NOT_REGISTERED;
    }

    private boolean enter(Account account) {
        if (started || statusOf(account.getId()) != NOT_REGISTERED || account.getCoins() < price) {
            return false;
        }
        server.updateUser(account, "coins", String.valueOf(account.getCoins() - price));
        status.put(account.getId(), REGISTERED);
        registered.add(account.getId());
        return true;
    }

    /**
     * "tour_register": before the start, a player not yet registered pays the entry price and is registered;
     * without the coins err {code: no_coins}. The answer is the player's "tour".
     */
    private synchronized void tourRegister(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account account = s.getAccount();
        if (account == null) {
            return;
        }
        if (!enter(account) && !started && statusOf(account.getId()) == NOT_REGISTERED) {
            s.send("err", new JSONObject().put("code", "no_coins"));
        }
        sendTour(s);
    }

    /**
     * "tour_create": a player of the running tournament comes to play the game of their stage. Against a
     * stand-in bot it is played at once at a table with that bot; against a person at one table, which the
     * first to come opens and the other joins; without an opponent it is won. A game counted (counted) moves
     * the tournament on: when every game of the round is counted the winners go on (the semi-finals' losers
     * to the third-place game) until the final gives the medals. Nothing to play: the player's "tour".
     */
    private synchronized void tourCreate(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account account = s.getAccount();
        if (account == null) {
            return;
        }
        long id = account.getId();
        long[] game = started && !finished && statusOf(id) == PLAYING ? gameOf(id) : null;
        if (game == null) {
            sendTour(s);
            return;
        }
        long other = game[0] == id ? game[1] : game[0];
        if (other == 0) {
            counted(id, 0);
            return;
        }
        Long waiting = tableOf.remove(other);
        if (waiting != null && TableCommands.join(server, s, waiting)) {
            return;
        }
        boolean bot = bots.contains(other);
        JSONObject params = new JSONObject().put("bet", 0).put("players", 2).put("deck", 36).put("sw", false)
                .put("ch", false).put("fast", false);
        long table = TableCommands.tour(server, s, params, bot ? server.findAccount(other) : null, stage.get(id),
                WINS_COUNT, this::counted);
        if (!bot) {
            tableOf.put(id, table);
        }
    }

    /** The pair of the player's game not yet counted in the current round (or the third-place game), or null. */
    private long[] gameOf(long id) {
        for (long[] game : stage.get(id) == THIRD_PLACE ? thirdPairs() : games) {
            if (game.length == 2 && (game[0] == id || game[1] == id)) {
                return game;
            }
        }
        return null;
    }

    /** A tournament game was won (TableCommands, or without an opponent): it is counted, the tournament goes on. */
    private synchronized void counted(long winner, long loser) {
        long[] game = finished || statusOf(winner) != PLAYING ? null : gameOf(winner);
        if (game == null) {
            return;
        }
        decide(stage.get(winner) == THIRD_PLACE ? thirdPairs() : games, game, winner, loser);
        playBots();
        sendTourToAll();
        callReady();
    }

    /**
     * The games between stand-in bots (or of a bot without an opponent) are counted at once: the better rating
     * wins, the first of the pair on a tie.
     */
    private void playBots() {
        boolean again = true;
        while (again && !finished) {
            again = false;
            List<long[]> pairs = new ArrayList<>(games);
            pairs.addAll(thirdPairs());
            for (long[] g : pairs) {
                if (g.length == 2 && bots.contains(g[0]) && (g[1] == 0 || bots.contains(g[1]))) {
                    boolean first = g[1] == 0 || server.findAccount(g[0]).getScore() >= server.findAccount(g[1]).getScore();
                    decide(games.contains(g) ? games : pairs, g, first ? g[0] : g[1], first ? g[1] : g[0]);
                    again = true;
                    break;
                }
            }
        }
    }

    /** The third-place game, once both semi-finals' losers are known (or the semi-finals are over). */
    private List<long[]> thirdPairs() {
        List<long[]> pairs = new ArrayList<>();
        boolean semiFinalsOver = true;
        for (long[] g : games) {
            semiFinalsOver &= stage.get(g[0]) != 1;
        }
        if (thirdPlaceGame.size() == 2 || thirdPlaceGame.size() == 1 && semiFinalsOver) {
            pairs.add(new long[] {thirdPlaceGame.get(0), thirdPlaceGame.size() > 1 ? thirdPlaceGame.get(1) : 0});
        }
        return pairs;
    }

    /** Counts one game (its winner and loser) and moves the tournament on when its round is over. */
    private void decide(List<long[]> round, long[] game, long winner, long loser) {
        int st = stage.get(winner);
        if (st == THIRD_PLACE) {
            thirdPlaceGame.clear();
            medal(winner, BRONZE);
            if (loser != 0) {
                status.put(loser, LOST);
            }
        } else if (st == 0) {
            games.clear();
            medal(winner, GOLD);
            if (loser != 0) {
                medal(loser, SILVER);
            }
        } else {
            // this game is counted: the pair is replaced by its winner
            int index = round.indexOf(game);
            round.set(index, new long[] {winner});
            if (loser != 0) {
                if (st == 1) {
                    thirdPlaceGame.add(loser);
                    stage.put(loser, THIRD_PLACE);
                } else {
                    status.put(loser, LOST);
                }
            }
            boolean roundOver = true;
            for (long[] g : games) {
                roundOver &= g.length == 1;
            }
            if (roundOver) {
                List<long[]> next = new ArrayList<>();
                for (int i = 0; i < games.size(); i += 2) {
                    long first = games.get(i)[0];
                    long second = i + 1 < games.size() ? games.get(i + 1)[0] : 0;
                    next.add(new long[] {first, second});
                    stage.put(first, st - 1);
                    if (second != 0) {
                        stage.put(second, st - 1);
                    }
                }
                games.clear();
                games.addAll(next);
            }
        }
        if (games.isEmpty() && thirdPlaceGame.isEmpty()) {
            finished = true;
            finish = new Date(System.currentTimeMillis() + (startsAfter > 0 ? resultsFor : 0));
            scheduleNext();
        }
    }

    /** A medal, its reward in coins and give_tour_reward {place, coins} to the player's connections. */
    private void medal(long id, int state) {
        status.put(id, state);
        int index = GOLD - state;
        String place = new String[] {"gold", "silver", "bronze"}[index];
        long coins = new long[] {GOLD_REWARD, SILVER_REWARD, BRONZE_REWARD}[index];
        medals.computeIfAbsent(id, k -> new int[3])[index]++;
        Account account = server.findAccount(id);
        server.updateUser(account, "coins", String.valueOf(account.getCoins() + coins));
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() == account) {
                try {
                    s.send("give_tour_reward", new JSONObject().put("place", place).put("coins", coins));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private void sendTourToAll() {
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() != null) {
                try {
                    sendTour(s);
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /**
     * "tour" {data, stage, status, gold, silver, bronze} for the session's player, after "server" {time, id}
     * so that the client's clock agrees with the tournament's phase; the clock then ticks once a second.
     */
    synchronized void sendTour(GameServerStandIn.Session s) throws JSONException {
        Account account = s.getAccount();
        if (account == null) {
            return;
        }
        long id = account.getId();
        SimpleDateFormat df = new SimpleDateFormat(DATE_FORMAT);
        JSONObject data = new JSONObject();
        data.put("id", tourId);
        data.put("name", texts("Stand-in cup", "Кубок стенда"));
        data.put("description", texts("Four players, one game a round", "Четыре игрока, одна игра за тур"));
        data.put("rules", texts("Register before the start; each game is played at the table, one win goes on.",
                "Регистрация до начала; каждая игра за столом, одна победа проходит дальше."));
        data.put("params", new JSONObject().put("sw", false).put("ch", false).put("deck", 36).put("fast", false));
        data.put("price", price);
        data.put("reward", new JSONObject().put("gold", GOLD_REWARD).put("silver", SILVER_REWARD)
                .put("bronze", BRONZE_REWARD));
        data.put("start_stage", START_STAGE);
        data.put("wins_count", WINS_COUNT);
        data.put("server_id", server.getServerKey());
        data.put("dta", df.format(entry));
        data.put("dts", df.format(start));
        data.put("dtf", df.format(finish));
        int[] won = medals.containsKey(id) ? medals.get(id) : new int[3];
        JSONObject tour = new JSONObject();
        tour.put("data", data);
        tour.put("stage", stage.containsKey(id) ? stage.get(id) : START_STAGE);
        tour.put("status", statusOf(id));
        tour.put("gold", won[0]);
        tour.put("silver", won[1]);
        tour.put("bronze", won[2]);
        sendTime(s);
        s.send("tour", tour);
        startClock();
    }

    /** After a login: the tournament (run by itself, the first login announces it), and an invitation to it. */
    private synchronized void login(GameServerStandIn.Session s) throws JSONException {
        if (startsAfter > 0 && !announced) {
            announce();
        }
        sendTour(s);
        if (startsAfter > 0) {
            invite(s);
        }
    }

    /** Registration opens now; the start, startsAfter later, is kept (on the clock). */
    private void announce() {
        announced = true;
        Date now = new Date();
        // a second ago: the client's phases compare by the second and strictly
        entry = new Date(now.getTime() - 1000);
        start = new Date(now.getTime() + startsAfter);
        finish = new Date(start.getTime() + LENGTH_MS);
        schedule(this::start, startsAfter);
    }

    /** Run by itself, the next tournament is announced startsAfter after the finish (the medals are kept). */
    private void scheduleNext() {
        if (startsAfter == 0) {
            return;
        }
        schedule(() -> {
            synchronized (this) {
                tourId++;
                started = false;
                finished = false;
                status.clear();
                stage.clear();
                registered.clear();
                games.clear();
                thirdPlaceGame.clear();
                bots.clear();
                tableOf.clear();
                called.clear();
                announce();
                sendTourToAll();
                call(id -> statusOf(id) == NOT_REGISTERED);
            }
        }, finish.getTime() - System.currentTimeMillis() + startsAfter);
    }

    /** INVITE_AFTER_MS later, a player who has not registered yet is sent to the tournament screen. */
    private void invite(GameServerStandIn.Session s) {
        int tour = tourId;
        schedule(() -> {
            synchronized (this) {
                if (tour == tourId && !started && s.isOpen() && statusOf(s.getAccount().getId()) == NOT_REGISTERED) {
                    screenChange(s);
                }
            }
        }, INVITE_AFTER_MS);
    }

    /**
     * Each person whose next game is ready is sent to the tournament screen (where Play opens it), and again every
     * remindAfter while that game waits for them.
     */
    private void callReady() {
        for (long id : registered) {
            if (!bots.contains(id) && waits(id) && !stage.get(id).equals(called.put(id, stage.get(id)))) {
                remind(id, tourId, stage.get(id), 0);
            }
        }
    }

    private boolean waits(long id) {
        return started && !finished && statusOf(id) == PLAYING && gameOf(id) != null;
    }

    private void remind(long id, int tour, int st, long delayMs) {
        schedule(() -> {
            synchronized (this) {
                if (tour == tourId && waits(id) && stage.get(id) == st) {
                    call(other -> other == id);
                    remind(id, tour, st, remindAfter);
                }
            }
        }, delayMs);
    }

    /** screen_change "tour" to the logged-in connections not at a table whose player the tournament waits for. */
    private void call(java.util.function.LongPredicate waitsFor) {
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() != null && waitsFor.test(s.getAccount().getId()) && TableCommands.tableOf(server, s) == null) {
                screenChange(s);
            }
        }
    }

    private static void screenChange(GameServerStandIn.Session s) {
        try {
            s.send("screen_change", new JSONObject().put("screen", "tour"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void schedule(Runnable task, long delayMs) {
        startClock();
        if (!clock.isShutdown()) {
            clock.schedule(task, delayMs, TimeUnit.MILLISECONDS);
        }
    }

    private void sendTime(GameServerStandIn.Session s) throws JSONException {
        s.send("server", new JSONObject().put("time", new SimpleDateFormat(GameServerStandIn.TIME_FORMAT)
                .format(new Date())).put("id", s.getServerKey()));
    }

    /** "server" {time, id} once a second to every logged-in connection (the countdowns run on it). */
    private void startClock() {
        if (clock != null) {
            return;
        }
        clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "standin-tour-clock");
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(() -> {
            if (!server.isRunning()) {
                clock.shutdown();
                return;
            }
            for (GameServerStandIn.Session s : server.getSessions()) {
                if (s.getAccount() != null) {
                    try {
                        sendTime(s);
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }, 1, 1, TimeUnit.SECONDS);
    }
}
