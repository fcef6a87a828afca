package qsbk.app.live.ui.b;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the live room that a share of it succeeded: the room adds itself as a listener
 * while it is open and hears the share type ("wb", "qq", "qzone", "wx", "wxtl").
 */
public class LiveShareManager {

    public interface ShareListener {
        void onShareSuccess(String shareType);
    }

    private static LiveShareManager sInstance;
    private final List<ShareListener> mListeners = new ArrayList<>();

    public static synchronized LiveShareManager getInstance() {
        if (sInstance == null) {
            sInstance = new LiveShareManager();
        }
        return sInstance;
    }

    public void addListener(ShareListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ShareListener listener) {
        mListeners.remove(listener);
    }

    public void notifyShareSuccess(String shareType) {
        for (ShareListener listener : new ArrayList<>(mListeners)) {
            listener.onShareSuccess(shareType);
        }
    }
}
