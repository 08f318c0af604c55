// Part of the game server stand-in (see GameServerStandIn): friends, friend requests, player profiles,
// complaints, conversations between players and coin gifts. Each answer is computed from what the client sent
// and what the stand-in holds for its run: per account its friends and requests (both ways), the messages
// between accounts and who has read them. A test that plays a second player without a client of its own
// drives that player's side through the public methods below (they act as that player's commands would).
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendsCommands {
    /** How many messages one "conversation" answer holds (the newest page, or the page before msg_id). */
    public static final int PAGE = 20;
    /** What sending a picture in the chat costs (coins). */
    public static final long IMAGE_PRICE = 10;
    /** What one gift may be ("present" amount). */
    static final long GIFT_MIN = 1, GIFT_MAX = 10000;
    /** Kinds of an entry in a friend list, as the client reads fl_update "kind". */
    public static final String FRIEND = "FRIEND", REQUEST = "REQUEST", INVITE = "INVITE";

    private static final Map<GameServerStandIn, FriendsCommands> INSTANCES = new WeakHashMap<>();

    private final GameServerStandIn server;
    /** Account id -> other account id -> kind (REQUEST: the other asked; INVITE: this account asked). */
    private final Map<Long, Map<Long, String>> lists = new LinkedHashMap<>();
    /** Every message between players, oldest first (deleted ones removed). */
    private final List<JSONObject> messages = new ArrayList<>();
    /** Ids of the messages their receiver has not read yet. */
    private final Set<Long> unread = new HashSet<>();
    /** Accounts a test marked online without a connection of their own. */
    private final Set<Long> online = new HashSet<>();
    /** complaint {id}: who complained about whom, in order ({from, id}). */
    private final List<long[]> complaints = new ArrayList<>();
    private long lastMessageId = 500;
    /** Picture requests (img_msg_price id) -> {sender id, receiver id}; pictures by payload name, as base64. */
    private final Map<Long, long[]> imageRequests = new LinkedHashMap<>();
    private final Map<String, String> images = new LinkedHashMap<>();
    private long lastRequestId = 70;

    private FriendsCommands(GameServerStandIn server) {
        this.server = server;
    }

    public static FriendsCommands register(GameServerStandIn server) {
        FriendsCommands c = new FriendsCommands(server);
        server.setHandler("friend_list", (s, p) -> c.friendList(s));
        server.setHandler("friend_request", (s, p) -> c.request(s.getAccount(), server.findAccount(p.optLong("id"))));
        server.setHandler("friend_delete", (s, p) -> c.delete(s.getAccount(), server.findAccount(p.optLong("id"))));
        server.setHandler("get_user_info", c::userInfo);
        server.setHandler("complaint", c::complaint);
        server.setHandler("get_conversation", c::conversation);
        server.setHandler("send_user_msg", (s, p) -> c.send(s.getAccount(), server.findAccount(p.optLong("to")), p.optString("msg")));
        server.setHandler("delete_msg", (s, p) -> c.deleteMessage(s.getAccount(), p.optLong("msg_id")));
        server.setHandler("msg_readed", (s, p) -> c.read(s.getAccount(), p.optLong("id")));
        server.setHandler("present", c::present);
        server.setHandler("img_msg_price", c::imagePrice);
        server.setHandler("img_msg", c::imageMessage);
        server.setHandler("get_img", c::image);
        synchronized (INSTANCES) {
            INSTANCES.put(server, c);
        }
        return c;
    }

    /** The friends part of that stand-in (for tests). */
    public static FriendsCommands of(GameServerStandIn server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    // ---- friends

    /** "friend_list": one fl_update per entry of the account's list, in the order they were made. */
    private synchronized void friendList(GameServerStandIn.Session s) throws JSONException {
        Account me = s.getAccount();
        if (me == null) {
            return;
        }
        for (Map.Entry<Long, String> e : list(me).entrySet()) {
            Account other = server.findAccount(e.getKey());
            if (other != null) {
                s.send("fl_update", entry(other, e.getValue()));
            }
        }
    }

    /**
     * "friend_request" {id} from `from`: if `to` had asked `from` already, both become friends; otherwise `from`
     * has an INVITE and `to` a REQUEST. Both sides get the fl_update of their new entry.
     */
    public synchronized void request(Account from, Account to) throws JSONException {
        if (from == null || to == null || from == to) {
            return;
        }
        String kind = list(from).get(to.getId());
        if (REQUEST.equals(kind) || FRIEND.equals(kind)) {
            list(from).put(to.getId(), FRIEND);
            list(to).put(from.getId(), FRIEND);
            if (REQUEST.equals(kind)) {
                countFriends(from);
                countFriends(to);
            }
        } else {
            list(from).put(to.getId(), INVITE);
            list(to).put(from.getId(), REQUEST);
        }
        sendTo(from, "fl_update", entry(to, list(from).get(to.getId())));
        sendTo(to, "fl_update", entry(from, list(to).get(from.getId())));
    }

    /** "friend_delete" {id} from `from`: a friend removed, a request refused or withdrawn; fl_delete to both. */
    public synchronized void delete(Account from, Account to) throws JSONException {
        if (from == null || to == null) {
            return;
        }
        String kind = list(from).remove(to.getId());
        list(to).remove(from.getId());
        if (kind == null) {
            return;
        }
        if (FRIEND.equals(kind)) {
            countFriends(from);
            countFriends(to);
        }
        sendTo(from, "fl_delete", new JSONObject().put("id", to.getId()));
        sendTo(to, "fl_delete", new JSONObject().put("id", from.getId()));
    }

    /** The kind of `other` in the list of `owner`, null when not listed. */
    public synchronized String kind(Account owner, Account other) {
        return list(owner).get(other.getId());
    }

    /** A test marks a player without a connection online or offline; its friends get the fl_update. */
    public synchronized void setOnline(Account account, boolean on) throws JSONException {
        if (on) {
            online.add(account.getId());
        } else {
            online.remove(account.getId());
        }
        for (Map.Entry<Long, String> e : list(account).entrySet()) {
            Account other = server.findAccount(e.getKey());
            if (other != null) {
                sendTo(other, "fl_update", entry(account, list(other).get(account.getId())));
            }
        }
    }

    private Map<Long, String> list(Account a) {
        return lists.computeIfAbsent(a.getId(), id -> new LinkedHashMap<>());
    }

    /** fl_update {id, name, avatar, online, rating, level, friend, kind} for one entry. */
    private JSONObject entry(Account other, String kind) throws JSONException {
        return new JSONObject().put("id", other.getId()).put("name", other.getName())
                .put("avatar", avatar(other)).put("online", isOnline(other))
                .put("rating", other.getScore()).put("level", 0)
                .put("friend", FRIEND.equals(kind)).put("kind", kind);
    }

    private boolean isOnline(Account a) {
        if (online.contains(a.getId())) {
            return true;
        }
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() == a && s.isOpen()) {
                return true;
            }
        }
        return false;
    }

    private void countFriends(Account a) {
        int n = 0;
        for (String kind : list(a).values()) {
            if (FRIEND.equals(kind)) {
                n++;
            }
        }
        server.updateUser(a, "friends_count", String.valueOf(n));
    }

    // ---- profiles

    /**
     * "get_user_info" {id}: user_info with what the stand-in holds of that account, "friend" true when it is
     * in the asker's list as a friend, its own assets and collections as its wardrobe holds them (ProfileCommands);
     * unknown ids get no answer.
     */
    private synchronized void userInfo(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account account = server.findAccount(p.optLong("id"));
        if (account == null) {
            return;
        }
        long wins = Long.parseLong(account.get("wins"));
        long pointsWon = Long.parseLong(account.get("points_win"));
        JSONObject stats = new JSONObject().put("season_wins", wins).put("season_coins", 0)
                .put("season_points", pointsWon).put("wins", wins).put("coins", 0).put("points", pointsWon);
        boolean friend = s.getAccount() != null && FRIEND.equals(list(s.getAccount()).get(account.getId()));
        JSONObject info = new JSONObject().put("id", account.getId()).put("name", account.getName())
                .put("avatar", avatar(account)).put("score", account.getScore()).put("dtp", account.getCreated())
                .put("friend", friend).put("streak", 0).put("stats", stats)
                .put("gold", 0).put("silver", 0).put("bronze", 0)
                .put("achieves", new JSONArray(account.getAchieves())).put("assets", server.getProfile().ownedIds(account))
                .put("coll", server.getProfile().collectionsOf(account));
        s.send("user_info", info);
    }

    /** "complaint" {id}: kept (no answer: the client closes the profile itself). */
    private synchronized void complaint(GameServerStandIn.Session s, JSONObject p) {
        if (s.getAccount() != null && server.findAccount(p.optLong("id")) != null) {
            complaints.add(new long[] {s.getAccount().getId(), p.optLong("id")});
        }
    }

    /** The complaints received, in order: {complainer id, id complained about}. */
    public synchronized List<long[]> getComplaints() {
        return new ArrayList<>(complaints);
    }

    // ---- conversations

    /**
     * "get_conversation" {id[, msg_id]}: conversation {id, begin, users{id{name, avatar}}, data[oldest first]}:
     * without msg_id the newest page (begin true), with it the page of messages older than msg_id.
     */
    private synchronized void conversation(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account me = s.getAccount();
        Account other = server.findAccount(p.optLong("id"));
        if (me == null || other == null) {
            return;
        }
        boolean begin = !p.has("msg_id");
        List<JSONObject> between = new ArrayList<>();
        for (JSONObject m : messages) {
            if (isBetween(m, me, other) && (begin || m.optLong("id") < p.optLong("msg_id"))) {
                between.add(m);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject m : between.subList(Math.max(0, between.size() - PAGE), between.size())) {
            data.put(new JSONObject(m.toString()));
        }
        JSONObject users = new JSONObject()
                .put(String.valueOf(other.getId()), new JSONObject().put("name", other.getName()).put("avatar", avatar(other)))
                .put(String.valueOf(me.getId()), new JSONObject().put("name", me.getName()).put("avatar", avatar(me)));
        s.send("conversation", new JSONObject().put("id", other.getId()).put("begin", begin).put("users", users).put("data", data));
    }

    /**
     * "send_user_msg" {to, msg} from `from`: a new message; user_msg {id, from, to, msg, dtc, avatar} to both
     * players, and the receiver's mail badge (uu new_msg). Returns the message id (-1: not sent).
     */
    public synchronized long send(Account from, Account to, String text) throws JSONException {
        if (from == null || to == null || text.trim().isEmpty()) {
            return -1;
        }
        return add(from, to, text, null, null);
    }

    private long add(Account from, Account to, String text, String kind, String payload) throws JSONException {
        JSONObject m = new JSONObject().put("id", ++lastMessageId).put("from", from.getId()).put("to", to.getId())
                .put("msg", text).put("dtc", now()).put("avatar", avatar(from));
        if (kind != null) {
            m.put("kind", kind);
        }
        if (payload != null) {
            m.put("payload", payload);
        }
        messages.add(m);
        unread.add(m.getLong("id"));
        sendTo(from, "user_msg", m);
        if (to != from) {
            sendTo(to, "user_msg", m);
        }
        server.updateUser(to, "new_msg", "true");
        return m.getLong("id");
    }

    /** "delete_msg" {msg_id} from one of its two players: removed; both get user_msg with an empty msg. */
    public synchronized void deleteMessage(Account by, long msgId) throws JSONException {
        for (JSONObject m : messages) {
            if (m.optLong("id") == msgId && by != null && (m.optLong("from") == by.getId() || m.optLong("to") == by.getId())) {
                messages.remove(m);
                unread.remove(msgId);
                JSONObject gone = new JSONObject().put("id", msgId).put("from", m.optLong("from")).put("to", m.optLong("to"))
                        .put("msg", "").put("dtc", m.optString("dtc"));
                Account from = server.findAccount(m.optLong("from"));
                Account to = server.findAccount(m.optLong("to"));
                sendTo(from, "user_msg", gone);
                if (to != from) {
                    sendTo(to, "user_msg", gone);
                }
                return;
            }
        }
    }

    /** "msg_readed" {id}: the messages of that player to `me` are read; no unread left clears uu new_msg. */
    private synchronized void read(Account me, long otherId) {
        if (me == null) {
            return;
        }
        boolean left = false;
        for (JSONObject m : messages) {
            if (m.optLong("to") == me.getId() && unread.contains(m.optLong("id"))) {
                if (m.optLong("from") == otherId) {
                    unread.remove(m.optLong("id"));
                } else {
                    left = true;
                }
            }
        }
        if (!left) {
            server.updateUser(me, "new_msg", "false");
        }
    }

    /** The messages between two players, oldest first (copies). */
    public synchronized List<JSONObject> getMessages(Account a, Account b) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if (isBetween(m, a, b)) {
                list.add(new JSONObject(m.toString()));
            }
        }
        return list;
    }

    /** Whether the message is still unread by its receiver. */
    public synchronized boolean isUnread(long msgId) {
        return unread.contains(msgId);
    }

    private static boolean isBetween(JSONObject m, Account a, Account b) {
        return (m.optLong("from") == a.getId() && m.optLong("to") == b.getId())
                || (m.optLong("from") == b.getId() && m.optLong("to") == a.getId());
    }

    // ---- pictures

    /** "img_msg_price" {id}: a picture to that player costs IMAGE_PRICE; img_msg_price {id (request), price}. */
    private synchronized void imagePrice(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account to = server.findAccount(p.optLong("id"));
        if (s.getAccount() == null || to == null) {
            return;
        }
        imageRequests.put(++lastRequestId, new long[] {s.getAccount().getId(), to.getId()});
        s.send("img_msg_price", new JSONObject().put("id", lastRequestId).put("price", IMAGE_PRICE));
    }

    /**
     * "img_msg" {id (request), payload (base64 JPEG)}: the price is taken (err no_coins if short) and the picture
     * becomes a message {kind "image", payload: its name for get_img}, sent to both as user_msg.
     */
    private synchronized void imageMessage(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        long[] request = imageRequests.remove(p.optLong("id"));
        Account from = s.getAccount();
        if (request == null || from == null || request[0] != from.getId() || p.optString("payload").isEmpty()) {
            return;
        }
        if (from.getCoins() < IMAGE_PRICE) {
            s.send("err", new JSONObject().put("code", "no_coins"));
            return;
        }
        server.updateUser(from, "coins", String.valueOf(from.getCoins() - IMAGE_PRICE));
        sendPicture(from, server.findAccount(request[1]), "img" + p.optLong("id"), p.optString("payload"));
    }

    /**
     * A picture message from `from` (as img_msg makes it, without the price): the picture is kept under `name`
     * and the message {kind "image", payload name} goes to both as user_msg. Returns the message id.
     */
    public synchronized long sendPicture(Account from, Account to, String name, String base64) throws JSONException {
        images.put(name, base64.replaceAll("\\s", ""));
        return add(from, to, "", "image", name);
    }

    /** "get_img" {id}: get_img {id, payload (base64)} of a picture sent before; unknown names get no answer. */
    private synchronized void image(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        String data = images.get(p.optString("id"));
        if (data != null) {
            s.send("get_img", new JSONObject().put("id", p.optString("id")).put("payload", data));
        }
    }

    // ---- gifts

    /**
     * "present" {id, amount, verify_code}: an amount outside 1..10000, a gift to oneself or an unknown player
     * is refused (present_confirm {error}); more than the giver has: err no_coins and present_confirm {error}.
     * Otherwise the coins move (uu coins to both), the gift shows in their conversation (kind "present") and
     * present_confirm {} completes it.
     */
    private synchronized void present(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account from = s.getAccount();
        Account to = server.findAccount(p.optLong("id"));
        long amount = p.optLong("amount");
        if (from == null) {
            return;
        }
        if (to == null || to == from || amount < GIFT_MIN || amount > GIFT_MAX || p.optString("verify_code").isEmpty()) {
            s.send("present_confirm", new JSONObject().put("error", "refused"));
            return;
        }
        if (from.getCoins() < amount) {
            s.send("err", new JSONObject().put("code", "no_coins"));
            s.send("present_confirm", new JSONObject().put("error", "no_coins"));
            return;
        }
        server.updateUser(from, "coins", String.valueOf(from.getCoins() - amount));
        server.updateUser(to, "coins", String.valueOf(to.getCoins() + amount));
        add(from, to, String.valueOf(amount), "present", null);
        s.send("present_confirm", new JSONObject());
    }

    // ---- helpers

    private void sendTo(Account a, String cmd, JSONObject params) {
        if (a == null) {
            return;
        }
        for (GameServerStandIn.Session s : server.getSessions()) {
            if (s.getAccount() == a) {
                s.send(cmd, params);
            }
        }
    }

    private static String avatar(Account a) {
        return a.get("avatar") != null ? a.get("avatar") : "";
    }

    /** The message time as the client reads it (ChatPanel, CardGameApp.formatDateShort). */
    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(Date.from(java.time.Instant.now()));
    }
}
