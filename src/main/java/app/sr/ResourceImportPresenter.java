/*
 * Lists candidate channels for the view, then creates a temporary user binder in the chosen
 * channel and uploads the picked resources into it. setData must run before attachView, which uses
 * the channel interactor that setData builds. submit stores the resources and the created user
 * binder, registers this object for binder events and fetches the summary; onBinderLoadSuccess
 * then builds the file interactors and starts the uploads. pendingUploads, shared by all upload
 * callbacks, starts at the file count; a success, failure or skipped file lowers it, and at zero
 * the progress and loading indicators are hidden.
 */
package app.sr;

import android.net.Uri;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.BinderEntity;
import app.binder.model.BoardUser;
import app.binder.model.UserRelation;
import app.board.SessionManager;
import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ChannelApiImpl;
import app.callback.ChatMessageApi;
import app.callback.ProfileInteractorImpl;
import app.signing.FileInfo;
import app.util.EntityFileUtil;
import app.util.UserCapUtil;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Creates a binder for a chosen channel and uploads the selected resources into it. Order: submit
 * creates the binder, fetches its summary, and onBinderLoadSuccess then starts the uploads.
 */
public class ResourceImportPresenter implements SrCreateContract.CreatePresenter, BinderApi2.BinderEventListener, OnChatContentFilteredListener {

    public static final String TAG = "m";

    /**
     * Null once detachView runs; every callback checks it before use because replies can arrive
     * after the screen has detached.
     */
    private SrCreateContract.CreateView view;
    private ChannelApiImpl channelInteractor;
    /**
     * Created in setData; this object registers itself here as a binder event listener so that
     * onBinderLoadSuccess fires after the summary fetch.
     */
    private BinderApi2 binderPresenter;
    /**
     * This and subFilePresenter stay null until onBinderLoadSuccess; while either is null,
     * loadSubFiles and uploadResourceFile treat each file as skipped.
     */
    private ChatMessageApi fileImportInteractor;
    private BinderFileInteractor subFilePresenter;

    private List<FileInfo> selectedResources;
    private UserBinder userBinder;
    /**
     * Outstanding uploads: set to the list size by uploadFiles and decremented once in each
     * completion callback, so with 3 files it reaches 0 after the third result.
     */
    private int pendingUploads = 0;

    /**
     * Finds a name for the new file that does not clash with the files already in parentFolder,
     * using EntityFileUtil.buildUniqueNameFrom over the fetched list. It always replies through
     * onCompleted, passing null when no file interactor exists or the fetch fails, which the
     * caller reads as a file to skip rather than as an error.
     */
    private void loadSubFiles(@Nullable BinderFolder parentFolder, @NonNull String name, @NonNull Callback<String> callback) {
        if (subFilePresenter == null) {
            callback.onCompleted(null);
            return;
        }
        subFilePresenter.fetchFiles(parentFolder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                callback.onCompleted(EntityFileUtil.buildUniqueNameFrom(name, binderFiles));
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMsg);
                callback.onCompleted(null);
            }
        });
    }

    /**
     * Rejects the whole batch, hiding progress and starting no upload, when UserCapUtil reports
     * the list too large; otherwise it shows the loading indicator when
     * FileSizeFormatter.needsWarning is true, then starts one upload per file under folder, which
     * onBinderLoadSuccess passes as null.
     */
    private void uploadFiles(BinderFolder folder, List<FileInfo> files) {
        if (UserCapUtil.isFileListSizeExceeded(files)) {
            if (view != null) {
                view.hideProgress();
                view.showFileSizeNotAllowed();
            }
            return;
        }
        if (FileSizeFormatter.needsWarning(files)) {
            if (view != null) {
                view.showLoadingIndicator();
            }
        }
        // Set before the loop starts any upload, so completions count down from the full total and
        // the indicators hide only once every started file has reported back.
        pendingUploads = files.size();
        for (FileInfo resource : files) {
            uploadResourceFile(folder, resource, null);
        }
    }

    @Override
    public void setData(Void param) {
        channelInteractor = new ChannelApiImpl();
        binderPresenter = new BinderRepository();
    }

    @Override
    public void attachView(SrCreateContract.CreateView view) {
        this.view = view;
        // Fetches channels for the org id from ProfileInteractorImpl; the result arrives
        // asynchronously and is filtered before it becomes the view's suggestions.
        channelInteractor.queryContacts(ProfileInteractorImpl.getInstance().getOrgId(), new Callback<List<BinderEntity>>() {
            @Override
            public void onCompleted(List<BinderEntity> binderEntities) {
                Log.d(TAG, "retrieveSRChannels: ");
                // Relations marked removed are taken out first so that only live ones count in the
                // size test below.
                List<UserRelation> rels = SessionManager.getInstance().getPageManager().getAllContacts();
                Iterator<UserRelation> relIterator = rels.iterator();
                while (relIterator.hasNext()) {
                    UserRelation rel = relIterator.next();
                    if (rel.isRemoved()) {
                        relIterator.remove();
                    }
                }
                // Drop deleted channels; client-only channels are dropped while any relation remains.
                Iterator<BinderEntity> iterator = binderEntities.iterator();
                while(iterator.hasNext()) {
                    BinderEntity entity = iterator.next();
                    if (entity.isDeleted()) {
                        iterator.remove();
                    } else if (entity.isUnassignedClientOnly()) {
                        // With two relations of which one is removed, size is 1, so client-only
                        // channels are dropped; if both are removed, size is 0 and those channels
                        // stay.
                        if (rels.size() > 0) {
                            iterator.remove();
                        }
                    }
                }
                if (ResourceImportPresenter.this.view != null) {
                    ResourceImportPresenter.this.view.setSuggestions(binderEntities);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // On failure the view gets no suggestions and no error message.
                Log.e(TAG, "retrieveSRChannels: errorCode={}, message={}", errorCode, errorMsg);
            }
        });
    }

    @Override
    public void submit(@NonNull BinderEntity binder, String name, String note, List<FileInfo> resources) {
        // Checked despite @NonNull; a null channel logs and returns before any progress is shown.
        if (binder == null) {
            Log.e(TAG, "createSRBinder: invalid channel!");
            return;
        }

        // Kept in a field because the uploads start later in onBinderLoadSuccess, not during this
        // call.
        this.selectedResources = resources;
        if (view != null) {
            view.showProgress();
        }
        // Creates a temporary user binder from name, note and the chosen channel's sequence; the
        // reply decides whether uploads follow.
        InteractorFactory.getInstance().makeUserBindersInteractor().createTemporaryUserBinder(name, note,
                binder.getSequence(), false, true, new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        // Progress stays visible only when there is something to upload.
                        // userBinder is stored before this object is registered as a listener
                        // because onBinderLoadSuccess reads it.
                        if (userBinder != null && selectedResources != null && selectedResources.size() > 0) {
                            ResourceImportPresenter.this.userBinder = userBinder;
                            binderPresenter.addEventListener(ResourceImportPresenter.this);
                            binderPresenter.fetchBinderSummary(userBinder, null);
                        } else {
                            if (view != null) {
                                view.hideProgress();
                            }
                        }
                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        if (view != null) {
                            view.hideProgress();
                        }
                    }
                });
    }

    @Override
    public void cleanup() {
        if (channelInteractor != null) {
            channelInteractor.unsubscribe();
        }

        if (binderPresenter != null) {
            binderPresenter.cleanup();
            binderPresenter = null;
        }

        if (fileImportInteractor != null) {
            fileImportInteractor.cleanup();
            fileImportInteractor = null;
        }
    }

    @Override
    public void detachView() {
        // Only drops the view; pending callbacks still run and update pendingUploads but stop
        // touching the UI.
        view = null;
    }

    @Override
    public void onChatContentFiltered(ChatContent item, ChatContentFilter callback) {
        if (!UiUtils.isContentSizeAccepted(item)) {
            if (null != callback) {
                callback.handle(false);
            }
            if (view != null) {
                view.showFileSizeNotAllowed();
            }
            return;
        }

        if (!UiUtils.isContentTypeAccepted(item)) {
            if (null != callback) {
                callback.handle(false);
            }
            if (view != null) {
                view.showFileTypeNotAllowed();
            }
            return;
        }

        if (null != callback) {
            callback.handle(true);
        }
    }

    /**
     * This and the listener methods down to onFailure do nothing; among the binder events only
     * onBinderLoadSuccess drives this class.
     */
    @Override
    public void onRequestError(int errorCode, String message) {

    }

    @Override
    public void onError2(int errorCode, String message) {

    }

    @Override
    public void onEntitiesAddedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesRemovedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntitiesUpdatedEvent(List<BoardUser> list) {

    }

    @Override
    public void onEntityChanged(BoardUser boardUser, long avatarLength) {

    }

    @Override
    public void onRecordChanged(BinderApi2.BinderRecord binderRecord) {

    }

    @Override
    public void onRefreshed() {

    }

    @Override
    public void onCleared() {

    }

    @Override
    public void onSyncStarted() {

    }

    @Override
    public void onSyncCompleted() {

    }

    @Override
    public void onProgress(int progress) {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onFailure(int errorCode, String message) {

    }

    @Override
    public void onBinderLoadSuccess(boolean online) {
        fileImportInteractor = InteractorFactory.getInstance().makeFileImportInteractor();
        Binder2 binder = new Binder2();
        // Binder2 carries only the board id of the created user binder, which is how the
        // interactors below address it.
        binder.setObjectId(userBinder.getBoardId());
        fileImportInteractor.markMessageRead(binder);
        fileImportInteractor.setChatContentFilteredListener(this);
        subFilePresenter = new BinderFileManager();
        subFilePresenter.signDocument(binder, null, null);

        // The null folder is passed down as the parent to loadSubFiles and to the upload calls.
        uploadFiles(null, selectedResources);
    }

    /**
     * Uploads one file: loadSubFiles resolves a unique name first, then either the content URI or
     * the path is sent. callback may be null, as uploadFiles passes it, and then only the counter
     * and the view react.
     */
    private void uploadResourceFile(BinderFolder parent, FileInfo fileInfo, Callback<BinderFile> callback) {
        loadSubFiles(parent, fileInfo.getName(), new Callback<String>() {
            @Override
            public void onCompleted(String name) {
                // An empty name or a released interactor counts the file as done without
                // uploading, so the counter can still reach zero.
                if (TextUtils.isEmpty(name) || fileImportInteractor == null) {
                    pendingUploads--;
                    // The <= 0 test also hides the indicators if the count has dropped below zero.
                    if (pendingUploads <= 0 && view != null) {
                        view.hideLoadingIndicator();
                        view.hideProgress();
                    }
                    return;
                }

                Callback<BinderFile> doneCallback = new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile file) {
                        Log.d(TAG, "uploadResourceFile onCompleted");
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.hideLoadingIndicator();
                            view.hideProgress();
                        }
                        if (callback != null) {
                            callback.onCompleted(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                        pendingUploads--;
                        if (pendingUploads <= 0 && view != null) {
                            view.hideLoadingIndicator();
                            view.hideProgress();
                        }
                        if (view != null) {
                            view.showErrorDialog(errorCode, errorMsg);
                        }
                        if (callback != null) {
                            callback.onError(errorCode, errorMsg);
                        }
                    }
                };
                // Content takes precedence: when present it is parsed as a URI and uploaded;
                // otherwise a non-empty path is sent through sendTextMessage.
                if (fileInfo.getContent() != null) {
                    fileImportInteractor.uploadFileMessage(parent, Uri.parse(fileInfo.getContent()), name,
                            false, null, doneCallback);
                } else if (!TextUtils.isEmpty(fileInfo.getPath())){
                    fileImportInteractor.sendTextMessage(parent, fileInfo.getPath(), name, false, null, doneCallback);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMsg);
                pendingUploads--;
                if (pendingUploads <= 0 && view != null) {
                    view.hideLoadingIndicator();
                    view.hideProgress();
                }
                if (view != null) {
                    view.showErrorDialog(errorCode, errorMsg);
                }
            }
        });
    }
}
