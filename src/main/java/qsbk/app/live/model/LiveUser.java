package qsbk.app.live.model;

/**
 * The sender of a live message: origin (or), id there (i), avatar (av), name (n).
 */
public class LiveUser {

    public int or;
    public long i;
    public String av;
    public String n;
}
