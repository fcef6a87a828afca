/*
 * The stand-in server's answers for user pages (see Server): editing my profile, finding users
 * and my blacklist.
 */
package stub.server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import stub.server.Server.ApiError;

/**
 * Edit renames the caller in place once no other user holds the name; search matches name
 * substrings or an exact nick id, nothing for an empty key; the blacklist puts the last-added
 * block first.
 */
public class UserApi {

    static void register(Server server) {
        final Store s = server.store;

        server.route("POST", "/v1/user/edit", req -> {
            JsonObject me = req.me();
            String name = req.param("name") != null ? req.param("name").trim() : "";
            if (name.isEmpty()) {
                throw new ApiError(-2, "昵称不能为空");
            }
            for (JsonObject u : s.users.values()) {
                if (u != me && u.get("name").getAsString().equals(name)) {
                    throw new ApiError(-2, "昵称已被使用");
                }
            }
            me.addProperty("name", name);
            if (req.param("intro") != null) {
                me.addProperty("intro", req.param("intro").trim());
            }
            JsonObject o = new JsonObject();
            o.add("user", s.userJson(me, me, req.base));
            return o;
        });
        // users whose name holds the key, or whose nick id is the key
        server.route("GET", "/v1/user/search", req -> {
            String key = req.param("key") != null ? req.param("key").trim() : "";
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject u : s.users.values()) {
                if (!key.isEmpty() && (u.get("name").getAsString().contains(key) || u.get("nick_id").getAsString().equals(key))) {
                    list.add(u);
                }
            }
            JsonObject o = new JsonObject();
            o.add("data", Api.users(s, Api.page(list, req.longParam("page", 1), (int) req.longParam("count", 20)), req));
            return o;
        });
        server.route("GET", "/v1/user/blacklist", req -> {
            List<JsonObject> list = new ArrayList<>();
            for (long id : Store.setOf(s.blocks, Store.id(req.me()))) {
                list.add(0, s.user(id));
            }
            JsonObject o = new JsonObject();
            o.add("data", Api.users(s, list, req));
            return o;
        });
    }
}
