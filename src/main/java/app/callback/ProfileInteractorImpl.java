/*
 * Keeps the signed-in user's profile state and sends profile requests to the server, all through
 * the BinderSdk request API. Each operation builds an ApiRequest with a fresh UUID request id,
 * sends it, and maps the ApiResponse onto a Callback's onCompleted or onError. getInstance creates
 * one shared object and calls refresh on every call; once the SDK reports a non-empty server URL,
 * refresh opens the user subscription and the tag-list subscription and fetches the role. Pushed
 * events arrive in handleUserUpdated2 and onTagsUpdated, which update the shared tags map,
 * userRole, loadState and upgradeState and pass events on to the three listener collections.
 * release unsubscribes, clears the listeners and nulls the singleton, so the next getInstance
 * builds a new object.
 */
package app.callback;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArraySet;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import app.binder.client.LoggerProvider;
import app.binder.client.TransferCallback;
import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.binder.model.UserRole;
import app.board.SessionManager;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the EventListener2 list is read and changed under this object's monitor; the tag and role
 * listener sets are used without locking, and most public methods just send a request and report
 * through the callback.
 */
public class ProfileInteractorImpl implements BinderController {

    private static final String TAG = "MyProfileInteractorImpl";
    /**
     * SharedPreferences key under which cacheOrgTags keeps the last org tags JSON; toJson reads it
     * back when the SDK has no server URL.
     */
    private static final String KEY_ORG_TAGS = "tags";
    /**
     * Tag key whose value setMuted writes as "true" or "false" and isArchived reads back.
     */
    private static final String KEY_TAG_HIDE_FLOW_WELCOME_PAGE = "hide_flow_welcome_page";
    /**
     * Tag key whose value setPageOrder writes as a decimal string and getMemberCount parses back
     * to an int.
     */
    private static final String KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS = "default_notification_settings";
    /**
     * Error code passed to onError when a request is rejected locally, before anything is sent
     * (createJwt, updateTag, setPassword).
     */
    private static final int HTTP_STATUS_BAD_REQUEST = 400;

    /**
     * volatile so the double-checked locking in getInstance sees a fully built object; release
     * sets it back to null.
     */
    private static volatile BinderController instance;
    private static Application app;
    /**
     * Stays null until init runs; cacheOrgTags and toJson check for null and then skip the cache
     * completely.
     */
    private static SharedPreferences prefs;
    /**
     * Taken from LoggerProvider once, in the constructor, and used for every request this object
     * sends.
     */
    private final BinderSdk sdk;
    /**
     * Built on demand by getBinderInfo and rebuilt whenever its user id no longer matches
     * sdk.getServerUrl(); setAccessLevel and downloadSignature read it directly and return early
     * while it is null.
     */
    private CurrentUser currentUser;
    /**
     * Tags keyed by MxTag.getKey(). The LinkedHashMap keeps insertion order, so getTags lists them
     * in the order they first arrived. Only onTagsRetrieved and onTagsUpdated change it, and
     * release does not clear it.
     */
    private final HashMap<String, MxTag> tags;

    /**
     * Null until retrieveUserRole succeeds or getMiviBex stores a default; release sets it back to
     * null.
     */
    private UserRole userRole;
    /**
     * Makes refresh start the subscriptions only once; unsubscribe clears it so a later refresh
     * can subscribe again.
     */
    private boolean subscribed;
    /**
     * Null until the first USER_LOADING or USER_LOAD_COMPLETE event arrives.
     */
    private LoadState loadState;
    /**
     * Last group delivered to fetchSummary, or null after a failed fetch; getOrgId falls back to
     * its id when the SDK has no server URL.
     */
    private Group2 currentProfile;
    /**
     * Guarded by this object's monitor. addEventListener checks contains before adding, so a
     * listener is held at most once and listeners are notified in registration order.
     */
    private List<BinderController.EventListener2> listeners;
    /**
     * ArraySet drops duplicate registrations by equals, so a listener added twice is told only
     * once.
     */
    private Set<BinderController.TagListener> tagListeners = new ArraySet<>();
    private Set<BinderController.DetailListener> roleListeners = new ArraySet<>();
    /**
     * Each entry is completed with null, and the list cleared, when a SUBCRIBE_ORG_CHANGED event
     * arrives, whether or not that event reports success.
     */
    private List<Callback<Void>> pendingCallbacks = new ArrayList<>();
    /**
     * Starts at NONE and changes only on USER_UPGRADING and USER_UPGRADE_COMPLETE events; nothing
     * sets it back.
     */
    private UpgradeState upgradeState = UpgradeState.NONE;
    /**
     * Request id of the live tag-list subscription; retrieveTags replaces it and cancelTagsRequest
     * unregisters it and sets it to null.
     */
    private String tagsRequestId;
    /**
     * Request ids opened by subscribeUser; unsubscribe sends UNSUBSCRIBE_USER for each id and then
     * empties the list.
     */
    private List<String> subscriptionIds;
    /**
     * Maps a meet key to the request id of its SUBSCRIBE_PERSONAL_MEET_ROOM request; fetchEntity
     * reuses an existing id for the same key, and setOrgId unsubscribes that id and removes the
     * entry.
     */
    private Map<String, String> meetRoomRequestIds;

    /**
     * Private, so only getInstance can build it; the tag and role listener sets and
     * pendingCallbacks are already created by their field initializers.
     */
    private ProfileInteractorImpl() {
        sdk = LoggerProvider.getInstance();
        Log.d(TAG, "MyProfileInteractorImpl: current user id = {}", sdk.getServerUrl());
        listeners = new ArrayList<>();
        subscriptionIds = new ArrayList<>();
        tags = new LinkedHashMap<>();
        meetRoomRequestIds = new HashMap<>();
    }

    /**
     * Merges the full list from the first tag response into tags. Each entry with a non-empty id
     * becomes an MxTag with that id and the server URL as object id, stored under its getKey(). No
     * tag listener is told about these initial tags.
     */
    private void onTagsRetrieved(ResponseData data) {
        if (data == null) {
            return;
        }

        Log.d(TAG, "onTagsRetrieved: data={}", data);

        List<ResponseData> dataList = data.getList("tags");
        for (ResponseData sub : dataList) {
            String id = sub.getString("id");
            // Entries without an id are skipped.
            if (!TextUtils.isEmpty(id)) {
                MxTag tag = new MxTag();
                tag.setId(id);
                tag.setObjectId(sdk.getServerUrl());
                String key = tag.getKey();
                // An existing entry is replaced only when the new tag is strictly newer. For
                // example, with a stored updatedTime of 500, an incoming 400 or 500 is dropped and
                // 600 replaces it; a key mapped to null counts as time 0.
                if (tags.containsKey(key)) {
                    MxTag exist = tags.get(key);
                    long lastTS = exist == null ? 0 : exist.getUpdatedTime();
                    if (tag.getUpdatedTime() > lastTS) {
                        tags.put(key, tag);
                    }
                } else {
                    tags.put(key, tag);
                }
            }
        }
    }

    /**
     * Applies one batch of pushed tag changes, entry by entry, according to each entry's
     * "operation". The existing tag is found by id with findTagById, because the map is keyed by
     * tag key. Entries with an unknown operation or an empty id are ignored.
     */
    private void onTagsUpdated(ResponseData data) {
        if (data == null) {
            return;
        }

        Log.d(TAG, "onTagsUpdated: data={}", data);

        List<ResponseData> dataList = data.getList("tags");
        for (ResponseData sub : dataList) {
            String id = sub.getString("id");
            String operation = sub.getString("operation");
            if (!TextUtils.isEmpty(id)) {
                MxTag oldTag = findTagById(id);
                if ("DELETE".equals(operation)) {
                    if (oldTag != null) {
                        // Removed by the stored tag's key, not by the id from the push, because
                        // that key is what the map uses.
                        tags.remove(oldTag.getKey());
                        for (TagListener l : tagListeners) {
                            l.onTagRemoved(oldTag);
                        }
                    }
                } else if ("ADD".equals(operation)) {
                    // An ADD for an id that is already stored is ignored, and no listener hears of
                    // it.
                    if (oldTag == null) {
                        oldTag = new MxTag();
                        oldTag.setObjectId(sdk.getServerUrl());
                        oldTag.setId(id);
                        String key = oldTag.getKey();
                        if (tags.containsKey(key)) {
                            MxTag exist = tags.get(key);
                            long lastTS = exist == null ? 0 : exist.getUpdatedTime();
                            // Same newer-than rule as onTagsRetrieved; onTagAdded fires only when
                            // the new tag is actually stored.
                            if (oldTag.getUpdatedTime() > lastTS) {
                                tags.put(key, oldTag);
                                for (TagListener l : tagListeners) {
                                    l.onTagAdded(oldTag);
                                }
                            }
                        } else {
                            tags.put(key, oldTag);
                            for (TagListener l : tagListeners) {
                                l.onTagAdded(oldTag);
                            }
                        }
                    }
                } else if ("UPDATE".equals(operation)) {
                    // An UPDATE for an id that is not stored is dropped. For a known id, listeners
                    // receive the stored MxTag object; no field from the push entry is copied into
                    // it here.
                    if (oldTag != null) {

                        Log.d(TAG, "Tag update and current decice tag key is " + oldTag.getKey() + "tag value is " + oldTag.getValue());
                        for (TagListener l : tagListeners) {
                            l.onTagUpdated(oldTag);
                        }
                    }
                }
            }
        }
    }

    /**
     * Linear scan over the stored tags, so it costs time in proportion to the map size; it returns
     * the first tag whose id matches, or null for an empty id or no match. Every tag stored by
     * onTagsRetrieved and onTagsUpdated has a non-empty id, so getId() is not null here.
     */
    private MxTag findTagById(String id) {
        if (!TextUtils.isEmpty(id)) {
            Collection<MxTag> collection = tags.values();
            for (MxTag tag : collection) {
                if (tag.getId().equals(id)) {
                    return tag;
                }
            }
        }

        return null;
    }

    /**
     * Opens the tag-list subscription, cancelling any earlier one first so that only one tag
     * callback is registered at a time. USER_LOAD_COMPLETE calls this again, and the new
     * subscription replaces the old one.
     */
    private void retrieveTags() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            cancelTagsRequest();
        }

        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        tagsRequestId = UUID.randomUUID().toString();
        req.setRequestId(tagsRequestId);
        req.setObjectId(sdk.getServerUrl());
        req.setSubscriptionEnabled(true);
        req.putArg("property", "tags");
        Log.d(TAG, "retrieveTags: req={}", req);

        // the first response carries the full list, later ones carry the changes
        sdk.registerCallback(tagsRequestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                // A failed initial response is ignored; only failures of later pushes are logged.
                if (response.isSuccess()) {
                    onTagsRetrieved(response.getData());
                }
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    onTagsUpdated(response.getData());
                } else {
                    Log.e(TAG, "retrieveTags: response={}", response);
                }
            }
        });
        // Uses send rather than sendRequest because the response handler was registered separately
        // above and must stay in place for later pushes.
        sdk.send(req);
    }

    /**
     * Fetches the role asynchronously and stores it in userRole. Nothing is called back; readers
     * pick it up through getMiviBex, and the role listeners hear the new role.
     */
    private void retrieveUserRole() {
        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("GET_USER_ROLE");
        req.setRequestId(requestId);
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "retrieve user role: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "retrieve user role: response={}", response);
                if (response.isSuccess()) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        // The admin flag comes from getBinderInfo, which always returns an object,
                        // so the null branch does not occur.
                        UserBase ci = getBinderInfo();
                        // The role is replaced as a whole and every role listener is told; on
                        // failure userRole keeps its old value and no listener is called.
                        userRole = UserRole.parse(data, ci == null ? false : ci.isAdmin());
                        Log.d(TAG, "retrieve user role, " + userRole);
                        for (DetailListener l : roleListeners) {
                            l.onDetailLoaded(userRole);
                        }
                    }
                } else {
                    Log.i(TAG, "retrieve user role failed!");
                }
            }
        });
    }

    /**
     * Must run before any org-tag caching happens; until then prefs is null and cacheOrgTags and
     * toJson skip the cache. A second call replaces both static fields.
     */
    public static void init(Application app) {
        ProfileInteractorImpl.app = app;
        prefs = app.getSharedPreferences("mock_org_cache", Context.MODE_PRIVATE);
    }

    /**
     * Opens the long-lived SUBSCRIBE_USER subscription. The initial response is ignored and every
     * later push goes to handleUserUpdated2. The id is recorded in subscriptionIds so unsubscribe
     * can close it later.
     */
    private void subscribeUser() {
        ApiRequest req = new ApiRequest("SUBSCRIBE_USER");
        String requestId = UUID.randomUUID().toString();
        sdk.registerCallback(requestId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {

            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleUserUpdated2(response);
            }
        });

        req.setRequestId(requestId);
        req.setSubscriptionEnabled(true);
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "subscribe(), req={}", req);

        sdk.send(req);
        subscriptionIds.add(requestId);
    }

    /**
     * Sends UNSUBSCRIBE_USER reusing each original request id, with no response callback, and
     * removes the local handler. Clearing subscribed lets the next refresh subscribe again.
     */
    private void unsubscribe() {
        Log.d(TAG, "unsubscribe");
        subscribed = false;
        for (String requestId : subscriptionIds) {
            if (StringUtils.isNotEmpty(requestId)) {
                ApiRequest req = new ApiRequest("UNSUBSCRIBE_USER");
                req.setRequestId(requestId);

                sdk.sendRequest(req, null);
                sdk.unregisterCallback(requestId);
            }
        }

        subscriptionIds.clear();
    }

    /**
     * Only removes the local handler and forgets the id; no unsubscribe request is sent to the
     * server.
     */
    private void cancelTagsRequest() {
        if (!TextUtils.isEmpty(tagsRequestId)) {
            sdk.unregisterCallback(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Writes only when json is non-null and differs from what is stored, so a null value leaves
     * the old cache in place. apply writes to disk in the background.
     */
    private void cacheOrgTags(String json) {
        if (prefs != null) {
            String cache = prefs.getString(KEY_ORG_TAGS, null);
            if (json != null && !json.equals(cache)) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(KEY_ORG_TAGS, json);
                editor.apply();
            }
        }
    }

    /**
     * Static, so it works without the singleton, and it throws IllegalStateException when
     * LoggerProvider has no SDK. An empty id fails at once with onError(400) and sends nothing.
     * securityKey is sent as "expire" and id as "payload". A success without data completes with
     * null.
     */
    public static void createJwt(long securityKey, String id, final Callback<String> callback) {
        BinderSdk sdk = LoggerProvider.getInstance();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        if (TextUtils.isEmpty(id)) {
            if (callback != null) {
                callback.onError(HTTP_STATUS_BAD_REQUEST, "invalid payload");
            }
            return;
        }

        ApiRequest req = new ApiRequest("CREATE_JWT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("expire", securityKey);
        req.putArg("payload", id);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    String result = null;

                    ResponseData data = response.getData();
                    if (data != null) {
                        result = data.getString("token");
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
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
     * An anonymous query: it sets no object id, and adds domain as a request parameter only when
     * it is non-empty. A success yields a GroupMember built from "group_id" and "group_user_id",
     * or null when the response has no data.
     */
    public static void decodeInvitationToken(@Nullable String domain, @NonNull String token, final Callback<GroupMember> callback) {
        BinderSdk sdk = LoggerProvider.getInstance();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("ANONYMOUS_QUERY_GROUP_BY_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(domain)) {
            req.putParam("domain", domain);
        }
        req.putArg("token", token);

        Log.d(TAG, "decodeInvitationToken: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "decodeInvitationToken: response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    GroupMember detail = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String groupId = data.getString("group_id");
                        String userId = data.getString("group_user_id");
                        detail = new GroupMember(groupId, userId);
                    }
                    if (callback != null) {
                        callback.onCompleted(detail);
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
     * Static; completes with the "access_token" string, or with null when a successful response
     * carries no data.
     */
    public static void getAccessToken(final Callback<String> callback) {
        BinderSdk sdk = LoggerProvider.getInstance();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("GET_ACCESS_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    String result = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        result = data.getString("access_token");
                    }

                    if (callback != null) {
                        callback.onCompleted(result);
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
     * Double-checked locking creates the object only once, but refresh runs on every call. So
     * calling getInstance after the server URL becomes available starts the subscriptions; refresh
     * is synchronized and does nothing once subscribed is set.
     */
    public static BinderController getInstance() {
        if (instance == null) {
            synchronized (ProfileInteractorImpl.class) {
                if (instance == null) {
                    instance = new ProfileInteractorImpl();
                }
            }
        }
        instance.refresh();
        return instance;
    }

    /**
     * Handles every push on the user subscription. One response can carry several events, which
     * are handled in list order; failed responses are ignored without a log.
     */
    private void handleUserUpdated2(ApiResponse event) {
        if (event == null) {
            Log.w(TAG, "handleUserUpdated(), no response content!");
            return;
        }

        if (event.isSuccess()) {
            ResponseData data = event.getData();
            if (data != null) {
                List<ResponseData> events = data.getList("event");
                if (events != null) {
                    for (ResponseData e : events) {
                        String name = e.getString("name");
                        if ("EMAIL_VERIFY_CHANGED".equals(name)) {
                            // Only a change to verified is passed on, as onLocked; an is_verified
                            // of false is ignored.
                            boolean is_verified = e.getBoolean("is_verified");
                            if (is_verified) {
                                notifyEmailVerifyChanged();
                            }
                        } else if ("USER_LOCAL_UPDATED".equals(name)) {
                            notifyUserLocalUpdated();
                        } else if ("SUBCRIBE_ORG_CHANGED".equals(name)) {
                            // Listeners hear onArchived only when "is_successed" is true, but the
                            // pending callbacks below are completed in both cases.
                            boolean is_succeed = e.getBoolean("is_successed");
                            if (is_succeed) {
                                synchronized (this) {
                                    for (EventListener2 l : listeners) {
                                        l.onArchived();
                                    }
                                }
                            }

                            if (pendingCallbacks.size() > 0) {
                                for (Callback<Void> c : pendingCallbacks) {
                                    if (c != null) {
                                        c.onCompleted(null);
                                    }
                                }
                                pendingCallbacks.clear();
                            }
                        } else if ("USER_PERSONAL_MEET_ROOM_UPDATED".equals(name)) {
                            // Renews the personal meet room subscription. setOrgId first drops any
                            // subscription held for that key, so fetchEntity opens a new one, and
                            // its Binder2 result goes to every listener through setEntity.
                            UserBinder ub = getUserBinder();
                            if (ub != null) {
                                setOrgId(ub.getMeetSessionKey());
                                fetchEntity(ub.getMeetSessionKey(), new Callback<Binder2>() {
                                    @Override
                                    public void onCompleted(Binder2 entity) {
                                        setEntity(entity);
                                    }

                                    @Override
                                    public void onError(int errorCode, String errorMessage) {
                                        Log.e(TAG, "subscribeMeetRoom: errorCode={}, message={}", errorCode, errorMessage);
                                    }
                                });
                            }
                        } else if ("USER_UPGRADING".equals(name)) {
                            notifyUpgrading();
                        } else if ("USER_UPGRADE_COMPLETE".equals(name)) {
                            // Session group info is set to the current org id before listeners
                            // hear onSynced; getInstance() here also runs refresh.
                            SessionManager.getInstance().getSessionInfo().initGroup(getInstance().getOrgId());
                            notifyUpgradeCompleted();
                        } else if ("ORG_UPTODATE".equals(name)) {
                            notifyOrgUptodate();
                        } else if ("USER_ROLE_UPDATED".equals(name)) {
                            // The role is fetched again only if it was already loaded. Listeners
                            // are told straight away with the current value, which may be null,
                            // and again with the new role when retrieveUserRole finishes.
                            if (userRole != null) {
                                retrieveUserRole();
                            }

                            for (DetailListener l : roleListeners) {
                                l.onDetailLoaded(userRole);
                            }
                        } else if ("USER_LOADING".equals(name)) {
                            // Listeners are told about loading before SessionManager is stopped.
                            notifyUserLoading();

                            SessionManager.getInstance().stop();
                        } else if ("USER_LOAD_COMPLETE".equals(name)) {
                            // Refetches the role and reopens the tag subscription; tags is not
                            // cleared, so stored entries stay and the newer-than rule applies on
                            // merge. Then the session reconnects and listeners hear onRenamed.
                            retrieveUserRole();
                            retrieveTags();
                            SessionManager.getInstance().reconnect();
                            notifyUserLoadCompleted();
                        }
                    }
                }
            }
        }
    }

    /**
     * Static; the list of board ids is sent as given, and success completes with null.
     */
    public static void clearUserboardUnreadBadges(final List<String> boardIds, final Callback<Void> callback) {
        BinderSdk sdk = LoggerProvider.getInstance();
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        ApiRequest req = new ApiRequest("USER_BATCH_CLEAR_USERBOARD_UNREAD_BADGE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("userboard_ids", boardIds);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Passes an email-verified event on to every listener as onLocked, under the listener lock.
     */
    private void notifyEmailVerifyChanged() {
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onLocked();
            }
        }
    }

    /**
     * Passes ORG_UPTODATE on to every listener as onRestored.
     */
    private void notifyOrgUptodate() {
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onRestored();
            }
        }
    }

    /**
     * Passes USER_LOCAL_UPDATED on to every listener as onOwnerChanged.
     */
    private void notifyUserLocalUpdated() {
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onOwnerChanged();
            }
        }
    }

    /**
     * loadState is set before listeners run, so a listener that calls getLoadState inside
     * onRenamed already sees LOAD_COMPLETE.
     */
    private void notifyUserLoadCompleted() {
        Log.d(TAG, "notifyUserLoadCompleted: ");
        loadState = LoadState.LOAD_COMPLETE;
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onRenamed();
            }
        }
    }

    /**
     * Sets LOADING before calling onDeleted3, so listeners see the new state.
     */
    private void notifyUserLoading() {
        Log.d(TAG, "notifyUserLoading: ");
        loadState = LoadState.LOADING;
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onDeleted3();
            }
        }
    }

    /**
     * Sets UPGRADE_COMPLETED before listeners hear onSynced.
     */
    private void notifyUpgradeCompleted() {
        upgradeState = UpgradeState.UPGRADE_COMPLETED;
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onSynced();
            }
        }
    }

    /**
     * Sets UPGRADING before listeners hear onUnlocked.
     */
    private void notifyUpgrading() {
        upgradeState = UpgradeState.UPGRADING;
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onUnlocked();
            }
        }
    }

    /**
     * Stores hide as the text "true" or "false" in the welcome-page tag. If the tag is not known
     * yet it is created through setPassword, otherwise it is updated; no callback is passed. The
     * local map changes only when the server pushes the change back; hide=true ends with
     * isArchived returning false.
     */
    @Override
    public void setMuted(boolean hide) {
        Log.d(TAG, "hideFlowWelcomePage: hide={}", hide);
        MxTag tag = findTag(KEY_TAG_HIDE_FLOW_WELCOME_PAGE);
        Log.d(TAG, "hideFlowWelcomePage: tag={}", tag);
        String value = Boolean.valueOf(hide).toString();
        Log.d(TAG, "hideFlowWelcomePage: new value={}", value);
        if (tag == null) {
            setPassword(KEY_TAG_HIDE_FLOW_WELCOME_PAGE, value, null);
        } else {
            updateTag(tag, value, null);
        }
    }

    /**
     * A null tag fails at once with onError(400); tagValue itself is not checked. The request
     * carries the tag id as item id along with its key and the new value. tags is not changed
     * here; the change comes back through the tag subscription.
     */
    @Override
    public void updateTag(MxTag tag, String tagValue, final Callback<Void> callback) {
        if (tag == null) {
            if (callback != null) {
                callback.onError(HTTP_STATUS_BAD_REQUEST, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        Log.d(TAG, "updateUserTag(), key={}, value={}", tag.getKey(), tagValue);

        ApiRequest req = new ApiRequest("USER_UPDATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.setItemId(tag.getId());
        req.putArg("key", tag.getKey());
        req.putArg("value", tagValue);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends tel and veryCode as "phone_number" and "verification_code" in an
     * UPDATE_ME_PHONE_NUMBER request.
     */
    @Override
    public void addTag(String tel, String veryCode, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_PHONE_NUMBER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("phone_number", tel);
        req.putArg("verification_code", veryCode);

        Log.d(TAG, "updateUserPhone(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * An empty key completes with null rather than an error and sends nothing. On success the
     * result is properties.file_path, or null when that data is missing.
     */
    @Override
    public void fetchTagValue(String key, final Callback<String> callback) {
        if (StringUtils.isEmpty(key)) {
            Log.i(TAG, "readAppResource: <url> must not be empty!");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        ApiRequest req = new ApiRequest("READ_APP_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("url", key);

        Log.d(TAG, "readAppResource: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    String path = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        ResponseData props = data.getObject("properties");
                        if (props != null) {
                            path = props.getString("file_path");
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(path);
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
     * Delegates to the session's fetchGroup, keeps the result in currentProfile and caches its
     * group tags JSON. A failure clears currentProfile, so getOrgId stops using it as a fallback.
     */
    @Override
    public void fetchSummary(final String key, Callback<Group2> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        SessionManager.getInstance().getSessionInfo().fetchGroup(new Callback<Group2>() {
            @Override
            public void onCompleted(Group2 group) {
                currentProfile = group;
                // cacheOrgTags ignores a null tag string, so a group without tags leaves the
                // earlier cache in place.
                cacheOrgTags(currentProfile.getGroupTags());
                if (callback != null) {
                    callback.onCompleted(currentProfile);
                }
            }

            @Override
            public void onError(int errorCode, String msg) {
                currentProfile = null;
                if (callback != null) {
                    callback.onError(errorCode, msg);
                }
            }
        });
    }

    /**
     * A null argument is left out of the request; an empty string is still sent.
     */
    @Override
    public void updateProfile(String firstName, String lastName, String jobTitle, String companyName, String contactNumber, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        if (firstName != null) {
            req.putArg("first_name", firstName);
        }

        if (lastName != null) {
            req.putArg("last_name", lastName);
        }

        if (jobTitle != null) {
            req.putArg("title", jobTitle);
        }

        if (companyName != null) {
            req.putArg("phone_number", companyName);
        }

        if (contactNumber != null) {
            req.putArg("extension_phone_number", contactNumber);
        }

        Log.d(TAG, "updateUserInfo(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * name is sent as "email"; desc is added as "verification_code" only when it is non-empty.
     */
    @Override
    public void changeRole(String name, String desc, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_EMAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("email", name);
        if (!TextUtils.isEmpty(desc)) {
            req.putArg("verification_code", desc);
        }

        Log.d(TAG, "updateUserEmail(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Unlike updateProfile, all three arguments are always put into the request, null ones
     * included.
     */
    @Override
    public void createPage(String firstName, String lastName, String contactNumber, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("first_name", firstName);
        req.putArg("last_name", lastName);
        req.putArg("phone_number", contactNumber);

        Log.d(TAG, "updateUserInfo(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends the current time in milliseconds as "action_accessed_time"; the response is only
     * logged and the result is not reported.
     */
    @Override
    public void reset() {
        ApiRequest req = new ApiRequest("UPDATE_ACTION_ITEM");
        req.setRequestId(UUID.randomUUID().toString());
        req.putArg("action_accessed_time", System.currentTimeMillis());
        req.setObjectId(sdk.getServerUrl());
        Log.d(TAG, "updateActionAccessTime: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "updateActionAccessTime: response={}", response);
            }
        });
    }

    /**
     * If no role has loaded yet, stores a default parsed from null data and the user's admin flag.
     * Later calls return that same object until retrieveUserRole replaces it.
     */
    @Override
    public UserRole getMiviBex() {
        if (userRole == null) {
            UserBase ci = getBinderInfo();
            userRole = UserRole.parse(null, ci == null ? false : ci.isAdmin());
        }

        return userRole;
    }

    /**
     * Sends two separate requests: deleteSignature2 with no callback, then
     * UPDATE_ME_CLEAR_SIGNATURE. The callback reflects only the second request.
     */
    @Override
    public void fetchInfo(final Callback<Void> callback) {
        deleteSignature2(null);
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "clearUserSignature(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Passes the entity to every EventListener2 under the listener lock; handleUserUpdated2 uses
     * it for meet room results.
     */
    @Override
    public void setEntity(Binder2 entity) {
        synchronized (this) {
            for (EventListener2 l : listeners) {
                l.onEntityUpdated(entity);
            }
        }
    }

    /**
     * Returns 0 right away; the outcome arrives only through the callback. The request has no
     * object id, and this object is not released here.
     */
    @Override
    public int logout(final Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("LOGOUT");
        req.setRequestId(requestId);

        Log.d(TAG, "logout(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
        return 0;
    }

    /**
     * Sends enable as the "enable_digest_email" field of an UPDATE_ME request.
     */
    @Override
    public void setPublic(boolean enable, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("enable_digest_email", enable);

        Log.d(TAG, "updateEnableDigestEmail(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "updateEnableDigestEmail(), response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends UPDATE_ME_CLEAR_INITIALS with no arguments besides the object id.
     */
    @Override
    public void fetchAll(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_CLEAR_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "clearUserInitials(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends key as "initials_text" in an UPDATE_ME request; the tags map is not touched.
     */
    @Override
    public void deleteTag(String key, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("initials_text", key);

        Log.d(TAG, "updateUserInitials(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Uses the same monitor as the notify loops, so a listener cannot be added from another thread
     * while the list is being walked.
     */
    @Override
    public synchronized void addEventListener(EventListener2 l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    /**
     * Reads "org_has_board_owner_delegate" for the current org; returns false when there is no org
     * id.
     */
    @Override
    public boolean isSynced() {
        String orgId = getOrgId();
        if (StringUtils.isNotEmpty(orgId)) {
            return sdk.getBooleanProperty(orgId, "", "org_has_board_owner_delegate");
        }

        return false;
    }

    /**
     * Downloads the "initials" property of the cached user. While currentUser is null it only logs
     * and returns. Delivery to the listener is handled by TransferCallback, and the override here
     * only adds a completion log.
     */
    @Override
    public void setAccessLevel(EntityBase.PropertyListener callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserInitials: no user object!");
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.putArg("properties", Arrays.asList("initials"));
        req.setDownload(true);


        sdk.sendRequest(req, new TransferCallback("initials", callback) {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserInitials: completed");
                }
            }
        });
    }

    /**
     * Closes the personal meet room subscription recorded for key by sending
     * UNSUBSCRIBE_PERSONAL_MEET_ROOM with the stored id. It does nothing for a key that was never
     * subscribed.
     */
    @Override
    public void setOrgId(String key) {
        String requestId = meetRoomRequestIds.get(key);
        if (!StringUtils.isEmpty(requestId)) {
            ApiRequest req = new ApiRequest("UNSUBSCRIBE_PERSONAL_MEET_ROOM");
            req.setRequestId(requestId);
            req.putArg("meet_key", key);

            sdk.sendRequest(req, null);
            sdk.unregisterCallback(requestId);

            meetRoomRequestIds.remove(key);
        }
    }

    /**
     * Returns the int value of the default-notification tag, and 0 when there are no tags, no such
     * tag, or a value that is not an integer. A stored "2" returns 2; "abc" or a null value throws
     * NumberFormatException inside, which is caught, so the result is 0.
     */
    @Override
    public int getMemberCount() {
        if (tags == null || tags.isEmpty()) {
            return 0;
        } else {
            MxTag tag = null;
            if (tags.containsKey(KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS)) {
                tag = tags.get(KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS);
            }
            if (tag != null) {
                try {
                    int mode = Integer.valueOf(tag.getValue());
                    return mode;
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            return 0;
        }
    }

    /**
     * The three paths are sent as "thumbnail_path", "thumbnail2x_path" and "thumbnail4x_path", in
     * that order.
     */
    @Override
    public void updateSettings(String path, String path1x, String path2x, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_THUMBNAIL");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("thumbnail_path", path);
        req.putArg("thumbnail2x_path", path1x);
        req.putArg("thumbnail4x_path", path2x);

        Log.d(TAG, "updateUserProfilePicture(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Lists "group_bot_users" of the current org. Each entry becomes a GroupMember with its id and
     * the org id read at response time. A success without data completes with an empty list, not
     * null.
     */
    @Override
    public void fetchTagItems(final Callback<List<GroupMember>> callback) {
        String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(requestId);
        req.setObjectId(getOrgId());
        req.putArg("property", "group_bot_users");

        Log.d(TAG, "fetchAllBots(), request={}", req);


        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    List<GroupMember> me = new ArrayList<>();
                    ResponseData data = response.getData();
                    List<ResponseData> bots = data == null ? null : data.getList("group_bot_users");
                    if (bots != null) {
                        for (ResponseData item : bots) {
                            String id = item.getString("id");
                            GroupMember member = new GroupMember();
                            member.setId(id);
                            member.setObjectId(getOrgId());
                            me.add(member);
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(me);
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
     * Sends both passwords in a CHANGE_PASSWORD request; success completes with null.
     */
    @Override
    public void renameBinder(@NonNull String oldPassword, @NonNull String newPassword, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("CHANGE_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("old_password", oldPassword);
        req.putArg("new_password", newPassword);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Returns true unless the welcome-page tag has a non-empty value, in which case it returns the
     * negation of Boolean.parseBoolean. So "true" or "TRUE" gives false, and "false" or "yes"
     * gives true.
     */
    @Override
    public boolean isArchived() {
        MxTag tag = findTag(KEY_TAG_HIDE_FLOW_WELCOME_PAGE);
        Log.d(TAG, "shouldShowFlowWelcomePage: tag={}", tag);
        if (tag != null) {
            String value = tag.getValue();
            if (!TextUtils.isEmpty(value)) {
                return !Boolean.parseBoolean(value);
            }
        }

        return true;
    }

    /**
     * Same as setAccessLevel but for the "signature" property; it returns early while currentUser
     * is null.
     */
    @Override
    public void downloadSignature(EntityBase.PropertyListener callback) {
        if (currentUser == null) {
            Log.w(TAG, "downloadUserSignature: no user object!");
            return;
        }

        ApiRequest req = new ApiRequest("RETRIEVE_PROPERTY");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(currentUser.getObjectId());
        req.setItemId(currentUser.getId());
        req.putArg("properties", Arrays.asList(new String[]{"signature"}));
        req.setDownload(true);

        sdk.sendRequest(req, new TransferCallback("signature", callback) {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                super.onResponse(response, requestId);
                if (response.isCompleted()) {
                    Log.d(TAG, "downloadUserSignature: completed");
                }
            }
        });
    }

    /**
     * Rewrites the meet URL when both the org alias and the member alias are present: the last
     * path segment is dropped and "/room/alias/memberAlias" is appended. For example
     * "base/path/key" becomes "base/path/room/alias/memberAlias". Otherwise the URL is returned as
     * it is, or null.
     */
    @Override
    public String getOwnerName() {
        UserBinder ub = getUserBinder();
        String url = ub == null ? null : ub.getMeetUrl();
        if (!TextUtils.isEmpty(url)) {
            String alias = getOrgAlias();
            String memberAlias = getOrgMemberAlias();
            String ourl = url.substring(0, url.lastIndexOf("/"));
            if (!StringUtils.isEmpty(alias) && !StringUtils.isEmpty(memberAlias)) {
                url = String.format("%s/room/%s/%s", ourl, alias, memberAlias);
            }
        }

        return url;
    }

    /**
     * With an empty server URL it only warns and leaves subscribed false, so a later call can try
     * again. With a URL it subscribes the user, opens the tag subscription and fetches the role,
     * once per subscription.
     */
    @Override
    public synchronized void refresh() {
        String url = sdk.getServerUrl();
        if (!TextUtils.isEmpty(url) && !subscribed) {
            Log.d(TAG, "subscribe: ");
            subscribed = true;
            subscribeUser();
            retrieveTags();
            retrieveUserRole();
        } else if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "subscribe: user id is empty!");
        }
    }

    /**
     * Uses the same monitor as the notify loops.
     */
    @Override
    public synchronized void removeEventListener(EventListener2 l) {
        listeners.remove(l);
    }

    /**
     * Looks up a tag by its key; returns null when the key is absent.
     */
    @Override
    public MxTag findTag(String key) {
        if (tags.containsKey(key)) {
            return tags.get(key);
        }

        return null;
    }

    /**
     * Sends GET_ANOYMOUS_USER and completes with its "user_id".
     */
    @Override
    public void fetchOrgId(final Callback<String> callback) {
        ApiRequest req = new ApiRequest("GET_ANOYMOUS_USER");
        req.setRequestId(UUID.randomUUID().toString());

        Log.d(TAG, "getAnonymousUser: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "getAnonymousUser: response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        String id = data.getString("user_id");
                        if (callback != null) {
                            callback.onCompleted(id);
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

    /**
     * Reuses the request id stored for key, or creates and records a new one, so setOrgId can
     * later unsubscribe it. On success the callback gets a new Binder2 whose object id is
     * "board_id".
     */
    @Override
    public void fetchEntity(final String key, final Callback<Binder2> callback) {
        String requestId = meetRoomRequestIds.get(key);
        if (StringUtils.isEmpty(requestId)) {
            requestId = UUID.randomUUID().toString();
            meetRoomRequestIds.put(key, requestId);
        }

        ApiRequest req = new ApiRequest("SUBSCRIBE_PERSONAL_MEET_ROOM");
        req.setRequestId(requestId);
        req.putArg("meet_key", key);

        Log.d(TAG, "subscribeMeetRoom: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    ResponseData data = response.getData();
                    if (data != null) {
                        String id = data.getString("board_id");
                        Binder2 entity = new Binder2();
                        entity.setObjectId(id);
                        if (callback != null) {
                            callback.onCompleted(entity);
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

    /**
     * Throws IllegalStateException when there is no SDK. Completes with "qr_token", or with null
     * when the success carries no data.
     */
    @Override
    public void fetchSessionKey(final Callback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Log.i(TAG, "createQRToken: ");
        ApiRequest req = new ApiRequest("CREATE_QR_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "createQRToken: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "createQRToken: response={}");
                if (response.isSuccess()) {
                    String token = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        token = data.getString("qr_token");
                    }
                    if (callback != null) {
                        callback.onCompleted(token);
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
     * An empty role only logs a warning and returns; nothing is sent. role and role_style go out
     * as "signature" and "signature_style".
     */
    @Override
    public void setMemberRole(@NonNull String role, int role_style, final Callback<Void> callback) {
        if (StringUtils.isEmpty(role)) {
            Log.w(TAG, "updateUserSignature: <filePath> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_SIGNATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("signature", role);
        req.putArg("signature_style", role_style);

        Log.d(TAG, "updateUserSignature(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * getBinderInfo always returns an object, so ui is never null in the else branch. For example,
     * with an empty server URL and a cached profile, the profile's id is returned; otherwise the
     * user object's org id is returned.
     */
    @Override
    public String getOrgId() {
        CurrentUser ui = getBinderInfo();

        // without a signed-in user, fall back to the cached org profile
        if (sdk != null && StringUtils.isEmpty(sdk.getServerUrl()) && currentProfile != null) {
            Log.w(TAG, "getOrgId: use mocked orgId!");
            return currentProfile.getId2();
        } else {
            return ui.getOrgId();
        }
    }

    /**
     * The request is built before the check, but an empty name only logs and returns without
     * sending it.
     */
    @Override
    public void setNote(String name, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        if (StringUtils.isEmpty(name)) {
            Log.w(TAG, "<legalName> must not be null!");
            return;
        }
        req.putArg("legal_name", name);

        Log.d(TAG, "updateUserInfo(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends description as the "timezone" field of an UPDATE_ME request.
     */
    @Override
    public void setDescription(String description, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("timezone", description);

        Log.d(TAG, "updateUserTimeZone(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Throws IllegalStateException when there is no SDK. The request targets the current org id,
     * and the result is "invitation_token", or null when the success carries no data.
     */
    @Override
    public void createInviteToken(final Callback<String> callback) {
        if (sdk == null) {
            throw new IllegalStateException("The SDK must not be null");
        }

        Log.i(TAG, "createInviteToken: ");
        ApiRequest req = new ApiRequest("CREATE_UPDATE_INVITATION_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(getOrgId());

        Log.d(TAG, "createInviteToken: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "createInviteToken: response={}");
                if (response.isSuccess()) {
                    String token = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        token = data.getString("invitation_token");
                    }
                    if (callback != null) {
                        callback.onCompleted(token);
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
     * Sends USER_DELETE_SINGATURE for the user; callback may be null, as in fetchInfo.
     */
    public void deleteSignature2(final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("USER_DELETE_SINGATURE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        Log.d(TAG, "deleteSignature(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Builds a new UserBinder on every call from the "personal_room" value; returns null when that
     * value is empty.
     */
    @Override
    public UserBinder getUserBinder() {
        String id = sdk.getAccessToken(sdk.getServerUrl(), "", "personal_room");
        UserBinder ub = null;
        if (!StringUtils.isEmpty(id)) {
            ub = new UserBinder();
            ub.setId(id);
            ub.setObjectId(sdk.getServerUrl());
        }

        return ub;
    }

    /**
     * Returns the org's "alias" value, or null when the user has no org id.
     */
    public String getOrgAlias() {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgAlias: not an org user!");
            return null;
        }

        return sdk.getAccessToken(orgId, "", "alias");
    }

    /**
     * Creates the tag when it is missing and updates it when its value differs. For example, mode
     * 2 with a stored "2" sends nothing, and in that case the callback is never called; with a
     * stored "1" it calls updateTag with "2".
     */
    @Override
    public void setPageOrder(final int mode, final Callback<Void> callback) {
        Log.d(TAG, "updateDefaultNotificationSettings: ");
        Runnable createTag = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "updateDefaultNotificationSettings: create new tag");
                setPassword(KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS, String.valueOf(mode), callback);
            }
        };

        if (tags == null || tags.isEmpty()) {
            createTag.run();
        } else {
            MxTag tag = null;
            if (tags.containsKey(KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS)) {
                tag = tags.get(KEY_TAG_DEFAULT_NOTIFICATION_SETTINGS);
            }
            if (tag == null || !TextUtils.equals(tag.getValue(), String.valueOf(mode))) {
                if (tag == null) {
                    createTag.run();
                } else {
                    Log.d(TAG, "updateDefaultNotificationSettings: update existing tag");
                    updateTag(tag, String.valueOf(mode), callback);
                }
            } else {
                Log.d(TAG, "updateDefaultNotificationSettings: tag value not changed");
            }
        }
    }

    /**
     * Sends USER_CREATE_TAG with a list holding one {key, value} JSON object. An empty key or
     * value fails at once with onError(400). The new tag reaches tags only through the tag
     * subscription.
     */
    @Override
    public void setPassword(final String key, String tagValue, final Callback<Void> callback) {
        Log.d(TAG, "createUserTag(), key={}, value={}", key, tagValue);

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(tagValue)) {
            if (callback != null) {
                callback.onError(HTTP_STATUS_BAD_REQUEST, "Invalid request");
            }
            Log.w(TAG, "invalid key or tagValue");
            return;
        }

        ApiRequest req = new ApiRequest("USER_CREATE_TAG");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());

        List<JSONObject> tagObjs = new ArrayList<>();
        JSONObject tagObj = new JSONObject();
        try {
            tagObj.put("key", key);
            tagObj.put("value", tagValue);
            tagObjs.add(tagObj);

            req.putArg("tags", tagObjs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "createUserTag(), response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Clears the role and all listeners, closes the user subscriptions and drops the personal meet
     * room subscription. instance is set to null last, so the next getInstance builds a new object
     * and subscribes again.
     */
    @Override
    public synchronized void release() {
        Log.d(TAG, "release");

        userRole = null;
        listeners.clear();
        tagListeners.clear();
        roleListeners.clear();
        unsubscribe();

        UserBinder ub = getUserBinder();
        if (ub != null) {
            setOrgId(ub.getMeetSessionKey());
        }
        instance = null;
    }

    /**
     * Like logout but sends LOGOUT_WITH_NOFITICATION; returns 0 at once and reports the outcome
     * only through the callback.
     */
    @Override
    public int localLogout(final Callback<Void> callback) {
        String requestId = UUID.randomUUID().toString();

        ApiRequest req = new ApiRequest("LOGOUT_WITH_NOFITICATION");
        req.setRequestId(requestId);

        Log.d(TAG, "logout(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "logout(), response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
        return 0;
    }

    /**
     * An empty title or desc only logs a warning and returns. firstName and lastName are sent as
     * "name" and "email", and the attachment fields are added only when they are non-empty.
     */
    @Override
    public void createBinderFull(@NonNull String title, @NonNull String desc, String firstName, String lastName, String filePath, String fileName, final Callback<Void> callback) {
        if (StringUtils.isEmpty(title) || StringUtils.isEmpty(desc)) {
            Log.w(TAG, "sendFeedback(), <subject> or <message> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("USER_SEND_FEEDBACK");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("subject", title);
        req.putArg("message", desc);
        req.putArg("name", firstName);
        req.putArg("email", lastName);
        if (!TextUtils.isEmpty(fileName)) {
            req.putArg("attachment_name", fileName);
        }

        if (!TextUtils.isEmpty(filePath)) {
            req.putArg("attachment_path", filePath);
        }

        Log.d(TAG, "sendFeedback(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Each argument is added only when it is non-empty, so two empty arguments still send a
     * request with no initials fields.
     */
    @Override
    public void addMember(String role, String text, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("UPDATE_ME_UPDATE_INITIALS");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        if (!StringUtils.isEmpty(role)) {
            req.putArg("initials", role);
        }

        if (!StringUtils.isEmpty(text)) {
            req.putArg("initials_text", text);
        }

        Log.d(TAG, "updateUserInitials(), req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Sends key as "password" in a VERIFY_PASSWORD request; onCompleted means the server accepted
     * it.
     */
    @Override
    public void removeMemberById(String key, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("VERIFY_PASSWORD");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(sdk.getServerUrl());
        req.putArg("password", key);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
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
     * Never returns null. When the cached user's id no longer matches the server URL, for example
     * after another sign-in, it is replaced by a new CurrentUser and the old fields are lost.
     */
    @NonNull
    @Override
    public CurrentUser getBinderInfo() {
        if (currentUser == null || !StringUtils.equals(currentUser.getUserId(), sdk.getServerUrl())) {
            Log.d(TAG, "getCurrentUser: generate user object");
            currentUser = new CurrentUser();
            currentUser.setObjectId(sdk.getServerUrl());
        }
        return currentUser;
    }

    /**
     * With a server URL, reads "org_tags" from the SDK and caches it; without one, reads the
     * cached copy. It returns null for empty or unparsable JSON.
     */
    @Override
    public JSONObject toJson() {
        String json;
        String id = sdk.getServerUrl();
        if (!StringUtils.isEmpty(id)) {
            json = sdk.getAccessToken(id, "", "org_tags");
            cacheOrgTags(json);
        } else {
            if (prefs != null) {
                json = prefs.getString(KEY_ORG_TAGS, null);
                Log.i(TAG, "getOrgTags: use cache");
            } else {
                json = null;
            }
        }

        Log.i(TAG, "getOrgTags(), json={}", json);

        try {
            if (!StringUtils.isEmpty(json)) {
                return new JSONObject(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Integer.valueOf(key) throws NumberFormatException to the caller when key is not numeric.
     * Without an org id it only logs and returns.
     */
    @Override
    public void fetchNameFor(String key, final Callback<String> callback) {
        String orgId = getOrgId();
        if (TextUtils.isEmpty(orgId)) {
            Log.w(TAG, "getOrgResource: not an org user!");
            return;
        }

        ApiRequest req = new ApiRequest("DOWNLOAD_RESOURCE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(orgId);
        req.putArg("sequence", Integer.valueOf(key));

        Log.d(TAG, "getOrgResource: req={}", req);

        sdk.sendRequest(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "getOrgResource: response={}", response);
                if (response.getResultCode() == ApiResponse.Result.SUCCESS) {
                    if (response.getData() != null && response.getData().getObject("properties") != null) {
                        if (callback != null) {
                            callback.onCompleted(response.getData().getObject("properties").getString("resource"));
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

    /**
     * Reflects the last upgrade event only; it is NONE if no such event has arrived.
     */
    @Override
    public UpgradeState getUpgradeState() {
        return upgradeState;
    }

    @Override
    public String getBinderName() {
        return getBinderInfo().getSignature();
    }

    @Override
    public String getTitle() {
        return getBinderInfo().getBrandName();
    }

    @Override
    public void removeDetailListener(DetailListener l) {
        roleListeners.remove(l);
    }

    @Override
    public boolean isLocked() {
        return getBinderInfo().isExternalMember();
    }

    @Override
    public void addTagListener(TagListener l) {
        tagListeners.add(l);
    }

    @Override
    public void addDetailListener(DetailListener l) {
        roleListeners.add(l);
    }

    @Override
    public LoadState getLoadState() {
        return loadState;
    }

    /**
     * Returns a copy in map order, so changing the returned list does not affect tags.
     */
    @Override
    public List<MxTag> getTags() {
        return new ArrayList<MxTag>(tags.values());
    }

    /**
     * Reads hasSignature from the current user object.
     */
    @Override
    public boolean isOwner() {
        return getBinderInfo().hasSignature();
    }

    @Override
    public String getCreatorId() {
        return getBinderInfo().getInitialsText();
    }

    @Override
    public int getBinderType() {
        return getBinderInfo().getSignatureStyle();
    }

    @Override
    public boolean isPublic() {
        return getBinderInfo().hasInitials();
    }

    /**
     * Reads "org_member_alias" for the current server URL; getOwnerName uses it in the room URL.
     */
    public String getOrgMemberAlias() {
        return sdk.getAccessToken(sdk.getServerUrl(), "", "org_member_alias");
    }

    @Override
    public String getVersion() {
        return getBinderInfo().getLegalName();
    }

    /**
     * Removes from the ArraySet; the tag listener set has no lock.
     */
    @Override
    public void removeTagListener(TagListener l) {
        tagListeners.remove(l);
    }
}
