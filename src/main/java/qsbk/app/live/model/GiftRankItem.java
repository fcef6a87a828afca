package qsbk.app.live.model;

/**
 * One row of a gift rank: a user and the diamonds of the gifts counted.
 */
public class GiftRankItem {

    /** avatar; the server's key, which GiftRankFragment fills into the template named t */
    public String a;
    public String t;
    public String n;
    /** diamonds */
    public long c;
    /** level */
    public int l;
    /** place, from 1 */
    public int r;
}
