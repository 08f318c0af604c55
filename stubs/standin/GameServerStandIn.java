// Stand-in for the game server, for the tests and the start command: NOT the real server and no rebuild of
// it. It speaks the client's line protocol (com.pelmelin.net.JsonIpServerConnector: UTF-8 lines
// `cmd{json}\n`, or `cmd\n` without params, both ways) on a loopback port, pings every connection with "\n"
// (the client sends no keepalive and reconnects when nothing arrives for reconnect_interval ms), and answers
// each command with the messages, and the keys, the client's handlers read (com.pelmelin.CardGameApp),
// computed from what the client sent and what the stand-in holds: accounts in memory for its run. It judges
// nothing beyond that. Its HTTP side (StandInHttp) serves servers.json naming this stand-in as the server.
// Every line received is kept, in order, for a test to read. Commands without a handler are only recorded;
// later areas add theirs with setHandler.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServerStandIn {
    /** What a new account starts with. */
    static final long START_COINS = 1000;
    static final long START_POINTS = 10;
    /** servers.json "achieves_count": how many achievements the game has. */
    static final int ACHIEVES_COUNT = 67;
    /** The client parses the server's dates with this pattern (timeHandler). */
    static final String TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /** Answers one command; runs on the thread of the connection it came from. */
    public interface Handler {
        void handle(Session session, JSONObject params) throws Exception;
    }

    /** One line received: from which connection, its command, its params (empty without any) and the line. */
    public static final class Received {
        public final int session;
        public final String cmd;
        public final JSONObject params;
        public final String line;
        /** Set once its handler has run (its answer, if any, sent). */
        volatile boolean answered;

        Received(int session, String cmd, JSONObject params, String line) {
            this.session = session;
            this.cmd = cmd;
            this.params = params;
            this.line = line;
        }

        @Override
        public String toString() {
            return session + ": " + line;
        }
    }

    /** One client connection and what the stand-in knows about it. */
    public final class Session {
        private final int id;
        private final Socket socket;
        private final OutputStream out;
        private final List<String> commands = Collections.synchronizedList(new ArrayList<>());
        private volatile Account account;
        private volatile JSONObject clientInfo;
        private volatile String captchaAnswer;
        /** The key of the server (servers.json) whose port this connection came in on. */
        private final String serverKey;

        Session(int id, Socket socket, String serverKey) throws IOException {
            this.id = id;
            this.socket = socket;
            this.out = socket.getOutputStream();
            this.serverKey = serverKey;
        }

        public int getId() {
            return id;
        }

        /** The key of the server (servers.json) this connection came in on. */
        public String getServerKey() {
            return serverKey;
        }

        /** The account logged in on this connection, null before "auth" (or a Google login) succeeded. */
        public Account getAccount() {
            return account;
        }

        /** The "c" params the client sent (platform, protocol, version, language, device, time zone). */
        public JSONObject getClientInfo() {
            return clientInfo;
        }

        /** The answer to the captcha last sent on this connection, null when none is pending. */
        public String getCaptchaAnswer() {
            return captchaAnswer;
        }

        /** The commands received on this connection, in order. */
        public List<String> getCommands() {
            synchronized (commands) {
                return new ArrayList<>(commands);
            }
        }

        public boolean isOpen() {
            return !socket.isClosed();
        }

        /** Sends `cmd{params}\n`, or `cmd\n` when params is null. */
        public void send(String cmd, JSONObject params) {
            String line = params == null ? cmd : cmd + params;
            log(id + " -> " + line);
            write(line + "\n");
        }

        void ping() {
            write("\n");
        }

        private synchronized void write(String text) {
            if (socket.isClosed()) {
                return;
            }
            try {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private final String host = "127.0.0.1";
    private final String serverKey = "standin";
    private final int requestedPort;
    private final int requestedHttpPort;
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    /** Run after each login, once the profile was sent (params: the login's command params). */
    private final List<Handler> loginHandlers = new CopyOnWriteArrayList<>();
    private final List<java.util.function.Consumer<Session>> closeHandlers = new CopyOnWriteArrayList<>();
    private final LeaderboardCommands leaderboard;
    private final ProfileCommands profile;
    /** token -> account, in the order they were made. */
    private final Map<String, Account> accounts = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Received> received = new ArrayList<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final List<Thread> threads = new CopyOnWriteArrayList<>();
    private final AtomicLong lastAccountId = new AtomicLong(1000);
    private final AtomicInteger lastSessionId = new AtomicInteger();
    private final Random random = new Random();
    private final StandInHttp http = new StandInHttp(this);
    private volatile boolean captchaRequired;
    private volatile String lastCaptchaAnswer;
    private volatile long pingIntervalMs = 1000;
    private volatile int reconnectInterval = 5000;
    private volatile boolean verbose;
    private volatile boolean running;
    private ServerSocket serverSocket;
    /** The servers added with addServer: key -> their listening socket, in the order added. */
    private final Map<String, ServerSocket> otherServers = Collections.synchronizedMap(new LinkedHashMap<>());
    private ScheduledExecutorService pinger;
    /** The lobby's commands and the connections looking up tables (LobbyCommands). */
    private final LobbyCommands lobby;

    /** Game port and HTTP port both picked free when started. */
    public GameServerStandIn() {
        this(0, 0);
    }

    /** Fixed ports; 0 = any free port. */
    public GameServerStandIn(int port, int httpPort) {
        this.requestedPort = port;
        this.requestedHttpPort = httpPort;
        handlers.put("c", this::clientInfo);
        handlers.put("get_captcha", (s, p) -> sendCaptcha(s));
        handlers.put("durak_google_register", this::register);
        handlers.put("durak_google_auth", this::googleAuth);
        handlers.put("auth", this::auth);
        handlers.put("get_users_by_tokens", this::usersByTokens);
        handlers.put("update_avatar", this::updateAvatar);
        handlers.put("token", this::pushToken);
        handlers.put("get_user_info", this::userInfo);
        profile = ProfileCommands.register(this);
        leaderboard = LeaderboardCommands.register(this);
        FriendsCommands.register(this);
        PlatformCommands.register(this);
        TableCommands.register(this);
        lobby = LobbyCommands.register(this);
    }

    // ---- life cycle

    public synchronized void start() throws IOException {
        if (running) {
            throw new IllegalStateException("already started");
        }
        InetAddress address = InetAddress.getByName(host);
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(address, requestedPort));
        try {
            http.start(address, requestedHttpPort);
        } catch (IOException e) {
            serverSocket.close();
            throw e;
        }
        running = true;
        pinger = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "standin-ping"));
        pinger.scheduleAtFixedRate(() -> {
            for (Session s : sessions) {
                s.ping();
            }
        }, pingIntervalMs, pingIntervalMs, TimeUnit.MILLISECONDS);
        Thread acceptor = daemon(() -> acceptLoop(serverSocket, serverKey), "standin-accept");
        threads.add(acceptor);
        acceptor.start();
        log("listening on " + host + ":" + getPort() + ", servers.json at " + getServersJsonUrl());
    }

    /** Closes every connection, the listening socket, the HTTP server and their threads. */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        try {
            serverSocket.close();
            for (ServerSocket other : otherServers.values()) {
                other.close();
            }
        } catch (IOException ignored) {
        }
        pinger.shutdownNow();
        for (Session s : sessions) {
            s.close();
        }
        http.stop();
        for (Thread t : threads) {
            try {
                t.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        threads.clear();
        sessions.clear();
    }

    public boolean isRunning() {
        return running;
    }

    private Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private void acceptLoop(ServerSocket listening, String key) {
        while (running) {
            try {
                Socket socket = listening.accept();
                socket.setTcpNoDelay(true);
                Session session = new Session(lastSessionId.incrementAndGet(), socket, key);
                sessions.add(session);
                log(session.id + " connected");
                Thread t = daemon(() -> serve(session), "standin-conn-" + session.id);
                threads.add(t);
                t.start();
            } catch (IOException e) {
                if (running) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    /** Reads the connection's lines until it closes. */
    private void serve(Session session) {
        try (InputStream in = session.socket.getInputStream()) {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                for (int i = 0; i < n; i++) {
                    if (buffer[i] == '\n') {
                        process(session, line.toString(StandardCharsets.UTF_8));
                        line.reset();
                    } else {
                        line.write(buffer[i]);
                    }
                }
            }
        } catch (IOException e) {
            // closed by either side
        } finally {
            session.close();
            sessions.remove(session);
            for (java.util.function.Consumer<Session> h : closeHandlers) h.accept(session);
            threads.remove(Thread.currentThread());
            log(session.id + " closed");
        }
    }

    /** The command is the text before the first "{", the rest its JSON params (as the client parses it). */
    private void process(Session session, String text) {
        if (text.endsWith("\r")) {
            text = text.substring(0, text.length() - 1);
        }
        if (text.isEmpty()) {
            return;
        }
        int brace = text.indexOf('{');
        String cmd = brace < 0 ? text : text.substring(0, brace);
        JSONObject params;
        try {
            params = brace < 0 ? new JSONObject() : new JSONObject(text.substring(brace));
        } catch (JSONException e) {
            log(session.id + " bad JSON: " + text);
            params = new JSONObject();
        }
        log(session.id + " <- " + text);
        session.commands.add(cmd);
        Received record = new Received(session.id, cmd, params, text);
        synchronized (received) {
            received.add(record);
        }
        try {
            Handler handler = handlers.get(cmd);
            if (handler != null) {
                handler.handle(session, params);
            }
        } catch (Exception e) {
            log(session.id + " " + cmd + " failed: " + e);
            e.printStackTrace();
        } finally {
            synchronized (received) {
                record.answered = true;
                received.notifyAll();
            }
        }
    }

    // ---- handlers

    /** "c" {pl, p, n, v, l, d, tz, and}: the client's hello. The server's clock and name, then "confirmed". */
    private void clientInfo(Session s, JSONObject p) throws JSONException {
        s.clientInfo = p;
        JSONObject server = new JSONObject();
        server.put("time", now());
        server.put("id", s.serverKey);
        s.send("server", server);
        s.send("confirmed", null);
    }

    /**
     * "durak_google_register" {name, captcha?, id_token?, gavatar}: a new account. A captcha is asked for
     * (durak_google_need_registration) when one is required or was sent on this connection and the answer
     * does not match; otherwise the account is made and its token sent ("set_token"), with which the
     * client logs in ("auth").
     */
    private void register(Session s, JSONObject p) throws JSONException {
        String pending = s.captchaAnswer;
        if (captchaRequired || pending != null) {
            String given = p.has("captcha") ? p.optString("captcha").trim() : null;
            if (pending == null || !pending.equals(given)) {
                sendCaptcha(s);
                return;
            }
            s.captchaAnswer = null;
        }
        Account account = createAccount(p.optString("name"));
        if (p.has("id_token")) {
            account.setGoogleId(p.optString("id_token"));
        }
        JSONObject reply = new JSONObject();
        reply.put("token", account.getToken());
        s.send("set_token", reply);
    }

    /**
     * "durak_google_auth" {id_token}: a Google account registered before logs in
     * (durak_google_auth_success {token}, then as "auth"); an unknown one is asked to register
     * (durak_google_need_registration, with a captcha when one is required).
     */
    private void googleAuth(Session s, JSONObject p) throws JSONException {
        String googleId = p.optString("id_token");
        Account account = null;
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (!googleId.isEmpty() && googleId.equals(a.getGoogleId())) {
                    account = a;
                }
            }
        }
        if (account == null) {
            if (captchaRequired) {
                sendCaptcha(s);
            } else {
                s.send("durak_google_need_registration", new JSONObject());
            }
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("token", account.getToken());
        s.send("durak_google_auth_success", reply);
        login(s, account);
    }

    /** "auth" {token}: "authorized" {id} and the profile for a known token, else err {code: user_not_found}. */
    private void auth(Session s, JSONObject p) throws JSONException {
        Account account = accounts.get(p.optString("token"));
        if (account == null) {
            JSONObject err = new JSONObject();
            err.put("code", "user_not_found");
            s.send("err", err);
            return;
        }
        login(s, account);
    }

    private void login(Session s, Account account) throws JSONException {
        s.account = account;
        JSONObject authorized = new JSONObject();
        authorized.put("id", account.getId());
        s.send("authorized", authorized);
        for (Map.Entry<String, String> e : account.getProfile().entrySet()) {
            s.send("uu", uu(e.getKey(), e.getValue()));
        }
        for (Handler h : loginHandlers) {
            try {
                h.handle(s, new JSONObject());
            } catch (Exception e) {
                log(s.id + " login handler failed: " + e);
            }
        }
    }

    /** "get_users_by_tokens" {tokens[]}: users_by_tokens {token: {rid, name, avatar, score, frame, achieve, dtp}} for known tokens. */
    private void usersByTokens(Session s, JSONObject p) throws JSONException {
        JSONArray tokens = p.optJSONArray("tokens");
        JSONObject reply = new JSONObject();
        for (int i = 0; tokens != null && i < tokens.length(); i++) {
            Account account = accounts.get(tokens.optString(i));
            if (account != null) {
                JSONObject user = new JSONObject();
                user.put("rid", account.get("rid"));
                user.put("name", account.getName());
                user.put("avatar", account.get("avatar") != null ? account.get("avatar") : "");
                user.put("score", account.getScore());
                // the plain frame, no achievement (the stand-in's only frame)
                user.put("frame", "frame_classic");
                user.put("achieve", "no_achive");
                // no premium: it ended when the account was made
                user.put("dtp", account.getCreated());
                if (account.getDeletion() != null) {
                    user.put("dtdel", account.getDeletion());
                }
                reply.put(account.getToken(), user);
            }
        }
        s.send("users_by_tokens", reply);
    }

    /** "update_avatar" {base64}: the image is kept and served over HTTP; uu "avatar" gives its address. */
    private void updateAvatar(Session s, JSONObject p) {
        Account account = s.account;
        if (account == null) {
            return;
        }
        byte[] image = Base64.getMimeDecoder().decode(p.optString("base64"));
        int version = account.setAvatar(image);
        updateUser(account, "avatar", http.avatarUrl(account, version));
    }

    /** "token" {uid, platform}: the device's push token; token {accept} says whether it was taken (only once logged in). */
    private void pushToken(Session s, JSONObject p) throws JSONException {
        Account account = s.account;
        if (account != null) {
            account.setPushToken(p.optString("uid"));
        }
        JSONObject reply = new JSONObject();
        reply.put("accept", account != null);
        s.send("token", reply);
    }

    /** "get_user_info" {id}: user_info with what the stand-in holds of that account; unknown ids get no answer. */
    private void userInfo(Session s, JSONObject p) throws JSONException {
        Account account = findAccount(p.optLong("id"));
        if (account == null) {
            return;
        }
        JSONObject stats = new JSONObject();
        stats.put("season_wins", Long.parseLong(account.get("wins")));
        stats.put("season_coins", 0);
        stats.put("season_points", Long.parseLong(account.get("points_win")));
        stats.put("wins", Long.parseLong(account.get("wins")));
        stats.put("coins", 0);
        stats.put("points", Long.parseLong(account.get("points_win")));
        JSONObject info = new JSONObject();
        info.put("id", account.getId());
        info.put("name", account.getName());
        info.put("avatar", account.get("avatar") != null ? account.get("avatar") : "");
        info.put("score", account.getScore());
        info.put("dtp", account.getCreated());
        info.put("friend", false);
        info.put("streak", 0);
        info.put("stats", stats);
        info.put("gold", 0);
        info.put("silver", 0);
        info.put("bronze", 0);
        info.put("achieves", new JSONArray(account.getAchieves()));
        info.put("assets", new JSONArray());
        info.put("coll", new JSONObject());
        s.send("user_info", info);
    }

    /** A new captcha for this connection: durak_google_need_registration {captcha: base64 PNG of its digits}. */
    private void sendCaptcha(Session s) throws JSONException {
        String answer = String.format("%04d", random.nextInt(10000));
        s.captchaAnswer = answer;
        lastCaptchaAnswer = answer;
        JSONObject reply = new JSONObject();
        reply.put("captcha", Base64.getEncoder().encodeToString(Png.digits(answer, 6)));
        s.send("durak_google_need_registration", reply);
    }

    private static JSONObject uu(String k, String v) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("k", k);
        o.put("v", v);
        return o;
    }

    private static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    private void log(String text) {
        if (verbose) {
            System.out.println("[standin] " + text);
        }
    }

    // ---- for tests and later areas

    /** Sets (or with null removes) the handler of a command; replaces the built-in one. */
    public void setHandler(String cmd, Handler handler) {
        if (handler == null) {
            handlers.remove(cmd);
        } else {
            handlers.put(cmd, handler);
        }
    }

    public LobbyCommands getLobby() {
        return lobby;
    }

    /** Adds what the stand-in sends after each login, once the profile was sent (e.g. the tournament). */
    public void onLogin(Handler handler) {
        loginHandlers.add(handler);
    }

    /** Runs when a connection closes (e.g. a seated player's connection drops). */
    public void onClose(java.util.function.Consumer<Session> handler) {
        closeHandlers.add(handler);
    }

    /** The player's own profile, wardrobe and shops (ProfileCommands). */
    public ProfileCommands getProfile() {
        return profile;
    }

    /** The leaderboards, the hall of fame and the tournament (LeaderboardCommands). */
    public LeaderboardCommands getLeaderboard() {
        return leaderboard;
    }

    /** Makes an account as a registration would (to seed a start with a stored token). */
    public Account createAccount(String name) {
        long id = lastAccountId.incrementAndGet();
        Account account = new Account(id, UUID.randomUUID().toString().replace("-", ""), name, now());
        accounts.put(account.getToken(), account);
        return account;
    }

    /** Takes over an account made on another stand-in (the account moved here: "migrate"). */
    void addAccount(Account account) {
        accounts.put(account.getToken(), account);
    }

    /** Changes one profile value (uu key) and sends it ("uu" {k, v}) to every connection logged in as it. */
    public void updateUser(Account account, String key, String value) {
        account.set(key, value);
        for (Session s : sessions) {
            if (s.account == account) {
                try {
                    s.send("uu", uu(key, value));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** The account reaches an achievement: give_achieve {id, name}, then its count (uu "achieves"), to its connections. */
    public void giveAchieve(Account account, String id, String name) {
        int count = account.addAchieve(id);
        for (Session s : sessions) {
            if (s.account == account) {
                try {
                    s.send("give_achieve", new JSONObject().put("id", id).put("name", name));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        updateUser(account, "achieves", String.valueOf(count));
    }

    /** Sends one message to every open connection. */
    public void sendToAll(String cmd, JSONObject params) {
        for (Session s : sessions) {
            s.send(cmd, params);
        }
    }

    /** token -> account, in the order they were made (a copy). */
    public Map<String, Account> getAccounts() {
        synchronized (accounts) {
            return new LinkedHashMap<>(accounts);
        }
    }

    public Account findAccount(long id) {
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.getId() == id) {
                    return a;
                }
            }
        }
        return null;
    }

    public Account findAccountByName(String name) {
        synchronized (accounts) {
            for (Account a : accounts.values()) {
                if (a.getName().equals(name)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** The open connections. */
    public List<Session> getSessions() {
        return new ArrayList<>(sessions);
    }

    /** Every line received (without its newline), in order; listed on arrival, before it is answered. */
    public List<String> getReceivedLines() {
        List<String> lines = new ArrayList<>();
        for (Received r : getReceived()) {
            lines.add(r.line);
        }
        return lines;
    }

    /** The commands of every line received, in order. */
    public List<String> getReceivedCommands() {
        List<String> cmds = new ArrayList<>();
        for (Received r : getReceived()) {
            cmds.add(r.cmd);
        }
        return cmds;
    }

    public List<Received> getReceived() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** The first line with this command, waiting up to timeoutMs for it; null if none came. */
    public Received waitForCommand(String cmd, long timeoutMs) throws InterruptedException {
        return waitForCommand(cmd, 1, timeoutMs);
    }

    /**
     * The n-th line (from 1) with this command, waiting up to timeoutMs for it and for its handler to have
     * answered; null if it did not come. (Instant, not System.nanoTime: under Robolectric calls to
     * System's clocks in instrumented classes read the paused test clock.)
     */
    public Received waitForCommand(String cmd, int n, long timeoutMs) throws InterruptedException {
        Instant deadline = Instant.now().plusMillis(timeoutMs);
        synchronized (received) {
            while (true) {
                int seen = 0;
                for (Received r : received) {
                    if (r.cmd.equals(cmd) && ++seen == n && r.answered) {
                        return r;
                    }
                }
                long left = Duration.between(Instant.now(), deadline).toMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
        }
    }

    /** Registration asks for a captcha first (default: off; a captcha the client got is always checked). */
    public void setCaptchaRequired(boolean required) {
        captchaRequired = required;
    }

    /** The answer of the captcha sent last (any connection), null before any. */
    public String getLastCaptchaAnswer() {
        return lastCaptchaAnswer;
    }

    /** How often every connection gets a "\n" ping (default 1000 ms); set before start(). */
    public void setPingInterval(long ms) {
        pingIntervalMs = ms;
    }

    /** servers.json "reconnect_interval": the client's silence limit (default 5000 ms). */
    public void setReconnectInterval(int ms) {
        reconnectInterval = ms;
    }

    public int getReconnectInterval() {
        return reconnectInterval;
    }

    /** Logs every line both ways to System.out. */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public String getHost() {
        return host;
    }

    /** The game port (the line protocol). */
    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return http.getPort();
    }

    /** The address to give the client as SERVERS "configUrl" (ServerManager adds "?millis"). */
    public String getServersJsonUrl() {
        return http.base() + "/servers.json";
    }

    /**
     * Serves one more server of the game on another loopback port (any free one), as a game with several
     * servers has: servers.json lists it under this key, its connections share the accounts and tables
     * of this one, and its "server" message names this key. Returns its port. Call after start().
     */
    public synchronized int addServer(String key) throws IOException {
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), 0));
        otherServers.put(key, socket);
        Thread acceptor = daemon(() -> acceptLoop(socket, key), "standin-accept-" + key);
        threads.add(acceptor);
        acceptor.start();
        log("also serving " + key + " on " + host + ":" + socket.getLocalPort());
        return socket.getLocalPort();
    }

    /** The servers added with addServer: key -> game port, in the order added. */
    public Map<String, Integer> getOtherServers() {
        Map<String, Integer> ports = new LinkedHashMap<>();
        synchronized (otherServers) {
            for (Map.Entry<String, ServerSocket> e : otherServers.entrySet()) {
                ports.put(e.getKey(), e.getValue().getLocalPort());
            }
        }
        return ports;
    }

    /** The key of this server in servers.json "user" (and the "id" of its "server" message). */
    public String getServerKey() {
        return serverKey;
    }

    /** servers.json as served now. */
    public JSONObject getServersJson() throws JSONException {
        return http.serversJson();
    }

    /** The paths asked for over HTTP, in order. */
    public List<String> getHttpRequests() {
        return http.getRequests();
    }

    /** Runs the stand-in alone: [game port [http port]], 0 or none = any free; logs every line. */
    public static void main(String[] args) throws Exception {
        GameServerStandIn server = new GameServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        server.setVerbose(true);
        server.start();
        System.out.println("game server stand-in: " + server.getHost() + ":" + server.getPort()
                + ", servers.json: " + server.getServersJsonUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
