/*
 * Loads and tracks the files of one binder for an SrListView. setData must run first: it builds a
 * Binder2 from the board id, creates the summary loader and the file loader, and hands the Binder2
 * and this presenter to the file loader through signDocument. attachView then registers for binder
 * events and requests the binder summary. When onBinderLoadSuccess arrives, loadAttachments
 * fetches the files and passes them to showAllSrs. Later file creations and deletions are
 * forwarded as additions and removals, and the other events are ignored.
 */
package app.sr;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;

import app.binder.model.BoardUser;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.Callback;

import java.util.List;

public class SrAttachmentPresenter implements SrListPresenter, BinderApi2.BinderEventListener, BinderFileInteractor.FolderListener {
    /**
     * Set by attachView and cleared by detachView; every forwarding callback checks it, so results
     * that arrive after detach are dropped.
     */
    private SrListView view;
    private UserBinder binder;
    /**
     * Carries only the board id of binder and is passed to the file loader in setData.
     */
    private Binder2 binderEntity;
    private BinderApi2 attachmentLoader;
    private BinderFileInteractor listLoader;

    /**
     * With no file loader (before setData or after cleanup) the view gets a null list at once
     * instead of waiting. Otherwise both outcomes end in showAllSrs, and the error case passes
     * null.
     */
    private void loadAttachments() {
        if(listLoader == null) {
            if(view != null) {
                view.showAllSrs(null);
            }
            return;
        }

        listLoader.fetchFiles(null, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                if(view != null) {
                    view.showAllSrs(binderFiles);
                }
            }

            @Override
            public void onError(int code, String message) {
                if(view != null) {
                    view.showAllSrs(null);
                }
            }
        });
    }

    @Override
    public void setData(UserBinder binder) {
        // binder must be non-null here, because its board id is read on the next lines.
        this.binder = binder;
        binderEntity = new Binder2();
        binderEntity.setObjectId(this.binder.getBoardId());
        this.attachmentLoader = new BinderRepository();
        this.listLoader = new BinderFileManager();
        listLoader.signDocument(binderEntity, this, null);
    }

    @Override
    public void attachView(SrListView view) {
        this.view = view;

        // The listener is registered before the summary fetch, so the onBinderLoadSuccess that
        // fetch produces reaches this presenter.
        this.attachmentLoader.addEventListener(this);

        this.attachmentLoader.fetchBinderSummary(binder, null);
    }

    @Override
    public void detachView() {
        // Only the view reference is dropped; both loaders and the event registration stay until
        // cleanup.
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Nulling each loader after its cleanup makes a second cleanup call skip it, and makes
        // loadAttachments take its no-loader branch.
        if(this.attachmentLoader != null) {
            this.attachmentLoader.cleanup();
            this.attachmentLoader = null;
        }

        if(this.listLoader != null) {
            this.listLoader.cleanup();
            this.listLoader = null;
        }
    }

    /**
     * Deleted files go to showOpenSrs, which the fragment treats as removal from its list.
     */
    @Override
    public void onFilesDeleted(List<BinderFile> binderFiles) {
        if(view != null) {
            view.showOpenSrs(binderFiles);
        }
    }

    @Override
    public void onError2(int code, String message) {

    }

    /**
     * Created files go to showClosedSrs, which the fragment appends to its list.
     */
    @Override
    public void onFilesCreated(List<BinderFile> files) {
        if(view != null) {
            view.showClosedSrs(files);
        }
    }

    @Override
    public void onFilesAdded(List<PageEntity> pages) {

    }

    @Override
    public void onFilesUpdated(List<BinderFile> items) {

    }

    @Override
    public void onFoldersRemoved(List<BinderFolder> binderFolders) {

    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> binderFolders) {

    }

    @Override
    public void onFoldersAdded(List<BinderFolder> binderFolders) {

    }

    @Override
    public void onFolderChanged(BinderFolder folder) {

    }

    @Override
    public void onFileMoved(List<PageEntity> items) {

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
    public void onRecordChanged(BinderApi2.BinderRecord event) {
    }

    @Override
    public void onRequestError(int code, String reason) {
    }

    /**
     * A successful binder load, online or not, is the only event that starts the file list fetch.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        loadAttachments();
    }

    @Override
    public void onEntityChanged(BoardUser entity, long timestamp) {
    }

    @Override
    public void onFailure(int code, String reason) {
    }

    @Override
    public void onRefreshed() {
    }

    @Override
    public void onSyncStarted() {
    }

    @Override
    public void onSyncCompleted() {
    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onCleared2() {

    }

    @Override
    public void onProgress(int percentage) {

    }

    @Override
    public void onFilesRemoved(List<PageEntity> items) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }
}
