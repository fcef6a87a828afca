/*
 * Stand-in for the hot-patch SDK (com.taobao.hotfix), which no registry serves. There is no patch
 * server here: a query finds no patch and tells the listener so.
 */
package com.taobao.hotfix;

import android.app.Application;

public class HotFixManager {

    /** Result code: no new patch on the server. */
    public static final int CODE_NO_PATCH = 6;

    private static final HotFixManager INSTANCE = new HotFixManager();
    private a_2 mListener;

    public static HotFixManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Application application, String appVersion, String appId, boolean debug, a_2 listener) {
        mListener = listener;
    }

    public void queryNewHotPatch() {
        if (mListener != null) {
            mListener.onload(0, CODE_NO_PATCH, "no patch", 0);
        }
    }
}
