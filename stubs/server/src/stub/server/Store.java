/*
 * The stand-in server's state (see Server): users, follows, blocks, videos, likes, comments, live
 * streams, banners, gifts, sessions, messages and pushes, in memory, seeded from data.json.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Users, videos, lives and gifts are deep copies of the seed, with lives keyed by their author's
 * id rather than their own and each gift given a time from days_ago; banners keep the seed's own
 * objects. Ids from nextId start above 100000, and setOf creates a missing set on first use, so
 * even lookups such as isFollowing leave an empty set behind; sets keep insertion order. A login
 * token is a random UUID mapped to the user's id, and userByToken gives null for an unknown token.
 * level counts the thresholds in levels that exp reaches: with levels 0, 100, 500, an exp of 120
 * gives 2. The Json methods build a fresh object per call, recounting vote totals, videos,
 * follows, fans and gift coins by scanning the collections, and add follow and block flags only
 * when a viewer is given; videosOf lists in descending id order.
 */
public class Store {

    public final Map<Long, JsonObject> users = new TreeMap<>();
    public final Map<Long, JsonObject> videos = new TreeMap<>();
    public final Map<Long, JsonObject> lives = new TreeMap<>();
    public final List<JsonObject> banners = new ArrayList<>();
    public final List<JsonObject> gifts = new ArrayList<>();
    public final Map<Long, Set<Long>> follows = new HashMap<>();
    public final Map<Long, Set<Long>> blocks = new HashMap<>();
    public final Map<Long, Set<Long>> likes = new HashMap<>();
    public final Map<Long, List<JsonObject>> comments = new HashMap<>();
    public final Map<String, Long> tokens = new HashMap<>();
    /** push "name:token" of a device -> the user bound to it (0: none) */
    public final Map<String, Long> pushTokens = new HashMap<>();
    /** pushes a device has yet to fetch: push "name:token" -> [{message, notify, title, text}] */
    public final Map<String, List<JsonObject>> pushQueue = new HashMap<>();
    /** the message centre, newest first: {id, to, type, from, video, reply|cont, redirect_*, time, read} */
    public final List<JsonObject> messages = new ArrayList<>();
    /** songs by id; upload keys given out and not yet used: key -> {token, user} */
    public final Map<String, JsonObject> songs = new java.util.LinkedHashMap<>();
    public final Map<String, JsonObject> uploads = new HashMap<>();
    public final int[] levels;
    public final JsonObject seed;
    private long mNextId = 100000;

    public Store(JsonObject seed) {
        this.seed = seed;
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject().deepCopy();
            users.put(u.get("id").getAsLong(), u);
        }
        for (JsonElement e : seed.getAsJsonArray("follows")) {
            JsonArray pair = e.getAsJsonArray();
            setOf(follows, pair.get(0).getAsLong()).add(pair.get(1).getAsLong());
        }
        for (JsonElement e : seed.getAsJsonArray("videos")) {
            JsonObject v = e.getAsJsonObject().deepCopy();
            videos.put(v.get("id").getAsLong(), v);
        }
        for (JsonElement e : seed.getAsJsonArray("lives")) {
            JsonObject l = e.getAsJsonObject().deepCopy();
            lives.put(l.get("author").getAsLong(), l);
        }
        for (JsonElement e : seed.getAsJsonArray("banners")) {
            banners.add(e.getAsJsonObject());
        }
        long now = System.currentTimeMillis();
        for (JsonElement e : seed.getAsJsonArray("gifts")) {
            JsonObject g = e.getAsJsonObject().deepCopy();
            g.addProperty("time", now - g.get("days_ago").getAsLong() * 86400000L);
            gifts.add(g);
        }
        JsonArray table = seed.getAsJsonArray("levels");
        levels = new int[table.size()];
        for (int i = 0; i < levels.length; i++) {
            levels[i] = table.get(i).getAsInt();
        }
    }

    public static <K> Set<Long> setOf(Map<K, Set<Long>> map, K key) {
        return map.computeIfAbsent(key, k -> new LinkedHashSet<>());
    }

    public long nextId() {
        return ++mNextId;
    }

    public static long id(JsonObject o) {
        return o.get("id").getAsLong();
    }

    public String login(JsonObject user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, id(user));
        return token;
    }

    public JsonObject userByToken(String token) {
        Long id = tokens.get(token);
        return id != null ? users.get(id) : null;
    }

    public JsonObject user(long id) {
        return users.get(id);
    }

    public JsonObject userByOrigin(long origin, long originId) {
        for (JsonObject u : users.values()) {
            if (u.get("origin").getAsLong() == origin && u.get("origin_id").getAsLong() == originId) {
                return u;
            }
        }
        return null;
    }

    public boolean isFollowing(long from, long to) {
        return setOf(follows, from).contains(to);
    }

    public int fanCount(long id) {
        int n = 0;
        for (Set<Long> followed : follows.values()) {
            n += followed.contains(id) ? 1 : 0;
        }
        return n;
    }

    public List<JsonObject> videosOf(long author) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : videos.values()) {
            if (v.get("author").getAsLong() == author) {
                list.add(0, v);
            }
        }
        return list;
    }

    /** Coins of gifts to (or from) a user, since a time. */
    public long giftTotal(String side, long user, long since) {
        long total = 0;
        for (JsonObject g : gifts) {
            if (g.get(side).getAsLong() == user && g.get("time").getAsLong() >= since) {
                total += g.get("coin").getAsLong();
            }
        }
        return total;
    }

    public int level(JsonObject u) {
        int exp = u.get("exp").getAsInt();
        int level = 0;
        while (level < levels.length && exp >= levels[level]) {
            level++;
        }
        return level;
    }

    public static String img(String base, String key) {
        return base + "/img/" + key + ".png";
    }

    /** A user as the viewer sees it. */
    public JsonObject userJson(JsonObject u, JsonObject viewer, String base) {
        long id = id(u);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("origin", u.get("origin").getAsLong());
        o.addProperty("origin_id", u.get("origin_id").getAsLong());
        o.addProperty("name", u.get("name").getAsString());
        o.addProperty("headurl", img(base, u.get("avatar").getAsString()));
        o.addProperty("avatar", img(base, u.get("avatar").getAsString()));
        o.addProperty("intro", u.get("intro").getAsString());
        o.addProperty("nick_id", u.get("nick_id").getAsLong());
        o.addProperty("level", level(u));
        int likeCount = 0;
        for (JsonObject v : videosOf(id)) {
            likeCount += v.get("vote_count").getAsInt();
        }
        o.addProperty("like_count", likeCount);
        o.addProperty("pic_count", videosOf(id).size());
        o.addProperty("follow_count", setOf(follows, id).size());
        o.addProperty("followed_count", fanCount(id));
        o.addProperty("coupon_receive", giftTotal("to", id, 0));
        o.addProperty("coupon_send", giftTotal("from", id, 0));
        JsonObject live = lives.get(id);
        o.addProperty("isliving", live != null && live.get("status").getAsInt() == 1);
        if (viewer != null) {
            o.addProperty("is_follow", isFollowing(id(viewer), id));
            o.addProperty("is_followed", isFollowing(id, id(viewer)));
            o.addProperty("is_block", setOf(blocks, id(viewer)).contains(id));
        }
        return o;
    }

    /** A video as the viewer sees it. */
    public JsonObject videoJson(JsonObject v, JsonObject viewer, String base) {
        long id = id(v);
        JsonObject author = users.get(v.get("author").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.add("author", userJson(author, viewer, base));
        o.addProperty("pic_url", img(base, "v" + id));
        o.addProperty("thumbnail_url", img(base, "v" + id));
        o.addProperty("video_url", base + "/media/" + id + ".mp4");
        o.addProperty("content", v.get("content").getAsString());
        o.addProperty("vote_count", v.get("vote_count").getAsInt());
        o.addProperty("comment_count", v.get("comment_count").getAsInt());
        o.addProperty("voted", viewer != null && setOf(likes, id).contains(id(viewer)));
        o.addProperty("recommend_flag", v.get("recommend_flag").getAsInt());
        o.addProperty("loc", v.get("loc").getAsString());
        o.addProperty("location", v.get("loc").getAsString());
        if (v.has("song")) {
            o.add("song_data", v.get("song"));
        }
        JsonObject share = new JsonObject();
        share.addProperty("caption", v.get("content").getAsString());
        share.addProperty("url", base + "/share/video/" + id);
        share.addProperty("wb_info", author.get("name").getAsString());
        share.addProperty("title", author.get("name").getAsString());
        o.add("share", share);
        return o;
    }

    /** A live stream as the viewer sees it: a video with a stream id. */
    public JsonObject liveJson(JsonObject l, JsonObject viewer, String base) {
        JsonObject author = users.get(l.get("author").getAsLong());
        JsonObject o = new JsonObject();
        o.addProperty("id", l.get("id").getAsLong());
        o.addProperty("stream_id", l.get("stream_id").getAsString());
        o.add("author", userJson(author, viewer, base));
        o.addProperty("pic_url", img(base, "v" + l.get("id").getAsLong()));
        o.addProperty("thumbnail_url", img(base, "v" + l.get("id").getAsLong()));
        o.addProperty("content", l.get("content").getAsString());
        o.addProperty("location", l.get("loc").getAsString());
        o.addProperty("loc", l.get("loc").getAsString());
        o.addProperty("visitors_count", l.get("visitors_count").getAsInt());
        o.addProperty("video_url", base + "/live/" + l.get("stream_id").getAsString() + ".mp4");
        JsonObject share = new JsonObject();
        share.addProperty("caption", l.get("content").getAsString());
        share.addProperty("url", base + "/share/live/" + l.get("stream_id").getAsString());
        share.addProperty("wb_info", author.get("name").getAsString());
        share.addProperty("title", author.get("name").getAsString());
        o.add("share", share);
        return o;
    }
}
