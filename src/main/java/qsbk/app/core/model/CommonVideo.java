package qsbk.app.core.model;

import java.io.Serializable;

/**
 * A video or live stream as the core library sees it.
 */
public class CommonVideo implements Serializable {
    public long id;
    public String pic_url;
    public String thumbnail_url;
    public String stream_id;
    public Share share;

    public boolean isLiveVideo() {
        return stream_id != null && stream_id.length() > 0;
    }
}
