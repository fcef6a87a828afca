/*
 * The stand-in server's withdrawals of income (see Server): a user's records, newest first, with
 * their states and the total paid out.
 */
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Copies seed withdrawals once, turning days_ago into milliseconds; the route keeps the caller's
 * records, sums money of status 3 across all of them before paging, sorts newest first, then pages
 * and formats each.
 */
public class PayApi {

    /** status -> what the record says: 0 in review, 1 being paid, 2 failed, 3 paid */
    static final String[] RESULTS = {"审核中", "打款中", "提现失败", "已到账"};

    static void register(Server server) {
        final Store s = server.store;
        final List<JsonObject> withdrawals = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (JsonElement e : s.seed.getAsJsonArray("withdrawals")) {
            JsonObject w = e.getAsJsonObject().deepCopy();
            w.addProperty("time", now - w.get("days_ago").getAsLong() * 86400000L);
            withdrawals.add(w);
        }

        server.route("GET", "/v1/pay/withdraw/records", req -> {
            long me = Store.id(req.me());
            List<JsonObject> mine = new ArrayList<>();
            long total = 0;
            for (JsonObject w : withdrawals) {
                if (w.get("user").getAsLong() == me) {
                    mine.add(w);
                    total += w.get("status").getAsInt() == 3 ? w.get("money").getAsLong() : 0;
                }
            }
            mine.sort((a, b) -> Long.compare(b.get("time").getAsLong(), a.get("time").getAsLong()));
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JsonArray records = new JsonArray();
            for (JsonObject w : Api.page(mine, req.longParam("page", 1), (int) req.longParam("count", 20))) {
                JsonObject r = new JsonObject();
                r.addProperty("withdraw_time", format.format(new Date(w.get("time").getAsLong())));
                r.addProperty("money", w.get("money").getAsString());
                r.addProperty("status", w.get("status").getAsInt());
                r.addProperty("result", RESULTS[w.get("status").getAsInt()]);
                records.add(r);
            }
            JsonObject o = new JsonObject();
            o.add("records", records);
            o.addProperty("total", Long.toString(total));
            return o;
        });
    }
}
