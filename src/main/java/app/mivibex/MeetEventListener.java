/*
 * Callbacks EventRouter invokes with the raw ItemPayload, one per forwarded event type; they run
 * on the thread where EventBus delivers, by default the posting thread.
 */
package app.mivibex;

import app.payload.ItemPayload;

/**
 * Receives the events dispatched by {@link EventRouter}.
 */
public interface MeetEventListener {
    void onShareStateChanged(ItemPayload event);

    void onScreenShareStopped(ItemPayload event);

    void onFileUpdated(ItemPayload event);

    void onFolderChanged(ItemPayload event);

    void onUserJoined(ItemPayload event);

    void onMeetInvite(ItemPayload event);

    void onSignatureUpdated(ItemPayload event);

    void onPageAdded(ItemPayload event);

    void onRecordingStopped(ItemPayload event);

    void onRecordingStarted(ItemPayload event);
}
