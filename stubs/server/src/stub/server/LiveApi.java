/*
 * The stand-in server's live streams (see Server): a stream's media while it is live.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;

import stub.server.Server.ApiError;

public class LiveApi {

    static void register(Server server) {
        final Store s = server.store;

        // The server keeps no real stream, so the body is a placeholder; an ended one is gone.
        server.route("GET", "/live/([\\w-]+)\\.mp4", req -> {
            for (JsonObject l : s.lives.values()) {
                if (l.get("stream_id").getAsString().equals(req.match.group(1)) && l.get("status").getAsInt() == 1) {
                    return ("live " + req.match.group(1)).getBytes(StandardCharsets.UTF_8);
                }
            }
            throw new ApiError(-404, "直播已结束");
        });
    }
}
