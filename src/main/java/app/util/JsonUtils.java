/*
 * Turns a JSON object string into plain Java maps. parseJsonMap tokenizes the text, toMap copies
 * each key's value, and toList turns arrays into lists of maps. toMap and toList call each other,
 * so arrays of objects nested at any depth are converted too.
 */
package app.util;

import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {
    private static final String TAG = "o0";

    /**
     * Each element is cast to JSONObject, and the first element that isn't one throws. The
     * exception is swallowed and the list keeps only the elements before it, so an array of one
     * object followed by the number 5 gives a one-item list.
     */
    private static List<Object> toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        try
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add(toMap((JSONObject) array.get(i)));
            }
        } catch (Exception ignore) { }
        return list;
    }

    private static Map<String, Object> toMap(JSONObject object) {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<?> keys = object.keys();
        try
        {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                Object value = object.get(key);

                // Only arrays are converted: a nested object stays a JSONObject, and a JSON null
                // stays JSONObject.NULL.
                if (value instanceof JSONArray) {
                    value = toList((JSONArray) value);
                }

                map.put(key, value);
            }
        }
        catch (Exception ignore)
        {

        }

        return map;
    }

    /**
     * Returns null when the input is null, can't be parsed, or isn't an object at the top level; a
     * bare array fails the cast. A failure part way through toMap instead yields the entries read
     * so far.
     */
    public static Map<String, Object> parseJsonMap(String jsonStr) {
        if (jsonStr == null) return null;

        Log.d(TAG, "parse STR=" + jsonStr);

        Map<String, Object> valueMap = null;
        try {
            JSONTokener tokener = new JSONTokener(jsonStr);
            JSONObject jsonObj = (JSONObject)tokener.nextValue();
            valueMap = JsonUtils.toMap(jsonObj);
        } catch (Exception ignore) { }
        return valueMap;
    }
}
