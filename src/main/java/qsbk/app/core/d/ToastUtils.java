/*
 * Shows short or long toasts with the app context. Each toast is posted to the main looper, so any
 * thread can call these methods, and the toast appears after the work already queued on the main
 * thread.
 */
package qsbk.app.core.d;

import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toasts, from any thread.
 */
public class ToastUtils {

    public static void Short(int res) {
        Short(CoreUtils.getInstance().getAppContext().getString(res));
    }

    public static void Short(String msg) {
        show(msg, Toast.LENGTH_SHORT);
    }

    public static void Long(String msg) {
        show(msg, Toast.LENGTH_LONG);
    }

    private static void show(final String msg, final int duration) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CoreUtils.getInstance().getAppContext(), msg, duration).show();
            }
        });
    }
}
