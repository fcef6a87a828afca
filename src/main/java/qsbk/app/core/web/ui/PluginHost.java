package qsbk.app.core.web.ui;

import android.app.Activity;
import android.content.Intent;

import qsbk.app.core.web.b.Plugin;

/**
 * The screen that shows a page, as its plugins see it.
 */
public interface PluginHost {

    Activity getCurActivity();

    /** The plugin that gets the screen's next activity result. */
    void setFocusPlugin(Plugin plugin);

    void startActivityForResult(Plugin plugin, Intent intent, int requestCode);

    /** Loads the page again. */
    void reloadUrl();
}
