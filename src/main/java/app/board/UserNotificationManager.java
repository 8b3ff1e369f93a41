/*
 * Sends notification-related requests for the current user through the SDK client and exposes the
 * notification list kept by a UserNotificationSync. Three requests are built here: dismissing one
 * notification, dismissing all before a time, and recording the access time. Each one targets the
 * server URL with a fresh random request id. Each response arrives on a callback that reports to
 * the caller or only logs. Listener registration and reset pass straight to the sync object.
 */
package app.board;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import app.callback.Callback;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.util.Log;
import app.binder.model.NotificationEntity;
import meeting.sdk.BinderSdk;

import java.util.Collections;
import java.util.UUID;

/** Designed to handle the notifications for the current user. */
public final class UserNotificationManager {

    private static final String TAG = "d0";
    private final BinderSdk client;
    private final UserNotificationSync notificationSync;
    private final CurrentUser currentUser;

    UserNotificationManager(@NonNull final BinderSdk client, @NonNull final CurrentUser currentUser) {
        this.client = client;
        this.currentUser = currentUser;
        // The sync object is created here and owned by this manager.
        notificationSync = new UserNotificationSync(client);
    }

    /**
     * Without a callback the response is only logged. Success completes with null, and failure
     * passes on the server's error code and message.
     */
    private static void notifyDismissed(final Callback<Void> callback, final ApiResponse res, final String reqId) {
        Log.d(TAG, "dismiss: response={}", res);
        if (callback == null) {
            return;
        }
        if (res.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(res.getErrorCode(), res.getErrorMessage());
        }
    }

    /**
     * Same outcome rules as notifyDismissed, applied to the dismiss-before-time request.
     */
    private static void notifyAllDismissed(final Callback<Void> callback, final ApiResponse res, final String reqId) {
        Log.d(TAG, "dismissAll: response={}", res);
        if (callback == null) {
            return;
        }
        if (res.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(res.getErrorCode(), res.getErrorMessage());
        }
    }

    public void dismissNotification(@NonNull final NotificationEntity notification,
                                    @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        String uuid = UUID.randomUUID().toString();
        req.setRequestId(uuid);
        req.setObjectId(client.getServerUrl());
        // The notification is sent as a one-element id set.
        req.addArg("notifications", Collections.singleton(notification.getId()));

        client.createBinder(req, (res, id) -> {
            notifyDismissed(callback, res, id);
        });
    }

    public void dismissNotificationsBefore(final long timestamp, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_REMOVE_NOTIFICATIONS");
        String uuid = UUID.randomUUID().toString();
        req.setRequestId(uuid);
        req.setObjectId(client.getServerUrl());
        // Uses the same command as single dismissal but selects by before_time instead of by ids.
        req.addArg("before_time", timestamp);

        client.createBinder(req, (res, id) -> {
            notifyAllDismissed(callback, res, id);
        });
    }

    public void updateActionAccessTime() {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        String uuid = UUID.randomUUID().toString();
        req.setRequestId(uuid);
        req.setObjectId(client.getServerUrl());
        // Stamped with the device's current time in milliseconds since the epoch.
        req.addArg("notification_accessed_time", System.currentTimeMillis());

        Log.d(TAG, "updateActionAccessTime: req={}", req);
        // The response is only logged; the caller gets no result.
        client.createBinder(req, (res, id) ->  {
            logAccessedTime(res, id);
        });
    }

    private static void logAccessedTime(final ApiResponse res, final String reqId) {
        Log.d(TAG, "updateAccessedTime: response={}", res);
    }

    void reset() {
        notificationSync.clear();
    }

    public void addListener(final SnapshotListener<NotificationEntity> listener) {
        // Listeners receive notification snapshots and changes from the sync object.
        notificationSync.addListener(listener);
    }

    public void removeListener(final SnapshotListener<NotificationEntity> listener) {
        notificationSync.removeListener(listener);
    }
}
