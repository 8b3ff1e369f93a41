/*
 * Presenter behind the pager screen, which loads the list of pages to show and keeps the view in
 * step with later data changes. attachView must run first: it copies the PagerParams values,
 * resolves a file item to its first page, and creates the binder repository and sub folder
 * subscriber. attachPager then stores the view, shows progress and requests binder info. When
 * onBinderLoadSuccess arrives, it subscribes subfolders and runs loadPages, which picks one source
 * and hands back entities that are flattened, optionally filtered to the current file, shown, and
 * selected. Several listener callbacks push changes to the view as clear, update, append or
 * replace calls, while cleanup releases every loader.
 */
package com.belrazo.binder.ui.pager;

import android.text.TextUtils;

import app.binder.model.BoardUser;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderInteractor;
import app.callback.BinderFlowInteractor;
import app.callback.BinderRepository;
import app.callback.BinderTransactionApi;
import app.callback.Callback;
import app.callback.PageViewInteractor;
import app.callback.SignatureFileManager;
import app.callback.SignatureFileRepository;
import app.callback.SignatureInteractor;
import app.callback.TodoProfileInteractor;
import app.callback.TransactionApiImpl;
import app.payload.Envelope;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.util.Log;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Registers as listener for several loaders; many of the interface methods near the end are empty
 * and ignore their events.
 */
public class PagerPresenterImpl implements PagerPresenter, BinderApi2.BinderEventListener, BinderFileInteractor.FileListener, BinderFileInteractor.FolderListener, BinderFlowInteractor.BinderLoadCallback, BinderFlowInteractor.BinderListCallback, BinderTransactionApi.TransactionListener, SignatureFileRepository.SignatureReferenceCallback {
    private static final String TAG = "c";
    protected PagerView view;
    protected Binder2 binder;
    protected BinderFolder folder;
    /**
     * The page or file to select; resolveParentFile swaps a file that has a first page for that
     * page, both in attachView and again before selection.
     */
    protected EntityBase currentItem;
    /**
     * Created lazily with this presenter as context and shared by all four loading paths in
     * loadPages.
     */
    protected SignatureInteractor pageLoader;
    protected BinderApi2 dataLoader;
    private BinderFileInteractor subFolderSubscriber;
    private BinderTransaction transaction;
    /**
     * Used only on the transaction path of loadPages and created on first need there.
     */
    private BinderTransactionApi folderLoader;
    private TaskEntity todo;
    private BinderInteractor todoAttachmentLoader;
    private SignatureFile signatureFile;
    private SignatureFileRepository signatureLoader;
    /**
     * Starts true. load() sets it false, and nothing here sets it back, so after load() both
     * loadPages() and onBinderLoadSuccess() do nothing.
     */
    private boolean reloadEnabled = true;

    /**
     * Copied from PagerParams.isReload; when true, the reload callback in onBinderLoadSuccess
     * drops every page whose file differs from the current item's file.
     */
    private boolean filterPages;

    private boolean isFlagged(BinderFeed binderFeed) {
        boolean flag = false;
        TodoEntity todoReference = binderFeed.getTodoReference();
        if (todoReference != null) {
            flag = todoReference.isOriginalFileDeleted();
        } else {
            if ((todoReference = binderFeed.getSignatureReference()) != null) {
                flag = todoReference.isOriginalFileDeleted();
            } else if ((todoReference = binderFeed.getTransactionReference()) != null) {
                flag = todoReference.isOriginalFileDeleted();
            }
        }
        return flag;
    }

    private List<EntityBase> collectPages(TodoEntity t) {
        List<EntityBase> pageList = new ArrayList<>();

        if (t != null && !t.isDeleted()) {
            // Display todo attachments
            List<EntityBase> references = t.getReferences();
            if (references != null && !references.isEmpty()) {
                EntityBase item = references.get(0);
                if (item instanceof BinderFile) {
                    List<PageEntity> pages = new ArrayList<>(((BinderFile) item).getPages());
                    if (pages != null && !pages.isEmpty()) {
                        pageList.addAll(pages);
                    } else {
                        pageList.add(item);
                    }
                } else if (item instanceof PageEntity) {
                    pageList.add(item);
                }
            }
        }

        return pageList;
    }

    /**
     * if current file selected, get the first page as the current item
     */
    private void resolveParentFile() {
        if (currentItem instanceof BinderFile) {
            PageEntity page = ((BinderFile) currentItem).getFirstPage();
            // A file without pages stays the current item.
            if (page != null) {
                currentItem = page;
            }
        }
    }

    @Override
    public void onEntitiesAdded(List<TodoEntity> entities) {
        if (view != null) {
            view.replacePages(null);
        }
    }

    @Override
    public void onFoldersRemoved(List<BinderFolder> entities) {
        // Refreshes only when the removed folders include the open folder, matched by object id.
        if (entities != null && folder != null) {
            for (BinderFolder f : entities) {
                if (f.getObjectId().equals(folder.getObjectId())) {
                    if (view != null) {
                        // The whole removed list is passed, not only the matching folder, and the
                        // break keeps this to one view update.
                        view.updatePages(entities);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onEntitiesUpdated(List<TodoEntity> entities) {
        if (view != null) {
            view.replacePages(null);
        }
    }

    @Override
    public void onFolderChanged(BinderFolder parent) {
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public void onEntitiesDeleted(List<TodoEntity> entities) {
        if (view != null) {
            view.updatePages(null);
        }
    }

    @Override
    public void onFilesAdded(List<PageEntity> pages) {
        if (view != null) {
            view.replacePages(pages);
        }
    }

    @Override
    public void onCleared2() {
        if (view != null) {
            view.clear();
        }
    }

    @Override
    public void onFilesUpdated(List<BinderFile> entities) {
        if (view != null) {
            view.appendPages(entities);
        }
    }

    @Override
    public void attachPager(PagerView view) {
        // The view is stored before anything else so load callbacks can reach it. binder and
        // dataLoader must already be set by attachView().
        this.view = view;
        view.showProgress();

        // No fetch starts when the board id is null or empty.
        if (!TextUtils.isEmpty(binder.getBoardId())) {
            // Load Binder
            dataLoader.fetchBinderInfo(binder.getBoardId(), null);
        }
    }

    @Override
    public void onFilesCreated(List<BinderFile> entities) {
        if (view != null) {
            view.replacePages(entities);
        }
    }

    @Override
    public void onFilesRemoved(List<PageEntity> entities) {
        if (view != null) {
            view.updatePages(entities);
        }
    }

    @Override
    public void onTodosRemoved(List<BinderFeed> entities) {
        // Update current item status if page is removed
        if (entities != null && !entities.isEmpty()) {
            int type;
            for (BinderFeed feed : entities) {
                type = feed.getType();
                if (type == 606) {
                    if (view != null && (feed.isTodoAttachmentDeleted() || isFlagged(feed))) {
                        view.updatePages(null);
                    }
                } else if (type == 1206) {
                    if (view != null && (feed.isSignatureAttachmentDeleted() || isFlagged(feed))) {
                        view.updatePages(null);
                    }
                } else if (type == 1231) {
                    if (view != null && (feed.isTransactionAttachmentDeleted() || isFlagged(feed))) {
                        view.updatePages(null);
                    }
                }

            }
        }
    }

    @Override
    public void onTodosAdded(List<BinderFeed> entities) {
        // Update current item status if page is removed
        if (entities != null && !entities.isEmpty()) {
            int type;
            for (BinderFeed feed : entities) {
                type = feed.getType();
                if (type == 606) {
                    if (view != null && !feed.isTodoAttachmentDeleted()) {
                        view.replacePages(null);
                    }
                }
            }
        }
    }

    @Override
    public void onFilesDeleted(List<BinderFile> entities) {
        if (view != null) {
            view.updatePages(entities);
        }
        if (todo != null) {
            Envelope envelope = Envelope.createSimple(null, 507);
            EventBus.getDefault().post(envelope);
        }
    }

    @Override
    public void onFileMoved(List<PageEntity> entities) {
        if (view != null) {
            view.appendPages(entities);
        }
    }

    /**
     * Only drops the view; loaders keep running, and their callbacks then skip view calls through
     * their null checks. cleanup() releases the loaders.
     */
    @Override
    public void detach() {
        this.view = null;
    }

    @Override
    public void attachView(PagerParams params) {
        Log.w(TAG, "initialize value=" + params);

        // Set binder info
        this.binder = params.getBinder();
        this.folder = params.getFolder();
        this.currentItem = params.getItem();
        // Runs right after currentItem is set, so a file item is already resolved to its first
        // page before any load.
        resolveParentFile();
        this.transaction = params.getTransaction();

        this.filterPages = params.isReload();

        this.todo = params.getTodo();

        this.signatureFile = params.getSignatureFile();

        // A new repository and sub folder subscriber are created on every call.
        this.dataLoader = new BinderRepository();
        this.dataLoader.addEventListener(this);

        // Start subscribe subfolders listener
        this.subFolderSubscriber = new BinderFileManager();
        // onBinderLoadSuccess later uses this subscriber without a null check, so it must be
        // created here first.
        this.subFolderSubscriber.signDocument(binder, this, null);
    }

    @Override
    public void cleanup() {
        Log.w(TAG, "cleanup");
        // Each loader is nulled after cleanup. A second cleanup() is then a no-op, and loadPages()
        // recreates loaders lazily.
        if (pageLoader != null) {
            pageLoader.cleanup();
            pageLoader = null;
        }
        if (folderLoader != null) {
            folderLoader.cleanup();
            folderLoader = null;
        }
        if (subFolderSubscriber != null) {
            subFolderSubscriber.cleanup();
            subFolderSubscriber = null;
        }
        if (dataLoader != null) {
            dataLoader.cleanup();
            dataLoader = null;
        }
        if (todoAttachmentLoader != null) {
            todoAttachmentLoader.cleanup();
            todoAttachmentLoader = null;
        }
        if (signatureLoader != null) {
            signatureLoader.cleanup();
            signatureLoader = null;
        }
    }

    /**
     * Called before the binder loads, this stops the first page load entirely; called later, it
     * stops pending reload results from reaching the view.
     */
    @Override
    public void load() {
        reloadEnabled = false;
    }

    @Override
    public void loadPages(final Callback<List<EntityBase>> callback) {
        Log.i(TAG, "reload: mReload={}", reloadEnabled);
        if (!reloadEnabled) {
            return;
        }

        // Display todos or todo attachments
        if (transaction != null) {
            if (folderLoader == null) {
                folderLoader = new TransactionApiImpl();
            }

            // Dispatch transactions
            folderLoader.dispatchTransaction(transaction, this);
            // The transaction is dispatched with this presenter as listener before its entities
            // are fetched.
            folderLoader.fetchEntities(true, new Callback<List<TodoEntity>>() {

                @Override
                public void onCompleted(List<TodoEntity> response) {
                    EntityBase currentFile = null;
                    if (currentItem != null) {
                        if (currentItem instanceof PageEntity) {
                            currentFile = ((PageEntity) currentItem).getFile();
                        } else if (currentItem instanceof BinderFile) {
                            currentFile = (BinderFile) currentItem;
                        }
                    }

                    List<EntityBase> originalPages = new ArrayList<>();
                    List<EntityBase> attachmentPages = new ArrayList<>();
                    int pos = 0;

                    if (response != null) {
                        BinderFile parent;
                        for (TodoEntity t : response) {
                            if (t.isOriginalFileDeleted()) {
                                // Ignore
                                continue;
                            }

                            // Types other than 0 and 10 add no pages but can still set pos below.
                            if (t.getType() == 0) {
                                originalPages.addAll(collectPages(t));
                            } else if (t.getType() == 10) {
                                attachmentPages.addAll(collectPages(t));
                            }

                            List<EntityBase> references = t.getReferences();
                            if (references != null && !references.isEmpty()) {
                                EntityBase item = references.get(0);
                                parent = null;
                                if (item instanceof BinderFile) {
                                    parent = (BinderFile) item;
                                } else if (item instanceof PageEntity) {
                                    parent = ((PageEntity) item).getFile();
                                }
                                if (currentFile != null && parent != null) {
                                    if (currentFile.equals(parent)) {
                                        pos = t.getType();
                                    }
                                }
                            }
                        }
                    }
                    List<EntityBase> pages = (pos == 0) ? originalPages : attachmentPages;

                    // The caller gets the list before any folder subscription starts.
                    if (callback != null) {
                        callback.onCompleted(pages);
                    }

                    // Only the first page's folder is subscribed, so pages that sit in other
                    // folders get no subscription here.
                    if (!pages.isEmpty()) {
                        EntityBase item = pages.get(0);
                        BinderFolder toSubscribe = null;
                        if (item instanceof BinderFile) {
                            toSubscribe = ((BinderFile) item).getParentFolder();
                        } else if (item instanceof PageEntity) {
                            toSubscribe = ((PageEntity) item).getFile().getParentFolder();
                        }

                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractor();
                            pageLoader.setContext(binder, PagerPresenterImpl.this);
                        }

                        // Subscribe the folder of the page to be opened
                        pageLoader.subscribeFolder(toSubscribe, null);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                }
            });
        } else if (signatureFile != null) {
            if (signatureLoader == null) {
                signatureLoader = new SignatureFileManager();
            }

            // References are requested with this presenter as SignatureReferenceCallback before
            // the signatures themselves are fetched.
            signatureLoader.fetchSignatureReferences(signatureFile, this);

            // Fetch signatures
            signatureLoader.fetchSignatures(new Callback<List<TodoEntity>>() {

                @Override
                public void onCompleted(List<TodoEntity> response) {
                    List<EntityBase> pages = new ArrayList<>();
                    if (response != null) {
                        for (TodoEntity t : response) {
                            if (t.isOriginalFileDeleted()) {
                                // Ignore
                                continue;
                            }

                            pages.addAll(collectPages(t));
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(pages);
                    }

                    if (!pages.isEmpty()) {
                        EntityBase item = pages.get(0);
                        BinderFolder toSubscribe = null;
                        if (item instanceof BinderFile) {
                            toSubscribe = ((BinderFile) item).getParentFolder();
                        } else if (item instanceof PageEntity) {
                            toSubscribe = ((PageEntity) item).getFile().getParentFolder();
                        }

                        if (pageLoader == null) {
                            pageLoader = new PageViewInteractor();
                            pageLoader.setContext(binder, PagerPresenterImpl.this);
                        }

                        // Subscribe the folder of the page to be opened
                        pageLoader.subscribeFolder(toSubscribe, null);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                }
            });
        } else if (todo != null) {
            Log.i(TAG, "reload: show todo attachments");

            if (todoAttachmentLoader == null) {
                todoAttachmentLoader = new TodoProfileInteractor();
            }

            // Register listener
            todoAttachmentLoader.registerListener(todo, new BinderInteractor.BinderListener() {
                @Override
                public void onAttachmentsAdded(List<TodoEntity> entities) {
                    if (view != null) {
                        view.replacePages(null);
                    }
                }

                @Override
                public void onAttachmentsUpdated(List<TodoEntity> entities) {
                    if (view != null) {
                        view.replacePages(null);
                    }
                }

                @Override
                public void onAttachmentsRemoved(List<TodoEntity> entities) {
                    if (view != null) {
                        view.updatePages(null);
                    }
                }

                @Override
                public void onSyncStarted2() {
                }

                @Override
                public void onSyncCompleted2() {
                }

                @Override
                public void onRefreshRequired() {
                }

                @Override
                public void onTodosUpdated(List<BinderFeed> entities) {
                }

                @Override
                public void onTodosRemoved(List<BinderFeed> entities) {
                    PagerPresenterImpl.this.onTodosRemoved(entities);
                }

                @Override
                public void onTodosAdded(List<BinderFeed> entities) {
                }
            });

            todoAttachmentLoader.retrieveTodos(null);

            // Unlike the two paths above, no folder is subscribed from this result.
            todoAttachmentLoader.retrieveBinders(new Callback<List<TodoEntity>>() {

                @Override
                public void onCompleted(List<TodoEntity> response) {
                    List<EntityBase> pages = new ArrayList<>();
                    if (response != null) {
                        for (TodoEntity t : response) {
                            if (t.isOriginalFileDeleted()) {
                                // Ignore
                                continue;
                            }

                            pages.addAll(collectPages(t));
                        }
                    }

                    if (callback != null) {
                        callback.onCompleted(pages);
                    }
                }

                @Override
                public void onError(int errorCode, String error) {
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                }
            });

            // When an item is also selected, its folder is subscribed without a callback, because
            // the attachment list already goes to the caller.
            if (currentItem != null) {
                Log.i(TAG, "reload: show normal pages");

                // Start load pages
                if (pageLoader == null) {
                    pageLoader = new PageViewInteractor();
                    pageLoader.setContext(binder, this);
                }

                pageLoader.subscribeFolder(folder, null);
            }
        } else if (currentItem != null) {
            Log.i(TAG, "reload: show normal pages");

            // Start load pages
            if (pageLoader == null) {
                pageLoader = new PageViewInteractor();
                pageLoader.setContext(binder, this);
            }

            // On this path the folder subscription itself feeds the callback.
            pageLoader.subscribeFolder(folder, callback);
        } else {
            Log.w(TAG, "reload: no opened page!");
        }
    }

    @Override
    public void onBinderLoadSuccess(boolean online) {
        // Requires attachView() to have run and cleanup() not to have run, since
        // subFolderSubscriber is used without a null check.
        if (!reloadEnabled) {
            return;
        }

        // Start subscribe sub folder
        subFolderSubscriber.fetchSubFolders(null, new Callback<List<BinderFolder>>() {

            @Override
            public void onCompleted(List<BinderFolder> response) {
                Log.e(TAG, "subscribeSubFolders: completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFolders: errorCode={}, message={}", errorCode, message);
            }
        });

        // Reload pages
        loadPages(new Callback<List<EntityBase>>() {

            @Override
            public void onCompleted(List<EntityBase> response) {
                // Checked again because load() may run between the request and its result.
                if (!reloadEnabled) {
                    // Ignore reload
                    return;
                }

                Log.i(TAG, "reload - onCompleted called with: response = {}", response);
                // Files in the response are expanded here as well: a file with pages becomes those
                // pages, a file without pages stays, and other entities are kept as they are.
                List<EntityBase> pageList = new ArrayList<>();
                for (EntityBase p : response) {
                    Log.d(TAG,"reload is file : "+p);
                    if (p instanceof BinderFile) {
                        List<PageEntity> pageItemList = new ArrayList<>(((BinderFile) p).getPages());
                        if (pageItemList != null && !pageItemList.isEmpty()) {
                           Log.d(TAG,"reload is file : pages = "+pageItemList);
                            pageList.addAll(pageItemList);
                        } else {
                            pageList.add(p);
                        }

                    } else {
                        Log.d(TAG,"reload 2 is page : "+p);
                        pageList.add(p);
                    }
                }
                Log.d(TAG,"reload 2 is page size : "+pageList.size());
                // Keep only the pages of the current file
                if(currentItem != null && filterPages){
                    Iterator<EntityBase> iterator = pageList.iterator();
                    while (iterator.hasNext()){
                        EntityBase item = iterator.next();
                        EntityBase currentFile = null;
                        if (currentItem instanceof PageEntity) {
                            currentFile = ((PageEntity) currentItem).getFile();
                        } else if (currentItem instanceof BinderFile) {
                            currentFile = (BinderFile) currentItem;
                        }
                        EntityBase parent = null;
                        if (item instanceof PageEntity) {
                            parent = ((PageEntity) item).getFile();
                        } else if (item instanceof BinderFile) {
                            parent = (BinderFile) item;
                        }
                        if(!(currentFile != null && parent != null && currentFile.equals(parent))){
                            iterator.remove();
                        }
                    }
                }
                if (view != null) {
                    view.hideProgress();
                    view.setListItems(pageList);

                    // Select the current item in the view
                    resolveParentFile();
                    if (currentItem != null) {
                        view.selectItem(currentItem);
                    }
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "reload - onError called with: errorCode = {}, message = {}", errorCode, message);
                // On error the progress is hidden and the list is left as it was.
                if (view != null) {
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * The remaining listener methods are empty, so their events never reach the view.
     */
    @Override
    public void onRequestError(int errorCode, String error) {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncCompleted() {

    }

    @Override
    public void onProgress(int max) {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {

    }

    @Override
    public void onEntityChanged(BoardUser entity, long type) {

    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onTransactionsAdded(List<BinderTransaction.Step> entities) {
    }

    @Override
    public void onTransactionsUpdated(List<BinderTransaction.Step> entities) {
    }

    @Override
    public void onTransactionsDeleted(List<BinderTransaction.Step> entities) {
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> entities) {
    }

    @Override
    public void onTodosUpdated(List<BinderFeed> entities) {
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> entities) {
    }

    @Override
    public void onConnected() {
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onFailure(int code, String message) {
    }

    @Override
    public void onError2(int code, String message) {
    }

    @Override
    public void onRefreshed() {
    }
}
