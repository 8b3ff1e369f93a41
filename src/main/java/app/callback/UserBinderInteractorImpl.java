/*
 * Keeps a local cache of user binders and turns each caller action into an ApiRequest that is sent
 * through a BinderSdk instance, then reports the outcome through a Callback. Most methods follow
 * one path: build a request with a fresh random UUID as its request id, set a target (the server
 * URL from binderSdk, or the binder's object id), add parameters, and call binderSdk.createBinder;
 * the ResponseCallback then calls onCompleted on SUCCESS and onError with the response's code and
 * message otherwise. The binders map is the shared state. handleRetrieveBindersResponse fills it,
 * subscription updates change it, and the create and lookup handlers read it to hand back an
 * already cached instance. subscribe must be undone with clearUserBinders (or cleanup) before it
 * will start a new subscription; until then it only returns the cached values.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.board.helpers.BoardSettingsUtils;
import app.binder.client.LoggerProvider;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.OrgPublicBinder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.BinderResponseCallback;
import meeting.sdk.BinderSdk.ResponseCallback;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Every Callback parameter may be null, and then the outcome is dropped. Several methods instead
 * guard against bad input by logging a warning and returning without calling the callback at all.
 * Callers that wait for a result should therefore pass valid arguments.
 */
public class UserBinderInteractorImpl implements UserBinderInteractor {
    /**
     * Cache keyed by the user-binder "id" of each board entry. handleRetrieveBindersResponse fills
     * it, handleBindersUpdate adds to it and removes from it, and clearUserBinders empties it. The
     * create handlers look ids up here, but they never insert the binders they create.
     */
    private Map<String, UserBinder> binders = new HashMap<>();
    private Map<String, OrgPublicBinder> orgPublicBinders = new HashMap<>();

    /**
     * Set once in the constructor and used for every request and subscription. Its getServerUrl
     * value is the default request target and the object id given to freshly built UserBinder
     * instances.
     */
    private BinderSdk binderSdk;

    /**
     * Non-empty only while the timeline subscription is active. It serves both as the request id
     * of the subscribe request and as the key later passed to removeDeviceToken. Null or empty
     * means subscribe may start a new subscription.
     */
    private String subscriptionId;
    /**
     * When non-empty, unsubscribe3 passes it to removeDeviceToken and then resets it to null.
     */
    private String contentSubscriptionId;

    /**
     * Holds one listener only. handleBindersUpdate notifies it of incremental changes, and
     * clearUserBinders drops it together with the subscription.
     */
    private UserBinderListener listener;
    private UserBinderCallback contentSubscriptionCallback;

    public UserBinderInteractorImpl() {
        // binderSdk comes from LoggerProvider.getInstance(). The null checks in fetchUserBinders,
        // subscribe and fetchUserBindersByState throw IllegalStateException if that call ever
        // yields null.
        binderSdk = LoggerProvider.getInstance();
    }

    @Override
    public void addListener(UserBinderListener newListener) {
        // Replaces any earlier listener rather than adding a second one. Passing null stops the
        // added, updated and removed notifications, although the cache still changes.
        listener = newListener;
    }

    @Override
    public void cleanup() {
        // Releases the timeline subscription and the cache first, then the content subscription
        // through unsubscribe3.
        clearUserBinders();
        unsubscribe3();
    }

    @Override
    public void clearUserBinders() {
        // The cache is emptied even when no subscription is active. So a later
        // fetchUserBindersByState starts from an empty map.
        binders.clear();

        // The listener is reset only inside this branch. If subscribe was never called, the
        // current listener survives clearUserBinders.
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.removeDeviceToken(subscriptionId);
            // Resetting the id is what lets the next subscribe call register a new subscription
            // instead of returning the cached values.
            subscriptionId = null;
            listener = null;
        }
    }

    /**
     * Applies pushed changes from the subscription set up in subscribe. A response that is not
     * SUCCESS, or one with no "boards" list, is ignored without notice. Each entry carries an "id"
     * and an "operation" of ADD, UPDATE or DELETE. Any other operation is skipped.
     */
    private void handleBindersUpdate(ApiResponse response) {
        Log.i("UserBindersInteractorImpl", "handleBindersUpdate, " + response);
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            List<ResponseData> bindersJson = data.getList("boards");
            if (bindersJson != null) {
                // The lists are created lazily, so null means the batch had no entry of that kind.
                // Each listener method fires at most once per batch, in the order added, updated,
                // removed.
                List<UserBinder> addedBinders = null;
                List<UserBinder> updatedBinders = null;
                List<UserBinder> removedBinders = null;
                for (ResponseData binder : bindersJson) {
                    String binderId = binder.getString("id");
                    String operation = binder.getString("operation");

                    if ("ADD".equals(operation)) {
                        // An ADD for an id already in the cache reuses the cached instance and
                        // still reports it as added. Only unknown ids get a new UserBinder, which
                        // carries the server URL as its object id and is stored.
                        UserBinder userBinder = binders.get(binderId);
                        if (userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(binderId);
                            userBinder.setObjectId(binderSdk.getServerUrl());
                            binders.put(binderId, userBinder);
                        }

                        if (addedBinders == null) {
                            addedBinders = new ArrayList<>();
                        }

                        addedBinders.add(userBinder);
                    } else if ("UPDATE".equals(operation)) {
                        // An UPDATE for an id that is not cached is dropped. It is neither cached
                        // nor reported.
                        UserBinder userBinder = binders.get(binderId);
                        if (userBinder != null) {
                            if (updatedBinders == null) {
                                updatedBinders = new ArrayList<>();
                            }

                            updatedBinders.add(userBinder);

                            // The listener receives the same instance whose cache was just
                            // cleared, so it reads fresh data on the next access.
                            userBinder.clearCache();
                        }

                    } else if ("DELETE".equals(operation)) {
                        // The list is created before the lookup, so every DELETE entry is
                        // reported, whether or not the id was cached.
                        if (removedBinders == null) {
                            removedBinders = new ArrayList<>();
                        }

                        // Removing the id from the cache happens here. For an unknown id, a
                        // placeholder carrying only the id and server URL is built so listeners
                        // still get an object they can match by id.
                        UserBinder userBinder = binders.remove(binderId);
                        if(userBinder == null) {
                            userBinder = new UserBinder();
                            userBinder.setId(binderId);
                            userBinder.setObjectId(binderSdk.getServerUrl());
                        }
                        removedBinders.add(userBinder);
                    }
                }

                // With no listener, the cache is still updated but nobody is told. Example: the
                // batch [ADD a, UPDATE b (not cached), DELETE c] caches a, removes c, calls
                // onUserBindersAdded([a]) and onUserBindersRemoved([c]), and makes no update call.
                if (listener != null) {
                    if (addedBinders != null && !addedBinders.isEmpty()) {
                        listener.onUserBindersAdded(addedBinders);
                    }

                    if (updatedBinders != null && !updatedBinders.isEmpty()) {
                        listener.onUserBindersUpdated(updatedBinders);
                    }

                    if (removedBinders != null && !removedBinders.isEmpty()) {
                        listener.onUserBindersRemoved(removedBinders);
                    }
                }
            }
        }
    }

    @Override
    public void setMuted(UserBinder userBinder, boolean mute, Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "mute(), userBinder={}, mute={}", userBinder, mute);
        // Mute maps to level 20 and unmute to level 0, and both go through setPermission. So a
        // null binder here also ends in the 404 error.
        int value = mute? 20 : 0;
        setPermission(userBinder, value, callback);
    }

    @Override
    public void setPermission(UserBinder binder, int level, Callback<Void> callback) {
        // A null binder is reported as error 404 "no user board." and no request is sent. A null
        // callback makes this a silent no-op.
        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "no user board.");
            }
            return;
        }
        // The request targets the server URL and names the binder by its id. The level is sent
        // unchanged as push_notification_level.
        ApiRequest request = new ApiRequest("UPDATE_NOTIFICATION_LEVEL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.setBinderId(binder.getId());

        request.putParam("push_notification_level", level);

        Log.d("UserBindersInteractorImpl", "setNotificationLevel: req={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void setAdmin(UserBinder binder, boolean admin, Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite, binder={}, isFavorite={}",
                binder, admin);

        ApiRequest request;
        // binder must be non-null because it is dereferenced here. An org public board goes
        // through buildFavoriteRequest (UPDATE_ORG_PUBLIC_BOARD with is_favorite). Any other
        // binder sends FAVORITE_BOARD when admin is true and UNFAVORITE_BOARD when it is false.
        if (binder.isOrgPublicBoard()) {
            request = buildFavoriteRequest(binder, admin);
        } else {
            String reqId = UUID.randomUUID().toString();
            request = new ApiRequest(admin ? "FAVORITE_BOARD" : "UNFAVORITE_BOARD");
            request.setRequestId(reqId);
            // Unlike the org public branch, which targets the server URL, this request targets the
            // binder's own object id.
            request.setTarget(binder.getObjectId());
            request.setBinderId(binder.getId());
        }

        Log.d("UserBindersInteractorImpl", "markBinderAsFavorite(), request={}", request);
        // Both branches share this response handling: SUCCESS completes with null, and anything
        // else is passed on as onError.
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                Log.i("UserBindersInteractorImpl", "markBinderAsFavorite(), response={}",
                        response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void removeMember(UserBinder binder, Callback<Void> callback) {
        ApiRequest request;
        // binder must be non-null. An org public board gets UPDATE_ORG_PUBLIC_BOARD with
        // accessed_time 0. Any other binder gets USER_CLEAR_USERBOARD_UNREAD_BADGE, which names
        // the binder through the userboard_id parameter rather than setBinderId.
        if(binder.isOrgPublicBoard()) {
            request = buildAccessedTimeRequest(binder);
        } else {
            String reqId = UUID.randomUUID().toString();
            request = new ApiRequest("USER_CLEAR_USERBOARD_UNREAD_BADGE");
            request.setRequestId(reqId);
            request.setTarget(binder.getObjectId());
            request.putParam("userboard_id", binder.getId());
        }

        Log.d("UserBindersInteractorImpl", "markBinderAsRead(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void unblockUser(UserBinder binder, Callback<Void> callback) {
        // The level sent is whatever SessionManager2's getMemberCount returns at call time. It is
        // passed unchanged to setPermission, so a null binder ends in the 404 error there.
        int level = SessionManager2.getInstance().getMemberCount();
        Log.d("UserBindersInteractorImpl",
                "applyDefaultNotificationSettings: default notification settings -> {}", level);

        // Used after ACCEPT_BOARD in resendInvite and after every successful create in
        // handleCreateBinderResponse. Both callers treat a failure here as completion.
        setPermission(binder, level, callback);
    }

    @Override
    public void fetchInvitees(InviteesVO inviteesVO, Callback<List<UserBinder>> callback) {
        // A null inviteesVO is only logged. The method returns without calling the callback, so a
        // caller waiting on it gets no answer.
        if (inviteesVO == null) {
            Log.w("UserBindersInteractorImpl",
                    "retrieveConversations(), <inviteesVO> cannot be null!!");
            return;
        }

        ApiRequest request = new ApiRequest("GET_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());

        List<String> emails = inviteesVO.getEmails();
        // Each invitee list is sent only when non-null and non-empty. A request with all lists
        // empty still goes out with just the target.
        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        List<String> unRegisteredUserIds = inviteesVO.getUniqueIds();
        if (unRegisteredUserIds != null && !unRegisteredUserIds.isEmpty()) {
            request.putParam("unique_ids", unRegisteredUserIds);
        }

        Map<String, List<String>> unRegisteredUserEmailsInOrgs = inviteesVO.getCrossOrgUniqueIds();
        // Flattens the org-to-ids map into a list of objects. Example: {"o1": ["u1", "u2"]}
        // becomes [{org_id: "o1", unique_ids: ["u1", "u2"]}]. The list order follows HashMap key
        // iteration, not insertion order.
        if (unRegisteredUserEmailsInOrgs != null && !unRegisteredUserEmailsInOrgs.isEmpty()) {
            List<Map<String, Object>> orgUserEmails = new ArrayList<>();
            Iterator<String> iterator = unRegisteredUserEmailsInOrgs.keySet().iterator();
            while (iterator.hasNext()) {
                String orgId = iterator.next();
                Map<String, Object> orgUserEmail = new HashMap<>();
                orgUserEmail.put("org_id", orgId);
                orgUserEmail.put("unique_ids", unRegisteredUserEmailsInOrgs.get(orgId));
                orgUserEmails.add(orgUserEmail);
            }
            request.putParam("cross_org_unique_ids", orgUserEmails);
        }

        Log.d("UserBindersInteractorImpl", "retrieveConversations(), req={}", request);

        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                if (response.getStatus() != ApiResponse.ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                } else {
                    // A successful response with no data or no "boards" list completes with an
                    // empty list, not an error.
                    List<UserBinder> userBinders = new ArrayList<>();

                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> binders = data.getList("boards");
                        if (binders != null) {
                            for (ResponseData binderData : binders) {
                                String transactionId = binderData.getString("id");

                                // Each result is a new UserBinder holding only the id and server
                                // URL. It is neither looked up in nor added to the binders cache.
                                UserBinder userBinder = new UserBinder();
                                userBinder.setId(transactionId);
                                userBinder.setObjectId(binderSdk.getServerUrl());

                                userBinders.add(userBinder);
                            }
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinders);
                    }
                }
            }
        });
    }

    @Override
    public void fetchMyUserBinder(Callback<UserBinder> callback) {
        // Sends CREATE_BOARD with an empty name, is_use_member_avatar_as_cover and is_temp. The
        // outcome then goes through handleCreateBinderResponse, including its notification-level
        // follow-up.
        createBinder2("", false, true, callback);
    }

    @Override
    public void createTemporaryUserBinder(String name, String description, long routingId,
                                          boolean isACD, boolean isSR,
                                          Callback<UserBinder> callback) {
        // No target is set on this request, unlike most others here. A null name or description is
        // sent as an empty string.
        ApiRequest request = new ApiRequest("ACD_SR_CREATE_REQUEST");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("name", name == null? "" : name);
        request.putParam("description", description == null? "" : description);
        request.putParam("routing_channel", routingId);
        request.putParam("is_acd", isACD);
        request.putParam("is_sr", isSR);

        Log.d("UserBindersInteractorImpl", "createACDSRBinder(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                Log.d("UserBindersInteractorImpl", "createACDSRBinder(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    String boardId = data.getString("id");
                    // A cached instance is returned when the new id is already known. Otherwise a
                    // fresh one is built and returned, but it is not added to the cache.
                    UserBinder userBinder = binders.get(boardId);
                    if(userBinder == null) {
                        userBinder = new UserBinder();
                        userBinder.setId(boardId);
                        userBinder.setObjectId(binderSdk.getServerUrl());
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchCurrentUserBinder(Callback<UserBinder> callback) {
        // CREATE_TEMP_BOARD carries no parameters and no target. Its success handling matches
        // createTemporaryUserBinder: cached instance first, otherwise an uncached new one.
        ApiRequest request = new ApiRequest("CREATE_TEMP_BOARD");
        request.setRequestId(UUID.randomUUID().toString());

        Log.d("UserBindersInteractorImpl", "createTempBoard(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                Log.d("UserBindersInteractorImpl", "createTempBoard, " + response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    String boardId = data.getString("id");
                    UserBinder userBinder = binders.get(boardId);
                    if(userBinder == null) {
                        userBinder = new UserBinder();
                        userBinder.setId(boardId);
                        userBinder.setObjectId(binderSdk.getServerUrl());
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchUserBinderById(String id, Callback<UserBinder> callback) {
        // The given id becomes the name of a CREATE_BOARD request, with
        // is_use_member_avatar_as_cover and no is_temp. The binder is then returned through
        // handleCreateBinderResponse.
        createBinder2(id, false, false, callback);
    }

    @Override
    public void deleteUserBinderById(String binderId, Callback<Void> callback) {
        String reqId = UUID.randomUUID().toString();

        // Sends the given id as object_id. The local cache is not changed here; entries leave the
        // cache only through a subscription DELETE or clearUserBinders.
        ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(reqId);
        request.putParam("object_id", binderId);

        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void fetchUserBinder(@NonNull String binderId, Callback<UserBinder> callback) {
        // Delegates to BoardSettingsUtils.queryWithBinderId, which passes the callback through so
        // it receives that helper's result.
        BoardSettingsUtils.queryWithBinderId(binderId, callback);
    }

    @Override
    public void fetchUserBinderByEmail(@NonNull String email, final Callback<UserBinder> callback) {
        // The email is passed unchanged as the argument of queryWithBinderId.
        BoardSettingsUtils.queryWithBinderId(email, callback);
    }

    @Override
    public void fetchUserBinderByPhone(@NonNull String phone, String countryId, final Callback<UserBinder> callback) {
        // The phone value becomes the meet_key and countryId becomes both the request target and
        // the result's object id, with no board_id and fetch_latest false.
        createUserBinder(phone, null, countryId, false, callback);
    }

    @Override
    public void fetchUserBinderByName(@NonNull String name, Callback<UserBinder> callback) {
        // The empty filePath means the board_id parameter is left out.
        fetchUserBinder(name, "", callback);
    }

    @Override
    public void fetchUserBinder(@NonNull String meetId, String filePath, Callback<UserBinder> callback) {
        // An empty meetId is logged and returns without calling the callback.
        if (StringUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.putParam("meet_key", meetId);
        if (!StringUtils.isEmpty(filePath)) {
            request.putParam("board_id", filePath);
        }

        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);

        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                // A SUCCESS response without data completes with null rather than an error, so
                // callers must allow a null binder.
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String binderId = data.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setObjectId(binderSdk.getServerUrl());
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void createUserBinder(@NonNull String meetId, String filePath, String countryId, boolean inviteDirectly, final Callback<UserBinder> callback) {
        // Same query as the three-argument fetchUserBinder, but the target and the result's object
        // id come from countryId instead of the server URL. fetch_latest is always sent, true or
        // false.
        if (TextUtils.isEmpty(meetId)) {
            Log.w("UserBindersInteractorImpl", "queryMeet(), <meetId> cannot be empty!");
            return;
        }

        final ApiRequest request = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(countryId);
        request.putParam("meet_key", meetId);
        if (!TextUtils.isEmpty(filePath)) {
            request.putParam("board_id", filePath);
        }
        request.putParam("fetch_latest", inviteDirectly);

        Log.d("UserBindersInteractorImpl", "queryMeet(), req={}", request);

        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData data = response.getData();
                    // With no data the callback still completes, with null.
                    if (data != null) {
                        String binderId = data.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setObjectId(countryId);
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void setExpiration(UserBinder binder, long expirationTime, Callback<Void> callback) {
        // binder must be non-null. Its id is sent as item_id, and expirationTime goes unchanged
        // into enabled_time.
        ApiRequest request = new ApiRequest("UPDATE_ACTION_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.putParam("item_id", binder.getId());
        request.putParam("enabled_time", expirationTime);

        Log.d("UserBindersInteractorImpl", "setEnabledTime(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                Log.d("UserBindersInteractorImpl", "setEnabledTime(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void blockUser(UserBinder binder, Callback<Void> callback) {
        String reqId = UUID.randomUUID().toString();

        // Unlike deleteUserBinderById, the object_id here is the binder's board id. In this file
        // only handleRetrieveBindersResponse sets that board id, from real_board_id.
        ApiRequest request = new ApiRequest("DELETE_BOARD");
        request.setRequestId(reqId);
        request.putParam("object_id", binder.getBoardId());

        Log.d("UserBindersInteractorImpl", "deleteBinder(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d("UserBindersInteractorImpl", "deleteBinder(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void inviteUser(UserBinder binder, InviteesVO inviteesVO, int accessType,
                           String message, boolean emailOff,final boolean inviteDirectly, Callback<Void> callback) {
        // A null binder or null invitees is only logged. The method returns without calling the
        // callback.
        if (binder == null || inviteesVO == null) {
            Log.w("UserBindersInteractorImpl", "inviteMembers(), <binder> or <invitees> cannot be null!");
            return;
        }

        ApiRequest request = new ApiRequest("BOARD_INVITE");
        request.setRequestId(UUID.randomUUID().toString());
        // The board id is both the target and the key for hasAccount. setAccountRequired is only
        // ever set to true here; it is otherwise left at whatever default ApiRequest has.
        request.setTarget(binder.getBoardId());
        if (binderSdk.hasAccount(binder.getBoardId())) {
            request.setAccountRequired(true);
        }
        request.putParam("access_type", accessType);

        List<String> emails = inviteesVO.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }

        List<String> userIds = inviteesVO.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        List<String> uniqueIds = inviteesVO.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putParam("unique_ids", uniqueIds);
        }

        // Team ids are sent only by this method. fetchInvitees and createFromInvitees ignore them.
        List<String> teamList = inviteesVO.getTeamIds();
        if (teamList != null && !teamList.isEmpty()) {
            request.putParam("team_ids", teamList);
        }

        Map<String, List<String>> inviteesOutsideOrgMap = inviteesVO.getCrossOrgUniqueIds();
        if (inviteesOutsideOrgMap != null && !inviteesOutsideOrgMap.isEmpty()) {
            List<Map<String, Object>> inviteesOutsideOrg = new ArrayList<>();
            // Flattened the same way as in fetchInvitees: each org id becomes {org_id,
            // unique_ids}, in HashMap key order.
            for (String orgId : inviteesOutsideOrgMap.keySet()) {
                Map<String, Object> member = new HashMap<>();
                member.put("org_id", orgId);
                member.put("unique_ids", inviteesOutsideOrgMap.get(orgId));
                inviteesOutsideOrg.add(member);
            }
            request.putParam("cross_org_unique_ids", inviteesOutsideOrg);
        }

        if (!StringUtils.isEmpty(message)) {
            request.putParam("message", message);
        }

        // Both flags are put on every call, whether their value is true or false.
        request.putFlag("email_off", emailOff);
        request.putFlag("invite_directly", inviteDirectly);

        Log.d("UserBindersInteractorImpl", "inviteMembers(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                Log.d("UserBindersInteractorImpl", "inviteMembers(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void updateUserBinder(UserBinder binder, String name, final Callback<UserBinder> callback) {
        // A null binder or an empty name is logged and returns without calling the callback.
        if (binder == null) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <userBinder> cannot be null!");
            return;
        }

        if (StringUtils.isEmpty(name)) {
            Log.w("UserBindersInteractorImpl", "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        // Sends DUPLICATE_BOARD with the new name and the source binder's board id. On success the
        // result is a new UserBinder for the returned id; it is not cached.
        ApiRequest request = new ApiRequest("DUPLICATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.putParam("name", name);
        request.putParam("id", binder.getBoardId());

        Log.d("UserBindersInteractorImpl", "duplicateBinder(), req={}", request);

        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String msg) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    UserBinder userBinder = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String binderId = data.getString("id");
                        userBinder = new UserBinder();
                        userBinder.setId(binderId);
                        userBinder.setObjectId(binderSdk.getServerUrl());
                    }

                    if (callback != null) {
                        callback.onCompleted(userBinder);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void fetchUserBinders(Callback<List<Binder2>> callback) {
        // binderSdk is assigned only in the constructor, so this check fails only if
        // LoggerProvider.getInstance() returned null.
        if (null == binderSdk) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        ApiRequest request = new ApiRequest("READ_CONTENT_LIBRARY_BOARDS");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());

        Log.d("UserBindersInteractorImpl", "retrieveContentLibraryBinders(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                // Parsing lives in handleContentLibraryResponse, which completes with a possibly
                // empty list.
                handleContentLibraryResponse(response, callback);
            }
        });
    }

    public void unsubscribe3() {
        // The org public map is cleared even when no content subscription is active.
        orgPublicBinders.clear();

        // Releases the content subscription only when an id is set, and resets its id and callback
        // together.
        if (!StringUtils.isEmpty(contentSubscriptionId)) {
            binderSdk.removeDeviceToken(contentSubscriptionId);
            contentSubscriptionId = null;
            contentSubscriptionCallback = null;
        }
    }

    public void subscribe(final boolean byType, final boolean orgPublicBinder,
                          final Callback<Collection<UserBinder>> callback) {
        // Checked before any state changes, so a failure leaves subscriptionId untouched.
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        if (StringUtils.isEmpty(subscriptionId)) {
            // The id is stored before anything is sent. A second subscribe call made before the
            // first response arrives takes the else branch and gets the cache, which may still be
            // empty.
            subscriptionId = UUID.randomUUID().toString();
            // The callback is registered under subscriptionId, the same value used as the request
            // id below. onResponse handles the initial list and onUpdate handles later pushed
            // changes.
            binderSdk.fetchBinder(subscriptionId, new BinderResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String msg) {
                    handleRetrieveBindersResponse(response, callback);
                }

                @Override
                public void onUpdate(ApiResponse response, String msg) {
                    handleBindersUpdate(response);
                }
            });

            ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
            request.setRequestId(subscriptionId);
            request.setTarget(binderSdk.getServerUrl());
            request.setSubscribe(true);

            // byType adds the except_meet flag. orgPublicBinder adds the show_org_public_board
            // flag and also asks for the is_org_public_board property.
            if (byType) {
                request.addFlag("except_meet");
            }

            if (orgPublicBinder) {
                request.putFlag("show_org_public_board", true);
            }

            // Example: byType false and orgPublicBinder true gives the properties [is_meet,
            // last_feed_timestamp, is_org_public_board] with only the show_org_public_board flag
            // set.
            List<String> properties = new ArrayList<>();
            properties.add("is_meet");
            properties.add("last_feed_timestamp");
            if (orgPublicBinder) {
                properties.add("is_org_public_board");
            }
            request.putParam("properties", properties);

            Log.d("UserBindersInteractorImpl", "subscribe(), request={}", request);
            // The subscription request is handed to setTransferListener rather than createBinder.
            // Its responses come back through the callback registered with fetchBinder above.
            binderSdk.setTransferListener(request);
        } else {
            Log.w("UserBindersInteractorImpl",
                    "subscribe(), it is already subscribed, please call unsubscribe() first!");

            if (callback != null) {
                // values() is a view backed by the HashMap, not a copy. Later cache changes show
                // through it, and iterating it while the cache changes may fail.
                callback.onCompleted(binders.values());
            }
        }
    }

    public void createBinder2(String name, boolean isRestrict, boolean isVoice, final Callback<UserBinder> callback) {
        ApiRequest request = new ApiRequest("CREATE_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.putParam("name", name == null ? "" : name);
        // Exactly one of is_restricted and is_use_member_avatar_as_cover is sent. is_temp is added
        // only when isVoice is true, and no target is set.
        if (isRestrict) {
            request.putParam("is_restricted", Boolean.TRUE);
        } else {
            request.putParam("is_use_member_avatar_as_cover", Boolean.TRUE);
        }

        if (isVoice) {
            request.putParam("is_temp", Boolean.TRUE);
        }

        Log.d("UserBindersInteractorImpl", "createBinder(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                // Completion waits for handleCreateBinderResponse, which sends a further
                // notification-level request first.
                handleCreateBinderResponse(response, callback);
            }
        });
    }

    @Override
    public void fetchAllUserBinders(boolean exceptMeet, Callback<Collection<UserBinder>> callback) {
        // Always subscribes without org public boards. Repeat calls return the cache until
        // clearUserBinders runs.
        subscribe(exceptMeet, false, callback);
    }

    @Override
    public void fetchUserBindersByState(boolean exceptMeet, Callback<Collection<UserBinder>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // A one-shot request with its own random id and no subscription. Its boards are still
        // merged into the shared cache by handleRetrieveBindersResponse.
        ApiRequest request = new ApiRequest("RETRIEVE_TIMELINE_V1");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());

        if (exceptMeet) {
            request.addFlag("except_meet");
        }

        Log.d("UserBindersInteractorImpl", "retrieveBinders(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                // The callback receives the whole cache after merging, including entries from
                // earlier calls that this response did not list.
                handleRetrieveBindersResponse(response, callback);
            }
        });
    }

    @Override
    public void deleteAllUserBinders(Callback<Void> callback) {
        // DELETE_TEMP_BOARD carries no parameters and no target. The cache is left as it is.
        ApiRequest request = new ApiRequest("DELETE_TEMP_BOARD");
        request.setRequestId(UUID.randomUUID().toString());

        Log.d("UserBindersInteractorImpl", "deleteTempBoard(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                Log.d("UserBindersInteractorImpl", "deleteTempBoard, " + response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void resendInvite(UserBinder binder, Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "acceptBinder()");
        // Sends ACCEPT_BOARD targeted at the binder's object id, with its board id as "id". A
        // failed accept is passed to onError.
        sendBinderRequest(binder, "ACCEPT_BOARD", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d("UserBindersInteractorImpl", "acceptBinder(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    // After a successful accept, the notification-level step runs only when
                    // BoardSettingsUtils allows it; otherwise the method completes right away.
                    if (BoardSettingsUtils.canApplyDefaultNotificationSettings(binder)) {
                        unblockUser(binder, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void aVoid) {
                                Log.d("UserBindersInteractorImpl",
                                        "applyDefaultNotificationSettings: success");
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e("UserBindersInteractorImpl",
                                        "applyDefaultNotificationSettings: errorCode={}, message={}",
                                        errorCode, message);
                                // The accept has already succeeded, so a failure while setting the
                                // level is only logged and is still reported as completion.
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }
                        });
                    } else {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void removeUserBinder(UserBinder binder, Callback<Void> callback) {
        Log.d("UserBindersInteractorImpl", "declineBinder()");
        // Sends DECLINE_BOARD the same way resendInvite sends its accept, but with no follow-up
        // step. The cache is not changed.
        sendBinderRequest(binder, "DECLINE_BOARD", new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String message) {
                Log.d("UserBindersInteractorImpl", "declineBinder(), response={}", response);

                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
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

    @Override
    public void createFromInvitees(InviteesVO invitees, boolean inviteDirectly, Callback<UserBinder> callback) {
        // Unlike the other invitee methods, a null argument throws here instead of returning
        // silently.
        if (invitees == null) {
            throw new IllegalArgumentException("invitees must not be null");
        }

        ApiRequest request = new ApiRequest("CREATE_CONVERSATION");
        request.setRequestId(UUID.randomUUID().toString());

        List<String> emails = invitees.getEmails();
        if (emails != null && !emails.isEmpty()) {
            request.putParam("emails", emails);
        }

        List<String> userIds = invitees.getUserIds();
        if (userIds != null && !userIds.isEmpty()) {
            request.putParam("user_ids", userIds);
        }

        List<String> uniqueIds = invitees.getUniqueIds();
        if (uniqueIds != null && !uniqueIds.isEmpty()) {
            request.putParam("unique_ids", uniqueIds);
        }

        Map<String, List<String>> inviteesOutsideOrgMap = invitees.getCrossOrgUniqueIds();
        if (inviteesOutsideOrgMap != null && !inviteesOutsideOrgMap.isEmpty()) {
            List<Map<String, Object>> inviteesOutsideOrg = new ArrayList<>();
            for (String orgId : inviteesOutsideOrgMap.keySet()) {
                Map<String, Object> member = new HashMap<>();
                member.put("org_id", orgId);
                member.put("unique_ids", inviteesOutsideOrgMap.get(orgId));
                inviteesOutsideOrg.add(member);
            }
            request.putParam("cross_org_unique_ids", inviteesOutsideOrg);
        }

        // invite_directly is sent as given. supress_invite_feed is always true for conversations
        // created here.
        request.putFlag("invite_directly", inviteDirectly);
        request.putFlag("supress_invite_feed", true);

        Log.d("UserBindersInteractorImpl", "startConversation(), request={}", request);
        binderSdk.createBinder(request, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String s) {
                handleCreateBinderResponse(response, callback);
            }
        });
    }

    /**
     * On success the new id is looked up in the cache, and a fresh uncached binder is built if it
     * is missing. unblockUser then sets its notification level, and the callback completes with
     * the binder whether that step succeeds or fails. On failure the create error goes to onError
     * and no level request is sent.
     */
    private void handleCreateBinderResponse(ApiResponse response, final Callback<UserBinder> callback) {
        Log.d("UserBindersInteractorImpl", "handleCreateBinderResponse, " + response);

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            String binderId = data.getString("id");
            UserBinder userBinder = binders.get(binderId);
            if (userBinder == null) {
                userBinder = new UserBinder();
                userBinder.setId(binderId);
                userBinder.setObjectId(binderSdk.getServerUrl());
            }

            // userBinder is reassigned above, so it is not effectively final. This final copy is
            // what the anonymous Callback can capture.
            final UserBinder result = userBinder;
            unblockUser(userBinder, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.d("UserBindersInteractorImpl",
                            "applyDefaultNotificationSettings: success");
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e("UserBindersInteractorImpl",
                            "applyDefaultNotificationSettings: errorCode={}, message={}",
                            errorCode, message);
                    if (callback != null) {
                        callback.onCompleted(result);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    private void handleContentLibraryResponse(ApiResponse response,
                                              Callback<List<Binder2>> callback) {
        // The list is built before the status check. A SUCCESS without a "result" list therefore
        // completes with an empty list.
        List<Binder2> userBinders = new ArrayList<>();

        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            List<ResponseData> binders = data.getList("result");
            if (binders != null) {
                for (ResponseData binderData : binders) {
                    String boardId = binderData.getString("board_id");
                    String innerBoardId = binderData.getString("inner_board_id");

                    // Each entry becomes a Binder2 whose object id is the entry's inner_board_id.
                    // Nothing here is added to the binders cache.
                    Binder2 userBinder = new Binder2();
                    userBinder.setObjectId(innerBoardId);

                    userBinders.add(userBinder);
                }
            }

            if (callback != null) {
                callback.onCompleted(userBinders);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Merges the listed boards into the cache and completes with the entire cache view. Every
     * entry builds a fresh UserBinder and put replaces any cached instance with the same id.
     * Instances handed out earlier are then no longer the cached ones. Cached ids missing from
     * this response stay cached.
     */
    private void handleRetrieveBindersResponse(ApiResponse response, Callback<Collection<UserBinder>> callback) {
        if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();

            List<ResponseData> bindersJson = data.getList("boards");
            if (bindersJson != null) {
                for (ResponseData binder : bindersJson) {
                    String id = binder.getString("id");
                    String boardId = binder.getString("board_id");
                    String innerBoardId = binder.getString("real_board_id");

                    UserBinder userBinder = new UserBinder();
                    userBinder.setId(id);
                    userBinder.setObjectId(binderSdk.getServerUrl());
                    // setBoardId receives real_board_id and setInnerBoardId receives board_id. For
                    // example {id: "u1", board_id: "b1", real_board_id: "r1"} yields board id "r1"
                    // and inner board id "b1".
                    userBinder.setBoardId(innerBoardId);
                    userBinder.setInnerBoardId(boardId);

                    // The flags are read only when present, so missing keys leave the UserBinder
                    // defaults. This matters for fetchUserBindersByState, which does not request
                    // these properties.
                    if(binder.hasKey("is_meet")) {
                        userBinder.setMeet(binder.getBoolean("is_meet"));
                    }

                    if (binder.hasKey("last_feed_timestamp")) {
                        userBinder.setLastFeedTimestamp(binder.getLong("last_feed_timestamp"));
                    }

                    binders.put(id, userBinder);
                }
            }

            if (callback != null) {
                callback.onCompleted(binders.values());
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Targets the server URL and names the binder by id. is_favorite carries the value given by
     * setAdmin.
     */
    private ApiRequest buildFavoriteRequest(UserBinder binder, boolean isFavorite) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.setBinderId(binder.getId());

        request.putParam("is_favorite", isFavorite);

        return request;
    }

    /**
     * Used by removeMember for org public boards. accessed_time is always sent as 0.
     */
    private ApiRequest buildAccessedTimeRequest(UserBinder binder) {
        ApiRequest request = new ApiRequest("UPDATE_ORG_PUBLIC_BOARD");
        request.setRequestId(UUID.randomUUID().toString());
        request.setTarget(binderSdk.getServerUrl());
        request.setBinderId(binder.getId());

        request.putParam("accessed_time", 0L);

        return request;
    }

    /**
     * An empty type throws before any request is built. Otherwise the request targets the binder's
     * object id with its board id as "id", and the caller's callback is passed straight to
     * createBinder. binder must be non-null.
     */
    private <T> void sendBinderRequest(UserBinder binder, String type, BinderSdk.ResponseCallback callback) {
        if (StringUtils.isEmpty(type)) {
            throw new IllegalArgumentException("<type> must not be empty");
        }

        String reqId = UUID.randomUUID().toString();

        ApiRequest request = new ApiRequest(type);
        request.setRequestId(reqId);
        request.setTarget(binder.getObjectId());
        request.putParam("id", binder.getBoardId());

        Log.d("UserBindersInteractorImpl", "sendRequest(), request={}", request);
        binderSdk.createBinder(request, callback);
    }

}
