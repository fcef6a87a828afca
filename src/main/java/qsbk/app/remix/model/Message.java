package qsbk.app.remix.model;

import java.io.Serializable;

import qsbk.app.core.model.User;

/**
 * A message of the message centre: what user did (type) to one of my videos (video_id, its cover
 * icon), or a notice of the app's own. In the summary list, unread counts the unread messages of
 * its type. time: seconds since 1970.
 */
public class Message implements Serializable {

    public String type;
    public User user;
    public String reply;
    public String cont;
    public String icon;
    public long video_id;
    public long time;
    public int unread;
    public String redirect_type;
    public String redirect_id;
    public String redirect_title;

    public String getUserName() {
        return user != null ? user.name : null;
    }

    public String getUserAvatar() {
        return user != null ? user.avatar : null;
    }

    public User getUser() {
        return user;
    }

    public Video getArticle() {
        Video video = Video.newInstance(video_id);
        video.pic_url = icon;
        return video;
    }

    public boolean isLikeType() {
        return "like".equals(type);
    }

    public boolean isCommentType() {
        return "comment".equals(type);
    }

    public boolean isCommentReplyType() {
        return "reply".equals(type);
    }

    public boolean isFollowType() {
        return "follow".equals(type);
    }

    public boolean isEditRecommendType() {
        return "system_index_recommend".equals(type);
    }

    public boolean isSystemNotice() {
        return "system_notice".equals(type);
    }

    public boolean isRewardType() {
        return "reward".equals(type);
    }

    /** I follow the user back. */
    public boolean isFollowUser() {
        return user != null && user.isFollow();
    }
}
