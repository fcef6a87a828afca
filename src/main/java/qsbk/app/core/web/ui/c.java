package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Intent;

import qsbk.app.core.web.b.b;

/**
 * The screen that shows a page, as its plugins see it.
 */
public interface c {

    Activity getCurActivity();

    /** The plugin that gets the screen's next activity result. */
    void setFocusPlugin(b plugin);

    void startActivityForResult(b plugin, Intent intent, int requestCode);

    /** Loads the page again. */
    void reloadUrl();
}
