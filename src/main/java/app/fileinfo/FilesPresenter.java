/*
 * Presents one binder's file area: it loads the binder and its settings, tracks the folder being
 * shown, and turns user actions such as rename, delete, share, move, copy, pin and download into
 * calls on file interactors and repositories, whose callbacks then update the attached view.
 * setData must run before attachView, because attachView and most actions use the repository that
 * setData creates; cleanup releases that repository, the folder manager and the EventBus
 * registration. Some actions are finished later by events: setFilesToMove and setFilesToCopy store
 * a pending list that move and copy events consume, and the share methods fill the selection lists
 * and pendingEmailFile, which email events consume. The view may be detached while requests are in
 * flight, so callbacks check view2 before touching it.
 */
package app.fileinfo;

import android.os.Bundle;
import android.text.TextUtils;

import app.binder.client.LoggerProvider;
import app.binder.model.BinderElement;
import app.binder.model.BoardUser;
import app.binder.model.Bot;
import app.binder.model.KeyValue;
import app.board.PinList;
import app.board.helpers.LocalBoardUtils;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderInteractor;
import app.callback.BinderRepository;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.EventListener2;
import app.callback.PageController;
import app.callback.TaskRepository;
import app.callback.TodoListInteractor;
import app.callback.TodoProfileInteractor;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import core.AppContext;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import app.board.helpers.FileNameUtils;
import app.payload.ActionEvent;
import app.payload.ItemPayload;
import util.StringUtils;
import app.util.BinderUtil2;
import app.util.EntityFileUtil;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.common.EntityListListener;
import com.belrazo.binder.ui.common.FolderListener;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.ContactInfo;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class FilesPresenter extends BasePresenter<BinderView, Binder2> implements FileListView, AnnotationSource, ItemProvider, BinderApi2.FolderListener, EntityListListener, FolderListener {
    private static final String TAG = "FilesPresenter";
    /**
     * Repository created in setData and cleared in cleanup. attachView and the file actions call
     * it directly, so they must run between those two calls.
     */
    private BinderApi2 dataManager;
    /**
     * Object id of the binder. The download methods put it into the link path they build.
     */
    private String boardId;
    /**
     * Set by attachView and cleared by detachView. A null value means no screen is attached, and
     * results that arrive then are not shown.
     */
    private BinderView view2;
    private Binder2 binder;
    private PinList pinManager;
    /**
     * Set by updateSocialSuspended from key/value lists. While true, isEditable returns false.
     */
    private boolean socialSuspended;
    /**
     * Filled from the settings fetched after the binder loads, and false until they arrive.
     */
    private boolean hasBoardOwnerDelegate;
    private FolderManager fileListManager;
    /**
     * Folder being shown. openFolder replaces it, and navigateUp stops once it is null.
     */
    private BinderFolder currentFolder;

    /**
     * Set by setFilesToMove and consumed by the next move event, whatever its outcome.
     */
    private List<BinderFile> pendingMoveFiles;
    private List<BinderFile> pendingCopyFiles;
    /**
     * Converted PDF of a signature file, stored by shareFile and emailed by event 112 with choice
     * 2, then cleared.
     */
    private ResourceEntity pendingEmailFile;
    /**
     * The three selection lists are replaced by the share callbacks, read by event 112 with choice
     * 3, and set to null by cleanup.
     */
    private List<BinderFile> selectedFiles = new ArrayList<>();
    private List<BinderFolder> selectedFolders = new ArrayList<>();
    private List<PageEntity> selectedEntries = new ArrayList<>();
    /**
     * Holds the element list from the latest completed annotation load, which getAnnotations
     * returns.
     */
    private AtomicReference<List<BinderElement>> elementsRef = new AtomicReference<>();
    /**
     * Stops createFolder from starting a local board sync more than once. cleanup resets it.
     */
    private boolean localSyncStarted;

    /**
     * Settings tags read by canShare and canCopyMoveToOtherBinder, and null until the settings
     * fetch delivers them.
     */
    private Map<String, String> tags;

    /**
     * Recursive test: a folder is empty only when it has no files, where a null list counts as
     * none, and each subfolder is empty too. For example, a folder with no files whose only
     * subfolder holds one file is not empty.
     */
    private boolean isFolderEmpty(BinderFolder entry) {
        List<BinderFile> files = entry.getFiles();
        if (files != null && !files.isEmpty()) {
            return false;
        } else {
            for (BinderFolder folder : entry.getFolders()) {
                if (!isFolderEmpty(folder)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Reloads the list, shows progress, then assigns the pending files to the target binder and
     * folder under names made unique from the names the dialog supplied.
     */
    private void moveFiles(final UserBinder userBinder, BinderFolder folder, List<String> names) {
        // The files to move come from setFilesToMove(). With no target binder or nothing pending,
        // the pending list is cleared so a later event cannot move a stale selection.
        if (userBinder == null || (pendingMoveFiles == null)) {
            pendingMoveFiles = null;
            return;
        }
        if (view2 != null) {
            view2.reloadList();
        }
        showProgress();
        BinderFileInteractor fileManager = new BinderFileManager();
        // Each action here builds its own BinderFileManager and passes it the current binder
        // through signDocument before the file call.
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        // The names the user typed are combined with the pending files, so the names sent line up
        // with the files being moved.
        List<String> uniqueNames = EntityFileUtil.buildUniqueNames(pendingMoveFiles, names);
        fileManager.assignFiles(pendingMoveFiles, userBinder, folder, uniqueNames, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                // Cleared on success as on error, so a later event cannot repeat the move.
                pendingMoveFiles = null;
                hideProgress();
                if (view2 != null) {
                    // On success the view switches to the target binder. On error only the dialog
                    // is dismissed.
                    view2.showBinder(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                pendingMoveFiles = null;
                hideProgress();
                if (view2 != null) {
                    view2.dismissDialog();
                }
                Log.e(TAG, "Error when moveFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    private void copyFiles(final UserBinder userBinder, BinderFolder folder, List<String> names) {
        // Same guard as moveFiles, for the list set by setFilesToCopy().
        if (userBinder == null || (pendingCopyFiles == null)) {
            pendingCopyFiles = null;
            return;
        }
        showProgress();
        BinderFileInteractor fileManager = new BinderFileManager();
        // A config flag chooses whether the copy is uploaded with its feed suppressed, and the
        // flag is passed on to uploadFiles.
        boolean suppressFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        List<String> uniqueNames = EntityFileUtil.buildUniqueNames(pendingCopyFiles, names);
        // The copy addresses the target by binder id, unlike the move, which passes the UserBinder
        // itself.
        fileManager.uploadFiles(pendingCopyFiles, userBinder.getBinderId(), folder, uniqueNames, suppressFeed, false, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> response) {
                // Cleared on both outcomes so the next copy event needs a fresh setFilesToCopy() call.
                pendingCopyFiles = null;
                hideProgress();
                if (view2 != null) {
                    view2.showBinderInfo(userBinder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                pendingCopyFiles = null;
                hideProgress();
                if (view2 != null) {
                    view2.hideError();
                }
                Log.e(TAG, "Error when copyFiles: errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * Only the first entry named API_BELRAZO_SOCIAL_SUSPENDED is used. The value "1" sets
     * suspension, and any other value, including null, clears it. A list without the key leaves
     * the flag unchanged.
     */
    private void updateSocialSuspended(List<KeyValue> values) {
        if (values != null) {
            for (KeyValue value : values) {
                // Matching is exact and case-sensitive on the key name.
                if (value.getName().equals("API_BELRAZO_SOCIAL_SUSPENDED")) {
                    socialSuspended = "1".equals(value.getValue());
                    if (view2 != null) {
                        // The view is refreshed only when the key is found, not for lists without
                        // it.
                        view2.showSignDone();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Fetches the binder's users. When the profile's binder info asks for extra members, a second
     * fetch runs and its users are appended to the first list before one combined list goes to the
     * view. Errors from either fetch are ignored, so the view keeps the assignees it had.
     */
    private void loadMembers() {
        if (dataManager != null) {
            dataManager.fetchEntities(false, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> users) {
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().includeExtraMembers()) {
                        dataManager.fetchMyBinders(new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> extraUsers) {
                                // Appends to the list delivered by the outer callback rather than
                                // to a copy.
                                users.addAll(extraUsers);
                                if (view2 != null) {
                                    view2.showAssignees(users);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                            }
                        });
                    } else if (view2 != null) {
                        view2.showAssignees(users);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }


    /**
     * Registers with EventBus so onSubscribeEvent receives actions, then builds the repository,
     * the pin list and the folder manager for this binder. cleanup undoes the registration, so the
     * two calls pair up.
     */
    @Override
    public void setData(Binder2 binder2) {
        EventBus.getDefault().register(this);
        this.binder = binder2;
        dataManager = new BinderRepository();
        boardId = binder2.getObjectId();
        pinManager = new PinList(LoggerProvider.getInstance(), binder.getObjectId());
        fileListManager = new FolderManager(binder2, this, this, true, true);
    }

    /**
     * Shows progress and registers a listener for binder events, then asks for the binder info.
     * The listener's load-success handler starts the follow-up fetches and opens the current
     * folder, and that step hides the progress.
     */
    @Override
    public void attachView(BinderView view) {
        view2 = view;
        view.showProgress();
        dataManager.registerListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onConnected() {
                if (view2 != null) {
                    view2.showSignDone();
                }
            }

            // The settings, key/value, member and bot fetches are started together and not
            // awaited. The folder opens at once with whatever state is already held.
            @Override
            public void onBinderLoadSuccess(boolean online) {
                if (dataManager != null) {
                    dataManager.fetchSettings(new Callback<Map<String, Object>>() {
                        @Override
                        public void onCompleted(Map<String, Object> response) {
                            if (response.containsKey("has_board_owner_delegate")) {
                                // The settings value is cast straight to boolean, so the key is
                                // expected to hold one.
                                hasBoardOwnerDelegate = (boolean) response.get("has_board_owner_delegate");
                            }

                            if (response.containsKey("tags")) {
                                // These tags feed canShare() and canCopyMoveToOtherBinder(). Until they
                                // arrive, both return true.
                                tags = (Map<String, String>) response.get("tags");
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                        }
                    });
                    dataManager.fetchFolders(new Callback<List<KeyValue>>() {
                        @Override
                        public void onCompleted(List<KeyValue> response) {
                            updateSocialSuspended(response);
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                    loadMembers();
                    dataManager.fetchMembers(new Callback<List<Bot>>() {
                        @Override
                        public void onCompleted(List<Bot> bots) {
                            if (view2 != null) {
                                view2.showMembers(bots);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String message) {

                        }
                    });
                }
                // On the first load currentFolder is still null, so this opens the top level. On a
                // reload it redraws the folder that was being shown.
                openFolder(currentFolder);

            }

            @Override
            public void onEntitiesAddedEvent(List<BoardUser> users) {
                loadMembers();
            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> removedMembers) {
                if (view2 != null) {
                    view2.showSignDone();
                }

                // Only when the folder shown has type 30: if the removed users include the current
                // user, the folder is reopened through clearSelection, and the member list is
                // reloaded either way.
                if (currentFolder != null && currentFolder.getFolderType() == 30) {
                    for (BoardUser user : removedMembers) {
                        if (user.isMyself()) {
                            clearSelection();
                            break;
                        }
                    }
                    loadMembers();
                }
            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> updatedMembers) {
                loadMembers();
            }
        }, this);

        // Starts the load that ends in onBinderLoadSuccess on the listener above.
        dataManager.fetchBinderInfo(boardId, null);
    }

    @Override
    public void detachView() {
        view2 = null;
    }

    /**
     * The item and folder change handlers below log and forward the list to the view only while
     * one is attached.
     */
    @Override
    public void onItemsRemoved(List<? extends BinderFile> items) {
        Log.d(TAG, "onBinderFilesDeleted: ");
        if (view2 != null) {
            view2.showShareTargets(items);
        }
    }

    @Override
    public void onItemsUpdated(List<? extends BinderFile> items) {
        Log.d(TAG, "onBinderFilesUpdated: ");
        if (view2 != null) {
            view2.showFolders(items);
        }
    }

    @Override
    public void onItemsAdded(List<? extends BinderFile> items) {
        Log.d(TAG, "onBinderFilesCreated: ");
        if (view2 != null) {
            view2.showFolderList(items);
        }
    }

    @Override
    public void onFoldersAdded(List<? extends BinderFolder> folders) {
        Log.d(TAG, "onBinderFoldersCreated: ");
        if (view2 != null) {
            view2.appendItems(folders);
        }
    }

    @Override
    public void onFoldersUpdated(List<? extends BinderFolder> folders) {
        Log.d(TAG, "onBinderFoldersUpdated: ");
        if (view2 != null) {
            view2.removeItems(folders);
        }
    }

    @Override
    public void onFoldersRemoved(List<? extends BinderFolder> folders) {
        Log.d(TAG, "onBinderFoldersDeleted: ");
        if (view2 != null) {
            view2.showFileList(folders);
        }
    }

    @Override
    public void onFileOrderUpdated(BinderFolder folder) {
        Log.d(TAG, "onBinderFileOrderUpdated: ");
        if (view2 != null) {
            view2.refreshSort();
        }
    }

    /**
     * Reopens the parent of the folder passed in, which also becomes currentFolder.
     */
    @Override
    public void onFolderChanged(BinderFolder folder) {
        Log.d(TAG, "onCurrentFolderDeleted: ");
        openFolder(folder.getParentFolder());
    }

    @Override
    public boolean isSyncing() {
        // Reports whether BinderUtil2 classes the binder as a channel entity.
        return BinderUtil2.isChannelEntity(binder);
    }

    @Override
    public boolean canShare() {
        // A missing tag map or key means sharing is allowed. A present key allows it only for the
        // exact value "1", so "0" or "true" give false.
        if (tags == null || !tags.containsKey("Show_Share")) {
            return true;
        }
        return tags.get("Show_Share").equals("1");
    }

    @Override
    public boolean canCopyMoveToOtherBinder() {
        // Same rule as canShare, applied to the Allow_CopyMove_AnotherBinder tag.
        if (tags == null || !tags.containsKey("Allow_CopyMove_AnotherBinder")) {
            return true;
        }
        return tags.get("Allow_CopyMove_AnotherBinder").equals("1");
    }

    @Override
    public void setFilesToMove(List<BinderFile> items) {
        // Only stores the list. The move runs when a type 126 event arrives for module 5.
        pendingMoveFiles = items;
    }

    @Override
    public void setFilesToCopy(List<BinderFile> items) {
        // Only stores the list. The copy runs when a type 125 event arrives.
        pendingCopyFiles = items;
    }

    @Override
    public void onFoldersAdded2(List<KeyValue> values) {
        // All three key/value change callbacks feed the same flag update.
        updateSocialSuspended(values);
    }

    @Override
    public void onFoldersUpdated2(List<KeyValue> values) {
        updateSocialSuspended(values);
    }

    @Override
    public void onFoldersRemoved2(List<KeyValue> values) {
        updateSocialSuspended(values);
    }

    @Override
    public void clearSelection() {
        // Reopening the current folder rebuilds its contents and the view's edit state.
        openFolder(currentFolder);
    }

    @Override
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    @Override
    public BinderFolder getEntry() {
        return currentFolder;
    }

    /**
     * Suspension wins first. For a channel binder the user does not own, any removed admin makes
     * it read-only, and otherwise the first admin member decides, giving true unless that admin is
     * limited. When neither branch returns, for instance in a channel with no admin member or any
     * binder the user owns, the result is BinderUtil2.isLargeGroup. Example: a channel whose first
     * admin is not limited gives true.
     */
    @Override
    public boolean isEditable() {
        if (socialSuspended) {
            return false;
        } else if (BinderUtil2.isChannelEntity(binder) && !binder.getOwner().isMyself()) {
            for (BoardUser user : binder.getRemovedUsers()) {
                if (user.isAdminType()) {
                    return false;
                }
            }
            for (BoardUser user : binder.getMembers()) {
                if (user.isAdminType()) {
                    return !user.isLimited();
                }
            }
        }
        return BinderUtil2.isLargeGroup(binder);
    }

    @Override
    public void renameFile(BinderFile item, String name) {
        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        // the dialog offers the name without its extension: the file keeps its extension
        if (!StringUtils.hasExtension(name) && !StringUtils.isEmpty(item.getFileExtension())) {
            // For example, a name of "report" on a file with extension "pdf" becomes "report.pdf".
            // A name that already has an extension is sent unchanged.
            name = name + "." + item.getFileExtension();
        }
        // Success needs no action here. Errors are only logged.
        fileManager.renameFile2(item, name, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFile(), errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    /**
     * Deletes a folder only when it and all its subfolders hold no files. Otherwise nothing is
     * sent, progress is hidden and the view stops refreshing.
     */
    @Override
    public void deleteFolder(BinderFolder item) {
        showProgress();
        if (isFolderEmpty(item)) {
            BinderFileInteractor fileManager = new BinderFileManager();
            fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
            fileManager.deleteFolder(item, true, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String message) {
                    hideProgress();
                    Log.e(TAG, "deleteFolder(), errorCode={}, message={}",
                            errorCode, message);
                }
            });

        } else {
            hideProgress();
            if (view2 != null) {
                view2.stopRefreshing();
            }
        }
    }

    /**
     * Makes the given folder current, updates the view's item state, lets the folder manager load
     * it, then shows its folders and files. Without a view only currentFolder changes, and the
     * folder manager is not asked to open anything.
     */
    @Override
    public void openFolder(BinderFolder item) {
        BinderFolder oldValue = currentFolder;
        currentFolder = item;
        if (view2 != null) {
            view2.removeItem(item);
            view2.swapItems(oldValue, item);
            // Folder types 30 and 20 are shown read-only with the folder itself displayed. Any
            // other folder, including null, is editable and shows no item.
            if (item != null && item.getFolderType() == 30) {
                view2.setEditable(false);
                view2.showItem(item);
            } else if (item != null && item.getFolderType() == 20) {
                view2.setEditable(false);
                view2.showItem(item);
            } else {
                view2.setEditable(true);
                view2.showItem(null);
            }
            fileListManager.openFolder(item);
            view2.hideProgress();
            // A type 30 folder that loads with no files is left for the top level. The recursive
            // call ends there because null is never type 30.
            if (currentFolder != null && currentFolder.getFolderType() == 30 && fileListManager.getFileMap().isEmpty()) {
                openFolder(null);
            } else {
                // Copies the manager's maps into new lists, so the view does not hold the maps'
                // live value collections.
                view2.showContents(new ArrayList<>(fileListManager.getFolderMap().values()), new ArrayList<>(fileListManager.getFileMap().values()));
            }
        }
    }

    @Override
    public void renameFolder(BinderFolder item, String name) {
        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        // The folder name is sent exactly as given, with none of the extension handling that
        // renameFile applies.
        fileManager.renameFolder(item, name, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {

            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "renameFolder(), errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    @Override
    public void navigateUp() {
        if (currentFolder != null) {
            // At the top level, where currentFolder is null, nothing happens.
            openFolder(currentFolder.getParentFolder());
        }
    }

    /**
     * A local binder that has not started syncing is first synced to the server. The resulting
     * binder is then fetched and a CREATE_FOLDER ActionEvent carrying the title is posted for
     * whoever handles it. A server binder creates the folder directly inside currentFolder and
     * opens it on success. A local binder whose sync has already started matches neither branch,
     * so the call does nothing.
     */
    @Override
    public void createFolder(String title) {
        if (!localSyncStarted && binder.isLocal()) {
            LocalBoardUtils.syncLocalBoard(binder.getObjectId(), new Callback<String>() {
                @Override
                public void onCompleted(String response) {
                    Log.i(TAG, "syncLocalBoard: response={}", response);
                    InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(response, new Callback<UserBinder>() {
                        @Override
                        public void onCompleted(UserBinder response) {
                            Log.i(TAG, "queryBinder: success");
                            ActionEvent actionEvent = new ActionEvent(ActionEvent.Trigger.CREATE_FOLDER, binder.getObjectId(), response);
                            actionEvent.setTitle(title);
                            EventBus.getDefault().post(actionEvent);
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            Log.e(TAG, "queryBinder: errorCode={}, message={}", errorCode, message);
                        }
                    });
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, message);
                }
            });
            // Set as soon as the sync starts, before its result arrives, so a second call during
            // the sync does not start another one.
            localSyncStarted = true;
        } else if (!binder.isLocal() && fileListManager != null) {
            if (view2 != null) {
                view2.showProgress();
            }
            // A null currentFolder is passed through as the parent.
            fileListManager.getBinderRepo().createFolder(title, currentFolder, new Callback<BinderFolder>() {
                @Override
                public void onCompleted(BinderFolder response) {
                    if (view2 != null) {
                        view2.hideProgress();
                    }
                    openFolder(response);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onError(), errorCode={}, message={}",
                            errorCode, message);
                    if (view2 != null) {
                        view2.hideProgress();
                    }
                }
            });
        }
    }

    @Override
    public void cancelUpload(BinderFile file) {
        if (fileListManager != null) {
            // An upload is cancelled by deleting its file through the folder manager's repository.
            // The result is only logged.
            fileListManager.getBinderRepo().deleteFile(file, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "cancelUploadingFile(), success!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Releases the folder manager and the repository and resets the pin list, then drops all
     * per-binder state. After this the selection lists are null, so a share callback or email
     * event arriving later has no lists to work on.
     */
    @Override
    public void cleanup() {
        if (fileListManager != null) {
            fileListManager.cleanup();
            fileListManager = null;
        }
        if (dataManager != null) {
            dataManager.cleanup();
            dataManager = null;
        }
        if (pinManager != null) {
            pinManager.reset();
        }
        currentFolder = null;
        boardId = null;
        pendingCopyFiles = null;
        pendingMoveFiles = null;
        selectedFiles = null;
        selectedEntries = null;
        selectedFolders = null;
        elementsRef.set(null);
        localSyncStarted = false;
        // Pairs with the register call in setData.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Creates an interactor for the given task, gives it the pages, and releases it in both
     * callbacks so it does not outlive the request.
     */
    @Override
    public void attachToTodo(TaskEntity entity, List<EntityBase> pages) {
        BinderInteractor fileManager = new TodoProfileInteractor();
        fileManager.registerListener(entity, null);
        fileManager.deleteItems(pages, new Callback<Void>() {
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createReferences(), errorCode={}, message={}",
                        errorCode, message);
                fileManager.cleanup();
            }

            @Override
            public void onCompleted(Void response) {
                fileManager.cleanup();
            }
        });
    }

    @Override
    public void shareFolder(BinderFolder item) {
        if (view2 != null) {
            view2.showProgress();
        }
        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        // On success the selection is replaced by this folder alone, ready for a later email event
        // with choice 3. This happens only while a view is attached.
        fileManager.refreshFolder(item, new EventListener2() {
            @Override
            public void onSuccess(String url, String previewUrl, String downloadUrl) {
                if (view2 != null) {
                    view2.hideProgress();
                    selectedFiles.clear();
                    selectedFolders.clear();
                    selectedEntries.clear();
                    selectedFolders.add(item);
                    view2.showUpdate(item, url, previewUrl, downloadUrl);
                }

            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}",
                        errorCode, message);
                if (view2 != null) {
                    view2.hideProgress();
                    view2.showActionResult(item, errorCode, message);
                }
            }
        });

    }

    @Override
    public void shareFile(BinderFile item) {
        // Signature files share their converted PDF. The PDF is kept as pendingEmailFile for an
        // email event with choice 2, and the selection lists are left unchanged. Other files
        // follow the same path as shareFolder, and the file alone becomes the selection.
        if (item instanceof SignatureFile) {
            pendingEmailFile = ((SignatureFile)item).getConvertedPdf();
            // No progress indicator is shown on this path, and a failure is only logged.
            dataManager.updateRecord(pendingEmailFile, new EventListener2() {
                @Override
                public void onSuccess(String url, String previewUrl, String downloadUrl) {
                    if (view2 != null) {
                        view2.showUpdate(item, url, previewUrl, downloadUrl);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e(TAG, "onRequestPublicViewUrlFailed() called with: code = {}, message = {}", errorCode, message);
                }
            });
        } else {
            if (view2 != null) {
                view2.showProgress();
            }
            BinderFileInteractor fileManager = new BinderFileManager();
            fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
            fileManager.refreshFile(item, new EventListener2() {
                @Override
                public void onSuccess(String url, String previewUrl, String downloadUrl) {
                    if (view2 != null) {
                        view2.hideProgress();
                        selectedFiles.clear();
                        selectedFolders.clear();
                        selectedEntries.clear();
                        selectedFiles.add(item);
                        view2.showUpdate(item, url, previewUrl, downloadUrl);
                    }
                }

                @Override
                public void onFailure(int errorCode, String message) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                    if (view2 != null) {
                        view2.hideProgress();
                        view2.showActionResult(item, errorCode, message);
                    }
                }
            });
        }
    }

    @Override
    public void deleteFiles(List<BinderFile> items) {
        // Only the first item's type is checked. When it is a signature file, only that first item
        // is deleted, through the repository. Otherwise the whole list goes to deleteFiles2.
        if (items != null && items.get(0) instanceof SignatureFile) {
            dataManager.deleteRecord(items.get(0), new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                }
            });
        }else {
            BinderFileInteractor fileManager = new BinderFileManager();
            fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
            fileManager.deleteFiles2(items, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {

                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    /**
     * Receives EventBus actions posted by other screens and dispatches on the payload type. The
     * codes 126 and 125 finish a pending move or copy, 120 dismisses loading, and 112 sends an
     * email.
     */
    @Subscribe
    public void onSubscribeEvent(ItemPayload action) {
        switch (action.getType()) {
            case 126: {
                Bundle bundle = action.getExtras();
                int moduleId = bundle.getInt("action_module");
                // Only module 5 triggers the move, and other modules leave the pending list in
                // place.
                if (moduleId == 5) {
                    BinderFolder folder = null;
                    BinderFolderVO vo;
                    // A missing folder value object leaves folder null, and that null is passed on
                    // as the target folder.
                    if ((vo = Parcels.unwrap(bundle.getParcelable("BinderFolderVO"))) != null) {
                        folder = vo.toBinderFolder();
                    }
                    ArrayList<String> list = bundle.getStringArrayList("arg_file_list");
                    // The tag carries the target binder. A null tag makes moveFiles drop the
                    // pending list.
                    UserBinder collabPage = (UserBinder) action.getTag();
                    moveFiles(collabPage, folder, list);
                }
                break;
            }
            case 125: {
                BinderFolder folder = null;
                BinderFolderVO vo;
                if ((vo = Parcels.unwrap(action.getExtras().getParcelable("BinderFolderVO"))) != null) {
                    folder = vo.toBinderFolder();
                }
                copyFiles((UserBinder) action.getTag(), folder, action.getExtras().getStringArrayList("arg_file_list"));
                break;
            }
            case 120: {
                Bundle args = action.getExtras();
                // Reacts only when the request came from this files screen.
                if (args != null && "FILES".equals(args.getString("REQUEST_FROM"))) {
                    if (view2 != null) {
                        view2.dismissLoading();
                    }
                }
                break;
            }
            case 112: {
                // Collects the contacts' addresses first. A null contact list gives an empty
                // address list.
                int choice = action.getExtras().getInt("email_public_link_type");
                List<ContactInfo> list = (List<ContactInfo>) action.getTag();
                List<String> emails = new ArrayList<>();
                if (list != null) {
                    for (ContactInfo contactInfo : list) {
                        emails.add(contactInfo.getEmail());
                    }
                }
                if (view2 != null) {
                    view2.reloadList();
                }
                if (choice == 3) {
                    // Returns from the handler when nothing was selected, so no email is sent.
                    if (selectedFiles.size() == 0 && selectedFolders.size() == 0 && selectedEntries.size() == 0) {
                        return;
                    }
                    BinderFileInteractor fileManager = new BinderFileManager();
                    // Passes the presenter's own binder rather than the repository's current
                    // binder.
                    fileManager.signDocument(binder, null, null);
                    fileManager.shareFiles(selectedFolders, selectedFiles, selectedEntries, emails, null, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void response) {
                            Log.d(TAG, "emailPublicViewUrl onCompleted");
                            // The selection is cleared on both outcomes, so each email needs a
                            // fresh share first.
                            selectedFiles.clear();
                            selectedFolders.clear();
                            selectedEntries.clear();
                        }

                        @Override
                        public void onError(int errorCode, String message) {
                            selectedFiles.clear();
                            selectedFolders.clear();
                            selectedEntries.clear();
                            Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                        }
                    });
                } else if (choice == 2){
                    // Emails the signature PDF stored by shareFile, if any, and clears it on
                    // either outcome.
                    if (pendingEmailFile != null) {
                        dataManager.updateMembers(pendingEmailFile, emails, null, new Callback<Void>() {
                            @Override
                            public void onCompleted(Void response) {
                                Log.d(TAG, "emailPublicViewUrl onCompleted");
                                pendingEmailFile = null;
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "emailPublicViewUrl errorCode = {}, message = {}", errorCode, message);
                                pendingEmailFile = null;
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Points a task interactor at the current binder, then runs the search with the given query
     * and member ids. The result goes straight to the caller's callback.
     */
    @Override
    public void createTodo(String query, List<String> memberIds, Callback<TaskEntity> callback) {
        TodoListInteractor todoCreator = new TodoListInteractor();
        todoCreator.watchTasks(dataManager.getCurrentBinder(), null);
        todoCreator.searchTasks(query, null, memberIds, 0, 0, callback);
    }

    /**
     * Starts loading the page's elements and returns at once with elementsRef. If the callback has
     * already run, the caller gets the new list. Otherwise it gets the list from an earlier call,
     * or null.
     */
    @Override
    public List<BinderElement> getAnnotations(PageEntity page) {
        BinderRequests pageManager = new PageController();
        pageManager.bindListener(page, null);
        pageManager.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> response) {
                elementsRef.set(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}",
                        errorCode, message);
            }
        });
        return elementsRef.get();
    }

    /**
     * Builds a link to the board by keeping the token part of the server's download URL. The name
     * shown is the resource's display name, or for a signature file its second display name with
     * removeExtension applied and ".pdf" appended. Nothing happens when download or the repository
     * is null.
     */
    @Override
    public void handleDownloadLink(final String preFix, final ResourceEntity download, final BinderFile item) {
        if (download != null) {
            if (dataManager != null) {
                showProgress();
                dataManager.updateRecord(download, new EventListener2() {
                    @Override
                    public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                        Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", viewUrl,
                                pictureUrl, downloadUrl);
                        String url = AppContext.getInstance().getServerUrl() + "/board/" + boardId + preFix;
                        // Keeps everything from the last "&t=" onward. For example, with server S,
                        // board B, prefix P and a download URL ending in "?id=7&t=9", the result
                        // is S + "/board/" + B + P + "&t=9".
                        int index = downloadUrl.lastIndexOf("&t=");
                        String downloadWithAT = downloadUrl.substring(index, downloadUrl.length());
                        downloadUrl = url + downloadWithAT;
                        if (view2 != null) {
                            String name = download.getDisplayName();
                            if (item instanceof SignatureFile) {
                                String tempFileName = ((SignatureFile)item).getDisplayName2();
                                tempFileName = FileNameUtils.removeExtension(tempFileName);
                                tempFileName = tempFileName + ".pdf";
                                name = tempFileName;
                            }
                            view2.showFolderInfo(downloadUrl, name, item);
                        }
                        // Progress is hidden even when no view is attached.
                        hideProgress();
                    }

                    @Override
                    public void onFailure(int errorCode, String message) {
                        Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, message);
                        if (view2 != null) {
                            // On failure the resource's own URL is used if it has one, and the
                            // view gets the resource's file rather than the item. With no URL the
                            // error is shown.
                            String downloadUrl = download.getUrl();
                            if (TextUtils.isEmpty(downloadUrl)) {
                                view2.showMessage(errorCode, message);
                            } else {
                                String name = download.getDisplayName();
                                if (item instanceof SignatureFile) {
                                    String tempFileName = ((SignatureFile)item).getDisplayName2();
                                    tempFileName = FileNameUtils.removeExtension(tempFileName);
                                    tempFileName = tempFileName + ".pdf";
                                    name = tempFileName;
                                }
                                view2.showFolderInfo(downloadUrl, name, download.getResourceFile());
                            }
                        }
                        hideProgress();
                    }
                });
            }
        }
    }

    /**
     * Only the first page sets the file name. It is the file's name, or the page's sequence number
     * when that is empty, with ".mp4" added for page type 70 and ".html" for page type 20. When a
     * PDF is requested (isSource false), everything from the first dot is cut and ".pdf" appended.
     */
    @Override
    public void handleDownloadFiles(final String preFix, List<PageEntity> list, boolean isSource) {
        if (list == null || list.isEmpty()) {
            return;
        }
        final PageEntity item = list.get(0);
        final BinderFile file = item.getFile();
        String fileName = null;
        if (file != null) {
            fileName = file.getName();
        }
        if (TextUtils.isEmpty(fileName)) {
            fileName = String.valueOf(item.getSequence());
        }
        if (item.getPageType() == 70) {
            fileName += ".mp4";
        }
        if (item.getPageType() == 20) {
            fileName += ".html";
        }
        if (!isSource) {
            // Example: "notes.v2.docx" becomes "notes.pdf", and sequence 5 with page type 70 goes
            // "5.mp4" then "5.pdf".
            if (fileName.contains(".")) {
                fileName = fileName.substring(0, fileName.indexOf("."));
            }
            fileName = fileName + ".pdf";
        }
        final String finalFileName = fileName;
        if (view2 != null) {
            view2.showProgress();
        }
        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        // All pages are sent, while the name comes from the first. The link is rebuilt with the
        // same "&t=" rule as handleDownloadLink.
        fileManager.moveFiles2(null, list, new EventListener2() {
            @Override
            public void onSuccess(String viewUrl, String pictureUrl, String downloadUrl) {
                Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", viewUrl,
                        pictureUrl, downloadUrl);
                String url = AppContext.getInstance().getServerUrl() + "/board/" + boardId + preFix;
                int index = downloadUrl.lastIndexOf("&t=");
                String downloadWithAT = downloadUrl.substring(index, downloadUrl.length());
                downloadUrl = url + downloadWithAT;
                if (view2 != null) {
                    view2.hideProgress();
                    view2.showFolderInfo(downloadUrl, finalFileName, file);
                }
            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}",
                        errorCode, message);
                if (view2 != null) {
                    view2.hideProgress();
                    view2.showMessage(errorCode, message);
                }
            }
        });
    }

    @Override
    public void setPinned(String entryId, String pinId, boolean isPin) {
        if (pinManager != null) {
            if (isPin) {
                pinManager.createPin2(entryId, pinId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view2 != null) {
                            view2.onPinChanged(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            } else {
                pinManager.deletePin2(entryId, pinId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void response) {
                        if (view2 != null) {
                            view2.onPinChanged(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + message);
                    }
                });
            }
        }
    }

    /**
     * The list version of shareFile. On success the selection becomes all the given files, ready
     * for an email event with choice 3.
     */
    @Override
    public void shareFiles(List<BinderFile> folders){
        if (view2 != null) {
            view2.showProgress();
        }
        BinderFileInteractor fileManager = new BinderFileManager();
        fileManager.signDocument(dataManager.getCurrentBinder(), null, null);
        fileManager.moveFiles2(folders, null, new EventListener2() {
            @Override
            public void onSuccess(String url, String previewUrl, String downloadUrl) {
                if (view2 != null) {
                    view2.hideProgress();
                    selectedFiles.clear();
                    selectedFolders.clear();
                    selectedEntries.clear();
                    selectedFiles.addAll(folders);
                    view2.showUpdate(folders, url, previewUrl, downloadUrl);
                }

            }

            @Override
            public void onFailure(int errorCode, String message) {
                Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, message);
                if (view2 != null) {
                    view2.hideProgress();
                    view2.showActionResult(folders, errorCode, message);
                }
            }
        });
    }

    /**
     * Sends the decline with its reason and hides progress on both outcomes. An error of 400 with
     * the message "item object not found" shows the empty state, and any other error shows the
     * no-permission view.
     */
    @Override
    public void declineSignature(final SignatureFile signatureFile, final String reason){
        Log.i(TAG, "declineSign() called with: signatureFile = {}, reason = {}", signatureFile, reason);
        showProgress();
        dataManager.moveItem(signatureFile, reason, new Callback<Void>() {
            @Override
            public void onCompleted(Void response) {
                Log.i(TAG, "declineSignatureFile - onCompleted() called with: response = {}", response);
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "declineSignatureFile - onError() called with: errorCode = {}, message = {}", errorCode, message);
                hideProgress();
                if (view2 != null) {
                    if (errorCode == 400 && "item object not found".equals(message)) {
                        view2.showEmptyState();
                    }else {
                        view2.showNoPermission();
                    }
                }
            }
        });
    }
}
