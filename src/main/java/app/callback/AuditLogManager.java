/*
 * Turns server-pushed audit-log responses into LogEvent objects and passes them to one listener.
 * start() picks a random subscription id, registers a response callback under it with fetchBinder,
 * then sends SUBSCRIBE_USER_AUDIT_LOG through setTransferListener. Each response goes through
 * onAuditLogResponse, which builds an event from the "audit_log" object. cleanup() sends
 * UNSUBSCRIBE_USER_AUDIT_LOG, calls removeDeviceToken with the same id and clears it. The
 * subscription id is the shared state: start() acts only while it is empty, and cleanup() acts
 * only while it is set.
 */
package app.callback;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AuditLogManager implements LogEventSource {
    private static final String TAG = "m";

    /**
     * Null or empty means no subscription is active. start() sets it and cleanup() clears it, so a
     * second start() before cleanup() does nothing.
     */
    private String subscriptionId;
    private BinderSdk client;
    /**
     * Holds a single listener; addListener replaces any earlier one rather than adding to a list.
     */
    private LogEventListener listener;

    /**
     * The shared instance is created once, when InstanceHolder is first loaded by this call. The
     * constructor is public, so other instances can still be made directly.
     */
    public static LogEventSource getInstance() {
        return AuditLogManager.InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        public static final LogEventSource INSTANCE = new AuditLogManager();
    }

    public AuditLogManager() {
        client = LoggerProvider.getInstance();
    }

    /**
     * Drops the response silently unless the status is SUCCESS, the data is non-null and it holds
     * an "audit_log" object; no error reaches the listener.
     */
    private void onAuditLogResponse(final ApiResponse resp) {
        if (resp.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
            return;
        }

        final ResponseData root = resp.getData();
        if (root == null) {
            return;
        }

        final ResponseData data = root.getObject("audit_log");
        if (data == null) {
            return;
        }

        Map<String, String> params = new HashMap<>();
        // Keys map as read here: action_id becomes code, board_id becomes name and feed_id becomes
        // timestamp.
        final int actionId = data.getInt("action_id");
        final String eventName = data.getString("board_id");
        final long timestamp = data.getLong("feed_id");
        final ResponseData extra = data.getObject("extra_info");
        if (extra != null) {
            final Collection<String> keys = extra.getKeys();
            if (keys != null) {
                for (String key : keys) {
                    String val = extra.getString(key);
                    // Only non-empty string values are copied, so params may end up empty but is
                    // never null.
                    if (!StringUtils.isEmpty(val)) {
                        params.put(key, val);
                    }
                }
            }
        }

        final LogEventSource.LogEvent event = new LogEvent();
        event.code = actionId;
        event.name = eventName;
        event.timestamp = timestamp;
        event.params = params;

        // If no listener has been added yet, the event is built and then discarded; it is not
        // queued.
        if (listener != null) {
            listener.onLogEvent(event);
        }
    }

    @Override
    public void addListener(LogEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        if (StringUtils.isEmpty(subscriptionId)) {
            subscriptionId = UUID.randomUUID().toString();
            ApiRequest req = new ApiRequest("SUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscriptionId);
            req.setServerUrl(client.getServerUrl());

            // The callback is registered under subscriptionId before the subscribe request is
            // handed to setTransferListener, and responses for that id go to onAuditLogResponse.
            client.fetchBinder(subscriptionId, new BinderSdk.BinderResponseCallback() {
                @Override
                public void onExecute(ApiResponse resp, String subscription) {
                    // do nothing
                }

                @Override
                public void onResponse(ApiResponse resp, String subscription) {
                    onAuditLogResponse(resp);
                }
            });

            Log.i(TAG, "subscribe: req={}", req);
            client.setTransferListener(req);
        }
    }

    @Override
    public void cleanup() {
        // Does nothing if start() never ran or cleanup() already ran. Clearing the id at the end
        // lets a later start() subscribe again.
        if (!StringUtils.isEmpty(subscriptionId)) {
            Log.i(TAG, "cleanup");
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER_AUDIT_LOG");
            req.setRequestId(subscriptionId);
            req.setServerUrl(client.getServerUrl());
            // The unsubscribe request is sent with a null callback, so its result is not observed.
            client.createBinder(req, null);
            client.removeDeviceToken(subscriptionId);
            subscriptionId = null;
        }
    }
}
