// Stand-in for the binder engine and its server: lists of items inside an object.
package app.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import api.ResponseData;

/**
 * An item belongs to list L of object O when its record (O, itemId) has "list" = L (for example
 * the "comments" of a board, the "tags" of a user). RETRIEVE_LIST with property L answers
 * {L: [records]}; subscribers of the list get {L: [record + "operation": ADD|UPDATE|DELETE]}.
 */
public final class Lists {

    private Lists() {
    }

    public static String topic(String objectId, String list) {
        return "list:" + objectId + ":" + list;
    }

    public static List<String> ids(Store store, String objectId, String list) {
        List<String> ids = new ArrayList<>();
        for (String id : store.itemIds(objectId)) {
            if (list.equals(store.get(objectId, id, "list"))) {
                ids.add(id);
            }
        }
        return ids;
    }

    public static List<ResponseData> records(Store store, String objectId, String list) {
        List<ResponseData> out = new ArrayList<>();
        for (String id : ids(store, objectId, list)) {
            out.add(new ResponseData(store.snapshot(objectId, id)));
        }
        return out;
    }

    /** Creates an item in the list and tells the list's subscribers. */
    public static Map<String, Object> add(BinderSdkImpl sdk, String objectId, String list, String itemId, String kind) {
        Map<String, Object> r = sdk.store().create(objectId, itemId, kind);
        r.put("list", list);
        return r;
    }

    /** Tells the list's subscribers that an item was added, updated or deleted. */
    public static void publish(BinderSdkImpl sdk, String objectId, String itemId, String operation) {
        Store store = sdk.store();
        String list = store.getString(objectId, itemId, "list");
        if (list == null) {
            return;
        }
        Map<String, Object> snap = store.snapshot(objectId, itemId);
        ResponseData item = snap == null ? new ResponseData().put("id", itemId) : new ResponseData(snap);
        item.put("operation", operation);
        List<ResponseData> items = new ArrayList<>();
        items.add(item);
        sdk.publish(topic(objectId, list), new ResponseData().put(list, items));
    }

    public static void remove(BinderSdkImpl sdk, String objectId, String itemId) {
        publish(sdk, objectId, itemId, "DELETE");
        sdk.store().remove(objectId, itemId);
    }
}
