package app.model;

import com.pelmelin.utils.RSTUserGroup;

/**
 * One entry of the friend list, keyed by id in FriendsScreen.friends. userType tells a friend from
 * a user who is not (or no longer) one; such entries get no row.
 */
public class Friend {
    public long id;
    public String name = "";
    /** Avatar address; empty or the text "null" when the user has none. */
    public String avatarUrl = "";
    public RSTUserGroup.USER_TYPE userType = RSTUserGroup.USER_TYPE.NOT_FRIEND;
    public boolean online;
    public long rating;
    public int level;
}
