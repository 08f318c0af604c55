// Part of the game server stand-in (see GameServerStandIn): the commands of the player's own profile and
// shops: name, wardrobe (assets, collections, select, buy, gifts), the coin shop's product ids and purchase
// check, the credits price list and purchase, account deletion and its recovery, news read. Each answer is
// computed from what the client sent and what the stand-in holds: the accounts, and here per account the
// owned/selected asset bits and the collection items; the catalogue and price lists below are the
// stand-in's own goods.
package standin;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileCommands {
    /**
     * The assets on sale, as the client's AssetInfo reads them: {id, name, description, price, index, mask, level}.
     * Each kind keeps its bits in its own word (index): smiles 0, shirts 1, frames 2. Price 0: owned by all.
     */
    private static final Object[][] CATALOGUE = {
            {"smile", "smile_classic", "Smiles", 0, 0, 1}, {"smile", "smile_party", "Party smiles", 200, 0, 2},
            {"shirt", "shirt_classic", "Classic shirt", 0, 1, 1}, {"shirt", "shirt_rstyle", "R-style shirt", 300, 1, 2},
            {"shirt", "shirt_bicycle", "Bicycle shirt", 5000, 1, 4},
            {"frame", "frame_classic", "Classic frame", 0, 2, 1}};
    /** Assets that are also collections of items (group = kind): card items 0-51, smile items 0-24. */
    private static final String[] COLLECTIONS = {"shirt_rstyle", "smile_party"};
    /**
     * Credits packages: {id, price in coins, credits}; price 0 is free, taken after an ad: the lobby's free credits
     * (LobbyCommands.FREE_CREDITS), once per LobbyCommands.FREE_INTERVAL.
     */
    private static final Object[][] POINTS_PRICE = {{"points_free", 0, (int) LobbyCommands.FREE_CREDITS},
            {"points_10", 1000, 10}, {"points_50", 4000, 50}};
    /** Coin products of the store ("coins_<amount>"): ids asked of the store, and those the shop lists. */
    private static final String[] PRODUCTS = {"coins_5000", "coins_20000", "coins_100000", "coins_offer"};
    private static final String[] SHOP_PRODUCTS = {"coins_5000", "coins_20000", "coins_100000"};
    /** How long a deleted account can still be recovered. */
    private static final long DELETION_DAYS = 7;

    private final GameServerStandIn server;
    /** Account id -> owned and selected bit words (by index), and collection id -> item -> count. */
    private final Map<Long, int[]> owned = new HashMap<>();
    private final Map<Long, int[]> selected = new HashMap<>();
    private final Map<Long, JSONObject> collections = new HashMap<>();
    /** Store orders already paid out. */
    private final Set<String> orders = new HashSet<>();
    /** Account id -> when (ms) it last took the free credits. */
    private final Map<Long, Long> freeTaken = new HashMap<>();

    private ProfileCommands(GameServerStandIn server) {
        this.server = server;
    }

    public static ProfileCommands register(GameServerStandIn server) {
        ProfileCommands c = new ProfileCommands(server);
        server.setHandler("update_name", c::updateName);
        server.setHandler("get_assets", (s, p) -> c.sendAssets(s));
        server.setHandler("asset_select", c::selectAsset);
        server.setHandler("buy_asset", c::buyAsset);
        server.setHandler("gift_asset", c::giftAsset);
        server.setHandler("gift_coll_item", c::giftCollItem);
        server.setHandler("get_android_purchase_ids", (s, p) -> c.purchaseIds(s));
        server.setHandler("verify_purchase", c::verifyPurchase);
        server.setHandler("get_points_price", (s, p) -> c.pointsPrice(s));
        server.setHandler("buy_points", c::buyPoints);
        server.setHandler("delete_notice", c::deleteNotice);
        server.setHandler("delete_account", c::deleteAccount);
        server.setHandler("remove_deletion", c::removeDeletion);
        server.setHandler("news_readed", (s, p) -> {
            if (s.getAccount() != null) {
                server.updateUser(s.getAccount(), "news", "false");
            }
        });
        return c;
    }

    /** "update_name" {value}: the new name (uu "name"); an empty one is refused with err {code: "forbidden"}. */
    private void updateName(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        String name = p.optString("value").trim();
        if (s.getAccount() == null) {
            return;
        }
        if (name.isEmpty()) {
            s.send("err", new JSONObject().put("code", "forbidden"));
            return;
        }
        server.updateUser(s.getAccount(), "name", name);
    }

    // ---- wardrobe

    private synchronized int[] owned(Account a) {
        return owned.computeIfAbsent(a.getId(), id -> {
            int[] bits = new int[3];
            for (Object[] asset : CATALOGUE) {
                if ((Integer) asset[3] == 0) {
                    bits[(Integer) asset[4]] |= (Integer) asset[5];
                }
            }
            return bits;
        });
    }

    /** The free asset of each kind is on until another is chosen. */
    private synchronized int[] selected(Account a) {
        return selected.computeIfAbsent(a.getId(), id -> {
            int[] bits = new int[3];
            for (Object[] asset : CATALOGUE) {
                if ((Integer) asset[3] == 0 && bits[(Integer) asset[4]] == 0) {
                    bits[(Integer) asset[4]] = (Integer) asset[5];
                }
            }
            return bits;
        });
    }

    /** The collections of the account, each {group, items {item: count}}; a new account holds one item of each. */
    private synchronized JSONObject collections(Account a) {
        return collections.computeIfAbsent(a.getId(), id -> {
            JSONObject all = new JSONObject();
            try {
                for (String coll : COLLECTIONS) {
                    all.put(coll, new JSONObject().put("group", find(coll)[0]).put("items", new JSONObject().put("1", 1)));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            return all;
        });
    }

    private static Object[] find(String id) {
        for (Object[] asset : CATALOGUE) {
            if (asset[1].equals(id)) {
                return asset;
            }
        }
        return null;
    }

    private static JSONArray words(int[] bits) {
        JSONArray array = new JSONArray();
        for (int b : bits) {
            array.put(b);
        }
        return array;
    }

    /** The ids of the assets the account owns, as a player's profile (user_info "assets") lists them. */
    synchronized JSONArray ownedIds(Account a) {
        JSONArray ids = new JSONArray();
        for (Object[] asset : CATALOGUE) {
            if ((owned(a)[(Integer) asset[4]] & (Integer) asset[5]) != 0) {
                ids.put(asset[1]);
            }
        }
        return ids;
    }

    /** The account's collections {id: {group, items}} (a copy), as its profile (user_info "coll") lists them. */
    synchronized JSONObject collectionsOf(Account a) throws JSONException {
        return new JSONObject(collections(a).toString());
    }

    /** "coll" {id: {group, items}} first (the wardrobe sorts the rows by it), then "assets" {smile, shirt, frame, owned, selected}. */
    private void sendAssets(GameServerStandIn.Session s) throws JSONException {
        Account a = s.getAccount();
        if (a == null) {
            return;
        }
        JSONObject reply = new JSONObject();
        for (Object[] asset : CATALOGUE) {
            if (!reply.has((String) asset[0])) {
                reply.put((String) asset[0], new JSONArray());
            }
            reply.getJSONArray((String) asset[0]).put(new JSONObject().put("id", asset[1])
                    .put("name", new JSONObject().put("en", asset[2]).put("ru", asset[2]))
                    .put("description", asset[2] + ", " + asset[3] + " coins").put("price", asset[3])
                    .put("index", asset[4]).put("mask", asset[5]).put("level", 0));
        }
        synchronized (this) {
            reply.put("owned", words(owned(a)));
            reply.put("selected", words(selected(a)));
            s.send("coll", new JSONObject(collections(a).toString()));
        }
        s.send("assets", reply);
    }

    /** "asset_select" {id}: an owned asset becomes the one chosen of its kind; the assets are sent again. */
    private void selectAsset(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Object[] asset = find(p.optString("id"));
        Account a = s.getAccount();
        if (a == null || asset == null) {
            return;
        }
        synchronized (this) {
            int index = (Integer) asset[4], mask = (Integer) asset[5];
            if ((owned(a)[index] & mask) != mask) {
                s.send("err", new JSONObject().put("code", "forbidden"));
                return;
            }
            selected(a)[index] = mask;
        }
        sendAssets(s);
    }

    /** "buy_asset" {id}: the price is taken from the coins (uu "coins"), the asset owned; err no_coins if short. */
    private void buyAsset(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Object[] asset = find(p.optString("id"));
        Account a = s.getAccount();
        if (a == null || asset == null) {
            return;
        }
        synchronized (this) {
            if (!pay(s, a, (Integer) asset[3])) {
                return;
            }
            owned(a)[(Integer) asset[4]] |= (Integer) asset[5];
        }
        sendAssets(s);
    }

    /** Takes the coins if the account has them, else answers err {code: "no_coins"}. */
    private boolean pay(GameServerStandIn.Session s, Account a, long price) throws JSONException {
        if (a.getCoins() < price) {
            s.send("err", new JSONObject().put("code", "no_coins"));
            return false;
        }
        server.updateUser(a, "coins", String.valueOf(a.getCoins() - price));
        return true;
    }

    /**
     * "gift_asset" {to_id, asset_id}: the giver pays the price; the receiver owns it and, when online, is told
     * (give_asset {id, index, mask, name}).
     */
    private void giftAsset(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Object[] asset = find(p.optString("asset_id"));
        Account to = server.findAccount(p.optLong("to_id"));
        Account a = s.getAccount();
        if (a == null || asset == null || to == null) {
            return;
        }
        synchronized (this) {
            if (!pay(s, a, (Integer) asset[3])) {
                return;
            }
            owned(to)[(Integer) asset[4]] |= (Integer) asset[5];
        }
        sendTo(to, "give_asset", new JSONObject().put("id", asset[1]).put("index", asset[4]).put("mask", asset[5])
                .put("name", new JSONObject().put("en", asset[2])));
    }

    /**
     * "gift_coll_item" {coll_id, item_id, to_id}: one spare copy (the giver keeps at least one) moves to the
     * receiver, who is told when online (give_coll_item {coll_id, item_id, from}); the giver gets "coll" again.
     */
    private void giftCollItem(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = s.getAccount();
        Account to = server.findAccount(p.optLong("to_id"));
        String coll = p.optString("coll_id"), item = p.optString("item_id");
        if (a == null || to == null || to == a) {
            return;
        }
        synchronized (this) {
            JSONObject mine = collections(a).optJSONObject(coll);
            JSONObject theirs = collections(to).optJSONObject(coll);
            if (mine == null || theirs == null || mine.getJSONObject("items").optInt(item) < 2) {
                s.send("err", new JSONObject().put("code", "forbidden"));
                return;
            }
            mine.getJSONObject("items").put(item, mine.getJSONObject("items").optInt(item) - 1);
            theirs.getJSONObject("items").put(item, theirs.getJSONObject("items").optInt(item) + 1);
            s.send("coll", new JSONObject(collections(a).toString()));
        }
        sendTo(to, "give_coll_item", new JSONObject().put("coll_id", coll).put("item_id", item).put("from", a.getName()));
    }

    private void sendTo(Account account, String cmd, JSONObject params) {
        for (GameServerStandIn.Session session : server.getSessions()) {
            if (session.getAccount() == account) {
                session.send(cmd, params);
            }
        }
    }

    // ---- coin shop (the store's purchase, checked here) and credits

    /** "get_android_purchase_ids": android_purchase_ids {ids: products asked of the store, shop_ids: those listed}. */
    private void purchaseIds(GameServerStandIn.Session s) throws JSONException {
        s.send("android_purchase_ids", new JSONObject().put("ids", new JSONArray(PRODUCTS))
                .put("shop_ids", new JSONArray(SHOP_PRODUCTS)));
    }

    /**
     * "verify_purchase" {purchase_data, signature}: a paid order (purchaseState 0) of a coin product not paid out
     * before adds its coins (uu "coins") and is confirmed (verify_purchase_success {order_id}), so the client
     * consumes it.
     */
    private void verifyPurchase(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = s.getAccount();
        JSONObject purchase = new JSONObject(p.optString("purchase_data", "{}"));
        String order = purchase.optString("orderId");
        String product = purchase.optString("productId");
        if (a == null || order.isEmpty() || purchase.optInt("purchaseState", -1) != 0
                || !product.matches("coins_[0-9]+")) {
            return;
        }
        synchronized (this) {
            if (orders.add(order)) {
                long coins = Long.parseLong(product.substring("coins_".length()));
                server.updateUser(a, "coins", String.valueOf(a.getCoins() + coins));
            }
        }
        s.send("verify_purchase_success", new JSONObject().put("order_id", order));
    }

    /**
     * "get_points_price": points_price {ids [{id, price, quantity}]}, after ad_nets {admob, unity}: the ad
     * networks that pay for the free package.
     */
    private void pointsPrice(GameServerStandIn.Session s) throws JSONException {
        s.send("ad_nets", new JSONObject().put("admob", true).put("unity", true));
        JSONArray ids = new JSONArray();
        for (Object[] pack : POINTS_PRICE) {
            ids.put(new JSONObject().put("id", pack[0]).put("price", pack[1]).put("quantity", pack[2]));
        }
        s.send("points_price", new JSONObject().put("ids", ids));
    }

    /**
     * "buy_points" {id}: the package's coins are paid (err no_coins if short; the free one within the wait: err
     * forbidden), its credits added: buy_points_success {points}.
     */
    private void buyPoints(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = s.getAccount();
        if (a == null) {
            return;
        }
        for (Object[] pack : POINTS_PRICE) {
            if (pack[0].equals(p.optString("id"))) {
                long points;
                synchronized (this) {
                    if (!((Integer) pack[1] > 0 ? pay(s, a, (Integer) pack[1]) : takeFree(s, a))) {
                        return;
                    }
                    points = a.getPoints() + (Integer) pack[2];
                    server.updateUser(a, "points", String.valueOf(points));
                }
                s.send("buy_points_success", new JSONObject().put("points", points));
                return;
            }
        }
    }

    /**
     * The free credits are taken at most once per LobbyCommands.FREE_INTERVAL; asked for too early: err forbidden
     * {params: {count: 0 (none to take now), tl: the seconds left}}.
     */
    private boolean takeFree(GameServerStandIn.Session s, Account a) throws JSONException {
        Long taken = freeTaken.get(a.getId());
        long left = taken == null ? 0 : LobbyCommands.FREE_INTERVAL - (System.currentTimeMillis() - taken) / 1000;
        if (left > 0) {
            s.send("err", new JSONObject().put("code", "forbidden")
                    .put("params", new JSONObject().put("count", 0).put("tl", left)));
            return false;
        }
        freeTaken.put(a.getId(), System.currentTimeMillis());
        return true;
    }

    // ---- account deletion (any account whose token the device holds)

    /** "delete_notice" {token}: delete_notice {token, text {en, ru}}: what deleting that account means. */
    private void deleteNotice(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = server.getAccounts().get(p.optString("token"));
        if (a == null) {
            return;
        }
        String en = "The account " + a.getName() + " (id " + a.getId() + ") will be deleted in " + DELETION_DAYS
                + " days. Until then it can be recovered.";
        s.send("delete_notice", new JSONObject().put("token", a.getToken()).put("text", new JSONObject().put("en", en).put("ru", en)));
    }

    /** "delete_account" {token}: the deletion is scheduled: delete_account {token, dtdel}. */
    private void deleteAccount(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = server.getAccounts().get(p.optString("token"));
        if (a == null) {
            return;
        }
        String date = new SimpleDateFormat(GameServerStandIn.TIME_FORMAT)
                .format(new Date(java.time.Instant.now().plus(java.time.Duration.ofDays(DELETION_DAYS)).toEpochMilli()));
        a.setDeletion(date);
        s.send("delete_account", new JSONObject().put("token", a.getToken()).put("dtdel", date));
    }

    /** "remove_deletion" {token}: the scheduled deletion is called off: remove_deletion {token}. */
    private void removeDeletion(GameServerStandIn.Session s, JSONObject p) throws JSONException {
        Account a = server.getAccounts().get(p.optString("token"));
        if (a == null || a.getDeletion() == null) {
            return;
        }
        a.setDeletion(null);
        s.send("remove_deletion", new JSONObject().put("token", a.getToken()));
    }
}
