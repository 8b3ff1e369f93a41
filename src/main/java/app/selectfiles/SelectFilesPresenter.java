/*
 * Loads the folder tree and files of one binder for the picker and pushes each folder's contents
 * to the attached view. initialize creates the repository and the folder manager. attachView
 * listens for the binder load and starts fetching it. Each load, and each folder or file change
 * the manager reports, reloads the current folder in full. setCurrentFolder switches folders, and
 * publishSelection broadcasts the chosen files on the default EventBus. cleanup releases the
 * manager and the repository, after which initialize must run again.
 */
package app.selectfiles;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.common.EntityListListener;
import com.belrazo.binder.ui.common.FolderListener;
import com.belrazo.binder.ui.common.FolderManager;
import com.belrazo.util.Log;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.fileinfo.FileItem;
import app.payload.ItemPayload;

import java.util.ArrayList;
import java.util.List;

public class SelectFilesPresenter extends BasePresenter<SelectFilesListView, Binder2> implements SelectFilesPresenterView, EntityListListener, FolderListener {
    private static final String TAG = "f";
    private String binderId;
    private BinderApi2 fileManager;
    private BinderFolder currentFolder = null;
    private FolderManager folderList;
    /**
     * Registered at most once per repository; initialize resets it so the next attach registers on
     * the new repository.
     */
    private BinderApi2.NoOpBinderEventListener onlineListener = null;


    private void loadFoldersAndFiles() {
        Log.d(TAG, "getFoldersAndFiles");
        // Does nothing while no view is attached.
        if (this.view != null) {
            this.view.showProgress();
            // Progress is shown around openFolder, and the folder and file maps are read after it
            // returns.
            this.folderList.openFolder(this.currentFolder);
            this.view.hideProgress();
            // An empty folder of type 30 falls back to the root
            if (this.currentFolder != null && this.currentFolder.getFolderType() == 30 && this.folderList.getFileMap().isEmpty()) {
                this.setCurrentFolder(null);
                return;
            }
            // The view receives copies of the map values, so later changes to the manager's maps
            // do not alter the lists it holds.
            this.view.showFoldersAndFiles(new ArrayList<BinderFolder>(this.folderList.getFolderMap().values()), new ArrayList<BinderFile>(this.folderList.getFileMap().values()));
        }
    }

    @Override
    public void publishSelection(List<FileItem> selectedFiles, Bundle data) {
        // action_id comes from the fragment arguments, 0 if absent, and the same bundle is
        // attached as both data and extras.
        ItemPayload payload = new ItemPayload(selectedFiles, data.getInt("action_id"));
        payload.setData(data);
        payload.setExtras(data);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    @Override
    public void attachView(SelectFilesListView view) {
        super.attachView(view);
        Log.d(TAG, "onViewCreate: ");
        // The load listener is created and registered only once, while binder info is fetched on
        // every attach; each successful load reloads the current folder.
        if (this.onlineListener == null) {
            this.onlineListener = new BinderApi2.NoOpBinderEventListener(){

                @Override
                public void onBinderLoadSuccess(boolean online) {
                    SelectFilesPresenter.this.loadFoldersAndFiles();
                }
            };
            this.fileManager.addEventListener(this.onlineListener);
        }
        this.fileManager.fetchBinderInfo(this.binderId, null);
    }

    @Override
    public void cleanup() {
        super.cleanup();
        Log.d(TAG, "cleanup: ");
        if (this.folderList != null) {
            this.folderList.cleanup();
            this.folderList = null;
        }
        if (this.fileManager != null) {
            this.fileManager.cleanup();
            this.fileManager = null;
        }
        this.currentFolder = null;
        this.binderId = null;
    }

    @Override
    public void initialize(Binder2 binder, boolean enableLegacyFolders, boolean showSignFolders) {
        Log.d(TAG, "initialize: enableLegacyFolders={}, showSignFolders={}", enableLegacyFolders, showSignFolders);
        this.fileManager = new BinderRepository();
        this.onlineListener = null;
        // binder must be non-null here; its id is kept for fetchBinderInfo.
        this.binderId = binder.getObjectId();
        // This presenter is passed as both listener arguments, so every callback below triggers a
        // full reload.
        this.folderList = new FolderManager(binder, this, this, enableLegacyFolders, showSignFolders);
    }

    @Override
    public void setCurrentFolder(BinderFolder folder) {
        this.currentFolder = folder;
        this.loadFoldersAndFiles();
    }

    @Override
    public void onFoldersLoaded(@NonNull List<? extends BinderFolder> folders) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onItemsAdded(@NonNull List<? extends BinderFile> files) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onItemsUpdated(@NonNull List<? extends BinderFile> items) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onItemsRemoved(@NonNull List<? extends BinderFile> items) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onFolderAdded(@NonNull BinderFolder folder) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onFolderChanged(@NonNull BinderFolder folder) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onFoldersAdded(@NonNull List<? extends BinderFolder> folders) {
        this.loadFoldersAndFiles();
    }

    @Override
    public void onFoldersUpdated(@NonNull List<? extends BinderFolder> folders) {
        this.loadFoldersAndFiles();
    }

}
