package com.pelmelin.durak;

import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Account;
import standin.GameServerStandIn;
import standin.TableCommands;

/**
 * Another player on the stand-in: a plain connection that logs in, sends what a client sends and keeps what
 * the server sends it (LobbyTest, TableSeatsTest).
 */
final class OtherPlayer {
    final GameServerStandIn server;
    final Account account;
    private Socket socket;
    private OutputStream out;
    /** Every line the server sent, "cmd{params}", in order (pings left out). */
    private final List<String> lines = new CopyOnWriteArrayList<>();

    OtherPlayer(GameServerStandIn server, String name) throws Exception {
        this.server = server;
        account = server.createAccount(name);
        server.updateUser(account, "points", "100000");
        connect();
    }

    /** A new connection, logged in as the account (again after close(), as a client reconnects). */
    void connect() throws Exception {
        final Socket s = new Socket(server.getHost(), server.getPort());
        socket = s;
        out = s.getOutputStream();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    if (!line.isEmpty()) {
                        lines.add(line);
                    }
                }
            } catch (Exception e) {
                // closed
            }
        });
        reader.setDaemon(true);
        reader.start();
        send("c", "{}");
        int auth = count("auth") + 1;
        send("auth", "{\"token\":\"" + account.getToken() + "\"}");
        assertNotNull(server.waitForCommand("auth", auth, GameHost.TIMEOUT_MS));
    }

    void send(String cmd, String params) throws Exception {
        out.write((cmd + params + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Creates a game with those options; its id once the stand-in holds it. */
    long create(String params) throws Exception {
        int n = count("create") + 1;
        send("create", params);
        assertNotNull(server.waitForCommand("create", n, GameHost.TIMEOUT_MS));
        for (TableCommands.Table table : TableCommands.tables(server)) {
            if (table.getName().equals(account.getName())) {
                return table.getId();
            }
        }
        throw new AssertionError("no game of " + account.getName());
    }

    /** The params of the n-th (from 1) message cmd the server sent this player; null if it did not come in time. */
    JSONObject received(String cmd, int n, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        do {
            int seen = 0;
            for (String line : lines) {
                int brace = line.indexOf('{');
                if ((brace < 0 ? line : line.substring(0, brace)).equals(cmd) && ++seen == n) {
                    return brace < 0 ? new JSONObject() : new JSONObject(line.substring(brace));
                }
            }
            Thread.sleep(30);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** How many messages cmd the server sent this player so far. */
    int receivedCount(String cmd) {
        int n = 0;
        for (String line : lines) {
            int brace = line.indexOf('{');
            if ((brace < 0 ? line : line.substring(0, brace)).equals(cmd)) {
                n++;
            }
        }
        return n;
    }

    void close() throws Exception {
        socket.close();
    }

    private int count(String cmd) {
        int n = 0;
        for (String c : server.getReceivedCommands()) {
            if (c.equals(cmd)) {
                n++;
            }
        }
        return n;
    }
}
