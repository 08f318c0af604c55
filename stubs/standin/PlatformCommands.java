// Part of the game server stand-in (see GameServerStandIn): what the client's platform side sends beside the
// game (a present PIN that came by push, a Play Integrity token) and the moves a server makes on its own that a
// test plays: dropping the connections, moving the accounts to another server ("migrate"), asking for an
// integrity token, and any message to the connections of one account.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlatformCommands {
    private static final Map<GameServerStandIn, PlatformCommands> INSTANCES = new WeakHashMap<>();

    private final GameServerStandIn server;
    /** PIN -> id of the account it was issued to (a "present_pin" push carries it). */
    private final Map<String, Long> pins = new HashMap<>();
    /** Integrity tokens received ("play_integrity" {it}), in order. */
    private final List<String> integrityTokens = new ArrayList<>();
    private final Random random = new Random();

    private PlatformCommands(GameServerStandIn server) {
        this.server = server;
    }

    public static PlatformCommands register(GameServerStandIn server) {
        PlatformCommands c = new PlatformCommands(server);
        server.setHandler("present_confirm", c::presentConfirm);
        server.setHandler("play_integrity", c::integrity);
        synchronized (INSTANCES) {
            INSTANCES.put(server, c);
        }
        return c;
    }

    /** The platform part of that stand-in (for tests). */
    public static PlatformCommands of(GameServerStandIn server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    // ---- what the client sends

    /** A new PIN for that account, as the server sends it in a "present_pin" push. */
    public synchronized String issuePin(Account account) {
        String pin;
        do {
            pin = String.format("%06d", random.nextInt(1000000));
        } while (pins.containsKey(pin));
        pins.put(pin, account.getId());
        return pin;
    }

    /**
     * "present_confirm" {pin, verify_code}: a PIN issued to the account of this connection, with a verify code,
     * completes the present (present_confirm {}, the PIN is used up); anything else is refused
     * (present_confirm {error: "wrong_pin"}).
     */
    private synchronized void presentConfirm(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account account = s.getAccount();
        Long owner = pins.get(p.optString("pin"));
        if (account == null || owner == null || owner != account.getId() || p.optString("verify_code").isEmpty()) {
            s.send("present_confirm", new JSONObject().put("error", "wrong_pin"));
            return;
        }
        pins.remove(p.optString("pin"));
        s.send("present_confirm", new JSONObject());
    }

    /** "play_integrity" {it}: the token is kept (the stand-in has no verdict to give). */
    private synchronized void integrity(GameServerStandIn.Session s, JSONObject p) {
        integrityTokens.add(p.optString("it"));
    }

    public synchronized List<String> getIntegrityTokens() {
        return new ArrayList<>(integrityTokens);
    }

    // ---- what the server does on its own

    /** Sends a message to every connection logged in as that account. */
    public void send(Account account, String cmd, JSONObject params) {
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() == account) {
                s.send(cmd, params);
            }
        }
    }

    /** Closes every open connection from the server's side, as a server that went away. */
    public void dropConnections() {
        for (GameServerStandIn.Session s : server.getSessions()) {
            s.close();
        }
    }

    /**
     * Moves every logged-in connection to the other stand-in: its accounts now live there, and each connection
     * is told "migrate" {host, port}.
     */
    public void migrate(GameServerStandIn target) throws JSONException {
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() != null) {
                target.addAccount(s.getAccount());
                s.send("migrate", new JSONObject().put("host", target.getHost()).put("port", target.getPort()));
            }
        }
    }

    /** "get_integrity_token" {hash} to every connection: a random hash the token must be bound to. */
    public String requestIntegrity() throws JSONException {
        String hash = Long.toHexString(random.nextLong());
        server.sendToAll("get_integrity_token", new JSONObject().put("hash", hash));
        return hash;
    }
}
