package qsbk.app.live.model;

/**
 * The body of a live message: its text (m, "$" standing for the gift's name), sender (u), count
 * (c) and gift (g).
 */
public class LiveMessageContent {

    public String m;
    public LiveUser u;
    public int c;
    public LiveGift g;
}
