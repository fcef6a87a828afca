/*
 * The stand-in server's answers for the hot feed and the video screen (see Server): the hot list,
 * a video's comments, the app's config with the gift list, and the videos' media.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import stub.server.Server.ApiError;

/**
 * Seeds the store's comments from the seed data, putting each ahead of its video's earlier
 * comments and raising that video's comment count, then adds the hot list, comment, config and
 * media routes; the media route answers with a short text body rather than video bytes.
 */
public class FeedApi {

    static void register(Server server) {
        final Store s = server.store;
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : s.seed.getAsJsonArray("comments")) {
            JsonObject seed = e.getAsJsonObject();
            JsonObject v = s.videos.get(seed.get("video").getAsLong());
            JsonObject c = new JsonObject();
            c.addProperty("id", s.nextId());
            c.addProperty("author", seed.get("author").getAsLong());
            c.addProperty("content", seed.get("content").getAsString());
            c.addProperty("reply_to", 0);
            c.addProperty("created_at", now - seed.get("hours_ago").getAsLong() * 3600);
            s.comments.computeIfAbsent(Store.id(v), k -> new ArrayList<>()).add(0, c);
            v.addProperty("comment_count", v.get("comment_count").getAsInt() + 1);
        }

        // most liked first, then newest
        server.route("GET", "/v1/video/hot", req -> {
            List<JsonObject> list = new ArrayList<>(s.videos.values());
            list.sort(Comparator.comparingInt((JsonObject v) -> -v.get("vote_count").getAsInt()).thenComparing(v -> -Store.id(v)));
            JsonObject o = new JsonObject();
            o.add("feeds", Api.videos(s, Api.page(list, req.longParam("page", 1), (int) req.longParam("count", 10)), req));
            return o;
        });
        // newest first, with the video's counts
        server.route("GET", "/v1/video/(\\d+)/comments", req -> {
            JsonObject v = Api.video(s, req.id(1));
            List<JsonObject> list = s.comments.getOrDefault(req.id(1), Collections.emptyList());
            JsonArray comments = new JsonArray();
            for (JsonObject c : Api.page(list, req.longParam("page", 1), (int) req.longParam("count", 20))) {
                JsonObject o = c.deepCopy();
                o.add("author", s.userJson(s.user(c.get("author").getAsLong()), req.viewer, req.base));
                JsonObject to = s.user(c.get("reply_to").getAsLong());
                if (to != null) {
                    o.add("reply_to", s.userJson(to, req.viewer, req.base));
                } else {
                    o.remove("reply_to");
                }
                comments.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("comments", comments);
            o.addProperty("comment_count", v.get("comment_count").getAsInt());
            o.addProperty("vote_count", v.get("vote_count").getAsInt());
            return o;
        });
        server.route("GET", "/v1/config", req -> {
            JsonArray gifts = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("gift_list")) {
                JsonObject g = e.getAsJsonObject().deepCopy();
                g.addProperty("ig", Store.img(req.base, g.get("ig").getAsString()));
                gifts.add(g);
            }
            JsonObject o = new JsonObject();
            o.add("gifts", gifts);
            return o;
        });
        // A video's media: the server keeps no real recordings, so the body is a placeholder.
        server.route("GET", "/media/(\\d+)\\.mp4", req -> {
            if (!s.videos.containsKey(req.id(1))) {
                throw new ApiError(-303, "视频已被删除");
            }
            return ("video " + req.id(1)).getBytes(StandardCharsets.UTF_8);
        });
    }
}
