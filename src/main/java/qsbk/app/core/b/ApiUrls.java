/*
 * Holds the server paths as constants, each starting with "/" so that RequestManager.execute puts
 * the "server_url" setting in front of it; a string without that slash would be sent as a full
 * URL. Parameters never live in these strings: they come from the callback's getParams() and
 * become a query or a form body. Paths with a placeholder are filled with String.format before
 * they are handed over, so String.format(USER_INFO, 42L) gives "/v1/user/42/info".
 */
package qsbk.app.core.b;

/**
 * The server's paths. A %d takes the id the path names.
 */
public class ApiUrls {

    /**
     * %d accepts only integral arguments such as int or long; String.format throws
     * IllegalFormatConversionException if it is given a String id.
     */
    public static final String LOGIN = "/v1/user/login";
    public static final String LOGOUT = "/v1/user/logout";
    public static final String USER_INFO = "/v1/user/%d/info";
    public static final String USER_QUERY = "/v1/user/query";
    public static final String USER_VIDEO = "/v1/user/%d/videos";
    public static final String USER_EXP = "/v1/user/exp";
    public static final String USER_FOLLOW_LIST = "/v1/user/%d/follows";
    public static final String USER_FOLLOWED_LIST = "/v1/user/%d/fans";
    public static final String USER_FOLLOW_NEW = "/v1/user/follow";
    public static final String USER_UNFOLLOW_NEW = "/v1/user/unfollow";
    public static final String BLACKLIST_ADD = "/v1/user/%d/block";
    public static final String BLACKLIST_DELETE = "/v1/user/%d/unblock";
    public static final String BLACKLIST = "/v1/user/blacklist";
    public static final String USER_EDIT = "/v1/user/edit";
    public static final String USER_SEARCH = "/v1/user/search";

    public static final String GET_BALANCE = "/v1/pay/balance";
    public static final String TODAY_INCOME = "/v1/pay/income/today";
    public static final String WITHDRAW_RECORDS = "/v1/pay/withdraw/records";

    public static final String VIDEO_DETAIL = "/v1/video/%d";
    public static final String LIKE = "/v1/video/%d/like";
    public static final String UNLIKE = "/v1/video/%d/unlike";
    public static final String COMMENT = "/v1/video/%d/comment";
    public static final String VIDEO_HOT = "/v1/video/hot";
    public static final String VIDEO_COMMENTS = "/v1/video/%d/comments";
    public static final String VIDEO_RECOMMEND = "/v1/video/recommend";
    public static final String UPLOAD_VIDEO_TOKEN = "/v1/video/upload/token";
    public static final String UPLOAD_VIDEO = "/v1/video/upload";

    /**
     * The music paths use %s rather than %d, so their id may be any value, formatted through its
     * toString.
     */
    public static final String MUSIC_LIB = "/v1/music/lib";
    public static final String MUSIC_LIST = "/v1/music/list";
    public static final String MUSIC_RECOMMEND = "/v1/music/recommend";
    public static final String MUSIC_DETAIL = "/v1/music/%s";
    public static final String MUSIC_BATTLE = "/v1/music/%s/battle";

    /**
     * The live and rank paths have no placeholder, so they are passed to RequestManager as they
     * stand.
     */
    public static final String STREAM_RECOMMEND = "/v1/live/recommend";
    public static final String GET_LIVE_LIST = "/v1/live/list";
    public static final String GET_LIVE = "/v1/live/get";
    public static final String LIVE_ADMIN_CANCEL = "/v1/live/admin/cancel";
    public static final String LIVE_ADMIN_LIST = "/v1/live/admin/list";
    public static final String LIVE_GIFT_RANK = "/v1/live/rank/gift/total";
    public static final String LIVE_GIFT_RANK_WEEK = "/v1/live/rank/gift/week";
    public static final String LIVE_RANK_SEND_TOTAL = "/v1/live/rank/send/total";
    public static final String LIVE_RANK_SEND_WEEK = "/v1/live/rank/send/week";
    public static final String LIVE_RANK_RECEIVE_TOTAL = "/v1/live/rank/receive/total";
    public static final String LIVE_RANK_RECEIVE_WEEK = "/v1/live/rank/receive/week";

    public static final String CHECK_UPDATE = "/v1/app/version";
    /** Pages for WebActivity: one by its id, and the feedback form. */
    public static final String WEB_PAGE = "/web/page/%s";
    public static final String WEB_FEEDBACK = "/web/feedback";
    /**
     * CoreUtils.loadConfig sends a GET to this path. On err 0 it keeps the whole answer in the
     * "config" preference, and getGiftList reads the "gifts" array from there.
     */
    public static final String CONFIG = "/v1/config";

    /** The message centre: my messages in summary, and the messages of one type (both mark read). */
    public static final String MESSAGE_SUMMARY = "/v1/message/summary";
    public static final String MESSAGE_LIST = "/v1/message/list";

    /**
     * The push binding paths, which the push files reach through PushApi, a subclass of this
     * class.
     */
    public static final String BIND_PUSH_TOEKN = "/v1/push/bind";
    public static final String BIND_PUSH_USER_BIND = "/v1/push/user/bind";
    public static final String UNBIND_PUSH_TOEKN = "/v1/push/unbind";
}
