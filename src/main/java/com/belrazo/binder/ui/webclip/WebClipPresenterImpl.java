/*
 * Saves web content into a binder folder. saveWebClip stores a file from a local path under a name
 * checked against a file listing, and saveBookmark stores a URL. Both send their request through a
 * ChatMessageApi that setData builds from the UserBinder's board id, so setData must run first.
 * Until then, and after cleanup nulls the interactor, both methods log and return. Each successful
 * save posts the new BinderFile on the default EventBus; failures are only logged.
 */
package com.belrazo.binder.ui.webclip;

import com.belrazo.binder.ui.base.BaseView;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.callback.BinderFileInteractor;
import app.callback.BinderFileManager;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;
import app.payload.ItemPayload;
import app.util.EntityFileUtil;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BasePresenter;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.util.Log;

import util.StringUtils;

import java.io.File;
import java.util.List;

public class WebClipPresenterImpl extends BasePresenter<BaseView, UserBinder> implements WebClipPresenter {
    private static final String TAG = "e";
    /**
     * Created in setData and released by cleanup. It is null before and after, which is why each
     * entry point and the listing callback check it.
     */
    private ChatMessageApi interactor;
    private Binder2 binderContext;
    /**
     * Looked up in setData. When it is absent, no content-filtered listener is attached to the
     * interactor.
     */
    private ChatControllerImpl chatController;

    /**
     * Wraps the file in an ItemPayload built with code 122 and posts it on the default EventBus
     * for any subscribers.
     */
    private void postFileAddedEvent(BinderFile binderFile) {
        ItemPayload event = new ItemPayload(122);
        event.setData(binderFile);
        org.greenrobot.eventbus.EventBus.getDefault().post(event);
    }

    @Override
    public void saveWebClip(final BinderFolder folder, @NonNull final String path, String name, final long width, final long height, final String locale, final String regionHint) {
        if (interactor == null) {
            Log.e(TAG, "createImageFile mInteractor is null");
            return;
        }
        // A new BinderFileManager is made on each call. It is given binderContext through
        // signDocument before fetchFiles runs with a null folder.
        BinderFileInteractor mBinderFileManager = new BinderFileManager();
        mBinderFileManager.signDocument(binderContext, null, null);
        mBinderFileManager.fetchFiles(null, new Callback<List<BinderFile>>() {
            @Override
            public void onCompleted(List<BinderFile> list) {
                // Checked again because cleanup may have run while the listing was pending.
                if (interactor == null) {
                    Log.e(TAG, "createImageFile mInteractor is null");
                    return;
                }
                // A null or empty name falls back to the last segment of path, e.g.
                // "/sdcard/clips/page.png" gives "page.png".
                String fileName = TextUtils.isEmpty(name) ? new File(path).getName() : name;
                // The name sent is the result of buildUniqueNameFrom over the listed files, not
                // fileName.
                String fixName = EntityFileUtil.buildUniqueNameFrom(fileName, list);
                interactor.createMessageRequest(folder, path, fixName, width, height, locale, regionHint,
                        false, null, new Callback<BinderFile>() {
                            @Override
                            public void onCompleted(BinderFile binderFile) {
                                postFileAddedEvent(binderFile);
                            }

                            @Override
                            public void onError(int errorCode, String message) {
                                Log.e(TAG, "createImageFile errorCode = {}, message = {}", errorCode, message);
                            }
                        });
            }

            // If listing fails, no file is created and no event is posted; the error is logged.
            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "fetchFiles errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    @Override
    public void saveBookmark(final String url, final BinderFolder folder, String title) {
        if (interactor == null) {
            Log.e(TAG, "createUrlFile mInteractor is null");
            return;
        }
        if (StringUtils.isEmpty(url)) {
            Log.w(TAG, "createUrlFile(), <url> must not be empty!");
            return;
        }
        interactor.fetchMessageRange(folder, url, null, false, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile binderFile) {
                postFileAddedEvent(binderFile);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "createUrlFile errorCode = {}, message = {}", errorCode, message);
            }
        });
    }

    /**
     * A null binder is ignored and any earlier state is kept, so before the first valid call the
     * save methods stay inert.
     */
    @Override
    public void setData(UserBinder userBinder) {
        if (userBinder == null) {
            return;
        }
        binderContext = new Binder2();
        binderContext.setObjectId(userBinder.getBoardId());
        interactor = new ChatFileCreator();
        interactor.markMessageRead(binderContext);
        // The cast assumes that any object registered under this board id and "ChatController" is
        // a ChatControllerImpl.
        chatController = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(userBinder.getBoardId(), "ChatController");
        if (chatController != null) {
            interactor.setChatContentFilteredListener(chatController.getChatContentFilteredListener());
        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        if (interactor != null) {
            interactor.cleanup();
            interactor = null;
        }
    }
}
