/*
 * Wraps one JSON object and reads its keys in two ways. The opt* readers give plain values, with 0
 * or "" when a key is missing. getResponse re-serialises a key's value and has Gson parse it into
 * the TypeToken's type, giving null for an absent key.
 */
package qsbk.app.core.b.a;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONObject;

/**
 * A server answer: the whole JSON (parent), its text (response) and readers of its keys.
 */
public class BaseResponse {

    private static final Gson GSON = new Gson();

    public final JSONObject parent;
    public final String response;

    public BaseResponse(JSONObject root) {
        parent = root;
        response = root.toString();
    }

    public <T> T getResponse(String key, TypeToken<T> type) {
        Object value = parent.opt(key);
        return value != null ? GSON.<T>fromJson(value.toString(), type.getType()) : null;
    }

    /**
     * This is the same as getResponse; the name only marks list types such as
     * TypeToken<List<Gift>>.
     */
    public <T> T getListResponse(String key, TypeToken<T> type) {
        return getResponse(key, type);
    }

    public int getSimpleDataInt(String key) {
        return parent.optInt(key);
    }

    public long getSimpleDataLong(String key) {
        return parent.optLong(key);
    }

    public String getSimpleDataStr(String key) {
        return parent.optString(key);
    }
}
