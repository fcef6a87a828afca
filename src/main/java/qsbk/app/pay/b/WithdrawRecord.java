package qsbk.app.pay.b;

/**
 * One withdrawal of income, as the server lists it.
 */
public class WithdrawRecord {

    /** "yyyy-MM-dd HH:mm:ss" */
    public String withdraw_time;
    public String money;
    /** 0 and 1 pending, 2 failed, else done */
    public int status;
    public String result;
}
