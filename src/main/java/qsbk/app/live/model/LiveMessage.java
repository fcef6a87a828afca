package qsbk.app.live.model;

/**
 * A live message: its type (p; 6 is a gift) and its body (m).
 */
public class LiveMessage {

    public int p;
    public LiveMessageContent m;

    public long getGiftId() {
        return m != null && m.g != null ? m.g.i : 0;
    }
}
