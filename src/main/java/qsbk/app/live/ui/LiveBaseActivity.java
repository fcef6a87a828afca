package qsbk.app.live.ui;

import qsbk.app.core.ui.base.BaseActivity;

/**
 * Base of the live room screens.
 */
public abstract class LiveBaseActivity extends BaseActivity {
}
