/*
 * Runs the file detail screen's logic. It keeps a PageController as the comment service, bound to
 * the base page when the binder loads, and uses it to create, edit and delete that page's
 * comments. File and page change callbacks compare the incoming ids with the base page or its
 * file, then tell the view to refresh or show a snackbar. onSubscribeEvent completes the copy-to
 * flow that the fragment starts by uploading the base file to the chosen binder and folder. Until
 * onBinderLoadSuccess runs, and after cleanup, comment calls return silently.
 */
package binder.filedetail2;

import android.os.Bundle;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderMessage;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import app.binder.files.FileSharePresenter;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.PageController;
import app.config2.ConfigManager;
import app.payload.ItemPayload;
import app.util.EntityFileUtil;
import binder.filedetail.FileDetailView;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

import org.parceler.Parcels;

public class FileDetailPresenter extends FileSharePresenter<PageEntity> {
    public static final String TAG = "b";

    // service object to interact with server
    private BinderRequests commentService;

    /**
     * Needs a feed that carries a page comment. The new text and added members are sent through
     * renameBinder; the outcome is only logged and the view is not told.
     */
    public void updateComment4(BinderFeed feed, String text, List<String> addedMembers) {
        if (feed == null)
            return;
        BinderMessage pageFlowTodo = feed.getPageComment();
        if (pageFlowTodo == null)
            return;

        if (this.commentService == null)
            return;

        this.commentService.renameBinder(pageFlowTodo, text, addedMembers, new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.i(TAG, "PAGE updateComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE updateComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

    }

    @Override
    public void sendTextMessage(String text, List<String> members) {
        if (this.commentService == null)
            return;

        Callback<BinderMessage> callback = new Callback<BinderMessage>() {
            @Override
            public void onCompleted(BinderMessage object) {
                Log.i(TAG, "PAGE createComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE createComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        };

        this.commentService.createBinder(text, members, null, 0, callback);

        if (view != null) {
            FileDetailView fileDetailView = view;
            fileDetailView.showMembers(members, this.members);
        }
    }

    @Override
    public void onFilesUpdated(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesUpdated");
        for (BinderFile binderFile : binderFiles) {
            BinderFile binderFile2 = this.baseObject.getFile();
            if (binderFile2 == null)
                return;
            if (!TextUtils.equals(binderFile.getId(), binderFile2.getId()))
                continue;
            if (this.view != null) {
                FileDetailView fileDetailView = this.view;
                fileDetailView.notifyEntityUpdated();
            }
            return;
        }
    }

    @Override
    public void sendMediaComment(String filePath, long duration, String text) {
        if (this.commentService == null)
            return;

        Callback<BinderMessage> callback = new Callback<BinderMessage>() {
            @Override
            public void onCompleted(BinderMessage object) {
                Log.i(TAG, "PAGE sendVoiceMessage(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE sendVoiceMessage errorCode = {}, message = {}", errorCode, errorMessage);
            }
        };

        this.commentService.createBinder(text, null, filePath, duration, callback);
        if (view != null) {
            FileDetailView fileDetailView = view;
            fileDetailView.showMembers(null, this.members);
        }
    }

    @Override
    public void onFilesRemoved(List<PageEntity> entities) {
        Log.i(TAG, "onBinderPagesDeleted");
        for (PageEntity pageEntity : entities) {
            if (TextUtils.equals(pageEntity.getId(), this.baseObject.getId())) {
                if (this.view != null) {
                    FileDetailView fileDetailView = this.view;
                    fileDetailView.showSnackbar();
                }
                return;
            }
        }
    }

    @Override
    public void onFileMoved(List<PageEntity> entities) {
        Log.i(TAG, "onBinderPagesUpdated");
        for (PageEntity pageEntity : entities) {
            if (TextUtils.equals(pageEntity.getId(), this.baseObject.getId())) {
                if (view != null) {
                    FileDetailView fileDetailView = view;
                    fileDetailView.notifyEntityUpdated();
                }
                return;
            }
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (commentService != null) {
            commentService.cleanup();
            commentService = null;
        }
    }

    @Override
    @Subscribe
    public void onSubscribeEvent(ItemPayload itemPayload) {
        // Type 119 with module 3 matches the arguments set in the fragment's copyToFolder. The
        // folder is null when no BinderFolderVO is in the extras. Without a UserBinder tag the
        // method returns before calling the base handler.
        if (itemPayload.getType() == 119) {
            Bundle resultData = itemPayload.getExtras();
            if (resultData.getInt("action_module") == 3) {
                BinderFolderVO targetFolderVO = (BinderFolderVO) Parcels.unwrap(itemPayload.getExtras().getParcelable("BinderFolderVO"));
                BinderFolder targetFolder = targetFolderVO != null ? targetFolderVO.toBinderFolder() : null;
                UserBinder targetBinder = (UserBinder) itemPayload.getTag();
                if (targetBinder == null) {
                    return;
                }

                // Only the base page's file is copied. The new names come from the "arg_file_list"
                // extras, and the progress indicator is hidden on both success and error.
                List<BinderFile> files = new ArrayList<BinderFile>();
                files.add(baseObject.getFile());

                showProgress();
                boolean disableAutoWrapFeed = ConfigManager.getInstance().isEnabled(R.bool.enable_suppress_feed_for_copy_file);
                List<String> newNames = EntityFileUtil.buildUniqueNames(files, resultData.getStringArrayList("arg_file_list"));
                controller.uploadFiles(files, targetBinder.getBoardId(), targetFolder, newNames, disableAutoWrapFeed, false, new Callback<List<BinderFile>>() {
                    @Override
                    public void onCompleted(List<BinderFile> binderFiles) {
                        hideProgress();
                    }

                    @Override
                    public void onError(int error, String message) {
                        Log.e(TAG, "copyFeedResource errorCode = {}, message = {}", error, message);
                        hideProgress();
                    }
                });
            }
        }

        // Other payloads, and any copy payload that passed the checks above, also reach the base
        // handler.
        super.onSubscribeEvent(itemPayload);
    }

    /**
     * Deletes the comment through updateBinder. A null feed, a feed without a page comment, or no
     * service means nothing is sent, and the result is only logged.
     */
    protected void deleteComment5(BinderFeed feed) {
        if (feed == null)
            return;
        BinderMessage pageFlowTodo = feed.getPageComment();
        if (pageFlowTodo == null)
            return;

        if (this.commentService == null)
            return;

        this.commentService.updateBinder(pageFlowTodo, new Callback<Void>() {
            @Override
            public void onCompleted(Void object) {
                Log.i(TAG, "PAGE deleteComment(), completed.");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "PAGE deleteComment(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });
    }

    @Override
    public void onBinderLoadSuccess(boolean online) {
        // Any earlier controller is cleaned up before it is replaced, so repeated loads leave a
        // single listener bound to the base page.
        super.onBinderLoadSuccess(online);

        if (this.commentService != null)
            this.commentService.cleanup();
        this.commentService = new PageController();
        this.commentService.bindListener(baseObject, null);
    }

    @Override
    public void bindItem(PageEntity pageEntity) {
        shareFile(pageEntity);
    }

    @Override
    public void onCleared2() {

    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onFilesDeleted(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesDeleted");
        for (BinderFile binderFile : binderFiles) {
            BinderFile binderFile2 = this.baseObject.getFile();
            if (binderFile2 == null)
                return;
            if (!TextUtils.equals(binderFile.getId(), binderFile2.getId()))
                continue;
            if (this.view != null) {
                FileDetailView fileDetailView = this.view;
                fileDetailView.showSnackbar();
            }
            return;
        }
    }

    @Override
    public void initController() {
        super.initController();
        if (this.baseObject != null) {
            BinderFile binderFile = this.baseObject.getFile();
            BinderFolder folder = null;
            if (binderFile != null) {
                folder = binderFile.getParentFolder();
            }
            controller.fetchFiles(folder, null);
        } else {
            Log.w(TAG, "subscribeFileCallback: no base object!");
        }
    }

    @Override
    public void onFoldersRemoved(List<BinderFolder> list) {
    }

    @Override
    public void onFolderChanged(BinderFolder folder) {
        Log.i(TAG, "onBinderFileOrderUpdated");
    }

    @Override
    public void onFoldersAdded(List<BinderFolder> list) {
    }

    @Override
    public void onFoldersUpdated(List<BinderFolder> list) {
    }

    @Override
    public void onFilesAdded(List<PageEntity> entities) {
        Log.i(TAG, "onBinderPagesCreated");
    }

    @Override
    public void onFilesCreated(List<BinderFile> binderFiles) {
        Log.i(TAG, "onBinderFilesCreated");
    }
}
