/*
 * Shows one board's feed and files in a ResourceListView. It turns user actions into calls on the
 * feed, file-listing, upload and summary services, and turns their events back into view updates.
 * setData builds those services for the board and registers this object as a listener; attachView
 * then binds the view and uses commentManager, so setData must run first. Each upload first asks
 * for the target folder's listing to pick a name, then sends by URI or path, and pendingUploads
 * counts outstanding uploads in a batch. cleanup releases each service and nulls it, so the null
 * checks below turn later calls into no-ops.
 */
package app.sr;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.FeedServiceImpl;
import app.media.MediaProcessTask;
import app.notify.NotificationController;
import app.signing.FileInfo;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;
import app.util.FilePathUtils;
import app.util.UserCapUtil;
import app.youtube.TextReplacements;
import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;

import core.AppContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FeedPresenter implements BinderResourceView, BinderService.BinderListener, BinderApi2.BinderEventListener, OnChatContentFilteredListener {

    public static final String TAG = "q";

    private BinderService feedManager;

    private BinderFileInteractor fileLoader;

    private BinderApi2 commentManager;

    private ResourceListView view;

    private UserBinder binder;

    /**
     * Outstanding uploads in the current batch from showImportedUris or showUploadedNames. It is
     * set to the batch size, and each success or failure in uploadResourceFile lowers it by one.
     * The view hears onUploadDone once it reaches zero or below, so a batch of 3 reports after the
     * third result.
     */
    private int pendingUploads = 0;

    /**
     * Holds the board id of binder as its object id. It is built in setData and handed to the feed
     * listener, file loader and uploader, and it is read again by showCount and onCleared, so
     * those also depend on setData having run.
     */
    private Binder2 chat;

    private ChatMessageApi fileUploader;

    /**
     * Always answers through callback.onCompleted, never onError. The result is the value
     * EntityFileUtil.buildUniqueNameFrom derives from fileName and the folder's current files, or
     * null when the loader is gone or the listing fails. Callers treat an empty or null name as a
     * reason to stop.
     */
    private void loadSubFiles(@Nullable BinderFolder folder, @NonNull String fileName, @NonNull Callback<String> callback) {
        if (fileLoader == null) {
            callback.onCompleted(null);
            return;
        }
        fileLoader.fetchFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                callback.onCompleted(EntityFileUtil.buildUniqueNameFrom(fileName, files));
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, error);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * A non-empty preferredName wins outright. Otherwise the text after the last separator of
     * currentName is used, so "/sdcard/DCIM/a.gif" gives "a.gif" and "a.gif" stays as it is. When
     * both are null or empty the result is "".
     */
    private static String chooseFileName(@Nullable String currentName, @Nullable String preferredName) {
        String fileName = preferredName;
        if (!TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        String entityName = currentName;
        if (!TextUtils.isEmpty(entityName)) {
            // Take the file name from entity
            int index = entityName.lastIndexOf(File.separator);
            if (index >= 0) {
                entityName = entityName.substring(index + 1);
            }
            return entityName;
        }
        return "";
    }

    /**
     * Each service is cleaned and then nulled. Afterwards loadSubFiles completes with null and the
     * upload, feed and comment paths all skip their work, for example showChannelFile stops at its
     * empty-name check.
     */
    @Override
    public void cleanup() {
        if (commentManager != null) {
            commentManager.cleanup();
            commentManager = null;
        }
        if (feedManager != null) {
            feedManager.cleanup();
            feedManager = null;
        }
        if (fileUploader != null) {
            fileUploader.cleanup();
            fileUploader = null;
        }
        if (fileLoader != null) {
            fileLoader.cleanup();
            fileLoader = null;
        }
    }

    /**
     * Uploads a single video. A missing info or URI ends the call silently, as does a size over
     * the user cap. The name comes from loadSubFiles, and the upload result ends the view's
     * progress with onUploadDone whether it succeeds or fails.
     */
    @Override
    public void showBinderFile(MediaProcessTask.VideoInfo info, BinderFolder folder) {
        if (info == null || (info.uri == null)) {
            Log.e(TAG, "createVideo(), info is null");
            return;
        }
        if (UserCapUtil.exceedsMaxFileSize(info.getSize())) {
            Log.w(TAG, "createVideoFile: exceed max file size!");
            return;
        }
        // The size is wrapped in a one-element array so the same hint rule used for batches
        // applies here. The hint is shown only while a view is attached.
        if (FileSizeFormatter.shouldShowHint(new long[]{info.getSize()}) && view != null) {
            view.showSelectionHint();
        }
        loadSubFiles(folder, info.getName(), new Callback<String>() {
            @Override
            public void onCompleted(String fileName) {
                if (TextUtils.isEmpty(fileName)) {
                    return;
                }
                if (fileUploader == null) {
                    return;
                }
                Callback<BinderFile> callback = new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile entity) {
                        if (view != null) {
                            view.onUploadDone();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, error);
                        if (view != null) {
                            view.onUploadDone();
                            view.showFailure(errorCode, error);
                        }
                    }
                };

                // A URI is preferred over a path. With neither present, no upload starts and the
                // view never receives onUploadDone for this file.
                if (info.uri != null) {
                    fileUploader.uploadFileMessage(folder, info.uri, fileName, false, null, callback);
                } else if (!TextUtils.isEmpty(info.path)) {
                    fileUploader.sendTextMessage(folder, info.path, fileName, false, null, callback);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, error);
                if (view != null) {
                    view.onUploadDone();
                    view.showFailure(errorCode, error);
                }
            }
        });
    }

    /**
     * Each item is handed to showChannelFile independently, so one item's failure does not stop
     * the rest. A null list is logged and ignored, and an empty list does nothing.
     */
    @Override
    public void showChannelFiles(List<MediaProcessTask.MediaItem> items, BinderFolder folder) {
        if (items == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        }
        if (items.size() > 0) {
            for (MediaProcessTask.MediaItem item : items) {
                showChannelFile(item, folder);
            }
        }
    }
    /**
     * Uploads one image through createMessageRequest using the item's dimensions and preview path.
     * A path rejected by UserCapUtil ends the call before any listing is fetched. Success is
     * silent, and failures reach the view only through showFailure, without onUploadDone.
     */
    @Override
    public void showChannelFile(MediaProcessTask.MediaItem item, BinderFolder folder) {
        if (UserCapUtil.isPathRejected(item.path)) {
            return;
        }
        loadSubFiles(folder, chooseFileName(item.path, null), new Callback<String>() {
            @Override
            public void onCompleted(String fileName) {
                if (TextUtils.isEmpty(fileName)) {
                    return;
                }
                if (fileUploader == null) {
                    return;
                }
                // Keep the original file for GIF images
                if (!TextUtils.isEmpty(item.path) && UiUtils.isGifFile(item.path)) {
                    item.originalSize = true;
                }
                // The full path is passed as the last file argument only when originalSize is set,
                // either by the caller or by the GIF check above; otherwise null is passed there.
                fileUploader.createMessageRequest(folder, item.path, fileName, item.width, item.height, item.previewPath, item.originalSize ? item.path : null, false, null, new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile feedFile) {

                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                        if (view != null) {
                            view.showFailure(errorCode, error);
                        }
                    }
                });
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                if (view != null) {
                    view.showFailure(errorCode, error);
                }
            }
        });
    }

    /**
     * Asks commentManager to create a binder of the given type, using binder's display name and
     * chat's description. Only type 40 reacts on success, by showing the empty state, and errors
     * are ignored. It needs setData first because chat is read here.
     */
    @Override
    public void showCount(int type) {
        if (commentManager != null) {
            commentManager.createBinder(type, BinderUtil2.getBinderDisplayName(binder), chat.getDescription(), new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (type == 40) {
                        if (view != null) {
                            view.showNoResources();
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String error) {

                }
            });
        }
    }

    /**
     * Fetches one page with the fixed arguments 0L and 1000. A null result is dropped, and errors
     * are only logged, so the view keeps what it had.
     */
    private void loadFeeds() {
        if (feedManager != null) {
            feedManager.loadBinderPage(0L, 1000, null, new Callback<Collection<BinderFeed>>() {
                @Override
                public void onCompleted(Collection<BinderFeed> feeds) {
                    if (feeds == null) {
                        return;
                    }

                    // The collection is cast to a List and filtered in place, so the object the
                    // service returned is itself trimmed before it reaches the view.
                    List<BinderFeed> filtered = filterFeeds((List<BinderFeed>) feeds);
                    if (view != null) {
                        view.showListRefresh(filtered);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.d(TAG, "loadFeedsBy, error={}, message={}", errorCode, error);
                }
            });
        }
    }

    /**
     * The order matters: chat must carry the board id before registerListener, signDocument and
     * markMessageRead receive it. The uploader reports content checks back through
     * onChatContentFiltered once this object is set as its listener.
     */
    @Override
    public void setData(UserBinder binder) {
        this.binder = binder;
        feedManager = new FeedServiceImpl();
        chat = new Binder2();
        chat.setObjectId(binder.getBoardId());
        feedManager.registerListener(chat, this);
        commentManager = new BinderRepository();
        fileLoader = new BinderFileManager();
        fileLoader.signDocument(chat, null, null);

        fileUploader = new ChatFileCreator();
        fileUploader.setChatContentFilteredListener(this);
        fileUploader.markMessageRead(chat);
    }

    /**
     * New feeds mark the binder read and clear its notifications, show only the supported feed
     * types, then reload the file list, since added feeds can come with new files.
     */
    @Override
    public void onBindersAdded(List<BinderFeed> feedList) {
        resetBinder();

        List<BinderFeed> filtered = filterFeeds(feedList);
        if (view != null) {
            view.showBinderResources(filtered);
        }
        refreshFiles();
    }

    /**
     * The updated list goes to the view unfiltered and is followed by a file-list reload. The
     * binder is not marked read here, unlike for additions and removals.
     */
    @Override
    public void onBindersUpdated(List<BinderFeed> feedList) {
        if (view != null) {
            view.showRemovedResources(feedList);
        }
        refreshFiles();
    }

    /**
     * Marks the binder read and passes the list to the view unfiltered. The file list is not
     * reloaded.
     */
    @Override
    public void onBindersRemoved(List<BinderFeed> feedList) {
        resetBinder();

        if (view != null) {
            view.showAddedResources(feedList);
        }
    }

    /**
     * Registers this object for commentManager events and requests the binder summary. A null
     * commentManager means setData was not called, or cleanup has already run.
     */
    @Override
    public void attachView(ResourceListView view) {
        this.view = view;
        commentManager.addEventListener(this);
        commentManager.fetchBinderSummary(binder, null);
    }

    /**
     * Edits an existing feed after running every entry from TextReplacements.getReplacements()
     * through String.replaceAll. Keys are therefore regular expressions, and `$` or backslash in a
     * value has replacement meaning.
     */
    @Override
    public void showResourceAdded(BinderFeed resource, String content) {
        if (feedManager != null) {
            String finalContents = content;
            for (Map.Entry<String, String> rep : TextReplacements.getReplacements().entrySet()) {
                finalContents = finalContents.replaceAll(rep.getKey().toString(), rep.getValue().toString());
            }
            // The untouched text is sent as the original only when a replacement changed it;
            // otherwise "" is sent. For example, when nothing matches, finalContents equals
            // content and "" goes along.
            String originalContents = finalContents.equals(content) ? "" : content;
            feedManager.updateBinder(resource, finalContents, originalContents, null, false, null, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.e(TAG, "updateCommentOffline errorCode = {}, message = {}", errorCode, error);
                }
            });
        }
    }

    /**
     * Calls setBinderLocked with false on the given feed; a null feed is ignored, and the outcome
     * is only logged on error.
     */
    @Override
    public void showResource(BinderFeed feed) {
        if (feed == null){
            return;
        }
        if (feedManager != null) {
            feedManager.setBinderLocked(feed, false, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.e(TAG, "deleteFeed errorCode = {}, message = {}", errorCode, error);
                }
            });
        }
    }

    /**
     * Creates a new feed from the text, applying the same regex replacements as showResourceAdded.
     */
    @Override
    public void showError(String content) {
        if (feedManager != null) {
            String finalContents = content;
            for (Map.Entry<String, String> rep: TextReplacements.getReplacements().entrySet()){
                finalContents = finalContents.replaceAll(rep.getKey().toString(), rep.getValue().toString());
            }
            // Unlike showResourceAdded, an unchanged text sends null rather than "" as the
            // original.
            String originalContents = finalContents.equals(content) ? null : content;
            feedManager.createBinderWithMembers(finalContents, originalContents, null, null, new Callback<BinderFeed>() {
                @Override
                public void onCompleted(BinderFeed result) {

                }

                @Override
                public void onError(int errorCode, String error) {
                    Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, error);
                }
            });
        }
    }

    /**
     * Null URIs are skipped. A URI with no readable name gets a random UUID as its name, and a URI
     * that yields no FileInfo is dropped.
     */
    @Override
    public void showImportedUris(BinderFolder folder, List<Uri> list) {
        List<FileInfo> infos = new ArrayList<>(list.size());

        for (Uri uri : list) {
            if (uri != null) {
                FileInfo info = FilePathUtils.getDocumentFile(AppContext.getContext(), uri);
                if (info != null && TextUtils.isEmpty(info.getName())) {
                    // Fall back to a random name when none is known
                    info.setName(UUID.randomUUID().toString());
                }
                if (info != null) {
                    infos.add(info);
                }
            }
        }

        // A rejection covers the whole batch: nothing is uploaded and pendingUploads keeps its
        // earlier value.
        if (UserCapUtil.areFilesRejected(infos)) {
            return;
        }
        if (FileSizeFormatter.shouldShowHintForFiles(infos) && view != null) {
            view.showSelectionHint();
        }
        // The count must be set before any upload starts, because each callback decrements it and
        // checks for zero.
        pendingUploads = infos.size();

        for (FileInfo info : infos) {
            uploadResourceFile(folder, info, null);
        }
    }

    /**
     * Same flow as showImportedUris, but each non-empty string is read as a file path through
     * FileInfo.fromPath.
     */
    @Override
    public void showUploadedNames(BinderFolder folder, List<String> names) {
        List<FileInfo> infos = new ArrayList<>(names.size());

        for (String name : names) {
            if (TextUtils.isEmpty(name)) {
                continue;
            }
            FileInfo info = FileInfo.fromPath(name);
            if (info != null && TextUtils.isEmpty(info.getName())) {
                // Fall back to a random name when none is known
                info.setName(UUID.randomUUID().toString());
            }
            if (info != null) {
                infos.add(info);
            }
        }
        if (UserCapUtil.areFilesRejected(infos)) {
            return;
        }
        if (FileSizeFormatter.shouldShowHintForFiles(infos) && view != null) {
            view.showSelectionHint();
        }
        pendingUploads = infos.size();
        for (FileInfo info : infos) {
            uploadResourceFile(folder, info, null);
        }
    }

    /**
     * Every path through the callbacks that reaches a result decrements pendingUploads exactly
     * once, so a batch's onUploadDone waits for all its files. The optional callback receives the
     * same outcome after the view has been updated.
     */
    private void uploadResourceFile(final BinderFolder folder, final FileInfo info, final Callback<BinderFile> callback) {
        loadSubFiles(folder, info.getName(), new Callback<String>() {
            @Override
            public void onCompleted(String fileName) {
                Callback<BinderFile> newCallback = new Callback<BinderFile>() {

                    @Override
                    public void onCompleted(BinderFile file) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        // The check uses less-or-equal, so a count already below zero still
                        // triggers onUploadDone rather than waiting forever.
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.onUploadDone();
                        }
                        if (callback != null) {
                            callback.onCompleted(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String error) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.onUploadDone();
                        }
                        if (view != null) {
                            view.showFailure(errorCode, error);
                        }
                        if (callback != null) {
                            callback.onError(errorCode, error);
                        }
                    }
                };
                if (info.getUri() != null) {
                    fileUploader.uploadFileMessage(folder, info.getUri(), fileName, false, null, newCallback);
                } else if (!TextUtils.isEmpty(info.getPath())) {
                    fileUploader.sendTextMessage(folder, info.getPath(), fileName, false, null, newCallback);
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, error);
                pendingUploads--;
                if (pendingUploads <= 0 && view != null) {
                    view.onUploadDone();
                }
                if (view != null) {
                    view.showFailure(errorCode, error);
                }
            }
        });
    }

    /**
     * Reloads the top-level listing by passing a null folder. A missing loader or a failed fetch
     * sends null to the view, which lets it clear the list instead of keeping stale entries.
     */
    private void refreshFiles() {
        if (fileLoader == null) {
            if (view != null) {
                view.showUploadedFiles(null);
            }
            return;
        }
        fileLoader.fetchFiles(null, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                if (view != null) {
                    view.showUploadedFiles(list);
                }
            }

            @Override
            public void onError(int code, String error) {
                if (view != null) {
                    view.showUploadedFiles(null);
                }
            }
        });
    }

    /**
     * Removes, in place, every feed whose type is not 200, 102, 250 or 104, and returns the same
     * list. For example, types [200, 7, 104] become [200, 104].
     */
    private List<BinderFeed> filterFeeds(List<BinderFeed> feeds) {
            // Keep only the supported feed types
            for (Iterator<BinderFeed> iterator = feeds.iterator(); iterator.hasNext(); ) {
                BinderFeed feed = iterator.next();
                int type = feed.getType();
                if (type != 200 && type != 102 && type != 250 && type != 104) {
                    iterator.remove();
                }
            }
        return feeds;
    }

    /**
     * Marks the binder as read and cancels its notifications by board id. It does nothing before
     * setData.
     */
    private void resetBinder() {
        if (binder != null) {
            binder.markAsRead3(null);
            NotificationController.getInstance().cancelForBinder(binder.getBoardId());
        }
    }

    /**
     * Passes chat's status to the view, narrowed to int by the cast.
     */
    @Override
    public void onCleared() {
        if (view != null) {
            view.showProgressCount((int) chat.getAcdSrStatus());
        }
    }

    /**
     * Every callback checks view for null, so results that arrive after this point are dropped
     * instead of reaching a detached view.
     */
    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSynced() {
    }

    /**
     * Marks the binder read once syncing ends, the same step taken on feed additions and removals.
     */
    @Override
    public void onSyncCompleted() {
        resetBinder();
    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> list) {

    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onConnected() {
    }

    /**
     * Hides the view's empty state when the connection drops.
     */
    @Override
    public void onDisconnected() {
        if (view != null) {
            view.hideEmptyState();
        }
    }

    @Override
    public void onFailure(int code, String error) {

    }

    @Override
    public void onRequestError(int code, String error) {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {

    }

    @Override
    public void onError2(int response, String message) {

    }

    @Override
    public void onEntityChanged(BoardUser boardUser, long type) {

    }

    @Override
    public void onProgress(int percent) {

    }

    /**
     * A successful load starts all binders loading, then refreshes the feed list and the file
     * list. Nothing happens after cleanup has nulled feedManager.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        if (feedManager != null) {
            feedManager.loadAllBinders(null);
            loadFeeds();
            refreshFiles();
        }
    }

    /**
     * Checks size first and then type, so content that fails both reports only the
     * unsupported-size message. Each rejection answers the filter with false and returns early.
     */
    @Override
    public void onChatContentFiltered(ChatContent content, ChatContentFilter chatContentFilter) {
        if (!UiUtils.isContentSizeAccepted(content)) {
            if (chatContentFilter != null) {
                chatContentFilter.handle(false);
            }
            if (view != null) {
                view.showUnsupportedContent();
            }
            return;
        }
        if (!UiUtils.isContentTypeAccepted(content)) {
            if (chatContentFilter != null) {
                chatContentFilter.handle(false);
            }
            if (view != null) {
                view.showInvalidContent();
            }
            return;
        }
        // Content that passes both checks is accepted by answering the filter with true. No view
        // update is made for accepted content.
        if (chatContentFilter != null) {
            chatContentFilter.handle(true);
        }
    }
}
