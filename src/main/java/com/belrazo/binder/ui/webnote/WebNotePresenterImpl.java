/*
 * Presenter for the web note editor that works on a UserBinder's board. setData builds a
 * ChatMessageApi and a BinderFileManager for that board. updateEditorType sends a page request
 * through a PageController, and insertFile lists a folder's files and posts a file under a name
 * derived from the title and that listing. Failures go to the WebNoteView when one is attached.
 * setData must run before insertFile, and the cleanup that ends each insertFile leaves no
 * interactors until setData runs again.
 */
package com.belrazo.binder.ui.webnote;

import androidx.annotation.NonNull;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.BinderRequests;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.callback.PageController;
import app.util.EntityFileUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import java.util.List;

public class WebNotePresenterImpl extends BasePresenter<WebNoteView, UserBinder> implements WebNotePresenter {
    private static final String TAG = "c";
    /**
     * Holds a Binder2 carrying only the board id from setData. It is passed to both interactors.
     */
    private Binder2 clipPresenter;
    /**
     * Used only by insertFile to list folder files. It is set in setData and nulled by cleanup.
     */
    private BinderFileInteractor pageInteractor;
    private ChatMessageApi interactor;
    private ChatControllerImpl chatController;

    /**
     * Releases both interactors after the base cleanup. Nulling them is what makes insertFile
     * return early afterwards.
     */
    @Override
    public void cleanup() {
        super.cleanup();
        if (pageInteractor != null) {
            pageInteractor.cleanup();
            pageInteractor = null;
        }
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }

    @Override
    public void attachView(WebNoteView webNoteView) {
        super.attachView(webNoteView);
    }

    @Override
    public void setData(UserBinder binder) {
        // A null binder is ignored, which leaves the earlier interactors, or none, in place.
        if (binder == null) {
            return;
        }
        clipPresenter = new Binder2();
        clipPresenter.setObjectId(binder.getBoardId());
        interactor = new ChatFileCreator();
        interactor.markMessageRead(clipPresenter);
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(binder.getBoardId(), "ChatController");
        if (chatController != null) {
            interactor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
        }
        pageInteractor = new BinderFileManager();
        // signDocument is given the binder context once here. The same manager then serves every
        // insertFile until cleanup.
        pageInteractor.signDocument(clipPresenter, null, null);
    }

    /**
     * Binds a new PageController to page, then calls its deletePage with editType. Only failure is
     * reported, through view.onUpdateFailed. A null page is logged and skipped.
     */
    @Override
    public void updateEditorType(BinderPage page, int editType) {
        Log.d(TAG, "updateEditorType: ");
        if (page != null) {
            BinderRequests controller = new PageController();
            controller.bindListener(page, null);
            controller.deletePage(editType, new Callback<Void>() {
                @Override
                public void onError(int errorCode, String message) {
                    // The view may be absent, so it is checked before each call.
                    if (view != null) {
                        view.onUpdateFailed();
                    }
                }

                @Override
                public void onCompleted(Void data) {
                }
            });
        } else {
            Log.w(TAG, "updateEditorType: invalid page!");
        }
    }

    /**
     * Every outcome (success, listing failure or create failure) ends in cleanup. After one call
     * both interactors are null, and later calls or late callbacks return.
     */
    @Override
    public void insertFile(final BinderFolder folder, @NonNull final String filePath, String title, int width, int height, String locale, int saveAttachment) {
        if (pageInteractor == null) {
            Log.w(TAG, "insertFile: no interactor");
            return;
        }
        // Lists the files in the target folder. filePath is posted as the file source, and locale
        // and saveAttachment are passed on to postMessage unchanged.
        pageInteractor.fetchFiles(folder, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                if (interactor == null) {
                    Log.w(TAG, "insertFile: no interactor");
                    return;
                }
                // title, not filePath, seeds the name, and buildUniqueNameFrom gets the listed
                // files to compare against.
                String fixName = EntityFileUtil.buildUniqueNameFrom(title, list);
                interactor.postMessage(folder, filePath, fixName, width, height, locale,
                        false, null, saveAttachment, new Callback<BinderFile>() {
                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, message);
                                if (view != null) {
                                    view.showFileError(errorCode, message);
                                }
                                cleanup();
                            }

                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                cleanup();
                            }
                        });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // A listing failure creates nothing, reports the error to the view and cleans up.
                Log.e(TAG, "onError(), errorCode={}, message={}", errorCode, errorMessage);
                if (view != null) {
                    view.showFileError(errorCode, errorMessage);
                }
                cleanup();
            }
        });
    }
}
