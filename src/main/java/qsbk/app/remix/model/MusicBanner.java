package qsbk.app.remix.model;

/**
 * A banner of the music library: opens a song list ("music_list") or a page ("web").
 */
public class MusicBanner {
    public String pic_url;
    public String title;
    public String redirect_type;
    public String redirect_id;
}
