/*
 * Creates, confirms and re-sends user relations and social connections by building ApiRequest
 * objects and sending them through the BinderSdk client supplied to init, so init must run before
 * any request method. All requests target the server url as object id except the internal invite,
 * which targets the organisation id from SessionManager2. Responses become Callback results (a
 * board id, a relation, or null), and server failures are passed on as error code and message.
 * Several public methods are thin wrappers that fill in defaults and delegate to
 * createSocialConnection, createFileUrl or createFileWithMetadata. cleanup removes the
 * device-token subscription and empties the relations map.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import app.binder.model.UserRelation;
import app.board.helpers.BoardSettingsUtils;
import meeting.sdk.BinderSdk;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class UserRelationInteractorImpl implements ChatFileService {

    private static final String TAG = "UserRelationInteractorImpl";

    /**
     * Set only by init. Every request method dereferences it, so calling one before init throws a
     * NullPointerException.
     */
    private BinderSdk apiClient;

    private ChatFileService.Options listener;

    /**
     * Token id handed to removeDeviceToken by unsubscribe; null or empty means there is nothing to
     * remove.
     */
    private String subscriptionId = null;

    private final Map<String, UserRelation> relations = new HashMap<>();

    /**
     * Shared by createSocialChannel and resendSocialInvitation. Email and type are always sent,
     * even when email is null, while the other strings are added only when non-empty.
     * resendInvitationCode is tri-state: null omits the parameter, and TRUE or FALSE sends it.
     */
    private void createSocialConnection(String email, String phoneNumber, int type, String firstName, String lastName, String userId, Boolean resendInvitationCode, final Callback<String> callback) {
        final ApiRequest request = new ApiRequest("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getServerUrl());
        request.addParam("type", type);
        request.addParam("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addParam("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.addParam("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.addParam("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.addParam("user_id", userId);
        }
        if (null != resendInvitationCode) {
            request.addParam("resend_invitation_code", resendInvitationCode);
        }
        Log.d(TAG, "createSocialChannel, req={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    // A success response without a data block still completes, with a null board
                    // id.
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }

                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Stores the client and listener used by later calls; calling init again replaces both.
     */
    @Override
    public void init(BinderSdk apiClient, ChatFileService.Options listener) {
        this.apiClient = apiClient;
        this.listener = listener;
    }

    /**
     * Exchanges a QR token, passed as url, for a relation via CREATE_RELATION_VIA_QR_TOKEN, asking
     * for no relation board. The result pairs a new UserRelation, built from the server url and
     * relation_id, with board_id. board_id may be null because only the relation id is checked.
     */
    @Override
    public void getFileEntry(@NonNull String url, final Callback<Map.Entry<UserRelation, String>> callback) {

        final ApiRequest request = new ApiRequest("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getServerUrl());
        request.addParam("no_relation_board", Boolean.TRUE);
        request.addParam("qr_token", url);

        Log.d(TAG, "createRelation, req={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                // With no callback the request is still sent, but the response is ignored
                // entirely.
                if (null == callback) {
                    return;
                }

                if (!response.isSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                if (null == data) {
                    Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                    // A missing data block and a missing relation id both report code -1, told
                    // apart only by their messages.
                    callback.onError(-1, "no relation nor board found");
                    return;
                }

                final String relationId = data.getString("relation_id");
                final String boardId = data.getString("board_id");
                if (TextUtils.isEmpty(relationId)) {
                    Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }

                final UserRelation relation = new UserRelation(apiClient.getServerUrl(), relationId);
                final Map.Entry<UserRelation, String> entry = new AbstractMap.SimpleEntry<>(relation, boardId);
                callback.onCompleted(entry);
            }
        });
    }

    /**
     * Sends INVITE_INTERNAL_USER addressed to the organisation id, with fileId sent as display_id.
     * Validation happens before any request: if email and phone number are both null or empty, it
     * throws IllegalArgumentException on the caller's thread instead of reporting through the
     * callback.
     */
    @Override
    public void updateFile(@Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String phoneNumber, String fileId, final boolean isNotifyMeOnToDoStatus, final Callback<Void> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "inviteInternal(), email={}, phoneNumber={}", email, phoneNumber);
        ApiRequest request = new ApiRequest("INVITE_INTERNAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(SessionManager2.getInstance().getOrgId());
        if (!TextUtils.isEmpty(firstName)) {
            request.addParam("first_name", firstName);
        }
        // last_name is added unconditionally, even when null or empty, unlike first_name.
        request.addParam("last_name", lastName);
        if (!TextUtils.isEmpty(email)) {
            request.addParam("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addParam("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(fileId)) {
            request.addParam("display_id", fileId);
        }
        // When true, both email and SMS are switched off through extra params rather than regular
        // params.
        if (isNotifyMeOnToDoStatus) {
            request.addExtraParam("email_off", Boolean.TRUE);
            request.addExtraParam("sms_off", Boolean.TRUE);
        }
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.i(TAG, "inviteInternal(), response={}", response);
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * The subscription token is removed first, then the relations map is emptied. A second call
     * does nothing more, because unsubscribe clears subscriptionId.
     */
    @Override
    public void cleanup() {
        unsubscribe();
        relations.clear();
    }


    /**
     * Confirms an existing relation with CONFIRM_RELATION, suppressing the invite feed and
     * optionally adding a welcome message and resend_email. The caller's callback gets the
     * returned board_id, or null when the response has no data.
     */
    @Override
    public void createFileUrl(@NonNull UserRelation relation, @Nullable String message, final boolean isResendInvitationCode, @Nullable final Callback<String> callback) {
        final ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getServerUrl());
        request.addParam("relation_id", relation.getId());
        request.addExtraParam("supress_invite_feed", Boolean.TRUE);
        if (!TextUtils.isEmpty(message)) {
            request.addParam("welcome_message", message);
        }

        if (isResendInvitationCode) {
            request.addParam("resend_email", Boolean.TRUE);
        }

        Log.d(TAG, "createQuillbayChannel, req={}", request);

        // A new instance is created for each call and captured by the nested callbacks below, so
        // the follow-up lookups use their own instance.
        final UserBinderInteractor userBinderInteractor = new UserBinderInteractorImpl();
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.i(TAG, "createQuillbayChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }
                    Log.d(TAG, "createQuillbayChannel: boardId={}, isResendInvitation={}", boardId, isResendInvitationCode);
                    // The follow-up runs only for a first confirmation that returned a board id.
                    // It passes the board id to fetchUserBinderByEmail and, when
                    // BoardSettingsUtils allows default notification settings for the result,
                    // calls unblockUser on it. These steps only log their outcome, and the
                    // caller's callback below receives the board id whatever they do. For example,
                    // a resend with a board id skips the follow-up and completes straight away.
                    if (!TextUtils.isEmpty(boardId) && !isResendInvitationCode) {
                        userBinderInteractor.fetchUserBinderByEmail(boardId, new Callback<UserBinder>() {
                            @Override
                            public void onCompleted(UserBinder binder) {
                                Log.d(TAG, "queryBinder: success==" + binder);
                                if (BoardSettingsUtils.canApplyDefaultNotificationSettings(binder)) {
                                    userBinderInteractor.unblockUser(binder, new Callback<Void>() {
                                        @Override
                                        public void onCompleted(Void aVoid) {
                                            Log.d(TAG, "applyDefaultNotificationSettings: success");
                                        }

                                        @Override
                                        public void onError(int i, String s) {
                                            Log.e(TAG, "applyDefaultNotificationSettings: errorCode={}, message={}", i, s);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onError(int i, String s) {
                                Log.e(TAG, "queryBinder: errorCode={}, message={}", i, s);
                            }
                        });
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Creates a relation with CREATE_RELATION without a relation board, suppressing the invite
     * feed. Like updateFile, it throws IllegalArgumentException before sending when email and
     * phone number are both empty. userId travels as unique_id and fileId as display_id.
     */
    @Override
    public void createFileWithMetadata(@Nullable String firstName, @Nullable String lastName, @Nullable String fileId, @Nullable String email, @Nullable String userId, @Nullable String phoneNumber, @Nullable String message, final boolean isNotifyMeOnToDoStatus, @Nullable final Callback<UserRelation> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "createRelation(), email={}, phoneNumber={}", email, phoneNumber);
        ApiRequest request = new ApiRequest("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getServerUrl());
        if (!TextUtils.isEmpty(firstName)) {
            request.addParam("first_name", firstName);
        }
        // Sent unconditionally, null included.
        request.addParam("last_name", lastName);
        if (!TextUtils.isEmpty(fileId)) {
            request.addParam("display_id", fileId);
        }
        if (!TextUtils.isEmpty(email)) {
            request.addParam("email", email);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.addParam("unique_id", userId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.addParam("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(message)) {
            request.addParam("welcome_message", message);
        }
        request.addParam("no_relation_board", Boolean.TRUE);
        request.addExtraParam("supress_invite_feed", Boolean.TRUE);
        if (isNotifyMeOnToDoStatus) {
            // disable notifications
            request.addExtraParam("email_off", Boolean.TRUE);
            request.addExtraParam("sms_off", Boolean.TRUE);
        }
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.i(TAG, "createRelation(), response={}", response);
                if (response.isSuccess()) {

                    // The relation stays null when the success response carries no data, so
                    // onCompleted can receive null.
                    UserRelation relation = null;
                    ResponseData data = response.getData();
                    if (data != null) {

                        final String relationId = data.getString("relation_id");
                        relation = new UserRelation(apiClient.getServerUrl(), relationId);
                    }

                    if (callback != null) {
                        callback.onCompleted(relation);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Adapts a Callback<Void> to the Callback<String> that createSocialConnection expects,
     * dropping the board id on success and forwarding errors unchanged. A null callback stays
     * null, so the request goes out with no result handling. Names are passed as null and the
     * resend flag as TRUE.
     */
    public void resendSocialInvitation(@NonNull String userId, String email, String phoneNumber, int type, Callback<Void> callback) {
        Callback<String> callbackForInvite = null;
        if (null != callback) {
            callbackForInvite = new Callback<String>() {
                @Override
                public void onCompleted(String s) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int i, String s) {
                    callback.onError(i, s);
                }
            };
        }
        createSocialConnection(email, phoneNumber, type, null, null, userId, Boolean.TRUE, callbackForInvite);
    }

    /**
     * Sends REACTIVATE_SOCIAL_CONNECTION for the board and type. Success is decided by comparing
     * the response status with ResponseStatus.SUCCESS rather than by calling isSuccess.
     */
    public void reactivateSocialConnection(String boardId, int type, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("REACTIVATE_SOCIAL_CONNECTION");
        request.setObjectId(apiClient.getServerUrl());
        request.setRequestId(UUID.randomUUID().toString());
        request.addParam("board_id", boardId);
        request.addParam("type", type);
        Log.i(TAG, "reactivateSocialConnection: req={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.i(TAG, "reactivateSocialConnection: response={}", response);
                if (ApiResponse.ResponseStatus.SUCCESS == response.getStatus()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Re-sends an invitation through the same CONFIRM_RELATION request as createFileUrl, but with
     * separate email and SMS flags, no welcome message and no follow-up settings step. With both
     * flags false the request still goes out, carrying only the relation id.
     */
    public void resendInvitation(@NonNull UserRelation relation, boolean isEmail, boolean isSMS, final Callback<String> callback) {
        // This runtime guard applies despite @NonNull: a null relation throws before anything is
        // sent.
        if (null == relation) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }

        final ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(apiClient.getServerUrl());
        request.addParam("relation_id", relation.getId());
        request.addExtraParam("supress_invite_feed", Boolean.TRUE);
        if (isEmail) {
            request.addParam("resend_email", Boolean.TRUE);
        }
        if (isSMS) {
            request.addParam("resend_sms", Boolean.TRUE);
        }
        Log.d(TAG, "resendInvitationForQuillbayChannel, req={}", request);
        apiClient.createBinder(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(final ApiResponse response, final String timeStamp) {
                Log.d(TAG, "resendInvitationForQuillbayChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        boardId = data.getString("board_id");
                    }

                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Removes the device token only when a subscription id is set, then clears the id, so a
     * repeated call does nothing.
     */
    public void unsubscribe() {
        Log.d(TAG, "unsubscribe: ");
        if (!TextUtils.isEmpty(subscriptionId)) {
            apiClient.removeDeviceToken(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Delegates to createFileUrl with no welcome message and refresh as the resend flag. A refresh
     * of true therefore adds resend_email and skips the notification follow-up.
     */
    @Override
    public void getDownloadUrl(@NonNull UserRelation relation, boolean refresh, final Callback<String> listener) {
        createFileUrl(relation, null, refresh, listener);
    }

    /**
     * Delegates to createFileWithMetadata with an empty fileId, so display_id is omitted, and with
     * the notify flag false, so email_off and sms_off are not sent. The email-or-phone check still
     * applies.
     */
    @Override
    public void createFileFromUrl(@Nullable String firstName, @Nullable String lastName, @Nullable String email, @Nullable String userId, @Nullable String phoneNumber, @Nullable String message, @Nullable final Callback<UserRelation> listener) {
        createFileWithMetadata(firstName, lastName, "", email, userId, phoneNumber, message, false, listener);
    }

    /**
     * Passes a null resend flag, so resend_invitation_code is left out of the request; the
     * callback receives the new board id, or null.
     */
    public void createSocialChannel(@NonNull String email, String firstName, String lastName, String phoneNumber, String userId, int type, final Callback<String> callback) {
        createSocialConnection(email, phoneNumber, type, firstName, lastName, userId, null, callback);
    }
}
