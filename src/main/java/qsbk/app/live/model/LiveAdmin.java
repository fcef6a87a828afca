package qsbk.app.live.model;

/**
 * One admin of a live room.
 */
public class LiveAdmin {

    /** avatar url */
    public String a;
    public String n;
    /** level */
    public int l;
    /** origin and the id there */
    public long s;
    public long s_id;
}
