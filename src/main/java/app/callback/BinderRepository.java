package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;

import api.ApiRequest;
import api.ApiResponse;
import api.ApiResponse.ResponseStatus;
import api.ResponseData;

import app.binder.client.ApprovalStatus;
import app.binder.client.LoggerProvider;
import app.binder.client.SyncState;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.FeedItem;
import app.binder.model.KeyValue;
import app.binder.model.RosterParticipant;
import app.board.helpers.TodoItemFactory;
import app.payload.Envelope;
import app.signing.BoardPrivileges;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.util.Log;

import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.BinderResponseCallback;
import meeting.sdk.BinderSdk.ResponseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance keeps its own caches, listeners and subscription ids for a single board. Every
 * instance shares the static subscribeCount and the client returned by
 * LoggerProvider.getInstance(). Callers subscribe through the fetch methods and must call cleanup
 * to release every subscription this instance holds.
 */
public class BinderRepository implements BinderApi2 {

    private static final String TAG = "a0";

    /**
     * Static, so it counts across all instances. subscribe2 raises it on every call, and
     * unsubscribe2 lowers it only when a board subscription id is set. The value is only written
     * to the log.
     */
    private static int subscribeCount;

    /**
     * Last board sync state seen by onSubscribeResponse2. It stays null until the first state
     * arrives and is reset to null by cleanup. A null or NONE value makes the next
     * BOARD_STATE_UPTODATE report onBinderLoadSuccess(true) rather than onSyncCompleted.
     */
    private SyncState mState;

    /**
     * Board that almost every request targets through getBoardId(). The constructor replaces a
     * null argument with a new Binder2, and fetchBinderInfo and fetchBinderSummary change its
     * object id in place rather than replacing it.
     */
    private Binder2 binder;
    /**
     * Set while a board subscription exists. subscribe2 reuses a non-empty value instead of
     * registering a second handler, and unsubscribe2 clears it after sending UNSUBSCRIBE_BOARD.
     */
    private String binderSubscribeRequestId;

    /**
     * Receives board-level events from onSubscribeResponse2 and handleEvents3, plus member add,
     * update and remove batches from handleMembersUpdate2. It is set by registerListener or
     * addEventListener and cleared by cleanup.
     */
    private BinderEventListener listener;
    /**
     * Board users keyed by id. handleMembersResponse2 rebuilds it, handleMembersUpdate2 adjusts
     * it, and handleEvents3 adds entries on typing and enter events, so every path hands out the
     * same BoardUser instance for a given id.
     */
    private Map<String, BoardUser> membersById;

    /**
     * Teams keyed by id. handleTeamsResponse2 rebuilds it both for the one-shot fetchMyBinders and
     * for the fetchPendingBinders subscription, so the two share one cache.
     */
    private Map<String, BoardUser> teamsById;
    private String membersRequestId;
    private String teamsRequestId;

    /**
     * Receives tag add, update and remove batches from handleTagsUpdate. registerListener sets it,
     * and addEventListener clears it by passing null.
     */
    private FolderListener tagsListener;
    /**
     * The only cache created at declaration rather than in the constructor. handleTagsResponse
     * adds to it without clearing, so ids from an earlier tag subscription stay in it.
     */
    private Map<String, KeyValue> tagsById = new HashMap<>();
    private String tagsRequestId;

    /**
     * Receives waiting-user batches from handleWaitingUsersUpdate2, whichever of fetchPages or
     * fetchAllPages started the subscription. It is set by addSyncListener and cleared by cleanup.
     */
    private PageListener waitingRoomListener;
    /**
     * Waiting users keyed by id, shared by the fetchPages and fetchAllPages subscriptions.
     * handleWaitingUsersResponse2 adds to it without clearing.
     */
    private Map<String, RosterParticipant> waitingUsersById;
    private String waitingUsersRequestId;

    /**
     * Receives transaction batches from handleTransactionsUpdate. addTransactionListener replaces
     * it, since only one is held.
     */
    private TransactionListener transactionsListener;
    /**
     * Transactions keyed by id. The one-shot retrieveTransactions2 and the fetchTransactions
     * subscription both add to it.
     */
    private Map<String, BinderTransaction> transactionsById;
    private String transactionsRequestId;
    /**
     * Receives team batches from handleTeamsUpdate2. It is set by setEntityListener.
     */
    private EntityListener teamsListener;

    /**
     * Delegates to the Binder2 constructor with an empty board, so the maps and fallback logic
     * there apply to both forms.
     */
    public BinderRepository() {
        this(new Binder2());
    }

    /**
     * Instance initializers run in textual order before any constructor body, so this field is
     * already set when the constructor body runs, even though it is declared after the no-arg
     * constructor.
     */
    private BinderSdk client = LoggerProvider.getInstance();

    /**
     * Replaces any earlier listener; it does not add a second one.
     */
    @Override
    public void addTransactionListener(TransactionListener transactionListener) {
        this.transactionsListener = transactionListener;
    }

    /**
     * Starts the users subscription without dropping users whose access type is 100.
     */
    @Override
    public void fetchBinders(Callback<List<BoardUser>> callback) {
        fetchBindersByFilter(false, callback);
    }

    /**
     * Sets the event listener and, through registerListener, sets tagsListener to null, so a tag
     * listener registered earlier stops receiving updates.
     */
    @Override
    public void addEventListener(BinderEventListener eventListener) {
        registerListener(eventListener, null);
    }

    /**
     * Returns whatever client.getAutoRecording reports for this board's "auto_recording" property,
     * with an empty second argument. The value is read through the client and no request is built.
     */
    @Override
    public boolean isConnected() {
        return client.getAutoRecording(binder.getBoardId(), "", "auto_recording");
    }

    @Override
    public Binder2 getCurrentBinder() {
        return binder;
    }

    /**
     * Forwards mode unchanged to client.setNotificationEnabled for this board.
     */
    @Override
    public void setOfflineMode(boolean mode) {
        client.setNotificationEnabled(binder.getBoardId(), mode);
    }

    /**
     * Same path as inviteMembers2, with isOutOfOfficeBackupUser fixed to false.
     */
    @Override
    public void inviteGuests(InviteesVO ivo, int role, String message, boolean suppress, boolean inParallel, Callback<Void> callback) {
        inviteMembers2(ivo, role, message, suppress, inParallel, false, callback);
    }

    /**
     * Returns the board's email address, not its board id.
     */
    @Override
    public String getBinderId() {
        return binder.getEmailAddress();
    }

    /**
     * Sets the listener that handleWaitingUsersUpdate2 notifies.
     */
    @Override
    public void addSyncListener(PageListener listener) {
        waitingRoomListener = listener;
    }

    /**
     * One-shot users fetch with excludeSelfBoardUser set to true. It still rebuilds membersById
     * through handleMembersResponse2.
     */
    @Override
    public void fetchRoot(Callback<List<BoardUser>> callback) {
        fetchEntities(true, callback);
    }

    /**
     * Forwards to inviteGuests with inParallel fixed to false.
     */
    @Override
    public void inviteUsers(InviteesVO ivo, int role, String message, boolean suppress,
                            Callback<Void> callback) {
        inviteGuests(ivo, role, message, suppress, false, callback);
    }

    @Override
    public void setEntityListener(EntityListener listener) {
        teamsListener = listener;
    }

    /**
     * Sends UPDATE_BOARD carrying only a description field. A null desc becomes an empty string,
     * so the request always carries the field.
     */
    @Override
    public void leaveBinder(String desc, final Callback<Void> callback) {
        if (desc == null) {
            desc = "";
        }

        String rid = UUID.randomUUID().toString();
        ApiRequest ar = new ApiRequest("UPDATE_BOARD");
        ar.setClientId(binder.getBoardId());
        ar.setRequestId(rid);
        ar.put("description", desc);
        Log.i(TAG, "updateDescription(), request={}", ar);
        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    // The error is logged only when a callback is given; with no callback, a
                    // failure produces no output here.
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", response.getErrorMessage());
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Reads the resource id list for "meet_record_all_resources" straight from the client, with no
     * request. It builds an entity for each non-empty id and returns the first whose getSequence()
     * equals id. For ids ["r1", "", "r2"], only r1 and r2 are built and tested. It returns null
     * when the list is null or nothing matches.
     */
    @Override
    public ResourceEntity getRecordById(long id) {
        List<String> resources = client.getBinderIds(binder.getBoardId(), "", "meet_record_all_resources");
        if (resources != null) {
            for (String resource : resources) {
                if (org.apache.commons.lang3.StringUtils.isEmpty(resource)) {
                    continue;
                }
                ResourceEntity entity = new ResourceEntity();
                entity.setId(resource);
                entity.setObjectId(binder.getBoardId());
                if (entity.getSequence() == id) {
                    return entity;
                }
            }
        }
        return null;
    }

    /**
     * The list is filled only inside the createBinder callback through addMembersFromResponse, and
     * the method returns it right away. What the caller sees at return therefore depends on
     * whether the client calls back before createBinder returns. A failed response leaves the list
     * empty.
     */
    @Override
    @NonNull
    public List<BoardUser> getCachedBinders() {
        final List<BoardUser> members = new ArrayList<>();
        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", ar);

        client.createBinder(ar, (response, requestId) -> addMembersFromResponse(members, response, requestId));

        return members;
    }

    /**
     * Requests the public URLs for a resource and passes them to listener.onSuccess. A successful
     * response without data yields onSuccess(null, null, null). A null entity only logs and
     * returns, so the listener is never called in that case.
     */
    @Override
    public void updateRecord(final ResourceEntity entity, final EventListener2 listener) {
        if (entity == null) {
            Log.w(TAG, "fetchPublicViewUrl(), <resource> is null");
            return;
        }

        ApiRequest ar = new ApiRequest("GET_RESOURCE_PUBLIC_URL");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("resource_id", entity.getId());
        ar.putBoolean("supress_feed", Boolean.TRUE);
        Log.i(TAG, "fetchPublicViewUrl(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    ResponseData data = response.getData();
                    String descriptorUrl = null;
                    String thumbUrl = null;
                    String fileUrl = null;
                    if (data != null) {
                        // Any of the three keys may be absent, and each string is passed on as the
                        // data object returns it.
                        descriptorUrl = data.getString("url");
                        thumbUrl = data.getString("picture_url");
                        fileUrl = data.getString("download_url");
                    }

                    if (listener != null) {
                        listener.onSuccess(descriptorUrl, thumbUrl, fileUrl);
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Subscribes to the waiting users of roomId rather than the current board. Every
     * RosterParticipant built from the responses carries that roomId. This method shares
     * waitingUsersRequestId and waitingUsersById with fetchAllPages, so starting either one drops
     * the other's subscription.
     */
    @Override
    public void fetchPages(final String roomId, final Callback<List<RosterParticipant>> calback) {
        // Only one waiting-users request id is kept. Dropping the old one first means the earlier
        // registration is not left behind when the field is overwritten.
        unsubscribeWaitingRoomUsers();

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        waitingUsersRequestId = UUID.randomUUID().toString();
        // The handler is registered under the new id before the request carrying that id is handed
        // to setTransferListener. It is therefore in place when the request goes out. The first
        // response goes to onSubscribed and later pushes go to onUpdated.
        client.fetchBinder(waitingUsersRequestId, new BinderResponseCallback() {
            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleWaitingUsersResponse2(roomId, response, calback);
            }

            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleWaitingUsersUpdate2(roomId, response);
            }
        });
        ar.setRequestId(waitingUsersRequestId);
        ar.setClientId(roomId);
        ar.setSubscribe(true);
        ar.put("property", "waiting_users");
        Log.d(TAG, "subscribeWaitingRoomUsers(), req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * Replaces both listeners together. Null is accepted for either, and a null simply stops that
     * kind of notification.
     */
    @Override
    public void registerListener(BinderEventListener eventListener, FolderListener tagListener) {
        this.listener = eventListener;
        this.tagsListener = tagListener;
    }

    /**
     * Sends ACD_SR_UPDATE_REQUEST. Name and description are added only when non-empty, so an empty
     * title leaves the stored name untouched rather than clearing it. Status is always sent, and
     * the board id goes in a board_id field instead of the client id.
     */
    @Override
    public void createBinder(int formStatus, @Nullable String formTitle, @Nullable String formDescription,
                             final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("ACD_SR_UPDATE_REQUEST");
        ar.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(formTitle)) {
            ar.put("name", formTitle);
        }
        if (!TextUtils.isEmpty(formDescription)) {
            ar.put("description", formDescription);
        }
        ar.put("status", formStatus);
        ar.put("board_id", binder.getBoardId());
        Log.i(TAG, "updateACDRequest(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends ACD_SR_ADD_BOT for this board. callback is used without a null check, so it must be
     * non-null.
     */
    @Override
    public void refresh(final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("ACD_SR_ADD_BOT");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.put("board_id", binder.getBoardId());
        Log.i(TAG, "addBotToACD req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    /**
     * Sends RESEND_INVITATION_EMAIL_SMS for entityId with the given type, and logs both the
     * request and the full response.
     */
    @Override
    public void renameBinder2(String entityId, String type, final Callback<Void> callback) {
        Log.i(TAG, "resendInvitation()");
        String reqId = UUID.randomUUID().toString();
        ApiRequest ar = new ApiRequest("RESEND_INVITATION_EMAIL_SMS");
        ar.setRequestId(reqId);
        ar.setClientId(binder.getBoardId());
        ar.put("user_id", entityId);
        ar.put("type", type);
        Log.i(TAG, "resendInvitation(), request={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "resendInvitation(), response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * A null binder is replaced with an empty Binder2, so the binder field is non-null from here
     * on. Only the member, team, waiting-user and transaction maps are created here; tagsById is
     * created at its declaration.
     */
    public BinderRepository(Binder2 binder) {
        this.binder = binder;
        if (binder == null) {
            this.binder = new Binder2();
        }

        membersById = new HashMap<>();
        teamsById = new HashMap<>();
        waitingUsersById = new HashMap<>();
        transactionsById = new HashMap<>();
    }

    /**
     * An empty id reports 404 "No binder id" and subscribes to nothing. Otherwise it changes the
     * object id of the existing binder in place and subscribes. Every later request from this
     * instance then targets the new board.
     */
    @Override
    public void fetchBinderInfo(@NonNull String binderId, final Callback<SyncState> callback) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(binderId)) {
            if (callback != null) {
                callback.onError(404, "No binder id");
            }
            return;
        }

        // If a board subscription id is already set, subscribe2 reuses it. The handler from the
        // first registration stays in place, so its callback, not this one, receives the
        // responses.
        binder.setObjectId(binderId);
        subscribe2(callback);
    }

    /**
     * Sends SUBMIT_SIGNED_SIGNATURE_ELEMENTS with the file id as item id. A null file only logs,
     * and the callback is not called.
     */
    @Override
    public void deleteItem(@NonNull BinderFile file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "submitSignatureFile: < file> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("SUBMIT_SIGNED_SIGNATURE_ELEMENTS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setItemId(file.getId());
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "submitSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // The cast requires file to be a SignatureFile; any other BinderFile throws
                    // ClassCastException here, after onCompleted has already run.
                    SignatureFile sigFile = (SignatureFile) file;
                    // The Envelope is posted only when isInProgress() is true when the response
                    // arrives, and always after the caller's onCompleted.
                    if (sigFile.isInProgress()) {
                        Envelope event = Envelope.createWithPayload(binder.getBoardId(), 511, file.getSequence());
                        org.greenrobot.eventbus.EventBus.getDefault().post(event);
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
     * A null UserBinder reports 404 "No binder object". Otherwise its board id becomes the object
     * id of this.binder, and the same subscription path as fetchBinderInfo follows.
     */
    @Override
    public void fetchBinderSummary(@NonNull UserBinder binder, final Callback<SyncState> callback) {

        if (binder == null) {
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }

        // The parameter shadows the field, so this.binder is the board being retargeted and binder
        // is only the source of the id.
        this.binder.setObjectId(binder.getBoardId());
        subscribe2(callback);
    }

    /**
     * Builds one BOARD_INVITE from lists the caller has already split. Unlike sendInviteRequest,
     * it sends is_meet and leaves out is_out_of_office_backup_user. Null or empty lists and an
     * empty message are left out of the request.
     */
    @Override
    public void createBinderWithOptions(List<String> emails, List<String> mids, List<String> guestMids, List<String> teamIds,
                                        List<Map<String, Object>> crossCompList, int role, String message,
                                        boolean emailOff, boolean inParallel, boolean isMeet, Callback<Void> callback) {
        Log.i(TAG, "sendInvite()");
        ApiRequest ar = new ApiRequest("BOARD_INVITE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        // Authentication is required on the request only when the client reports an account for
        // this board.
        if (client.hasAccount(binder.getBoardId())) {
            ar.setRequireAuth(true);
        }
        ar.put("access_type", role);
        if (emails != null && !emails.isEmpty()) {
            ar.put("emails", emails);
        }
        if (mids != null && !mids.isEmpty()) {
            ar.put("user_ids", mids);
        }
        if (guestMids != null && !guestMids.isEmpty()) {
            ar.put("unique_ids", guestMids);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            ar.put("team_ids", teamIds);
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(message)) {
            ar.put("message", message);
        }
        if (crossCompList != null && !crossCompList.isEmpty()) {
            ar.put("cross_org_unique_ids", crossCompList);
        }
        ar.putBoolean("email_off", emailOff);
        ar.putBoolean("invite_directly", inParallel);
        ar.putBoolean("is_meet", isMeet);
        Log.i(TAG, "sendInvite(), request={}", ar);
        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends the status code for every listed waiting user in one request. users must be non-null.
     * An empty list still sends a request, with an empty waiting_users array.
     */
    @Override
    public void setWaitingRoomUserStatus(List<RosterParticipant> users, ApprovalStatus status, final Callback<Void> callback) {
        List<String> userIds = new ArrayList<>(users.size());
        for (RosterParticipant user : users) {
            userIds.add(user.getId());
        }

        ApiRequest ar = new ApiRequest("UPDATE_WAITING_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("waiting_user_status", status.getCode());
        ar.put("waiting_users", userIds);
        Log.d(TAG, "setWaitingRoomUserStatus: req={}", ar);

        client.createBinder(ar, (response, requestId) -> handleWaitingRoomStatusResponse(callback, response, requestId));
    }

    /**
     * Sends CREATE_BOARD_SIGNATURE from an existing file, optionally copying annotations and
     * renaming. A successful response without data completes with null. A null file only logs,
     * with no callback.
     */
    @Override
    public void fetchSignatureFile(@NonNull BinderFile file, boolean copyNotes, @Nullable String name,
                                   final Callback<SignatureFile> callback) {

        if (file == null) {
            Log.w(TAG, "createSignatureFile: no original file!");
            return;
        }

        ApiRequest ar = new ApiRequest("CREATE_BOARD_SIGNATURE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("original_file", file.getId());
        ar.put("copy_annotations", copyNotes);
        if (!TextUtils.isEmpty(name)) {
            ar.put("new_file_name", name);
        }
        Log.i(TAG, "createSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    SignatureFile sigFile = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        // If the key is missing, the SignatureFile is still built, with whatever
                        // id getString returns.
                        String sigFileId = data.getString("signature_id");
                        sigFile = new SignatureFile();
                        sigFile.setId(sigFileId);
                        sigFile.setObjectId(binder.getBoardId());
                    }

                    if (callback != null) {
                        callback.onCompleted(sigFile);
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
     * Subscribes to the board's tags. The first response fills tagsById and completes callback,
     * and later pushes go to handleTagsUpdate and tagsListener.
     */
    @Override
    public void fetchFolders(final Callback<List<KeyValue>> callback) {
        if (binder == null) {
            Log.w(TAG, "subscribeTags: <mBinder> cannot be null!");
            return;
        }

        // Drops the previous tag subscription, so at most one tag handler is registered by this
        // instance.
        unsubscribeTags();

        tagsRequestId = UUID.randomUUID().toString();
        client.fetchBinder(tagsRequestId, new BinderResponseCallback() {
            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleTagsResponse(response, callback);
            }

            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleTagsUpdate(response);
            }
        });

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setSubscribe(true);
        ar.setRequestId(tagsRequestId);
        ar.setClientId(binder.getBoardId());
        ar.put("property", "tags");
        Log.d(TAG, "subscribeTags: req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * When the current user has neither special access nor owner delegate, it first fetches the
     * org capabilities. It then sends one request per invitee if has_board_owner_delegate is true,
     * or a single combined request if it is false. A failed fetch falls back to the combined
     * request, and users with either role always get the combined request.
     */
    @Override
    public void inviteMembers2(InviteesVO ivo, int role, String message, boolean emailOff,
                               boolean inParallel, boolean isOutOfOfficeBackupUser, final Callback<Void> callback) {

        if (isOwnerDelegateDisabled()) {
            fetchSettings(new Callback<Map<String, Object>>() {
                @Override
                public void onCompleted(Map<String, Object> data) {
                    Log.i(TAG, "fetchOwnerCap: completed");
                    // If the data is null or lacks the key, neither send method runs and callback
                    // is never called. The cast also assumes that fetchSettings stored a Boolean
                    // under this key.
                    if (data != null && data.containsKey("has_board_owner_delegate")) {
                        boolean delegateEnabled = (Boolean) data.get("has_board_owner_delegate");
                        Log.i(TAG, "fetchOwnerCap: value={}", delegateEnabled);
                        if (delegateEnabled) {
                            sendSeparatedInvites2(ivo, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
                        } else {
                            sendInvites2(ivo, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String msg) {
                    // The capability fetch failing does not fail the invite; the combined request
                    // is sent as if delegate were off.
                    Log.e(TAG, "fetchOwnerCap: errorCode={}, message={}", errorCode, msg);
                    sendInvites2(ivo, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
                }
            });
        } else {
            sendInvites2(ivo, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
        }
    }

    /**
     * Sends START_SIGNATURE for the file's id. A null file only logs, with no callback.
     */
    @Override
    public void archiveItem(@NonNull BinderFile file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "finalizeSignatureFile: < file> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("START_SIGNATURE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setItemId(file.getId());
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "finalizeSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends DECLINE_SIGNATURE_ELEMENTS with an optional reason. Unlike deleteItem, the Envelope is
     * posted after every success, whatever the file's state.
     */
    @Override
    public void moveItem(@NonNull BinderFile file, String reason, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "declineSignatureFile: < file> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("DECLINE_SIGNATURE_ELEMENTS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setItemId(file.getId());
        ar.setClientId(binder.getBoardId());
        if (!org.apache.commons.lang3.StringUtils.isEmpty(reason)) {
            ar.put("message", reason);
        }
        Log.i(TAG, "declineSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // The sequence is read from file when the response arrives, not when the
                    // request is built.
                    Envelope event = Envelope.createWithPayload(binder.getBoardId(), 510, file.getSequence());
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Remove current user from waiting room.
     */
    @Override
    public void removeMember2(String roomId, final Callback<Void> callback) {
        // The room id, not the current board's id, is the client id, so this works for any room.
        ApiRequest ar = new ApiRequest("DELETE_WAITING_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(roomId);
        Log.d(TAG, "leaveWaitingRoom: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Turns the read status of a feed into BinderRecord entries. Each record holds the board user
     * as entity, the timestamp as id, and is_exact_time as selected. A null feed reports 404 "no
     * feed object".
     */
    @Override
    public void fetchRecords(final BinderFeed feed, final Callback<List<BinderRecord>> callback) {
        if (feed == null) {
            Log.w(TAG, "fetchFeedStatus: no feed object");
            if (callback != null) {
                callback.onError(404, "no feed object");
            }
            return;
        }

        ApiRequest ar = new ApiRequest("FEED_GET_READ_STATUS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.setItemId(feed.getId());
        Log.i(TAG, "fetchFeedStatus: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    List<BinderRecord> records = new ArrayList<>();
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> readList = data.getList("members");
                        if (readList != null && readList.size() > 0) {
                            for (int i = 0; i < readList.size(); i++) {
                                BoardUser member = new BoardUser();
                                member.setId(readList.get(i).getString("boarduser_id"));
                                member.setObjectId(binder.getBoardId());
                                // Users that report isDeleted() are left out, so the result can be
                                // shorter than the members list.
                                if (member.isDeleted()) {
                                    continue;
                                }
                                BinderRecord userAndTimestamp = new BinderRecord();
                                userAndTimestamp.entity = member;
                                // Long.parseLong throws NumberFormatException for a null or
                                // non-numeric timestamp. That exception escapes the response
                                // callback, and neither onCompleted nor onError runs.
                                userAndTimestamp.id = Long.parseLong(readList.get(i).getString("timestamp"));
                                userAndTimestamp.selected = readList.get(i).getBoolean("is_exact_time");
                                records.add(userAndTimestamp);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(records);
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
     * One-shot teams fetch. It goes through handleTeamsResponse2, so it also replaces the
     * teamsById cache used by the fetchPendingBinders subscription.
     */
    @Override
    public void fetchMyBinders(final Callback<List<BoardUser>> callback) {
        if (binder == null) {
            Log.w(TAG, "retrieveTeams(), <mBinder> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("property", "teams");
        Log.i(TAG, "retrieveTeams(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleTeamsResponse2(response, callback);
            }
        });
    }

    /**
     * Sends BOARD_COPY_RESOURCE from this board to the board of the binder argument, optionally
     * into a folder and under a new name. A null resource or target only logs, with no callback.
     */
    @Override
    public void shareItem(ResourceEntity resource, UserBinder binder, BinderFolder folder, @NonNull String name,
                          final Callback<Void> callback) {
        if (resource == null || binder == null) {
            Log.w(TAG, "copyResource(), <resource> or <binder> cannot be null");
            return;
        }

        ApiRequest ar = new ApiRequest("BOARD_COPY_RESOURCE");
        ar.setRequestId(UUID.randomUUID().toString());
        // The binder parameter shadows the field, so this.binder is the source and binder is the
        // destination.
        ar.setClientId(this.binder.getBoardId());
        ar.put("resource_id", resource.getId());
        ar.put("to_board_id", binder.getBoardId());
        if (folder != null) {
            ar.put("to_folder_id", folder.getId());
        }
        if (!TextUtils.isEmpty(name)) {
            ar.put("new_file_name", name);
        }
        Log.i(TAG, "copyResource(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends EMAIL_RESOURCE_PUBLIC_URL to the given addresses. A null resource or a null or empty
     * email list only logs, and callback is not called.
     */
    @Override
    public void updateMembers(ResourceEntity resource, List<String> emails, String message,
                              final Callback<Void> callback) {
        if (resource == null) {
            Log.w(TAG, "emailPublicViewUrl(), no resource!");
            return;
        }

        if (emails == null || emails.isEmpty()) {
            Log.w(TAG, "emailPublicViewUrl(), <emails> cannot be empty!");
            return;
        }

        ApiRequest ar = new ApiRequest("EMAIL_RESOURCE_PUBLIC_URL");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("resource_id", resource.getId());
        ar.put("emails", emails);
        // The message is added only when StringUtils.isNotEmpty accepts it.
        if (org.apache.commons.lang3.StringUtils.isNotEmpty(message)) {
            ar.put("message", message);
        }
        Log.i(TAG, "emailPublicViewUrl(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Subscribes to the board's teams. The first response rebuilds teamsById and completes
     * callback, and later pushes go to handleTeamsUpdate2 and teamsListener.
     */
    @Override
    public void fetchPendingBinders(final Callback<List<BoardUser>> callback) {
        unsubscribeTeams();

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        teamsRequestId = UUID.randomUUID().toString();
        client.fetchBinder(teamsRequestId, new BinderResponseCallback() {
            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleTeamsResponse2(response, callback);
            }

            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleTeamsUpdate2(response);
            }
        });
        ar.setRequestId(teamsRequestId);
        ar.setClientId(binder.getBoardId());
        ar.setSubscribe(true);
        ar.put("property", "teams");
        Log.i(TAG, "subscribeTeams(), req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * Drops the board subscription first, then each list subscription. It then resets mState, so
     * the next BOARD_STATE_UPTODATE after a resubscribe reports onBinderLoadSuccess(true).
     * tagsListener, teamsListener and transactionsListener keep their values.
     */
    @Override
    public void cleanup() {
        unsubscribe2();

        unsubscribeMembers();
        unsubscribeTeams();
        unsubscribeTags();
        unsubscribeWaitingRoomUsers();
        unsubscribeTransactions();

        mState = null;
        listener = null;
        waitingRoomListener = null;
    }

    /**
     * Subscribes to the board's users. The same flag is captured for both the first response and
     * every later push, so users with access type 100 are filtered the same way throughout the
     * subscription.
     */
    @Override
    public void fetchBindersByFilter(final boolean excludeNonEditableUsers, Callback<List<BoardUser>> callback) {
        unsubscribeMembers();

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        membersRequestId = UUID.randomUUID().toString();
        client.fetchBinder(membersRequestId, new BinderResponseCallback() {
            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleMembersUpdate2(response, excludeNonEditableUsers);
            }

            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleMembersResponse2(response, callback, excludeNonEditableUsers);
            }
        });
        ar.setRequestId(membersRequestId);
        ar.setClientId(binder.getBoardId());
        ar.setSubscribe(true);
        ar.put("property", "users");
        Log.i(TAG, "subscribeMembers(), req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * Sends REORDER_SIGNATURE_SIGNEE with the signee ids in list order, which carries the new
     * order. A null or empty list, or a null file, only logs, with no callback.
     */
    public void reorderSignees(@NonNull List<SignatureRequest> signees, @NonNull BinderFile file, final Callback<Void> callback) {
        if (signees == null || signees.isEmpty()) {
            Log.w(TAG, "reorderSignees: <signees> cannot be empty!");
            return;
        }

        if (file == null) {
            Log.w(TAG, "reorderSignees: < file> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("REORDER_SIGNATURE_SIGNEE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setItemId(file.getId());
        ar.setClientId(binder.getBoardId());
        List<String> signeeIds = new ArrayList<>();
        for (SignatureRequest signee : signees) {
            signeeIds.add(signee.getId());
        }
        ar.put("signees", signeeIds);
        Log.i(TAG, "reorderSignees: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends BOARD_EXPEL_USER for a single user. member must be non-null, since its id is read with
     * no check.
     */
    @Override
    public void updateEntity(BoardUser member, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("BOARD_EXPEL_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("user_id", member.getId());
        Log.i(TAG, "removeMember(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends PURE_FLOW_REQUEST_DELETE for the to-do, and on success posts an Envelope with the
     * to-do's sequence. A null to-do reports 404 "no to-do object".
     */
    @Override
    public void updateSettings(FeedItem todo, final Callback<Void> callback) {
        if (todo == null) {
            Log.w(TAG, "deleteTodo: cannot delete null to-do!");
            if (callback != null) {
                callback.onError(404, "no to-do object");
            }
            return;
        }

        ApiRequest ar = new ApiRequest("PURE_FLOW_REQUEST_DELETE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.put("item_id", todo.getId());
        ar.setClientId(binder.getBoardId());
        // The sequence is captured before the request is sent, and that captured value is the one
        // posted on success.
        final long sequence = todo.getSequence();
        Log.i(TAG, "deleteTodo(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    Envelope event = Envelope.createWithPayload(binder.getBoardId(), 512, sequence);
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_INVITE for existing users with access type fixed at 200 rather than taken from a
     * parameter. Unlike the other invite paths, it can turn off SMS as well as email.
     */
    @Override
    public void applyPermissions(@NonNull List<String> rosterIds, boolean emailOff, boolean smsOff,
                                 boolean inParallel, @Nullable final Callback<Void> callback) {

        ApiRequest ar = new ApiRequest("BOARD_INVITE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        if (client.hasAccount(binder.getBoardId())) {
            ar.setRequireAuth(true);
        }
        ar.put("access_type", 200);
        ar.put("user_ids", rosterIds);
        ar.putBoolean("email_off", emailOff);
        ar.putBoolean("sms_off", smsOff);
        ar.putBoolean("invite_directly", inParallel);
        Log.d(TAG, "inviteMembers(), req={}", ar);

        client.createBinder(ar, (response, requestId) -> handleInviteResponse(callback, response, requestId));
    }

    /**
     * Sends CREATE_WAITING_USER into roomId. Name and email are each optional, and an empty value
     * leaves its field out.
     */
    @Override
    public void updateMemberRole(String roomId, String name, String email, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("CREATE_WAITING_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(roomId);
        if (!TextUtils.isEmpty(name)) {
            ar.put("name", name);
        }
        if (!TextUtils.isEmpty(email)) {
            ar.put("email", email);
        }
        Log.d(TAG, "createWaitingRoomUser() req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Like getCachedBinders, it returns a list that only the createBinder callback fills. It reads
     * the tags property once and does not touch tagsById.
     */
    @NonNull
    public List<KeyValue> retrieveTags() {
        final ArrayList<KeyValue> tags = new ArrayList<>();
        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("property", "tags");
        Log.d(TAG, "retrieveTags, req={}", ar);

        client.createBinder(ar, (response, requestId) -> addTagsFromResponse(tags, response, requestId));

        return tags;
    }

    /**
     * Sends BOARD_SET_OWNER for the member. A null member throws IllegalArgumentException before
     * any request is built.
     */
    @Override
    public void addEntity(@NonNull BoardUser member, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        ApiRequest ar = new ApiRequest("BOARD_SET_OWNER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("boarduser_id", member.getId());
        Log.i(TAG, "setMemberAsOwner(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * One-shot fetch, but handleTransactionsResponse adds the result into transactionsById and
     * completes with every cached transaction. This includes any ids left there by an earlier
     * subscription.
     */
    public void retrieveTransactions2(final Callback<List<BinderTransaction>> callback) {
        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("property", "transactions");
        Log.i(TAG, "retrieveTransactions(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleTransactionsResponse(response, callback);
            }
        });
    }

    /**
     * Reads the org group capabilities for the board's organization into a map. Owner delegate,
     * branding and logo flags go in as Booleans, the owner, editor and viewer privilege masks as
     * BoardPrivileges, and the tags as a String-to-String map.
     */
    @Override
    public void fetchSettings(final Callback<Map<String, Object>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchOwnerCap: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }

        String groupId = null;
        // With an owner id set, the owner's org is used directly. Otherwise the org ids of all
        // users are gathered, with null counted as an empty string, and an org id is picked only
        // if one is found.
        BoardUser owner = binder.getOwner();
        if (owner == null || TextUtils.isEmpty(owner.getId())) {
            List<String> orgIds = new ArrayList<>();
            List<BoardUser> members = binder.getUsers(true);
            if (members != null) {
                for (BoardUser member : members) {
                    String orgId = member.getOrgId();
                    if (orgId == null) {
                        orgId = "";
                    }
                    if (!orgIds.contains(orgId)) {
                        orgIds.add(orgId);
                    }
                }
            }
            // Can only fetch the cap info when only one org joined.
            if (orgIds.size() == 1) {
                groupId = orgIds.get(0);
            }
        } else {
            groupId = owner.getOrgId();
        }

        Log.i(TAG, "fetchOwnerCap: orgId={}", groupId);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(groupId)) {
            final Map<String, Object> data = new HashMap<>();
            final String rid = UUID.randomUUID().toString();
            final ApiRequest ar = new ApiRequest("GET_ORG_GROUP_CAP");
            ar.setRequestId(rid);
            // The capability request is addressed to the signed-in user's id, not the board.
            ar.setClientId(client.getUserId());
            ar.put("group_id", groupId);
            Log.i(TAG, "fetchOrgCap: req={}", ar);
            client.createBinder(ar, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    Log.i(TAG, "onResponse: response={}", response);
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        ResponseData groupData = response.getData();
                        if (groupData != null) {
                            ResponseData capData = groupData.getObject("group_cap");
                            if (capData != null) {
                                boolean hasBranding = capData.getBoolean("has_branding");
                                data.put("has_branding", hasBranding);

                                boolean hasOwnerDelegate = capData.getBoolean("has_board_owner_delegate");
                                data.put("has_board_owner_delegate", hasOwnerDelegate);

                                boolean hasDelegateOption = capData.getBoolean("is_board_delegate_option_enabled");
                                data.put("is_board_delegate_option_enabled", hasDelegateOption);

                                boolean useWhiteLabel = capData.getBoolean("hide_belrazo_logo");
                                data.put("hide_belrazo_logo", useWhiteLabel);

                                boolean hasSIP = capData.getBoolean("has_sip");
                                data.put("has_sip", hasSIP);

                                // Each privilege field is read as a long and wrapped unchanged in
                                // a BoardPrivileges.
                                long ownerCaps = capData.getLong("board_owner_privileges");
                                BoardPrivileges ownerPrivilege = new BoardPrivileges(ownerCaps);
                                data.put("board_owner_privileges", ownerPrivilege);

                                long editorCaps = capData.getLong("board_editor_privileges");
                                BoardPrivileges editorPrivilege = new BoardPrivileges(editorCaps);
                                data.put("board_editor_privileges", editorPrivilege);

                                long viewerCaps = capData.getLong("board_viewer_privileges");
                                BoardPrivileges viewerPrivilege = new BoardPrivileges(viewerCaps);
                                data.put("board_viewer_privileges", viewerPrivilege);

                                // The tags come as a JSON object string.
                                String tags = capData.getString("tags");
                                if (!org.apache.commons.lang3.StringUtils.isEmpty(tags)) {
                                    // Example: the string {"k":"v"} becomes a map of k to v. A
                                    // string that cannot be parsed has its stack trace printed,
                                    // the tags entry is left out, and the keys already stored are
                                    // still returned.
                                    try {
                                        Map<String, String> properties = new HashMap<>();
                                        JSONObject jsonTags = new JSONObject(tags);
                                        Iterator<String> keys = jsonTags.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            properties.put(key, jsonTags.optString(key));
                                        }
                                        // An empty JSON object adds no tags entry, so callers
                                        // should test for the key rather than for an empty map.
                                        if (!properties.isEmpty()) {
                                            data.put("tags", properties);
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                        }

                        if (callback != null) {
                            callback.onCompleted(data);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            Log.w(TAG, "fetchOwnerCap: no binder owner");
            if (callback != null) {
                callback.onError(404, "No binder owner");
            }
        }
    }

    /**
     * Asks for the flow linked to an item. It completes with a FeedItem when a non-empty flow_id
     * comes back, and with null otherwise. A null entity reports 404 "no item object".
     */
    @Override
    public void fetchTagInfo(@NonNull EntityBase entity, Callback<FeedItem> callback) {
        Log.i(TAG, "fetchFlow: entity={}", entity);
        if (entity == null) {
            Log.w(TAG, "fetchFlow: no entity!");
            if (callback != null) {
                callback.onError(404, "no item object");
            }
            return;
        }

        ApiRequest ar = new ApiRequest("GET_FLOW_FROM_ITEMOBJECT");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("item_id", entity.getId());
        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "fetchFlow: response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    FeedItem todo = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String flowId = data.getString("flow_id");
                        if (!org.apache.commons.lang3.StringUtils.isEmpty(flowId)) {
                            todo = new FeedItem();
                            todo.setId(flowId);
                            todo.setObjectId(binder.getBoardId());
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(todo);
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
     * Sends INCREASE_CONTENT_LIBRARY_USED_COUNT addressed to libraryId rather than the board. The
     * call goes through LoggerProvider.getInstance() directly instead of the client field.
     */
    @Override
    public void addPageAt(final String libraryId, final String type, final long sequence,
                          final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("INCREASE_CONTENT_LIBRARY_USED_COUNT");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(libraryId);
        ar.put("type", type);
        ar.put("sequence", sequence);
        Log.i(TAG, "inCreaseUseCount: req={}", ar);

        LoggerProvider.getInstance().createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "inCreaseUseCount: response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends UPDATE_BOARD with a name field. A null key becomes an empty string, so the request
     * always carries a name.
     */
    @Override
    public void deleteTag(String key, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("UPDATE_BOARD");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("name", key == null ? "" : key);
        Log.i(TAG, "renameBinder(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends BOARD_GET_BOTS and completes with one Bot per list item, each built from name and url.
     * A response with no data or no bots list completes with an empty list. A null binder reports
     * 404.
     */
    @Override
    public void fetchMembers(final Callback<List<Bot>> callback) {
        if (binder == null) {
            Log.w(TAG, "fetchBots: no binder object");
            if (callback != null) {
                callback.onError(404, "No binder object");
            }
            return;
        }

        ApiRequest ar = new ApiRequest("BOARD_GET_BOTS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "fetchBots: req={}", ar);
        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.i(TAG, "onResponse: response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    List<Bot> bots = new ArrayList<>();
                    ResponseData data = response.getData();
                    if (data != null) {
                        List<ResponseData> list = data.getList("bots");
                        if (list != null) {
                            for (ResponseData item : list) {
                                Bot bot = new Bot();
                                String name = item.getString("name");
                                bot.setName(name);
                                String avatarUrl = item.getString("url");
                                bot.setUrl(avatarUrl);
                                bots.add(bot);
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(bots);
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
     * One-shot users fetch through handleMembersResponse2, so its result also replaces
     * membersById. When the flag is true, users with access type 100 are left out of both the
     * cache and the result.
     */
    @Override
    public void fetchEntities(final boolean excludeSelfBoardUser, final Callback<List<BoardUser>> callback) {
        if (binder == null) {
            Log.w(TAG, "retrieveMembers(), <mBinder> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("property", "users");
        Log.i(TAG, "retrieveMembers(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleMembersResponse2(response, callback, excludeSelfBoardUser);
            }
        });
    }

    @Override
    public void fetchEntity(final String type, final long sequence, Callback<EntityBase> callback) {
        ApiRequest ar = new ApiRequest("QUERY_OBJECT_BY_SEQUENCE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("type", type);
        ar.put("sequence", sequence);
        // The board id is sent both as client id and as client_uuid.
        ar.put("client_uuid", binder.getBoardId());
        Log.i(TAG, "fetchEntityBySequence: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    EntityBase entity = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String itemId = data.getString("item_id");
                        if (!TextUtils.isEmpty(itemId)) {
                            if ("feed".equals(type)) {
                                entity = new BinderFeed();
                            } else if ("page".equals(type)) {
                                entity = new PageEntity();
                            } else if ("todo".equals(type)) {
                                String todoType = client.getBoardId(binder.getBoardId(), itemId, "todo_type");
                                entity = TodoItemFactory.createTodoItem(todoType);
                            } else if ("flow".equals(type)) {
                                entity = new FeedItem();
                            } else if ("file".equals(type)) {
                                entity = new BinderFile();
                            } else if ("signature".equals(type)) {
                                entity = new SignatureFile();
                            } else if ("transaction".equals(type)) {
                                entity = new BinderTransaction();
                            }
                            if (entity != null) {
                                entity.setId(itemId);
                                entity.setObjectId(binder.getBoardId());
                            }
                        }
                    }
                    if (callback != null) {
                        callback.onCompleted(entity);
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
     * Sends BOARD_CREATE_TAG with one key and value object per map entry. Entries with an empty
     * key or value are skipped, so {a=1, b=""} sends [{key:a, value:1}]. With nothing left, or a
     * null map, no tags field is added, but the request is still sent.
     */
    @Override
    public void updateProperties(Map<String, String> tags, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("BOARD_CREATE_TAG");
        ar.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> tagList = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(key) && org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
                        JSONObject tag = new JSONObject();
                        tag.put("key", key);
                        tag.put("value", value);
                        tagList.add(tag);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (!tagList.isEmpty()) {
                ar.put("tags", tagList);
            }
        }
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "createTags(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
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
     * Sends BOARD_EXPEL_USER for several users and teams at once. Null or empty lists are left
     * out; if both are empty, the request goes out with neither field.
     */
    @Override
    public void moveEntities(List<String> mids, List<String> teamIds, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("BOARD_EXPEL_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        if (mids != null && !mids.isEmpty()) {
            ar.put("user_ids", mids);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            ar.put("team_ids", teamIds);
        }
        Log.i(TAG, "removeMember(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Builds the tag list the same way as updateProperties, with the same skipping and exception
     * handling, but sends BOARD_CREATE_OR_UPDATE_TAG.
     */
    @Override
    public void updateMetadata(Map<String, String> tags, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("BOARD_CREATE_OR_UPDATE_TAG");
        ar.setRequestId(UUID.randomUUID().toString());
        if (tags != null) {
            List<JSONObject> tagList = new ArrayList<>();
            Set<Map.Entry<String, String>> entries = tags.entrySet();
            try {
                for (Map.Entry<String, String> entry : entries) {
                    if (entry == null) {
                        continue;
                    }
                    String key = entry.getKey();
                    String value = entry.getValue();
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(key) && org.apache.commons.lang3.StringUtils.isNotEmpty(value)) {
                        JSONObject tag = new JSONObject();
                        tag.put("key", key);
                        tag.put("value", value);
                        tagList.add(tag);
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            if (!tagList.isEmpty()) {
                ar.put("tags", tagList);
            }
        }
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "createUniqueTags(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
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
     * Sends DUPLICATE_BOARD under the signed-in user, with the new name and this board's id. It
     * completes with a UserBinder for the returned id, or with null if the response has no data.
     * An empty name only logs, with no callback.
     */
    @Override
    public void fetchUserBinder(@NonNull final String newName,
                                final Callback<UserBinder> callback) {
        if (binder == null) {
            Log.w(TAG, "duplicateBinder(), no binder object!");
            return;
        }

        if (org.apache.commons.lang3.StringUtils.isEmpty(newName)) {
            Log.w(TAG, "duplicateBinder(), <newName> cannot be empty!");
            return;
        }

        ApiRequest ar = new ApiRequest("DUPLICATE_BOARD");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(client.getUserId());
        ar.put("name", newName);
        ar.put("id", binder.getBoardId());
        Log.i(TAG, "duplicateBinder(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    UserBinder duplicatedBinder = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String id = data.getString("id");
                        duplicatedBinder = new UserBinder();
                        duplicatedBinder.setId(id);
                        duplicatedBinder.setObjectId(client.getUserId());
                    }

                    if (callback != null) {
                        callback.onCompleted(duplicatedBinder);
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
     * Sends DELETE_BOARD_SIGNATURE, and on success posts an Envelope with the file's sequence as
     * read before sending. A null file only logs, with no callback.
     */
    @Override
    public void deleteRecord(@NonNull BinderFile file, final Callback<Void> callback) {
        if (file == null) {
            Log.w(TAG, "deleteSignatureFile: < file> cannot be null!");
            return;
        }

        ApiRequest ar = new ApiRequest("DELETE_BOARD_SIGNATURE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("signature_id", file.getId());
        final long sequence = file.getSequence();
        Log.i(TAG, "deleteSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    Envelope event = Envelope.createWithPayload(binder.getBoardId(), 509, sequence);
                    org.greenrobot.eventbus.EventBus.getDefault().post(event);
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Marks the feed as unread.
     *
     * @param feed the feed to mark.
     */
    @Override
    public void setFeedUnread(BinderFeed feed, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("SET_FEED_UNREAD");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setAction("SET_FEED_UNREAD");
        // feed must be non-null. The request carries the feed sequence, not the feed id.
        ar.put("feed_sequence", feed.getFeedSequence());
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "setFeedUnread(), req={}", ar);

        client.createBinder(ar, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Reads the same resource id list as getRecordById straight from the client and returns one
     * entity per id, keeping list order. A null list gives an empty result.
     */
    @Override
    @NonNull
    public List<ResourceEntity> getRecords() {
        List<ResourceEntity> records = new ArrayList<>();
        List<String> resources = client.getBinderIds(binder.getBoardId(), "", "meet_record_all_resources");
        if (resources != null) {
            for (String resource : resources) {
                // Resource ids for which StringUtils.isEmpty is true are skipped, as in getRecordById.
                if (org.apache.commons.lang3.StringUtils.isEmpty(resource)) {
                    continue;
                }
                ResourceEntity entity = new ResourceEntity();
                entity.setId(resource);
                entity.setObjectId(binder.getBoardId());
                records.add(entity);
            }
        }
        return records;
    }

    /**
     * Sends BOARD_UPDATE_USER with the member id as item id and the new access type. A null member
     * throws IllegalArgumentException.
     */
    @Override
    public void setEntityPosition(BoardUser member, int role, final Callback<Void> callback) {
        if (member == null) {
            throw new IllegalArgumentException("<member> must not be null!");
        }

        ApiRequest ar = new ApiRequest("BOARD_UPDATE_USER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setItemId(member.getId());
        ar.setClientId(binder.getBoardId());
        ar.put("access_type", role);
        Log.i(TAG, "changeMemberRole(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends DISMISS_MEET under the signed-in user's id with this board's id and the given time,
     * and logs both the request and the response.
     */
    public void updateDismissedTime2(long time, @Nullable final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("DISMISS_MEET");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(client.getUserId());
        ar.put("board_id", binder.getBoardId());
        ar.put("dismissed_time", time);
        Log.d(TAG, "updateDismissedTime(), request={}", ar);

        client.createBinder(ar, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "updateDismissedTime(), response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Subscribes to the board's transactions. The first response adds to transactionsById and
     * completes callback, and later pushes go to handleTransactionsUpdate and
     * transactionsListener.
     */
    @Override
    public void fetchTransactions(final Callback<List<BinderTransaction>> callback) {
        unsubscribeTransactions();

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        transactionsRequestId = UUID.randomUUID().toString();
        client.fetchBinder(transactionsRequestId, new BinderResponseCallback() {
            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleTransactionsResponse(response, callback);
            }

            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleTransactionsUpdate(response);
            }
        });
        ar.setRequestId(transactionsRequestId);
        ar.setClientId(binder.getBoardId());
        ar.setSubscribe(true);
        ar.put("property", "transactions");
        Log.i(TAG, "subscribeTransactions(), req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * Sends UPDATE_BOARD_SIGNATURE. file must be non-null, since its id is read with no check.
     * Name and order number are left out when empty, and sign_by_order is always sent from the
     * boolean sequence argument.
     */
    public void updateSignatureFile(@NonNull BinderFile file, String name, String orderNumber,
                                    boolean sequence, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("UPDATE_BOARD_SIGNATURE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.setItemId(file.getId());
        if (!org.apache.commons.lang3.StringUtils.isEmpty(name)) {
            ar.put("name", name);
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(orderNumber)) {
            ar.put("order_number", orderNumber);
        }
        ar.put("sign_by_order", sequence);
        Log.i(TAG, "updateSignatureFile: req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Same subscription as fetchPages, but for the current board's own waiting users. Each
     * participant is built with the board id, which is read when each response arrives.
     */
    @Override
    public void fetchAllPages(final Callback<List<RosterParticipant>> calback) {
        unsubscribeWaitingRoomUsers();

        ApiRequest ar = new ApiRequest("RETRIEVE_LIST");
        waitingUsersRequestId = UUID.randomUUID().toString();
        client.fetchBinder(waitingUsersRequestId, new BinderResponseCallback() {
            @Override
            public void onSubscribed(ApiResponse response, String requestId) {
                handleWaitingUsersResponse2(binder.getBoardId(), response, calback);
            }

            @Override
            public void onUpdated(ApiResponse response, String requestId) {
                handleWaitingUsersUpdate2(binder.getBoardId(), response);
            }
        });
        ar.setRequestId(waitingUsersRequestId);
        ar.setClientId(binder.getBoardId());
        ar.setSubscribe(true);
        ar.put("property", "waiting_users");
        Log.i(TAG, "subscribeRoomUsers(), req={}", ar);

        client.setTransferListener(ar);
    }

    /**
     * Reassigns the actions of one user to another.
     *
     * @param fromUser the user whose actions are reassigned.
     * @param toUser   the user who receives them.
     */
    @Override
    public void updateBinderName(@NonNull String fromUser, @NonNull String toUser,
                                 @Nullable final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("TRANSFER_ACTIONS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        ar.put("from_user", fromUser);
        ar.put("to_user", toUser);
        Log.d(TAG, "reassignActions(), req={}", ar);

        // The handler runs even with a null callback and always logs the response before
        // returning.
        client.createBinder(ar, (response, requestId) -> handleReassignResponse(callback, response, requestId));
    }

    /**
     * Sends DELETE_BOARD naming this board in object_id. No client id is set on this request, and
     * failures are logged only when a callback is given.
     */
    @Override
    public void fetchUnread(final Callback<Void> callback) {
        String reqId = UUID.randomUUID().toString();
        ApiRequest ar = new ApiRequest("DELETE_BOARD");
        ar.setRequestId(reqId);
        ar.put("object_id", binder.getBoardId());
        Log.i(TAG, "deleteBinder(), request={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        Log.e(TAG, "Error when delete binder: {}", response.getErrorMessage());
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            }
        });
    }

    /**
     * Sends BOARD_SEND_TYPING_INDICATION for this board with no other fields.
     */
    @Override
    public void fetchPending(final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("BOARD_SEND_TYPING_INDICATION");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        Log.i(TAG, "sendTypingIndication(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Returns the Binder2's user board, or null when binder is null.
     */
    @Override
    public UserBinder getOwner() {
        return binder == null ? null : binder.getUserBoard();
    }

    /**
     * Sends UPLOAD_BOARD_COVER with the given path and an optional name. As with invites,
     * authentication is required when the client reports an account for this board.
     */
    @Override
    public void updateTitle(final String path, final String name, final Callback<Void> callback) {
        ApiRequest ar = new ApiRequest("UPLOAD_BOARD_COVER");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        if (client.hasAccount(binder.getBoardId())) {
            ar.setRequireAuth(true);
        }
        ar.put("cover_path", path);
        if (!org.apache.commons.lang3.StringUtils.isEmpty(name)) {
            ar.put("cover_name", name);
        }
        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Asks for the RSVP status of the given user ids and completes with a map from user id to
     * status. A null UserBinder leaves userboard_id out. callback must be non-null, since it is
     * used with no check.
     */
    @Override
    public void fetchPermissions(@Nullable UserBinder binder,
                                 @NonNull List<String> fetchedUsers, boolean excluded,
                                 @NonNull final Callback<Map<String, Integer>> callback) {

        ApiRequest ar = new ApiRequest("QUERY_RSVP_STATUS");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(this.binder.getBoardId());
        ar.put("ignore_dismiss", excluded);
        ar.put("user_ids", fetchedUsers);
        if (binder != null) {
            ar.put("userboard_id", binder.getId());
        }
        Log.d(TAG, "retrieveMembersRSVPStatus(), req={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "retrieveMembersRSVPStatus(), resp={}", response);

                if (!response.isSuccess()) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                    return;
                }

                ResponseData data = response.getData();
                if (data == null) {
                    // A successful response with no data, or with no rsvps list, completes with an
                    // immutable empty map rather than null.
                    callback.onCompleted(Collections.emptyMap());
                    return;
                }

                List<ResponseData> rsvpList = data.getList("rsvps");
                if (rsvpList == null) {
                    callback.onCompleted(Collections.emptyMap());
                    return;
                }

                // If a user id appears twice, the later status replaces the earlier one. For
                // example, [(a,1), (a,2)] gives {a=2}.
                Map<String, Integer> status = new ArrayMap<>(rsvpList.size());
                for (ResponseData item : rsvpList) {
                    String userId = item.getString("user_id");
                    int rsvpStatus = item.getInt("rsvp_status");
                    status.put(userId, rsvpStatus);
                }
                callback.onCompleted(status);
            }
        });
    }

    /**
     * Only a successful response adds users; a failure leaves the list unchanged and is not
     * reported.
     */
    private void addMembersFromResponse(List<BoardUser> members, ApiResponse response, String requestId) {
        if (response.isSuccess()) {
            members.addAll(parseMembers(response, binder.getBoardId()));
        }
    }

    /**
     * Like addMembersFromResponse, but for tags. The response is logged whether or not it
     * succeeded.
     */
    private void addTagsFromResponse(ArrayList<KeyValue> list, ApiResponse response, String requestId) {
        Log.d(TAG, "retrieveTags, resp={}", response);

        if (response.isSuccess()) {
            list.addAll(parseTags(response, binder.getBoardId()));
        }
    }

    /**
     * Maps each named event in a successful board push to a listener call. Every mapped event
     * calls the listener only when one is set, and unknown names are ignored. Signature,
     * transaction and workflow content updates call onProgress with 1, 2 and 3 respectively.
     */
    private void handleEvents3(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleEvents(), no response content!");
            return;
        }

        ResponseData data = response.getData();
        if (data == null || !data.containsKey("event")) {
            return;
        }

        List<ResponseData> events = data.getList("event");
        if (events != null) {
            for (ResponseData event : events) {
                String type = event.getString("name");
                if ("BOARD_THUMBNAIL_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onRefreshed();
                    }
                } else if ("BOARD_NAME_UPDATED".equals(type)
                        || "BOARD_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else if ("BOARD_USER_IS_TYPING".equals(type)) {
                    if (listener != null) {
                        String uid = event.getString("boarduser_id");
                        long ts = event.getLong("timestamp");
                        // Reuses or adds the cached BoardUser, so the typing callback gets the
                        // same instance as the member lists.
                        BoardUser member = membersById.get(uid);
                        if (member == null) {
                            member = new BoardUser();
                            member.setId(uid);
                            member.setObjectId(binder.getBoardId());
                            membersById.put(uid, member);
                        }
                        listener.onEntityChanged(member, ts);
                    }
                } else if ("BOARD_DELETED".equals(type)) {
                    if (listener != null) {
                        listener.onDisconnected();
                    }
                } else if ("BOARD_USER_ENTER_BOARD".equals(type)) {
                    if (listener != null) {
                        String uid = event.getString("boarduser_id");
                        BoardUser member = membersById.get(uid);
                        if (member == null) {
                            member = new BoardUser();
                            member.setId(uid);
                            member.setObjectId(binder.getBoardId());
                            membersById.put(uid, member);
                        }

                        // The enter time from the event becomes the record's id.
                        BinderRecord record = new BinderRecord();
                        record.entity = member;
                        record.id = event.getLong("timestamp");
                        listener.onRecordChanged(record);
                    }
                } else if ("BOARD_ROUTING_STATUS_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onCleared();
                    }
                } else if ("MEET_RSVP_STATUS_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onSyncStarted();
                    }
                } else if ("BOARD_SIGNATURE_CONTENT_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onProgress(1);
                    }
                } else if ("BOARD_TRANSACTION_CONTENT_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onProgress(2);
                    }
                } else if ("BOARD_WORKFLOW_STEP_CONTENT_UPDATED".equals(type)) {
                    if (listener != null) {
                        listener.onProgress(3);
                    }
                }
            }
        }
    }

    /**
     * Builds one BoardUser per entry, keyed to binderId. A response with no data, or with no users
     * list, gives an immutable empty list.
     */
    private static Collection<BoardUser> parseMembers(@NonNull ApiResponse response, @NonNull String binderId) {
        ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }

        List<ResponseData> users = data.getList("users");
        if (users == null) {
            return Collections.emptyList();
        }

        Collection<BoardUser> members = new ArrayList<>(users.size());
        for (ResponseData item : users) {
            String id = item.getString("id");
            members.add(new BoardUser(binderId, id));
        }
        return members;
    }

    /**
     * Builds one KeyValue per entry. A response with no data, or with no tags list, gives an
     * immutable empty list.
     */
    private static Collection<KeyValue> parseTags(@NonNull ApiResponse response, @NonNull String binderId) {
        ResponseData data = response.getData();
        if (data == null) {
            return Collections.emptyList();
        }
        List<ResponseData> tags = data.getList("tags");
        if (tags == null) {
            return Collections.emptyList();
        }

        Collection<KeyValue> list = new ArrayList<>(tags.size());
        for (ResponseData item : tags) {
            KeyValue tag = new KeyValue();
            tag.setId(item.getString("id"));
            tag.setObjectId(binderId);
            list.add(tag);
        }
        return list;
    }

    /**
     * True when the current board user has neither special access nor owner delegate.
     */
    private boolean isOwnerDelegateDisabled() {
        boolean isSpecialAccess = false;
        boolean isOwnerDelegate = false;
        if (binder != null) {
            BoardUser user = binder.getSelfBoardUser();
            if (user != null && user.isSpecialAccess()) {
                isSpecialAccess = true;
            }
            if (user != null && user.isOwnerDelegate()) {
                isOwnerDelegate = true;
            }
        }
        // A null binder or a null self user counts as having neither role, so the result is true.
        return isSpecialAccess || isOwnerDelegate ? false : true;
    }

    /**
     * Sends all invitees in one BOARD_INVITE, reading each list from the InviteesVO.
     */
    private void sendInvites2(InviteesVO ivo, int role, String message, boolean emailOff,
                              boolean inParallel, boolean isOutOfOfficeBackupUser, final Callback<Void> callback) {

        Log.i(TAG, "sendInvites()");
        ApiRequest ar = new ApiRequest("BOARD_INVITE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        if (client.hasAccount(binder.getBoardId())) {
            ar.setRequireAuth(true);
        }
        // Optional lists are added only when non-empty, and the message only when StringUtils.isEmpty is
        // false for it.
        ar.put("access_type", role);

        List<String> emails = ivo.getEmails();
        if (emails != null && !emails.isEmpty()) {
            ar.put("emails", emails);
        }
        List<String> mids = ivo.getUserIds();
        if (mids != null && !mids.isEmpty()) {
            ar.put("user_ids", mids);
        }
        List<String> guestMids = ivo.getUniqueIds();
        if (guestMids != null && !guestMids.isEmpty()) {
            ar.put("unique_ids", guestMids);
        }
        List<String> groupIds = ivo.getTeamIds();
        if (groupIds != null && !groupIds.isEmpty()) {
            ar.put("team_ids", groupIds);
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(message)) {
            ar.put("message", message);
        }
        ar.put("is_out_of_office_backup_user", isOutOfOfficeBackupUser);

        // One entry per org, holding all unique ids of that org.
        Map<String, List<String>> org_uniqueIds_map = ivo.getOrgUniqueIds();
        if (org_uniqueIds_map != null && !org_uniqueIds_map.isEmpty()) {
            List<Map<String, Object>> result_org_uniqueIds_map = new ArrayList<>();
            // Example: {o1=[u1, u2]} becomes [{org_id=o1, unique_ids=[u1, u2]}].
            for (String key : org_uniqueIds_map.keySet()) {
                Map<String, Object> map = new HashMap<>();
                map.put("org_id", key);
                map.put("unique_ids", org_uniqueIds_map.get(key));
                result_org_uniqueIds_map.add(map);
            }
            ar.put("cross_org_unique_ids", result_org_uniqueIds_map);
        }

        ar.putBoolean("email_off", emailOff);
        ar.putBoolean("invite_directly", inParallel);
        Log.i(TAG, "sendInvites(), request={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * Sends a separate invite request for each invitee.
     */
    private void sendSeparatedInvites2(InviteesVO ivo, int role, String message, boolean emailOff,
                                       boolean inParallel, boolean isOutOfOfficeBackupUser, final Callback<Void> callback) {
        // The shared callback is passed to every request, so it can be called once per invitee.
        // For example, two emails and one team send three requests, and the callback might get two
        // onCompleted calls and one onError. If no list has entries, nothing is sent and the
        // callback is never called.
        Log.i(TAG, "sendSeparatedInvites()");
        // For each email address.
        List<String> emails = ivo.getEmails();
        if (emails != null && !emails.isEmpty()) {
            for (String email : emails) {
                sendInviteRequest(Arrays.asList(email), null, null, null, null, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
            }
        }

        // For each user id.
        List<String> mids = ivo.getUserIds();
        if (mids != null && !mids.isEmpty()) {
            for (String mid : mids) {
                sendInviteRequest(null, Arrays.asList(mid), null, null, null, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
            }
        }

        // For each unique id.
        List<String> guestMids = ivo.getUniqueIds();
        if (guestMids != null && !guestMids.isEmpty()) {
            for (String guestMid : guestMids) {
                sendInviteRequest(null, null, Arrays.asList(guestMid), null, null, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
            }
        }

        // For each team id.
        List<String> groupIds = ivo.getTeamIds();
        if (groupIds != null && !groupIds.isEmpty()) {
            for (String groupId : groupIds) {
                sendInviteRequest(null, null, null, Arrays.asList(groupId), null, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
            }
        }

        // For each cross-org unique id.
        Map<String, List<String>> orgMap = ivo.getOrgUniqueIds();
        if (orgMap != null && !orgMap.isEmpty()) {
            Set<String> keys = orgMap.keySet();
            for (String key : keys) {
                List<String> uniqueIds = orgMap.get(key);
                if (uniqueIds == null || uniqueIds.isEmpty()) {
                    continue;
                }
                // Each cross-org id gets its own one-entry list. For example, {o1=[u1, u2]} sends
                // two requests, each with a single unique id under org o1.
                for (String uniqueId : uniqueIds) {
                    List<Map<String, Object>> crossCompList = new ArrayList<>();
                    Map<String, Object> orgMap2 = new HashMap<>();
                    orgMap2.put("org_id", key);
                    orgMap2.put("unique_ids", Arrays.asList(uniqueId));
                    crossCompList.add(orgMap2);
                    sendInviteRequest(null, null, null, null, crossCompList, role, message, emailOff, inParallel, isOutOfOfficeBackupUser, callback);
                }
            }
        }
    }

    /**
     * Builds and sends one BOARD_INVITE. Null or empty lists and an empty message are left out,
     * and is_out_of_office_backup_user is always included.
     */
    private void sendInviteRequest(List<String> emails, List<String> mids, List<String> guestMids,
                                   List<String> teamIds, List<Map<String, Object>> crossCompList, int role, String message,
                                   boolean emailOff, boolean inParallel, boolean isOutOfOfficeBackupUser, final Callback<Void> callback) {

        Log.i(TAG, "sendInvite()");
        ApiRequest ar = new ApiRequest("BOARD_INVITE");
        ar.setRequestId(UUID.randomUUID().toString());
        ar.setClientId(binder.getBoardId());
        if (client.hasAccount(binder.getBoardId())) {
            ar.setRequireAuth(true);
        }
        ar.put("access_type", role);
        if (emails != null && !emails.isEmpty()) {
            ar.put("emails", emails);
        }
        if (mids != null && !mids.isEmpty()) {
            ar.put("user_ids", mids);
        }
        if (guestMids != null && !guestMids.isEmpty()) {
            ar.put("unique_ids", guestMids);
        }
        if (teamIds != null && !teamIds.isEmpty()) {
            ar.put("team_ids", teamIds);
        }
        if (!org.apache.commons.lang3.StringUtils.isEmpty(message)) {
            ar.put("message", message);
        }
        if (crossCompList != null && !crossCompList.isEmpty()) {
            ar.put("cross_org_unique_ids", crossCompList);
        }
        ar.put("is_out_of_office_backup_user", isOutOfOfficeBackupUser);
        ar.putBoolean("email_off", emailOff);
        ar.putBoolean("invite_directly", inParallel);
        Log.i(TAG, "sendInvite(), request={}", ar);

        client.createBinder(ar, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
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
     * On success it empties membersById and refills it from the response, then completes with a
     * copy of its values. A failure calls onError and leaves the cache as it was. A null response
     * only logs, with no callback.
     */
    private void handleMembersResponse2(ApiResponse response, Callback<List<BoardUser>> callback, boolean excludeOwner) {
        if (response == null) {
            Log.w(TAG, "handleMembersResponse(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<ResponseData> users = data.getList("users");
            // Clearing before refilling means users absent from this response drop out of the
            // cache.
            membersById.clear();
            if (users != null) {
                for (ResponseData item : users) {
                    String id = item.getString("id");
                    // If an id appears twice in one response, the first entry is kept and the
                    // repeat is skipped.
                    BoardUser member = membersById.get(id);
                    if (member == null) {
                        member = new BoardUser();
                        member.setId(id);
                        member.setObjectId(binder.getBoardId());
                        // Skip members with access type 100 when excluding.
                        if (excludeOwner && (member.getAccessType() == 100)) {
                            continue;
                        }
                        membersById.put(id, member);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(membersById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Passes the id to client.removeDeviceToken and nulls the field. A second call then does
     * nothing, and the next subscribe creates a fresh id.
     */
    private void unsubscribeMembers() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(membersRequestId)) {
            client.removeDeviceToken(membersRequestId);
            membersRequestId = null;
        }
    }

    /**
     * Applies each pushed change to membersById. Example: with {u1} cached, the push [ADD u2,
     * UPDATE u3, DELETE u1] adds u2, ignores u3 because it is not cached, removes u1, and gives
     * one-item added and removed batches. Each non-empty batch is then passed to listener.
     */
    private void handleMembersUpdate2(ApiResponse response, boolean excludeOwner) {
        if (response == null) {
            Log.w(TAG, "handleMembersUpdate(), no response");
            return;
        }
        Log.d(TAG, "handleMembersUpdate(), response = {}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BoardUser> updated = new ArrayList<>();
            List<BoardUser> added = new ArrayList<>();
            List<BoardUser> removed = new ArrayList<>();

            ResponseData data = response.getData();
            List<ResponseData> users = data.getList("users");
            if (users != null) {
                for (ResponseData user : users) {
                    String uid = user.getString("id");
                    String operation = user.getString("operation");
                    if (OP_ADD.equals(operation)) {
                        BoardUser member = membersById.get(uid);
                        if (member == null) {
                            member = new BoardUser();
                            member.setId(uid);
                            member.setObjectId(binder.getBoardId());
                            if (excludeOwner && (member.getAccessType() == 100)) {
                                continue;
                            }
                            membersById.put(uid, member);
                        }
                        // A user who is already cached and has access type 100 stays in the cache
                        // but is not reported when the filter is on.
                        if (excludeOwner && (member.getAccessType() == 100)) {
                            continue;
                        }
                        added.add(member);
                    } else if (OP_UPDATE.equals(operation)) {
                        BoardUser member = membersById.get(uid);
                        if (member != null) {
                            if (excludeOwner && (member.getAccessType() == 100)) {
                                continue;
                            }
                            updated.add(member);
                        }
                    } else if (OP_DELETE.equals(operation)) {
                        // Deletions are applied and reported whatever the filter flag.
                        BoardUser member = membersById.remove(uid);
                        if (member != null) {
                            removed.add(member);
                        }
                    }
                }
            }

            if (listener != null) {
                if (!added.isEmpty()) {
                    listener.onEntitiesAddedEvent(added);
                }
                if (!updated.isEmpty()) {
                    listener.onEntitiesRemovedEvent(updated);
                }
                if (!removed.isEmpty()) {
                    listener.onEntitiesUpdatedEvent(removed);
                }
            }
        }
    }

    /**
     * On success it empties teamsById, refills it with one BoardUser per team id, and completes
     * with a copy. Repeated ids keep the first entry. A null response only logs.
     */
    private void handleTeamsResponse2(ApiResponse response, Callback<List<BoardUser>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTeamsResponse(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<ResponseData> teams = data.getList("teams");
            teamsById.clear();
            if (teams != null) {
                for (ResponseData item : teams) {
                    String id = item.getString("id");
                    BoardUser team = teamsById.get(id);
                    if (team == null) {
                        team = new BoardUser(binder.getBoardId(), id);
                        teamsById.put(id, team);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(teamsById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies team changes to teamsById. ADD of a team already cached still reports it as added.
     * UPDATE or DELETE of an unknown id is ignored. Batches go to teamsListener only when
     * non-empty.
     */
    private void handleTeamsUpdate2(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTeamsUpdate(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BoardUser> updated = new ArrayList<>();
            List<BoardUser> added = new ArrayList<>();
            List<BoardUser> removed = new ArrayList<>();

            ResponseData data = response.getData();
            List<ResponseData> teams = data.getList("teams");
            if (teams != null) {
                for (ResponseData team : teams) {
                    String uid = team.getString("id");
                    String operation = team.getString("operation");
                    if (OP_ADD.equals(operation)) {
                        BoardUser group = teamsById.get(uid);
                        if (group == null) {
                            group = new BoardUser(binder.getBoardId(), uid);
                            teamsById.put(uid, group);
                        }
                        added.add(group);
                    } else if (OP_UPDATE.equals(operation)) {
                        BoardUser group = teamsById.get(uid);
                        if (group != null) {
                            updated.add(group);
                        }
                    } else if (OP_DELETE.equals(operation)) {
                        BoardUser group = teamsById.remove(uid);
                        if (group != null) {
                            removed.add(group);
                        }
                    }
                }
            }

            if (teamsListener != null) {
                if (!added.isEmpty()) {
                    teamsListener.onEntitiesAdded(added);
                }
                if (!updated.isEmpty()) {
                    teamsListener.onEntitiesUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    teamsListener.onEntitiesRemoved(removed);
                }
            }
        }
    }

    /**
     * Same release steps as unsubscribeMembers, for the teams subscription.
     */
    private void unsubscribeTeams() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(teamsRequestId)) {
            client.removeDeviceToken(teamsRequestId);
            teamsRequestId = null;
        }
    }

    /**
     * Adds each returned tag to tagsById and completes with every cached tag. A response with no
     * data or no tags list completes nothing. On failure, callback is used with no null check.
     */
    private void handleTagsResponse(ApiResponse response, Callback<List<KeyValue>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTagsResponse: no response content!");
            return;
        }

        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> list = data.getList("tags");
                if (list != null) {
                    for (ResponseData item : list) {
                        KeyValue tag = new KeyValue();
                        String id = item.getString("id");
                        tag.setId(id);
                        tag.setObjectId(binder.getBoardId());
                        tagsById.put(id, tag);
                    }
                    if (callback != null) {
                        callback.onCompleted(new ArrayList<>(tagsById.values()));
                    }
                }
            }
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same release steps as unsubscribeMembers, for the tags subscription.
     */
    private void unsubscribeTags() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(tagsRequestId)) {
            client.removeDeviceToken(tagsRequestId);
            tagsRequestId = null;
        }
    }

    /**
     * Applies tag changes to tagsById with the same rules as the team updates, and passes
     * non-empty batches to tagsListener. A response with no data or no tags list does nothing.
     */
    private void handleTagsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTagsUpdate: no response content!");
            return;
        }

        if (response.isSuccess()) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> tags = data.getList("tags");
                if (tags != null) {
                    List<KeyValue> updatedTags = new ArrayList<>();
                    List<KeyValue> addedTags = new ArrayList<>();
                    List<KeyValue> removedTags = new ArrayList<>();
                    for (ResponseData item : tags) {
                        String uid = item.getString("id");
                        String operation = item.getString("operation");
                        if (OP_ADD.equals(operation)) {
                            KeyValue tag = tagsById.get(uid);
                            if (tag == null) {
                                tag = new KeyValue();
                                tag.setId(uid);
                                tag.setObjectId(binder.getBoardId());
                                tagsById.put(uid, tag);
                            }
                            addedTags.add(tag);
                        } else if (OP_UPDATE.equals(operation)) {
                            KeyValue tag = tagsById.get(uid);
                            if (tag != null) {
                                updatedTags.add(tag);
                            }
                        } else if (OP_DELETE.equals(operation)) {
                            KeyValue tag = tagsById.remove(uid);
                            if (tag != null) {
                                removedTags.add(tag);
                            }
                        }
                    }
                    if (tagsListener != null) {
                        if (!addedTags.isEmpty()) {
                            tagsListener.onFoldersAdded2(addedTags);
                        }
                        if (!updatedTags.isEmpty()) {
                            tagsListener.onFoldersUpdated2(updatedTags);
                        }
                        if (!removedTags.isEmpty()) {
                            tagsListener.onFoldersRemoved2(removedTags);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends UNSUBSCRIBE_BOARD under the same request id that subscribed. It then removes that id
     * from the client and clears the field, so a later subscribe2 registers a new handler.
     */
    private void unsubscribe2() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(binderSubscribeRequestId)) {
            ApiRequest ar = new ApiRequest("UNSUBSCRIBE_BOARD");
            ar.setClientId(binder.getBoardId());
            ar.setRequestId(binderSubscribeRequestId);
            // A null callback is passed, so no response to the unsubscribe is handled here.
            client.createBinder(ar, null);

            Log.i(TAG, "cleanup(), mBinderSubscribeRequestId={}", binderSubscribeRequestId);
            client.removeDeviceToken(binderSubscribeRequestId);
            binderSubscribeRequestId = null;

            Log.i(TAG, "unsubscribe(), mSubscribeCount={}", --subscribeCount);
        }
    }

    /**
     * Subscribe to binder.
     */
    private void subscribe2(final Callback<SyncState> callback) {
        if (binder == null) {
            Log.w(TAG, "subscribe: <mBinder> cannot be null!");
            return;
        }

        // When isAccessType() is true, no subscription is made: listener gets
        // onBinderLoadSuccess(true), and callback is not called.
        if (binder.isAccessType()) {
            if (listener != null) {
                listener.onBinderLoadSuccess(true);
            }
            return;
        }

        // A handler is registered only when no id exists yet. A repeat call reuses the id, and
        // responses keep going to the callback captured by the first registration. Both the first
        // response and every later push go to the same method.
        if (org.apache.commons.lang3.StringUtils.isEmpty(binderSubscribeRequestId)) {
            binderSubscribeRequestId = UUID.randomUUID().toString();
            client.fetchBinder(binderSubscribeRequestId, new BinderResponseCallback() {
                @Override
                public void onSubscribed(ApiResponse response, String requestId) {
                    onSubscribeResponse2(response, callback);
                }

                @Override
                public void onUpdated(ApiResponse response, String requestId) {
                    onSubscribeResponse2(response, callback);
                }
            });
        }

        // The subscribe request is sent on every call, including repeats that reuse the existing
        // id.
        ApiRequest ar = new ApiRequest("SUBSCRIBE_BOARD");
        ar.setClientId(binder.getBoardId());
        ar.setRequestId(binderSubscribeRequestId);
        ar.setSubscribe(true);
        Log.i(TAG, "subscribe(), req={}", ar);

        client.setTransferListener(ar);

        // The count goes up even when the id was reused, while unsubscribe2 lowers it only once
        // per id.
        Log.i(TAG, "subscribe(), mSubscribeCount={}", ++subscribeCount);
    }

    /**
     * Updates mState from the board state in each response and reports it. On success,
     * BOARD_STATE_READY only notifies listener, while BOARD_STATE_UPTODATE and MEET_STATE_UPTODATE
     * also complete callback. Since pushes arrive here too, callback can be completed more than
     * once.
     */
    private void onSubscribeResponse2(ApiResponse response, Callback<SyncState> callback) {
        ResponseStatus code = response.getStatus();
        Log.i(TAG, "onSubscribeResponse(), code={}", code);
        ResponseData data = response.getData();
        if (code == ResponseStatus.ERROR) {
            if (data != null) {
                // On an error, a READY state is still recorded and reported. A present but
                // different state leaves mState unchanged, and missing data resets it to NONE.
                String state = data.getString("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    mState = SyncState.READY;
                    if (listener != null) {
                        listener.onBinderLoadSuccess(false);
                    }
                }
            } else {
                mState = SyncState.NONE;
            }

            int errorCode = response.getErrorCode();
            // Error codes 1001, then 1002 or 3000, then 406, 404 or 403 each go to a different
            // listener method. Any other code reaches only the callback below.
            if (errorCode == 1001) {
                if (listener != null) {
                    listener.onError2(response.getErrorCode(), response.getErrorMessage());
                }
            } else if (errorCode == 1002 || errorCode == 3000) {
                if (listener != null) {
                    listener.onRequestError(response.getErrorCode(), response.getErrorMessage());
                }
            } else if (errorCode == 406 || errorCode == 404 || errorCode == 403) {
                if (listener != null) {
                    listener.onFailure(errorCode, response.getErrorMessage());
                }
            }

            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        } else {
            if (data != null) {
                String state = data.getString("state");
                if ("BOARD_STATE_READY".equals(state)) {
                    mState = SyncState.READY;
                    if (listener != null) {
                        listener.onBinderLoadSuccess(false);
                    }
                } else if ("BOARD_STATE_UPTODATE".equals(state)) {
                    Log.i(TAG, "onSubscribeResponse: mState={}", mState);
                    if (listener != null) {
                        // Example: a READY push sets mState to READY, so a later UPTODATE calls
                        // onSyncCompleted. An UPTODATE arriving first, or after cleanup, calls
                        // onBinderLoadSuccess(true) instead.
                        if (mState == null || mState == SyncState.NONE) {
                            listener.onBinderLoadSuccess(true);
                        } else {
                            listener.onSyncCompleted();
                        }
                    }
                    mState = SyncState.UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(mState);
                    }
                } else if ("MEET_STATE_UPTODATE".equals(state)) {
                    mState = SyncState.MEET_UPTODATE;
                    if (callback != null) {
                        callback.onCompleted(mState);
                    }
                }

                // Every successful response with data, whatever its state, is also scanned for
                // events.
                handleEvents3(response);
            }
        }
    }

    /**
     * Operation names compared against the operation field of every pushed list entry. Any other
     * value is ignored by the update handlers.
     */
    private static final String OP_ADD = "ADD";

    private static final String OP_UPDATE = "UPDATE";

    private static final String OP_DELETE = "DELETE";

    /**
     * Handle response from net.
     */
    private void handleTransactionsResponse(ApiResponse response, Callback<List<BinderTransaction>> callback) {
        if (response == null) {
            Log.w(TAG, "handleTransResponse(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            List<ResponseData> transactions = data.getList("transactions");
            // Entries are added without clearing the map, so a later response only adds or
            // replaces. The completion lists every cached transaction, including earlier ones.
            // data is dereferenced with no null check.
            if (transactions != null) {
                for (ResponseData item : transactions) {
                    String id = item.getString("id");
                    BinderTransaction transaction = BinderTransaction.create(binder.getBoardId(), id);
                    transactionsById.put(id, transaction);
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(transactionsById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Handle update events.
     */
    private void handleTransactionsUpdate(ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleTransUpdates(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderTransaction> updated = new ArrayList<>();
            List<BinderTransaction> added = new ArrayList<>();
            List<BinderTransaction> removed = new ArrayList<>();

            ResponseData data = response.getData();
            List<ResponseData> transactions = data.getList("transactions");
            if (transactions != null) {
                for (ResponseData trans : transactions) {
                    String id = trans.getString("id");
                    String operation = trans.getString("operation");
                    // As with teams and tags, ADD reuses or creates the cached entry, while UPDATE
                    // and DELETE apply only to ids already cached.
                    if (OP_ADD.equals(operation)) {
                        BinderTransaction transaction = transactionsById.get(id);
                        if (transaction == null) {
                            transaction = BinderTransaction.create(binder.getBoardId(), id);
                            transactionsById.put(id, transaction);
                        }
                        added.add(transaction);
                    } else if (OP_UPDATE.equals(operation)) {
                        BinderTransaction transaction = transactionsById.get(id);
                        if (transaction != null) {
                            updated.add(transaction);
                        }
                    } else if (OP_DELETE.equals(operation)) {
                        BinderTransaction transaction = transactionsById.remove(id);
                        if (transaction != null) {
                            removed.add(transaction);
                        }
                    }
                }
            }

            if (transactionsListener != null) {
                if (!added.isEmpty()) {
                    transactionsListener.onTransactionsAdded(added);
                }
                if (!updated.isEmpty()) {
                    transactionsListener.onTransactionsUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    transactionsListener.onTransactionsRemoved(removed);
                }
            }
        }
    }

    /**
     * Same release steps as unsubscribeMembers, for the transactions subscription.
     */
    private void unsubscribeTransactions() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(transactionsRequestId)) {
            client.removeDeviceToken(transactionsRequestId);
            transactionsRequestId = null;
        }
    }

    /**
     * Adds a RosterParticipant for each new waiting-user id and completes with every cached
     * participant. The map is not cleared, so participants from an earlier room remain when the
     * room changes.
     */
    private void handleWaitingUsersResponse2(String roomId, ApiResponse response, Callback<List<RosterParticipant>> callback) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersResponse(), no response");
            return;
        }

        if ((response.getStatus() == ResponseStatus.SUCCESS)) {
            ResponseData data = response.getData();
            List<ResponseData> users = data.getList("waiting_users");
            if (users != null) {
                for (ResponseData item : users) {
                    String id = item.getString("id");
                    RosterParticipant user = waitingUsersById.get(id);
                    if (user == null) {
                        user = new RosterParticipant(client, roomId, id);
                        waitingUsersById.put(id, user);
                    }
                }
            }
            if (callback != null) {
                callback.onCompleted(new ArrayList<>(waitingUsersById.values()));
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }

    /**
     * Applies waiting-user changes with the same ADD, UPDATE and DELETE rules as the other update
     * handlers. New participants are bound to roomId, and non-empty batches go to
     * waitingRoomListener.
     */
    private void handleWaitingUsersUpdate2(String roomId, ApiResponse response) {
        if (response == null) {
            Log.w(TAG, "handleWaitingUsersUpdate(), no response");
            return;
        }

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<RosterParticipant> updated = new ArrayList<>();
            List<RosterParticipant> added = new ArrayList<>();
            List<RosterParticipant> removed = new ArrayList<>();

            ResponseData data = response.getData();
            List<ResponseData> users = data.getList("waiting_users");
            if (users != null) {
                for (ResponseData user : users) {
                    String uid = user.getString("id");
                    String operation = user.getString("operation");
                    if (OP_ADD.equals(operation)) {
                        RosterParticipant member = waitingUsersById.get(uid);
                        if (member == null) {
                            member = new RosterParticipant(client, roomId, uid);
                            waitingUsersById.put(uid, member);
                        }
                        added.add(member);
                    } else if (OP_UPDATE.equals(operation)) {
                        RosterParticipant member = waitingUsersById.get(uid);
                        if (member != null) {
                            updated.add(member);
                        }
                    } else if (OP_DELETE.equals(operation)) {
                        RosterParticipant member = waitingUsersById.remove(uid);
                        if (member != null) {
                            removed.add(member);
                        }
                    }
                }
            }

            if (waitingRoomListener != null) {
                if (!added.isEmpty()) {
                    waitingRoomListener.onPagesAdded(added);
                }
                if (!updated.isEmpty()) {
                    waitingRoomListener.onPagesUpdated(updated);
                }
                if (!removed.isEmpty()) {
                    waitingRoomListener.onPagesRemoved(removed);
                }
            }
        }
    }

    /**
     * Same release steps as unsubscribeMembers, for the waiting-users subscription shared by
     * fetchPages and fetchAllPages.
     */
    private void unsubscribeWaitingRoomUsers() {
        if (!org.apache.commons.lang3.StringUtils.isEmpty(waitingUsersRequestId)) {
            client.removeDeviceToken(waitingUsersRequestId);
            waitingUsersRequestId = null;
        }
    }

    /**
     * Static, since it uses only its arguments. The response is logged before the null-callback
     * check, so it is logged even when nobody is notified.
     */
    private static void handleInviteResponse(final Callback<Void> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "inviteMembers(), resp={}", response);

        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Same pattern as handleInviteResponse, for the reassign request.
     */
    private static void handleReassignResponse(final Callback<Void> callback, ApiResponse response, String requestId) {
        Log.d(TAG, "reassignActions(), req={}", response);

        if (callback == null) {
            return;
        }

        if (response.isSuccess()) {
            callback.onCompleted(null);
        } else {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Checks the status against SUCCESS rather than isSuccess(), and calls the callback only when
     * it is non-null.
     */
    private static void handleWaitingRoomStatusResponse(final Callback<Void> callback,
                                                        ApiResponse response,
                                                        String requestId) {

        if (response.getStatus() == ResponseStatus.SUCCESS) {
            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
            }
        }
    }
}
