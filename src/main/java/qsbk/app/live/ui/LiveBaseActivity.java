package qsbk.app.live.ui;

import android.os.Bundle;

import qsbk.app.core.d.a_2;
import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.ui.a.LiveActivityHolder;

/**
 * Base of the live room screens: while one is open the app is living (a_2.isLiving) and it is the
 * room that LiveActivityHolder stops.
 */
public abstract class LiveBaseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        a_2.getInstance().setLiving(true);
        LiveActivityHolder.setLivingActivity(this);
    }

    @Override
    protected void onDestroy() {
        LiveActivityHolder.setLivingActivity(null);
        a_2.getInstance().setLiving(false);
        super.onDestroy();
    }

    /** Ends the stream shown: the room closes. */
    public void setStopLive() {
        finish();
    }
}
