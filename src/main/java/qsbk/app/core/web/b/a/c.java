package qsbk.app.core.web.b.a;

import org.json.JSONObject;

import qsbk.app.core.web.b.b;

/**
 * Live plugin: "view" opens the live room of args channel_id and source.
 */
public class c extends b {

    @Override
    protected void exec(String action, JSONObject args) {
        if ("view".equals(action)) {
            provider().toLive(mHost.getCurActivity(), args.optString("channel_id"), args.optString("source"), 0);
        }
    }
}
