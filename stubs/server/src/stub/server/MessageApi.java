/*
 * The stand-in server's message centre and push (see Server): my messages in summary and by type
 * with their unread counts, read once given out; a push to a user's devices (or to every device)
 * that also files a message of the centre, kept for the push stand-in to fetch by its token.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.server.Server.Req;

public class MessageApi {

    /** Types the summary gives one row for all, with their unread count. */
    static final List<String> GROUPED = Arrays.asList("like", "follow", "reward");
    /** Pushes that file no message. */
    static final List<String> PUSH_ONLY = Arrays.asList("daily_recommend", "follow_live", "system_logout");

    static void register(Server server) {
        final Store s = server.store;
        long now = System.currentTimeMillis() / 1000;
        for (JsonElement e : s.seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject().deepCopy();
            m.addProperty("id", s.nextId());
            m.addProperty("time", now - m.remove("minutes_ago").getAsLong() * 60);
            s.messages.add(m);
        }
        s.messages.sort(Comparator.comparingLong((JsonObject m) -> -m.get("time").getAsLong()));

        // one row a message, but one for each grouped type (its newest) with the type's unread count
        server.route("GET", "/v1/message/summary", req -> {
            long me = Store.id(req.me());
            List<JsonObject> rows = new ArrayList<>();
            Set<String> grouped = new HashSet<>();
            for (JsonObject m : mine(s, me, null)) {
                String type = m.get("type").getAsString();
                if (!GROUPED.contains(type) || grouped.add(type)) {
                    rows.add(m);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject m : Api.page(rows, req.longParam("page", 1), (int) req.longParam("count", 20))) {
                String type = m.get("type").getAsString();
                JsonObject o = messageJson(s, m, req);
                if (GROUPED.contains(type)) {
                    int unread = 0;
                    for (JsonObject same : mine(s, me, type)) {
                        unread += same.get("read").getAsBoolean() ? 0 : 1;
                    }
                    o.addProperty("unread", unread);
                } else {
                    m.addProperty("read", true);
                }
                list.add(o);
            }
            return answer(s, me, list);
        });
        server.route("GET", "/v1/message/list", req -> {
            long me = Store.id(req.me());
            JsonArray list = new JsonArray();
            for (JsonObject m : Api.page(mine(s, me, req.param("type")), req.longParam("page", 1), (int) req.longParam("count", 20))) {
                list.add(messageJson(s, m, req));
                m.addProperty("read", true);
            }
            return answer(s, me, list);
        });

        // Sends a push (a person's or a test's way to reach the app): to the devices bound to user
        // "to", or to every device. A push of a message type files that message for the user
        // ("from", "video", the text "message", redirect_* of "extra"); a forced logout also ends
        // the user's sessions. "notify" 1: the push service shows it as a notification ("title").
        server.route("POST", "/v1/push/send", req -> {
            String type = req.param("type");
            long to = req.longParam("to", 0);
            String text = req.param("message") != null ? req.param("message") : "";
            JsonObject extra = req.param("extra") != null ? Server.GSON.fromJson(req.param("extra"), JsonObject.class) : new JsonObject();
            if (to > 0 && !PUSH_ONLY.contains(type)) {
                JsonObject m = new JsonObject();
                m.addProperty("id", s.nextId());
                m.addProperty("to", to);
                m.addProperty("type", type);
                for (String key : new String[]{"from", "video"}) {
                    if (req.param(key) != null) {
                        m.addProperty(key, req.longParam(key, 0));
                    }
                }
                m.addProperty("system_notice".equals(type) ? "cont" : "reply", text);
                for (Map.Entry<String, JsonElement> e : extra.entrySet()) {
                    if (e.getKey().startsWith("redirect_")) {
                        m.add(e.getKey(), e.getValue());
                    }
                }
                m.addProperty("time", System.currentTimeMillis() / 1000);
                m.addProperty("read", false);
                s.messages.add(0, m);
            }
            if (to > 0 && "system_logout".equals(type)) {
                s.tokens.values().removeIf(id -> id == to);
            }
            JsonObject push = new JsonObject();
            push.addProperty("type", type);
            push.addProperty("message", text);
            push.addProperty("extra", extra.toString());
            if (to > 0) {
                push.addProperty("unread_count", unread(s, to));
            }
            JsonObject item = new JsonObject();
            item.addProperty("message", push.toString());
            item.addProperty("notify", "1".equals(req.param("notify")));
            item.addProperty("text", text);
            if (req.param("title") != null) {
                item.addProperty("title", req.param("title"));
            }
            int devices = 0;
            for (Map.Entry<String, Long> device : s.pushTokens.entrySet()) {
                if (to == 0 || device.getValue() == to) {
                    s.pushQueue.computeIfAbsent(device.getKey(), k -> new ArrayList<>()).add(item);
                    devices++;
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("devices", devices);
            return o;
        });
        // the push stand-in fetches what waits for its token
        server.route("GET", "/v1/push/pull", req -> {
            List<JsonObject> queued = s.pushQueue.remove(req.param("push_name") + ":" + req.param("push_token"));
            JsonArray list = new JsonArray();
            if (queued != null) {
                queued.forEach(list::add);
            }
            JsonObject o = new JsonObject();
            o.add("messages", list);
            return o;
        });
    }

    /** The user's messages, of a type or all, newest first. */
    static List<JsonObject> mine(Store s, long me, String type) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject m : s.messages) {
            if (m.get("to").getAsLong() == me && (type == null || type.equals(m.get("type").getAsString()))) {
                list.add(m);
            }
        }
        return list;
    }

    static int unread(Store s, long me) {
        int n = 0;
        for (JsonObject m : mine(s, me, null)) {
            n += m.get("read").getAsBoolean() ? 0 : 1;
        }
        return n;
    }

    static JsonObject answer(Store s, long me, JsonArray list) {
        JsonObject o = new JsonObject();
        o.add("messages", list);
        o.addProperty("unread", unread(s, me));
        return o;
    }

    /** A message as the app reads it: its user (the app's own for a notice), the video's id and cover. */
    static JsonObject messageJson(Store s, JsonObject m, Req req) {
        JsonObject o = m.deepCopy();
        for (String key : new String[]{"id", "to", "from", "video", "read"}) {
            o.remove(key);
        }
        JsonObject from = m.has("from") ? s.user(m.get("from").getAsLong()) : null;
        JsonObject user = from != null ? s.userJson(from, req.viewer, req.base) : new JsonObject();
        if (from == null) {
            user.addProperty("name", "官方通知");
        }
        o.add("user", user);
        if (m.has("video")) {
            o.addProperty("video_id", m.get("video").getAsLong());
            o.addProperty("icon", Store.img(req.base, "v" + m.get("video").getAsLong()));
        }
        return o;
    }
}
