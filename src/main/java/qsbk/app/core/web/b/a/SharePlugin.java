/*
 * Turns a page's share call into the video-shaped object the app's share screen takes. The Share
 * goes inside a CommonVideo with no stream id, so it counts as not live, and the image doubles as
 * the thumbnail. The call then goes to the provider with the source "web"; any other action is
 * ignored.
 */
package qsbk.app.core.web.b.a;

import org.json.JSONObject;

import qsbk.app.core.model.CommonVideo;
import qsbk.app.core.model.Share;
import qsbk.app.core.web.b.Plugin;

/**
 * Share plugin: "share" shares what args give (title, content, url, img) as a web share.
 */
public class SharePlugin extends Plugin {

    @Override
    protected void exec(String action, JSONObject args) {
        if ("share".equals(action)) {
            Share share = new Share();
            // Missing arguments become empty strings, because optString returns "" for absent
            // keys.
            share.caption = args.optString("title");
            share.wb_info = args.optString("content");
            share.url = args.optString("url");
            share.imageUrl = args.optString("img");
            CommonVideo video = new CommonVideo();
            video.share = share;
            video.thumbnail_url = share.imageUrl;
            provider().toShare(mHost.getCurActivity(), video, "web");
        }
    }
}
