/*
 * Keeps an in-memory map of contacts keyed by contact id and answers lookups by user id or phone
 * number against that map and the signed-in user. A subscribed list request fills the map, and
 * server update pushes keep it current. loadBoardList first drops any earlier subscription,
 * registers a response/update callback under a fresh random id, then sends a request carrying that
 * same id. The first reply therefore goes to handleContactsResponse and later pushes go to
 * handleContactsUpdated2. initialize must run before the request methods, since they read the SDK
 * field; register does this with the provider's instance and no listener.
 */
package app.callback;

import android.telephony.PhoneNumberUtils;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.GroupMember;
import app.binder.model.ItemEntity;
import app.board.SearchManager;
import app.board.SessionManager;
import util.StringUtils;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The contact manager implementation.
 */
public class ContactManager implements BoardService {

    private static final String TAG = "z3";
    /**
     * Set only by initialize; loadBoardList rejects a null value with IllegalStateException, so
     * initialize must run before any request.
     */
    private BinderSdk binderSdk;
    /**
     * Contacts keyed by contact id; an entry is created the first time its id is seen and reused
     * afterwards, so each id maps to one ItemEntity for the life of this manager.
     */
    private final Map<String, ItemEntity> contactMap = new HashMap<>();
    /**
     * Receives add, update and remove batches from pushes; register passes null here, and then
     * pushes still change the map but notify no one.
     */
    private BoardListener listener;
    /**
     * Random id of the live list subscription, used both as the callback key and as the request
     * id; null or empty means nothing is subscribed.
     */
    private String subscriptionId;

    @Override
    public void loadBoardList(final Callback<Collection<ItemEntity>> callback) {
        if (binderSdk == null) {
            throw new IllegalStateException("mBinderSdk must not be null");
        }

        // Releases any earlier subscription first so its id is cleared before the new one replaces
        // it.
        unsubscribe();
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");

        // The callback is registered under this id before the request carrying the same id is
        // sent, so the reply can be routed back to it.
        subscriptionId = UUID.randomUUID().toString();
        binderSdk.fetchBinder(subscriptionId, new BinderSdk.BinderResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String k) {
                handleContactsResponse(resp, callback);
            }

            @Override
            public void onUpdate(final ApiResponse resp, String k) {
                handleContactsUpdated2(resp);
            }
        });

        // Retrieve the contact list and subscribe to its updates.
        req.setRequestId(subscriptionId);
        req.setOrgId(binderSdk.getServerUrl());
        req.addParam("property", "contacts");
        req.addOptionalParam("is_initall_contact", true);
        // Subscribing keeps later server changes arriving through onUpdate after the first reply.
        req.setSubscribe(true);
        // Sends the request; the result arrives only through the callback registered above.
        binderSdk.setTransferListener(req);

    }

    /**
     * On success, adds an entry for each listed id not yet in the map and keeps existing ones,
     * then hands the callback the whole map's values. Example: the map holds a and b and the reply
     * lists b and c, so the callback receives a, b and c. On failure, the server's error code and
     * message are passed through.
     */
    private void handleContactsResponse(ApiResponse resp, Callback<Collection<ItemEntity>> callback) {
        if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
            ResponseData data = resp.getData();
            if (data != null) {
                List<ResponseData> rspBoards = data.getList("contacts");
                for (ResponseData rspBoard : rspBoards) {
                    String cid = rspBoard.getString("id");
                    ItemEntity board = contactMap.get(cid);
                    if (board == null) {
                        board = new ItemEntity(binderSdk.getServerUrl(), cid);
                        contactMap.put(cid, board);
                    }
                }
            }

            if (callback != null) {
                // HashMap.values() is a live view, so a caller holding it sees later pushed
                // additions and removals.
                callback.onCompleted(contactMap.values());
            }
        } else {
            if (callback != null) {
                callback.onError(resp.getErrorCode(), resp.getErrorMessage());
            }
        }
    }

    /**
     * Applies one pushed batch in which each entry has an id and an operation. ADD creates the
     * entry if missing, UPDATE only reports entries already in the map, and DELETE removes an
     * entry and reports it. Unknown operations, and UPDATE or DELETE for absent ids, are ignored.
     * A null response is logged and dropped.
     */
    private void handleContactsUpdated2(ApiResponse resp) {
        if (resp == null) {
            Log.w(TAG, "handleContactsUpdated(), no response content!!");
            return;
        }

        if (resp.isSuccess()) {
            ResponseData data = resp.getData();
            List<ResponseData> rspBoards = data.getList("contacts");
            if (rspBoards != null) {
                List<ItemEntity> updated = null;
                List<ItemEntity> added = null;
                List<ItemEntity> deleted = null;
                for (ResponseData rspBoard : rspBoards) {
                    String cid = rspBoard.getString("id");
                    String opt = rspBoard.getString("operation");
                    // An ADD for an id already present still reports the existing entry as added.
                    if ("ADD".equals(opt)) {
                        ItemEntity board = contactMap.get(cid);
                        if (board == null) {
                            board = new ItemEntity();
                            board.setId(cid);
                            board.setObjectId(binderSdk.getServerUrl());
                            contactMap.put(cid, board);
                        }
                        if (added == null) {
                            added = new ArrayList<>();
                        }
                        added.add(board);
                    } else if ("UPDATE".equals(opt)) {
                        ItemEntity board = contactMap.get(cid);
                        if (board != null) {
                            if (updated == null) {
                                updated = new ArrayList<>();
                            }
                            updated.add(board);
                        }
                    } else if ("DELETE".equals(opt)) {
                        ItemEntity board = contactMap.remove(cid);
                        if (board != null) {
                            if (deleted == null) {
                                deleted = new ArrayList<>();
                            }
                            deleted.add(board);
                        }
                    }
                }

                // Listener calls come only after the whole batch is applied, in the order added,
                // updated, removed; empty groups produce no call.
                if (listener != null) {
                    if (added != null && !added.isEmpty()) {
                        listener.onBoardsAdded(added);
                    }

                    if (updated != null && !updated.isEmpty()) {
                        listener.onBoardsUpdated(updated);
                    }

                    if (deleted != null && !deleted.isEmpty()) {
                        listener.onBoardsRemoved(deleted);
                    }
                }
            }
        }
    }

    /**
     * Clears the id after releasing it, so a second call does nothing.
     */
    private void unsubscribe() {
        if (!StringUtils.isEmpty(subscriptionId)) {
            binderSdk.removeDeviceToken(subscriptionId);
            subscriptionId = null;
        }
    }

    /**
     * Returns null for an empty id. An id equal to the SDK's getServerUrl value returns the
     * session's current user. Otherwise returns the first contact whose user id matches, or null.
     */
    @Override
    public UserBase getBoardById(String userId) {
        if (StringUtils.isEmpty(userId)) {
            return null;
        }

        // Chance to compare with login user.
        if (StringUtils.isEqual(binderSdk.getServerUrl(), userId)) {
            return SessionManager2.getInstance().getCurrentUser();
        }

        // The map is keyed by contact id, not user id, so this is a linear scan under the map's
        // lock.
        synchronized (contactMap) {
            for (ItemEntity contact : contactMap.values()) {
                if (StringUtils.isEqual(contact.getUserId(), userId)) {
                    return contact;
                }
            }
        }

        return null;
    }

    /**
     * Compares the number with the current user's mobile, work and extension numbers, then with
     * the same three numbers of each contact; the first match wins and no match gives null.
     * PhoneNumberUtils.compare tolerates formatting differences between the numbers.
     */
    @Override
    public synchronized UserBase getCachedBoard(final String e164Number) {
        if (StringUtils.isEmpty(e164Number)) {
            return null;
        }

        UserBase currentUser = SessionManager2.getInstance().getCurrentUser();
        if (currentUser != null && (PhoneNumberUtils.compare(e164Number, currentUser.getMobilePhoneNumber()) || PhoneNumberUtils.compare(e164Number, currentUser.getWorkPhoneNumber()) || PhoneNumberUtils.compare(e164Number, currentUser.getExtensionPhoneNumber()))) {
            return currentUser;
        }

        synchronized (contactMap) {
            if (contactMap != null) {
                for (ItemEntity contact : contactMap.values()) {
                    if (PhoneNumberUtils.compare(e164Number, contact.getMobilePhoneNumber()) || PhoneNumberUtils.compare(e164Number, contact.getWorkPhoneNumber()) || PhoneNumberUtils.compare(e164Number, contact.getExtensionPhoneNumber())) {
                        return contact;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Replaces the SDK and listener only; the map and the live subscription are left as they are.
     */
    @Override
    public void initialize(BinderSdk sdk, BoardListener bl) {
        binderSdk = sdk;
        listener = bl;
    }

    /**
     * Sends an add-contact request for the user id and, on success, stores the returned contact id
     * in the map, reusing an existing entry. An empty user id logs a warning and returns without
     * ever calling the callback.
     */
    @Override
    public void loadBoard(final String userId, final Callback<ItemEntity> callback) {
        if (StringUtils.isEmpty(userId)) {
            Log.w(TAG, "addContactWithUserId(), <userId> cannot be empty!");
            return;
        }

        ApiRequest req = new ApiRequest("ADD_CONTACT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setOrgId(binderSdk.getServerUrl());
        req.addParam("contact_user_id", userId);
        Log.d(TAG, "addContactWithUserId(), request={}", req);

        binderSdk.createBinder(req, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse resp, String k) {
                if (resp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = resp.getData();
                    // A successful reply without data or id still completes, with a null contact.
                    String cid = data != null ? data.getString("id") : null;
                    ItemEntity contact = null;
                    if (!StringUtils.isEmpty(cid)) {
                        synchronized (contactMap) {
                            contact = contactMap.get(cid);
                            if (contact == null) {
                                contact = new ItemEntity(binderSdk.getServerUrl(), cid);
                                contactMap.put(cid, contact);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(contact);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(resp.getErrorCode(), resp.getErrorMessage());
                    }
                }
            }
        });
    }

    @Override
    public void cleanup() {
        // Removes the current subscription from the Binder SDK.
        unsubscribe();
    }

    // ---- the session's contact list as one shared instance (ChatClientImpl, MeetPresenter) ----

    private static ContactManager instance;

    /**
     * Lazily creates the single shared instance; synchronized so that concurrent first calls
     * create only one. It is not initialized here, so register must run before the lookups.
     */
    public static synchronized ContactManager getInstance() {
        if (instance == null) {
            instance = new ContactManager();
        }
        return instance;
    }

    /** Starts tracking the signed-in user's contacts. */
    public void register() {
        // Loads with no callback, so the map fills and stays current without reporting to any
        // caller.
        initialize(LoggerProvider.getInstance(), null);
        loadBoardList(null);
    }

    /** Stops tracking the contacts. */
    public void unregister() {
        cleanup();
    }

    public UserBase findByUserId(String userId) {
        return getBoardById(userId);
    }

    public UserBase findByNumber(String e164Number) {
        return getCachedBoard(e164Number);
    }

    public void addContact(String userId, Callback<ItemEntity> callback) {
        loadBoard(userId, callback);
    }

    /** Searches the org directory on the server by a phone or extension number. */
    public void searchContacts(String number, final Callback<List<GroupMember>> callback) {
        // Asks the page manager for users matching the number, starting at offset 0. Only results
        // that are GroupMember instances are kept; the contact map is neither read nor changed.
        SessionManager.getInstance().getPageManager().fetchUsersByKey(number, null, 0, true, false,
                new SearchManager.UserLoadCallback() {
                    @Override
                    public void onUsersLoaded(List<UserBase> users, boolean hasMore, long offset) {
                        List<GroupMember> members = new ArrayList<>();
                        for (UserBase user : users) {
                            if (user instanceof GroupMember) {
                                members.add((GroupMember) user);
                            }
                        }
                        if (callback != null) {
                            callback.onCompleted(members);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                });
    }
}
