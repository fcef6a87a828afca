/*
 * Wraps a request in the activity's saving dialog. onPreExecute shows the dialog with the given
 * message, onFinished hides it, and a failure toasts the server's message. Subclasses add their
 * own params and onSuccess.
 */
package qsbk.app.remix.ui.user;

import qsbk.app.core.b.ResponseCallback;
import qsbk.app.core.d.ToastUtils;
import qsbk.app.core.ui.base.BaseActivity;

/**
 * A request made behind the screen's "saving" dialog; a failure shows the server's message.
 */
public class SavingCallback extends ResponseCallback {

    private final BaseActivity mActivity;
    private final int mMessage;

    public SavingCallback(BaseActivity activity, int messageRes) {
        mActivity = activity;
        mMessage = messageRes;
    }

    @Override
    public void onPreExecute() {
        mActivity.showSavingDialog(mMessage);
    }

    @Override
    public void onFailed(int code, String msg) {
        ToastUtils.Short(msg);
    }

    @Override
    public void onFinished() {
        mActivity.hideSavingDialog();
    }
}
