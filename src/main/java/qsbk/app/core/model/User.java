/*
 * Holds a user's profile, follow state, counters and coupon totals as parsed from the server, plus
 * a list of ranked coupon records. It is Serializable, nested record type included. Its only
 * logic, isMe, compares the user with the logged-in user that the UserInfoProvider of CoreUtils
 * reports.
 */
package qsbk.app.core.model;

import java.io.Serializable;
import java.util.List;

import qsbk.app.core.c.UserInfoProvider;
import qsbk.app.core.d.CoreUtils;

/**
 * A user as the server sends it. A user is known by its platform id (id) and by its origin and
 * the id it has there (origin, origin_id).
 */
public class User implements Serializable {

    public long id;
    public long origin;
    public long origin_id;
    public String name;
    public String headurl;
    public String avatar;
    public String intro;
    public String list_dec_url;
    public int level;
    public int like_count;
    public int follow_count;
    public int followed_count;
    public int pic_count;
    public long coupon_receive;
    public long coupon_send;
    public long nick_id;
    public boolean is_follow;
    public boolean is_followed;
    public boolean is_block;
    public boolean isliving;
    public int is_admin;
    public List<CouponRecord> coupon_record;

    /**
     * One entry of coupon_record: a user named by platform id and by origin pair, with an avatar,
     * a coupon amount and a rank.
     */
    public static class CouponRecord implements Serializable {
        public String avatar;
        public long coupon;
        public long id;
        public int origin;
        public long origin_id;
        public int rank;
    }

    public long getOrigin() {
        return origin;
    }

    public long getOriginId() {
        return origin_id;
    }

    public long getPlatformId() {
        return id;
    }

    public boolean isFollow() {
        return is_follow;
    }

    public boolean isMe() {
        UserInfoProvider provider = CoreUtils.getInstance().getUserInfoProvider();
        User me = provider != null ? provider.getUser() : null;
        // Matches on platform id only; the result is false when no provider is set or nobody is
        // logged in.
        return me != null && me.id == id;
    }
}
