/*
 * Runs feed operations for one binder by building ApiRequest objects and sending them through a
 * shared BinderSdk client, then passing either a result or the server's error code and message to
 * the caller's callback. registerListener sets the binder and listener, and most methods read
 * them, so it has to be called first. Two subscriptions, one for the binder's feeds and one for
 * its delegate feeds, each keep a request id and an id-keyed cache. The first response of each
 * subscription goes to the caller's callback, and later pushes are sorted into added, updated and
 * deleted lists for the listener. cleanup drops the listener and both subscriptions.
 */
package app.callback;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.client.LoggerProvider;
import app.callback.ChatMessageApi.StringPair;
import api.ApiRequest;
import api.ApiResponse;
import api.ApiResponse.ResponseStatus;
import api.ResponseData;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;
import meeting.sdk.BinderSdk;
import meeting.sdk.BinderSdk.BinderResponseCallback;
import meeting.sdk.BinderSdk.ResponseCallback;
import util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stateful per binder. Feed objects held in the two caches are handed out as they are, so later
 * pushes change the same instances that callers already have.
 */
public class FeedServiceImpl implements BinderService {
    private static final String TAG = "o";

    /**
     * One client instance, taken from LoggerProvider, is used for every request, subscription and
     * unsubscription made here.
     */
    private final BinderSdk apiClient = LoggerProvider.getInstance();

    /**
     * Set only by registerListener. The request builders read its object id without a null check,
     * so a call made before registerListener fails with a NullPointerException.
     */
    private Binder2 binder;

    /**
     * Becomes null after cleanup. Every push handler and setBinderLocked check it before
     * notifying, so events that arrive after cleanup change the caches but reach no one.
     */
    private BinderListener listener;

    /**
     * Request id of the live feed subscription, or null when there is none. It is the key that
     * unsubscribeAllFeeds passes to removeDeviceToken.
     */
    private String feedsRequestId;

    /**
     * Cache of feed objects keyed by feed id. parseFeeds, handleBoardFeedsResponse,
     * handleFeedsUpdated, getBinderById and setBinderLocked all read or change it, so one id maps
     * to one shared instance.
     */
    private Map<String, BinderFeed> feedsById = new HashMap<>();

    /**
     * Request id of the live delegate-feed subscription, or null. unsubscribePendingInvites clears
     * it.
     */
    private String delegateFeedsRequestId;

    /**
     * Cache for delegate feeds, kept apart from feedsById. An id can appear in both maps as two
     * different objects.
     */
    private Map<String, BinderFeed> delegateFeedsById = new HashMap<>();

    @Override
    public void loadAllBinders(final Callback<Collection<BinderFeed>> callback) {
        // Drops any earlier feed subscription first, so calling this twice leaves only the newest
        // one active.
        unsubscribeAllFeeds();
        feedsRequestId = UUID.randomUUID().toString();
        // The callbacks are registered under the new request id before the request carrying that
        // id goes to setTransferListener. The first response fills the caller's callback, and each
        // later response is handled as a push.
        apiClient.fetchBinder(feedsRequestId, new BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                handleBoardFeedsResponse(response, callback);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleFeedsUpdated(response);
            }
        });
        ApiRequest feedsReq = new ApiRequest("RETRIEVE_BOARD_FEEDS_V1");
        feedsReq.setRequestId(feedsRequestId);
        // With subscribe set, the server keeps sending changes under this request id, and they
        // arrive in onResponse until the id is removed.
        feedsReq.setSubscribe(true);
        feedsReq.setObjectId(binder.getObjectId());
        Log.d(TAG, "subscribeAllFeeds(), request={}", feedsReq);
        apiClient.setTransferListener(feedsReq);
    }

    // Feeds of type 810 are left out of the lists handed to callers.
    private static boolean isHidden(@NonNull BinderFeed feed) {
        int type = feed.getType();
        return  type == 810;
    }

    @Override
    public void createBinder(String comment, String richTextComment, List<String> mentionedUserIds, String slice, EntityBase slice2, final Callback<BinderFeed> callback) {
        // One of the two texts is enough; both empty or null throws at once, before anything is
        // sent.
        if (StringUtils.isEmpty(comment) && StringUtils.isEmpty(richTextComment)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        ApiRequest req = new ApiRequest("CREATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        // The account flag is set only when the client reports an account for this binder's object
        // id. Otherwise the request goes out without it.
        if (apiClient.hasAccount(binder.getObjectId())) {
            req.setRequireAccount(true);
        }
        // Text and rich text are each trimmed and can both be sent. Compare leaveBinder, which
        // sends only one of them.
        if (StringUtils.isNotEmpty(comment)) {
            req.addParam("text", comment.trim());
        }
        if (StringUtils.isNotEmpty(richTextComment)) {
            req.addParam("rich_text", richTextComment.trim());
        }
        if (mentionedUserIds != null && !mentionedUserIds.isEmpty()) {
            req.addParam("mentioned_user_ids", mentionedUserIds);
        }
        if (!StringUtils.isEmpty(slice)) {
            req.addParam("url_preview", slice);
        }
        // At most one reference parameter is added, from the first type that matches in this
        // order. A null or any other EntityBase adds nothing. For UserBinder the board id is sent,
        // not getId().
        if (slice2 instanceof BinderMessage) {
            req.addParam("original_comment", slice2.getId());
        } else if (slice2 instanceof SignatureFile) {
            req.addParam("original_signature", slice2.getId());
        } else if (slice2 instanceof BinderFile) {
            req.addParam("original_file", slice2.getId());
        } else if (slice2 instanceof UserBinder) {
            req.addParam("original_session", ((UserBinder) slice2).getBoardId());
        } else if (slice2 instanceof BinderTransaction) {
            req.addParam("original_transaction", slice2.getId());
        }
        Log.d(TAG, "sendTextMessage(), req={}", req);
        apiClient.openBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                Log.d(TAG, "sendTextMessage(), response={}", response);
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    // A success without data still calls onCompleted, but with null.
                    BinderFeed feed = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String feedId = data.getString("feed_id");
                        // The returned feed carries only its id and object id. It is not put into
                        // feedsById; the feed subscription's ADD push adds it there.
                        feed = new BinderFeed();
                        feed.setId(feedId);
                        feed.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(feed);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void addMember(BinderFeed feed, UserBinder binder, BinderFolder folder, String slice, final Callback<Void> callback) {
        // Both feed and the target must be non-null. Otherwise only a warning is logged and the
        // callback is never called. The parameter binder hides the field, so this.binder supplies
        // the source object id.
        if (feed != null && binder != null) {
            ApiRequest req = new ApiRequest("BOARD_COPY_RESOURCE");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(this.binder.getObjectId());
            req.addParam("feed_id", feed.getId());
            req.addParam("to_board_id", binder.getBoardId());
            if (folder != null) {
                req.addParam("to_folder_id", folder.getId());
            }
            if (!TextUtils.isEmpty(slice)) {
                req.addParam("new_file_name", slice);
            }
            Log.d(TAG, "copyFeedResource(), req={}", req);
            apiClient.createItem(req, new ResponseCallback() {
                @Override
                public void onResponse(ApiResponse response, String requestId) {
                    if (response.getStatus() == ResponseStatus.SUCCESS) {
                        if (callback != null) {
                            callback.onCompleted(null);
                            return;
                        }
                        return;
                    }
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorMessage());
                    }
                }
            });
            return;
        }
        Log.w(TAG, "copyResource(), <feed> or <binder> cannot be null");
    }

    /**
     * Not part of the interface. The title is required. An editor type of -1 leaves that parameter
     * out, as createLegacyBinder does for both.
     */
    public void createTodo(String text, String richText, List<String> list, int editableEditorType, int completableEditorType, final Callback<TaskEntity> callback) {
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("<title> must not be empty");
        }
        ApiRequest req = new ApiRequest("CREATE_TODO");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("name", text);
        if (!TextUtils.isEmpty(richText)) {
            req.addParam("note", richText);
        }
        if (list != null && !list.isEmpty()) {
            req.addParam("mentioned_user_ids", list);
        }
        // -1 means leave the parameter out. Any other value, 0 included, is sent as given.
        if (editableEditorType != -1) {
            req.addParam("editable_editor_type", editableEditorType);
        }
        if (completableEditorType != -1) {
            req.addParam("completable_editor_type", completableEditorType);
        }
        Log.d(TAG, "createTodo(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    TaskEntity todo = null;
                    ResponseData data = response.getData();
                    if (data != null) {
                        String todoId = data.getString("todo_id");
                        todo = new TaskEntity();
                        todo.setId(todoId);
                        todo.setObjectId(binder.getObjectId());
                    }
                    if (callback != null) {
                        callback.onCompleted(todo);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void deleteBinder(@NonNull BinderFeed feed, final Callback<Void> callback) {
        // Despite @NonNull, a null feed is only logged, and the callback is not called.
        if (feed == null) {
            Log.w(TAG, "cancelUploadingFeed(), <feed> must not be null!");
            return;
        }
        BinderFile file = feed.getFile();
        // Only feeds with a file do anything. For other feeds the callback is never called.
        if (file != null) {
            BinderFileInteractor fileInteractor = new BinderFileManager();
            // The interactor gets the binder through signDocument before deleteFile is called on
            // it. The same order is used in setBinderLocked.
            fileInteractor.signDocument(binder, null, null);
            fileInteractor.deleteFile(file, callback);
        }
    }

    @Override
    public void setBinderStatus(@NonNull BinderFeed feed, int status, final Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "setFeedStatus(), <feed> must not be null!");
            return;
        }
        ApiRequest req = new ApiRequest("FEED_SET_STATUS");
        req.setRequestId(UUID.randomUUID().toString());
        // The object id comes from the feed rather than the bound binder, so feeds from another
        // binder can be updated as well.
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        req.addParam("status", status);
        Log.d(TAG, "setFeedStatus(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public BinderFeed getBinderById(String filePath) {
        // One timestamp is used for the created and updated times of both the feed and its
        // message, so the four values match.
        long feedTime = System.currentTimeMillis();
        ChatMessageApi api = new ChatFileCreator();
        api.markMessageRead(binder);
        StringPair ids = new StringPair();
        // ids starts empty and is filled by setPendingAttachment. Its first value becomes the feed
        // id and its second the message id.
        api.setPendingAttachment(ids);
        Log.d(TAG, "createVoiceMessageFeed(), filePath={}, feedId={}, fileId={}", filePath, ids.first, ids.second);
        BinderFeed feed = new BinderFeed(true);
        feed.setId(ids.first);
        feed.setObjectId(binder.getObjectId());
        feed.setType(102);
        feed.setActor(binder.getSelfMember());
        feed.setCreatedTime(feedTime);
        feed.setUpdatedTime(feedTime);
        BinderMessage message = new BinderMessage(true);
        message.setHasMedia(true);
        message.setId(ids.second);
        message.setObjectId(binder.getObjectId());
        message.setCreatedTime(feedTime);
        message.setUpdatedTime(feedTime);
        // The local file path is stored as the message's offline text.
        message.setOfflineText(filePath);
        feed.setBoardComment(message);
        // Cached under the new id, so a later ADD push for that id reuses this object and clears
        // its offline flags instead of creating a new feed. The listener is not told here.
        feedsById.put(feed.getId(), feed);
        return feed;
    }

    @Override
    public void setBinderLocked(@NonNull BinderFeed feed, boolean force, final Callback<Void> callback) {
        if (feed == null) {
            Log.w(TAG, "deleteFeed(), <feed> cannot be null!");
            return;
        }
        // An offline feed is removed locally and reported through onBindersUpdated, which is the
        // same call the push handlers use for deletions. If it was not cached or no listener is
        // set, the code falls through to the server delete below.
        if (feed.isOffline()) {
            BinderFeed removed = feedsById.remove(feed.getId());
            if (removed != null && listener != null) {
                listener.onBindersUpdated(Arrays.asList(new BinderFeed[]{removed}));
                return;
            }
        }
        // Delete the resource behind the feed: a file, a comment or a todo.
        switch (feed.getType()) {
            // For a listed type whose matching resource is missing, and for any unlisted type, the
            // method returns without calling the callback.
            case 200:
            case 201:
            case 230:
            case 240:
            case 260:
            case 300:
                BinderFile file = feed.getFile();
                if (file != null) {
                    BinderFileInteractor fileInteractor = new BinderFileManager();
                    fileInteractor.signDocument(binder, null, null);
                    fileInteractor.deleteFiles2(Arrays.asList(new BinderFile[]{file}), callback);
                    return;
                }
                return;
            case 102:
                BinderMessage info = feed.getBoardComment();
                if (info != null) {
                    // The comment is deleted through removeItem with the same callback.
                    removeItem(info, callback);
                    return;
                }
                return;
            case 600:
            case 601:
            case 602:
            case 603:
            case 604:
            case 605:
            case 606:
            case 607:
            case 608:
            case 609:
            case 610:
                TaskEntity todo = feed.getTodo();
                if (todo != null) {
                    TodoProfileInteractor profileInteractor = new TodoProfileInteractor();
                    profileInteractor.registerListener(todo, null);
                    profileInteractor.refreshBinders(callback);
                    return;
                }
                return;
            default:
                return;
        }
    }

    @Override
    public void renameBinder(@NonNull BinderFeed feed, String newName, final Callback<Void> callback) {
        // newName is sent as the URL preview with is_modified false. If the feed has no comment,
        // comment_id is left out.
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (apiClient.hasAccount(binder.getObjectId())) {
            req.setRequireAccount(true);
        }
        BinderMessage info = feed.getBoardComment();
        if (info != null) {
            req.addParam("comment_id", info.getId());
        }
        req.addParam("is_update_url_preview", Boolean.valueOf(true));
        req.addParam("url_preview", newName);
        req.addParam("is_modified", Boolean.valueOf(false));
        Log.d(TAG, "updateURLPreview(), req={}", req);
        apiClient.openBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void loadBinderPage(Long startFeed, Integer prevCount, Integer nextCount, @NonNull final Callback<Collection<BinderFeed>> callback) {
        // Each null argument is left out of the request. The callback is @NonNull and is called
        // without a null check.
        ApiRequest req = new ApiRequest("GET_FEEDS_BY_PAGINATION");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (startFeed != null) {
            req.addParam("start_feed", startFeed);
        }
        if (prevCount != null) {
            req.addParam("prev_count", prevCount);
        }
        if (nextCount != null) {
            req.addParam("next_count", nextCount);
        }
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    // parseFeeds reuses cached instances and drops hidden feeds, so the page can
                    // hold fewer feeds than were asked for.
                    callback.onCompleted(parseFeeds(response, binder.getObjectId()));
                } else {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void setDueTime(BinderFeed feed, String filePath, long duration, String text, final Callback<Void> callback) {
        // Same as updateBinderMeta with no reference entity, so no reference parameter is sent.
        updateBinderMeta(feed, filePath, duration, text, null, callback);
    }

    @Override
    public void registerListener(Binder2 binder, BinderListener listener) {
        // Must come before any other call, since most methods read binder. The caches and any live
        // subscriptions stay as they are.
        this.binder = binder;
        this.listener = listener;
    }

    @Override
    public void setBinderPinned(@NonNull BinderFeed feed, boolean status, final Callback<Void> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        // true sends FEED_SET_FAVORITE and false sends FEED_REMOVE_FAVORITE. Unlike the other feed
        // methods, a null feed throws here.
        ApiRequest req = new ApiRequest(status ? "FEED_SET_FAVORITE" : "FEED_REMOVE_FAVORITE");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        Log.d(TAG, "setFavorite(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void loadBinders(final Callback<Collection<BinderFeed>> callback) {
        // Same pattern as loadAllBinders: drop the old subscription, register callbacks under a
        // fresh id, then send a subscribing RETRIEVE_LIST for the delegate_feeds property.
        unsubscribePendingInvites();
        delegateFeedsRequestId = UUID.randomUUID().toString();
        apiClient.fetchBinder(delegateFeedsRequestId, new BinderResponseCallback() {
            @Override
            public void onInitialResponse(ApiResponse response, String requestId) {
                handleDelegateFeedsResponse(response, callback);
            }

            @Override
            public void onResponse(ApiResponse response, String requestId) {
                handleDelegateFeedsUpdated(response);
            }
        });
        ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setRequestId(delegateFeedsRequestId);
        req.setSubscribe(true);
        req.setObjectId(binder.getObjectId());
        req.addParam("property", "delegate_feeds");
        Log.d(TAG, "subscribePendingInvites(), request={}", req);
        apiClient.setTransferListener(req);
    }

    @Override
    public void getBinderLink(BinderFeed feed, final Callback<String> callback) {
        if (feed == null) {
            throw new IllegalArgumentException("<feed> must not be null!");
        }
        ApiRequest req = new ApiRequest("BOARD_CREATE_WEBAPP_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(feed.getObjectId());
        req.setItemId(feed.getId());
        Log.d(TAG, "createWebappToken(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    // The token is read from account_link_token in the response data.
                    String token = response.getData().getString("account_link_token");
                    if (callback != null) {
                        callback.onCompleted(token);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void leaveBinder(String comment, String richTextComment, String slice, final Callback<Void> callback) {
        if (StringUtils.isEmpty(comment) && StringUtils.isEmpty(richTextComment)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        // The target goes in a to_board_id parameter rather than the object id. Only one text is
        // sent: plain text when present, otherwise rich text.
        ApiRequest req = new ApiRequest("CREATE_INSTANT_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.addParam("to_board_id", binder.getObjectId());
        if (apiClient.hasAccount(binder.getObjectId())) {
            req.setRequireAccount(true);
        }
        if (StringUtils.isNotEmpty(comment)) {
            req.addParam("text", comment.trim());
        } else if (StringUtils.isNotEmpty(richTextComment)) {
            req.addParam("rich_text", richTextComment.trim());
        }
        if (!StringUtils.isEmpty(slice)) {
            req.addParam("url_preview", slice);
        }
        apiClient.openBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateBinderMeta(BinderFeed feed, String filePath, long duration, String text, EntityBase originalEntity, final Callback<Void> callback) {
        // An empty path throws. feed is read without a check and must be non-null, because its id
        // is sent as upload_id.
        if (StringUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("<filePath> must not be empty!");
        }
        ApiRequest req = new ApiRequest("UPLOAD_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (!StringUtils.isEmpty(text)) {
            req.addParam("text", text);
        }
        req.addParam("path", filePath);
        req.addParam("duration", duration);
        // When feed comes from getBinderById, this id is ids.first, the id the local placeholder
        // is cached under.
        req.addParam("upload_id", feed.getId());
        EntityBase info = originalEntity;
        if (info instanceof BinderMessage) {
            req.addParam("original_comment", info.getId());
        } else if (info instanceof SignatureFile) {
            req.addParam("original_signature", info.getId());
        } else if (info instanceof BinderFile) {
            req.addParam("original_file", info.getId());
        } else if (info instanceof UserBinder) {
            req.addParam("original_session", ((UserBinder) info).getBoardId());
        } else if (info instanceof BinderTransaction) {
            req.addParam("original_transaction", info.getId());
        }
        Log.d(TAG, "sendVoiceMessage(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void updateBinder(@NonNull BinderFeed feed, String text, String richText, List<String> mentionedUserIds, boolean bUpdateURLPreview, String urlPreview, final Callback<Void> callback) {
        if (StringUtils.isEmpty(text) && StringUtils.isEmpty(richText)) {
            throw new IllegalArgumentException("<text> and <richText> must not be empty!");
        }
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (apiClient.hasAccount(binder.getObjectId())) {
            req.setRequireAccount(true);
        }
        EntityBase info = feed.getBoardComment();
        if (info != null) {
            req.addParam("comment_id", info.getId());
        }
        if (StringUtils.isNotEmpty(text)) {
            req.addParam("text", text.trim());
        }
        if (StringUtils.isNotEmpty(richText)) {
            req.addParam("rich_text", richText.trim());
        }
        // When false, urlPreview is ignored and only the flag is sent.
        if (bUpdateURLPreview) {
            req.addParam("is_update_url_preview", Boolean.valueOf(true));
            req.addParam("url_preview", urlPreview);
        } else {
            req.addParam("is_update_url_preview", Boolean.valueOf(false));
        }
        req.addParam("is_modified", Boolean.valueOf(true));
        Log.d(TAG, "updateTextMessage(), req={}", req);
        apiClient.openBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void uploadEntry(BinderMessage info, final Callback<Void> callback) {
        // Sends only the comment id and the delete flag for the URL preview. A null info leaves
        // comment_id out.
        ApiRequest req = new ApiRequest("UPDATE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        if (apiClient.hasAccount(binder.getObjectId())) {
            req.setRequireAccount(true);
        }
        if (info != null) {
            req.addParam("comment_id", info.getId());
        }
        req.addParam("is_delete_url_preview", Boolean.valueOf(true));
        Log.d(TAG, "deleteURLPreview(), req={}", req);
        apiClient.openBinder(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createBinderWithMembers(String richText, String text, List<String> mentionedUserIds, String slice, final Callback<BinderFeed> callback2) {
        // The first argument goes to createBinder's comment, which is sent as text, and the second
        // to richTextComment. The reference entity is null.
        createBinder(richText, text, mentionedUserIds, slice, null, callback2);
    }

    @Override
    public void removeItem(BinderMessage info, final Callback<Void> callback) {
        // info must be non-null because its id is read without a check. setBinderLocked also uses
        // this for comment feeds.
        ApiRequest req = new ApiRequest("DELETE_COMMENT");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getObjectId());
        req.addParam("comment_id", info.getId());
        Log.d(TAG, "deleteComment(), req={}", req);
        apiClient.createItem(req, new ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String requestId) {
                if (response.getStatus() == ResponseStatus.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                        return;
                    }
                    return;
                }
                if (callback != null) {
                    callback.onError(response.getErrorCode(), response.getErrorMessage());
                }
            }
        });
    }

    @Override
    public void createLegacyBinder(String title, String note, List<String> members, Callback<TaskEntity> callback) {
        // Passes -1 for both editor types, so neither parameter is sent.
        createTodo(title, note, members, -1, -1, callback);
    }

    @Override
    public void cleanup() {
        // The listener is cleared first, so a push that arrives while unsubscribing finds no one
        // to notify. Both caches are kept.
        listener = null;
        unsubscribeAllFeeds();
        unsubscribePendingInvites();
    }

    /**
     * Each string in feeds is parsed as JSON and only its id is read. For example,
     * ["{\"id\":\"a\"}", "bad"] gives one feed, a, and "bad" is skipped after its stack trace is
     * printed.
     */
    private List<BinderFeed> parseFeeds(ApiResponse response, String binderId) {
        // Stays an empty list when the response has no data or no feeds list.
        List<BinderFeed> list = new ArrayList(0);
        ResponseData data = response.getData();
        if (data != null) {
            List<String> strFeeds = data.getStringList("feeds");
            if (strFeeds != null) {
                list = new ArrayList(strFeeds.size());
                for (String strFeed : strFeeds) {
                    try {
                        String id = new JSONObject(strFeed).getString("id");
                        BinderFeed feed = feedsById.get(id);
                        if (feed == null) {
                            feed = new BinderFeed();
                            feed.setId(id);
                            feed.setObjectId(binder.getObjectId());
                            // New feeds are cached before the hidden check, so hidden ids are
                            // still kept in feedsById.
                            feedsById.put(id, feed);
                        }
                        if (!isHidden(feed)) {
                            list.add(feed);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return list;
    }

    private void handleBoardFeedsResponse(ApiResponse response, Callback<Collection<BinderFeed>> callback) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList();
            // The feed ids come as a string array under data on the response itself, not from
            // getData() as in parseFeeds.
            String[] strFeedIds = response.getStringArray("data");
            if (strFeedIds != null) {
                for (String id : strFeedIds) {
                    BinderFeed feed = feedsById.get(id);
                    if (feed == null) {
                        feed = new BinderFeed();
                        feed.setId(id);
                        feed.setObjectId(binder.getObjectId());
                        feedsById.put(id, feed);
                    }
                    if (!isHidden(feed)) {
                        feeds.add(feed);
                    }
                }
            }
            // On success the callback gets a possibly empty list, even when the array is missing.
            if (callback != null) {
                callback.onCompleted(feeds);
                return;
            }
            return;
        }
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    private void handleFeedsUpdated(ApiResponse response) {
        Log.d(TAG, "handleRetrieveFeedsUpdated(),  response = {}", response);
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> events = data.getDataList("event");
                if (events != null) {
                    for (ResponseData event2 : events) {
                        // A BOARD_TOO_MANY_FEEDS event ends handling at once with onSynced, and
                        // any feed changes in the same push are ignored.
                        if (TextUtils.equals(event2.getString("name"), "BOARD_TOO_MANY_FEEDS")) {
                            if (listener != null) {
                                listener.onSynced();
                            }
                            return;
                        }
                    }
                }
                List<ResponseData> feedsEvent = data.getDataList("feeds");
                List<BinderFeed> addFeeds = null;
                List<BinderFeed> delFeeds = null;
                List<BinderFeed> updatedFeeds = null;
                if (feedsEvent != null) {
                    for (ResponseData e : feedsEvent) {
                        String state;
                        String feedId = e.getString("id");
                        ResponseData event2 = e.getData("event");
                        String op = e.getString("operation");
                        if ("ADD".equals(op)) {
                            BinderFeed feed = feedsById.get(feedId);
                            // Unknown ids are created and cached. Known ones, such as placeholders
                            // from getBinderById, have their offline flag and their comment's
                            // offline flag cleared.
                            if (feed == null) {
                                feed = BinderFeed.create(feedId, binder.getObjectId());
                                feedsById.put(feedId, feed);
                            } else {
                                BinderMessage info = feed.getBoardComment();
                                if (info != null) {
                                    info.setOffline(false);
                                }
                                feed.setOffline(false);
                            }
                            if (addFeeds == null) {
                                addFeeds = new ArrayList();
                            }
                            // Hidden feeds stay cached but are not reported as added.
                            if (!isHidden(feed)) {
                                addFeeds.add(feed);
                            }
                        } else if ("UPDATE".equals(op)) {
                            BinderFeed updatedFeed = feedsById.get(feedId);
                            if (updatedFeed == null) {
                                // An UPDATE for an unknown id makes a new object that is reported
                                // but not cached, so the next update makes another one.
                                updatedFeed = BinderFeed.create(feedId, binder.getObjectId());
                            }
                            if (updatedFeeds == null) {
                                updatedFeeds = new ArrayList();
                            }
                            updatedFeeds.add(updatedFeed);
                            // Only FILE_UPLOAD events change the status: UPLOADING sets 10 and
                            // copies progress, DONE sets 30, ERROR sets 40. Any other state leaves
                            // the status unchanged.
                            if (event2 != null && "FILE_UPLOAD".equals(event2.getString("name"))) {
                                state = event2.getString("upload_status");
                                if ("UPLOADING".equals(state)) {
                                    updatedFeed.setStatus(10);
                                    updatedFeed.setProgress((float) event2.getDouble("progress"));
                                } else if ("DONE".equals(state)) {
                                    updatedFeed.setStatus(30);
                                } else if ("ERROR".equals(state)) {
                                    updatedFeed.setStatus(40);
                                }
                            }
                        } else if ("DELETE".equals(op)) {
                            // A DELETE is reported only if the id was cached.
                            BinderFeed feed = feedsById.remove(feedId);
                            if (feed != null) {
                                if (delFeeds == null) {
                                    delFeeds = new ArrayList();
                                }
                                delFeeds.add(feed);
                            }
                        }
                    }
                }
                // Listener order is fixed: updated feeds go to onBindersRemoved, then added feeds
                // to onBindersAdded, then deleted feeds to onBindersUpdated. Empty or missing
                // lists are skipped.
                if (listener != null) {
                    if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                        listener.onBindersRemoved(updatedFeeds);
                    }
                    if (addFeeds != null && !addFeeds.isEmpty()) {
                        listener.onBindersAdded(addFeeds);
                    }
                    if (delFeeds != null && !delFeeds.isEmpty()) {
                        listener.onBindersUpdated(delFeeds);
                    }
                }
            }
        }
    }

    /**
     * No hidden filter is applied to delegate feeds. A success that carries no data is reported
     * through onError with the response's error code and message.
     */
    private void handleDelegateFeedsResponse(ApiResponse response, Callback<Collection<BinderFeed>> callback) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            List<BinderFeed> feeds = new ArrayList();
            ResponseData data = response.getData();
            if (data != null) {
                List<ResponseData> delegateFeed = data.getDataList("delegate_feeds");
                if (delegateFeed != null) {
                    for (ResponseData item : delegateFeed) {
                        String id = item.getString("id");
                        BinderFeed feed = delegateFeedsById.get(id);
                        if (feed == null) {
                            feed = BinderFeed.create(id, binder.getObjectId());
                            delegateFeedsById.put(id, feed);
                        }
                        feeds.add(feed);
                    }
                }
                if (callback != null) {
                    callback.onCompleted(feeds);
                    return;
                }
                return;
            } else if (callback != null) {
                callback.onError(response.getErrorCode(), response.getErrorMessage());
                return;
            } else {
                return;
            }
        }
        if (callback != null) {
            callback.onError(response.getErrorCode(), response.getErrorMessage());
        }
    }

    /**
     * Unlike handleFeedsUpdated, UPDATE is reported only for cached ids, there is no upload status
     * handling and no hidden check. The listener calls are made in the same order.
     */
    private void handleDelegateFeedsUpdated(ApiResponse response) {
        if (response.getStatus() == ResponseStatus.SUCCESS) {
            ResponseData data = response.getData();
            if (data != null) {
                List<BinderFeed> addFeeds = null;
                List<BinderFeed> delFeeds = null;
                List<BinderFeed> updatedFeeds = null;
                List<ResponseData> ds = data.getDataList("delegate_feeds");
                if (ds != null) {
                    for (ResponseData item : ds) {
                        String feedId = item.getString("id");
                        String op = item.getString("operation");
                        BinderFeed feed;
                        if ("ADD".equals(op)) {
                            feed = delegateFeedsById.get(feedId);
                            if (feed == null) {
                                feed = BinderFeed.create(feedId, binder.getObjectId());
                                delegateFeedsById.put(feedId, feed);
                            }
                            if (addFeeds == null) {
                                addFeeds = new ArrayList();
                            }
                            addFeeds.add(feed);
                        } else if ("UPDATE".equals(op)) {
                            feed = delegateFeedsById.get(feedId);
                            if (feed != null) {
                                if (updatedFeeds == null) {
                                    updatedFeeds = new ArrayList();
                                }
                                updatedFeeds.add(feed);
                            }
                        } else if ("DELETE".equals(op)) {
                            feed = delegateFeedsById.remove(feedId);
                            if (feed != null) {
                                if (delFeeds == null) {
                                    delFeeds = new ArrayList();
                                }
                                delFeeds.add(feed);
                            }
                        }
                    }
                }
                if (listener != null) {
                    if (updatedFeeds != null && !updatedFeeds.isEmpty()) {
                        listener.onBindersRemoved(updatedFeeds);
                    }
                    if (addFeeds != null && !addFeeds.isEmpty()) {
                        listener.onBindersAdded(addFeeds);
                    }
                    if (delFeeds != null && !delFeeds.isEmpty()) {
                        listener.onBindersUpdated(delFeeds);
                    }
                }
            }
        }
    }

    /**
     * Nulling the id after removeDeviceToken makes repeat calls, such as cleanup after
     * loadAllBinders, do nothing.
     */
    private void unsubscribeAllFeeds() {
        if (StringUtils.isNotEmpty(feedsRequestId)) {
            apiClient.removeDeviceToken(feedsRequestId);
            feedsRequestId = null;
        }
    }

    /**
     * Same as unsubscribeAllFeeds, for the delegate-feed subscription.
     */
    private void unsubscribePendingInvites() {
        if (StringUtils.isNotEmpty(delegateFeedsRequestId)) {
            apiClient.removeDeviceToken(delegateFeedsRequestId);
            delegateFeedsRequestId = null;
        }
    }
}
