/*
 * Follows one meet's join status through the shared BinderSdk client and turns server events into
 * MeetStatusCallback calls. initialize stores the meet key and callback; subscribe then creates a
 * random request id, registers a response listener under it and hands the
 * SUBSCRIBE_MEET_JOIN_STATUS request to the client. A successful response may carry a list of
 * events, and each recognised event name maps to one callback method. unsubscribe, which cleanup
 * also runs, sends the matching unsubscribe request under the same id and then forgets it.
 */
package app.callback;

import com.belrazo.util.Log;

import java.util.List;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import meeting.sdk.BinderSdk;
import util.StringUtils;

public class MeetStatusSubscriber implements MeetStatusManager {
    private static final String logTag = "r1";

    /**
     * Id of the current subscription; it is null before subscribe and again after unsubscribe.
     */
    private String requestId;
    private MeetStatusCallback callback;
    private String meetKey;
    /**
     * Taken from LoggerProvider.getInstance() when the object is built.
     */
    private BinderSdk client = LoggerProvider.getInstance();

    /**
     * Must come before subscribe: subscribe sends meetKey, and events are dropped while callback
     * is null.
     */
    @Override
    public void initialize(String meetKey, MeetStatusCallback callback) {
        this.meetKey = meetKey;
        this.callback = callback;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }

    @Override
    public void subscribe() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_MEET_JOIN_STATUS");
        // Each call makes a new id and replaces the stored one; unsubscribe and cleanup later use
        // whichever id is stored.
        requestId = UUID.randomUUID().toString();
        req.setRequestId(requestId);
        req.putData("meet_key", meetKey);
        Log.i(logTag, "subscribe: req={}", req);
        // Join status events arrive on the listener registered under the request id
        client.fetchBinder(requestId, new BinderSdk.BinderResponseCallback() {

            @Override
            public void onResponse(ApiResponse resp, String token) {
                // Non-success responses, and responses without data or without an event list, are
                // ignored, and no error reaches the callback.
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        List<ResponseData> events = data.getDataList("event");
                        if (events != null) {
                            // Events are handled in list order; any name that matches none of the
                            // branches below is skipped.
                            for (ResponseData item : events) {
                                String eventName = item.getString("name");
                                // rsvp_status is read for every event but is passed on only for
                                // the not-joined and RSVP-updated events.
                                int rsvpStatus = item.getInt("rsvp_status");
                                Log.d(logTag, "subscribe: eventName={}, rsvpStatus={}", eventName, rsvpStatus);
                                if ("MEET_STATUS_USER_NOT_JOINED".equals(eventName)) {
                                    if (callback != null) {
                                        // The event gives no first join time, so 0 is passed.
                                        callback.onUserNotJoined(rsvpStatus, 0L);
                                    }
                                } else if ("MEET_ENDED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onMeetEnded();
                                    }
                                } else if ("MEET_STATUS_USER_DID_DECLINED".equals(eventName)) {
                                    if (callback != null) {
                                        // onUserDeclined is marked deprecated in
                                        // MeetStatusCallback, yet it is still delivered for this
                                        // event.
                                        callback.onUserDeclined();
                                    }
                                } else if ("MEET_STATUS_USER_DID_JOINED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onUserJoined();
                                    }
                                } else if ("MEET_RSVP_STATUS_UPDATED".equals(eventName)) {
                                    if (callback != null) {
                                        callback.onRsvpUpdated(rsvpStatus);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            @Override
            public void onExecute(ApiResponse resp, String token) {

            }
        });
        // The listener is registered under requestId first, and only then is req, which carries
        // the same id, passed to the client.
        client.setTransferListener(req);
    }

    @Override
    public void unsubscribe() {
        // Guard: without a stored id there is nothing to unsubscribe, so a call before subscribe
        // sends nothing.
        if (!StringUtils.isEmpty(requestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_MEET_JOIN_STATUS");
            req.setRequestId(requestId);
            req.putData("meet_key", meetKey);
            // No response callback is given, so the result of the unsubscribe request is not
            // observed.
            client.createBinder(req, null);
            client.removeDeviceToken(requestId);
            // Clearing the id makes repeated unsubscribe or cleanup calls send nothing.
            requestId = null;
        }
    }
}
