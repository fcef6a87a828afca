package qsbk.app.remix.model;

import java.io.Serializable;
import java.util.ArrayList;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.User;

/**
 * A video of the feed, a live stream (stream_id set) or a local draft (draft set). Two videos are
 * the same when their ids are.
 */
public class Video extends CommonVideo {

    /** Ids of the list entries that are no video: the title rows of a grid, and a blank cell. */
    public static final long ID_TAB_LIVE = -1, ID_TAB_VIDEO = -2, ID_EMPTY_ARTICLE = -3;

    public User author;
    public Music song_data;
    public String video_url;
    public String content;
    public int vote_count;
    public int comment_count;
    public boolean voted;
    public int recommend_flag;
    public String location;
    public String loc;
    public String localDispatch;
    public int visitors_count;

    // draft data of a video not yet published
    public Draft draft;
    public String filter;
    public boolean beauty;
    public boolean reverse;
    public String recordDoneWay;
    public long coverTime;
    public double volume_rate = 1;
    public String latitude;
    public String longitude;
    public String city;
    public String district;
    public String savePath;
    public ArrayList<VideoRecordData> recordDatas;

    public static class Draft implements Serializable {
        public String path;
    }

    public static Video newInstance(long id) {
        Video video = new Video();
        video.id = id;
        return video;
    }

    /** Width to height of a cover in the grids: upright, 3 to 4. */
    public static float getRatio() {
        return 0.75f;
    }

    public String getThumbUrl() {
        return thumbnail_url != null ? thumbnail_url : pic_url;
    }

    public String getMusicName() {
        return song_data != null ? song_data.name : null;
    }

    public int getVoteCount() {
        return vote_count;
    }

    /** Viewers of a live stream. */
    public int getVisitorsCount() {
        return visitors_count;
    }

    /** A video the editors recommend (recommend_flag set). */
    public boolean isRecommendVideo() {
        return recommend_flag != 0;
    }

    /** The "no video" entry (id 0), such as a list's place for one more. */
    public boolean isEmpty() {
        return id == 0;
    }

    public String getPath() {
        return draft != null ? draft.path : null;
    }

    public String getFilter() {
        return filter;
    }

    public ArrayList<VideoRecordData> getRecordDatas() {
        return recordDatas;
    }

    public boolean hasDraft() {
        return draft != null;
    }

    public String getContent() {
        return content;
    }

    public String getVideoUrl() {
        return video_url;
    }

    public String getAuthorAvatar() {
        return author != null ? author.headurl : null;
    }

    /** "name - author" of the song, or "" without one. */
    public String getMusicNameAndAuthor() {
        if (song_data == null || song_data.name == null) {
            return "";
        }
        return song_data.author != null ? song_data.name + " - " + song_data.author : song_data.name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Video && ((Video) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }
}
