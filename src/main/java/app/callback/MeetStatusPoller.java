/*
 * Repeatedly requests one account's meeting status and turns each answer into a call on the
 * MeetStatusCallback. subscribe sends one QUERY_MEET_STATUS_BY_ACCOUNT request; when its response
 * arrives, the main-looper Handler is asked to deliver message 100 two seconds later, and
 * handleMessage calls subscribe again, so one manual subscribe keeps the loop going. initialize
 * needs to run first, since it stores the meet key and the listener that the request and dispatch
 * read. unsubscribe, also reached through cleanup, drops pending messages and nulls the handler,
 * ending the loop.
 */
package app.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.client.LoggerProvider;

import com.belrazo.util.Log;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import meeting.sdk.BinderSdk;

public class MeetStatusPoller implements MeetStatusManager {
    private static final String TAG = "v1";

    private final String accountId;
    private String meetKey;
    private BinderSdk client;

    private MeetStatusManager.MeetStatusCallback statusListener;

    /**
     * Set from a response only while still empty, so the first non-empty board_id sticks and later
     * ones are ignored.
     */
    private AtomicReference<String> boardId = new AtomicReference<>(null);

    private static final int WHAT_QUERY_TIME_OUT = 100;
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT_QUERY_TIME_OUT) {
                subscribe();
            }
        }
    };

    public MeetStatusPoller(String accountId) {
        this.accountId = accountId;
        client = LoggerProvider.getInstance();
    }

    @Override
    public void subscribe() {
        // QUERY_MEET_STATUS_BY_ACCOUNT
        ApiRequest request = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        // A fresh random id for every poll, so each repeated request is distinct.
        request.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(accountId)) {
            request.addParam("account_id", accountId);
        }
        if (!TextUtils.isEmpty(meetKey)) {
            request.addParam("meet_key", meetKey);
        }
        client.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String errorMsg) {
                if (resp.isSuccess()) {
                    ResponseData data = resp.getData();
                    if (data != null) {
                        if (TextUtils.isEmpty(boardId.get())) {
                            boardId.set(data.getString("board_id"));
                        }
                        String status = data.getString("meet_status");
                        int aosmStatus = data.getInt("aosm_status");
                        long rsvpUpdatedTime = data.getLong("aosm_status_updated_time");
                        Log.d(TAG, "subscribe: status={}, aosmStatus={}, rsvpUpdatedTime={}", status, aosmStatus, rsvpUpdatedTime);
                        // Statuses other than these four are logged but produce no listener call;
                        // each branch also skips the call when initialize supplied no listener.
                        if ("MEET_STATUS_USER_NOT_JOINED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onUserNotJoined(aosmStatus, rsvpUpdatedTime);
                            }
                        } else if ("MEET_ENDED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onMeetEnded();
                            }
                        } else if ("MEET_STATUS_USER_DID_JOINED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onUserJoined();
                            }
                        } else if ("MEET_STATUS_USER_DID_DECLINED".equals(status)) {
                            if (statusListener != null) {
                                statusListener.onUserDeclined();
                            }
                        }
                    }
                }
                // Rescheduling follows failures and null data too, so one bad response does not
                // stop polling; the null check means a response landing after unsubscribe
                // schedules nothing.
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(WHAT_QUERY_TIME_OUT, 2000);
                }
            }
        });
    }

    @Override
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            // With the handler gone the instance cannot resume polling: subscribe still sends one
            // request, but its response finds no handler to reschedule with.
            handler = null;
        }
    }

    @Override
    public void initialize(@NonNull String meetKey, MeetStatusManager.MeetStatusCallback listener) {
        this.meetKey = meetKey;
        this.statusListener = listener;
    }

    @Override
    public void cleanup() {
        unsubscribe();
    }
}
