package qsbk.app.remix.ui.share.b;

/** Weibo sign-in settings of the app. */
public interface WeiboConstants {
    /** Where Weibo's sign-in page sends the user back: Weibo's default page for apps. */
    String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";
}
