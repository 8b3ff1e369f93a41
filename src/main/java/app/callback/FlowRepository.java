/*
 * Manages one board flow through the binder SDK. loadBinderDetails supplies the flow and two
 * listeners, and the subscribe and update methods read the flow's ids, so it should run first. One
 * subscription relays named flow events to the load listener. A second keeps a by-id cache of
 * activity feeds, and their pushed changes reach the list listener as added, updated and removed
 * batches. The remaining methods send one-off updates for info, completion and bookmark, and
 * report success or the server error through a Callback.
 */
package app.callback;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.FeedItem;
import util.StringUtils;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FlowRepository implements BinderFlowInteractor {
    private static final String TAG = "t";
    /**
     * SDK client from LoggerProvider, shared by every request and subscription here.
     */
    private final BinderSdk client;

    /**
     * Set by loadBinderDetails. Its id and object id address the subscribe and update requests,
     * and its object id is stamped on new activity feeds.
     */
    private FeedItem flow;
    /**
     * Built in loadBinderDetails with the flow's binder id as its object id.
     */
    private Binder2 flowEntity;
    /**
     * Receives the named flow events relayed by handleFlowEvent.
     */
    private BinderLoadCallback listener;
    /**
     * Receives the added, updated and removed activity batches.
     */
    private BinderListCallback flowListener;

    /**
     * Id of the live flow subscription, also used as its request id; null when there is none.
     */
    private String flowRequestId;
    /**
     * Id of the live activity subscription, also used as its request id; null when there is none.
     */
    private String activitiesRequestId;

    // Activities already known, by id
    private Map<String, BinderFeed> activities = new HashMap<>();

    public FlowRepository() {
        this.client = LoggerProvider.getInstance();
    }

    /**
     * Builds the feed list for a list response, reusing cached feeds by id and caching new ones
     * with only id and object id set. Unlike handleCallLogsResponse, the callback always gets a
     * non-null list on success, which is empty when data or the activities list is missing. A
     * failed status forwards the error, and a null response is only logged.
     */
    private void handleActivitiesResponse(ApiResponse response, final Callback<List<BinderFeed>> callback) {
        if (response != null) {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<BinderFeed> feeds = new ArrayList<>();
                final ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> list = data.getList("activities");
                    if (list != null) {
                        for (final ResponseData item : list) {
                            String id = item.getString("id");
                            BinderFeed feed = activities.get(id);
                            if (feed == null) {
                                feed = new BinderFeed();
                                feed.setId(id);
                                feed.setObjectId(flow.getObjectId());
                                activities.put(id, feed);
                            }
                            feeds.add(feed);
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(feeds);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        } else {
            Log.w(TAG, "no response");
        }
    }

    /**
     * Merges one pushed change set into the cache. ADD adds or reuses the feed, UPDATE reports
     * only feeds already cached, DELETE removes and reports only cached feeds, and unknown
     * operations are skipped. Example: ADD x sent twice leaves one cache entry, but x appears
     * twice in the added batch.
     */
    private void handleActivitiesUpdate3(ApiResponse response) {
        if (response != null) {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {

                // These lists are always allocated, so emptiness rather than null decides which
                // batches are sent.
                List<BinderFeed> added = new ArrayList<>();
                List<BinderFeed> removed = new ArrayList<>();
                List<BinderFeed> updated = new ArrayList<>();

                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> items = data.getList("activities");
                    if (items != null) {
                        for (final ResponseData item : items) {
                            String id = item.getString("id");
                            String operation = item.getString("operation");

                            if ("ADD".equals(operation)) {
                                BinderFeed feed = activities.get(id);
                                if (feed == null) {
                                    feed = new BinderFeed();
                                    feed.setId(id);
                                    feed.setObjectId(flow.getObjectId());
                                    activities.put(id, feed);
                                }
                                added.add(feed);
                            } else if ("UPDATE".equals(operation)) {
                                BinderFeed feed = activities.get(id);
                                if (feed != null) {
                                    updated.add(feed);
                                }
                            } else if ("DELETE".equals(operation)) {
                                BinderFeed feed = activities.remove(id);
                                if (feed != null) {
                                    removed.add(feed);
                                }
                            }
                        }
                    }
                }

                // Batches go out in the order added, updated, removed; without a list listener the
                // cache is still updated.
                if (flowListener != null) {
                    if (!added.isEmpty()) {
                        flowListener.onTodosAdded(added);
                    }
                    if (!updated.isEmpty()) {
                        flowListener.onTodosUpdated(updated);
                    }
                    if (!removed.isEmpty()) {
                        flowListener.onTodosRemoved(removed);
                    }
                }
            }
        } else {
            Log.w(TAG, "handleActivitiesUpdate(), no response content!");
        }
    }

    /**
     * Maps each event name to a load listener call. FLOW_UPDATED and FLOW_SET_BOOKMARK_UPDATE call
     * onLoadStarted, FLOW_DELETED calls onLoadFailed, and FLOW_TODO_UPDATED calls onLoadFinished.
     * Other names and failed responses are ignored. Events are handled in list order, so one push
     * can trigger several calls.
     */
    private void handleFlowEvent(ApiResponse response) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                if (data.has("event")) {
                    List<ResponseData> events = data.getList("event");
                    if (events != null) {
                        for (ResponseData d : events) {
                            String name = d.getString("name");
                            if ("FLOW_UPDATED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadStarted();
                                }
                            } else if ("FLOW_DELETED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadFailed();
                                }
                            } else if ("FLOW_SET_BOOKMARK_UPDATE".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadStarted();
                                }
                            } else if ("FLOW_TODO_UPDATED".equals(name)) {
                                if (listener != null) {
                                    listener.onLoadFinished();
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Only unregisters the local handler; unlike the flow subscription, no unsubscribe request
     * goes to the server.
     */
    private void unsubscribeActivities() {
        if (StringUtils.isNotEmpty(activitiesRequestId)) {
            client.unregisterCallback(activitiesRequestId);
            activitiesRequestId = null;
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD_FLOW without waiting for a reply, then drops the local handler. It
     * runs only when a flow subscription id exists, needs flow set in that case, and is a no-op
     * otherwise.
     */
    private void unsubscribeFlow() {
        if (StringUtils.isNotEmpty(flowRequestId)) {
            ApiRequest request = new ApiRequest("UNSUBSCRIBE_BOARD_FLOW");
            request.setObjectId(flow.getObjectId());
            request.setRequestId(UUID.randomUUID().toString());
            client.sendRequest(request, null);

            client.unregisterCallback(flowRequestId);
            flowRequestId = null;
        }
    }

    /**
     * Replaces any flow subscription with a new one. The first response answers the callback with
     * null or the error, and later pushes go to handleFlowEvent. flow must be set, because its id
     * and object id address the request.
     */
    @Override
    public void clearAll(final Callback<Void> callback) {
        unsubscribeFlow();

        flowRequestId = UUID.randomUUID().toString();
        // The first response answers the subscription, later ones carry flow events
        client.registerCallback(flowRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }

            @Override
            public void onUpdate(ApiResponse response, String token) {
                handleFlowEvent(response);
            }
        });

        // The handler is registered above under this same request id before sending, so the reply
        // can be routed to it.
        ApiRequest request = new ApiRequest("SUBSCRIBE_BOARD_FLOW");
        request.setRequestId(flowRequestId);
        request.setSubscribe(true);
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());

        Log.i(TAG, "subscribe(), request={}", request);
        client.sendSubscribeRequest(request);
    }

    /**
     * Opens the activity subscription for the current flow after dropping any earlier one. The
     * first response reaches the callback through handleActivitiesResponse, and later pushes go to
     * handleActivitiesUpdate3. The cache is not cleared, so feeds cached earlier are reused by id.
     */
    @Override
    public void fetchBinderList(final Callback<List<BinderFeed>> callback) {
        Log.i(TAG, "subscribeActivities");

        unsubscribeActivities();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        activitiesRequestId = UUID.randomUUID().toString();
        client.registerCallback(activitiesRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                handleActivitiesResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String token) {
                handleActivitiesUpdate3(response);
            }
        });

        request.setRequestId(activitiesRequestId);
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.setSubscribe(true);
        request.addParam("property", "activities");
        Log.i(TAG, "subscribeActivities(), req={}", request);
        client.sendSubscribeRequest(request);
    }

    /**
     * Sends only the fields that differ from the flow's current values, plus mentioned_user_ids
     * when the list is non-empty. A missing or invalid flow fails at once with code 500. Example:
     * the same name, a changed note and favorite equal to isMarked send only note, plus
     * mentioned_user_ids if emails were given. If nothing differs, the request is still sent with
     * no update params.
     */
    @Override
    public void inviteMembers(String name,
                              List<String> emails,
                              String description,
                              boolean favorite,
                              final Callback<Void> callback) {
        Log.i(TAG, "update: name={}, description={}, marked={}", name, description, favorite);
        if (flow == null || !flow.isValid()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }
        ApiRequest request = new ApiRequest("FLOW_REQUEST_UPDATE_FLOW_INFO");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());

        if (!StringUtils.isEqual(name, flow.getName())) {
            request.addParam("name", name);
        }
        if (emails != null && !emails.isEmpty()) {
            request.addParam("mentioned_user_ids", emails);
        }
        if (!StringUtils.isEqual(description, flow.getNote())) {
            request.addParam("note", description);
        }
        if (favorite != flow.isMarked()) {
            request.addParam("is_marked", favorite);
        }
        Log.i(TAG, "makeTodo: req={}", request);
        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });


    }

    /**
     * Ends both subscriptions. The activities cache, flow and listeners are kept, so a later
     * subscribe call reuses them.
     */
    @Override
    public void cleanup() {
        unsubscribeFlow();
        unsubscribeActivities();
    }

    /**
     * Sends is_completed with the given value; a missing or invalid flow fails with code 500
     * before any request is built.
     */
    @Override
    public void setMuted(boolean completed, final Callback<Void> callback) {
        if (flow == null || !flow.isValid()) {
            if (callback != null) {
                callback.onError(500, "Invalid flow");
            }
            return;
        }
        ApiRequest request = new ApiRequest("FLOW_REQUEST_SET_COMPLETE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addParam("is_completed", completed);
        Log.i(TAG, "setCompleted: req={}", request);
        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends is_bookmarked through postRequest rather than sendRequest. flow must already be set,
     * since it is dereferenced directly.
     */
    @Override
    public void setPinned(boolean bookmarked, final Callback<Void> callback) {
        Log.i(TAG, "setBookmarked: bookmarked={}", bookmarked);
        ApiRequest request = new ApiRequest("FLOW_BOOKMARK");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(flow.getId());
        request.setObjectId(flow.getObjectId());
        request.addParam("is_bookmarked", bookmarked);
        Log.i(TAG, "setBookmarked: req={}", request);
        client.postRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Stores the flow and both listeners without sending anything. feed must not be null, because
     * its binder id is read at once. Subscriptions opened for an earlier flow stay live until
     * cleanup.
     */
    @Override
    public void loadBinderDetails(FeedItem feed, BinderLoadCallback listener, BinderListCallback flowListener) {
        this.flow = feed;
        this.flowEntity = new Binder2();
        this.flowEntity.setObjectId(flow.getBinderId());
        this.listener = listener;
        this.flowListener = flowListener;
    }
}
