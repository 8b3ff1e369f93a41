/*
 * Lets the meeting share documents. Callers upload or create content: local paths and URIs,
 * whiteboards, web notes, URL and location messages, copied or imported binder files. Once a file
 * has a first page, savePage makes this client presenter and switches the session to that page. If
 * the first page is not ready yet, the caller's callback waits in pendingShareCallbacks until the
 * session reports the file's pages through onPagesCreated. Every sharing call is gated by
 * componentValid, which joinShare sets and resetSharingState and cleanup clear, so in-flight
 * results that arrive late are dropped. Laser pointer and video events go two ways: outgoing moves
 * are throttled and sent as raw requests, and incoming ones come through the MeetingEventSession
 * subscribed in initSharing and are handed to the attached FileShareFragment.
 */
package app.meet2;

import android.content.Context;
import android.graphics.RectF;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import api.ApiRequest;
import api.ApiResponse;

import app.binder.model.BotVariant;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.LiveSessionInteractor;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.EntryImporter;
import app.callback.EntryImporterImpl;
import app.callback.MeetingEventSession;
import app.callback.ProfileInteractorImpl;
import com.belrazo.meetsdk.MeetError;
import app.meet.error.MeetErrorImpl;
import app.signing.FileInfo;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.NestedEntity;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.annotation.model.BubbleTagData;
import com.belrazo.binder.ui.page.PageFragment;
import com.belrazo.meetsdk.Annotator;
import com.belrazo.meetsdk.DocumentViewer;
import com.belrazo.meetsdk.ErrorInfo;
import com.belrazo.meetsdk.ResultCallback;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.util.Log;

import app.editor.ElementType2;

import meet.session.SessionCallbacks;

import meeting.sdk.BinderSdk;

import fileshare.FileShareCallback;
import fileshare.FileShareFragment;

import util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Connects the meeting's file-presenting calls to the session interactor. Sharing calls work only
 * between joinShare and resetSharingState or cleanup, which is the span in which componentValid
 * is true. The session listener is added in the constructor and removed in cleanup.
 */
public class FilePresentingProviderImpl implements MeetChatView, LiveSessionInteractor.BinderContentListener, FileShareCallback, SessionCallbacks {
    private static final String TAG = "b";
    /**
     * Read only in openUri, where FileInfo.from uses it to resolve a content URI into name, path
     * and URI data.
     */
    private Context context;

    /**
     * Sends raw ApiRequests for whiteboard creation and laser pointer moves and clears, and is
     * given to the MeetingEventSession. cleanup sets it to null, after which those request paths
     * return early or report 260.
     */
    private BinderSdk requestSender;
    /**
     * Source of the binder id, pages, files, sharing page and presenter state. cleanup sets it to
     * null after clearing componentValid, so methods guarded only by componentValid never reach it
     * once it is gone.
     */
    private LiveSessionInteractor sessionInteractor;

    /**
     * Created lazily by ensureFileImporter on the first upload and disposed of and nulled by
     * cleanup. Every upload path calls ensureFileImporter before using it.
     */
    private ChatMessageApi fileImporter;
    /**
     * Set to true only by joinShare and set to false by resetSharingState and cleanup. Async
     * results check it again on arrival, because the state can change while a request is in
     * flight.
     */
    private boolean componentValid = false;
    /**
     * Supplied by joinShare. It is told onViewerClosed before unfinished uploads are cancelled,
     * and onViewerReady after sharing stops or, for a viewer, after the last page is deleted.
     */
    private DocumentViewer.DocumentViewerListener sharingEventListener;
    /**
     * Shares waiting for a file's first page, keyed by BinderFile, so lookups depend on BinderFile
     * equality. An entry is resolved and removed by onPagesCreated (success) or
     * onFileConversionFailed (775). cleanup fails all of them.
     */
    private Map<BinderFile, ResultCallback<Void>> pendingShareCallbacks = new HashMap<>();
    /**
     * Built on the first getAnnotator call and reused afterwards. Its tool is reset to None
     * whenever page sharing switches, and cleanup disposes of it.
     */
    private ToolbarPresenter toolProvider;
    /**
     * Receives the annotation, viewport, save, exit and page-closed events that the sharing
     * fragment reports to this object. Each event passes this provider as its source.
     */
    private MeetChatView.PageListener filePresentingListener;
    /**
     * Local files whose upload has not reached the server. onFileCreated adds them and
     * onFileUpdated removes them. Lookups use BinderFile equality, so the same file must compare
     * equal across both events.
     */
    private List<BinderFile> binderFileList = new ArrayList<>();
    /**
     * Completed at most once, because resetSharingState and cancelPendingCallback both call
     * onComplete and then null it.
     */
    private MeetChatView.QuitCallback quitCallback;
    /**
     * Holds the sharePage callback until a page batch arrives that matches no pending file share.
     * It is nulled after the first result, so later batches do not reuse it.
     */
    private ResultCallback<Void> agentShareCallback;
    /**
     * Holds a listener set before fileImporter exists, so ensureFileImporter can pass it on when
     * the importer is created.
     */
    private OnChatContentFilteredListener chatContentFilteredListener;
    /**
     * Becomes true on the first page-sharing switch event, and is cleared by resetSharingState and
     * cleanup.
     */
    private boolean sharingStarted;
    /**
     * Time of the last laser pointer request sent. Outgoing moves are dropped until 200 ms have
     * passed since this value.
     */
    private long lastLaserPointerTime = 0;
    /**
     * The fragment currently attached through addChatListener. Annotation, laser pointer and video
     * events reach the page view only through this fragment.
     */
    private FileShareFragment sharingFragment;
    /**
     * Created once by initSharing. cleanup unsubscribes it and nulls it, so initSharing must run
     * again to receive events.
     */
    private MeetingEventSession laserPointerHandler;

    /**
     * Registers this object for file and page events when an interactor is given. Sharing calls
     * stay rejected until joinShare runs.
     */
    public FilePresentingProviderImpl(Context context, BinderSdk requestSender, LiveSessionInteractor sessionInteractor) {
        Log.d(TAG, "FilePresentingProviderImpl");
        this.context = context;
        this.requestSender = requestSender;
        this.sessionInteractor = sessionInteractor;
        if (sessionInteractor != null) {
            // From here on, onFileCreated, onPagesCreated and the other content events arrive on
            // this object, until cleanup removes the listener.
            sessionInteractor.addBinderContentListener(this);
        }
        // Seeding the throttle with the construction time means a laser pointer move within 200 ms
        // of construction is not sent.
        lastLaserPointerTime = System.currentTimeMillis();
    }


    /**
     * Maps a toolbar tool to the element type the page view draws with. Any tool without a case,
     * such as None, falls back to Points. For example, Arrow gives ArrowLine and RoundRect gives
     * Rect.
     */
    @NonNull
    private ElementType2 toPaintType(ToolbarPresenter.Tool tool) {
        ElementType2 type;
        switch (tool) {
            case Handwriting:
                type = ElementType2.Points;
                break;
            case Highlight:
                type = ElementType2.Highlight;
                break;
            case Line:
                type = ElementType2.Line;
                break;
            case Arrow:
                type = ElementType2.ArrowLine;
                break;
            case RoundRect:
                type = ElementType2.Rect;
                break;
            case Eraser:
                type = ElementType2.Eraser;
                break;
            case LaserPointer:
                type = ElementType2.LaserPointer;
                break;
            case Ellipse:
                type = ElementType2.Ellipse;
                break;
            case Select:
                type = ElementType2.Select;
                break;
            case Text:
                type = ElementType2.Text;
                break;
            case Image:
                type = ElementType2.Image;
                break;
            case Signature:
                type = ElementType2.Signature;
                break;
            case AudioBubble:
                type = ElementType2.AudioBubble;
                break;
            default:
                type = ElementType2.Points;
                break;
        }
        return type;
    }

    /**
     * Builds the chat file creator once per provider, marks the session binder as read, and passes
     * on any content-filter listener that was stored earlier. It dereferences sessionInteractor,
     * so callers reach it only after their componentValid check.
     */
    private void ensureFileImporter() {
        if (fileImporter == null) {
            fileImporter = new ChatFileCreator();
            Binder2 chatInfo = new Binder2();
            chatInfo.setObjectId(sessionInteractor.getBinderId());
            fileImporter.markMessageRead(chatInfo);
            // After this point, setChatContentFilteredListener goes straight to the importer
            // instead of storing the listener in the field.
            fileImporter.setChatContentFilteredListener(chatContentFilteredListener);
        }
    }

    /**
     * Asks the server to create a whiteboard file of the given size and name in the session
     * binder. On success it reports a BinderFile that carries only the binder id and the new item
     * id.
     */
    private void createWhiteboardFile(long width, long height, String name, final Callback<BinderFile> callback) {
        // With no interactor or request sender, the caller gets error 260 and no request is sent.
        if (sessionInteractor == null || requestSender == null) {
            if (callback != null) {
                callback.onError(MeetErrorImpl.fromCode(260).getCode(), MeetErrorImpl.fromCode(260).getMessage());
            }
            return;
        }
        ApiRequest request = new ApiRequest("CREATE_FILE");
        // Each request gets a fresh random UUID as its request id.
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addParam("type", "whiteboard");
        request.addParam("width", width);
        request.addParam("height", height);
        request.addParam("name", name);
        requestSender.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String info) {
                if (response.isSuccess()) {
                    // Rechecked because cleanup may null sessionInteractor while the request is
                    // in flight.
                    if (sessionInteractor == null) {
                        if (callback != null) {
                            callback.onError(MeetErrorImpl.fromCode(260).getCode(), MeetErrorImpl.fromCode(260).getMessage());
                        }
                    } else {
                        BinderFile file = new BinderFile();
                        file.setObjectId(sessionInteractor.getBinderId());
                        String fileIdsStr = response.getData().getString("file_id");
                        // The file_id value is JSON text holding an array, and only its first
                        // element's item_id is used. For example, an array of two objects yields
                        // the id of the first.
                        JSONArray fileIds = null;
                        try {
                            fileIds = new JSONArray(fileIdsStr);
                            // An empty array, or text that cannot be parsed, falls through to the
                            // generic error below, which carries the response code.
                            if (fileIds.length() > 0) {
                                String fileId = fileIds.getJSONObject(0).getString("item_id");
                                file.setId(fileId);
                                if (callback != null) {
                                    callback.onCompleted(file);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (callback != null) {
                            callback.onError(response.getCode(), "Invalid Reponse!");
                        }
                    }
                } else {
                    // A failed server response passes its own code and message to the caller
                    // unchanged.
                    if (callback != null) {
                        callback.onError(response.getCode(), response.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Completes synchronously with true when this client is already presenter. Otherwise it asks
     * the interactor to take the presenter role, and toGetPrivilege is passed through as given. It
     * needs a non-null interactor and callback.
     */
    private void ensurePresenter(boolean toGetPrivilege, Callback<Boolean> callback) {
        if (!sessionInteractor.isPresenter()) {
            sessionInteractor.grabPresenter(toGetPrivilege, callback);
        } else {
            callback.onCompleted(true);
        }
    }

    /**
     * Presenter check that is safe after cleanup, when the interactor is null; it then returns
     * false.
     */
    private boolean isPresenter() {
        return sessionInteractor != null && sessionInteractor.isPresenter();
    }

    @Override
    public void setSharingCallback(MeetChatView.PageListener iFilePresentingEventListener) {
        Log.i(TAG, "setOnIFilePresentingEventListener");
        filePresentingListener = iFilePresentingEventListener;
    }

    /**
     * Completes the stored quitCallback once and clears it. It is used when whiteboard creation
     * fails.
     */
    private void cancelPendingCallback() {
        if (quitCallback != null) {
            quitCallback.onComplete();
            quitCallback = null;
        }
    }

    /**
     * Detaches this object as the fragment's listener and drops the reference. The fragment itself
     * is left as it is.
     */
    private void releaseSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setListener(null);
            sharingFragment = null;
        }
    }

    @Override
    public void onFileCreated(BinderFile binderFile) {
        Log.d(TAG, "onFileCreated file = {} file.isServerFile() = {} ", binderFile, binderFile.isServerFile());
        if (!binderFile.isServerFile()) {
            Log.d(TAG, "onFileCreated mBinderFileList add");
            binderFileList.add(binderFile);
        }
    }

    @Override
    public void onFileUpdated(BinderFile binderFile) {
        Log.d(TAG, "onFileUpdated file = {} file.isServerFile() = {} progress = {}", binderFile, binderFile.isServerFile(), binderFile.getProgress());
        // A file stops being tracked once it is a server file or its progress reaches 100.
        if (binderFile.isServerFile() || binderFile.getProgress() == 100) {
            if (binderFileList.contains(binderFile)) {
                Log.d(TAG, "onFileUpdated mBinderFileList remove");
                binderFileList.remove(binderFile);
            }
        }
    }

    @Override
    public void onFileDeleted(BinderFile binderFile) {
        // Only logs the event. Files are not removed from the list here.
        Log.i(TAG ,"onFileDeleted file=" + binderFile + " firstPage=" + binderFile.getFirstPage());
    }

    @Override
    public void onFileConversionFailed(BinderFile binderFile) {
        // Ignored outside the joinShare span. After cleanup the pending map is null, so this guard
        // also keeps the lookup below from running on it.
        if (!componentValid) {
            return;
        }
        if (pendingShareCallbacks.containsKey(binderFile)) {
            ResultCallback<Void> callback = pendingShareCallbacks.remove(binderFile);
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(775));
            }
        }
    }

    /**
     * Cancels the uploads of local files that have not reached the server yet.
     */
    public void cancelUploadingFiles() {
        // Returns early when no local upload is tracked, so the viewer is not closed needlessly.
        if (binderFileList == null || binderFileList.isEmpty()) {
            return;
        }
        if (sharingEventListener != null) {

            Log.e(TAG, "FilePresentingProviderImpl showFileUploadingDeniedAlert");
            // The viewer is closed before the deletions start.
            sharingEventListener.onViewerClosed();
        }
        // Each tracked file is deleted through the importer, and the results are only logged.
        // Nothing is deleted when the importer was never created. The list itself is not changed
        // here.
        for (final BinderFile file : binderFileList) {
            if (fileImporter != null) {
                Log.d(TAG, "cancelUploadingFile file = " + file);
                fileImporter.deleteChatBinder(file, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                        Log.i(TAG, "cancelUploadingFile(), success!");
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "cancelUploadingFile(), errorCode={}, message={}", errorCode, errorMsg);
                    }
                });

            }
        }

    }

    @Override
    public void onPageSelected(PageEntity currentPage) {
        if (sessionInteractor == null) {
            Log.e(TAG, "onPageSelected mSessionInteractor is null!");
            return;
        }
        if (currentPage != null) {
            if (sessionInteractor.getSharingPage() == null || !currentPage.equals(sessionInteractor.getSharingPage())) {
                sessionInteractor.switchToPage(currentPage.getId(), null);
            }
        }
    }

    /**
     * Cancels tracked uploads, then tells the viewer listener it can be shown again.
     */
    public void onFilePresentingStopped() {
        Log.d(TAG, "FilePresentingProviderImpl onFilePresentingStopped");
        cancelUploadingFiles();
        if (sharingEventListener != null) {
            sharingEventListener.onViewerReady(this);
        }
    }

    @Override
    public void onPagesCreated(List<PageEntity> pages) {
        Log.i(TAG, "onPageCreated pages.size() = " + pages.size());
        logSharingEvent("onPageCreated pages.size() = " + pages.size());
        // Batches that arrive after reset or cleanup are ignored. After cleanup this guard also
        // keeps the code off the nulled pending map.
        if (!componentValid) {
            Log.w(TAG, "onPageCreated: invalid component!");
            return;
        }
        final PageEntity page = pages.get(0);
        if (page.getBinderFile() != null && pendingShareCallbacks.containsKey(page.getBinderFile())) {
            final ResultCallback<Void> callback = pendingShareCallbacks.get(page.getBinderFile());
            final BinderFile file = page.getBinderFile();
            // The file's own first page is preferred, so sharing starts at the file's beginning
            // even when a batch begins mid-file. The batch page is used only when the file has no
            // first page set.
            if (file.getFirstPage() != null) {
                Log.d(TAG, "onPageCreated startShareWithPage");
                savePage(file.getFirstPage(), new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(ErrorInfo meetError) {
                        Log.d(TAG, "onPageCreated  callback" + callback);
                        if (callback != null) {
                            callback.onFailed(meetError);
                        }
                    }
                });

            } else {
                savePage(page, new ResultCallback<Void>() {
                    @Override
                    public void onCompleted(Void data) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        }
                    }

                    @Override
                    public void onFailed(ErrorInfo meetError) {
                        if (callback != null) {
                            callback.onFailed(meetError);
                        }
                    }
                });
            }
            Log.i(TAG, "File shared successfully and file name is " + file.getName());
            // The entry is removed right after savePage starts, not when it finishes. The
            // anonymous callbacks above still hold the caller's callback, so removal does not
            // cancel the result.
            pendingShareCallbacks.remove(file);
        } else if (agentShareCallback != null) {
            Log.i(TAG, "File shared and mAgentShareCallback is " + agentShareCallback);
            savePage(page, new ResultCallback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    // The callback is nulled after it reports, so a later page batch cannot
                    // complete the same agent share twice.
                    if (agentShareCallback != null) {
                        agentShareCallback.onCompleted(null);
                        agentShareCallback = null;
                    }
                }

                @Override
                public void onFailed(ErrorInfo meetError) {
                    if (agentShareCallback != null) {
                        agentShareCallback.onFailed(meetError);
                    }
                    agentShareCallback = null;
                }
            });
        }
    }

    @Override
    public void onPagesDeleted(List<PageEntity> pages) {
        if (sessionInteractor != null) {
            if (!sessionInteractor.isPresenter()) {
                if (sessionInteractor.getPages().size() == 0) {
                    resetSharingState();
                    if (sharingEventListener != null) {
                        sharingEventListener.onViewerReady(this);
                    }
                }
            }
        }
    }

    @Override
    public void onRangeSelected(String owner, long startPage, long endPage) {
        if (sessionInteractor == null) {
            return;
        }
        notifyLaserPointerMoved(owner, startPage, endPage);
    }

    @Override
    public void onPageAction(String localPageId, int action, long timestamp) {
        if (sessionInteractor != null) {
            sessionInteractor.setVideoStatus(localPageId, action, timestamp, null);
        }
    }

    /**
     * A URI is uploaded by uploadFileMessage, and a path is used only when there is no URI,
     * through sendTextMessage. A missing or invalid FileInfo fails at once with 771.
     */
    private void shareLocalFile(FileInfo fileInfo, Callback<BinderFile> callback) {
        if (fileInfo != null && fileInfo.isValid()) {
            ensureFileImporter();
            if (fileInfo.getUri() != null) {
                fileImporter.uploadFileMessage(null, fileInfo.getUri(), fileInfo.getName(), false, null, callback);
            } else if (!StringUtils.isEmpty(fileInfo.getPath())) {
                fileImporter.sendTextMessage(null, fileInfo.getPath(), fileInfo.getName(), false, null, callback);
            }
        } else {
            callback.onError(771, "File not exist");
        }
    }

    @Override
    public Annotator getAnnotator() {
        logSharingEvent("getToolProvider ");
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null tool provider!");
            return null;
        }
        if (toolProvider == null) {
            toolProvider = new AnnotationPresenter();
            toolProvider.setListener(new ToolbarPresenter.ToolbarListener() {
                @Override
                public void onStateChanged(ToolbarPresenter toolbar) {

                }

                @Override
                public void onToolChanged(ToolbarPresenter toolbar, ToolbarPresenter.Tool selTool) {
                    // Toolbar actions are ignored while no sharing fragment is attached.
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    // With no page shown, any chosen tool is forced back to None. The None check
                    // stops this from resetting again once the tool is already None.
                    if (pageFragment == null) {
                        Log.w(TAG, "getToolProvider->onToolChanged there isn't file, reset tool to None!");
                        if (selTool != ToolbarPresenter.Tool.None) {
                            toolProvider.setTool(ToolbarPresenter.Tool.None);
                        }
                        return;
                    }

                    // None makes the page editable again. Any other tool selects the toolbar's
                    // current tool type, color and stroke width on the page.
                    if (selTool == ToolbarPresenter.Tool.None) {
                        pageFragment.setEditable(true);
                    } else {
                        pageFragment.redoAnnotation();
                        pageFragment.selectAnnotationTool(toPaintType(toolbar.getTool()));
                        pageFragment.setAnnotationColor(toolbar.getColor());
                        pageFragment.setAnnotationStrokeWidth(toolbar.getStrokeWidth());

                    }

                }

                // This action and the ones below do nothing when no fragment or page fragment is
                // attached.
                @Override
                public void onUndo() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.undo();
                    }
                }

                @Override
                public void onRedo() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.unlockPage();
                    }
                }

                @Override
                public void onClear() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.clearContainer();
                    }
                }

                @Override
                public void onItemsSelected(int[] location) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.getLocationOnScreen(location);
                    }
                }

                @Override
                public void onTextChanged(String newText) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.setCurrentElement(newText);
                    }
                }

                @Override
                public void onBubbleTagChanged(BubbleTagData tagData) {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.addBubbleTag(tagData);
                    }
                }

                @Override
                public void onDrawingFinished() {
                    if (sharingFragment == null) {
                        return;
                    }
                    PageFragment pageFragment = sharingFragment.getPageFragment();
                    if (pageFragment != null) {
                        pageFragment.clearContent();
                    }
                }
            });
        }
        return toolProvider;
    }

    /**
     * This event and the bubble tag events below go to filePresentingListener with this provider
     * as the source, and are dropped when no listener is set.
     */
    @Override
    public void onShapeDrawn(RectF position, ElementType2 type, boolean positionAdjustable) {
        if (filePresentingListener != null) {
            filePresentingListener.onAnnotationDrawn(this, position, type, positionAdjustable);
        }
    }

    @Override
    public void onBubbleTagAdded(Object bubbleTagData) {
        if (filePresentingListener != null) {
            filePresentingListener.onAnnotationUpdated(this, bubbleTagData);
        }
    }

    @Override
    public void onBubbleTagAction(Object bubbleTagData) {
        if (filePresentingListener != null) {
            filePresentingListener.onAnnotationRemoved(this, bubbleTagData);
        }
    }

    @Override
    public void onPanelDismissed() {

    }

    @Override
    public PageEntity getCurrentPage() {
        if (sessionInteractor == null) {
            return null;
        }
        return sessionInteractor.getSharingPage();
    }

    @Override
    public void addChatListener(FileShareFragment sharingFragment) {
        Log.w(TAG, "onSharingFragmentCreated fragment=" + sharingFragment);

        this.sharingFragment = sharingFragment;
        sharingFragment.setSwitchEnabled(isPresenter());
        this.sharingFragment.setListener(this);
    }

    @Override
    public void removeChatListener(FileShareFragment sharingFragment) {
        if (sharingFragment == this.sharingFragment && sharingFragment != null) {
            releaseSharingFragment();
            this.sharingFragment = null;
        }
    }

    @Override
    public void onSelectionRectChanged(boolean locked, RectF viewport) {
        if (filePresentingListener != null) {
            filePresentingListener.onViewportChanged(this, locked, viewport);
        }
    }

    @Override
    public void onNavigateBack() {
        if (filePresentingListener != null) {
            filePresentingListener.onPageClosed(this);
        }
    }

    @Override
    public void onUndoStateChanged(boolean enabled) {
        if (toolProvider != null) {
            toolProvider.setExpanded(enabled);
        }
    }

    @Override
    public void onRedoStateChanged(boolean enabled) {
        if (toolProvider != null) {
            toolProvider.setLocked(enabled);
        }
    }

    @Override
    public void onSaveRequested() {
        if (filePresentingListener != null) {
            filePresentingListener.onItemSelected(this);
        }
    }

    @Override
    public void onExitRequested() {
        if (filePresentingListener != null) {
            filePresentingListener.onPresentingExited(this);
        }
    }

    /**
     * Ends the sharing span. Tracked uploads are cancelled and both flags cleared, then
     * quitCallback is completed. From here every gated sharing call fails with 260 until joinShare
     * runs again.
     */
    private void resetSharingState() {
        cancelUploadingFiles();
        sharingStarted = false;
        componentValid = false;
        if (quitCallback != null) {
            quitCallback.onComplete();
            quitCallback = null;
        }
    }

    /**
     * Fails with 771 when the path does not name an existing file. Otherwise the file's path and
     * name are handed to the importer.
     */
    private void uploadLocalFile(String filePath, final Callback<BinderFile> callback) {
        File file = new File(filePath);
        if (!file.exists()) {
            callback.onError(771, "File not exist. File=" + filePath);
            return;
        }
        ensureFileImporter();
        fileImporter.sendTextMessage(null, file.getPath(), file.getName(), false, null, callback);
    }

    @Override
    public void onSessionStarted() {
    }

    @Override
    public void onSessionStopped() {
    }

    @Override
    public void onSessionFailed() {
    }

    @Override
    public void onMessage(String message) {
        notifyLaserPointerCleared(message);
    }

    @Override
    public void openUri(Uri uri, ResultCallback<Void> callback) {
        logSharingEvent("addFile uri=" + uri);
        Log.d(TAG, "shareFile file uri=" + uri);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (uri == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid uri!"));
            }
            Log.e(TAG, "Empty file uri");
            return;
        }

        FileInfo fi = FileInfo.from(context, uri);
        shareLocalFile(fi, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "add file - uploadfile complete and file " + binderFile);
                // A result arriving after reset or cleanup is dropped, and the caller's callback
                // is then never invoked.
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and file uri is " + uri);
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    // The wait is keyed by this BinderFile. onPagesCreated or
                    // onFileConversionFailed must later see an equal file to resolve it.
                    pendingShareCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void sendFile(Uri fileUri, String fileType, ResultCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (fileUri == null) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file uri!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }

        Log.i(TAG, "share video file and file uri is " + fileUri + ", name is " + fileType);
        ensureFileImporter();

        Callback<BinderFile> complete = new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share video file - create video file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    pendingShareCallbacks.put(binderFile, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "create video file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
            }
        };
        fileImporter.uploadFileMessage(null, fileUri, fileType, false, null, complete);
    }

    @Override
    public void editMessage(long width, long height, String fileName, ResultCallback<Void> callback) {
        logSharingEvent("shareWhiteBoard width=" + width + " height=" + height);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.w(TAG, "shareWhiteBoardWithFileName size=(" + width + ":" + height + " callback=" + callback + " fileName=" + fileName);
        createWhiteboardFile(width, height, fileName, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "create white board successfully!");
                if (!componentValid) {
                    return;
                }
                // createWhiteboardFile reports only the binder id and item id, so the outcome of
                // this check depends on how BinderFile fills in its first page.
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareWhiteBoard file is converting, waiting for callback!");
                    pendingShareCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                cancelPendingCallback();
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                }
                Log.e(TAG, "Failed to create white board file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void sendMessage(String messagecontent, String fileName, long locx, long locy,
                            String previewURL, Map<String, String> positionInfoMap, ResultCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareGeoLocation  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isEmpty(messagecontent)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid file path!"));
            Log.e(TAG, "shareGeoLocation  no file!");
            return;
        }
        Log.i(TAG, "share Geo location begin and path is " + messagecontent + ", file name is " + fileName);
        ensureFileImporter();
        fileImporter.sendMessageWithMetadata(null, messagecontent, fileName, locx, locy, previewURL, positionInfoMap, false, null, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share geo location - create location file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    pendingShareCallbacks.put(binderFile, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "share geo location - create location file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
            }
        });
    }

    @Override
    public void loadDocument(String filePath, ResultCallback<Void> callback) {
        logSharingEvent("addFile filePath=" + filePath);
        Log.d(TAG, "shareFile filePath=" + filePath + " callback=" + callback);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isEmpty(filePath)) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid FilePath!"));
            }
            Log.e(TAG, "Empty file path");
            return;
        }
        uploadLocalFile(filePath, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile file) {
                Log.i(TAG, "add file - uploadfile complete and file is " + file);
                if (!componentValid) {
                    return;
                }
                if (file == null) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    }
                    Log.e(TAG, "Failed to upload file and filepath is " + filePath);
                    return;
                }
                if (file.getFirstPage() != null) {
                    savePage(file.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    pendingShareCallbacks.put(file, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!componentValid) {
                    return;
                }
                if (callback != null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                }
                Log.e(TAG, "add file - failed to upload file and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void renameBinder(String url, String filename, ResultCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareUrlFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isEmpty(url)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareUrlFile  no file!");
            return;
        }

        Log.i(TAG, "share url file begin and file path is " + url + ", file name is " + filename);
        ensureFileImporter();
        fileImporter.fetchMessageRange(null, url, filename, false, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share url file - create url file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    pendingShareCallbacks.put(binderFile, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "share url file - create url file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
            }
        });
    }

    @Override
    public void renameItem(String filePath, String fileType, ResultCallback<Void> callback) {
        if (callback == null) {
            Log.e(TAG, "shareVideoFile  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isEmpty(filePath)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareVideoFile  no video file!");
            return;
        }

        Log.i(TAG, "share video file and file path is " + filePath + ", name is " + fileType);
        ensureFileImporter();

        Callback<BinderFile> complete = new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share video file - create video file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    pendingShareCallbacks.put(binderFile, callback);
                    Log.w(TAG, "shareFile file is Converting");
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "create video file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
            }

        };
        fileImporter.sendTextMessage(null, filePath, fileType, false, null, complete);
    }

    @Override
    public void shareWebNote(String filePath, String fileName, ResultCallback<Void> callback) {
        logSharingEvent("shareWebNote filePath=" + filePath + " fileName=" + fileName);
        if (callback == null) {
            Log.e(TAG, "shareWebNote  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (StringUtils.isEmpty(filePath)) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid  file path!"));
            Log.e(TAG, "shareWebNote  no file!");
            return;
        }

        Log.i(TAG, "share web note begin and file path is " + filePath + ", file name is " + fileName);
        ensureFileImporter();
        fileImporter.postMessage(null, filePath, fileName, 0, 0, null, false, null, -1, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.i(TAG, "share web note - create web file complete and file is " + binderFile);
                if (!componentValid) {
                    return;
                }
                if (binderFile == null) {
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                    return;
                }
                if (binderFile.getFirstPage() != null) {
                    savePage(binderFile.getFirstPage(), callback);
                } else {
                    Log.w(TAG, "shareFile file is Converting");
                    pendingShareCallbacks.put(binderFile, callback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "share web note - create web file failed and error code is " + errorCode + ", error message is " + errorMsg);
                if (!componentValid) {
                    return;
                }
                callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
            }
        });
    }

    @Override
    public void attachFiles(String sessionId, List<BinderFile> files, ResultCallback<Void> callback) {
        logSharingEvent("shareBinderFiles binderId=" + sessionId);
        if (callback == null) {
            Log.e(TAG, "shareBinderFiles  callback is null!");
            return;
        }
        if (!componentValid) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            Log.e(TAG, "Component invalid already");
            return;
        }

        if (files == null || files.size() == 0) {
            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(2, "Invalid BinderFile!"));
            Log.e(TAG, "shareBinderFiles  no files!");
            return;
        }

        Log.i(TAG, "share binder files begin and binder id is " + sessionId);

        // Any result arriving after the component became invalid only cleans up and returns.
        final BinderFileInteractor filesBinderFileInteractor = new BinderFileManager();
        Binder2 filesBinder2 = new Binder2();
        filesBinder2.setObjectId(sessionId);
        filesBinderFileInteractor.signDocument(filesBinder2,null,null);
        // The file list is captured before the copy so that its size gives the index of the first
        // new file. For example, 3 files before and 5 after means the file at index 3 is shared.
        final List<BinderFile> originalFiles = sessionInteractor.getFiles();
        filesBinderFileInteractor.uploadFiles(files, sessionInteractor.getBinderId(),
                null, null, true, false, new Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderFileList) {
                        Log.i(TAG, "share binder files - copy files successfully!");
                        if (!componentValid) {
                            filesBinderFileInteractor.cleanup();
                            return;
                        }
                        BinderFile sharingFile = null;
                        final List<BinderFile> newFileList = sessionInteractor.getFiles();
                        // The first file appended after the copy is the one to share
                        if (newFileList.size() > originalFiles.size()) {
                            sharingFile = newFileList.get(originalFiles.size());
                        }

                        // No new file in the session list counts as a failed upload, and the
                        // caller gets 772.
                        if (sharingFile == null) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(772, "Failed to upload file"));
                            return;
                        }
                        if (sharingFile.getFirstPage() != null) {
                            savePage(sharingFile.getFirstPage(), callback);
                        } else {
                            int status = sharingFile.getFileConvertStatus();
                            Log.i(TAG, "shareFile file is Converting, status={}", status);
                            // A file whose convert status is already an error fails at once with
                            // 775, instead of waiting for pages that would not come.
                            if (isConversionError(status)) {
                                if (callback != null) {
                                    callback.onFailed(MeetErrorImpl.fromCode(775));
                                }
                            } else {
                                pendingShareCallbacks.put(sharingFile, callback);
                            }

                        }
                        filesBinderFileInteractor.cleanup();
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "share binder files failed and error code is " + errorCode + ", error message is " + errorMsg);
                        if (!componentValid) {
                            filesBinderFileInteractor.cleanup();
                            return;
                        }
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                        filesBinderFileInteractor.cleanup();
                    }
                });
    }

    @Override
    public void savePage(PageEntity pageEntity, ResultCallback<Void> callback) {
        Log.d(TAG, "startShareWithPage curPage = " + pageEntity);
        if (!componentValid) {
            return;
        }
        logSharingEvent("startShareWithPage  curPage=" + pageEntity);
        if (pageEntity == null) {
            Log.e(TAG, "start share with page failed for page is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(784));
            }
            return;
        }

        final PageEntity fpageEntity = pageEntity;
        final ResultCallback<Void> fcallback = callback;
        ensurePresenter(true, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean data) {
                Log.i(TAG, "force to be presenter successfully!");
                // The role change is asynchronous, so validity is checked again, and a share that
                // was reset meanwhile fails with 260.
                if (!componentValid) {
                    if (fcallback != null) {
                        fcallback.onFailed(MeetErrorImpl.fromCode(260));
                    }
                    return;
                }

                sessionInteractor.switchToPage(fpageEntity.getId(),
                        new Callback<Void>() {
                            @Override
                            public void onCompleted(Void data) {
                                Log.i(TAG, "Share page successfully");
                                // A switch that finishes after reset or cleanup does not report
                                // success.
                                if (!componentValid) {
                                    return;
                                }
                                if (fcallback != null) {
                                    fcallback.onCompleted(null);
                                }
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "switchToPage onError: errorCode=" + errorCode + " message=" + message);
                                if (fcallback != null) {
                                    fcallback.onFailed(MeetErrorImpl.fromCodeAndMessage(773, message));
                                }
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "Failed to get presenter and error code is " + errorCode + ", error message is " + errorMsg);
                if (fcallback != null) {
                    fcallback.onFailed(MeetErrorImpl.fromCode(770));
                }
            }
        });
    }

    @Override
    public void deleteConversation(ResultCallback<Void> callback) {
        logSharingEvent("shareExistedFile");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        Log.i(TAG, "share existed file!");
        List<EntityBase> pageList = sessionInteractor.getPages();
        PageEntity shareingPage = sessionInteractor.getSharingPage();
        if (shareingPage != null) {
            savePage(shareingPage, callback);
        } else if (!pageList.isEmpty()) {
            savePage((PageEntity) pageList.get(0), callback);
        } else {
            Log.e(TAG, "share existed file faild for no sharing page found!");
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(784));
            }
        }
    }

    @Override
    public void sharePage(BotVariant binderModel, NestedEntity nestedEntity, ResultCallback<Void> callback) {
        logSharingEvent("shareAgentFiles");
        Log.i(TAG, "shareAgentFiles");
        if (callback == null) {
            Log.e(TAG, "shareAgentFiles  callback is null!");
            return;
        }
        agentShareCallback = callback;
        CurrentUser owner = ProfileInteractorImpl.getInstance().getBinderInfo();
        final EntryImporter importer = new EntryImporterImpl();
        importer.bind(owner,null);
        if (sessionInteractor != null) {
            importer.importEntry(binderModel, nestedEntity, sessionInteractor.getBinderId(), new Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    Log.i(TAG, "share desktop files - import files successfully!");
                    if (importer != null) {
                        importer.cleanup();
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "share desktop files failed and error code is " + errorCode + ", error message is " + errorMsg);
                    callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    agentShareCallback = null;
                    if (importer != null) {
                        importer.cleanup();
                    }
                }
            });
        }

    }

    /**
     * Sends a clear request for the page. A failed response is only logged. Updating the timestamp
     * means a laser move within 200 ms after a clear is not sent.
     */
    public void notifyLaserPointerCleared(final String pageId) {
        if ((sessionInteractor == null) || requestSender == null) {
            return;
        }
        logSharingEvent("notifyLaserPointerCleared  pageId=" + pageId);
        lastLaserPointerTime = System.currentTimeMillis();

        ApiRequest request = new ApiRequest("CLEAR_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addParam("page_id", pageId);
        final ApiRequest fReq = request;
        requestSender.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String info) {
                if (!response.isSuccess()) {
                    Log.w(TAG, "notifyLaserPointerMoved onResponse not success, request=" + fReq.toString());
                }
            }
        });
    }

    /**
     * Subscribes once to meeting page events. It needs a non-null interactor for the binder id.
     * Events update the canvas, toolbar, sharing state and the attached fragment.
     */
    public void initSharing() {
        Log.w(TAG, "init");
        logSharingEvent("init");
        if (laserPointerHandler == null) {
            laserPointerHandler = new MeetingEventSession(requestSender, sessionInteractor.getBinderId());
            laserPointerHandler.setPageSharingListener(new MeetingEventSession.PageSharingListener() {
                @Override
                public void onPageSharingSwitched() {
                    Log.i(TAG, "onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    logSharingEvent("onPageSharingSwitched mIsSharingStarted=" + sharingStarted);
                    // sharingStarted only goes from false to true here; resetSharingState and
                    // cleanup clear it.
                    if (!sharingStarted) {
                        sharingStarted = true;
                    }

                    if (filePresentingListener != null) {
                        // A sharing switch clears the canvas through the listener and resets the
                        // toolbar to None, so no tool carries over to the new page.
                        filePresentingListener.onCanvasCleared();
                    }
                    if (toolProvider != null) {
                        Log.i(TAG, "onPageSharingSwitched reset tool type");
                        toolProvider.setTool(ToolbarPresenter.Tool.None);
                    }
                }

                @Override
                public void onPageSharingStopped() {
                    logSharingEvent("onPageSharingStopped ");
                    // A remote stop ends the local sharing span in the same way as close, then
                    // hands the view back to the listener.
                    resetSharingState();
                    if (sharingEventListener != null) {
                        sharingEventListener.onViewerReady(FilePresentingProviderImpl.this);
                    }
                }

                @Override
                public void onLaserPointMoved(String localPageId, long moveX, long moveY) {
                    if (sharingFragment == null || sessionInteractor == null) {
                        return;
                    }

                    // Events for a page the session does not know are logged and dropped.
                    PageEntity pageEntity = sessionInteractor.getPage(localPageId);

                    if (pageEntity == null) {
                        Log.e(TAG, "onLaserPointerMoved no this page pageId=" + localPageId);
                        return;
                    }

                    sharingFragment.notifyPageRangeChanged(pageEntity, moveX, moveY);
                }

                @Override
                public void onVideoStatusUpdated(String localPageId, int action, long timestamp) {
                    if (sharingFragment == null || sessionInteractor == null) {
                        return;
                    }

                    // Video status from the session is applied only when this client is not
                    // presenter.
                    if (!isPresenter()) {
                        PageEntity pageEntity = sessionInteractor.getPage(localPageId);

                        if (pageEntity == null) {
                            Log.e(TAG, "onLaserPointerMoved no this page pageId=" + localPageId);
                            return;
                        }

                        sharingFragment.notifyPageItemChanged(pageEntity, action, timestamp);
                    }
                }

                @Override
                public void onLaserPointCleared(String localPageId) {
                    logSharingEvent("onLaserPointerCleared pageId= " + localPageId);
                    if (sharingFragment != null) {
                        // Passing null refreshes the fragment's page view rather than one named
                        // page.
                        sharingFragment.notifyPageRefresh(null);
                    }
                }
            });
            // The listener is set before subscribing, so no event arrives without it.
            laserPointerHandler.subscribeEvents();
        }
    }

    /**
     * Tears down in an order that matters. The flags are cleared first, so in-flight callbacks see
     * an invalid component. Events are unsubscribed and the content listener removed, then tools
     * and importer disposed. Waiting shares are failed, and the fragment and references dropped
     * last.
     */
    public void cleanup() {
        Log.w(TAG, "cleanup");
        logSharingEvent("cleanup");
        sharingStarted = false;
        componentValid = false;
        if (laserPointerHandler != null) {
            laserPointerHandler.unsubscribeEvents();
            laserPointerHandler = null;
        }

        if (sessionInteractor != null) {
            sessionInteractor.removeBinderContentListener(this);
        }

        if (toolProvider != null) {
            toolProvider.cleanup();
            toolProvider = null;
        }

        if (fileImporter != null) {
            fileImporter.cleanup();
            fileImporter = null;
        }
        chatContentFilteredListener = null;

        if (pendingShareCallbacks != null) {
            // Every waiting callback is failed with 773 before the map is cleared.
            Collection<ResultCallback<Void>> callbacks = pendingShareCallbacks.values();
            Log.d(TAG, "cleanup: callbacks={}", callbacks);
            if (callbacks != null && callbacks.size() > 0) {
                // The values are copied into a new list before iterating, so a callback that
                // changes the map does not disturb the loop.
                for (final ResultCallback<Void> callback : new ArrayList<>(callbacks)) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(773, "Failed to start file sharing"));
                    }
                }
            }
            pendingShareCallbacks.clear();
            // The map is nulled here, and later event handlers rely on their componentValid checks
            // to avoid touching it.
            pendingShareCallbacks = null;
        }

        sharingStarted = false;
        releaseSharingFragment();
        sessionInteractor = null;
        requestSender = null;
        agentShareCallback = null;
    }

    /**
     * Logs to the server through the interactor while one is set, and falls back to a local
     * warning after cleanup.
     */
    public void logSharingEvent(String logText) {
        if (sessionInteractor != null) {
            sessionInteractor.logToServer("FilePresentingProviderImpl", logText);
        } else {
            Log.w("FilePresentingProviderImpl", logText);
        }
    }

    /**
     * Statuses 40, 50, 60, 70 and 80 are treated as a finished conversion failure, and any other
     * status as still pending.
     */
    private static boolean isConversionError(int status) {
        return status == 40 || status == 50 || status == 60 || status == 70 || status == 80;
    }

    /**
     * Updates the fragment's switch after the presenter role may have changed.
     */
    public void refreshSharingFragment() {
        if (sharingFragment != null) {
            sharingFragment.setSwitchEnabled(isPresenter());
        }
    }


    @Override
    public void leaveChat(ResultCallback<Void> callback) {
        Log.w(TAG, "endShare callback=" + callback);
        logSharingEvent("endShare mComponentValid=" + componentValid);
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }

        final ResultCallback<Void> fcallback = callback;
        releaseSharingFragment();

        ensurePresenter(false, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean data) {
                close(fcallback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (fcallback != null) {
                    fcallback.onFailed(MeetErrorImpl.fromCode(770));
                }
                Log.e(TAG, "Failed to get presenter privilege and error code is " + errorCode + ", error message is " + errorMsg);
            }
        });
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        Log.i(TAG, "setChatContentFilteredListener: mFileImportInteractor={}, listener={}", fileImporter, listener);
        if (fileImporter != null) {
            fileImporter.setChatContentFilteredListener(listener);
        } else {
            chatContentFilteredListener = listener;
        }
    }

    @Override
    public void close(ResultCallback<Void> callback) {
        logSharingEvent("quitShare ");
        if (!componentValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorImpl.fromCode(260));
            }
            Log.e(TAG, "Component invalid already");
            return;
        }
        final ResultCallback<Void> fcallback = callback;
        Log.i(TAG, "quitShare isPresenter=" + sessionInteractor.isPresenter());
        releaseSharingFragment();
        if (sessionInteractor.isPresenter()) {
            sessionInteractor.stopPageSharing(new Callback<Void>() {
                @Override
                public void onCompleted(Void data) {
                    resetSharingState();
                    if (fcallback != null) {
                        fcallback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    if (fcallback != null) {
                        fcallback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                    }
                    Log.e(TAG, "Failed to quit file sharing");
                }
            });
        } else {
            resetSharingState();
            if (fcallback != null) {
                fcallback.onCompleted(null);
            }
        }
    }


    /**
     * Opens the sharing span and reports success synchronously. It does not subscribe to events,
     * which initSharing does.
     */
    public void joinShare(DocumentViewer.DocumentViewerListener sharingEventListener, ResultCallback<Void> callback) {
        Log.i(TAG, "joinShare mIFilePresentingEventListener=" + filePresentingListener);
        logSharingEvent("joinShare ");

        this.sharingEventListener = sharingEventListener;
        componentValid = true;
        if (callback != null) {
            callback.onCompleted(null);
        }
        Log.i(TAG, "joinShare done");
    }

    /**
     * Sends a move at most once per 200 ms, and calls inside the window are dropped. For example,
     * with the last send at 1000 ms, a move at 1150 is dropped and one at 1250 is sent and becomes
     * the new mark. No response is awaited.
     */
    public void notifyLaserPointerMoved(final String pageId, long moveX, long moveY) {
        if ((sessionInteractor == null) || requestSender == null) {
            return;
        }
        long diff = System.currentTimeMillis() - lastLaserPointerTime;
        if (diff < 200) {
            return;
        }

        lastLaserPointerTime = System.currentTimeMillis();
        ApiRequest request = new ApiRequest("MOVE_LASER_POINTER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sessionInteractor.getBinderId());
        request.addParam("page_id", pageId);
        request.addParam("px", moveX);
        request.addParam("py", moveY);
        requestSender.sendRequest(request, null);
    }

    @Override
    public void delete(com.belrazo.meetsdk.Callback<Boolean> callback) {
        logSharingEvent("deleteCurrentPage  callback=" + callback);
        if (callback == null) {
            Log.w(TAG, "deleteCurrentPage callback isn't set!");
            return;
        }
        if (sessionInteractor == null) {
            callback.onFailed(MeetErrorImpl.fromCode(260));
            return;
        }
        sessionInteractor.setActiveElement(null);
        final List<EntityBase> pageList = sessionInteractor.getPages();
        final PageEntity page2delete = sessionInteractor.getSharingPage();
        if (pageList.size() == 0 || page2delete == null) {
            Log.w(TAG, "deleteCurrentPage failed for page size is 0 or sharing page is null!");
            callback.onCompleted(true);
        } else {
            BinderFile fileDel = page2delete.getBinderFile();
            final int index = pageList.indexOf(fileDel.getFirstPage());
            sessionInteractor.deleteFiles(Arrays.asList(new BinderFile[]{fileDel}),
                    new Callback<Void>() {
                        @Override
                        public void onCompleted(Void data) {
                            // Deletion is asynchronous, so a reset or cleanup meanwhile ends here
                            // with success and no page switch.
                            if (!componentValid) {
                                Log.e(TAG, "mSessionInteractor is null after delete page!");
                                callback.onCompleted(true);
                                return;
                            }

                            List<EntityBase> pageList2 = sessionInteractor.getPages();
                            Log.d(TAG, "deleteFiles, onCompleted, page size = " + pageList2.size());
                            if (pageList2.size() > 0) {
                                EntityBase pageToSet = pageList2.size() <= index ? pageList2.get(pageList2.size() - 1) : pageList2.get(index);
                                sessionInteractor.switchToPage(pageToSet.getId(), new Callback<Void>() {
                                    @Override
                                    public void onCompleted(Void data) {
                                        callback.onCompleted(true);
                                    }

                                    @Override
                                    public void onError(int errorCode, String message) {
                                        callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, message));
                                    }
                                });
                            } else {
                                sessionInteractor.stopPageSharing(null);
                                callback.onCompleted(true);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {
                            callback.onFailed(MeetErrorImpl.fromCodeAndMessage(errorCode, errorMsg));
                        }
                    });
        }
    }

    @Override
    public Fragment getFragment() {
        if (!componentValid) {
            Log.e(TAG, "Component invalid return null fragment");
            return null;
        }
        FileShareFragment fragment = new FileShareFragment();
        fragment.setFileShare(true);
        PageEntity ownPage = getCurrentPage();
        fragment.setObjectId(sessionInteractor.getBinderId());
        if (ownPage != null) {
            fragment.setPageId(ownPage.getId());
        } else {
            Log.e(TAG, "createSharingFragment sharingPage is null!");
        }
        releaseSharingFragment();

        fragment.setSwitchEnabled(isPresenter());

        fragment.setListener(this);
        logSharingEvent("createFilePresentingFragment fragment=" + fragment);

        return fragment;
    }

    /**
     * Replaces any earlier quit callback without completing it.
     */
    public void setQuitCallback(MeetChatView.QuitCallback quitCallback) {
        this.quitCallback = quitCallback;
    }
}
