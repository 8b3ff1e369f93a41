/*
 * Keeps a local cache of the current user's call logs and uses the binder SDK to list them,
 * subscribe to them and update them. addListener must run first, because it supplies the user
 * whose object id every request carries; without it the request methods log and return without
 * calling their callback. fetchCallLogs opens one live subscription. Its first response fills the
 * cache and answers the callback, and later pushes become created, updated and deleted batches for
 * the listener. The list and push paths share the callLogs map, so an id maps to the same
 * UserCallLog object until a pushed DELETE or cleanup removes it.
 */
package app.callback;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.UserCallLog;
import util.StringUtils;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CallLogRepository implements CallLogInteractor {
    private static final String TAG = "t3";
    /**
     * SDK client from LoggerProvider; all requests and subscription callbacks go through it.
     */
    private final BinderSdk client;
    // Call logs already known, by id
    private final Map<String, UserCallLog> callLogs = new HashMap<>();

    /**
     * Set by addListener; its object id is stamped on every request and on call logs created from
     * pushes.
     */
    private UserBase currentUser;
    /**
     * Receives push batches and is cleared by cleanup; while it is null, pushes still update the
     * cache but notify no one.
     */
    private CallLogListener listener;
    /**
     * Id of the live call-log subscription, or null when none is registered; it is also the
     * request id, which ties server replies to the registered callback.
     */
    private String callLogRequestId;

    public CallLogRepository() {
        this.client = LoggerProvider.getInstance();
    }

    private boolean isUserValid() {
        if (currentUser == null) {
            Log.w(TAG, "checkUserValid: current user object is null!");
            return false;
        }
        return true;
    }

    /**
     * Turns a list response into UserCallLog objects, reusing cached ones by id and caching new
     * ones with only id and object id set. On success the callback gets null when there is no data
     * or no call_logs list, and otherwise a list in response order, possibly empty. A failed
     * status forwards the error code and message, and a null response is only logged.
     */
    private void handleCallLogsResponse(ApiResponse response, final Callback<List<UserCallLog>> callback) {
        if (response != null) {
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                List<UserCallLog> logList = null;
                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> list = data.getList("call_logs");
                    if (list != null) {
                        logList = new ArrayList<>();
                        // Holds the map's lock for the whole batch, so each lookup-then-insert
                        // pair runs as one step against other synchronized users of the map.
                        synchronized (callLogs) {
                            for (final ResponseData item : list) {
                                String id = item.getString("id");
                                UserCallLog log = callLogs.get(id);
                                if (log == null) {
                                    log = new UserCallLog();
                                    log.setId(id);
                                    // The object id here comes from the session's binder info,
                                    // while the push path uses currentUser.
                                    log.setObjectId(SessionManager2.getInstance().getBinderInfo().getObjectId());
                                    callLogs.put(id, log);
                                }
                                logList.add(log);
                            }
                        }
                    }
                }

                if (callback != null) {
                    callback.onCompleted(logList);
                }
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        } else {
            Log.w(TAG, "handleCallLogsResponse: no response content!");
        }
    }


    /**
     * Applies one pushed change set. ADD caches a new log or reuses the cached one, UPDATE reports
     * only ids already cached, DELETE removes and reports only cached ids, and other operations
     * are ignored. Example: the items ADD a, UPDATE b (not cached), DELETE a give added [a], no
     * update batch, and removed [a], holding the same object. Pushes are dropped entirely while
     * currentUser is null.
     */
    private void handleCallLogsUpdate2(ApiResponse response) {
        if (response != null) {
            if (!isUserValid()) {
                return;
            }
            if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                // The lists are created lazily, so a null list means that no item of that kind
                // arrived.
                List<UserCallLog> added = null;
                List<UserCallLog> removed = null;
                List<UserCallLog> updated = null;
                ResponseData data = response.getData();
                if (data != null) {
                    List<ResponseData> items = data.getList("call_logs");
                    if (items != null) {
                        for (final ResponseData item : items) {
                            String id = item.getString("id");
                            String operation = item.getString("operation");

                            if ("ADD".equals(operation)) {
                                UserCallLog log = callLogs.get(id);
                                if (log == null) {
                                    log = new UserCallLog();
                                    log.setId(id);
                                    log.setObjectId(currentUser.getObjectId());
                                    callLogs.put(id, log);
                                }
                                if (added == null) {
                                    added = new ArrayList<>();
                                }
                                added.add(log);
                            } else if ("UPDATE".equals(operation)) {
                                UserCallLog log = callLogs.get(id);
                                if (log != null) {
                                    if (updated == null) {
                                        updated = new ArrayList<>();
                                    }
                                    updated.add(log);
                                }
                            } else if ("DELETE".equals(operation)) {
                                UserCallLog log = callLogs.remove(id);
                                if (log != null) {
                                    if (removed == null) {
                                        removed = new ArrayList<>();
                                    }
                                    removed.add(log);
                                }
                            }
                        }
                    }
                }

                // Batches fire in the fixed order created, updated, deleted, and an empty batch is
                // never sent.
                if (listener != null) {
                    if (added != null && !added.isEmpty()) {
                        listener.onUserCallLogsCreated(added);
                    }
                    if (updated != null && !updated.isEmpty()) {
                        listener.onUserCallLogsUpdated(updated);
                    }
                    if (removed != null && !removed.isEmpty()) {
                        listener.onUserCallLogsDeleted(removed);
                    }
                }
            }
        } else {
            Log.w(TAG, "handleCallLogsUpdate(), no response content!");
        }
    }

    /**
     * Only unregisters the local callback and sends nothing to the server; clearing the id makes a
     * second call a no-op.
     */
    private void unsubscribeCallLogs() {
        if (!StringUtils.isEmpty(callLogRequestId)) {
            client.unregisterCallback(callLogRequestId);
            callLogRequestId = null;
        }
    }

    /**
     * Must be called before the request methods, since they all need currentUser; a second call
     * replaces both the user and the listener.
     */
    @Override
    public void addListener(UserBase user, CallLogListener listener) {
        this.currentUser = user;
        this.listener = listener;
    }

    /**
     * Sends USER_UPDATE_CALL_LOG for an existing log id with the given status. board_id and
     * session_key are added only when they are not empty, so null leaves those fields out.
     */
    @Override
    public void createCallLog(UserCallLog log,
                              int callStatus,
                              String sessionKey,
                              String boardId,
                              final Callback<Void> callback) {
        // A null log returns here without calling the callback.
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }
        if (!isUserValid()) {
            return;
        }

        ApiRequest request = new ApiRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(log.getId());
        request.setObjectId(currentUser.getObjectId());
        request.addParam("call_status", callStatus);

        if (!StringUtils.isEmpty(boardId)) {
            request.addParam("board_id", boardId);
        }

        if (!StringUtils.isEmpty(sessionKey)) {
            request.addParam("session_key", sessionKey);
        }
        request.addParam("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);

        // The callback receives null on success, or the response's error code and message
        // otherwise.
        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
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
     * Replaces any earlier subscription. It registers the handler under a fresh id before sending
     * the subscribe request with that same id, so the handler already exists when the reply is
     * routed.
     */
    @Override
    public void fetchCallLogs(final Callback<List<UserCallLog>> callback) {
        if (!isUserValid()) {
            return;
        }

        // Dropping the old registration first keeps at most one live call-log subscription.
        unsubscribeCallLogs();

        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        callLogRequestId = UUID.randomUUID().toString();
        // The first response carries the list, later ones carry changes
        client.registerCallback(callLogRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String token) {
                handleCallLogsResponse(response, callback);
            }

            @Override
            public void onUpdate(ApiResponse response, String s) {
                handleCallLogsUpdate2(response);
            }
        });

        request.setRequestId(callLogRequestId);
        request.setObjectId(currentUser.getObjectId());
        request.setSubscribe(true);
        request.addParam("property", "call_logs");
        Log.i(TAG, "subscribeCallLogs: req={}", request);
        client.sendSubscribeRequest(request);
    }

    /**
     * Ends the subscription, empties the cache and drops the listener. currentUser stays set, so
     * the request methods keep working until addListener changes it.
     */
    @Override
    public void cleanup() {
        unsubscribeCallLogs();
        callLogs.clear();
        listener = null;
    }

    /**
     * One-shot list fetch with no subscription and no later pushes. It still goes through
     * handleCallLogsResponse, so it fills the same cache and returns the cached objects.
     */
    @Override
    public void fetchRecentCallLogs(final Callback<List<UserCallLog>> callback) {
        if (!isUserValid()) {
            return;
        }
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        final String reqId = UUID.randomUUID().toString();
        request.setRequestId(reqId);
        request.setObjectId(currentUser.getObjectId());
        request.addParam("property", "call_logs");
        Log.i(TAG, "subscribeCallLogs: req={}", request);
        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                handleCallLogsResponse(response, callback);
            }
        });

    }

    /**
     * Sends the same USER_UPDATE_CALL_LOG request as createCallLog, carrying only the item id and
     * call status. It does not touch the cache; entries leave it only through a pushed DELETE or
     * cleanup.
     */
    @Override
    public void deleteCallLog(UserCallLog log, int callStatus, final Callback<Void> callback) {
        if (log == null) {
            Log.w(TAG, "updateCallLog: <log> cannot be null!");
            return;
        }
        if (!isUserValid()) {
            return;
        }
        ApiRequest request = new ApiRequest("USER_UPDATE_CALL_LOG");
        request.setRequestId(UUID.randomUUID().toString());
        request.setItemId(log.getId());
        request.setObjectId(currentUser.getObjectId());
        request.addParam("call_status", callStatus);
        request.addParam("call_client_type", 10);

        Log.i(TAG, "updateCallLog: req={}", request);

        client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                Log.i(TAG, "updateCallLog: response={}", response);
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
}
