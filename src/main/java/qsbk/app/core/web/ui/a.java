package qsbk.app.core.web.ui;

import android.webkit.WebChromeClient;

/**
 * The chrome client of the app's pages; the screen showing a page adds prompts, progress and title.
 */
public class a extends WebChromeClient {
}
