package qsbk.app.core.model;

import java.io.Serializable;

/**
 * What a share carries: caption, link, Weibo text, title and image.
 */
public class Share implements Serializable {
    public String caption;
    public String url;
    public String wb_info;
    public String title;
    public String imageUrl;
}
