/*
 * Drives the clip preview screen for one Binder2: setData builds the message and file helpers,
 * attachView stores the view and wires in a chat content filter listener, and cleanup releases
 * both helpers. createClipFile first fetches the folder's existing files to derive a name from the
 * clip's name. It then passes the clip's path, size, images and length to updateMessage and
 * reports progress, success or error to the view. The view may be null at any time after
 * detachView, so every view call is guarded. setData must come before attachView and
 * createClipFile; after cleanup, createClipFile only logs and returns.
 */
package clip.preview;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.util.EntityFileUtil;
import app.util.PostActivityUtil;
import chat.feed.MediaInfo;

import java.util.List;

public class ClipPresenterImpl implements ClipPresenter {
    private static final String TAG = "d";
    private ClipPreviewView view;
    private Binder2 entity;
    /**
     * Created in setData and released in cleanup; while null, createClipFile aborts.
     */
    private ChatMessageApi clipUploader;
    private BinderFileInteractor fileStore;

    /**
     * Retrieves the binder file list at the board, folder level
     */
    private void subscribeSubFiles(@Nullable final BinderFolder folder, @NonNull final String baseName, @NonNull final Callback<String> callback) {
        // With no file store the callback completes with a null name rather than an error.
        if (fileStore == null) {
            callback.onCompleted(null);
            return;
        }

        fileStore.fetchFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> binderfiles) {
                // Passes baseName together with the files already in the folder to
                // buildUniqueNameFrom, so the name is chosen against the folder's current
                // contents.
                String name = EntityFileUtil.buildUniqueNameFrom(baseName, binderfiles);
                callback.onCompleted(name);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message);
                // Ignore the error of retrieving existed files, just continue uploading
                callback.onCompleted(baseName);
            }
        });
    }

    @Override
    public void setData(Binder2 entity) {
        // Both helpers are created here, so setData must run before attachView and createClipFile.
        this.entity = entity;
        this.clipUploader = new ChatFileCreator();
        this.clipUploader.markMessageRead(entity);

        this.fileStore = new BinderFileManager();
        this.fileStore.signDocument(entity, null, null);
    }

    @Override
    public void attachView(ClipPreviewView view) {
        this.view = view;

        // Dereferences entity, so setData must already have run. The controller is looked up by
        // binder id; if none is registered, the uploader gets no filtered-content listener.
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance()
                .getObject(entity.getBinderId(), "ChatController");
        if (controller != null)
            clipUploader.setChatContentFilteredListener(controller.getChatContentFilteredListener());
    }

    @Override
    public void detachView() {
        // Only the view is dropped; the helpers survive, so an upload already in progress can
        // still finish, and its callbacks skip the null view.
        this.view = null;
    }

    @Override
    public void cleanup() {
        // Nulling both helpers makes any later createClipFile return early.
        if (clipUploader != null) {
            clipUploader.cleanup();
            clipUploader = null;
        }

        this.fileStore = null;
    }

    @Override
    public void createClipFile(@NonNull final MediaInfo clip, @Nullable final BinderFolder folder) {
        if (this.clipUploader == null || this.fileStore == null) {
            Log.i(TAG, "createClipFile aborted: illegal internal object state");
            return;
        }

        Log.d(TAG, "createClipFile, clip info: {}", clip);

        if (view != null)
            view.showProgress();

        // Built before the name lookup so that one handler receives the upload result: on success
        // it posts an activity log typed video/mp4, then hides progress, reports the file and
        // dismisses the view.
        final Callback<BinderFile> callback = new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                Log.d(TAG, "createClipFile, response = {}", binderFile);

                // post activity log
                PostActivityUtil.postClipActivityLog(binderFile, "video/mp4");

                if (view != null) {
                    view.hideProgress();
                    view.onClipShared(binderFile);
                    view.dismiss();
                }
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.i(TAG, "createClipFile failed, errorCode = {}, message = {}", errorCode, error);
                if (view != null) {
                    view.hideProgress();
                    view.showError(errorCode, error);
                }
            }
        };

        // The name lookup runs first. Only after it completes does updateMessage start, using the
        // resolved name instead of clip.getName(), along with the width, height, background and
        // thumbnail paths filled in by the fragment's metadata extraction.
        subscribeSubFiles(folder, clip.getName(), new Callback<String>() {
            @Override
            public void onCompleted(String newBaseName) {
                clipUploader.updateMessage(folder, clip.getPath(), newBaseName, clip.getWidth(), clip.getHeight(),
                        clip.getBackgroundPath(), clip.getThumbnailPath(), clip.getLength(), false, null, callback);
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();// Don't show error dialog here, hide the progress dialog only
                }
            }
        });
    }
}
