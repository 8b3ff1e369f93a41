/*
 * Drives a folder picker over one binder. setData opens a file manager and a binder repository and
 * registers on the EventBus. attachView asks the repository for the binder info and reloads the
 * current folder once a sync completes or an online load succeeds. setCurrentFolder fetches the
 * subfolders and files of a folder into two shared references, which the view always receives
 * together. submitSelection posts the chosen folder and its file names on the EventBus. setData
 * must run before attachView and setCurrentFolder, because both use the objects it creates.
 */
package app.folder;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.util.Log;

import app.board.helpers.CollectionUtils;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.payload.ItemPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

public class SelectFolderPresenter extends BasePresenter<SelectFolderView, Binder2> implements SelectFilesPresenter, BinderFileInteractor.FolderListener {

    private final static String TAG = "SelectFolderPresenter";

    /**
     * Lists loaded for the current folder. Null means the fetch has not completed since the folder
     * was last set or the board was unloaded.
     */
    private AtomicReference<List<BinderFolder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<BinderFile>> subFiles = new AtomicReference<>();
    private BinderFolder currentFolder;
    private BinderFileInteractor folderRepo;
    private BinderApi2 boardLoader;
    private String boardId;
    /**
     * When true, cleanup keeps the board loaded and the EventBus registration alive until an
     * ItemPayload of type 204 arrives.
     */
    private final boolean lazyUnloadBoard;
    private final boolean showAttachments;

    public SelectFolderPresenter(boolean lazyUnloadBoard, boolean showAttachments) {
        Log.d(TAG, "SelectFolderPresenterImpl: lazyUnloadBoard={}, showAttachments={}",
                lazyUnloadBoard, showAttachments);
        this.lazyUnloadBoard = lazyUnloadBoard;
        this.showAttachments = showAttachments;
    }

    /**
     * True when folder's parent is the current folder. The reference test also covers both being
     * null, so a folder with no parent counts as a child while no current folder is set; otherwise
     * equals decides.
     */
    private boolean isCurrentFolder(BinderFolder folder) {
        if (folder == null) {
            return false;
        }

        EntityBase parentFolder = folder.getParentFolder();
        if (currentFolder == parentFolder) {
            return true;
        }

        if (parentFolder != null && parentFolder.equals(currentFolder)) {
            return true;
        }

        return false;
    }

    /**
     * Releases both data sources and forgets all per-board state. After this, createFolder returns
     * early because folderRepo is null.
     */
    private void unloadBoard() {
        Log.i(TAG, "unloadBoard: ");
        if (folderRepo != null) {
            folderRepo.cleanup();
            folderRepo = null;
        }

        if (boardLoader != null) {
            boardLoader.cleanup();
            boardLoader = null;
        }

        currentFolder = null;
        boardId = null;
        subFolders.set(null);
        subFiles.set(null);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Folder Listener Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onFoldersRemoved(List<BinderFolder> folders) {

    }

    @Override
    public void onFoldersAdded(List<BinderFolder> moved) {
        if (moved == null || moved.isEmpty()) {
            return;
        }
        // Keep only the sub folders of the current folder, remove the others from the list
        for (Iterator<BinderFolder> it = moved.iterator(); it.hasNext(); ) {
            BinderFolder folder = it.next();
            if (!isCurrentFolder(folder)) {
                it.remove();
            }
        }

        // The caller's own list is trimmed by the loop above, and the view is shown it even when
        // every entry was removed.
        if (view != null) {
            view.showSubFolders(moved);
        }
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> removedFolder) {

    }

    @Override
    public void onCleared2() {

    }

    @Override
    public void onFolderChanged(BinderFolder f) {

    }

    @Override
    public void onFilesUpdated(List<BinderFile> files) {

    }

    @Override
    public void onFilesCreated(List<BinderFile> files) {

    }

    @Override
    public void onFilesRemoved(List<PageEntity> files) {

    }

    @Override
    public void onFilesAdded(List<PageEntity> files) {

    }

    @Override
    public void onFileMoved(List<PageEntity> files) {

    }

    @Override
    public void onFilesDeleted(List<BinderFile> files) {

    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    // Presenter Implementation
    //////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void setData(Binder2 binder) {
        // The file manager gets this presenter as its folder listener. boardLoader and boardId are
        // set here because attachView needs both.
        folderRepo = new BinderFileManager();
        folderRepo.startSigning(binder, showAttachments, this, null);
        EventBus.getDefault().register(this);
        boardLoader = new BinderRepository();
        boardId = binder.getBoardId();
    }

    @Override
    public void cleanup() {
        super.cleanup();
        Log.i(TAG, "cleanup: mLazyUnloadBoard={}", lazyUnloadBoard);
        // With lazy unload the presenter stays subscribed, so a later type-204 event can still
        // unload the board.
        if (!lazyUnloadBoard) {
            unloadBoard();
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void attachView(SelectFolderView view) {
        super.attachView(view);

        // Progress stays visible until setCurrentFolder runs from one of the listener callbacks
        // below.
        this.view.showProgress();
        boardLoader.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onSyncCompleted() {
                // Reloads whatever folder is current, which is null until one is chosen.
                SelectFolderPresenter.this.setCurrentFolder(currentFolder);
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                // An offline load is ignored; only an online load or a finished sync triggers a
                // reload.
                if (online) {
                    SelectFolderPresenter.this.setCurrentFolder(currentFolder);
                }
            }
        });
        boardLoader.fetchBinderInfo(boardId, null);
    }

    @Override
    public void createFolder(String folderName) {
        if (folderRepo == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        // The new folder is created inside currentFolder. Progress is hidden on both success and
        // error, but only success reaches onFolderCreated.
        folderRepo.createFolder(folderName, currentFolder, new Callback<BinderFolder>() {
            @Override
            public void onCompleted(BinderFolder folder) {
                if (view != null) {
                    view.hideProgress();
                    view.onFolderCreated(folder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    @Override
    public void setCurrentFolder(BinderFolder folder) {
        // previous is captured before the swap so the view can be told which folder was left.
        BinderFolder previous = currentFolder;
        currentFolder = folder;

        if (view != null) {
            view.showCurrentFolder(folder);
            view.onCurrentFolderChanged(previous, folder);
        }

        // Clearing first keeps lists from the previous folder from being shown with the new one.
        subFolders.set(null);
        subFiles.set(null);
        // Each callback compares this captured folder with currentFolder by reference. It drops
        // its result if another setCurrentFolder call has run since, e.g. a slow reply for folder
        // A arriving after B was opened.
        final BinderFolder requested = folder;

        folderRepo.fetchSubFolders(currentFolder, new Callback<List<BinderFolder>>() {
            @Override
            public void onCompleted(List<BinderFolder> folders) {
                if (requested != currentFolder) {
                    return;
                }
                SelectFolderPresenter.this.subFolders.set(folders);
                if (view != null) {
                    // Both lists are passed each time. The first reply shows with the other list
                    // still null, and the second reply fills in both.
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message);
            }
        });

        folderRepo.fetchFiles(currentFolder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                if (requested != currentFolder) {
                    return;
                }
                SelectFolderPresenter.this.subFiles.set(files);
                if (view != null) {
                    view.showFolderContents(subFolders.get(), subFiles.get());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
            }
        });

        // This runs right after the requests are issued, so it shows whatever lists are already
        // set, with null for replies not yet arrived. It also hides progress without waiting for
        // them.
        if (view != null) {
            view.hideProgress();
            view.showFolderContents(subFolders.get(), subFiles.get());
        }
    }

    @Subscribe
    public void onSubscribeActionEvent(ItemPayload ap) {
        // Only type 204 is handled. The board is unloaded only when the event data equals boardId,
        // but the presenter unregisters for any type-204 event.
        if (ap.getType() == 204) {
            // Unload the board only when the event refers to it
            if (TextUtils.equals(boardId, (String) ap.getData())) {
                unloadBoard();
            }
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void submitSelection(UserBinder userBinder, Bundle arguments) {
        // arguments must not be null. The action id is read from it, and the same Bundle, with
        // folder and file names added, becomes the payload's extras.
        ItemPayload ap = new ItemPayload(userBinder, arguments.getInt("action_id"));
        if (currentFolder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(currentFolder);
            // Wrapped with Parceler so the value object can travel in the Bundle; omitted when no
            // folder is current.
            arguments.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }
        // Set current file list
        List<BinderFile> files = subFiles.get();
        // Collects the names of the loaded files in list order, e.g. files a.pdf and b.png give
        // [a.pdf, b.png]. A null or empty list leaves the key absent.
        if (!CollectionUtils.isEmpty(files)) {
            ArrayList<String> fileNames = new ArrayList<>(files.size());
            for (BinderFile bf : files) {
                fileNames.add(bf.getName());
            }
            arguments.putStringArrayList("arg_file_list", fileNames);
        }
        ap.setExtras(arguments);
        // Any ItemPayload subscriber receives this, including this presenter while it is
        // registered.
        EventBus.getDefault().post(ap);
    }
}
