// Stand-in for the binder engine and its server: the in-memory data they hold.
package app.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every record is addressed like the model's entities address their properties: by object id (an
 * org, a user, a board), item id inside that object ("" for the object itself; a feed, page, file,
 * member ... otherwise) and property name. Each record carries a "kind" property (org, user, board,
 * feed, comment, file, folder, page, todo, transaction, step, signature, meet, member, user_board,
 * ...). Values are String, Long, Boolean or List&lt;String&gt;.
 */
public final class Store {

    public static final String SELF = "";

    private final Map<String, Map<String, Map<String, Object>>> objects = new LinkedHashMap<>();
    private final AtomicLong sequence = new AtomicLong(1000);

    /** A fresh id with the given prefix, unique in this store. */
    public synchronized String newId(String prefix) {
        return prefix + sequence.incrementAndGet();
    }

    /** A growing number for "sequence" properties and ordering. */
    public long nextSequence() {
        return sequence.incrementAndGet();
    }

    public synchronized boolean exists(String objectId, String id) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        return items != null && items.containsKey(id == null ? SELF : id);
    }

    /** The record, created empty when absent. */
    public synchronized Map<String, Object> record(String objectId, String id) {
        return objects.computeIfAbsent(objectId, k -> new LinkedHashMap<>())
                .computeIfAbsent(id == null ? SELF : id, k -> new LinkedHashMap<>());
    }

    /** A new record of a kind, with "id", "object_id", "kind", "sequence" and "created_time" set. */
    public synchronized Map<String, Object> create(String objectId, String id, String kind) {
        Map<String, Object> r = record(objectId, id);
        r.put("kind", kind);
        r.put("id", SELF.equals(id) ? objectId : id);
        r.put("object_id", objectId);
        r.put("sequence", nextSequence());
        long now = System.currentTimeMillis();
        r.put("created_time", now);
        r.put("updated_time", now);
        return r;
    }

    public synchronized void remove(String objectId, String id) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        if (items != null) {
            if (id == null || SELF.equals(id)) {
                objects.remove(objectId);
            } else {
                items.remove(id);
            }
        }
    }

    public synchronized Object get(String objectId, String id, String name) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        if (items == null) {
            return null;
        }
        Map<String, Object> r = items.get(id == null ? SELF : id);
        return r == null ? null : r.get(name);
    }

    public synchronized void set(String objectId, String id, String name, Object value) {
        Map<String, Object> r = record(objectId, id);
        r.put(name, value);
        r.put("updated_time", System.currentTimeMillis());
    }

    public String getString(String objectId, String id, String name) {
        Object v = get(objectId, id, name);
        return v == null ? null : String.valueOf(v);
    }

    public long getLong(String objectId, String id, String name) {
        Object v = get(objectId, id, name);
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
        if (v instanceof List) {
            return ((List<?>) v).size();
        }
        return 0;
    }

    public boolean getBoolean(String objectId, String id, String name) {
        Object v = get(objectId, id, name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0;
        }
        return v instanceof String && ("true".equalsIgnoreCase((String) v) || "1".equals(v));
    }

    @SuppressWarnings("unchecked")
    public synchronized List<String> getList(String objectId, String id, String name) {
        Object v = get(objectId, id, name);
        if (v instanceof List) {
            return new ArrayList<>((List<String>) v);
        }
        return null;
    }

    /** Adds a value to a list property unless it is there already. */
    @SuppressWarnings("unchecked")
    public synchronized void addToList(String objectId, String id, String name, String value) {
        Map<String, Object> r = record(objectId, id);
        Object v = r.get(name);
        List<String> list = v instanceof List ? (List<String>) v : new ArrayList<>();
        if (!list.contains(value)) {
            list.add(value);
        }
        r.put(name, list);
    }

    @SuppressWarnings("unchecked")
    public synchronized void removeFromList(String objectId, String id, String name, String value) {
        Object v = get(objectId, id, name);
        if (v instanceof List) {
            ((List<String>) v).remove(value);
        }
    }

    /** Item ids of an object (not the object itself), in creation order. */
    public synchronized List<String> itemIds(String objectId) {
        Map<String, Map<String, Object>> items = objects.get(objectId);
        if (items == null) {
            return Collections.emptyList();
        }
        List<String> ids = new ArrayList<>();
        for (String id : items.keySet()) {
            if (!SELF.equals(id)) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Item ids of an object whose "kind" is the given one. */
    public synchronized List<String> itemIds(String objectId, String kind) {
        List<String> ids = new ArrayList<>();
        for (String id : itemIds(objectId)) {
            if (kind.equals(get(objectId, id, "kind"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** Ids of the objects (records with item id "") of a kind. */
    public synchronized List<String> objectIds(String kind) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Map<String, Map<String, Object>>> e : objects.entrySet()) {
            Map<String, Object> self = e.getValue().get(SELF);
            if (self != null && kind.equals(self.get("kind"))) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    /** The first object of a kind whose property equals the value (case-insensitive), or null. */
    public synchronized String findObject(String kind, String name, String value) {
        if (value == null) {
            return null;
        }
        for (String objectId : objectIds(kind)) {
            Object v = get(objectId, SELF, name);
            if (v != null && value.equalsIgnoreCase(String.valueOf(v))) {
                return objectId;
            }
        }
        return null;
    }

    /** A copy of a record's properties, or null. */
    public synchronized Map<String, Object> snapshot(String objectId, String id) {
        if (!exists(objectId, id)) {
            return null;
        }
        Map<String, Object> copy = new LinkedHashMap<>(record(objectId, id));
        copy.remove("password_hash");
        return copy;
    }

    public synchronized void clear() {
        objects.clear();
    }
}
