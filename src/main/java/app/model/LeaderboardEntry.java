package app.model;

/**
 * One leaderboard or hall of fame entry, as built from a server row. The field names are the ones
 * the rows read: rating is the place shown above the name (and the sort key of the leaderboard
 * list), score is the count shown next to the trophy, and rank is the score the rank badge is
 * built from.
 */
public class LeaderboardEntry {
    public long userId;
    public String name;
    /** Avatar address; empty or the text "null" when the user has none. */
    public String avatarUrl;
    /** Frame asset folder, "frame_classic" for the plain frame. */
    public String frameName;
    /** Achievement folder, "no_achive" when there is none. */
    public String achieveName;
    /** Rank badge value (the row's "score"). */
    public long rank;
    /** Win streak ("pw"), which picks the glow behind the avatar. */
    public int level;
    /** The row's "count"; -1 when missing, which hides it. */
    public long score;
    /** The row's place; -1 when missing, which hides it. */
    public long rating;
    /** Premium end date ("dtp"); the crown shows while it is later than the server time. */
    public String crownUntil;

    public LeaderboardEntry(long id, String name, String avatar, String frame, String achieve,
                            long score, int pw, long count, long place, String dtp) {
        this.userId = id;
        this.name = name;
        this.avatarUrl = avatar;
        this.frameName = frame;
        this.achieveName = achieve;
        this.rank = score;
        this.level = pw;
        this.score = count;
        this.rating = place;
        this.crownUntil = dtp;
    }
}
