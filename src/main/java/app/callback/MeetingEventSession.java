/*
 * Subscribes to server events for one binder id and fans each event out to as many as seven
 * optional listener interfaces. subscribeEvents sends a SUBSCRIBE_BOARD request and routes replies
 * through handleSubscribedData, which records the board state and maps event names to listener
 * calls. Listeners can be set at any time, and each one is checked for null before use, so an
 * unset listener simply misses its events. release unsubscribes if a subscription id is held and
 * drops every listener and the stored state; unsubscribeEvents can also be called on its own.
 */
package app.callback;

import com.belrazo.util.Log;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

import java.util.List;
import java.util.UUID;

public class MeetingEventSession {
    private static String TAG = "h1";
    private BinderSdk binderSdk;
    private String binderId;
    /**
     * Request id of the current subscription, or null when there is none; subscribeEvents sets it
     * and unsubscribeEvents clears it.
     */
    private String subscribeRequestId;
    /**
     * Last value of the state key from a reply, null until one arrives and again after release;
     * subscribeEvents reads it so an empty reply does not fire a second onStateRefresh.
     */
    private String boardState;
    private MeetingStateListener meetingListener;
    private ConnectionListener connectionListener;
    private RecordingListener recordingListener;
    private DocumentShareListener documentListener;
    private VideoConfListener videoListener;
    private AudioConfListener audioListener;
    private PageSharingListener pageSharingListener;

    /**
     * Stores the SDK and target id only; nothing is sent until subscribeEvents is called.
     */
    public MeetingEventSession(BinderSdk sdk, String actionGroupId) {
        Log.w(TAG, "binderId = " + actionGroupId + " this=" + this);
        binderSdk = sdk;
        binderId = actionGroupId;
    }

    /**
     * A state key takes priority over an event key, so a payload holding both has its events
     * ignored. A null payload is only logged.
     */
    private void handleSubscribedData(ResponseData dataResp) {
        Log.d(TAG, "onSubscribed dataResp = " + dataResp + " this=" + this);
        if (dataResp == null) {
            Log.e(TAG, "onSubscribed dataResp IS NULL!");
        } else {
            if (dataResp.hasKey("state")) {
                boardState = dataResp.getString("state");
                Log.i(TAG, "onSubscribed: mBoardState= " + boardState);
                // The two BOARD_STATE values are stored with no callback; of the other states only
                // MEET_STATE_UPTODATE triggers onStateRefresh, and the rest are stored silently.
                if (!"BOARD_STATE_READY".equals(boardState) && !"BOARD_STATE_UPTODATE".equals(boardState)) {
                    if ("MEET_STATE_UPTODATE".equals(boardState) && meetingListener != null) {
                        meetingListener.onStateRefresh();
                    }
                }
            } else if (dataResp.hasKey("event")) {
                // Entries are dispatched in list order, so one payload can fire several listeners.
                List<ResponseData> datas = dataResp.getDataList("event");
                for (ResponseData data : datas) {
                    String event = data.getString("name");
                    Log.d(TAG, "onSubscribed eventName= " + event + " this=" + this);
                    switch (event) {
                        // onConfReady fires for four events (this one, MEET_TELEPHONY_CONF_READY,
                        // MEET_AUDIO_CONF_STARTED and MEET_VIDEO_CONF_STARTED), each time after
                        // any conference-specific listener has been called.
                        case "MEET_DS_CONF_STARTED":
                            if (documentListener != null) {
                                documentListener.onConfStarted();
                            }
                            if (meetingListener != null) {
                                meetingListener.onConfReady();
                            }
                            break;
                        case "MEET_TELEPHONY_CONF_READY":
                            if (meetingListener != null) {
                                meetingListener.onConfReady();
                            }
                            break;
                        case "MEET_DS_CONF_ENDED":
                            if (documentListener != null) {
                                documentListener.onConfEnded();
                            }
                            break;
                        // Failed subscription replies also call onEnded, so it can fire more than
                        // once in a session.
                        case "MEET_ENDED":
                            if (meetingListener != null) {
                                meetingListener.onEnded();
                            }
                            break;
                        case "MEET_DS_CONF_UPDATED":
                            if (documentListener != null) {
                                documentListener.onConfUpdated();
                            }
                            break;
                        case "MEET_DS_STATUS_UPDATED":
                            if (documentListener != null) {
                                // document sharing status codes sent by the server
                                int pageStatus = (int) data.getLong("status");
                                String pageId = data.getString("page_id");
                                switch (pageStatus) {
                                    case 0:
                                        documentListener.onPageOpened(pageId);
                                        break;
                                    case 10:
                                        documentListener.onPageUpdated(pageId);
                                        break;
                                    case 20:
                                        documentListener.onDocumentClosed();
                                        break;
                                    case 25:
                                        documentListener.onSharingStopped();
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break;
                        case "MEET_HOST_CHANGED":
                            if (meetingListener != null) {
                                meetingListener.onHostChanged();
                            }
                            break;
                        case "MEET_PRESENTER_CHANGED":
                            if (meetingListener != null) {
                                meetingListener.onPresenterChanged();
                            }
                            break;
                        case "MEET_AUDIO_CONF_STARTED":
                            if (audioListener != null) {
                                audioListener.onAudioConfStarted();
                            }
                            if (meetingListener != null) {
                                meetingListener.onConfReady();
                            }
                            break;
                        case "MEET_AUDIO_CONF_ENDED":
                            if (audioListener != null) {
                                audioListener.onAudioConfEnded();
                            }
                            break;
                        case "MEET_AUDIO_CONF_UPDATED":
                            if (audioListener != null) {
                                audioListener.onAudioConfUpdated();
                            }
                            break;
                        case "MEET_VIDEO_CONF_STARTED":
                            if (videoListener != null) {
                                videoListener.onVideoConfStarted();
                            }
                            if (meetingListener != null) {
                                meetingListener.onConfReady();
                            }
                            break;
                        case "MEET_ELAPSED_TIME":
                            // Read as an int and widened to the long that onElapsedTime takes.
                            int useTime = data.getInt("elapsed_time");
                            if (meetingListener != null) {
                                meetingListener.onElapsedTime(useTime);
                            }
                            break;
                        case "MEET_AUDIO_MUTED_BY_HOST":
                            if (audioListener != null) {
                                audioListener.onAudioMuted();
                            }
                            break;
                        case "MEET_AUDIO_UNMUTED_BY_HOST":
                            if (audioListener != null) {
                                audioListener.onAudioUnmuted();
                            }
                            break;
                        case "MEET_EXPIRED":
                            if (meetingListener != null) {
                                meetingListener.onExpired();
                            }
                            break;
                        case "MEET_DISCONNECTED":
                            if (connectionListener != null) {
                                connectionListener.onDisconnected();
                            }
                            break;
                        case "MEET_RECONNECTED":
                            if (connectionListener != null) {
                                connectionListener.onReconnected();
                            }
                            break;
                        case "MEET_TIMEOUT":
                            if (connectionListener != null) {
                                connectionListener.onTimeout();
                            }
                            break;
                        case "MEET_RECORDING_UPDATE":
                            // The raw status integer is passed on without interpretation.
                            int status = data.getInt("status");
                            if (recordingListener != null) {
                                recordingListener.onRecordingUpdated(status);
                            }
                            break;
                        // The page id and coordinates are read only when a page-sharing listener
                        // is set.
                        case "MEET_LASER_POINT_MOVED":
                            if (pageSharingListener != null) {
                                String pageId = data.getString("page_id");
                                long positionX = data.getLong("laser_px");
                                long positionY = data.getLong("laser_py");
                                pageSharingListener.onLaserPointMoved(pageId, positionX, positionY);
                            }
                            break;
                        case "MEET_PAGE_SHARING_STOPPED":
                            if (pageSharingListener != null) {
                                pageSharingListener.onPageSharingStopped();
                            }
                            // Also calls onPageOpened with a null page id, so
                            // DocumentShareListener implementations must accept null there.
                            if (documentListener != null) {
                                documentListener.onPageOpened(null);
                            }
                            break;
                        case "MEET_LASER_POINT_CLEARED":
                            if (pageSharingListener != null) {
                                String pageId = data.getString("page_id");
                                pageSharingListener.onLaserPointCleared(pageId);
                            }
                            break;
                        // The page id, status and timestamp are forwarded as read from the entry.
                        case "MEET_VIDEO_STATUS_UPDATE":
                            if (pageSharingListener != null) {
                                String videoPageId = data.getString("page_id");
                                int videoStatus = data.getInt("status");
                                long timeLine = data.getLong("timestamp");
                                pageSharingListener.onVideoStatusUpdated(videoPageId, videoStatus, timeLine);
                            }
                            break;
                        case "MEET_PAGE_SHARING_SWITCHED":
                            if (pageSharingListener != null) {
                                pageSharingListener.onPageSharingSwitched();
                            }
                            break;
                        case "MEET_LOCK_STATUS_CHANGED":
                            if (meetingListener != null) {
                                meetingListener.onLockStatusChanged();
                            }
                            break;
                        // Unknown event names are ignored.
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Unsubscribes only while a request id is held, so a second call sends nothing; clearing
     * boardState lets a later subscription fire onStateRefresh again on an empty reply.
     */
    public void release() {
        Log.w(TAG, "cleanup mReqIdSubscribed=" + subscribeRequestId);
        if (subscribeRequestId != null) {
            unsubscribeEvents();
        }
        audioListener = null;
        documentListener = null;
        meetingListener = null;
        connectionListener = null;
        pageSharingListener = null;
        recordingListener = null;
        videoListener = null;
        boardState = null;
    }

    public void setAudioListener(AudioConfListener listener) {
        audioListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        recordingListener = listener;
    }

    public void setVideoListener(VideoConfListener videoListener) {
        this.videoListener = videoListener;
    }

    public void setPageSharingListener(PageSharingListener listener) {
        Log.d(TAG, "setOnDocumentShareEventCallback listener=" + listener);
        pageSharingListener = listener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setDocumentListener(DocumentShareListener documentListener) {
        this.documentListener = documentListener;
    }

    public void setMeetingListener(MeetingStateListener meetingListener) {
        this.meetingListener = meetingListener;
    }

    /**
     * Each call creates a fresh random id and overwrites the stored one, so release and
     * unsubscribeEvents act only on the latest subscription. The reply handler is registered under
     * that id through fetchBinder before the request is handed to setTransferListener.
     */
    public void subscribeEvents() {
        Log.d(TAG, "subscribeEvents this=" + this);
        ApiRequest req = new ApiRequest("SUBSCRIBE_BOARD");
        subscribeRequestId = UUID.randomUUID().toString();
        req.setRequestId(subscribeRequestId);
        req.setTarget(binderId);
        req.setSubscribe(true);
        binderSdk.fetchBinder(subscribeRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onExecute(ApiResponse resp, String requestId) {
                // An OK reply with no payload counts as a state refresh unless MEET_STATE_UPTODATE
                // was already recorded, because handleSubscribedData has already fired
                // onStateRefresh for that state.
                if (resp.isOk()) {
                    if (resp.getData() == null) {
                        Log.i(TAG, "onExecute response.getDatas() IS NULL!");
                        if (meetingListener != null && !"MEET_STATE_UPTODATE".equals(boardState)) {
                            meetingListener.onStateRefresh();
                        }
                    } else {
                        handleSubscribedData(resp.getData());
                    }
                } else if (!resp.isPending()) {
                    Log.e(TAG, "onExecute response=" + resp + " requestId=" + requestId);
                    if (meetingListener != null) {
                        Log.e(TAG, "onExecute think it is session ended!");
                        meetingListener.onEnded();
                    }

                }

            }

            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                Log.d(TAG, "onResponse response=" + resp + " requestId=" + requestId);
                // onResponse tests isSuccess rather than isOk. Any failure here also calls
                // onEnded, and a successful reply with null data is only logged by
                // handleSubscribedData.
                if (resp.isSuccess()) {
                    handleSubscribedData(resp.getData());
                } else {
                    Log.e(TAG, "onResponse response=" + resp);
                    if (meetingListener != null) {
                        Log.e(TAG, "onResponse think it is session ended!");
                        meetingListener.onEnded();
                    }
                }
            }
        });
        binderSdk.setTransferListener(req);
    }

    /**
     * Passes the stored id to removeDeviceToken and clears it, then sends UNSUBSCRIBE_BOARD under
     * a new random id; the reply is only logged and no listener is told.
     */
    public void unsubscribeEvents() {
        Log.w(TAG, "unsubscribeEvents");
        binderSdk.removeDeviceToken(subscribeRequestId);
        subscribeRequestId = null;
        ApiRequest req = new ApiRequest("UNSUBSCRIBE_BOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setTarget(binderId);
        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String requestId) {
                if (resp.isSuccess()) {
                    Log.d(TAG, "unsubscribeEvents onReponse response=" + resp);
                } else {
                    Log.e(TAG, "unsubscribeEvents onResponse response=" + resp);
                }
            }
        });
    }

    /**
     * Fed by MEET_DISCONNECTED, MEET_RECONNECTED and MEET_TIMEOUT, one method for each event.
     */
    public interface ConnectionListener {
        void onReconnected();

        void onDisconnected();

        void onTimeout();
    }

    /**
     * Fed by the MEET_DS_CONF events, by status codes 0, 10, 20 and 25 of MEET_DS_STATUS_UPDATED,
     * and by MEET_PAGE_SHARING_STOPPED, which passes a null pageId to onPageOpened.
     */
    public interface DocumentShareListener {
        void onConfStarted();

        void onConfUpdated();

        void onConfEnded();

        void onSharingStopped();

        void onDocumentClosed();

        void onPageOpened(String pageId);

        void onPageUpdated(String pageId);
    }

    /**
     * Receives the audio conference start, end and update events, plus mute and unmute by the
     * host.
     */
    public interface AudioConfListener {
        void onAudioConfStarted();

        void onAudioConfEnded();

        void onAudioConfUpdated();

        void onAudioMuted();

        void onAudioUnmuted();
    }

    /**
     * Only MEET_VIDEO_CONF_STARTED reaches this listener, and that event also fires onConfReady.
     */
    public interface VideoConfListener {
        void onVideoConfStarted();
    }

    /**
     * onStateRefresh comes from the MEET_STATE_UPTODATE state or from an empty OK reply; onEnded
     * comes from MEET_ENDED or from a failed subscription reply.
     */
    public interface MeetingStateListener {
        void onConfReady();

        void onStateRefresh();

        void onEnded();

        void onExpired();

        void onElapsedTime(long elapsedTime);

        void onPresenterChanged();

        void onHostChanged();

        void onLockStatusChanged();
    }

    /**
     * Coordinates and the video timestamp are passed exactly as read from the payload, with no
     * scaling.
     */
    public interface PageSharingListener {
        void onPageSharingStopped();

        void onPageSharingSwitched();

        void onLaserPointMoved(String pageId, long x, long y);

        void onLaserPointCleared(String pageId);

        void onVideoStatusUpdated(String pageId, int status, long timestamp);
    }

    /**
     * The status is the raw integer from MEET_RECORDING_UPDATE.
     */
    public interface RecordingListener {
        void onRecordingUpdated(int status);
    }
}
