package qsbk.app.live.ui;

import qsbk.app.core.ui.base.BaseActivity;

/**
 * Base of the live room screens.
 */
public abstract class LiveBaseActivity extends BaseActivity {

    /** Ends the stream shown (through LiveActivityHolder); the live room fills it in (issue 5). */
    public void setStopLive() {
    }
}
