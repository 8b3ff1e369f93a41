/*
 * Reads and updates user presence through BinderSdk. One-shot updates and queries each send an
 * ApiRequest with a fresh UUID via createBinder and turn the response into Callback calls.
 * parseContacts converts a "contacts" list into PresenceData for every path. Live updates share
 * one subscription: adding the first listener registers a fetchBinder callback and sends
 * SUBSCRIBE_USER_PRESENCE, each push is copied to every listener, and removing the last listener
 * or calling cleanup() releases it through removeDeviceToken. The listeners set and subscriptionId
 * are the state these paths share.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Provides operations for user presence status
 */
public class UserPresenceManager implements PresenceInteractor {
    private final static String TAG = "m2";

    private final BinderSdk client;
    /**
     * Set when the listener set grows from zero to one. Cleared when the last listener is removed
     * or cleanup() runs.
     */
    private String subscriptionId = null;
    /**
     * An ArraySet ignores duplicates; add returns false for a listener already present, and
     * addPresenceListener relies on that.
     */
    private final Set<PresenceListener> listeners = new ArraySet<PresenceListener>();

    public UserPresenceManager(BinderSdk sdk) {
        client = sdk;
    }

    @Override
    public void updateOutOfOffice(long startTime, long endTime, int status, String message,
                                  String backupUserId, final Callback<Void> callback) {
        // Only the message's default index and text are packed for out-of-office; the
        // status-message and mobile-number slots stay null.
        PresenceStatusInfo info = new PresenceStatusInfo(null, status, message, null);
        String requestId = UUID.randomUUID().toString();

        final ApiRequest request = new ApiRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);
        request.setServerUrl(client.getServerUrl());
        request.addParam("ooo_start_time", startTime);
        request.addParam("ooo_end_time", endTime);
        // The status argument is not sent as its own parameter; it travels only inside this JSON
        // built from info.
        request.addParam("ooo_message", info.toJson());
        request.addParam("ooo_backup_user_id", backupUserId);
        Log.d(TAG, "update OOO: req={}", request);
        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "update OOO " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void queryAllContacts(@Nullable final Callback<List<PresenceData>> callback) {
        ApiRequest request = new ApiRequest("QUERY_ALL_CONTACTS_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setServerUrl(client.getServerUrl());
        request.addParam("filter_online", Boolean.TRUE);
        request.addParam("filter_client", Boolean.TRUE);

        Log.d(TAG, "queryContacts(), req={}", request);
        // Lambda form of ResponseCallback; all handling is in onContactsQueried.
        client.createBinder(request, (response, requestId) -> {
            onContactsQueried(callback, response, requestId);
        });

    }

    private void onContactsQueried(@Nullable final Callback<List<PresenceData>> callback,
                                   ApiResponse response, String requestId) {
        Log.d(TAG, "queryContacts return " + response.getStatus());
        // A failed query or a null callback ends here, so unlike the update methods a failure
        // never reaches onError.
        if (!response.isSuccess() || callback == null) {
            return;
        }

        List<PresenceData> contacts = parseContacts(response.getData());
        // 只保留状态为100的contact
        final Iterator<PresenceData> iterator = contacts.iterator();
        // Removal goes through the iterator so the list can shrink while it is walked. For
        // example, statuses [100, 400, 100] leave two contacts.
        while (iterator.hasNext()) {
            if (iterator.next().status != 100) {
                iterator.remove();
            }
        }

        callback.onCompleted(contacts);
    }

    @Override
    public void updateStatus(int status, String statusMessage, String oooMessage,
                             String mobileNumber, final Callback<Void> callback) {
        // Passes -1 in the slot where updateOutOfOffice passes its status; the status itself is
        // sent separately as presence_status.
        PresenceStatusInfo info = new PresenceStatusInfo(statusMessage, -1, oooMessage, mobileNumber);
        String requestId = UUID.randomUUID().toString();

        final ApiRequest request = new ApiRequest("UPDATE_USER_PRESENCE");
        request.setRequestId(requestId);
        request.setServerUrl(client.getServerUrl());
        request.addParam("presence_status", status);
        request.addParam("presence_message", info.toJson());
        Log.d(TAG, "update status: req={}", request);
        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "update status: " + response.toString());
                if (callback != null) {
                    if (response.isSuccess()) {
                        callback.onCompleted(null);
                    } else {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        listeners.clear();
        // Listeners are cleared even when no subscription exists; the token is removed only if one
        // was set.
        if (TextUtils.isEmpty(subscriptionId)) return;

        client.removeDeviceToken(subscriptionId);
        subscriptionId = null;
    }

    @Override
    public void queryPresence(
            final Collection<String> userIds, final Callback<List<PresenceData>> callback) {
        // An empty collection returns at once and the callback is never called.
        if (userIds.isEmpty()) return;

        ApiRequest request = new ApiRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setServerUrl(client.getServerUrl());
        request.addParam("user_ids", userIds);

        Log.d(TAG, "query(), req={}", request);
        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.v(TAG, "query return " + response.toString());

                if (response.isSuccess()) {
                    List<PresenceData> contacts = parseContacts(response.getData());
                    if (callback != null) {
                        callback.onCompleted(contacts);
                    }
                } else {
                    // On server failure, the query falls back to a local-only query with the same
                    // ids and callback. The caller then gets the local result or the local error
                    // instead.
                    queryFromLocal2(userIds, callback);
                }
            }
        });
    }

    private void queryFromLocal2(
            final Collection<String> userIds, final Callback<List<PresenceData>> callback) {
        if (userIds.isEmpty()) return;

        ApiRequest request = new ApiRequest("QUERY_USER_PRESENCE");
        request.setRequestId(UUID.randomUUID().toString());
        request.setServerUrl(client.getServerUrl());
        request.addParam("user_ids", userIds);
        request.addParam("only_query_local", Boolean.TRUE);

        Log.d(TAG, "queryFromLocal(), req={}", request);
        // Synchronous use: with a null callback, the response is returned directly. It may be
        // null, in which case the callback is not called at all.
        ApiResponse response = client.createBinder(request, null);
        Log.d(TAG, "query return " + response);
        if (response != null && response.isSuccess()) {
            List<PresenceData> contacts = parseContacts(response.getData());
            if (callback != null) {
                callback.onCompleted(contacts);
            }
        } else {
            if (callback != null && response != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    @Override
    public void removePresenceListener(PresenceListener listener) {
        listeners.remove(listener);
        // The subscription stays open while any listener remains; only removing the last one
        // releases it.
        if (!listeners.isEmpty()) return;
        if (TextUtils.isEmpty(subscriptionId)) return;

        client.removeDeviceToken(subscriptionId);
        subscriptionId = null;
    }

    @Override
    public void addPresenceListener(PresenceListener listener) {
        if (listener == null) return;

        // A duplicate add returns early. The size check means only the zero-to-one transition
        // subscribes, so later listeners reuse the same subscription.
        if (!listeners.add(listener)) return;
        if (listeners.size() != 1) return;

        subscriptionId = UUID.randomUUID().toString();
        // The push callback is registered under subscriptionId before the subscribe request is
        // passed to setTransferListener.
        client.fetchBinder(subscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String sessionKey) {
                if (!response.isSuccess()) {
                    Log.d(TAG, "subscribe response " + response.getStatus());
                    return;
                }

                Log.d(TAG, "subscribe updated: " + response.content);

                // Contacts are parsed once per push, then each listener gets its own ArrayList
                // copy, so changes one listener makes to its list do not reach the others.
                List<PresenceData> contacts = parseContacts(response.getData());
                for (PresenceListener listener : listeners) {
                    // make a copy
                    listener.onPresenceUpdated(new ArrayList<>(contacts));
                }
            }

            @Override
            public void onExecute(ApiResponse response, String sessionKey) {

            }
        });

        ApiRequest request = new ApiRequest("SUBSCRIBE_USER_PRESENCE");
        request.setRequestId(subscriptionId);
        request.setServerUrl(client.getServerUrl());
        request.setSubscription(true);

        Log.d(TAG, "subscribe(), request={}", request);
        client.setTransferListener(request);
    }

    private List<PresenceData> parseContacts(ResponseData data) {
        List<PresenceData> contacts = new ArrayList<PresenceData>();
        // Null data yields an empty list, never null, so callers can iterate without checking.
        if (data == null) return contacts;

        List<ResponseData> list = data.getList("contacts");
        for (ResponseData contact : list) {
            final int status = contact.getInt("presence_status");
            // Status 400 reads its text from ooo_message, and any other status, such as 100, reads
            // presence_message.
            final String statusMessage = contact.getString(
                    status == 400 ? "ooo_message" : "presence_message");

            final String backupId = contact.getString("ooo_backup_user");
            UserBase backupUser = null;
            // A backup user is built only for a non-empty id and is dropped again if isInvalid().
            // Otherwise backupUser stays null.
            if (!TextUtils.isEmpty(backupId)) {
                backupUser = new UserBase(client.getServerUrl(), backupId);
                if (backupUser.isInvalid()) {
                    backupUser = null;
                }
            }

            contacts.add(new PresenceData(
                    contact.getString("user_id"),
                    status,
                    contact.getLong("ooo_start_time"),
                    contact.getLong("ooo_end_time"),
                    statusMessage,
                    contact.getBoolean("is_customized"),
                    contact.getLong("accessed_time"),
                    contact.getBoolean("has_push_notification"),
                    contact.getLong("updated_time"),
                    backupUser
            ));
        }

        return contacts;
    }

}
