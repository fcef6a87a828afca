package qsbk.app.core.web.b.a;

import org.json.JSONObject;

import qsbk.app.core.web.b.Plugin;

/**
 * Live plugin: "view" opens the live room of args channel_id and source.
 */
public class LivePlugin extends Plugin {

    @Override
    protected void exec(String action, JSONObject args) {
        if ("view".equals(action)) {
            provider().toLive(mHost.getCurActivity(), args.optString("channel_id"), args.optString("source"), 0);
        }
    }
}
