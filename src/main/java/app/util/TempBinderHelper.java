/*
 * Chains asynchronous SDK calls around the current user's binder. createUserBinder fetches that
 * binder. TempBinderCallback wraps its id in a Binder2 and has a BinderFileManager first sign a
 * document, then fetch files. When the created files start with a first page of type 0, the app
 * opens the annotation view and cleans up the manager. A completed fetch leads to
 * WhiteboardFileCallback, which marks the binder's messages read and fetches a page of messages
 * with the paging values captured at the start. WhiteboardFileUploadCallback releases the
 * ChatFileCreator on success or error. Errors at the earlier steps are ignored, so the chain just
 * stops there.
 */
package app.util;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import core.AppContext;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import java.util.List;

public class TempBinderHelper {
    public static final String tag = "o1";

    /**
     * Only pageIndex, pageSize and sort travel down the chain, and sort reaches fetchMessages as
     * its page token.
     */
    public static void createUserBinder(BinderFolder binderFolder, int pageIndex, int pageSize, String sort) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
                .fetchCurrentUserBinder(new TempBinderCallback(pageIndex, pageSize, sort));
    }

    /**
     * The outcome is only logged; callers get no result.
     */
    public static void deleteTempBinder() {
        InteractorFactory.getInstance().makeUserBindersInteractor().deleteAllUserBinders(new Callback<Void>() {
            @Override
            public void onCompleted(Void unused) {
                Log.d(tag, "delete temp binder success");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(tag, "delete temp binder failed");
            }
        });
    }

    /**
     * Holds the paging values until the last step needs them; the nested callbacks read them
     * through their tempBinderCallback reference.
     */
    static class TempBinderCallback implements Callback<UserBinder> {
        final int pageIndex;
        final int pageSize;
        final String pageToken;

        TempBinderCallback(int pageIndex, int pageSize, String pageToken) {
            this.pageIndex = pageIndex;
            this.pageSize = pageSize;
            this.pageToken = pageToken;
        }

        @Override
        public void onCompleted(UserBinder binder) {
            Binder2 binderEntity = new Binder2();
            // Only the object id is set, taken from the fetched UserBinder.
            binderEntity.setObjectId(binder.getId());
            BinderFileManager binderFileManager = new BinderFileManager();
            binderFileManager.signDocument(binderEntity, new BinderFileInteractor.FolderListener() {
                @Override
                public void onFilesCreated(List<BinderFile> files) {
                    // Only the first created file is checked, and navigation happens only when its
                    // first page has type 0.
                    BinderFile binderFile = files.get(0);
                    if (null != binderFile && null != binderFile.getFirstPage()
                            && binderFile.getFirstPage().getPageType() == 0) {
                        // Navigation uses the application context from AppContext, not an
                        // activity.
                        BinderNavigator.navigateToAnnotationAtPageViewAlt(AppContext.getContext(), binderEntity, binderFile, true);
                        if (null != binderFileManager) {
                            // The manager is cleaned up only on this navigation path.
                            binderFileManager.cleanup();
                        }
                    }
                }

                @Override
                public void onFilesDeleted(List<BinderFile> files) {
                }

                @Override
                public void onFileMoved(List<PageEntity> files) {

                }

                @Override
                public void onFolderChanged(BinderFolder folder) {

                }

                @Override
                public void onFoldersRemoved(List<BinderFolder> folders) {

                }

                @Override
                public void onFilesAdded(List<PageEntity> pageEntity) {

                }

                @Override
                public void onFilesUpdated(List<BinderFile> pageEntity) {

                }

                @Override
                public void onFilesRemoved(List<PageEntity> pageEntity) {
                }

                @Override
                public void onFoldersUpdated(List<BinderFolder> folders) {

                }

                @Override
                public void onFoldersAdded(List<BinderFolder> folders) {

                }

                @Override
                public void onCleared2() {
                }

            }, null);
            // Starts right after signDocument returns, without waiting for onFilesCreated; success
            // moves the chain on to WhiteboardFileCallback.
            binderFileManager.fetchFiles(null, new TempBinderHelper.TempBinderCallback.WhiteboardFileCallback(this, binderEntity));
        }

        /**
         * An error ends the chain here without any logging.
         */
        @Override
        public void onError(int errorCode, String errorMessage) {
        }

        class WhiteboardFileCallback implements Callback<List<BinderFile>> {
            final Binder2 binder;

            final TempBinderCallback tempBinderCallback;

            @Override
            public void onCompleted(List<BinderFile> binderFiles) {
                ChatFileCreator chatFileCreator = new ChatFileCreator();
                // Messages are marked read before the fetch starts.
                chatFileCreator.markMessageRead(binder);
                // The paging values come from the outer callback, passed with a null first
                // argument and false as shown.
                chatFileCreator.fetchMessages(null, tempBinderCallback.pageIndex, tempBinderCallback.pageSize,
                        tempBinderCallback.pageToken, false,
                        new TempBinderHelper.TempBinderCallback.WhiteboardFileCallback.WhiteboardFileUploadCallback(this, chatFileCreator));
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }

            WhiteboardFileCallback(TempBinderCallback tempBinderCallback, Binder2 binder) {
                this.tempBinderCallback = tempBinderCallback;
                this.binder = binder;
            }

            class WhiteboardFileUploadCallback implements Callback<BinderFile> {
                final ChatFileCreator fileCreator;

                final WhiteboardFileCallback whiteboardCallback;

                @Override
                public void onCompleted(BinderFile object) {
                    // Whether the fetch succeeds or fails, the ChatFileCreator created in
                    // WhiteboardFileCallback is cleaned up exactly once.
                    if (fileCreator != null) {
                        fileCreator.cleanup();
                    }
                }

                WhiteboardFileUploadCallback(WhiteboardFileCallback whiteboardCallback, ChatFileCreator fileCreator) {
                    this.whiteboardCallback = whiteboardCallback;
                    this.fileCreator = fileCreator;
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // The error is logged before the same cleanup as on success.
                    Log.e(tag, "createWhiteboardFile, errorCode={}, message={}", errorCode, errorMessage);
                    if (fileCreator != null) {
                        fileCreator.cleanup();
                    }
                }
            }
        }
    }
}
