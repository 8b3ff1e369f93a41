/*
 * Loads and tracks the routing channels of one group object through BinderSdk, keeping one
 * BinderEntity per channel id in channelCache so that repeated loads and pushed changes return the
 * same instances. watchItems must run first to set groupId and the listener; without a group id
 * both load methods fail with error 400. loadItems opens a persistent subscription: its first
 * response goes to the caller's callback, and later responses become add, update and remove events
 * on the listener. loadCompletedItems reads the list once, and cleanup ends the subscription,
 * drops the listener and empties the cache.
 */
package app.callback;

import android.text.TextUtils;

import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.BinderEntity;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RoutingChannelInteractor implements ItemSource {
    private static final String TAG = "b";
    private BinderSdk client;
    /**
     * Keyed by channel id and shared by the list and update handlers, so an entity created by one
     * is reused by the other; entries leave only through a DELETE push or cleanup.
     */
    private Map<String, BinderEntity> channelCache = new HashMap<>();
    private Listener listener;
    /**
     * Id of the open subscription; it is non-empty only between loadItems and the next
     * cancelSubscription.
     */
    private String requestId;
    private String groupId;

    public RoutingChannelInteractor() {
        client = LoggerProvider.getInstance();
    }

    /**
     * On SUCCESS the callback gets the channels in response order, or an empty list when the data
     * or the routing_channels list is missing; any other status goes to onError. A null response
     * is only logged and the callback is never called.
     */
    private void handleChannelList(ApiResponse resp, Callback<List<BinderEntity>> callback) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> items = new ArrayList<>();
            ResponseData rd = resp.getData();
            if (rd != null) {
                List<ResponseData> channels = rd.getList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (ResponseData data : channels) {
                        String id = data.getString("id");

                        // For example, two loads that both return ids c1 and c2 yield the same two
                        // objects, so state set on them by callers survives a reload.
                        BinderEntity item = channelCache.get(id);
                        if (item == null) {
                            item = new BinderEntity();
                            // The group id is fixed when the entity is created; an entity cached
                            // under an earlier group keeps that object id.
                            item.setObjectId(groupId);
                            item.setId(id);
                            channelCache.put(id, item);
                        }

                        items.add(item);
                    }
                }
            }

            if (callback != null) {
                callback.onCompleted(items);
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Sorts one pushed change set into added, updated and removed channels; a null response is
     * only logged, and a non-SUCCESS one is dropped without notice.
     */
    private void handleChannelUpdates(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "no response");
            return;
        }

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<BinderEntity> addedItems = null;
            List<BinderEntity> updatedItems = null;
            List<BinderEntity> removeItems = null;
            ResponseData rd = resp.getData();
            if (rd != null) {
                List<ResponseData> channels = rd.getList("routing_channels");
                if (channels != null && !channels.isEmpty()) {
                    for (ResponseData data : channels) {
                        String id = data.getString("id");
                        String op = data.getString("operation");

                        if ("ADD".equals(op)) {
                            BinderEntity item = channelCache.get(id);
                            if (item == null) {
                                item = new BinderEntity();
                                item.setObjectId(groupId);
                                item.setId(id);
                                channelCache.put(id, item);
                            }

                            if (addedItems == null) {
                                addedItems = new ArrayList<>();
                            }

                            addedItems.add(item);
                        } else if ("UPDATE".equals(op)) {
                            BinderEntity item = channelCache.get(id);
                            if (item != null) {
                                if (updatedItems == null) {
                                    updatedItems = new ArrayList<>();
                                }

                                updatedItems.add(item);
                            }
                        } else if ("DELETE".equals(op)) {
                            BinderEntity item = channelCache.remove(id);
                            if (item != null) {
                                if (removeItems == null) {
                                    removeItems = new ArrayList<>();
                                }

                                removeItems.add(item);
                            }
                        }
                    }
                }
            }

            // Each kind is reported at most once per response, in the order added, updated,
            // removed, and only when its list is non-empty. For example, ADD a, UPDATE x with x
            // uncached, and DELETE b with b cached produce onItemsLoaded([a]) and then
            // onItemsRemoved([b]); operations other than these three are ignored.
            if (listener != null) {
                if (addedItems != null && !addedItems.isEmpty()) {
                    listener.onItemsLoaded(addedItems);
                }

                if (updatedItems != null && !updatedItems.isEmpty()) {
                    listener.onItemsUpdated(updatedItems);
                }

                if (removeItems != null && !removeItems.isEmpty()) {
                    listener.onItemsRemoved(removeItems);
                }
            }
        }
    }

    /**
     * Clearing requestId makes repeated calls do nothing until a new subscription is opened.
     */
    private void cancelSubscription() {
        if (!StringUtils.isEmpty(requestId)) {
            client.unsubscribe(requestId);
            requestId = null;
        }
    }

    @Override
    public void loadItems(Callback<List<BinderEntity>> callback) {
        Log.i(TAG, "subscribe");

        // The check runs before cancelSubscription, so a call without a group leaves any existing
        // subscription running.
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }

            return;
        }

        cancelSubscription();

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        requestId = UUID.randomUUID().toString();
        // The callback is registered under requestId before submitRequest sends a request that
        // carries the same id.
        client.subscribe(requestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse resp, String respId) {
                // retrieve routing channel list
                handleChannelList(resp, callback);
            }

            @Override
            public void onResponse(ApiResponse resp, String taskId) {
                // handle routing channel subscription
                handleChannelUpdates(resp);
            }
        });
        req.setRequestId(requestId);
        req.setObjectId(groupId);
        req.addParameter("property", "routing_channels");
        req.setPersistent(true);

        Log.i(TAG, "subscribe(), req={}", req);
        client.submitRequest(req);
    }

    /**
     * One-off read with its own random request id; it leaves requestId and the subscription alone
     * but still fills channelCache through handleChannelList.
     */
    @Override
    public void loadCompletedItems(Callback<List<BinderEntity>> callback) {
        if (TextUtils.isEmpty(groupId)) {
            if (callback != null) {
                callback.onError(400, "invalid group object");
            }

            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(groupId);
        req.addParameter("property", "routing_channels");

        Log.i(TAG, "retrieveChannels(), req={}", req);
        client.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String taskId) {
                handleChannelList(resp, callback);
            }
        });
    }

    @Override
    public void watchItems(String groupId, ItemSource.Listener listener) {
        this.groupId = groupId;
        this.listener = listener;
    }

    @Override
    public void cleanup() {
        // stop subscription if we still have one
        cancelSubscription();
        this.listener = null;
        this.channelCache.clear();
    }
}
