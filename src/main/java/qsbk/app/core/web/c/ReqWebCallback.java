package qsbk.app.core.web.c;

/**
 * The answer of a request made to the page (QsbkWebView.reqWeb).
 */
public interface ReqWebCallback {
    void onResult(String result);
}
