/*
 * Opens the start-live screen only for a logged-in user; otherwise it opens login with request
 * code 1001 and routes from the result.
 */
package qsbk.app.remix.ui.live;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import qsbk.app.remix.a.AppRouter;
import qsbk.app.remix.a.UserManager;

public class LiveEntryActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1001) {
            if (resultCode == RESULT_OK) {
                AppRouter.toStartLive(this);
            }
            // Finishing on any result for 1001, cancelled or not, keeps this screen from staying
            // on the stack.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!UserManager.getInstance().isLogin()) {
            AppRouter.toLogin(this, 1001);
        } else {
            AppRouter.toStartLive(this);
            finish();
        }
    }
}
