/*
 * The stand-in server's list of a live room's admins (see Server), for the room's owner; Api
 * removes one (/v1/live/admin/cancel).
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stub.server.Server.ApiError;

/**
 * Lists the admins of the caller's room, rejecting any rid not its id, with each admin's avatar,
 * name, level and origin.
 */
public class LiveAdminApi {

    static void register(Server server) {
        final Store s = server.store;
        server.route("GET", "/v1/live/admin/list", req -> {
            JsonObject live = s.lives.get(Store.id(req.me()));
            if (live == null || live.get("id").getAsLong() != req.longParam("rid", 0)) {
                throw new ApiError(-2, "不是你的直播间");
            }
            JsonArray admins = new JsonArray();
            for (JsonElement id : live.getAsJsonArray("admins")) {
                JsonObject u = s.user(id.getAsLong());
                JsonObject admin = new JsonObject();
                admin.addProperty("a", Store.img(req.base, u.get("avatar").getAsString()));
                admin.addProperty("n", u.get("name").getAsString());
                admin.addProperty("l", s.level(u));
                admin.addProperty("s", u.get("origin").getAsLong());
                admin.addProperty("s_id", u.get("origin_id").getAsLong());
                admins.add(admin);
            }
            JsonObject o = new JsonObject();
            o.add("admins", admins);
            return o;
        });
    }
}
