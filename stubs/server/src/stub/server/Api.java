/*
 * The stand-in server's answers (see Server), one route a path of qsbk.app.core.b.d.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import stub.server.Server.ApiError;
import stub.server.Server.Req;

public class Api {

    static void register(Server server) {
        final Store s = server.store;

        // sign-in stand-in: a user's name and password give a token
        server.route("POST", "/v1/user/login", req -> {
            for (JsonObject u : s.users.values()) {
                if (u.get("name").getAsString().equals(req.param("name")) && u.get("password").getAsString().equals(req.param("password"))) {
                    JsonObject o = new JsonObject();
                    o.addProperty("token", s.login(u));
                    o.add("user", s.userJson(u, u, req.base));
                    return o;
                }
            }
            throw new ApiError(-2, "用户名或密码错误");
        });
        server.route("POST", "/v1/user/logout", req -> {
            req.me();
            s.tokens.remove(req.token);
            return new JsonObject();
        });
        server.route("GET", "/v1/user/(\\d+)/info", req -> {
            JsonObject u = user(s, req.id(1));
            JsonObject o = new JsonObject();
            JsonArray stream = new JsonArray();
            JsonObject live = s.lives.get(req.id(1));
            if (live != null && live.get("status").getAsInt() == 1) {
                stream.add(s.liveJson(live, req.viewer, req.base));
            }
            o.add("stream", stream);
            o.add("feeds", videos(s, page(s.videosOf(req.id(1)), 1, 15), req));
            o.add("user", s.userJson(u, req.viewer, req.base));
            return o;
        });
        server.route("GET", "/v1/user/query", req -> {
            JsonObject u = byOrigin(s, req.longParam("query_source", 0), req.longParam("query_source_id", 0));
            JsonObject o = s.userJson(u, req.viewer, req.base);
            o.addProperty("receive_total", o.get("coupon_receive").getAsLong());
            o.addProperty("send_total", o.get("coupon_send").getAsLong());
            o.add("t", templates(req));
            JsonArray topSenders = new JsonArray();
            int rank = 1;
            for (Map.Entry<Long, Long> row : rank(s, "from", Store.id(u), 0, 3)) {
                JsonObject sender = s.user(row.getKey());
                JsonObject r = new JsonObject();
                r.addProperty("a", sender.get("avatar").getAsString());
                r.addProperty("c", row.getValue());
                r.addProperty("b", row.getKey());
                r.addProperty("s", sender.get("origin").getAsLong());
                r.addProperty("p", sender.get("origin_id").getAsLong());
                r.addProperty("r", rank++);
                topSenders.add(r);
            }
            o.add("cr", topSenders);
            return o;
        });
        server.route("GET", "/v1/user/(\\d+)/videos", req -> {
            List<JsonObject> list = s.videosOf(req.id(1));
            long last = req.longParam("last_id", 0);
            if (last > 0) {
                list.removeIf(v -> Store.id(v) >= last);
            }
            JsonObject o = new JsonObject();
            o.addProperty("page", (int) req.longParam("page", 1));
            o.add("feeds", videos(s, page(list, 1, (int) req.longParam("count", 15)), req));
            return o;
        });
        server.route("GET", "/v1/user/exp", req -> {
            long key = req.longParam("user_id", 0);
            JsonObject u = null;
            for (JsonObject c : s.users.values()) {
                if (c.get("origin_id").getAsLong() == key || (u == null && Store.id(c) == key)) {
                    u = c;
                }
            }
            if (u == null) {
                throw new ApiError(-2, "没有这个用户");
            }
            int level = s.level(u);
            JsonObject o = new JsonObject();
            o.addProperty("l", level);
            o.addProperty("e", u.get("exp").getAsInt());
            o.addProperty("a", s.levels[Math.min(level, s.levels.length - 1)]);
            return o;
        });
        server.route("GET", "/v1/user/(\\d+)/(follows|fans)", req -> {
            long id = req.id(1);
            user(s, id);
            List<JsonObject> list = new ArrayList<>();
            if ("follows".equals(req.match.group(2))) {
                for (long to : Store.setOf(s.follows, id)) {
                    list.add(0, s.user(to));
                }
            } else {
                for (Map.Entry<Long, Set<Long>> f : s.follows.entrySet()) {
                    if (f.getValue().contains(id)) {
                        list.add(s.user(f.getKey()));
                    }
                }
            }
            JsonObject o = new JsonObject();
            o.add("data", users(s, page(list, req.longParam("page", 1), (int) req.longParam("count", 20)), req));
            return o;
        });
        server.route("POST", "/v1/user/(follow|unfollow)", req -> {
            boolean follow = "follow".equals(req.match.group(1));
            String prefix = follow ? "f_" : "unf_";
            long me = Store.id(req.me());
            long to = Store.id(byOrigin(s, req.longParam(prefix + "source", 0), req.longParam(prefix + "uid", 0)));
            if (to == me) {
                throw new ApiError(-2, "不能关注自己");
            }
            if (follow) {
                Store.setOf(s.follows, me).add(to);
            } else {
                Store.setOf(s.follows, me).remove(to);
            }
            return new JsonObject();
        });
        server.route("POST", "/v1/user/(\\d+)/(block|unblock)", req -> {
            long me = Store.id(req.me());
            long to = Store.id(byOrigin(s, req.longParam("f_source", 0), req.longParam("f_uid", 0)));
            if ("block".equals(req.match.group(2))) {
                Store.setOf(s.blocks, me).add(to);
                Store.setOf(s.follows, me).remove(to);
            } else {
                Store.setOf(s.blocks, me).remove(to);
            }
            return new JsonObject();
        });

        server.route("GET", "/v1/pay/balance", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("coin", req.me().get("coin").getAsLong());
            return o;
        });
        server.route("GET", "/v1/pay/income/today", req -> {
            JsonObject o = new JsonObject();
            o.addProperty("today", req.me().get("income_today").getAsDouble());
            return o;
        });

        server.route("GET", "/v1/video/(\\d+)", req -> {
            JsonObject o = new JsonObject();
            o.add("feed", s.videoJson(video(s, req.id(1)), req.viewer, req.base));
            return o;
        });
        server.route("POST", "/v1/video/(\\d+)/(like|unlike)", req -> {
            long me = Store.id(req.me());
            JsonObject v = video(s, req.id(1));
            Set<Long> voters = Store.setOf(s.likes, req.id(1));
            if ("like".equals(req.match.group(2))) {
                if (!voters.add(me)) {
                    throw new ApiError(-100, "已经赞过了");
                }
                v.addProperty("vote_count", v.get("vote_count").getAsInt() + 1);
            } else {
                if (!voters.remove(me)) {
                    throw new ApiError(-101, "还没有赞过");
                }
                v.addProperty("vote_count", v.get("vote_count").getAsInt() - 1);
            }
            JsonObject o = new JsonObject();
            o.addProperty("count", v.get("vote_count").getAsInt());
            o.addProperty("comment_count", v.get("comment_count").getAsInt());
            return o;
        });
        server.route("POST", "/v1/video/(\\d+)/comment", req -> {
            JsonObject me = req.me();
            JsonObject v = video(s, req.id(1));
            String content = req.param("content");
            if (content == null || content.trim().isEmpty()) {
                throw new ApiError(-2, "评论不能为空");
            }
            JsonObject c = new JsonObject();
            c.addProperty("id", s.nextId());
            c.addProperty("author", Store.id(me));
            c.addProperty("content", content);
            c.addProperty("ref_id", req.longParam("ref_id", 0));
            c.addProperty("reply_to", req.longParam("reply_to", 0));
            c.addProperty("created_at", System.currentTimeMillis() / 1000);
            s.comments.computeIfAbsent(req.id(1), k -> new ArrayList<>()).add(0, c);
            v.addProperty("comment_count", v.get("comment_count").getAsInt() + 1);
            JsonObject o = new JsonObject();
            o.addProperty("vote_count", v.get("vote_count").getAsInt());
            o.addProperty("comment_count", v.get("comment_count").getAsInt());
            return o;
        });
        server.route("GET", "/v1/video/recommend", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject v : s.videos.values()) {
                if (v.get("recommend_flag").getAsInt() == 1) {
                    list.add(0, v);
                }
            }
            near(list, req);
            JsonObject o = new JsonObject();
            o.add("feeds", videos(s, page(list, req.longParam("page", 1), (int) req.longParam("count", 10)), req));
            JsonArray cover = new JsonArray();
            for (JsonObject v : list) {
                cover.add(Store.img(req.base, "v" + Store.id(v)));
            }
            o.add("cover", cover);
            return o;
        });
        server.route("POST", "/v1/video/upload/token", req -> MusicApi.uploadToken(s, req));

        server.route("GET", "/v1/live/recommend", req -> {
            List<JsonObject> list = living(s);
            near(list, req);
            JsonObject o = new JsonObject();
            o.add("feeds", lives(s, page(list, req.longParam("page", 1), (int) req.longParam("count", 10)), req));
            return o;
        });
        server.route("GET", "/v1/live/list", req -> {
            long page = req.longParam("page", 1);
            JsonObject o = new JsonObject();
            JsonArray banners = new JsonArray();
            if (page == 1) {
                for (JsonObject b : s.banners) {
                    JsonObject banner = b.deepCopy();
                    banner.addProperty("url", Store.img(req.base, banner.get("url").getAsString()));
                    if (banner.get("redirect_url").getAsString().startsWith("/")) {
                        banner.addProperty("redirect_url", req.base + banner.get("redirect_url").getAsString());
                    }
                    banners.add(banner);
                }
            }
            o.add("banners", banners);
            o.add("feeds", lives(s, page(living(s), page, 10), req));
            return o;
        });
        server.route("GET", "/v1/live/get", req -> {
            JsonObject u = byOrigin(s, req.longParam("creator_source", 0), req.longParam("creator_id", 0));
            JsonObject live = s.lives.get(Store.id(u));
            JsonObject o = live != null ? s.liveJson(live, req.viewer, req.base) : new JsonObject();
            o.addProperty("status", live != null ? live.get("status").getAsInt() : 0);
            return o;
        });
        server.route("POST", "/v1/live/admin/cancel", req -> {
            long me = Store.id(req.me());
            JsonObject live = null;
            for (JsonObject l : s.lives.values()) {
                if (l.get("id").getAsLong() == req.longParam("rid", 0)) {
                    live = l;
                }
            }
            if (live == null || live.get("author").getAsLong() != me) {
                throw new ApiError(-2, "不是你的直播间");
            }
            JsonObject admin = byOrigin(s, req.longParam("cm_source", 0), req.longParam("cm_uid", 0));
            JsonArray admins = live.getAsJsonArray("admins");
            if (!admins.remove(new com.google.gson.JsonPrimitive(Store.id(admin)))) {
                throw new ApiError(-2, "不是管理员");
            }
            return new JsonObject();
        });
        server.route("GET", "/v1/live/rank/(gift|send|receive)/(total|week)", req -> {
            String kind = req.match.group(1);
            long since = "week".equals(req.match.group(2)) ? System.currentTimeMillis() - 7 * 86400000L : 0;
            Long to = null;
            if ("gift".equals(kind)) {
                to = Store.id(byOrigin(s, req.longParam("t_s", 0), req.longParam("t_id", 0)));
            }
            List<Map.Entry<Long, Long>> rows = rank(s, "receive".equals(kind) ? "to" : "from", to, since, Integer.MAX_VALUE);
            long page = req.longParam("page", 1);
            int count = (int) req.longParam("count", 10);
            JsonArray ranking = new JsonArray();
            int n = 0;
            for (Map.Entry<Long, Long> row : page(rows, page, count)) {
                JsonObject u = s.user(row.getKey());
                JsonObject r = new JsonObject();
                r.addProperty("a", u.get("avatar").getAsString());
                r.addProperty("t", "a");
                r.addProperty("n", u.get("name").getAsString());
                r.addProperty("c", row.getValue());
                r.addProperty("s", u.get("origin").getAsLong());
                r.addProperty("i", u.get("origin_id").getAsLong());
                r.addProperty("l", s.level(u));
                r.addProperty("r", (int) ((page - 1) * count) + ++n);
                ranking.add(r);
            }
            JsonObject o = new JsonObject();
            o.add("f", ranking);
            o.add("t", templates(req));
            o.addProperty("s", to != null ? s.giftTotal("to", to, since) : 0);
            return o;
        });

        // a device's push token, bound to the user signed in on it; binding it again is -804 (the
        // device) or -805 (the same user)
        server.route("POST", "/v1/push/(bind|user/bind|unbind)", req -> {
            String token = req.param("push_name") + ":" + req.param("push_token");
            if ("unbind".equals(req.match.group(1))) {
                s.pushTokens.remove(token);
            } else if ("bind".equals(req.match.group(1))) {
                if (s.pushTokens.containsKey(token)) {
                    throw new ApiError(-804, "设备已绑定");
                }
                s.pushTokens.put(token, 0L);
            } else {
                long me = Store.id(req.me());
                if (Long.valueOf(me).equals(s.pushTokens.get(token))) {
                    throw new ApiError(-805, "用户已绑定");
                }
                s.pushTokens.put(token, me);
            }
            return new JsonObject();
        });
    }

    static JsonObject user(Store s, long id) {
        JsonObject u = s.user(id);
        if (u == null) {
            throw new ApiError(-2, "没有这个用户");
        }
        return u;
    }

    static JsonObject byOrigin(Store s, long origin, long originId) {
        JsonObject u = s.userByOrigin(origin, originId);
        if (u == null) {
            throw new ApiError(-2, "没有这个用户");
        }
        return u;
    }

    static JsonObject video(Store s, long id) {
        JsonObject v = s.videos.get(id);
        if (v == null) {
            throw new ApiError(-303, "视频已被删除");
        }
        return v;
    }

    static JsonObject templates(Req req) {
        JsonObject t = new JsonObject();
        t.addProperty("a", req.base + "/img/$.png");
        t.addProperty("g", req.base + "/img/$.png");
        return t;
    }

    /** Page `page` (from 1) of `count` items. */
    static <T> List<T> page(List<T> list, long page, int count) {
        int from = (int) Math.min(list.size(), Math.max(0, (page - 1) * count));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + count)));
    }

    static List<JsonObject> living(Store s) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject l : s.lives.values()) {
            if (l.get("status").getAsInt() == 1) {
                list.add(l);
            }
        }
        return list;
    }

    /** Nearest first when the request gives lat and lon. */
    static void near(List<JsonObject> list, Req req) {
        if (req.param("lat") == null || req.param("lon") == null) {
            return;
        }
        double lat = Double.parseDouble(req.param("lat"));
        double lon = Double.parseDouble(req.param("lon"));
        list.sort(Comparator.comparingDouble(o -> Math.hypot(o.get("lat").getAsDouble() - lat, o.get("lon").getAsDouble() - lon)));
    }

    /** Users by coins given ("from") or got ("to"), most first; `to` limits to gifts to that user. */
    static List<Map.Entry<Long, Long>> rank(Store s, String side, Long to, long since, int limit) {
        Map<Long, Long> totals = new HashMap<>();
        for (JsonObject g : s.gifts) {
            if (g.get("time").getAsLong() >= since && (to == null || g.get("to").getAsLong() == to)) {
                totals.merge(g.get(side).getAsLong(), g.get("coin").getAsLong(), Long::sum);
            }
        }
        List<Map.Entry<Long, Long>> rows = new ArrayList<>(totals.entrySet());
        rows.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        return rows.subList(0, Math.min(limit, rows.size()));
    }

    static JsonArray videos(Store s, Collection<JsonObject> list, Req req) {
        JsonArray a = new JsonArray();
        for (JsonObject v : list) {
            a.add(s.videoJson(v, req.viewer, req.base));
        }
        return a;
    }

    static JsonArray lives(Store s, Collection<JsonObject> list, Req req) {
        JsonArray a = new JsonArray();
        for (JsonObject l : list) {
            a.add(s.liveJson(l, req.viewer, req.base));
        }
        return a;
    }

    static JsonArray users(Store s, Collection<JsonObject> list, Req req) {
        JsonArray a = new JsonArray();
        for (JsonObject u : list) {
            a.add(s.userJson(u, req.viewer, req.base));
        }
        return a;
    }
}
