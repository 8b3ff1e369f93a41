/*
 * Reads optional arrays and objects out of a JSONObject, falling back to shared empty instances so
 * callers never receive null.
 */
package app.board.helpers;

import androidx.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONObject;

public final class JsonUtils {
    /**
     * The same instance is returned on every miss, so anything a caller puts into it is seen by
     * all later callers.
     */
    private static final JSONObject EMPTY_OBJECT = new JSONObject();
    private static final JSONArray EMPTY_ARRAY = new JSONArray();

    @NonNull
    public static JSONArray getJsonArrayOrEmpty(@NonNull JSONObject obj, @NonNull String key) {
        JSONArray array = obj.optJSONArray(key);
        return array == null ? EMPTY_ARRAY : array;
    }

    @NonNull
    public static JSONObject getJsonObjectOrEmpty(@NonNull JSONObject obj, @NonNull String key) {
        JSONObject subObj = obj.optJSONObject(key);
        return subObj == null ? EMPTY_OBJECT : subObj;
    }

    public static JSONObject getEmptyObject() {
        return EMPTY_OBJECT;
    }
}
