package api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A node of response data: named values that are strings, numbers, booleans, nested nodes or lists
 * of them. Typed getters convert where they can and give null, 0 or false when a value is absent.
 */
public class ResponseData {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public ResponseData() {
    }

    public ResponseData(Map<String, ?> map) {
        if (map != null) {
            for (Map.Entry<String, ?> e : map.entrySet()) {
                values.put(e.getKey(), wrap(e.getValue()));
            }
        }
    }

    public ResponseData(JSONObject json) {
        if (json != null) {
            java.util.Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                values.put(key, wrap(json.opt(key)));
            }
        }
    }

    public ResponseData(String json) throws JSONException {
        this(new JSONObject(json));
    }

    /** Turns maps and JSON objects into nodes and arrays into lists, recursively. */
    @SuppressWarnings("unchecked")
    private static Object wrap(Object v) {
        if (v == null || v == JSONObject.NULL) {
            return null;
        }
        if (v instanceof ResponseData) {
            return v;
        }
        if (v instanceof JSONObject) {
            return new ResponseData((JSONObject) v);
        }
        if (v instanceof Map) {
            return new ResponseData((Map<String, ?>) v);
        }
        if (v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            List<Object> list = new ArrayList<>(a.length());
            for (int i = 0; i < a.length(); i++) {
                list.add(wrap(a.opt(i)));
            }
            return list;
        }
        if (v instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                list.add(wrap(o));
            }
            return list;
        }
        if (v instanceof Object[]) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Object[]) v) {
                list.add(wrap(o));
            }
            return list;
        }
        return v;
    }

    public ResponseData put(String key, Object value) {
        values.put(key, wrap(value));
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public boolean hasKey(String key) {
        return has(key);
    }

    public boolean contains(String key) {
        return has(key);
    }

    public boolean containsKey(String key) {
        return has(key);
    }

    public Set<String> getKeys() {
        return values.keySet();
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public String getStringValue(String key) {
        return getString(key);
    }

    public long getLong(String key) {
        Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                return Long.parseLong((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public int getInt(String key) {
        return (int) getLong(key);
    }

    public double getDouble(String key) {
        Object v = values.get(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public boolean getBoolean(String key) {
        Object v = values.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && ("true".equalsIgnoreCase((String) v) || "1".equals(v));
    }

    /** The nested node under key, or null. */
    public ResponseData getObject(String key) {
        Object v = values.get(key);
        return v instanceof ResponseData ? (ResponseData) v : null;
    }

    public ResponseData getJSONObject(String key) {
        return getObject(key);
    }

    public ResponseData getChild(String key) {
        return getObject(key);
    }

    public ResponseData getData(String key) {
        return getObject(key);
    }

    /** The nodes listed under key, or null when there is no list. */
    public List<ResponseData> getList(String key) {
        Object v = values.get(key);
        if (!(v instanceof List)) {
            return null;
        }
        List<ResponseData> list = new ArrayList<>();
        for (Object o : (List<?>) v) {
            if (o instanceof ResponseData) {
                list.add((ResponseData) o);
            }
        }
        return list;
    }

    public List<ResponseData> getDataList(String key) {
        return getList(key);
    }

    public List<ResponseData> getObjectList(String key) {
        return getList(key);
    }

    public List<ResponseData> getChildren(String key) {
        return getList(key);
    }

    /** The values listed under key as strings, or null when there is no list. */
    public List<String> getStringList(String key) {
        Object v = values.get(key);
        if (!(v instanceof List)) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (Object o : (List<?>) v) {
            list.add(o == null ? null : String.valueOf(o));
        }
        return list;
    }

    public String getId() {
        return getString("id");
    }

    public String getObjectId() {
        return getString("object_id");
    }

    public String getBoardId() {
        return getString("board_id");
    }

    public String getType() {
        return getString("type");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public void setId(String id) {
        put("id", id);
    }

    public void setObjectId(String objectId) {
        put("object_id", objectId);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                json.put(e.getKey(), toJsonValue(e.getValue()));
            }
        } catch (JSONException ignored) {
        }
        return json;
    }

    private static Object toJsonValue(Object v) {
        if (v instanceof ResponseData) {
            return ((ResponseData) v).toJson();
        }
        if (v instanceof List) {
            JSONArray a = new JSONArray();
            for (Object o : (List<?>) v) {
                a.put(toJsonValue(o));
            }
            return a;
        }
        return v == null ? JSONObject.NULL : v;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
