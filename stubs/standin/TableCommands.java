// Part of the game server stand-in (see GameServerStandIn): the card table. It holds each table (its options,
// the seats and who sits there, a shuffled deck of the chosen size, each seat's hand, the trump, the cards on
// the table, whose turn it is) and sends the table messages with the keys TableScreen's handlers read:
// "game", "cp", "p" (seat filled/emptied), "btn_ready_on", "ready_on", "game_start", "hand", "order", "turn",
// "mode", the echoes "t"/"f"/"s"/"b" of a move to the other seats, the refusals "rt"/"rf"/"rs"/"rb",
// "end_turn", "win" (a first win reaches the achievement FIRST_WIN), "game_over", "game_reset", "smile", "surrender",
// "p_off"/"p_on" (a seated player's connection closed / back by "rejoin") and "game_status" (to the rejoined),
// "chs" (a cheat caught: "cht"/"chb" of the cheat variant), "table" (the cards on the table, asked for by "get_table").
// Before the game a seat swap: "player_swap" -> "player_swap_request" to the person asked, "player_pos" to the movers.
// Seats without a person are played by simple stand-in bots (lowest card that does; take when nothing beats).
// It checks only what a job needs to run: a beat with a card that does not beat it is refused, an attack
// card must match a rank on the table, a transfer only while nothing is beaten and the rank matches.
// At a table with sharpers ("ch") a throw-in of another rank and a beat that does not beat are let through as
// cheats, which a tap on that card ("cht"/"chb") catches; bots cheat where they cannot beat and catch a cheat
// they see on the table when they move.
// Lobby (LobbyCommands) calls create/join/tables; "quick_game" is answered here (a table filled with bots).
// A tournament game (LeaderboardCommands calls tour) is a two-seat table without a bet: "game" also has
// tour_is_tg, t_tour_stage and t_wins_count; once both seats are taken it starts without Ready
// ("tour_game_start", "tour_start_timer"); each game ends with "tour_score" (games won by seat) instead of
// "win", the match with "tour_win" {w: winner seat, l: loser seat} and "tour_game_stop", and its winner is
// handed back to the tournament.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TableCommands {
    /** Status codes of "mode" as TableScreen's statusListener reads them. */
    static final int M_THROW = 0, M_ATTACK = 1, M_WAIT = 2, M_DONE = 4, M_TOOK = 7, M_BEATEN = 8, M_DEFEND = 9;
    static final String SUITS = "♠♣♦♥";
    static final String[] RANKS = {"2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K", "A"};
    /** How many uses of each paid feature a player gets at a table. */
    static final int FEATURES = 3;
    static final String[] BOT_NAMES = {"Bot Anna", "Bot Boris", "Bot Vera", "Bot Gleb", "Bot Dina"};
    /** The achievement a player reaches with a first won game (its icon: achieves_and_assets/first_win/icon.png). */
    static final String FIRST_WIN = "first_win";

    private static final Map<GameServerStandIn, TableCommands> INSTANCES = new WeakHashMap<>();
    /** Bots' moves and the pauses between a round's steps run here (one daemon thread for every stand-in). */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-table");
        t.setDaemon(true);
        return t;
    });

    private final GameServerStandIn server;
    private final Map<Long, Table> tables = new ConcurrentSkipListMap<>();
    private final AtomicLong lastId = new AtomicLong(7000);
    private final AtomicLong lastBotId = new AtomicLong(900000);
    /** How long a bot thinks before its move (ms). */
    private volatile long botDelay = 400;
    /** The order of the next deal's deck (tests: a round with known hands), null: shuffled. */
    private volatile List<String> nextDeck;
    /** After how long bots take the free seats of a public table a person created (ms; 0: never, as in tests). */
    private volatile long botsJoinAfter;

    /** Takes the result of a tournament match: the winner's and the loser's user ids. */
    public interface TourResult {
        void decided(long winner, long loser);
    }

    /** One seat: a person (session) or a bot. */
    public static final class Seat {
        GameServerStandIn.Session session;
        final long userId;
        final String name;
        final List<String> hand = new ArrayList<>();
        boolean ready;
        /** Paid features left: card return, show discard, highlight ("features" cr/dis/hl). */
        int cr = FEATURES, dis = FEATURES, hl = FEATURES;
        /** The card this seat laid last in the current turn (null: none to take back), and whether it beat. */
        String last;
        boolean lastBeat;
        /** A cheat of this seat was caught in the current turn (a bot then plays it straight). */
        boolean caught;

        Seat(GameServerStandIn.Session session, long userId, String name) {
            this.session = session;
            this.userId = userId;
            this.name = name;
        }

        public boolean isBot() {
            return session == null;
        }

        public String getName() {
            return name;
        }

        public List<String> getHand() {
            synchronized (this) {
                return new ArrayList<>(hand);
            }
        }
    }

    /** One table. */
    public static final class Table {
        final long id;
        final long bet;
        final int players;
        final int deckSize;
        final boolean sw, nb, ch, fast, dr;
        String password;
        final String name;
        final Seat[] seats;
        final List<String> deck = new ArrayList<>();
        /** Attack card -> the card that beat it ("" while unbeaten), in the order they were laid. */
        final LinkedHashMap<String, String> table = new LinkedHashMap<>();
        String trump = "";
        /** The cards end_turn sent to the discard pile, in order ("show_discard"). */
        final List<String> discardPile = new ArrayList<>();
        /** The cheats on the table (a sharpers' table): card -> the seat that laid it. */
        final Map<String, Integer> cheats = new LinkedHashMap<>();
        int attacker, defender;
        boolean started, taking;
        int discarded;
        final int[] modes;
        /** The seat each seat asked to swap with ("player_swap_request" sent), -1: none. */
        final int[] asks;
        /** A tournament game: where its result goes (null: none), its stage, the wins needed, games won by seat. */
        TourResult tourResult;
        int tourStage, tourWins;
        final int[] tourScore = new int[2];

        Table(long id, JSONObject p, String name) {
            this.id = id;
            this.bet = p.optLong("bet", 100);
            this.players = Math.max(2, Math.min(6, p.optInt("players", 2)));
            int d = p.optInt("deck", 36);
            this.deckSize = d == 24 || d == 52 ? d : 36;
            this.sw = p.optBoolean("sw");
            this.nb = p.optBoolean("nb");
            this.ch = p.optBoolean("ch");
            this.fast = p.optBoolean("fast");
            this.dr = p.optBoolean("dr");
            this.password = p.has("password") ? p.optString("password") : null;
            this.name = name;
            this.seats = new Seat[players];
            this.modes = new int[players];
            this.asks = new int[players];
            Arrays.fill(asks, -1);
        }

        public long getId() { return id; }
        public String getName() { return name; }
        public long getBet() { return bet; }
        public int getPlayers() { return players; }
        public int getDeck() { return deckSize; }
        public boolean isSw() { return sw; }
        public boolean isNb() { return nb; }
        public boolean isCh() { return ch; }
        public boolean isFast() { return fast; }
        public boolean isDr() { return dr; }
        public String getPassword() { return password; }
        public synchronized boolean isStarted() { return started; }
        public synchronized int getSeated() {
            int n = 0;
            for (Seat s : seats) if (s != null) n++;
            return n;
        }
        public synchronized String getTrump() { return trump; }
        public synchronized int getDeckLeft() { return deck.size(); }
        public synchronized Seat getSeat(int i) { return seats[i]; }
        public synchronized Map<String, String> getTableCards() { return new LinkedHashMap<>(table); }
        /** The cheats on the table: card -> the seat that laid it. */
        public synchronized Map<String, Integer> getCheats() { return new LinkedHashMap<>(cheats); }
        public synchronized int getAttacker() { return attacker; }
        public synchronized int getDefender() { return defender; }
        public synchronized int getDiscarded() { return discarded; }
        /** The seat's status as last sent in "mode" (M_WAIT for everyone while a turn is being closed). */
        public synchronized int getMode(int seat) { return modes[seat]; }

        int seatOf(GameServerStandIn.Session s) {
            for (int i = 0; i < players; i++) if (seats[i] != null && seats[i].session == s) return i;
            return -1;
        }
    }

    private TableCommands(GameServerStandIn server) {
        this.server = server;
    }

    public static TableCommands register(GameServerStandIn server) {
        TableCommands c = new TableCommands(server);
        synchronized (INSTANCES) {
            INSTANCES.put(server, c);
        }
        server.setHandler("quick_game", c::quickGame);
        server.setHandler("ready", (s, p) -> c.onTable(s, (t, seat) -> c.ready(t, seat)));
        server.setHandler("t", (s, p) -> c.onTable(s, (t, seat) -> c.attack(t, seat, "t", p.optString("c"))));
        server.setHandler("f", (s, p) -> c.onTable(s, (t, seat) -> c.attack(t, seat, "f", p.optString("c"))));
        server.setHandler("s", (s, p) -> c.onTable(s, (t, seat) -> c.transfer(t, seat, p.optString("c"))));
        server.setHandler("b", (s, p) -> c.onTable(s, (t, seat) -> c.beat(t, seat, p.optString("c"), p.optString("b"))));
        server.setHandler("take", (s, p) -> c.onTable(s, c::take));
        server.setHandler("done", (s, p) -> c.onTable(s, c::done));
        server.setHandler("pass", (s, p) -> c.onTable(s, c::done));
        server.setHandler("confirm", (s, p) -> c.onTable(s, c::done));
        server.setHandler("surrender", (s, p) -> c.onTable(s, c::surrender));
        server.setHandler("leave", (s, p) -> c.onTable(s, c::leave));
        server.setHandler("smile", (s, p) -> c.onTable(s, (t, seat) -> c.smile(t, seat, p.optInt("id"))));
        server.setHandler("game_publish", (s, p) -> c.onTable(s, c::publish));
        server.setHandler("invite_to_game", (s, p) -> c.onTable(s, (t, seat) -> c.invite(t, seat, p.optLong("user_id"))));
        server.setHandler("highlight", (s, p) -> c.onTable(s, c::highlight));
        server.setHandler("show_discard", (s, p) -> c.onTable(s, c::showDiscard));
        server.setHandler("card_return", (s, p) -> c.onTable(s, c::cardReturn));
        server.setHandler("rejoin", c::rejoin);
        server.setHandler("get_table", (s, p) -> c.onTable(s, c::sendTable));
        server.onClose(c::dropped);
        server.setHandler("cht", (s, p) -> c.onTable(s, (t, seat) -> c.accuse(t, seat, p.optString("c"), "")));
        server.setHandler("chb", (s, p) -> c.onTable(s, (t, seat) -> c.accuse(t, seat, p.optString("c"), p.optString("b"))));
        server.setHandler("player_swap", (s, p) -> c.onTable(s, (t, seat) -> c.swap(t, seat, p.optInt("id"))));
        return c;
    }

    public static TableCommands of(GameServerStandIn server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    // ---- what the lobby (LobbyCommands) and tests call ----

    /** A new table from the "create" params; the session sits at seat 0 and gets the table messages. */
    public static long create(GameServerStandIn server, GameServerStandIn.Session session, JSONObject params) throws JSONException {
        TableCommands c = of(server);
        Table t = c.newTable(params, session.getAccount() == null ? "" : session.getAccount().getName());
        c.sit(t, session);
        if (c.botsJoinAfter > 0 && t.password == null) {
            TIMER.schedule(() -> {
                if (c.tables.containsKey(t.id)) c.fill(t);
            }, c.botsJoinAfter, TimeUnit.MILLISECONDS);
        }
        return t.id;
    }

    /** Seats the session at the first free seat of table gameId; false (nothing sent) when none. */
    public static boolean join(GameServerStandIn server, GameServerStandIn.Session session, long gameId) throws JSONException {
        TableCommands c = of(server);
        Table t = c.tables.get(gameId);
        return t != null && c.sit(t, session);
    }

    /** Every table not yet started (what the lobby may list). */
    public static List<Table> tables(GameServerStandIn server) {
        TableCommands c = of(server);
        List<Table> list = new ArrayList<>();
        for (Table t : c.tables.values()) if (!t.isStarted() && t.tourResult == null) list.add(t);
        return list;
    }

    /** The table the session sits at, or null. */
    public static Table tableOf(GameServerStandIn server, GameServerStandIn.Session session) {
        return of(server).find(session);
    }

    /**
     * A tournament game (stage, wins needed) at a new two-seat table from params: the session sits at seat 0;
     * a stand-in bot (an account the tournament holds; null: the opponent comes by join) takes seat 1.
     */
    public static long tour(GameServerStandIn server, GameServerStandIn.Session session, JSONObject params, Account bot,
                            int stage, int wins, TourResult result) throws JSONException {
        TableCommands c = of(server);
        Table t = c.newTable(params, session.getAccount() == null ? "" : session.getAccount().getName());
        t.tourResult = result;
        t.tourStage = stage;
        t.tourWins = wins;
        c.sit(t, session);
        if (bot != null) {
            synchronized (t) {
                t.seats[1] = new Seat(null, bot.getId(), bot.getName());
                toAll(t, "p", c.seatJson(t, 1));
                c.offerReady(t);
            }
        }
        return t.id;
    }

    /** Seats stand-in bots at every free seat of the table (quick_game does this by itself). */
    public static void fillWithBots(GameServerStandIn server, long gameId) {
        TableCommands c = of(server);
        Table t = c.tables.get(gameId);
        if (t != null) c.fill(t);
    }

    /** How long a bot waits before its move (ms). */
    public void setBotDelay(long ms) {
        botDelay = ms;
    }

    /** Bots take the free seats of a public table a person created after this wait (the launcher: someone to play). */
    public void setBotsJoinAfter(long ms) {
        botsJoinAfter = ms;
    }

    /** The next deal takes the deck in this order (dealt one card a seat in turn, the trump last), once. */
    public void stackNextDeck(List<String> deck) {
        nextDeck = new ArrayList<>(deck);
    }

    // ---- the table's life ----

    interface Action {
        void run(Table t, int seat) throws Exception;
    }

    private void onTable(GameServerStandIn.Session s, Action a) throws Exception {
        Table t = find(s);
        if (t == null) return;
        synchronized (t) {
            int seat = t.seatOf(s);
            if (seat >= 0) a.run(t, seat);
        }
    }

    private Table find(GameServerStandIn.Session s) {
        for (Table t : tables.values()) {
            synchronized (t) {
                if (t.seatOf(s) >= 0) return t;
            }
        }
        return null;
    }

    private Table newTable(JSONObject params, String name) {
        Table t = new Table(lastId.incrementAndGet(), params, name);
        tables.put(t.id, t);
        return t;
    }

    private void quickGame(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        // the bet is one the player's credits cover: 100, or 10 below that; under 10 none is found
        long points = s.getAccount() == null ? 0 : s.getAccount().getPoints();
        if (points < 10) {
            LobbyCommands.error(s, "not_enough_points");
            return;
        }
        JSONObject o = new JSONObject();
        o.put("bet", points < 100 ? 10 : 100);
        o.put("players", 2);
        o.put("deck", 36);
        o.put("sw", false);
        o.put("nb", false);
        o.put("ch", false);
        o.put("fast", false);
        Table t = newTable(o, s.getAccount() == null ? "" : s.getAccount().getName());
        sit(t, s);
        later(() -> fill(t));
    }

    /** Seats a person; sends "game", "cp" and one "p" per other seat to them, "p" to the others. */
    private boolean sit(Table t, GameServerStandIn.Session s) throws JSONException {
        synchronized (t) {
            int seat = -1;
            for (int i = 0; i < t.players; i++) {
                if (t.seats[i] == null) {
                    seat = i;
                    break;
                }
            }
            if (seat < 0 || t.started) return false;
            Account a = s.getAccount();
            t.seats[seat] = new Seat(s, a == null ? 0 : a.getId(), a == null ? "" : a.getName());
            sendSeats(t, seat, s);
            toOthers(t, seat, "p", seatJson(t, seat));
            if (full(t)) offerReady(t);
            return true;
        }
    }

    /** "get_table": "table" {each attack card: the card that beat it, "" while unbeaten}, in the order laid. */
    private void sendTable(Table t, int seat) throws JSONException {
        JSONObject cards = new JSONObject();
        for (Map.Entry<String, String> e : t.table.entrySet()) cards.put(e.getKey(), e.getValue());
        t.seats[seat].session.send("table", cards);
    }

    /** "game", "cp", one "p" per other seat and "features": the table as the person at seat sees it. */
    private void sendSeats(Table t, int seat, GameServerStandIn.Session s) throws JSONException {
        JSONObject g = new JSONObject();
        g.put("id", t.id);
        g.put("timeout", 30000);
        g.put("bet", t.bet);
        g.put("players", t.players);
        g.put("deck", t.deckSize);
        g.put("position", seat);
        g.put("nb", t.nb);
        g.put("sw", t.sw);
        g.put("ch", t.ch);
        g.put("dr", t.dr);
        g.put("fast", t.fast);
        if (t.password != null) g.put("password", t.password);
        if (t.tourResult != null) {
            g.put("tour_is_tg", true);
            g.put("t_tour_stage", t.tourStage);
            g.put("t_wins_count", t.tourWins);
        }
        s.send("game", g);
        JSONObject cp = new JSONObject();
        cp.put("id", seat);
        cp.put("user", user(t.seats[seat]));
        cp.put("shirt", shirt());
        s.send("cp", cp);
        for (int i = 0; i < t.players; i++) {
            if (i != seat && t.seats[i] != null) s.send("p", seatJson(t, i));
        }
        s.send("features", features(t.seats[seat]));
    }

    /** A person's connection closed during a game: the others get "p_off" {id: seat}. */
    private void dropped(GameServerStandIn.Session s) {
        Table t = find(s);
        if (t == null) return;
        synchronized (t) {
            int seat = t.seatOf(s);
            if (seat >= 0 && t.started) toOthers(t, seat, "p_off", idJson(seat));
        }
    }

    /**
     * "rejoin" {id: game, p: seat} after a new login: the account's seat takes the new connection; "p_on" {id}
     * to the others, the table, the hand and "game_status" {cards: seat -> count, off: seats offline, id} to it.
     */
    private void rejoin(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Table t = tables.get(p.optLong("id"));
        Account a = s.getAccount();
        if (t == null || a == null) return;
        synchronized (t) {
            int seat = p.optInt("p", -1);
            if (seat < 0 || seat >= t.players || t.seats[seat] == null || t.seats[seat].isBot()
                    || t.seats[seat].userId != a.getId() || !t.started) return;
            t.seats[seat].session = s;
            toOthers(t, seat, "p_on", idJson(seat));
            sendSeats(t, seat, s);
            s.send("hand", json("cards", new JSONArray(t.seats[seat].hand)));
            JSONObject turn = new JSONObject();
            put(turn, "deck", t.deck.size());
            put(turn, "trump", t.trump);
            s.send("turn", turn);
            JSONObject cards = new JSONObject();
            JSONArray off = new JSONArray();
            for (int i = 0; i < t.players; i++) {
                put(cards, String.valueOf(i), t.seats[i].hand.size());
                if (!t.seats[i].isBot() && !t.seats[i].session.isOpen()) off.put(i);
            }
            JSONObject status = json("cards", cards);
            put(status, "off", off);
            put(status, "id", seat);
            s.send("game_status", status);
            JSONObject m = new JSONObject();
            for (int i = 0; i < t.players; i++) put(m, String.valueOf(i), t.modes[i]);
            s.send("mode", m);
        }
    }

    private void fill(Table t) {
        synchronized (t) {
            if (t.started) return;
            for (int i = 0; i < t.players; i++) {
                if (t.seats[i] == null) {
                    t.seats[i] = new Seat(null, lastBotId.incrementAndGet(), BOT_NAMES[i % BOT_NAMES.length]);
                    toAll(t, "p", seatJson(t, i));
                }
            }
            changed(t);
            offerReady(t);
        }
    }

    private static boolean full(Table t) {
        for (Seat s : t.seats) if (s == null) return false;
        return true;
    }

    /** Every seat filled: people get the Ready button, bots are ready at once; a tournament game starts by itself. */
    private void offerReady(Table t) {
        if (t.tourResult != null) {
            for (Seat s : t.seats) s.ready = true;
            toAll(t, "tour_game_start", new JSONObject());
            toAll(t, "tour_start_timer", json("timeout", 3000));
            startIfReady(t);
            return;
        }
        for (int i = 0; i < t.players; i++) {
            Seat s = t.seats[i];
            s.ready = s.isBot();
            if (s.isBot()) toAll(t, "ready_on", idJson(i));
            else s.session.send("btn_ready_on", null);
        }
        startIfReady(t);
    }

    private void ready(Table t, int seat) {
        if (t.started || !full(t)) return;
        t.seats[seat].ready = true;
        toAll(t, "ready_on", idJson(seat));
        startIfReady(t);
    }

    private void startIfReady(Table t) {
        for (Seat s : t.seats) if (s == null || !s.ready) return;
        later(() -> {
            synchronized (t) {
                if (!t.started) deal(t);
            }
        });
    }

    /** A new round: a shuffled deck, six cards each, the trump at the bottom. */
    private void deal(Table t) {
        if (!t.started) changed(t);
        t.started = true;
        t.deck.clear();
        t.table.clear();
        t.discarded = 0;
        t.discardPile.clear();
        t.cheats.clear();
        t.taking = false;
        int from = t.deckSize == 52 ? 0 : t.deckSize == 36 ? 4 : 7;
        for (char suit : SUITS.toCharArray()) {
            for (int r = from; r < RANKS.length; r++) t.deck.add(suit + RANKS[r]);
        }
        Collections.shuffle(t.deck);
        List<String> stacked = nextDeck;
        if (stacked != null && stacked.size() == t.deck.size() && stacked.containsAll(t.deck)) {
            t.deck.clear();
            t.deck.addAll(stacked);
            nextDeck = null;
        }
        t.trump = t.deck.get(t.deck.size() - 1);
        for (Seat s : t.seats) s.hand.clear();
        toAll(t, "game_start", new JSONObject());
        JSONArray order = new JSONArray();
        for (int round = 0; round < 6; round++) {
            for (int i = 0; i < t.players; i++) {
                t.seats[i].hand.add(t.deck.remove(0));
                order.put(i);
            }
        }
        sendDeal(t, order);
        t.attacker = 0;
        t.defender = next(t, 0);
        sendModes(t);
    }

    /** "hand" (each person's own cards), "order" (who got each dealt card) and "turn" (deck, trump). */
    private void sendDeal(Table t, JSONArray order) {
        for (int i = 0; i < t.players; i++) {
            Seat s = t.seats[i];
            if (s.isBot()) continue;
            s.session.send("hand", json("cards", new JSONArray(s.hand)));
            s.session.send("order", json("ids", order));
            JSONObject turn = new JSONObject();
            put(turn, "deck", t.deck.size());
            put(turn, "trump", t.trump);
            s.session.send("turn", turn);
        }
    }

    /** Works out each seat's status and sends "mode"; then lets a bot whose turn it is move. */
    private void sendModes(Table t) {
        boolean unbeaten = t.table.containsValue("");
        for (int i = 0; i < t.players; i++) t.modes[i] = M_WAIT;
        if (t.taking) {
            t.modes[t.defender] = M_TOOK;
            t.modes[t.attacker] = M_THROW;
        } else {
            t.modes[t.defender] = unbeaten ? M_DEFEND : (t.table.isEmpty() ? M_WAIT : M_BEATEN);
            t.modes[t.attacker] = M_ATTACK;
        }
        JSONObject m = new JSONObject();
        for (int i = 0; i < t.players; i++) put(m, String.valueOf(i), t.modes[i]);
        toAll(t, "mode", m);
        botTurn(t);
    }

    private void botTurn(Table t) {
        int who;
        if (t.taking || !t.table.containsValue("")) who = t.attacker;
        else who = t.defender;
        if (!t.seats[who].isBot()) return;
        TIMER.schedule(() -> {
            synchronized (t) {
                if (!t.started) return;
                try {
                    botMove(t, who);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, botDelay, TimeUnit.MILLISECONDS);
    }

    private void botMove(Table t, int seat) throws Exception {
        Seat s = t.seats[seat];
        // a cheat of another seat on the table: the bot catches it first
        for (Map.Entry<String, Integer> e : t.cheats.entrySet()) {
            if (e.getValue() == seat) continue;
            String cheat = e.getKey();
            if (t.table.containsKey(cheat)) accuse(t, seat, cheat, "");
            else for (Map.Entry<String, String> p : t.table.entrySet()) if (p.getValue().equals(cheat)) accuse(t, seat, p.getKey(), cheat);
            return;
        }
        if (seat == t.defender && !t.taking) {
            String open = null;
            for (Map.Entry<String, String> e : t.table.entrySet()) if (e.getValue().isEmpty()) open = e.getKey();
            if (open == null) return;
            String best = null;
            for (String c : s.hand) if (beats(c, open, t.trump) && (best == null || value(c, t.trump) < value(best, t.trump))) best = c;
            // at a sharpers' table a bot not yet caught this turn covers the card with its lowest one instead
            if (best == null && t.ch && !s.caught && !s.hand.isEmpty()) {
                for (String c : s.hand) if (best == null || value(c, t.trump) < value(best, t.trump)) best = c;
            }
            if (best == null) take(t, seat);
            else beat(t, seat, open, best);
            return;
        }
        if (seat != t.attacker) return;
        if (t.table.isEmpty()) {
            String low = null;
            for (String c : s.hand) if (low == null || value(c, t.trump) < value(low, t.trump)) low = c;
            if (low != null) attack(t, seat, "t", low);
            return;
        }
        // throw in a card of a rank on the table while the defender can still answer, else done/pass
        int open = 0;
        for (String v : t.table.values()) if (v.isEmpty()) open++;
        if (!t.taking && t.table.size() < 6 && t.seats[t.defender].hand.size() > open) {
            for (String c : s.hand) {
                if (rankOnTable(t, c) && !isTrump(c, t.trump)) {
                    attack(t, seat, "f", c);
                    return;
                }
            }
        }
        done(t, seat);
    }

    /** "t"/"f" {c}: an attack or a throw-in; refused ("rt"/"rf") when the rank is not on the table. */
    private void attack(Table t, int seat, String cmd, String card) {
        Seat s = t.seats[seat];
        int open = 0;
        for (String v : t.table.values()) if (v.isEmpty()) open++;
        boolean cheat = t.ch && !t.table.isEmpty() && !rankOnTable(t, card);
        boolean ok = t.started && seat == t.attacker && s.hand.contains(card)
                && (t.table.isEmpty() || rankOnTable(t, card) || cheat) && t.table.size() < 6
                && t.seats[t.defender].hand.size() > open;
        if (!ok) {
            refuse(s, "r" + cmd, json("c", card));
            return;
        }
        s.hand.remove(card);
        t.table.put(card, "");
        if (cheat) t.cheats.put(card, seat);
        s.last = card;
        s.lastBeat = false;
        JSONObject echo = json("c", card);
        put(echo, "id", seat);
        toOthers(t, seat, cmd, echo);
        sendModes(t);
    }

    /** "s" {c}: a transfer onto the "sw" slot; allowed only with "sw", before a beat, with a rank on the table. */
    private void transfer(Table t, int seat, String card) {
        Seat s = t.seats[seat];
        int to = next(t, seat);
        boolean ok = t.started && t.sw && seat == t.defender && !t.taking && s.hand.contains(card)
                && !t.table.isEmpty() && !t.table.values().stream().anyMatch(v -> !v.isEmpty())
                && rankOnTable(t, card) && t.seats[to].hand.size() > t.table.size();
        if (!ok) {
            refuse(s, "rs", json("c", card));
            return;
        }
        s.hand.remove(card);
        t.table.put(card, "");
        JSONObject echo = json("c", card);
        put(echo, "id", seat);
        toOthers(t, seat, "s", echo);
        t.attacker = seat;
        t.defender = to;
        sendModes(t);
    }

    /** "b" {c: the table card, b: the card that beats it}; refused ("rb") when b does not beat c. */
    private void beat(Table t, int seat, String card, String by) {
        Seat s = t.seats[seat];
        boolean cheat = t.ch && !beats(by, card, t.trump);
        boolean ok = t.started && seat == t.defender && !t.taking && s.hand.contains(by)
                && "".equals(t.table.get(card)) && (beats(by, card, t.trump) || cheat);
        if (!ok) {
            JSONObject r = json("b", by);
            put(r, "c", card);
            put(r, "e", 1);
            refuse(s, "rb", r);
            return;
        }
        s.hand.remove(by);
        t.table.put(card, by);
        if (cheat) t.cheats.put(by, seat);
        s.last = by;
        s.lastBeat = true;
        JSONObject echo = json("c", card);
        put(echo, "b", by);
        put(echo, "id", seat);
        toOthers(t, seat, "b", echo);
        sendModes(t);
    }

    private void take(Table t, int seat) {
        if (!t.started || seat != t.defender || t.taking || !t.table.containsValue("")) return;
        t.taking = true;
        sendModes(t);
    }

    /** "done"/"pass"/"confirm": the attacker ends the turn (to the discard pile, or to the taker). */
    private void done(Table t, int seat) {
        if (!t.started || seat != t.attacker || t.table.isEmpty()) return;
        if (!t.taking && t.table.containsValue("")) return;
        JSONObject end = new JSONObject();
        if (t.taking) {
            put(end, "id", t.defender);
            for (Map.Entry<String, String> e : t.table.entrySet()) {
                t.seats[t.defender].hand.add(e.getKey());
                if (!e.getValue().isEmpty()) t.seats[t.defender].hand.add(e.getValue());
            }
        } else {
            for (Map.Entry<String, String> e : t.table.entrySet()) {
                t.discardPile.add(e.getKey());
                if (!e.getValue().isEmpty()) t.discardPile.add(e.getValue());
            }
            t.discarded = t.discardPile.size();
        }
        for (Seat s : t.seats) {
            s.last = null;
            s.caught = false;
        }
        t.cheats.clear();
        toAll(t, "end_turn", end);
        for (int i = 0; i < t.players; i++) t.modes[i] = M_WAIT;
        boolean took = t.taking;
        t.table.clear();
        t.taking = false;
        // draw up to six: the attacker first, then round the table, the defender last
        JSONArray order = new JSONArray();
        int i = t.attacker;
        do {
            if (i != t.defender) drawUp(t, i, order);
            i = next(t, i);
        } while (i != t.attacker);
        drawUp(t, t.defender, order);
        later(() -> {
            synchronized (t) {
                if (!t.started) return;
                sendDeal(t, order);
                if (finished(t)) return;
                int from = took ? next(t, t.defender) : t.defender;
                t.attacker = withCards(t, from);
                t.defender = withCards(t, next(t, t.attacker));
                sendModes(t);
            }
        });
    }

    private void drawUp(Table t, int seat, JSONArray order) {
        while (t.seats[seat].hand.size() < 6 && !t.deck.isEmpty()) {
            t.seats[seat].hand.add(t.deck.remove(0));
            order.put(seat);
        }
    }

    /** With the deck empty and at most one seat holding cards, the round ends: "win" per seat, "game_over". */
    private boolean finished(Table t) {
        if (!t.deck.isEmpty()) return false;
        int holding = 0, loser = -1;
        for (int i = 0; i < t.players; i++) {
            if (!t.seats[i].hand.isEmpty()) {
                holding++;
                loser = i;
            }
        }
        if (holding > 1) return false;
        result(t, loser);
        return true;
    }

    /** "win" {id, value} for every seat (the loser pays the bet, in points, to each winner), "game_over", then "game_reset". */
    private void result(Table t, int loser) {
        t.started = false;
        if (t.tourResult != null) {
            tourResult(t, loser);
            return;
        }
        for (int i = 0; i < t.players; i++) {
            long value = loser < 0 ? 0 : i == loser ? -t.bet * (t.players - 1) : t.bet;
            JSONObject w = idJson(i);
            put(w, "value", value);
            toAll(t, "win", w);
            Seat s = t.seats[i];
            if (!s.isBot() && s.session.getAccount() != null && value != 0) {
                Account a = s.session.getAccount();
                server.updateUser(a, "points", String.valueOf(a.getPoints() + value));
                // a first win is an achievement
                if (value > 0 && !a.getAchieves().contains(FIRST_WIN)) server.giveAchieve(a, FIRST_WIN, "First win");
                if (value < 0) LobbyCommands.offerFree(s.session);
            }
        }
        toAll(t, "game_over", new JSONObject());
        changed(t);
        nextGameLater(t);
    }

    /** A while after a game's end: "game_reset", the hands and the table emptied, Ready offered to a full table. */
    private void nextGameLater(Table t) {
        later(() -> {
            synchronized (t) {
                if (t.started) return;
                toAll(t, "game_reset", new JSONObject());
                for (Seat s : t.seats) if (s != null) s.hand.clear();
                t.table.clear();
                if (full(t)) offerReady(t);
            }
        });
    }

    /**
     * A tournament game's end: "tour_score" {0, 1: games won}; with a winner who has won enough, "tour_win" {w, l},
     * "game_over", "tour_game_stop" and the result to the tournament; else "game_over" and the next game.
     */
    private void tourResult(Table t, int loser) {
        int winner = loser < 0 ? -1 : 1 - loser;
        if (winner >= 0) t.tourScore[winner]++;
        JSONObject score = json("0", t.tourScore[0]);
        put(score, "1", t.tourScore[1]);
        toAll(t, "tour_score", score);
        boolean decided = winner >= 0 && t.tourScore[winner] >= t.tourWins;
        if (decided) {
            JSONObject w = json("w", winner);
            put(w, "l", loser);
            toAll(t, "tour_win", w);
        }
        toAll(t, "game_over", new JSONObject());
        if (decided) {
            toAll(t, "tour_game_stop", new JSONObject());
            long won = t.seats[winner].userId, lost = t.seats[loser].userId;
            // outside the table's lock: the tournament takes its own
            TIMER.execute(() -> t.tourResult.decided(won, lost));
            return;
        }
        nextGameLater(t);
    }

    private static JSONObject features(Seat s) {
        JSONObject f = json("cr", s.cr);
        put(f, "dis", s.dis);
        put(f, "hl", s.hl);
        return f;
    }

    /** "highlight": "hl" {c: the hand's cards that may be played now}; one use of the feature. */
    private void highlight(Table t, int seat) {
        Seat s = t.seats[seat];
        if (!t.started) return;
        if (s.hl < 1) {
            s.session.send("not_enough_coins", json("feature", "hl"));
            return;
        }
        s.hl--;
        JSONArray playable = new JSONArray();
        int open = 0;
        for (String v : t.table.values()) if (v.isEmpty()) open++;
        for (String c : s.hand) {
            boolean ok;
            if (seat == t.defender && !t.taking) {
                ok = false;
                for (Map.Entry<String, String> e : t.table.entrySet()) {
                    if (e.getValue().isEmpty() && beats(c, e.getKey(), t.trump)) ok = true;
                }
                if (t.sw && rankOnTable(t, c) && !t.table.values().stream().anyMatch(v -> !v.isEmpty())) ok = true;
            } else {
                ok = seat == t.attacker && (t.table.isEmpty() || rankOnTable(t, c)) && t.table.size() < 6
                        && t.seats[t.defender].hand.size() > open;
            }
            if (ok) playable.put(c);
        }
        s.session.send("hl", json("c", playable));
        s.session.send("features", features(s));
    }

    /** "show_discard": "discard" {c: the cards in the discard pile}; one use of the feature. */
    private void showDiscard(Table t, int seat) {
        Seat s = t.seats[seat];
        if (s.dis < 1) {
            s.session.send("not_enough_coins", json("feature", "dis"));
            return;
        }
        s.dis--;
        s.session.send("discard", json("c", new JSONArray(t.discardPile)));
        s.session.send("features", features(s));
    }

    /**
     * "card_return": the seat takes back the card it laid last in this turn, while nobody has answered it
     * ("rct" {p, c} for an attack card still unbeaten, "rcb" {p, b} for a beating card), to every person.
     */
    private void cardReturn(Table t, int seat) {
        Seat s = t.seats[seat];
        if (!t.started || s.last == null) return;
        if (s.cr < 1) {
            s.session.send("not_enough_coins", json("feature", "cr"));
            return;
        }
        String card = s.last;
        JSONObject r = json("p", seat);
        if (s.lastBeat) {
            String beaten = null;
            for (Map.Entry<String, String> e : t.table.entrySet()) if (e.getValue().equals(card)) beaten = e.getKey();
            if (beaten == null) return;
            t.table.put(beaten, "");
            put(r, "b", card);
            put(r, "c", beaten);
        } else {
            if (!"".equals(t.table.get(card))) return;
            t.table.remove(card);
            put(r, "c", card);
        }
        s.cr--;
        s.last = null;
        s.hand.add(card);
        t.cheats.remove(card);
        toAll(t, s.lastBeat ? "rcb" : "rct", r);
        s.session.send("features", features(s));
        sendModes(t);
    }

    /**
     * "cht" {c} (an unbeaten table card) / "chb" {c, b} (a pair): the seat says a card there is a cheat. A cheat
     * of another seat it is (the throw-in c, or the beat b): "chs" {c: {card: cheater}, ch: cheater, sh: seat}
     * to all, the card goes back to the cheater's hand (a caught beat leaves c open again); else nothing.
     */
    private void accuse(Table t, int seat, String card, String by) {
        if (!t.started || !t.ch || !t.table.containsKey(card)) return;
        String cheat = by.isEmpty() ? card : by;
        Integer cheater = t.cheats.get(cheat);
        if (cheater == null || cheater == seat || !t.table.get(card).equals(by)) return;
        t.cheats.remove(cheat);
        if (by.isEmpty()) t.table.remove(card);
        else t.table.put(card, "");
        Seat s = t.seats[cheater];
        s.hand.add(cheat);
        s.caught = true;
        if (cheat.equals(s.last)) s.last = null;
        JSONObject chs = json("c", json(cheat, cheater));
        put(chs, "ch", (int) cheater);
        put(chs, "sh", seat);
        toAll(t, "chs", chs);
        sendModes(t);
    }

    private void surrender(Table t, int seat) {
        if (!t.started) return;
        toOthers(t, seat, "surrender", idJson(seat));
        result(t, seat);
    }

    /** "leave" {id}: the seat empties ("p" without "user" to the others); a table left by all people goes. */
    private void leave(Table t, int seat) {
        if (t.started) {
            toOthers(t, seat, "surrender", idJson(seat));
            result(t, seat);
        }
        t.seats[seat] = null;
        Arrays.fill(t.asks, -1);
        JSONObject p = idJson(seat);
        toAll(t, "p", p);
        changed(t);
        boolean people = false;
        for (Seat s : t.seats) if (s != null && !s.isBot()) people = true;
        if (!people) {
            t.started = true; // no more dealing on a table nobody sits at
            tables.remove(t.id);
        }
    }

    private void smile(Table t, int seat, int smile) {
        JSONObject m = json("p", seat);
        put(m, "id", smile);
        // the sender's smile set (its folder under achieves_and_assets): the one set there is
        put(m, "a", "smile_classic");
        toAll(t, "smile", m);
    }

    private void publish(Table t, int seat) {
        t.password = null;
        toAll(t, "game_public", new JSONObject());
        changed(t);
    }

    /** invite_to_game {user_id}: the invited player's connections get invite_to_game {server, game_id, password, alert}. */
    private void invite(Table t, int seat, long userId) {
        JSONObject inv = new JSONObject();
        put(inv, "server", server.getServerKey());
        put(inv, "game_id", t.id);
        put(inv, "password", t.password == null ? "" : t.password);
        put(inv, "alert", t.seats[seat].name);
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() != null && s.getAccount().getId() == userId) s.send("invite_to_game", inv);
        }
    }

    /**
     * player_swap {id} before the game: to a free seat (or a bot's) the player moves at once; a person's seat is
     * asked first ("player_swap_request" {id: the asking seat}), and that person's player_swap {id: the asking
     * seat} swaps the two. Every person then gets "p" {id, swap} emptying each changed seat (on a mover's screen
     * its own seat stays), each mover "player_pos" {id: its new seat}, and "p" {id, user, shirt, swap} filling
     * each changed seat to all but the one who now sits there.
     */
    private void swap(Table t, int seat, int to) {
        if (t.started || to < 0 || to >= t.players || to == seat) return;
        Seat mover = t.seats[seat], other = t.seats[to];
        if (other != null && !other.isBot() && t.asks[to] != seat) {
            t.asks[seat] = to;
            other.session.send("player_swap_request", idJson(seat));
            return;
        }
        Arrays.fill(t.asks, -1);
        for (int s : other == null ? new int[] {seat} : new int[] {seat, to}) {
            JSONObject gone = idJson(s);
            put(gone, "swap", true);
            toAll(t, "p", gone);
        }
        t.seats[to] = mover;
        t.seats[seat] = other;
        mover.session.send("player_pos", idJson(to));
        if (other != null && !other.isBot()) other.session.send("player_pos", idJson(seat));
        for (int s : new int[] {to, seat}) {
            if (t.seats[s] == null) continue;
            JSONObject came = seatJson(t, s);
            put(came, "swap", true);
            toOthers(t, s, "p", came);
        }
    }

    // ---- rules the stand-in checks ----

    static int rank(String card) {
        String r = card.substring(1);
        for (int i = 0; i < RANKS.length; i++) if (RANKS[i].equals(r)) return i;
        return -1;
    }

    static boolean isTrump(String card, String trump) {
        return !trump.isEmpty() && card.charAt(0) == trump.charAt(0);
    }

    /** Same suit and higher, or a trump on a non-trump. */
    static boolean beats(String by, String card, String trump) {
        if (by.isEmpty() || card.isEmpty()) return false;
        if (by.charAt(0) == card.charAt(0)) return rank(by) > rank(card);
        return isTrump(by, trump);
    }

    private static int value(String card, String trump) {
        return rank(card) + (isTrump(card, trump) ? 100 : 0);
    }

    private static boolean rankOnTable(Table t, String card) {
        String r = card.substring(1);
        for (Map.Entry<String, String> e : t.table.entrySet()) {
            if (e.getKey().substring(1).equals(r)) return true;
            if (!e.getValue().isEmpty() && e.getValue().substring(1).equals(r)) return true;
        }
        return false;
    }

    private static int next(Table t, int seat) {
        return (seat + 1) % t.players;
    }

    private static int withCards(Table t, int from) {
        int i = from;
        for (int n = 0; n < t.players; n++, i = next(t, i)) if (!t.seats[i].hand.isEmpty()) return i;
        return from;
    }

    // ---- messages ----

    private JSONObject user(Seat s) {
        JSONObject u = new JSONObject();
        put(u, "id", s.userId);
        put(u, "name", s.name);
        put(u, "avatar", "");
        put(u, "frame", "frame_classic");
        put(u, "achieve", "no_achive");
        put(u, "score", 0);
        put(u, "pw", 0);
        put(u, "dtp", "2000-01-01T00:00:00");
        if (!s.isBot() && s.session.getAccount() != null) {
            Account a = s.session.getAccount();
            put(u, "score", a.getScore());
            put(u, "dtp", a.getCreated());
            if (a.get("avatar") != null) put(u, "avatar", a.get("avatar"));
        }
        return u;
    }

    /** The seat's card back: the classic one (lvl 0: none of its own). */
    private static JSONObject shirt() {
        JSONObject o = json("id", "shirt_classic");
        put(o, "lvl", 0);
        return o;
    }

    private JSONObject seatJson(Table t, int seat) {
        JSONObject p = idJson(seat);
        if (t.seats[seat] != null) {
            put(p, "user", user(t.seats[seat]));
            put(p, "shirt", shirt());
        }
        return p;
    }

    private void refuse(Seat s, String cmd, JSONObject params) {
        if (!s.isBot()) s.session.send(cmd, params);
    }

    private static void toAll(Table t, String cmd, JSONObject params) {
        for (Seat s : t.seats) if (s != null && !s.isBot()) s.session.send(cmd, params);
    }

    private static void toOthers(Table t, int seat, String cmd, JSONObject params) {
        for (int i = 0; i < t.players; i++) {
            Seat s = t.seats[i];
            if (i != seat && s != null && !s.isBot()) s.session.send(cmd, params);
        }
    }

    /** Tells the lobby's lookers (LobbyCommands) that a table changed, outside the table's lock. */
    private void changed(Table t) {
        TIMER.execute(() -> {
            if (server.getLobby() != null) LobbyCommands.tableChanged(server, t.id);
        });
    }

    private void later(Runnable r) {
        TIMER.schedule(r, botDelay, TimeUnit.MILLISECONDS);
    }

    private static JSONObject idJson(int seat) {
        return json("id", seat);
    }

    private static JSONObject json(String key, Object value) {
        JSONObject o = new JSONObject();
        put(o, key, value);
        return o;
    }

    private static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
