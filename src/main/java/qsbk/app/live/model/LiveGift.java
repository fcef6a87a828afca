package qsbk.app.live.model;

/**
 * The gift of a live message: id (i), name (n), image (m).
 */
public class LiveGift {

    public long i;
    public String n;
    public String m;
}
