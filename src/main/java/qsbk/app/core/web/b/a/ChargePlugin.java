package qsbk.app.core.web.b.a;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

import qsbk.app.core.web.b.Plugin;


/**
 * Charge plugin: "pay" opens the app's payment screen and answers whether it paid and the balance.
 */
public class ChargePlugin extends Plugin {

    private static final int REQUEST_PAY = 3002;

    @Override
    protected void exec(String action, JSONObject args) {
        if ("pay".equals(action)) {
            mHost.setFocusPlugin(this);
            provider().toPay(mHost.getCurActivity(), REQUEST_PAY);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_PAY) {
            answer(json("paid", resultCode == Activity.RESULT_OK, "balance", provider().getBalance()));
        }
    }
}
