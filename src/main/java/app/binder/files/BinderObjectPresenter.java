/*
 * Ties one binder to a set of interactors for files, the feed, binder data and pins, keeps the
 * view in step with member, activity and workflow events, and turns uploads, copies and generated
 * files into BinderFile entries. Setup order matters: initWithFlow registers with the EventBus and
 * creates dataInteractor, and initWithView then picks the binder id and rebinds the other
 * interactors. A binder load fetches members and bots, resolves the flow through initFlow or
 * fetchFlow, and for a flow binder subscribes to its workflow steps. Settings tags read on each
 * sync decide whether sharing, adding files and copy or move are allowed. A path upload is
 * reported as soon as its create response is pending; a URI upload waits in requestFiles until its
 * request id comes back.
 */
package app.binder.files;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import api.ApiResponse;
import api.ResponseData;
import app.binder.client.LoggerProvider;
import app.binder.model.Bot;
import app.binder.model.BoardUser;
import app.binder.model.BotVariant;
import app.binder.model.CommentPosition;
import app.binder.model.FeedItem;
import app.binder.model.WorkflowStep;
import app.board.PinList;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderListListener;
import app.callback.BinderRepository;
import app.callback.BinderService;
import app.callback.BinderWorkflowInteractor;
import app.callback.BinderWorkflowStepInteractor;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.EntryImporter;
import app.callback.EntryImporterImpl;
import app.callback.FeedServiceImpl;
import app.callback.BinderFlowInteractor;
import app.callback.FlowRepository;
import app.callback.FlowStateListener;
import app.callback.ItemListListener;
import app.callback.ProfileInteractorImpl;
import app.callback.StringCallback;
import app.callback.WorkflowDataSource;
import app.callback.WorkflowLibrary;
import app.config2.ConfigManager;
import core.AppContext;
import app.signing.FileInfo;
import app.media.MediaProcessTask;
import app.notify.NotificationController;
import app.payload.ItemPayload;
import app.util.BinderUtil;
import app.util.BinderUtil2;
import app.deeplink.MeetUtils;
import app.util.EntityFileUtil;
import app.util.FeedMessageHelper;
import app.util.FilePathUtils;
import app.util.PostActivityUtil;
import app.util.UserCapUtil;
import app.youtube.TextReplacements;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base presenter for a screen showing one binder object of type K. It is set up through
 * initWithFlow or initWithView, gets its flow and workflow state in onBinderLoadSuccess, and releases
 * every interactor in cleanup. Subclasses supply the interactor factories and react through
 * onFilesCreated.
 */
public abstract class BinderObjectPresenter<T extends FlowView, K extends EntityBase>
        extends BasePresenter<T, FeedItem> implements BinderFlowInteractor.BinderLoadCallback,
        BinderApi2.BinderEventListener, BinderService.BinderListener, BinderFlowInteractor.BinderListCallback {
    /**
     * Shared with CommentUpdateCallback and UrlPreviewCallback, which log under the same tag.
     */
    static final String TAG = "d";
    /**
     * Creates files and messages in the binder and is rebuilt in initWithFlow and initWithView.
     * Each method that creates a file through it checks it for null first, so such calls do
     * nothing before setup or after cleanup.
     */
    protected ChatMessageApi fileImportInteractor;

    /**
     * Built here with only an object id, and replaced by initWithView whenever a binder id is
     * found. New BinderFile entries take their object id from it, and the edit and sharing checks
     * read its user board and members.
     */
    public Binder2 binder;
    /**
     * A fresh FeedItem built in onBinderLoadSuccess that carries only a flow id and a binder id.
     * It is passed to loadBinderDetails, and its card becomes baseObject once clearAll succeeds;
     * followTagFlow overwrites its ids.
     */
    protected FeedItem flow;
    /**
     * The object on screen. It is replaced by the flow's card after a flow loads, and by a
     * workflow step's object when it is mocked; its runtime type picks the branch in fetchFlow and
     * getCurrentStep.
     */
    public K baseObject;
    protected BinderFlowInteractor flowInteractor;
    /**
     * Created only in initWithFlow. initWithView, onSyncCompleted and inviteUser use it directly,
     * so initWithFlow must run before them.
     */
    protected BinderApi2 dataInteractor;
    /**
     * The feed service registered for this binder. The text, media and comment methods return
     * early while it is null, and UrlPreviewCallback reaches it directly.
     */
    protected BinderService messageInteractor;

    /**
     * Set from the settings map on each sync; it keeps its previous value when the key is absent.
     */
    private boolean hasBoardOwnerDelegate;
    /**
     * visible and inactive together gate updateBinderUsage: the board is marked read only while
     * visible is true and inactive is false.
     */
    protected boolean visible;
    protected boolean inactive = false;
    /**
     * Bound to the current binder in initWithFlow and initWithView. resolveUniqueName,
     * resolveCopyNames and the two upload-list methods list the binder's files through it to pick
     * free names.
     */
    private BinderFileInteractor fileListInteractor;
    /**
     * Created lazily on the first setPinned call. cleanup only resets it, so a later setPinned
     * reuses the same instance.
     */
    private PinList pinInteractor;
    /**
     * Exists only after onBinderLoadSuccess has run for a binder that is a flow; removeFlowStep
     * does nothing until then.
     */
    private WorkflowLibrary flowStepInteractor;
    private WorkflowDataSource activitiesSubscriber;
    private boolean flowValid;
    /**
     * The flow the screen shows, either given to initWithFlow or found by followTagFlow. initFlow
     * returns at once while it is null.
     */
    protected FeedItem currentFlow;
    /**
     * Set by setBinderId. When non-empty it wins over every other source of the binder id in
     * initWithView and updateBinderUsage.
     */
    private String overrideBinderId = null;
    /**
     * Filled by handleCreateFileResponseForUriFile and drained by the onResult callbacks of
     * uploadResourceFile and createVideoFile, each of which removes its entry after reporting it;
     * cleanup clears whatever is left.
     */
    protected Map<String, BinderFile> requestFiles = new HashMap<>(); // request id -> file created for a uri upload
    /**
     * Chosen by selectActivity and consumed by sendMediaComment, which clears it right after
     * sending.
     */
    protected BinderFeed activity;
    /**
     * The last list shown by refreshMembers; sendTextMessage and sendMediaComment pass it to the
     * view.
     */
    protected List<BoardUser> members = new ArrayList<>();
    private ChatControllerImpl chatController;
    /**
     * Settings tags from the last sync. It is null until then, which makes isShareAllowed,
     * isAddFileAllowed and dismiss all answer true.
     */
    private Map<String, String> tags;
    /**
     * Cache filled by getCurrentStep.
     */
    private WorkflowStep currentStep = null;

    /**
     * Does nothing without currentFlow. Any previous flow interactor is cleaned up before a new
     * one is created, so only one is ever subscribed. flow must already be set, which
     * onBinderLoadSuccess and the fetchFlow callbacks do first. flowValid turns true only after
     * clearAll succeeds; onSyncCompleted retries while it is false.
     */
    private void initFlow() {
        if (currentFlow == null)
            return;
        if (flowInteractor != null) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        flowInteractor = createFlowInteractor();
        // Details are loaded into flow, with this presenter as both the load callback and the list
        // callback, before clearAll runs.
        flowInteractor.loadBinderDetails(flow, this, this);
        flowInteractor.clearAll(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "initFlowInteractor: success");
                flowValid = true;
                // The card becomes baseObject only here, after clearAll has succeeded; the
                // unchecked cast relies on the card being a K.
                baseObject = (K) flow.getCard();
                flowInteractor.fetchBinderList(new Callback<List<BinderFeed>>() {
                    @Override
                    public void onCompleted(List<BinderFeed> binderFeeds) {
                        if (view != null) {
                            view.showNewItems(binderFeeds);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });

                // showPreview receives flow, whose card has just been taken as baseObject.
                if (view != null) {
                    hideProgress();
                    view.showPreview(flow);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "initFlowInteractor: errorCode={}, message={}", errorCode, errorMessage);
                hideProgress();
                flowValid = false;
            }
        });
    }

    /**
     * Posts payload type 197 on the default EventBus. It is called from onTodosRemoved.
     */
    private void postUpdateEvent() {
        ItemPayload payload = new ItemPayload(197);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    /**
     * Applies the same rule as canWrite, but pushes the result to the view. It runs after members
     * are removed and after a mocked object is swapped for its step's object.
     */
    private void updateWritable() {
        boolean writable = MeetUtils.canEditEntity(binder);
        if (view != null) {
            view.setEditable(writable);
        }
    }

    /**
     * Only transactions, signature files and position comments can be mapped to a flow. The matching
     * entry is found by id in the full list (a position comment is its own entry), and its tag info
     * supplies the flow id and binder id. If there is no match or the type is another one, progress
     * is just hidden.
     */
    private void fetchFlow() {
        if (baseObject instanceof BinderTransaction) {
            dataInteractor.fetchTransactions(new Callback<List<BinderTransaction>>() {
                @Override
                public void onCompleted(List<BinderTransaction> binderTransactions) {
                    BinderTransaction transaction = null;

                    for (BinderTransaction binderTransaction : binderTransactions) {
                        // Matching is by id only, and the first entry with that id is used.
                        if (TextUtils.equals(binderTransaction.getId(), baseObject.getId())) {
                            transaction = binderTransaction;
                            break;
                        }
                    }

                    if (transaction != null) {
                        dataInteractor.fetchTagInfo(transaction, followTagFlow());
                    } else {
                        hideProgress();
                    }

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    hideProgress();
                }
            });
        } else if (baseObject instanceof SignatureFile) {
            // Signature files are listed through fileListInteractor, which must already be bound
            // to the binder; transactions come from dataInteractor instead.
            fileListInteractor.fetchSignatureFiles(new Callback<List<SignatureFile>>() {
                @Override
                public void onCompleted(List<SignatureFile> signatureFiles) {
                    SignatureFile signatureFile = null;

                    for (SignatureFile file : signatureFiles) {
                        if (TextUtils.equals(file.getId(), baseObject.getId())) {
                            signatureFile = file;
                            break;
                        }
                    }

                    if (signatureFile != null) {
                        dataInteractor.fetchTagInfo(signatureFile, followTagFlow());
                    } else {
                        hideProgress();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "retrieveSignatureFiles errorCode ={} message={}", errorCode, errorMessage);
                    hideProgress();
                }
            });
        } else if (baseObject instanceof CommentPosition) {
            dataInteractor.fetchTagInfo(baseObject, followTagFlow());
        } else {
            hideProgress();
        }
    }

    /** Takes the flow that an object's tag info names as the current flow and starts it. */
    private Callback<FeedItem> followTagFlow() {
        return new Callback<FeedItem>() {
            @Override
            public void onCompleted(FeedItem tagFlow) {
                // currentFlow must be set before initFlow, which returns at once without it. flow
                // is updated in place, so the FeedItem that onBinderLoadSuccess built carries the
                // tag's ids.
                currentFlow = tagFlow;
                flow.setId(tagFlow.getId());
                flow.setObjectId(tagFlow.getBinderId());
                initFlow();
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "fetchFlow errorCode ={} message={}", errorCode, errorMessage);
            }
        };
    }

    /**
     * Lazily reads the workflow step from a transaction, task or signature file and caches it.
     * Other types, or a null step, leave the cache empty, so the lookup is tried again on the next
     * call. Once a step is found it stays cached, even if baseObject is later replaced.
     */
    @Nullable
    private WorkflowStep getCurrentStep() {
        if (currentStep == null) {
            if (baseObject instanceof BinderTransaction) {
                currentStep = ((BinderTransaction) baseObject).getWorkflowStep();
            } else if (baseObject instanceof TaskEntity) {
                currentStep = ((TaskEntity) baseObject).getWorkflowStep();
            } else if (baseObject instanceof SignatureFile) {
                currentStep = ((SignatureFile) baseObject).getWorkflowStep();
            }
        }
        return currentStep;
    }

    /**
     * Skipped when dataInteractor is null, that is, before initWithFlow or after cleanup. For an
     * admin, the pending list is appended to the fetched list itself before that list becomes
     * members, so the view gets one combined list. Example: 3 members and 2 pending show 5. If the
     * pending fetch fails, members and the view keep their old state.
     */
    private void refreshMembers() {
        if (dataInteractor != null) {
            dataInteractor.fetchEntities(false, new Callback<List<BoardUser>>() {
                @Override
                public void onCompleted(List<BoardUser> boardUsers) {
                    if (ProfileInteractorImpl.getInstance().getBinderInfo().isAdmin()) {
                        dataInteractor.fetchPendingBinders(new Callback<List<BoardUser>>() {
                            @Override
                            public void onCompleted(List<BoardUser> boardUsers1) {
                                boardUsers.addAll(boardUsers1);
                                members = boardUsers;
                                if (view != null) {
                                    view.showContacts(members);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {

                            }
                        });
                    } else {
                        members = boardUsers;
                        if (view != null) {
                            view.showContacts(members);
                        }
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }
    }

    /**
     * Registers with org.greenrobot.eventbus.EventBus.getDefault() first; cleanup undoes this. dataInteractor is created even for a
     * null item, so later data calls have an interactor. The rest stays unset in that case.
     */
    public void initWithFlow(FeedItem item) {
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        dataInteractor = createDataInteractor();
        if (item == null)
            return;
        this.currentFlow = item;

        // A binder holding only the flow's binder id is enough to bind the import, feed and file
        // interactors. initWithView cleans these up and binds fresh ones if it finds a binder id.
        binder = new Binder2();
        binder.setObjectId(item.getBinderId());
        fileImportInteractor = new ChatFileCreator();
        fileImportInteractor.markMessageRead(binder);
        messageInteractor = new FeedServiceImpl();
        messageInteractor.registerListener(binder, this);
        fileListInteractor = new BinderFileManager();
        fileListInteractor.signDocument(binder, null, null);
    }

    /**
     * Invites one email as a single-entry invitee list through dataInteractor. Progress is shown
     * first and hidden on both outcomes; on failure the view's showEditor is also called.
     */
    public void inviteUser(String email) {
        InviteesVO inviteesVO = new InviteesVO();
        inviteesVO.setEmails(Collections.singletonList(email));
        if (view != null) {
            view.showProgress();
        }
        dataInteractor.inviteMembers2(inviteesVO, 200, null, false, false, true, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                if (view != null) {
                    view.hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view != null) {
                    view.showEditor();
                    view.hideProgress();
                }
            }
        });
    }

    /**
     * Arrives from the feed service and is also forwarded from a workflow step subscription.
     * updateBinderUsage runs only while a view is attached.
     */
    @Override
    public void onTodosUpdated(List<BinderFeed> binderFeeds) {
        Log.i(TAG, "onActivitiesUpdated");
        if (view != null) {
            view.showUpdates(binderFeeds);
            updateBinderUsage();
        }
    }

    /**
     * True when the current user, seen either as board user or as member, is an owner delegate or
     * has special access; false when there is no binder. Each of the two sources may be null and
     * is checked on its own.
     */
    public boolean hasSharingRestriction() {
        if (binder != null) {
            if (binder.getSelfBoardUser() != null) {
                if (binder.getSelfBoardUser().isOwnerDelegate() || binder.getSelfBoardUser()
                        .isSpecialAccess()) {
                    return true;
                }
            }
            if (binder.getSelfMember() != null) {
                if (binder.getSelfMember().isOwnerDelegate() || binder.getSelfMember().isSpecialAccess()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Binder id precedence is overrideBinderId, then currentFlow's binder id, then the binder id
     * of a TaskEntity base object. Example: with no override and a currentFlow whose binder id is
     * B1, B1 is used. With no id at all, nothing is rebound and no progress is shown. Each
     * existing interactor is cleaned up before it is replaced, so at most one of each kind stays
     * subscribed.
     */
    public void initWithView(T view) {
        attachView(view);
        this.view = view;
        String binderId = overrideBinderId;
        if (TextUtils.isEmpty(binderId)) {
            if (currentFlow != null) {
                binderId = currentFlow.getBinderId();
            }
            if (TextUtils.isEmpty(binderId)) {
                if (baseObject != null && baseObject instanceof TaskEntity) {
                    binderId = ((TaskEntity) baseObject).getBinderId();
                }
            }
        }
        if (!TextUtils.isEmpty(binderId)) {
            showProgress();
            binder = new Binder2();
            binder.setObjectId(binderId);
            if (fileListInteractor != null) {
                fileListInteractor.cleanup();
            }
            fileListInteractor = new BinderFileManager();
            fileListInteractor.signDocument(binder, null, null);
            // This presenter is registered as the event listener before fetchBinderInfo starts.
            dataInteractor.addEventListener(this);
            dataInteractor.fetchBinderInfo(binderId, null);
            if (fileImportInteractor != null) {
                fileImportInteractor.cleanup();
            }
            fileImportInteractor = new ChatFileCreator();
            fileImportInteractor.markMessageRead(binder);
            // The chat controller is looked up under this binder id with the key ChatController.
            // Only when one exists is its content-filter listener passed to the import interactor.
            chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binderId, "ChatController");
            if (chatController != null) {
                fileImportInteractor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
            }
            if (messageInteractor != null) {
                messageInteractor.cleanup();
            }
            messageInteractor = new FeedServiceImpl();
            messageInteractor.registerListener(binder, this);
        }
    }

    /**
     * The view is shown its binder-deleted alert.
     */
    @Override
    public void onDisconnected() {
        if (view != null) {
            view.showBinderDeletedAlert();
        }
    }

    /**
     * Does nothing until onBinderLoadSuccess has created flowStepInteractor for a flow binder.
     * Success posts payload type 231 on the default EventBus; failure is only logged.
     */
    public void removeFlowStep(@NonNull WorkflowStep step) {
        if (flowStepInteractor != null) {
            flowStepInteractor.deleteTemplate(step, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "removeFlowStep onCompleted");
                    org.greenrobot.eventbus.EventBus.getDefault().post(new ItemPayload(231));
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.i(TAG, "removeFlowStep onError message = " + errorMessage);
                }
            });
        }
    }

    /**
     * Posts payload type 194 on the default EventBus and changes no state.
     */
    public void postShowEvent() {
        ItemPayload payload = new ItemPayload(194);
        org.greenrobot.eventbus.EventBus.getDefault().post(payload);
    }

    /**
     * Answers true with no tags or with no Show_Share key. Otherwise only the exact value "1"
     * allows sharing, so "0" or "true" deny it.
     */
    public boolean isShareAllowed() {
        if (tags == null) {
            return true;
        }
        if (tags.containsKey("Show_Share")) {
            return tags.get("Show_Share").equals("1");
        }
        return true;
    }

    public void sendTextMessage(String text, List<String> mentions) {
        if (messageInteractor == null) {
            return;
        }
        String html = text;
        Map<String, String> replacements = TextReplacements.getReplacements();
        // Each key goes through String.replaceAll, so keys act as regular expressions and values
        // may use group references. The replacements run in the map's iteration order, each on the
        // result of the one before.
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            html = html.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }
        // original is null when no replacement changed the text, and the raw input otherwise.
        // Example: if no key matches, html equals text and null is sent. updateComment sends an
        // empty string in the same case.
        String original = html.equals(text) ? null : text;
        messageInteractor.createBinder(html, original, mentions, null, baseObject, new Callback<BinderFeed>() {
            @Override
            public void onCompleted(BinderFeed binderFeed) {
                Log.i(TAG, "sendTextMessage success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "sendTextMessage errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
        // The view gets the mentions right away, without waiting for the send to finish.
        if (view != null) {
            view.showMembers(mentions, members);
        }
    }

    /**
     * Shows loading and asks the view to refresh the entity.
     */
    @Override
    public void onLoadStarted() {
        Log.i(TAG, "onBinderFlowUpdated");
        if (view != null) {
            view.showLoading();
            view.notifyEntityUpdated();
        }
    }

    /**
     * Attaches a media file to the activity chosen by selectActivity, or to null if none was
     * chosen, together with baseObject. clearActivity runs right after the request starts,
     * whatever its outcome, so a second media comment needs a new selectActivity; the error path
     * clears it again. Without messageInteractor nothing is sent, but the activity is still
     * cleared.
     */
    public void sendMediaComment(String fileId, long duration, String fileName) {
        if (messageInteractor != null) {
            messageInteractor.updateBinderMeta(activity, fileId, duration, fileName, baseObject, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    clearActivity();
                }
            });
            if (view != null) {
                view.showMembers(null, members);
            }
        }
        clearActivity();
    }

    /**
     * Runs the same replacement pass as sendTextMessage, then sends the metadata and true along
     * with the comment. CommentUpdateCallback may afterwards fetch a link preview and store it on
     * the same feed.
     */
    public void updateComment(@NonNull BinderFeed feed, String
            comment, String metaData, List<String> mentions) {
        if (messageInteractor == null) {
            return;
        }
        String html = comment;
        Map<String, String> replacements = TextReplacements.getReplacements();
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            html = html.replaceAll(entry.getKey().toString(), entry.getValue().toString());
        }
        String original = html.equals(comment) ? "" : comment;
        messageInteractor.updateBinder(feed, html, original, mentions, true, metaData, new CommentUpdateCallback(this, metaData, feed));
    }

    /**
     * Removed items reach the view first. A feed of type 606 posts the update event and notifies
     * the view; the break keeps a batch holding several such feeds to one post.
     */
    @Override
    public void onTodosRemoved(List<BinderFeed> binderFeeds) {
        Log.i(TAG, "onActivitiesDeleted");
        if (view != null) {
            view.showRemovedItems(binderFeeds);
        }
        for (BinderFeed feed : binderFeeds) {
            if (feed.getType() == 606) {
                postUpdateEvent();
                if (view != null) {
                    view.notifyEntityUpdated();
                }
                break;
            }
        }
    }

    /**
     * Empty paths and paths that yield no FileInfo are skipped, and a file whose name comes back
     * empty gets a random UUID name. The whole batch is dropped when UserCapUtil reports it over
     * the cap; a large batch only makes the view call showEmpty before uploading goes on. Names
     * are built from the listing of a null folder, and each file then goes through
     * uploadResourceFile. If the listing fails, nothing is uploaded.
     */
    public void uploadFilePaths(final BinderFolder folder, final List<String> paths, final boolean markAsPdf) {
        if (paths == null || paths.isEmpty()) {
            Log.e(TAG, "uploadFile path is null");
            return;
        }
        List<FileInfo> infos = new ArrayList<>(paths.size());
        for (String path : paths) {
            if (!TextUtils.isEmpty(path)) {
                FileInfo fi = FileInfo.fromPath(path);
                if (fi != null && TextUtils.isEmpty(fi.getName())) {
                    fi.setName(UUID.randomUUID().toString());
                }
                if (null != fi) {
                    infos.add(fi);
                }
            }
        }
        if (UserCapUtil.isFileListSizeExceeded(infos)) {
            return;
        }

        if (FileSizeFormatter.isLargeFileList(infos)) {
            if (view != null) {
                view.showEmpty();
            }
        }
        fileListInteractor.fetchFiles(null, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                for (FileInfo info : infos) {
                    String name = EntityFileUtil.buildUniqueNameFrom(info.getName(), binderFiles);
                    uploadResourceFile(folder, info, name, markAsPdf);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * Takes the same steps as uploadFilePaths for content URIs, which are resolved to FileInfo
     * through FilePathUtils with the application context; null and unresolvable URIs are skipped.
     * uris itself must not be null. An empty list still triggers the file listing but uploads
     * nothing.
     */
    public void uploadFileUris(final BinderFolder folder, final List<Uri> uris, final boolean markAsPdf) {
        List<FileInfo> infos = new ArrayList<>(uris.size());
        for (Uri uri : uris) {
            if (uri != null) {
                FileInfo fi = FilePathUtils.getDocumentFile(AppContext.getContext(), uri);
                if (fi != null && TextUtils.isEmpty(fi.getName())) {
                    fi.setName(UUID.randomUUID().toString());
                }
                if (null != fi) {
                    infos.add(fi);
                }
            }
        }
        if (UserCapUtil.isFileListSizeExceeded(infos)) {
            return;
        }

        if (FileSizeFormatter.isLargeFileList(infos)) {
            if (view != null) {
                view.showEmpty();
            }
        }
        fileListInteractor.fetchFiles(null, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                for (FileInfo info : infos) {
                    String name = EntityFileUtil.buildUniqueNameFrom(info.getName(), binderFiles);
                    uploadResourceFile(folder, info, name, markAsPdf);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        });
    }

    /**
     * A URI source goes through uploadFileMessage, and its pending file is parked in requestFiles
     * under the response's request id. When the StringCallback's onResult later delivers that id,
     * the file is reported through onFilesCreated and removed from the map. A path source goes
     * through sendTextMessage and is reported as soon as its response is pending. With neither a
     * URI nor a path, nothing is sent.
     */
    public void uploadResourceFile(BinderFolder parent, final FileInfo fileInfo, String uniqueName, final boolean markAsPdf) {
        if (fileInfo == null) {
            Log.e(TAG, "uploadResourceFile fileInfo is null");
            return;
        }

        if (fileImportInteractor == null) {
            return;
        }

        StringCallback<BinderFile> binderFileCallback = new StringCallback<BinderFile>() {
            @Override
            public void onResult(String clientId) {
                Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", clientId);

                // An id with no entry is ignored, for example when the response was not pending or
                // carried no file id.
                BinderFile binderFile = requestFiles.get(clientId);
                if (null != binderFile) {
                    onFilesCreated(Arrays.asList(binderFile), null);

                    requestFiles.remove(clientId);
                }
            }

            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "uploadResourceFile onCompleted");
                // The view is dismissed on both completion and error.
                if (view != null)
                    view.dismiss();
                if (markAsPdf)
                    markAsPdf(fileInfo.getName(), binderFile);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "uploadResourceFile onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null)
                    view.dismiss();
                if (view != null)
                    view.showError2(errorCode, errorMessage);
            }
        };
        ApiResponse response;
        if (fileInfo.getUri() != null) {
            response = fileImportInteractor.uploadFileMessage(parent, fileInfo.getUri(), uniqueName, true, null, binderFileCallback);
            handleCreateFileResponseForUriFile(response);
        } else if (!TextUtils.isEmpty(fileInfo.getPath())) {
            response = fileImportInteractor.sendTextMessage(parent, fileInfo.getPath(), uniqueName, true, null, binderFileCallback);
            handleCreateFileResponse(response);
        }
    }

    /**
     * Becoming active at once marks the board read and clears its notifications through
     * updateBinderUsage; becoming inactive only stores the flag.
     */
    public void setActive(boolean active) {
        this.visible = active;
        if (active)
            updateBinderUsage();
    }

    /**
     * Each interactor is cleaned up and nulled, so the null checks in the public methods turn
     * later calls into no-ops; pinInteractor is only reset and kept. A failure while unregistering
     * from the EventBus is logged, not thrown. Clearing requestFiles means URI uploads still in
     * flight are no longer reported through onFilesCreated.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (null != flowInteractor) {
            flowInteractor.cleanup();
            flowInteractor = null;
        }
        if (null != dataInteractor) {
            dataInteractor.cleanup();
            dataInteractor = null;
        }

        if (null != messageInteractor) {
            messageInteractor.cleanup();
            messageInteractor = null;
        }
        if (fileListInteractor != null) {
            fileListInteractor.cleanup();
            fileListInteractor = null;
        }
        activity = null;
        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
        if (pinInteractor != null) {
            pinInteractor.reset();
        }
        if (flowStepInteractor != null) {
            flowStepInteractor.cleanup();
            flowStepInteractor = null;
        }

        if (activitiesSubscriber != null) {
            activitiesSubscriber.cleanup();
            activitiesSubscriber = null;
        }

        try {
            org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        } catch (Exception e) {
            Log.e(TAG, "unregister error");
        }
        requestFiles.clear();
    }

    /**
     * Applies the same rule as updateWritable, but logs and returns the result instead of pushing
     * it to the view.
     */
    public boolean canWrite() {
        boolean result = MeetUtils.canEditEntity(binder);
        Log.d(TAG, "canWrite() binderObject={}, return {}", binder, result);

        return result;
    }

    /**
     * On every sync, the board is marked read and its notifications cleared, settings are
     * refetched, and initFlow is tried again until flowValid is true. initFlow returns at once
     * while currentFlow is null.
     */
    @Override
    public void onSyncCompleted() {
        updateBinderUsage();
        dataInteractor.fetchSettings(new Callback<Map<String, Object>>() {

            @Override
            public void onCompleted(Map<String, Object> map) {
                // The settings values are cast as they come: has_board_owner_delegate must be a
                // Boolean and tags a map of strings to strings. A key missing from the map keeps
                // the earlier value.
                if (map.containsKey("has_board_owner_delegate")) {
                    hasBoardOwnerDelegate = (Boolean) map.get("has_board_owner_delegate");
                }
                if (map.containsKey("tags")) {
                    tags = (Map<String, String>) map.get("tags");
                }
                if (view != null) {
                    view.clearSelection();
                }
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
        Log.i(TAG, "onBinderUpToDate: mIsFlowValid={}", flowValid);
        if (!flowValid) {
            initFlow();
        }

    }

    /**
     * Added users are shown as partners at once, and the full member list is reloaded after.
     */
    @Override
    public void onEntitiesAddedEvent(List<BoardUser> entity) {
        if (view != null) {
            this.view.showPartners(entity);
        }
        refreshMembers();
    }

    /**
     * Does two independent steps. Marking read needs a binder, visible true and inactive false,
     * and the flag it passes says whether the first unread timestamp is above zero. The
     * notification cancel uses the first non-empty id of overrideBinderId, the binder's id or a
     * UserBinder base object's board id. Example: with no override and a binder with id B1,
     * notifications for B1 are cancelled.
     */
    public void updateBinderUsage() {
        if (binder != null) {
            if (visible && !inactive)
                binder.getUserBoard().markAsRead2(binder.getUserBoard().getFirstUnreadFeedTimestamp() > 0, null);
        }
        String boardId = null;
        if (!TextUtils.isEmpty(overrideBinderId)) {
            boardId = overrideBinderId;
        } else if (binder != null) {
            boardId = binder.getObjectId();
        } else if (baseObject != null && baseObject instanceof UserBinder) {
            boardId = ((UserBinder) baseObject).getBoardId();
        }
        if (!TextUtils.isEmpty(boardId))
            NotificationController.getInstance().cancelForBinder(boardId);
    }

    /**
     * Copies the given files into the binder with the given id.
     *
     * @param streamId Binder id
     * @param files    Files need be copied
     */
    public void copyFilesToBinder(String streamId, List<BinderFile> files) {
        // Copying into the binder already on screen uploads nothing; the given files are reported
        // as created.
        if (TextUtils.equals(streamId, binder.getObjectId())) {
            onFilesCreated(files, null);
            return;
        }

        // Names are resolved through fileListInteractor, which is bound to this presenter's
        // binder. On a listing error, names is null and the upload still runs.
        resolveCopyNames(null, files, new Callback<List<String>>() {
            @Override
            public void onCompleted(List<String> names) {
                // A separate interactor bound to the target binder does the upload and is cleaned
                // up on both outcomes. The enable_suppress_feed_for_copy_file config flag is
                // passed along with the upload.
                final BinderFileInteractor intr = new BinderFileManager();
                Binder2 _binder = new Binder2();
                _binder.setObjectId(streamId);
                intr.signDocument(_binder, null, null);
                intr.uploadFiles(files, binder.getObjectId(), null, names, ConfigManager
                                .getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file),
                        true, new Callback<List<BinderFile>>() {
                            @Override
                            public void onCompleted(List<BinderFile> files) {
                                intr.cleanup();
                                if (null != files) {
                                    onFilesCreated(files, null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "copyFiles onError(), errorCode={}, message={}",
                                        errorCode, errorMessage);
                                intr.cleanup();
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "copyFiles onError(), errorCode={}, message={}",
                        errorCode, errorMessage);
            }
        });
    }

    /**
     * Returns the Allow_CopyMove_AnotherBinder setting: true with no tags or no such key,
     * otherwise true only for the exact value "1". It changes no state.
     */
    public boolean dismiss() {
        if (tags == null) {
            return true;
        }
        if (tags.containsKey("Allow_CopyMove_AnotherBinder")) {
            return tags.get("Allow_CopyMove_AnotherBinder").equals("1");
        }
        return true;
    }

    /**
     * Asks the view to refresh the entity.
     */
    @Override
    public void onLoadFinished() {
        Log.i(TAG, "onFlowTodoUpdated");
        if (view != null) {
            view.notifyEntityUpdated();
        }
    }

    /**
     * With no messageInteractor the previous selection stays as it was.
     */
    public void selectActivity(String id) {
        if (messageInteractor != null) {
            activity = messageInteractor.getBinderById(id);
        }
    }

    /**
     * Needs binder to be set, since the lazy PinList is created with its id. A successful pin
     * calls setRefreshing(true), a successful unpin setRefreshing(false); failures are only
     * logged.
     */
    public void setPinned(String objectId, String itemId, boolean pin) {
        if (pinInteractor == null) {
            pinInteractor = new PinList(LoggerProvider.getInstance(), binder.getObjectId());
        }
        if (pinInteractor != null) {
            if (pin) {
                pinInteractor.createPin2(objectId, itemId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.setRefreshing(true);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "create pin errorCode=" + errorCode + " ,message=" + errorMessage);
                    }
                });
            } else {
                pinInteractor.deletePin2(objectId, itemId, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        if (view != null) {
                            view.setRefreshing(false);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "delete pin errorCode=" + errorCode + " ,message=" + errorMessage);
                    }
                });
            }
        }
    }

    /**
     * Checks run in this order: size cap, import interactor, metadata flag, non-empty path. An
     * edited item always sends its metadata; an unedited one sends it only if withMetadata was
     * already set. The name is the path's last segment made unique against the root listing, for
     * example /x/y/pic.jpg gives pic.jpg; if the listing fails, the name passed on is null. A
     * pending response is reported through onFilesCreated.
     */
    public void createImageFile(final MediaProcessTask.MediaItem
                                        mediaItem) {
        if (UserCapUtil.isFileTooLarge(mediaItem.path)) {
            return;
        }

        if (fileImportInteractor == null)
            return;

        if (mediaItem.edited) {
            // Editing a photo with metadata
            mediaItem.withMetadata = true;
        }
        if (TextUtils.isEmpty(mediaItem.path)) {
            return;
        }
        resolveUniqueName(null, new File(mediaItem.path).getName(), new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                ApiResponse response = fileImportInteractor.createMessageRequest(null, mediaItem.path,
                        name, mediaItem.width, mediaItem.height, mediaItem.orientation,
                        mediaItem.withMetadata ? mediaItem.metadata : null,
                        true,
                        null, new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                Log.i(TAG, "createImageFile onCompleted()");
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "createImageFile onError(), errorCode={}, message={}",
                                        errorCode, errorMessage);
                                if (view != null) {
                                    view.showError2(errorCode, errorMessage);
                                }
                            }
                        });
                handleCreateFileResponse(response);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createImageFile onError(), errorCode={}, message={}",
                        errorCode, message);
            }
        });
    }

    /**
     * A null list logs an error and an empty one does nothing. Each item runs createImageFile on
     * its own, with its own listing and size check.
     */
    public void createImageWithGroup(List<MediaProcessTask.MediaItem> modelList) {
        if (modelList == null) {
            Log.e(TAG, "Oops! createImageWithGroup(), model is null");
            return;
        } else if (modelList.size() > 0) {
            for (MediaProcessTask.MediaItem mediaItem : modelList) {
                createImageFile(mediaItem);
            }
        }
    }

    /**
     * Creates a link file in the root folder from url and subject, with no unique-name step. A
     * pending response is reported through onFilesCreated.
     */
    public void createUrlFile(String url, String subject) {
        if (fileImportInteractor == null){
            Log.e(TAG, "createUrlFile mFileImportInteractor is null");
            return;
        }

        if (TextUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }

        ApiResponse response = fileImportInteractor.fetchMessageRange(null, url, subject, true, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "createUrlFile onCompleted()");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, errorMessage);
            }
        });
        handleCreateFileResponse(response);
    }

    /**
     * Gets each ItemPayload posted on the default EventBus once initWithFlow has registered this
     * presenter; only type 222 closes the view.
     */
    @org.greenrobot.eventbus.Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        if (payload.getType() == 222) {
            if (view != null) {
                view.onClose();
            }
        }
    }

    /**
     * Answers true with no tags or no Show_Add_File key; otherwise only the exact value "1" allows
     * adding files.
     */
    public boolean isAddFileAllowed() {
        if (tags == null) {
            return true;
        }
        if (tags.containsKey("Show_Add_File")) {
            return tags.get("Show_Add_File").equals("1");
        }
        return true;
    }

    /**
     * Only shows a snackbar; flow state is left as it is.
     */
    @Override
    public void onLoadFailed() {
        if (view != null) {
            view.showSnackbar();
        }
    }

    /**
     * Needs info with a URI. The size cap drops the upload, and a large file only triggers
     * showEmpty. The video's name is made unique against the root listing, and the upload then
     * takes the same URI path as uploadResourceFile: the file is parked in requestFiles and
     * reported when onResult returns its request id.
     */
    public void createVideoFile(final MediaProcessTask.VideoInfo info) {
        if(info == null || info.uri ==null){
            Log.e(TAG,"createVideo(), info is null");
            return;
        }
        if (UserCapUtil.isSizeTooLarge(info.getSize())) {
            return;
        }
        if (FileSizeFormatter.isLargeFile(new long[]{info.getSize()})) {
            if (view != null) {
                view.showEmpty();
            }
        }
        resolveUniqueName(null, info.getName(), new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                // Checked inside the callback, after the listing, because cleanup can null it in
                // the meantime.
                if (fileImportInteractor == null)
                    return;

                StringCallback<BinderFile> binderFileCallback = new StringCallback<BinderFile>() {
                    @Override
                    public void onResult(String clientId) {
                        Log.d(TAG, "uploadResourceFile onFileDescriptorCompleted(), requestId={}", clientId);

                        BinderFile binderFile = requestFiles.get(clientId);
                        if (null != binderFile) {
                            onFilesCreated(Arrays.asList(binderFile), null);

                            requestFiles.remove(clientId);
                        }
                    }

                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        Log.i(TAG, "createVideoFile() onCompleted");
                        if (view != null)
                            view.dismiss();
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createVideoFile(), errorCode={}, message={}", errorCode, errorMessage);
                        if (view != null) {
                            view.dismiss();
                            view.showError2(errorCode, errorMessage);
                        }
                    }
                };
                ApiResponse response;
                if (info.uri != null){
                    response = fileImportInteractor.uploadFileMessage(null, info.uri, name, true, null, binderFileCallback);
                    handleCreateFileResponseForUriFile(response);
                }else if (!TextUtils.isEmpty(info.path)){
                    response = fileImportInteractor.sendTextMessage(null, info.path, name, true, null,  binderFileCallback);
                    handleCreateFileResponse(response);
                }
            }

            // resolveUniqueName reports failures through onCompleted with a null name, so it never
            // calls this branch.
            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Only a feed of type 102 that is a flow reply is converted to a message and removed; any
     * other feed is ignored without notice.
     */
    public void deleteComment(BinderFeed feed) {
        BinderMessage message = FeedMessageHelper.toMessage(feed);
        if (feed.getType() == 102 && feed.isFlowReply()) {
            if (messageInteractor != null) {
                messageInteractor.removeItem(message, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(TAG, "deleteComment: success");
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteComment: errorCode = {}, message = {}", errorCode, errorMessage);
                    }
                });
            }
        }
    }

    /**
     * updateBinderUsage runs only while a view is attached.
     */
    @Override
    public void onTodosAdded(List<BinderFeed> binderFeeds) {
        Log.i(TAG, "onActivitiesCreated");
        if (view != null) {
            view.showAddedItems(binderFeeds);
            updateBinderUsage();
        }
    }

    /**
     * Runs in three parts. First come the member and bot lists from dataInteractor, skipped after
     * cleanup. Next the flow: initFlow when currentFlow is known, otherwise fetchFlow to find it
     * from baseObject's tag. Last, for a flow binder, a workflow interactor is built on the
     * binder's last workflow.
     */
    @Override
    public void onBinderLoadSuccess(boolean online) {
        if (dataInteractor != null) {
            dataInteractor.fetchBinders(null);
            refreshMembers();
            dataInteractor.fetchMembers(new Callback<List<Bot>>() {
                @Override
                public void onCompleted(List<Bot> bots) {
                    if (view != null) {
                        view.showMemberList(bots);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            });
        }

        // flow is rebuilt on every load, so earlier ids are dropped. It must exist before initFlow
        // or fetchFlow, since both write to it.
        flow = new FeedItem();
        if (currentFlow != null) {
            flow.setId(currentFlow.getId());
            flow.setObjectId(currentFlow.getBinderId());
            initFlow();
        } else {
            fetchFlow();
        }

        if (binder != null && binder.isFlow()) {
            if (flowStepInteractor != null) {
                flowStepInteractor.cleanup();
            }
            flowStepInteractor = new BinderWorkflowInteractor();
            flowStepInteractor.createWorkflow(binder.getLastWorkflow(), new FlowStateListener() {
                @Override
                public void onFinished() {
                    Log.d(TAG, "onWorkflowUpdated mBaseObject = {}", baseObject);
                    if (view != null) {
                        view.refresh();
                    }
                }

                @Override
                public void onStateChanged() {

                }
            }, new ItemListListener() {
                @Override
                public void onItemsUpdated(@NonNull List<WorkflowStep> steps) {

                }

                @Override
                public void onItemsRemoved(@NonNull List<WorkflowStep> steps) {
                    // The screen closes when the removed steps include the one the base object
                    // belongs to.
                    WorkflowStep currentStep = getCurrentStep();
                    if (currentStep != null) {
                        if (steps.contains(currentStep)) {
                            if (view != null) {
                                view.onClose();
                            }
                        }
                    }
                }

                @Override
                public void onItemsAdded(@NonNull List<WorkflowStep> steps) {
                    WorkflowStep currentStep = getCurrentStep();
                    if (currentStep != null) {
                        if (steps.contains(currentStep)) {
                            // Only a mocked base object is swapped for the step's object, and the
                            // view then gets the new summary and writability.
                            if (isMockedBaseObject()) {
                                baseObject = (K) getCurrentStep().getBaseObject();
                                Log.d(TAG, "onWorkflowStepsUpdated mBaseObject = {}", baseObject);
                                if (view != null) {
                                    view.showSummary(baseObject);
                                    updateWritable();
                                }
                            }
                        }
                    }

                }
            });

            flowStepInteractor.initialize();
            flowStepInteractor.getTemplates(null);

            WorkflowStep workflowStep = getCurrentStep();
            // Only a mocked base object gets its activities from the workflow step subscription.
            // The three step callbacks forward to onTodosUpdated, onTodosAdded and onTodosRemoved,
            // matching the log text each of those handlers prints.
            if (isMockedBaseObject() && workflowStep != null) { // Subscribe to the workflow step's activities
                Log.i(TAG, "isMockedBaseObject: subscribe step Activities");
                if (activitiesSubscriber != null) {
                    activitiesSubscriber.cleanup();
                }
                activitiesSubscriber = new BinderWorkflowStepInteractor();
                activitiesSubscriber.subscribe(workflowStep, new BinderListListener() {
                    @Override
                    public void onActivitiesUpdated(@NonNull List<? extends BinderFeed> feeds) {
                        onTodosUpdated(new ArrayList<>(feeds));
                    }

                    @Override
                    public void onActivitiesCreated(@NonNull List<? extends BinderFeed> feeds) {
                        onTodosAdded(new ArrayList<>(feeds));
                    }

                    @Override
                    public void onActivitiesDeleted(@NonNull List<? extends BinderFeed> feeds) {
                        onTodosRemoved(new ArrayList<>(feeds));
                    }
                });
                // Initial activity list for the step, shown as new items; later changes arrive
                // through the subscription above.
                activitiesSubscriber.fetchActivities(new Callback<List<BinderFeed>>() {
                    @Override
                    public void onCompleted(List<BinderFeed> binderFeeds) {
                        if (view != null) {
                            view.showNewItems(binderFeeds);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {

                    }
                });
            }
        }
    }

    /**
     * Writability is checked again, then members are reloaded.
     */
    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> entities) {
        updateWritable();
        refreshMembers();
    }

    /**
     * Only a PENDING response yields a file. Its id is the item_id of the first file_id child when
     * file_id has children, and otherwise the file_id string itself. Example: with no children and
     * file_id F1, a BinderFile with id F1 and the binder's id is reported at once through
     * onFilesCreated. A null response or an empty id reports nothing.
     */
    protected void handleCreateFileResponse(ApiResponse response) {
        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.PENDING) {
            ResponseData responseData = response.getData();

            BinderFile binderFile = null;
            String boardId = null;
            if (responseData != null) {
                List<ResponseData> responseDataList = responseData.getChildren("file_id");
                if ((responseDataList == null) || responseDataList.isEmpty()) {
                    boardId = responseData.getString("file_id");
                } else {
                    ResponseData subResponseData = responseDataList.get(0);
                    if (subResponseData != null) {
                        boardId = subResponseData.getString("item_id");
                    }
                }
                Log.d(TAG, "handleCreateFileResponse(), id={}", boardId);

                if (!org.apache.commons.lang3.StringUtils.isEmpty(boardId)) {
                    binderFile = new BinderFile();
                    binderFile.setId(boardId);
                    binderFile.setObjectId(binder.getObjectId());
                }
            }

            if (null != binderFile) {
                onFilesCreated(Arrays.asList(binderFile), null);
            }
        }
    }

    /**
     * Extracts the id the same way as handleCreateFileResponse, but stores the file under the
     * response's request id instead of reporting it. The upload callback's onResult reports it
     * when that id arrives. A second entry with the same request id replaces the first.
     */
    protected void handleCreateFileResponseForUriFile(ApiResponse response) {
        Log.d(TAG, "handleCreateFileResponseForUriFile() response={}", response);

        if (response == null) {
            return;
        }
        if (response.getStatus() == ApiResponse.ResponseStatus.PENDING) {
            ResponseData responseData = response.getData();

            BinderFile binderFile = null;
            String boardId = null;
            if (responseData != null) {
                List<ResponseData> responseDataList = responseData.getChildren("file_id");
                if ((responseDataList == null) || responseDataList.isEmpty()) {
                    boardId = responseData.getString("file_id");
                } else {
                    ResponseData subResponseData = responseDataList.get(0);
                    if (subResponseData != null) {
                        boardId = subResponseData.getString("item_id");
                    }
                }
                Log.d(TAG, "handleCreateFileResponseForUriFile(), id={}", boardId);

                if (!org.apache.commons.lang3.StringUtils.isEmpty(boardId)) {
                    binderFile = new BinderFile();
                    binderFile.setId(boardId);
                    binderFile.setObjectId(binder.getObjectId());
                }
            }

            String clientId = response.getRequestId();
            Log.d(TAG, "handleCreateFileResponseForUriFile(), requestId={}", clientId);

            if (null != binderFile) {
                requestFiles.put(clientId, binderFile);
            }
        }
    }

    /**
     * Members are reloaded first. If the updated users include the current user, the view is
     * closed, once even if that user is listed twice.
     */
    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> entity) {
        refreshMembers();
        for (BoardUser boardUser : entity) {
            if (boardUser.isMyself()) {
                view.onClose();
                break;
            }
        }

    }

    /**
     * A fresh importer is bound to the current user on each call and cleaned up on completion, on
     * error and when there is no binder. Files go to the id of the binder's user board, and
     * progress is shown first and hidden on every outcome.
     */
    public void importDesktopFiles(BotVariant variant, NestedEntity nodes) {
        if (variant == null || nodes == null) {
            return;
        }
        if (view != null) {
            view.showProgress();
        }

        CurrentUser userInfo = ProfileInteractorImpl.getInstance().getBinderInfo();

        final EntryImporter importer = new EntryImporterImpl();
        importer.bind(userInfo, null);

        if (null != binder) {
            importer.importEntry(variant, nodes, binder.getUserBoard().getBoardId(), new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i(TAG, "import desktop files - import files successfully!");
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (importer != null) {
                        importer.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e(TAG, "import desktop files failed and error code is " + errorCode + ", error message is " + errorMessage);
                    if (view != null) {
                        view.hideProgress();
                    }
                    if (view != null) {
                        view.showError2(errorCode, errorMessage);
                    }
                    if (importer != null) {
                        importer.cleanup();
                    }
                }
            });
        } else {
            importer.cleanup();
            if (view != null) {
                view.hideProgress();
            }
        }
    }

    /**
     * Lists the files of folder, with null meaning the root, and builds a unique name from them.
     * On a listing error it still calls onCompleted, passing null, so callers never get onError
     * from here.
     */
    private void resolveUniqueName(@Nullable BinderFolder folder, @NonNull final String name, @NonNull final Callback<String> callback) {
        fileListInteractor.fetchFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                String uniqueName = EntityFileUtil.buildUniqueNameFrom(name, files);
                callback.onCompleted(uniqueName);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Builds one unique name per source file, in the same order, each against the same listing. On
     * error the whole list passed on is null.
     */
    private void resolveCopyNames(BinderFolder parent, @NonNull final List<BinderFile> paths, @NonNull final Callback<List<String>> callback) {
        fileListInteractor.fetchFiles(parent, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> files) {
                List<String> names = new ArrayList<>(paths.size());
                for (BinderFile srcFile : paths) {
                    String name = EntityFileUtil.buildUniqueNameFrom(srcFile.getName(), files);
                    names.add(name);
                }

                callback.onCompleted(names);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
                callback.onCompleted(null);
            }
        });
    }

    @Override
    public void onRefreshed() {

    }


    @Override
    public void onSynced() {

    }

    /**
     * The name is made unique, then the file is created from url with the token, page count and
     * screen name as given. The result is reported through onFilesCreated directly, not through a
     * pending response.
     */
    public void createWebFile(@NonNull String url, String uploadFileName, int token, int
            totalPageCount, String scrrenName) {
        resolveUniqueName(null, uploadFileName, new Callback<String>() {
            @Override
            public void onCompleted(String s) {
                if (fileImportInteractor == null)
                    return;

                fileImportInteractor.postMessage(null, url, s, token, totalPageCount,
                        scrrenName, true, null, -1, new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                if (binderFile != null) {
                                    onFilesCreated(Arrays.asList(binderFile), null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}",
                                        errorCode, errorMessage);
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "createWebFile onError(), errorCode={}, message={}",
                        errorCode, errorMessage);
            }
        });
    }

    /**
     * showDetail gets the result even when it is null, but onFilesCreated only gets a non-null
     * file.
     */
    public void createWhiteboardFile(final int page, final int pageCount, final String whiteboardName) {
        resolveUniqueName(null, whiteboardName, new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null)
                    return;
                fileImportInteractor.fetchMessages(null, page, pageCount, name, true, new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        if (view != null) {
                            view.showDetail(binderFile);
                        }
                        if (binderFile != null) {
                            onFilesCreated(Arrays.asList(binderFile), null);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "createWhiteboardFile onError(), errorCode={}, message={}",
                                errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Named from mapUrl made unique against the root listing. The media item's image is sent with
     * its location as metadata, and a pending response is reported through onFilesCreated.
     */
    public void createLocationFile(final MediaProcessTask.MediaItem mediaItem, String mapUrl) {
        resolveUniqueName(null, mapUrl, new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                if (fileImportInteractor == null)
                    return;

                ApiResponse response = fileImportInteractor.sendMessageWithMetadata(null,
                        mediaItem.path, name, mediaItem.width, mediaItem.height, mediaItem.orientation,
                        mediaItem.location,
                        true,
                        null, new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                Log.i(TAG, "createLocationFile onCompleted()");
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                Log.e(TAG, "createLocationFile onError(), errorCode={}, message={}",
                                        errorCode, errorMessage);
                            }
                        });
                handleCreateFileResponse(response);
            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Decides whether step activity subscriptions feed this screen and whether a step's object may
     * replace baseObject.
     */
    protected boolean isMockedBaseObject() {
        return baseObject != null && baseObject.isMock();
    }

    /**
     * Package-private factory used by initFlow for each new flow interactor.
     */
    BinderFlowInteractor createFlowInteractor() {
        return new FlowRepository();
    }

    /**
     * Called once, in initWithFlow; a subclass may return another BinderApi2.
     */
    protected BinderApi2 createDataInteractor() {
        return new BinderRepository();
    }

    /**
     * Hook for new files, reached from pending create responses, URI request ids, copies, and web
     * and whiteboard files. Every call in this class passes null for pages.
     */
    protected void onFilesCreated(List<BinderFile> entities, List<PageEntity> pages) {

    }

    /**
     * Runs after a path or URI upload completes when a PDF mark was requested; a null file is
     * skipped.
     */
    protected void markAsPdf(String name, BinderFile entity) {
        if (null == entity)
            return;
        PostActivityUtil.setFileType(entity, "PDF");
    }

    public void clearActivity() {
        activity = null;
    }

    /**
     * Does not reset the cached workflow step.
     */
    public void setBaseObject(K baseObject) {
        this.baseObject = baseObject;
    }
    /**
     * True only for a binder whose user board is an org public board.
     */
    public boolean canEditFlow() {
        return binder != null && binder.getUserBoard().isOrgPublicBoard();
    }

    public boolean isLocked() {
        return false;
    }

    @Override
    public void onCleared() {

    }

    /**
     * Value from the last sync's settings; false before any sync.
     */
    public boolean hasBoardOwnerDelegate() {
        return hasBoardOwnerDelegate;
    }

    public void completeTodo(boolean isCompleted) {
        Log.i(TAG, "completeTodo: isCompleted={}", isCompleted);
    }

    public void onPageChanged(long page) {

    }

    /**
     * Must be set before initWithView for that call to use it; updateBinderUsage reads it on every
     * call.
     */
    public void setBinderId(String binderId) {
        this.overrideBinderId = binderId;
    }

    /**
     * Takes effect on the next updateBinderUsage; nothing is marked here.
     */
    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    /** No @mention suggestions in a large group. */
    public boolean isMentionDisabled() {
        return binder != null && BinderUtil2.isLargeGroup(binder);
    }

    /** Set inactive for a preview (of a workflow): the board is then not marked read. */
    public boolean isPreviewMode() {
        return inactive;
    }

    public void onTimestampChanged(long timestamp) {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord record) {

    }

    @Override
    public void onBindersAdded(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onError2(int errorCode, String errorString) {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onEntityChanged(BoardUser boardUser, long avatarLength) {

    }

    @Override
    public void onFailure(int errorCode, String errorString) {

    }

    @Override
    public void onRequestError(int errorCode, String errorMessage) {

    }

    @Override
    public void onSyncStarted() {

    }

    public Binder2 getBinder() {
        return binder;
    }

    @Override
    public void onBindersRemoved(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onBindersUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onConnected() {

    }
}
