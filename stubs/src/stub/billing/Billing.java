/*
 * Stand-in for the billing service that sells diamonds (a pay provider's payment sheet), which is
 * not rebuilt: no payment is ever made, so every purchase answers unpaid.
 */
package stub.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Billing {

    public interface Callback {
        void onResult(boolean paid);
    }

    /** Asks to buy item; the answer comes on the main thread, as the payment sheet closes. */
    public static void pay(Activity activity, String item, final Callback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(false);
            }
        });
    }
}
