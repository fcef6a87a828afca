package qsbk.app.remix.model;

/**
 * A banner of the live list: its picture (url, height to width ratio) and where a tap leads:
 * redirect_type "web" (redirect_url), "user" or "live" (the user redirect_id of redirect_source,
 * platform_id on this platform).
 */
public class Banner {
    public String url;
    public float ratio;
    public String redirect_type;
    public String redirect_url;
    public long redirect_id;
    public long redirect_source;
    public long platform_id;
}
