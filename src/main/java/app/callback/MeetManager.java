/*
 * Client for meeting records: it builds ApiRequest objects with random request ids, sends them
 * through BinderSdk and turns each response into a Callback result. Meets are cached by id in a
 * map. subscribeMeets2 opens a push subscription whose first response fills the cache through
 * handleMeetsList, while later pushes are sorted by handleMeetsUpdate into add, update and delete
 * batches for the single MeetListener. Many interface methods only delegate to three shared
 * senders: sendScheduleMeet, sendUpdateMeet, and updateRsvpStatus with fixed status codes.
 * Subscription ids are kept so resetBinders and cleanup can cancel them together; cleanup also
 * empties the cache.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.board.SessionManager;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetManager implements BinderApi {

    private static final String TAG = "c4";

    //binderId, binder
    private Map<String, UserBinder> meets = new HashMap<>();
    private BinderSdk apiClient;
    /**
     * Set by addListener, which replaces any earlier one; while null, pushes still update the
     * cache but nobody is told.
     */
    private MeetListener listener;
    /**
     * Request ids of every subscription opened by subscribeMeets2; they are only removed all at
     * once by resetBinders.
     */
    private List<String> subscriptionKeys;

    public MeetManager() {
        this.subscriptionKeys = new ArrayList<>();
        this.apiClient = LoggerProvider.getInstance();
    }

    /**
     * On success each entry under "meets" becomes a fresh UserBinder that overwrites any cached
     * one with the same id. The callback then receives the whole cache's values, a live view of
     * the map, not just this response's entries. On failure it gets error code 0 and the
     * response's string form.
     */
    private void handleMeetsList(ApiResponse resp, final Callback<Collection<UserBinder>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            List<ResponseData> meetBeans = resp.getData().getList("meets");
            UserBinder binder;
            if (meetBeans != null) {
                for (ResponseData meetBean : meetBeans) {
                    String id = meetBean.getString("id");
                    binder = new UserBinder();
                    binder.setId(id);
                    // The server URL doubles as the object id of every binder built here, the same
                    // value several requests use as owner id.
                    binder.setObjectId(apiClient.getServerUrl());
                    meets.put(id, binder);
                }
            }
            if (callback != null) {
                callback.onCompleted(meets.values());
            }
        } else {
            if (callback != null) {
                callback.onError(0, resp.toString());
            }
        }
    }
    /**
     * Success yields a new UserBinder holding only the returned id and the server URL; it is not
     * added to the cache. Failure forwards the server's code and message.
     */
    private void handleScheduleMeetResponse(ApiResponse apiResponse, final Callback<UserBinder> cb) {
        Log.d(TAG, "scheduleMeet(), response={}", apiResponse);
        if (apiResponse.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            String id = apiResponse.getData().getString("id");
            UserBinder binder = new UserBinder();
            binder.setId(id);
            binder.setObjectId(apiClient.getServerUrl());
            if (cb != null) {
                cb.onCompleted(binder);
            }
        } else {
            if (cb != null) {
                cb.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
            }
        }
    }

    /**
     * With a null callback the response is only logged; otherwise isSuccess decides between
     * completing with null and reporting the server error.
     */
    private static void handleAosmStatusResponse(Callback cb, ApiResponse apiResponse, String s) {
        Log.d(TAG, "updateAOSMStatus(), response={}", apiResponse);
        if (cb == null) {
            return;
        }
        if (apiResponse.isSuccess()) {
            cb.onCompleted(null);
        } else {
            cb.onError(apiResponse.getErrorCode(), apiResponse.getErrorMessage());
        }
    }

    /**
     * An empty topic or a zero start or end time throws before anything is sent. Negative times
     * pass this check but are then left out by the positive-only tests below; for example
     * startTime -5 is accepted and no scheduled_start_time is sent.
     */
    private void sendScheduleMeet(String topic, long startTime, long endTime, String timezone, String originalSessionKey, String agenda, boolean autoRecording, String rrule, long defaultReminder, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, Map<String, String> tags, BinderSdk.ResponseCallback responseCallback) {
        if (StringUtils.isEmpty(topic) || startTime == 0 || endTime == 0) {
            throw new IllegalArgumentException("<topic>, <startTime> or <endTime> must be specified");
        }

        ApiRequest req = new ApiRequest("SCHEDULE_MEET");
        String reqId = UUID.randomUUID().toString();
        req.setRequestId(reqId);
        req.addParam("topic", topic);
        req.addParam("timezone", timezone);
        // Missing optional strings are sent as "" so these keys are always present.
        req.addParam("original_board_id", StringUtils.isEmpty(originalSessionKey) ? "" : originalSessionKey);
        req.addParam("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);
        // Every meet scheduled here is marked flexible, whatever the caller passes.
        req.addParam("is_flexible", Boolean.TRUE);
        req.addParam("is_private", isPrivate);
        req.addParam("is_password_protected", isPasswordProtected);
        req.addParam("enable_waiting_room", enableWaitingRoom);

        if (startTime > 0) {
            req.addParam("scheduled_start_time", startTime);
        }
        if (endTime > 0) {
            req.addParam("scheduled_end_time", endTime);
        }
        req.addParam("reminder_interval", defaultReminder);
        // The recording flag goes out as the string "1" or "0", not as a boolean.
        req.addParam("auto_recording", autoRecording ? "1" : "0");
        if (!StringUtils.isEmpty(rrule)) {
            req.addParam("rrule", rrule);
        }
        // Only entries with a non-empty key and value become {"key","value"} objects; for example
        // {"a":"1","b":""} sends one tag. If every entry is skipped an empty list is still sent,
        // and after a JSONException the tags built so far are still sent.
        if (tags != null && !tags.isEmpty()) {
            List<JSONObject> jsonTags = new ArrayList<>();
            try {
                for(Map.Entry<String, String> entry : tags.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        JSONObject tag = new JSONObject();
                        tag.put("key", entry.getKey());
                        tag.put("value", entry.getValue());
                        jsonTags.add(tag);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            req.addParam("tags", jsonTags);
        }

        Log.d(TAG, "sendScheduleMeetRequest(), request={}", req);
        apiClient.createBinder(req, responseCallback);
    }

    /**
     * Builds an UPDATE_MEET request owned by the binder's board id. Topic and timezone go out only
     * when non-empty and times only when positive, so those fields can be left unchanged. Agenda
     * and original_board_id are always sent, with "" for a missing value.
     */
    private void sendUpdateMeet(UserBinder binder, String originalSessionKey, String topic, long startTime, long endTime, String timezone, String agenda, boolean autoRecording, String rrule, String exdate, boolean resetStatus, boolean silent, boolean hostVideoOn, boolean participantVideoOn, Long reminderInterval, boolean muteParticipantsUponEntry, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, BinderSdk.ResponseCallback responseCallback) {
        ApiRequest req = new ApiRequest("UPDATE_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(binder.getBoardId());
        // The include-shared flag is set only when the client reports an account for this board
        // id.
        if (apiClient.hasAccount(binder.getBoardId())) {
            req.setIncludeShared(true);
        }
        req.addParam("original_board_id", StringUtils.isEmpty(originalSessionKey) ? "" : originalSessionKey);
        if (!StringUtils.isEmpty(topic)) {
            req.addParam("topic", topic);
        }
        if (!StringUtils.isEmpty(timezone)) {
            req.addParam("timezone", timezone);
        }
        req.addParam("agenda", StringUtils.isEmpty(agenda) ? "" : agenda);

        if (startTime > 0) {
            req.addParam("scheduled_start_time", startTime);
        }

        // rrule and exdate are sent only when they differ from the binder's current values; a null
        // that differs from a set value is included too.
        if (!StringUtils.isEqual(binder.getRrule(), rrule)) {
            req.addParam("rrule", rrule);
        }
        if (!StringUtils.isEqual(binder.getExdate(), exdate)) {
            req.addParam("exdate", exdate);
        }
        if (endTime > 0) {
            req.addParam("scheduled_end_time", endTime);
        }

        // auto_recording is sent when the chat manager reports auto record not ready, or when
        // recording is requested; with it ready and autoRecording false the key is left out.
        if (! SessionManager.getInstance().getChatManager().isAutoRecordReady() || autoRecording) {
            req.addParam("auto_recording", autoRecording ? "1" : "0");
        }
        // A null interval leaves reminder_interval out of the request.
        if (reminderInterval != null) {
            req.addParam("reminder_interval", reminderInterval);
        }
        req.putParam("reset_member_status", resetStatus);
        req.putParam("silent", silent);
        req.addParam("host_video_on", hostVideoOn);
        req.addParam("participant_video_on", participantVideoOn);
        req.addParam("mute_participants_upon_entry", muteParticipantsUponEntry);
        req.addParam("is_private", isPrivate);
        req.addParam("is_password_protected", isPasswordProtected);
        req.addParam("enable_waiting_room", enableWaitingRoom);

        Log.d(TAG, "sendUpdateMeetRequest(), request={}", req);
        apiClient.createBinder(req, responseCallback);
    }

    /**
     * Failed pushes and pushes without a "meets" list are ignored. Each entry's "operation" picks
     * its batch, and values other than ADD, UPDATE and DELETE are skipped. The lists are created
     * only when first needed, so null means that batch is empty.
     */
    private void handleMeetsUpdate(ApiResponse resp) {
        Log.d(TAG, "handleMeetsUpdate response = {}", resp);
        List<ResponseData> meetBeans;
        UserBinder meet;

        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            meetBeans = resp.getData().getList("meets");
            if (meetBeans == null) {
                return;
            }
            List<UserBinder> addedMeets = null;
            List<UserBinder> updatedMeets = null;
            List<UserBinder> deletedMeets = null;
            for (ResponseData meetBean : meetBeans) {
                String id = meetBean.getString("id");
                String opType = meetBean.getString("operation");
                // A cached binder is reused; otherwise a new one is created and cached, so
                // repeated ADDs for one id yield one cached object.
                if ("ADD".equals(opType)) {
                    meet = meets.get(id);
                    if (meet == null) {
                        meet = new UserBinder();
                        meet.setId(id);
                        meet.setObjectId(apiClient.getServerUrl());
                        meets.put(id, meet);
                    }
                    if (addedMeets == null) {
                        addedMeets = new ArrayList<>();
                    }
                    addedMeets.add(meet);
                } else if ("UPDATE".equals(opType)) {
                    meet = meets.get(id);
                    if (meet == null) {
                        meet = new UserBinder();
                        meet.setId(id);
                        meet.setObjectId(apiClient.getServerUrl());
                    }
                    if (updatedMeets == null) {
                        updatedMeets = new ArrayList<>();
                    }
                    meet.clearCache();
                    updatedMeets.add(meet);
                } else if ("DELETE".equals(opType)) {
                    meet = meets.remove(id);
                    if (meet != null) {
                        if (deletedMeets == null) {
                            deletedMeets = new ArrayList<>();
                        }
                        deletedMeets.add(meet);
                    } else {
                        meet = new UserBinder();
                        meet.setId(id);
                        meet.setObjectId(apiClient.getServerUrl());
                        if (deletedMeets == null) {
                            deletedMeets = new ArrayList<>();
                        }
                        deletedMeets.add(meet);
                    }
                }
            }

            // Batches fire in the order created, updated, deleted, each only when non-empty and
            // only while a listener is set.
            if (this.listener != null) {
                if (addedMeets != null && !addedMeets.isEmpty()) {
                    this.listener.onMeetsCreated(addedMeets);
                }

                if (updatedMeets != null && !updatedMeets.isEmpty()) {
                    this.listener.onMeetsUpdated(updatedMeets);
                }

                if (deletedMeets != null && !deletedMeets.isEmpty()) {
                    this.listener.onMeetsDeleted(deletedMeets);
                }
            }
        }
    }

    /**
     * Throws when startTime is greater than endTime. The time window is sent only when both bounds
     * are positive, so (0, 100) passes the check but subscribes without a window. Each call opens
     * another subscription and never cancels older ones.
     */
    public void subscribeMeets2(long startTime, long endTime, final Callback<Collection<UserBinder>> callback) {
        if (startTime > endTime) {
            throw new IllegalArgumentException("subscribeMeets(), <startTime> is greater than <endTime>");
        }
        final String reqId = UUID.randomUUID().toString();
        // The id is recorded before anything is sent, so resetBinders can cancel it whether or not
        // a response has arrived.
        this.subscriptionKeys.add(reqId);
        this.apiClient.fetchBinder(reqId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onFirstResponse(ApiResponse resp, String reqId) {
                handleMeetsList(resp, callback);
            }

            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleMeetsUpdate(resp);
            }

        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(reqId);
        req.setSubscribe(true);
        req.setOwnerId(apiClient.getServerUrl());
        req.addParam("property", "meets");
        if (startTime > 0 && endTime > 0) {
            req.putParam("from_timestamp", startTime);
            req.putParam("to_timestamp", endTime);
        }
        Log.d(TAG, "subscribeMeets(), request={}", req);
        this.apiClient.setTransferListener(req);
    }

    /**
     * RSVP change for the non-AOSM path: is_aosm is false and the occurrence times are always
     * sent, while rrule is added only when non-empty. A null callback means the response is only
     * logged.
     */
    public void updateRsvpStatus(@NonNull String sessionId, int status, long startTime, long endTime, @Nullable String rrule, @Nullable final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOwnerId(sessionId);
        request.addParam("is_aosm", Boolean.FALSE);
        request.addParam("rsvp_status", status);
        request.addParam("dtstart", startTime);
        request.addParam("dtend", endTime);
        if (!TextUtils.isEmpty(rrule)) {
            request.addParam("rrule", rrule);
        }
        Log.d(TAG, "updateRSVPStatus(), request={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(TAG, "updateRSVPStatus(), response={}", resp);
                if (callback == null) {
                    return;
                }
                if (resp.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends DISMISS_MEET for the binder's board id with dismissed_time 0, owned by the server URL;
     * the binder object itself is not modified.
     */
    @Override
    public void updateBinderSettings(@NonNull final UserBinder binder, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DISMISS_MEET");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(apiClient.getServerUrl());
        req.addParam("board_id", binder.getBoardId());
        req.addParam("dismissed_time", 0L);
        Log.d(TAG, "updateDismissedTime(), request={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(TAG, "updateDismissedTime(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Cancels each recorded subscription and clears the list; cached meets stay until cleanup.
     */
    @Override
    public void resetBinders() {
        Log.d(TAG, "unsubscribe: ");
        if (this.subscriptionKeys != null) {
            for (String sub : this.subscriptionKeys) {
                this.apiClient.removeDeviceToken(sub);
            }
            this.subscriptionKeys.clear();
        }
    }

    /**
     * Delegates to updateRsvpStatus with status 10, the binder's scheduled times and no rrule.
     */
    @Override
    public void archiveBinder(UserBinder binder, Callback<Void> callback) {
        updateRsvpStatus(binder.getBoardId(), 10, binder.getScheduledStartTime(), binder.getScheduledEndTime(), null, callback);
    }

    /**
     * Subscriptions are cancelled before the cache is emptied.
     */
    @Override
    public void cleanup() {
        resetBinders();
        this.meets.clear();
    }

    /**
     * invitees must be non-null; its five id lists are sent as returned. The include-shared flag
     * follows the same account check as sendUpdateMeet, and a missing original session key is sent
     * as "".
     */
    @Override
    public void inviteMembers(final UserBinder binder, String customInviteMessage, InviteesVO invitees, boolean verifyFace, boolean isTwilio, String originalSessionKey, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("MEET_INVITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(binder.getBoardId());
        if (apiClient.hasAccount(binder.getBoardId())) {
            req.setIncludeShared(true);
        }
        List<String> emails = invitees.getEmails();
        List<String> users = invitees.getUserIds();
        List<String> groups = invitees.getTeamIds();
        List<String> phoneNums = invitees.getPhoneNums();
        List<String> uniqueIds = invitees.getUniqueIds();
        req.addParam("original_board_id", TextUtils.isEmpty(originalSessionKey) ? "" : originalSessionKey);
        req.addParam("emails", emails);
        req.addParam("user_ids", users);
        req.addParam("team_ids", groups);
        req.addParam("phone_nums", phoneNums);
        req.addParam("unique_ids", uniqueIds);
        req.putParam("invite_directly", verifyFace);
        req.putParam("silent", isTwilio);
        Log.d(TAG, "inviteToMeet(), request={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delegates to updateRsvpStatus with status 20 and no rrule; deleteBinder sends the same
     * status with the binder's rrule.
     */
    @Override
    public void leaveBinder(UserBinder binder, Callback<Void> callback) {
        updateRsvpStatus(binder.getBoardId(), 20, binder.getScheduledStartTime(), binder.getScheduledEndTime(),null, callback);
    }

    /**
     * Sends CREATE_MEET_REMINDER for the binder's board id with the given interval, owned by the
     * server URL.
     */
    @Override
    public void setBinderExpiration(@NonNull final UserBinder binder, long interval, @Nullable final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CREATE_MEET_REMINDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(apiClient.getServerUrl());
        req.addParam("board_id", binder.getBoardId());
        req.addParam("reminder_interval", interval);
        Log.d(TAG, "createMeetReminder(), request={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(TAG, "createMeetReminder(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Same status 20 as leaveBinder, but it passes the binder's rrule, which is sent only when
     * non-empty.
     */
    @Override
    public void deleteBinder(UserBinder binder, Callback<Void> callback) {
        updateRsvpStatus(binder.getBoardId(), 20, binder.getScheduledStartTime(), binder.getScheduledEndTime(), binder.getRrule() , callback);
    }

    /**
     * Sends DELETE_USERBOARD for the binder's id under its object id. On success the same binder
     * object is returned; the cache entry stays, because entries leave the cache only through
     * DELETE pushes or cleanup.
     */
    @Override
    public void refreshBinder(final UserBinder binder, final Callback<UserBinder> callback) {
        ApiRequest req = new ApiRequest("DELETE_USERBOARD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(binder.getObjectId());
        req.addParam("userboard_id", binder.getId());
        Log.d(TAG, "deleteMeet(), request={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * RSVP change for the AOSM path: is_aosm is true and no times or rrule are sent. The result is
     * handled by handleAosmStatusResponse.
     */
    @Override
    public void setBinderStatus(@NonNull final String boardId, int status, @Nullable final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("UPDATE_RSVP_STATUS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOwnerId(boardId);
        request.addParam("is_aosm", Boolean.TRUE);
        request.addParam("rsvp_status", status);
        Log.d(TAG, "updateAOSMStatus(), request={}", request);
        apiClient.createBinder(request, (resp, reqId) -> handleAosmStatusResponse(callback, resp, reqId));
    }

    /**
     * Ids are read from "userboard_id" rather than "id". Each binder is cached, but the callback
     * receives only this response's binders, unlike handleMeetsList, which returns the whole
     * cache.
     */
    @Override
    public void loadBindersByGroup(@NonNull String groupId, @Nullable final Callback<Collection<UserBinder>> callback) {
        ApiRequest request = new ApiRequest("QUERY_MEET_BY_ORIGINAL_SESSION_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setOwnerId(apiClient.getServerUrl());
        request.addParam("original_session_key", groupId);
        Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), request={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(TAG, "fetchAllMeetsHasSameMeetTag(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> meetBeans = resp.getData().getList("meets");
                    UserBinder binder;
                    if (meetBeans != null) {
                        for (ResponseData meetBean : meetBeans) {
                            String id = meetBean.getString("userboard_id");
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(apiClient.getServerUrl());
                            binders.add(binder);
                            meets.put(id, binder);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * A one-shot request with no subscription. The window is sent only when both bounds are
     * positive, and fromTime greater than toTime is not rejected here, unlike subscribeMeets2.
     * Results are cached and only this response's binders are returned.
     */
    @Override
    public void loadBindersInRange(long fromTime, long toTime, final Callback<Collection<UserBinder>> callback) {
        ApiRequest req = new ApiRequest("USER_LOAD_DURATION_MEETINGS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOwnerId(apiClient.getServerUrl());
        if (fromTime > 0 && toTime > 0) {
            req.addParam("from_timestamp", fromTime);
            req.addParam("to_timestamp", toTime);
        }
        Log.d(TAG, "retrieveMeetList(), request={}", req);
        apiClient.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    List<UserBinder> binders = new ArrayList<>();
                    List<ResponseData> meetBeans = resp.getData().getList("meets");
                    UserBinder binder;
                    if (meetBeans != null) {
                        for (ResponseData meetBean : meetBeans) {
                            String id = meetBean.getString("id");
                            binder = new UserBinder();
                            binder.setId(id);
                            binder.setObjectId(apiClient.getServerUrl());
                            binders.add(binder);
                            meets.put(id, binder);
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(binders);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Delegates to updateRsvpStatus with status 10, the binder's scheduled times and its rrule.
     */
    @Override
    public void renameBinder(UserBinder binder, Callback<Void> callback) {
        updateRsvpStatus(binder.getBoardId(), 10, binder.getScheduledStartTime(), binder.getScheduledEndTime(), binder.getRrule(), callback);
    }

    @Override
    public void addListener(MeetListener listener) {
        this.listener = listener;
    }
    /**
     * Updates an existing meet through sendUpdateMeet. On success the callback gets the same
     * binder passed in, not one rebuilt from the response.
     */
    @Override
    public void createBinder(UserBinder binder, String originalSessionKey, String topic, long startTime, long endTime, String timezone, String agenda, boolean autoRecording, String rrule, String exdate, boolean resetStatus, boolean silent, boolean hostVideoOn, boolean participantVideoOn, Long reminderInterval, boolean muteParticipantsUponEntry, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, final Callback<UserBinder> callback) {
        sendUpdateMeet(binder, originalSessionKey, topic, startTime, endTime, timezone, agenda, autoRecording, rrule, exdate, resetStatus, silent, hostVideoOn, participantVideoOn, reminderInterval, muteParticipantsUponEntry, isPrivate, isPasswordProtected, enableWaitingRoom, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                Log.d(TAG, "updateMeet(), response={}", resp);
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(binder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Zero bounds mean no time window, and each call adds a further subscription.
     */
    @Override
    public void loadBinders(Callback<Collection<UserBinder>> callback) {
        subscribeMeets2(0L, 0L, callback);
    }

    /**
     * Invites with invite_directly and silent both false and no original session key, so "" is
     * sent for it.
     */
    @Override
    public void inviteMembersQuick(UserBinder binder, String customInviteMessage, InviteesVO invitees, Callback<Void> callback) {
        inviteMembers(binder, customInviteMessage, invitees, false, false, null, callback);
    }

    /**
     * Goes through createBinder, and so through an update of the given binder, with no original
     * session key and the reset, silent, video and mute flags all false.
     */
    @Override
    public void copyBinder(UserBinder binder, String topic, long startTime, long endTime, String timezone, String agenda, boolean autoRecording, String rrule, String exdate, Long reminderInterval, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, final Callback<UserBinder> callback) {
        createBinder(binder, null, topic, startTime, endTime, timezone, agenda, autoRecording, rrule, exdate, false, false, false, false, reminderInterval, false, isPrivate, isPasswordProtected, enableWaitingRoom, callback);
    }

    /**
     * Schedules a new meet through sendScheduleMeet, so its argument checks apply here; the result
     * binder comes from handleScheduleMeetResponse and is not cached.
     */
    @Override
    public void createBinderWithOptions(String topic, long startTime, long endTime, String timezone, String originalSessionKey, String agenda, boolean autoRecording, String rrule, long defaultReminder, boolean isPrivate, boolean isPasswordProtected, boolean enableWaitingRoom, Map<String, String> tags, final Callback<UserBinder> callback) {
        sendScheduleMeet(topic, startTime, endTime, timezone, originalSessionKey, agenda, autoRecording, rrule, defaultReminder, isPrivate, isPasswordProtected, enableWaitingRoom, tags, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String reqId) {
                handleScheduleMeetResponse(resp, callback);
            }
        });
    }
}
