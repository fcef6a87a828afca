/*
 * Keeps a static reference to the current live activity so other code can stop its live session;
 * stopping does nothing while none is set.
 */
package qsbk.app.live.ui.a;

import qsbk.app.live.ui.LiveBaseActivity;

/**
 * 直播间Holder
 */
public class LiveActivityHolder
{
    private static LiveBaseActivity mCurrentLivingActivity;

    public static void setLivingActivity(LiveBaseActivity activity)
    {
        mCurrentLivingActivity = activity;
    }

    public static void setStopLive()
    {
        if (null != mCurrentLivingActivity)
        {
            mCurrentLivingActivity.setStopLive();
        }
    }
}
