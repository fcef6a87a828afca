package qsbk.app.remix.net.b;

import java.util.List;

import qsbk.app.remix.model.Video;

/**
 * A list of videos as the server sends it, also kept as drafts and caches.
 */
public class VideoList {
    public List<Video> feeds;
    public List<String> cover;
}
