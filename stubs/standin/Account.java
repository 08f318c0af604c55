// Part of the game server stand-in (see GameServerStandIn): one player account, kept in memory for the
// stand-in's run. The profile holds the values the client is sent as "uu" {k, v}, under those keys.
package standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Account {
    private final long id;
    private final String token;
    private final String created;
    /** uu key -> value, in the order they are sent after a login. */
    private final Map<String, String> profile = new LinkedHashMap<>();
    private String googleId;
    private String pushToken;
    private byte[] avatar;
    private int avatarVersion;
    /** The ids of the achievements reached, in the order reached (user_info "achieves"). */
    private final List<String> achieves = new ArrayList<>();
    /** When a requested deletion takes effect (server time format), null if none is pending. */
    private String deletion;

    Account(long id, String token, String name, String created) {
        this.id = id;
        this.token = token;
        this.created = created;
        profile.put("name", name);
        profile.put("rid", String.valueOf(id));
        profile.put("coins", String.valueOf(GameServerStandIn.START_COINS));
        profile.put("points", String.valueOf(GameServerStandIn.START_POINTS));
        profile.put("score", "0");
        profile.put("wins", "0");
        profile.put("points_win", "0");
        profile.put("achieves", "0");
        profile.put("friends_count", "0");
        profile.put("news", "false");
        profile.put("new_msg", "false");
    }

    public long getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    /** When the account was made, in the server's time format. */
    public String getCreated() {
        return created;
    }

    public synchronized String getName() {
        return profile.get("name");
    }

    public synchronized long getCoins() {
        return Long.parseLong(profile.get("coins"));
    }

    public synchronized long getPoints() {
        return Long.parseLong(profile.get("points"));
    }

    public synchronized long getScore() {
        return Long.parseLong(profile.get("score"));
    }

    /** One profile value by its uu key ("news", "new_msg", "achieves", ...), null if never set. */
    public synchronized String get(String key) {
        return profile.get(key);
    }

    /** A copy of every profile value, by uu key. */
    public synchronized Map<String, String> getProfile() {
        return new LinkedHashMap<>(profile);
    }

    synchronized void set(String key, String value) {
        profile.put(key, value);
    }

    public synchronized String getGoogleId() {
        return googleId;
    }

    synchronized void setGoogleId(String googleId) {
        this.googleId = googleId;
    }

    public synchronized String getPushToken() {
        return pushToken;
    }

    synchronized void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    /** The avatar image the client uploaded (update_avatar), or null. */
    public synchronized byte[] getAvatar() {
        return avatar;
    }

    synchronized int setAvatar(byte[] avatar) {
        this.avatar = avatar;
        return ++avatarVersion;
    }

    public synchronized List<String> getAchieves() {
        return new ArrayList<>(achieves);
    }

    /** Adds a reached achievement; the count reached. */
    synchronized int addAchieve(String id) {
        achieves.add(id);
        return achieves.size();
    }

    /** The date of a pending deletion (delete_account), or null. */
    public synchronized String getDeletion() {
        return deletion;
    }

    synchronized void setDeletion(String deletion) {
        this.deletion = deletion;
    }

    @Override
    public synchronized String toString() {
        return "Account{id=" + id + ", token=" + token + ", profile=" + profile + "}";
    }
}
