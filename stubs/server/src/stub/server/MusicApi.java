/*
 * The stand-in server's music and upload answers (see Server): the music library (banners and
 * lists), lists and recommended songs, a song with the videos made with it and their battles (the
 * videos in pairs, most liked first), the songs' audio (a tone of the song's pitch), and the
 * upload of a published video under the key and token the server gave.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import stub.server.Server.ApiError;
import stub.server.Server.Req;

/**
 * Loads the seed songs into the store, then adds the music and upload routes. A song's URL leads
 * to a generated sine tone, not to stored audio. The upload route keeps only the video's details
 * and its byte count, so no video file is saved. uploadToken gives out a key and token that the
 * upload route removes on its first use and checks against the caller's login.
 */
public class MusicApi {

    static void register(Server server) {
        final Store s = server.store;
        for (JsonElement e : s.seed.getAsJsonArray("songs")) {
            JsonObject song = e.getAsJsonObject().deepCopy();
            s.songs.put(song.get("id").getAsString(), song);
        }

        server.route("GET", "/v1/music/lib", req -> {
            JsonArray banners = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("music_banners")) {
                JsonObject b = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("pic_url", Store.img(req.base, b.get("pic").getAsString()));
                o.addProperty("title", b.get("title").getAsString());
                o.addProperty("redirect_type", b.get("redirect_type").getAsString());
                o.addProperty("redirect_id", b.get("redirect_id").getAsString());
                banners.add(o);
            }
            JsonArray libs = new JsonArray();
            for (JsonElement e : s.seed.getAsJsonArray("music_libs")) {
                JsonObject l = e.getAsJsonObject();
                JsonObject o = new JsonObject();
                o.addProperty("id", l.get("id").getAsString());
                o.addProperty("name", l.get("name").getAsString());
                o.addProperty("cover", Store.img(req.base, l.get("cover").getAsString()));
                libs.add(o);
            }
            JsonObject o = new JsonObject();
            o.add("banners", banners);
            o.add("libs", libs);
            return o;
        });
        server.route("GET", "/v1/music/list", req -> {
            for (JsonElement e : s.seed.getAsJsonArray("music_libs")) {
                JsonObject l = e.getAsJsonObject();
                if (l.get("id").getAsString().equals(req.param("id"))) {
                    List<JsonElement> ids = new ArrayList<>();
                    l.getAsJsonArray("songs").forEach(ids::add);
                    return musics(s, Api.page(ids, req.longParam("page", 1), (int) req.longParam("count", 20)), req);
                }
            }
            throw new ApiError(-2, "没有这个歌单");
        });
        server.route("GET", "/v1/music/recommend", req -> musics(s, s.seed.getAsJsonArray("music_recommend"), req));
        server.route("GET", "/v1/music/([^/]+)", req -> {
            JsonObject song = song(s, req.match.group(1));
            List<JsonObject> list = videosOf(s, song);
            JsonObject o = new JsonObject();
            o.add("song", songJson(song, req.base));
            o.addProperty("count", list.size());
            o.add("feeds", Api.videos(s, Api.page(list, req.longParam("page", 1), (int) req.longParam("count", 18)), req));
            return o;
        });
        server.route("GET", "/v1/music/([^/]+)/battle", req -> {
            List<JsonObject> list = videosOf(s, song(s, req.match.group(1)));
            list.sort((a, b) -> b.get("vote_count").getAsInt() - a.get("vote_count").getAsInt());
            int pairs = (int) req.longParam("count", 5);
            int from = (int) Math.min(list.size() / 2 * 2, (req.longParam("page", 1) - 1) * pairs * 2);
            JsonObject o = new JsonObject();
            o.add("feeds", Api.videos(s, list.subList(from, Math.min(list.size() / 2 * 2, from + pairs * 2)), req));
            return o;
        });
        server.route("GET", "/music/([^/]+)\\.wav", req -> {
            JsonObject song = s.songs.get(req.match.group(1));
            if (song == null || !song.has("tone")) {
                throw new IllegalStateException("no audio for " + req.path);
            }
            return tone(song.get("tone").getAsInt());
        });

        server.route("POST", "/v1/video/upload", req -> {
            JsonObject up = s.uploads.remove(req.param("key"));
            if (up == null || !up.get("token").getAsString().equals(req.param("upload_token"))) {
                throw new ApiError(-3, "上传凭证无效");
            }
            JsonObject me = s.userByToken(req.param("token"));
            if (me == null || Store.id(me) != up.get("user").getAsLong()) {
                throw new ApiError(Server.ERR_TOKEN, "登录已失效，请重新登录");
            }
            if (req.body.length == 0) {
                throw new ApiError(-4, "视频文件是空的");
            }
            JsonObject v = new JsonObject();
            v.addProperty("id", s.nextId());
            v.addProperty("author", Store.id(me));
            v.addProperty("content", req.param("content") != null ? req.param("content") : "");
            v.addProperty("vote_count", 0);
            v.addProperty("comment_count", 0);
            v.addProperty("recommend_flag", 0);
            v.addProperty("loc", req.param("City") != null ? req.param("City") : "");
            v.addProperty("lat", number(req.param("Lat")));
            v.addProperty("lon", number(req.param("Lon")));
            v.addProperty("size", req.body.length);
            JsonObject song = s.songs.get(req.param("song_id"));
            if (song != null) {
                JsonObject data = new JsonObject();
                data.addProperty("id", song.get("id").getAsString());
                data.addProperty("name", song.get("name").getAsString());
                data.addProperty("author", song.get("author").getAsString());
                v.add("song", data);
            }
            s.videos.put(Store.id(v), v);
            return s.videoJson(v, me, req.base);
        });
    }

    /** A key and token for one upload; a video with its own sound gets a new song. */
    static JsonObject uploadToken(Store s, Req req) {
        JsonObject me = req.me();
        String key = "upload-" + s.nextId();
        JsonObject up = new JsonObject();
        up.addProperty("token", UUID.randomUUID().toString());
        up.addProperty("user", Store.id(me));
        s.uploads.put(key, up);
        String songId = "";
        if ("1".equals(req.param("origin_sound"))) {
            JsonObject song = new JsonObject();
            songId = "o" + s.nextId();
            song.addProperty("id", songId);
            song.addProperty("name", me.get("name").getAsString() + "的原声");
            song.addProperty("author", me.get("name").getAsString());
            s.songs.put(songId, song);
        }
        JsonObject o = new JsonObject();
        o.addProperty("key", key);
        o.addProperty("token", up.get("token").getAsString());
        o.addProperty("song_id", songId);
        return o;
    }

    static JsonObject song(Store s, String id) {
        JsonObject song = s.songs.get(id);
        if (song == null) {
            throw new ApiError(-2, "没有这首歌");
        }
        return song;
    }

    static JsonObject songJson(JsonObject song, String base) {
        String id = song.get("id").getAsString();
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", song.get("name").getAsString());
        o.addProperty("author", song.get("author").getAsString());
        o.addProperty("song_url", base + "/music/" + id + ".wav");
        o.addProperty("cover", Store.img(base, "m" + id));
        return o;
    }

    static JsonObject musics(Store s, Iterable<JsonElement> ids, Req req) {
        JsonArray a = new JsonArray();
        for (JsonElement id : ids) {
            a.add(songJson(song(s, id.getAsString()), req.base));
        }
        JsonObject o = new JsonObject();
        o.add("musics", a);
        return o;
    }

    /** The song's videos, newest first. */
    static List<JsonObject> videosOf(Store s, JsonObject song) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject v : s.videos.values()) {
            if (v.has("song") && v.getAsJsonObject("song").get("id").getAsString().equals(song.get("id").getAsString())) {
                list.add(0, v);
            }
        }
        return list;
    }

    static double number(String value) {
        try {
            return Double.parseDouble(value);
        } catch (RuntimeException ex) {
            return 0;
        }
    }

    /** Two seconds of a sine tone, 16 kHz 16-bit mono WAV. */
    static byte[] tone(int hz) {
        int rate = 16000;
        int samples = rate * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] header = {0x46464952, 36 + samples * 2, 0x45564157, 0x20746d66, 16, 0x10001, rate, rate * 2, 0x100002, 0x61746164, samples * 2};
        for (int h : header) {
            for (int i = 0; i < 4; i++) {
                out.write(h >> (8 * i));
            }
        }
        for (int i = 0; i < samples; i++) {
            int v = (int) (Math.sin(2 * Math.PI * hz * i / rate) * 8000);
            out.write(v);
            out.write(v >> 8);
        }
        return out.toByteArray();
    }
}
