/*
 * Tracks the pins of one object id as a subscribed list, turning server records into PinItem
 * objects and sorting change records into added, updated and deleted sets. The superclass is built
 * with the id and the "pins" key and supplies binderId and the items collection that splitChanges
 * edits. createPin2 and deletePin2 send CREATE_PIN and DELETE_PIN requests through the same client
 * and only report success or failure; they do not edit items themselves.
 */
package app.board;

import androidx.annotation.NonNull;

import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.model.PinItem;
import app.callback.Callback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.UUID;

public class PinList extends ListSubscription<PinItem> {
    private static final String TAG = "q";

    /**
     * Kept here as well as passed to the superclass so that the pin requests can be sent from this
     * class.
     */
    private BinderSdk apiClient;
    private String orgId;
    public PinList(@NonNull BinderSdk client, String orgId) {
        super(client, orgId, "pins");

        this.apiClient = client;
        this.orgId = orgId;
    }

    /**
     * Builds one PinItem per record from its id alone, in the given order; no other field of the
     * record is read.
     */
    @Override
    protected Collection<PinItem> convertItems(@NonNull Collection<ResponseData> items) {
        Collection<PinItem> resultItems = new ArrayList<>();
        for (ResponseData respItem : items) {
            String id = respItem.getString("id");
            PinItem item = new PinItem(binderId, id);
            resultItems.add(item);
        }

        return resultItems;
    }

    @Override
    protected void splitChanges(@NonNull Collection<ResponseData> respItems, @NonNull Collection<PinItem> added,
                                @NonNull Collection<PinItem> updated, @NonNull Collection<PinItem> deleted) {
        // Records are applied one at a time, in order, so a later record in the same batch sees
        // the items changes made by earlier ones.
        for (ResponseData respItem : respItems) {
            String id = respItem.getString("id");
            PinItem newItem = new PinItem(binderId, id);

            String operation = respItem.getString("operation");
            // ADD and UPDATE are handled the same way. A pin already present, equal under
            // PinItem.equals, is reported as updated and items keeps its existing instance.
            // Otherwise it is appended to items and reported as added.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (items.contains(newItem)) {
                    updated.add(newItem);
                } else {
                    items.add(newItem);
                    added.add(newItem);
                }
            } else if ("DELETE".equals(operation)) {
                // DELETE removes every entry equal to the new item, not only the first, and
                // reports the instances that were in items. A record with any other operation, or
                // with none, is ignored.
                Iterator<PinItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    PinItem o = iterator.next();
                    if (newItem.equals(o)) {
                        iterator.remove();
                        deleted.add(o);
                    }
                }
            }
        }
    }

    /**
     * Asks the server to pin an object, given by type and value, under orgId. The callback may be
     * null; it gets null on SUCCESS and the error code and message for any other status.
     */
    public void createPin2(String objectType, String object2, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addParam("base_object_type", objectType);
        req.addParam("base_object", object2);

        Log.d(TAG, "createPin(), req={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "createPin(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Same as createPin2 but sends DELETE_PIN, with the same parameters and the same callback
     * handling.
     */
    public void deletePin2(String objectType, String object2, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_PIN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.addParam("base_object_type", objectType);
        req.addParam("base_object", object2);

        Log.d(TAG, "deletePin(), req={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "deletePin(), response={}", response);
                if (response.getStatus() == ApiResponse.Status.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Adds nothing to the superclass reset.
     */
    @Override
    public void reset() {
        super.reset();
    }
}
