/*
 * Presents one workflow transaction to a TransactionView and sends user actions on its steps and
 * attachments to a transaction service. initWithFlow creates that service and a file loader, and
 * onBinderLoadSuccess or refreshTransaction then register this presenter for the transaction's
 * step and attachment events. Step events go to the view, while attachment events and file updates
 * call fetchFlowAttachments, which filters the list, shows it and loads the folder of the first
 * entry. Public view URLs are built from the server URL, the binder id, a caller prefix and the
 * token of a download URL. cleanup releases both helpers and sets them to null.
 */
package binder.transaction.ui;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.binder.files.BinderObjectPresenter;
import org.greenrobot.eventbus.Subscribe;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.ResourceEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.util.Log;

import core.AppContext;
import app.payload.ItemPayload;
import app.fileinfo.AnnotationSource;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderApi2;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;
import app.callback.BinderTransactionApi;
import app.callback.TransactionApiImpl;
import app.callback.TransactionInteractorImpl;
import app.callback.ViewTokenInteractor;
import app.callback.EventListener2;
import app.binder.model.BinderElement;
import app.binder.model.FeedItem;
import app.notify.NotificationController;
import app.binder.process.TransactionProcessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TransactionPresenter extends BinderObjectPresenter<TransactionView, BinderTransaction>
        implements BinderTransactionApi.TransactionListener, AnnotationSource {
    private static final String TAG = "TransactionContract";

    /**
     * Created on demand by initFileListener, which leaves it null while binder is null;
     * openFirstAttachment and requestViewUrl call that method just before using it, so they depend
     * on binder being set.
     */
    protected BinderFileInteractor binderFileLoader;
    /**
     * Created in initWithFlow and set to null by cleanup; its results come back through this
     * class's TransactionListener methods once dispatchTransaction has registered the presenter.
     */
    private BinderTransactionApi flowService;
    /**
     * Set when the binder read in loadBinderTransaction completes, before the transaction lookup
     * starts; null until then, and returned by getUserBinder.
     */
    private UserBinder userBinder;
    /**
     * Result of the second lookup in loadBinderTransaction, which may be null; returned by
     * getTransaction.
     */
    private BinderTransaction loadedTransaction;

    /**
     * Each page's elements by page id, written from the loadMembers callback and read right after
     * the request in getAnnotations. A caller gets this request's result only if that callback has
     * already run; otherwise it gets the page's earlier result or an empty list.
     */
    private Map<String, List<BinderElement>> elements = new HashMap<>();

    /**
     * Subscribes a new file manager to binder's folder events. Of all the callbacks, only
     * onFilesUpdated acts, by fetching the attachments again, and onFileMoved only logs. Does
     * nothing while binder is null.
     */
    private void initFileListener() {
        if (binder != null) {
            binderFileLoader = new BinderFileManager();
            binderFileLoader.signDocument(binder, new BinderFileInteractor.FolderListener() {
                @Override
                public void onFilesAdded(List<PageEntity> pageEntities) {
                }

                @Override
                public void onFilesCreated(List<BinderFile> list) {

                }

                @Override
                public void onFilesRemoved(List<PageEntity> pageEntities) {

                }

                @Override
                public void onFilesDeleted(List<BinderFile> list) {

                }

                @Override
                public void onFileMoved(List<PageEntity> list) {
                    Log.d(TAG, "onBinderPagesUpdated = {}", list);
                }

                @Override
                public void onFilesUpdated(List<BinderFile> list) {
                    Log.d(TAG, "onBinderFilesUpdated = {}", list);
                    fetchFlowAttachments();
                }

                @Override
                public void onFolderChanged(BinderFolder binderFolder) {

                }

                @Override
                public void onFoldersRemoved(List<BinderFolder> folders) {

                }

                @Override
                public void onFoldersAdded(List<BinderFolder> folders) {

                }

                @Override
                public void onFoldersUpdated(List<BinderFolder> folders) {

                }

                @Override
                public void onCleared2() {

                }
            }, null);
        }
    }

    /**
     * Receives the entity carried by an event of type 203; it is dropped when no view is attached.
     */
    private void dispatchEntity(EntityBase entity) {
        if (view != null) {
            view.showEntity(entity);
        }
    }

    /**
     * 向callback url发送step数据
     */
    public static void postToCallbackUrl(@NonNull final BinderTransaction transaction, @NonNull final BinderTransaction.Step step, @NonNull final BinderTransaction.StepAction action) {
        // Static, so it uses only its arguments. It returns quietly when the transaction has no
        // callback URL or the processor builds an empty body; otherwise it sends the body with no
        // response handler.
        String url = transaction.getCallbackUrl();
        Log.d(TAG, "sendRequestToCallbackUrl: url={}", url);
        if (TextUtils.isEmpty(url)) {
            return;
        }

        String body = TransactionProcessor.generateNewRequestBody(transaction, step, action);
        Log.d(TAG, "sendRequestToCallbackUrl: body={}", body);
        if (TextUtils.isEmpty(body)) {
            return;
        }

        TransactionProcessor.sendHttpRequest(url, body, null);
    }

    // loads the files of the folder that holds the first reference of the first attachment
    private void openFirstAttachment(List<TodoEntity> flowAttachmentList) {
        if (flowAttachmentList == null || flowAttachmentList.isEmpty()) {
            return;
        }
        // getReferences is used without a null check; an empty list stops the load.
        List<EntityBase> refs = flowAttachmentList.get(0).getReferences();
        if (refs.isEmpty()) {
            return;
        }
        EntityBase att = refs.get(0);
        BinderFolder folder = null;
        // A file gives its folder directly and a page goes through its file. A page without a
        // file, or any other reference type, leaves folder null, so nothing is fetched.
        if (att instanceof BinderFile) {
            folder = ((BinderFile) att).getParentFolder();
        } else if (att instanceof PageEntity) {
            PageEntity page = (PageEntity) att;
            BinderFile pageFile = page.getFile();
            if (pageFile != null) {
                folder = pageFile.getParentFolder();
            }
        }

        if (folder != null) {
            // The loader is built here on demand, which needs binder to be set.
            if (binderFileLoader == null) {
                initFileListener();
            }
            binderFileLoader.fetchFiles(folder, null);
        }
    }

    /**
     * Fetches the attachments again through flowService and does nothing before initWithFlow or
     * after cleanup. It runs on every attachment event, step addition and file update, and each
     * run replaces the list the view shows.
     */
    public void fetchFlowAttachments() {
        if (flowService != null) {
            flowService.loadMentions(new Callback<List<TodoEntity>>() {
                @Override
                public void onCompleted(List<TodoEntity> attachments) {
                    Log.i(TAG, "fetchFlowAttachments: success");
                    List<TodoEntity> flowAttachmentList = new ArrayList<>();
                    if (attachments != null && !attachments.isEmpty()) {
                        for (TodoEntity to : attachments) {
                            // Keeps only type-0 entries whose original file still exists. For
                            // example, of three entries with types 0, 0 and 1 where the second
                            // one's file is deleted, only the first is kept.
                            if (to.getType() == 0 && !to.isOriginalFileDeleted()) {
                                flowAttachmentList.add(to);
                            }
                        }
                    }

                    if (view != null) {
                        view.showAttachments(flowAttachmentList);
                    }
                    // Runs even when no view is attached, so the first attachment's folder is
                    // loaded on every fetch.
                    openFirstAttachment(flowAttachmentList);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "fetchFlowAttachments: errorCode={}, message={}", errorCode, message);
                }
            });
        }
    }

    @Override
    public void initWithFlow(FeedItem flow) {
        // The superclass call comes first; initFileListener then reads binder and skips its work
        // when binder is null. A new service replaces any earlier one.
        super.initWithFlow(flow);
        flowService = new TransactionApiImpl();
        initFileListener();
    }

    /**
     * Two chained lookups: read the binder through the view token, then find the transaction with
     * baseObject's sequence. baseObject must be a BinderTransaction. userBinder is stored even if
     * the second lookup fails. Errors at either step are logged and shown.
     */
    public void loadBinderTransaction(String viewToken) {
        if (TextUtils.isEmpty(viewToken)) {
            return; // no temporary binder to read (an action opened outside a workflow step)
        }
        // One interactor serves both lookups, so the view token set here is also used by
        // findTransaction.
        final ViewTokenInteractor interactor = new ViewTokenInteractor();
        interactor.setViewToken(viewToken);
        interactor.readBinder(new Callback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder) {
                // binder here is the callback's parameter, which shadows the field of the same
                // name.
                userBinder = binder.getUserBoard();
                // baseObject is read when the first lookup completes, not when this method is
                // called.
                interactor.findTransaction(baseObject.getSequence(), new Callback<BinderTransaction>() {
                    @Override
                    public void onCompleted(BinderTransaction response) {
                        loadedTransaction = response;
                        // A null result is stored too, replacing any earlier transaction, but the
                        // view is not updated in that case.
                        if (loadedTransaction != null) {
                            List<TodoEntity> attachments = loadedTransaction.getTransactionReferences();
                            if (view != null) {
                                view.showAttachments(attachments);
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "loadBinderTransaction: findTransaction errorCode={}, message={}", errorCode, message);
                        showError(message);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "loadBinderTransaction: readBinder errorCode={}, message={}", errorCode, message);
                showError(message);
            }
        });
    }


    @Override
    public void onTransactionsAdded(List<BinderTransaction.Step> list) {
        // New steps are shown and the attachment list is fetched again.
        if (view != null) {
            view.showSteps(list);
        }
        fetchFlowAttachments();
    }

    public void leaveBinder() {
        // Acts only for an active presenter that has a binder: it marks the user board as read and
        // cancels notifications for this binder's id.
        if (binder != null && !inactive) {
            binder.getUserBoard().markAsRead3(null);
            NotificationController.getInstance().cancelForBinder(binder.getObjectId());
        }
    }

    public void submitStep(@NonNull BinderTransaction.Step step) {
        if (flowService != null) {
            // The step is passed to flowService.cancelTransaction; the outcome is only logged, so
            // the view gets no feedback on success or failure.
            flowService.cancelTransaction(step, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "submitStep onError message = " + message);
                }
            });
        }
    }

    public void submitStepResponse(@NonNull BinderTransaction.Step step, @NonNull BinderTransaction.StepAction action, int number) {
        if (flowService != null) {
            // Sends the action together with number. An error code of 409, the HTTP conflict
            // status, is the only failure shown to the view; any other error is only logged.
            flowService.sendTransaction(step, action, number, new Callback<Void>() {
                @Override
                public void onCompleted(Void response) {
                    Log.i(TAG, "submitStep onCompleted");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.i(TAG, "submitStep onError message = " + message);
                    if (errorCode == 409 && view != null) {
                        view.showConflictError();
                    }
                }
            });
        }
    }

    /**
     * Requires initWithFlow to have run and cleanup not to have run. flowService is dereferenced
     * without a null check here, in submitStepInput, onBinderLoadSuccess and refreshTransactionById.
     */
    public void refreshTransaction() {
        // Registration needs a baseObject, but refresh is called in either case.
        if (baseObject != null) {
            flowService.dispatchTransaction(baseObject, this);
        }
        flowService.refresh();
    }


    public void submitStepInput(@NonNull BinderTransaction.Step step, @NonNull String value, @NonNull Callback<Void> callback) {
        // The caller's callback receives the result directly; nothing here touches the view.
        flowService.updateTransactionStatus(step, value, callback);
    }

    @Override
    public void onTransactionsUpdated(List<BinderTransaction.Step> list) {
        // Updated steps go to the view without fetching the attachments again, unlike
        // onTransactionsAdded.
        if (view != null) {
            view.showStepsUpdated(list);
        }
    }


    /**
     * Transaction events of the binder, registered on dataInteractor by detachListeners.
     */
    private final BinderApi2.TransactionListener binderTransactionListener = new BinderApi2.TransactionListener() {
        @Override
        public void onTransactionsRemoved(List<BinderTransaction> list) {
        }

        @Override
        public void onTransactionsUpdated(List<BinderTransaction> list) {
            // Each entry is compared with baseObject through equals, and the view is notified once
            // for every match in the list.
            if (list != null) {
                for (BinderTransaction trans : list) {
                    if (baseObject != null && baseObject.equals(trans)) {
                        if (view != null) {
                            view.showTransactionChanged();
                        }
                    }
                }
            }
        }

        @Override
        public void onTransactionsAdded(List<BinderTransaction> list) {

        }
    };

    /**
     * Registers binderTransactionListener on dataInteractor and then fetches the transactions, so
     * updates from that fetch reach the listener; skipped when dataInteractor is null.
     */
    public void detachListeners() {
        if (dataInteractor != null) {
            dataInteractor.addTransactionListener(binderTransactionListener);
            dataInteractor.fetchTransactions(null);
        }
    }

    /**
     * Marks the first unfinished step assigned to the current user as viewed.
     */
    public void updateTransactionViewTime() {
        Log.d(TAG, "updateTransactionViewTime: ");
        // Returns early for a standard binder whose last workflow card is not 10. With a null
        // binder the check passes and the step search still runs.
        if (binder != null && binder.isStandardType() && binder.getLastWorkflow().getCard() != 10) {
            return;
        }

        // Only a transaction that is not a mock, has a non-zero type and has status 10 is
        // searched.
        if (baseObject != null && !baseObject.isMock() && baseObject.getType() != 0 && baseObject.getStatus() == 10) {
            List<BinderTransaction.Step> stepList = baseObject.loadSteps();
            // Steps are checked in loadSteps order and the loop stops at the first match, so
            // removeEntity is called at most once; the loop also stops there when flowService is
            // null.
            for (BinderTransaction.Step step : stepList) {
                if (!step.isFinishedStep() && step.getAssignee().isMyself()) {
                    if (flowService != null) {
                        Log.d(TAG, "updateTransactionViewTime: step.getId() = \u300c\u300d", step.getId());
                        flowService.removeEntity(step.getId(), null);
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void cleanup() {
        // The superclass is cleaned up first. Both helpers are then cleaned up and set to null, so
        // later calls that check them for null do nothing.
        super.cleanup();
        if (flowService != null) {
            flowService.cleanup();
            flowService = null;
        }
        if (binderFileLoader != null) {
            binderFileLoader.cleanup();
            binderFileLoader = null;
        }
    }

    /**
     * Builds a display name and a public URL for the first page of the list; a null or empty list
     * does nothing.
     */
    public void requestViewUrl(final String prefixUrl, final List<PageEntity> pageEntityList, boolean video) {
        if (pageEntityList != null && !pageEntityList.isEmpty()) {
            final PageEntity entity = pageEntityList.get(0);
            BinderFile binderFile = entity.getFile();
            String fileName = null;
            if (binderFile != null) {
                fileName = binderFile.getName();
            }
            // When the file has no name, the page sequence is used instead; for example, sequence
            // 42 becomes "42".
            if (TextUtils.isEmpty(fileName)) {
                fileName = String.valueOf(entity.getSequence());
            }
            // Page type 70 gets ".mp4" appended. When video is false, everything from the first
            // dot on is then replaced by ".pdf": "report.v2.docx" becomes "report.pdf", and a
            // type-70 page named "clip" becomes "clip.mp4" and then "clip.pdf".
            if (entity.getPageType() == 70) {
                fileName = fileName + ".mp4";
            }
            if (!video) {
                if (fileName.contains(".")) {
                    fileName = fileName.substring(0, fileName.indexOf("."));
                }
                fileName = fileName + ".pdf";
            }

            if (view != null) {
                view.showProgress();
            }
            if (binderFileLoader == null) {
                initFileListener();
            }
            // Copied into a final local so the anonymous listener can read it.
            final String displayName = fileName;
            binderFileLoader.moveFiles2(null, pageEntityList, new EventListener2() {
                @Override
                public void onSuccess(String fileUrl, String imageUrl, String downloadUrl) {
                    Log.d(TAG, "requestPublicViewUrl viewUrl {} pictureUrl {} downloadUrl {}", fileUrl, imageUrl, downloadUrl);
                    // binder is read when the callback runs; the result is server URL + "/board/"
                    // + binder id + prefixUrl + token part.
                    String baseUrl = AppContext.getInstance().getServerUrl() + "/board/" + binder.getObjectId();
                    baseUrl += prefixUrl;
                    // reuse the token part of the download url
                    String path = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    // For example, a downloadUrl ending in "&t=abc" appends "&t=abc" to baseUrl.
                    String url = baseUrl + path;
                    if (view != null) {
                        view.hideProgress();
                        view.showPublicViewUrl(url, displayName);
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(TAG, "requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                    if (view != null) {
                        view.hideProgress();
                        view.showError(errorCode, errorMessage);
                    }
                }
            });
        }
    }

    @Override
    protected void onFilesCreated(List<BinderFile> files, List<PageEntity> pages) {
        Log.d(TAG, "createAttachments()");

        if (flowService != null) {
            List<BinderFile> checkFileList = new ArrayList<>();
            if (files != null && !files.isEmpty()) {
                checkFileList.addAll(files);
            }
            if (pages != null && !pages.isEmpty()) {
                for (PageEntity pageEntity : pages) {
                    BinderFile file = pageEntity.getFile();
                    if (file != null) {
                        checkFileList.add(file);
                    }
                }
            }
            // Nothing is sent when both inputs are null or empty, or hold only pages without a
            // file.
            if (checkFileList.isEmpty()) {
                Log.e(TAG, "Transaction createAttachments refs can not be null");
                return;
            }

            for (BinderFile binderFile : checkFileList) {
                flowService.setStatus(binderFile, true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "Transaction createReference onCompleted called with: response = {}", aVoid);
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "createReference onError errorCode = {}, message = {}", errorCode, message);
                    }
                });
            }
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload interactor) {
        // Event types 203 and 210 are handled here, and the superclass still sees every event
        // afterwards. A 203 event's tag must be an EntityBase, or the cast throws
        // ClassCastException.
        switch (interactor.getType()) {
            case 203:
                dispatchEntity((EntityBase) interactor.getTag());
                break;

            case 210:
                if (view != null) {
                    view.refreshView();
                }
                break;

            default:
                break;
        }
        super.onSubscribeEvent(interactor);
    }

    @Override
    public void onBinderLoadSuccess(boolean isOnline) {
        super.onBinderLoadSuccess(isOnline);
        if (baseObject != null) {
            flowService.dispatchTransaction(baseObject, this);
        }
    }

    /**
     * Builds the URL the same way as requestViewUrl, but the URLs come from
     * dataInteractor.updateRecord and the name is the resource's display name. Does nothing
     * without a resource or without dataInteractor.
     */
    public void shareViewUrl(final String prefixUrl, ResourceEntity resourceEntity) {
        if (resourceEntity == null) {
            return;
        }
        final String displayName = resourceEntity.getDisplayName();
        if (dataInteractor != null) {
            if (view != null) {
                view.showProgress();
            }
            dataInteractor.updateRecord(resourceEntity, new EventListener2() {
                @Override
                public void onSuccess(String fileUrl, String imageUrl, String downloadUrl) {
                    Log.d(TAG, "fetchPublicViewUrlForShare viewUrl {} pictureUrl {} downloadUrl {}", fileUrl, imageUrl, downloadUrl);
                    String baseUrl = AppContext.getInstance().getServerUrl() + "/board/" + binder.getObjectId();
                    baseUrl += prefixUrl;
                    String path = downloadUrl.substring(downloadUrl.lastIndexOf("&t="), downloadUrl.length());
                    final String url = baseUrl + path;

                    if (view != null) {
                        view.showPublicViewUrl(url, displayName);
                        view.hideProgress();
                    }
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    Log.e(TAG, "fetchPublicViewUrlForShare errorCode = {}, message = {}", errorCode, errorMessage);
                    if (view != null) {
                        view.showError(errorCode, errorMessage);
                        view.hideProgress();
                    }
                }
            });
        }
    }

    /**
     * Progress is shown before flowService is checked. The single attachment is then passed to
     * saveEntities with a callback from createCallback.
     */
    public void deleteActionAttachment(TodoEntity attachment) {
        Log.i(TAG, "deleteActionAttachment: attachment={}", attachment);
        if (view != null) {
            view.showProgress();
        }
        if (flowService != null) {
            flowService.saveEntities(Arrays.asList(attachment), createCallback(Void.class, TAG));
        }
    }

    @Override
    public void onEntitiesAdded(List<TodoEntity> list) {
        fetchFlowAttachments();
    }

    @Override
    public void onEntitiesUpdated(List<TodoEntity> list) {
        fetchFlowAttachments();
    }


    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * Uses a fresh interactor bound to binder and passes baseObject to deleteTransaction with no
     * callback.
     */
    public void startTransactionScreen() {
        TransactionInteractorImpl interactor = new TransactionInteractorImpl();
        interactor.setBinder(binder);
        interactor.deleteTransaction(baseObject, null);
    }

    @Override
    public void onEntitiesDeleted(List<TodoEntity> list) {
        fetchFlowAttachments();
    }

    @Override
    public void onPageChanged(long l) {
        refreshTransactionById(l);
    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onTransactionsDeleted(List<BinderTransaction.Step> list) {
        if (view != null) {
            view.showStepsRefreshed(list);
        }
    }

    @Override
    public List<BinderElement> getAnnotations(PageEntity page) {
        BinderRequests pageController = new PageController();
        pageController.bindListener(page, null);
        pageController.loadMembers(new Callback<List<BinderElement>>() {
            @Override
            public void onCompleted(List<BinderElement> listResult) {
                elements.put(page.getId(), listResult);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeElements(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
        List<BinderElement> loaded = elements.get(page.getId());
        return loaded != null ? loaded : Collections.emptyList();
    }

    public BinderTransaction getTransaction() {
        return loadedTransaction;
    }

    /**
     * Passes the id l to flowService.deleteTransaction without a callback; onPageChanged calls it.
     */
    public void refreshTransactionById(long l) {
        flowService.deleteTransaction(l, null);
    }

    @Override
    public void attachView(TransactionView view) {
        super.attachView(view);
    }
}
