package qsbk.app.core.model;

/**
 * One target on the share screen: its name and icon (resource ids).
 */
public class ShareItem {
    public final int name;
    public final int icon;

    public ShareItem(int name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
