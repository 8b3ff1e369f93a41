/*
 * Contract for following one meet's status: a caller first initializes it with a meet key and a
 * callback, then subscribes, and later unsubscribes or cleans up.
 */
package app.callback;

import androidx.annotation.NonNull;

public interface MeetStatusManager {
    interface MeetStatusCallback {
        void onUserJoined();
        void onUserNotJoined(int rsvpStatus, long firstJoinTime);
        void onMeetEnded();
        @Deprecated
        void onUserDeclined();
        void onRsvpUpdated(int rsvpStatus);
    }

    void initialize(@NonNull String meetKey, MeetStatusCallback callback);

    void subscribe();

    void unsubscribe();

    void cleanup();
}
