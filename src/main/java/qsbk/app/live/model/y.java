package qsbk.app.live.model;

/**
 * The body of a live message: its text (m, "$" standing for the gift's name), sender (u), count
 * (c) and gift (g).
 */
public class y {

    public String m;
    public ax u;
    public int c;
    public v g;
}
