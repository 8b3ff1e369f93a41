/*
 * Keeps the current user's notifications in a map by id, fed by the base subscription.
 * createRequest asks for the "user_notifications" list and convertResponse extracts its records.
 * convertItems rebuilds the map from a full list, while splitChanges applies ADD, UPDATE and
 * DELETE change records to it. getItems and convertItems hand out copies of the map's values, and
 * onReset empties it.
 */
package app.board;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ResponseData;
import app.binder.model.NotificationEntity;
import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

class UserNotificationSync extends CollectionSubscription<NotificationEntity> {
    /**
     * The single store of notifications, keyed by the ids the server sent.
     */
    private final HashMap<String, NotificationEntity> notificationsById = new HashMap<>();

    UserNotificationSync(@NonNull final BinderSdk client) {
        super(client);
        // logTag is the inherited field, set here to this class's simple name.
        logTag = UserNotificationSync.class.getSimpleName();
    }

    @Nullable
    private static NotificationEntity parseNotification(@NonNull final ResponseData response,
                                                        @NonNull final String baseUrl) {
        final String id = response.getString("id");
        // Records without an id are skipped by both conversion paths.
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        final NotificationEntity notification = new NotificationEntity(baseUrl, id);
        return notification;
    }
    @NonNull
    @Override
    protected ApiRequest createRequest() {
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(client.getServerUrl());
        req.addArg("property", "user_notifications");
        return req;
    }

    @NonNull
    @Override
    protected Collection<ResponseData> convertResponse(@Nullable final ResponseData response) {
        List<ResponseData> res = null;
        if (response != null) {
            res = response.getDataList("user_notifications");
        }
        // A null response and a response without the list both yield an empty list, never null.
        return res == null ? Collections.emptyList() : res;
    }

    @NonNull
    @Override
    protected Collection<NotificationEntity> convertItems(
            @NonNull final Collection<ResponseData> res) {
        // A full list replaces the previous contents instead of merging with them. Records that
        // share an id collapse into one entry, and the last one wins.
        clearItems();
        for (final ResponseData response : res) {
            final NotificationEntity notification = parseNotification(
                    response, client.getServerUrl());
            if (notification == null) continue;

            notificationsById.put(notification.getId(), notification);
        }

        // A copy, so callers cannot change the map through it.
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void splitChanges(@NonNull final Collection<ResponseData> res,
                                @NonNull final Collection<NotificationEntity> added,
                                @NonNull final Collection<NotificationEntity> updated,
                                @NonNull final Collection<NotificationEntity> removed) {
        for (final ResponseData response : res) {
            final NotificationEntity notification = parseNotification(response, client.getServerUrl());
            if (notification == null) continue;

            final String id = notification.getId();
            final NotificationEntity existing = notificationsById.get(id);
            // Operation values other than ADD, UPDATE and DELETE are ignored.
            final String operation = response.getString("operation");
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                // A new id is stored and reported as added. A known id reports the stored object
                // as updated and leaves the map unchanged; for example, UPDATE for "n1" while "n1"
                // is held puts the held instance in updated.
                if (existing == null) {
                    notificationsById.put(id, notification);
                    added.add(notification);
                } else {
                    updated.add(existing);
                }
            } else if ("DELETE".equals(operation)) {
                // Unknown notifications that are deleted are ignored.
                if (existing != null) {
                    notificationsById.remove(id);
                    removed.add(existing);
                }
            }
        }
    }

    private void clearItems() {
        notificationsById.clear();
    }
    @NonNull
    @Override
    protected Collection<NotificationEntity> getItems() {
        return new ArrayList<>(notificationsById.values());
    }

    @Override
    protected void onReset() {
        // After a reset the map is empty, so getItems returns an empty list until new data
        // arrives.
        clearItems();
    }


}
