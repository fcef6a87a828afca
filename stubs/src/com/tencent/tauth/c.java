/*
 * Stand-in for the QQ SDK's API (com.tencent.tauth, names as the SDK's), which no registry serves.
 * A share goes to the QQ app for a result; the app answers through the caller's onActivityResult,
 * handed to onActivityResultData: cancelled, or "key_error_code" 0 (done) or an error. Without
 * the app the share fails.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class c {
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;

    private final String mAppId;

    private c(String appId) {
        mAppId = appId;
    }

    public static c createInstance(String appId, Context context) {
        return new c(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, b listener) {
        share(activity, "mqqapi://share/to_fri", params, REQUEST_QQ_SHARE, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, b listener) {
        share(activity, "mqqapi://share/to_qzone", params, REQUEST_QZONE_SHARE, listener);
    }

    private void share(Activity activity, String uri, Bundle params, int requestCode, b listener) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setPackage("com.tencent.mobileqq")
                .putExtras(params).putExtra("appid", mAppId);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new d(-6, "QQ is not installed"));
        }
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, b listener) {
        if (requestCode != REQUEST_QQ_SHARE && requestCode != REQUEST_QZONE_SHARE) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else if (data.getIntExtra("key_error_code", 0) == 0) {
            listener.onComplete(data.getStringExtra("key_response"));
        } else {
            listener.onError(new d(data.getIntExtra("key_error_code", 0), data.getStringExtra("key_error_msg")));
        }
        return true;
    }
}
