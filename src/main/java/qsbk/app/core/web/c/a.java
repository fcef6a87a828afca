package qsbk.app.core.web.c;

/**
 * The answer of a request made to the page (QsbkWebView.reqWeb).
 */
public interface a {
    void onResult(String result);
}
