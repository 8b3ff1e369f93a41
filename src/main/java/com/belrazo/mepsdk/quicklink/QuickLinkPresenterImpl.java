/*
 * Creates quick link content in a binder, deletes quick link binders and toggles pins, reporting
 * progress and outcomes to an attached view. createQuickLink shows progress first. It uses the
 * binder id from setData when one was given, and otherwise loads the passed UserBinder's board
 * before creating the content. Content goes through a chat file creator whose filter can reject a
 * page by size or type before upload. Every view call checks for null, since detachView clears the
 * view while requests may still be in flight.
 */
package com.belrazo.mepsdk.quicklink;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;
import app.board.PinList;
import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.ChatFileCreator;
import app.callback.ChatMessageApi;

/**
 * QuickLink presenter implementation.
 */
public class QuickLinkPresenterImpl implements QuickLinkPresenter {

    /**
     * Receives progress and result callbacks, and is null while no view is attached.
     */
    private QuickLinkView view;

    /**
     * Created on the first setPinned call with that call's org id; later calls reuse it even when
     * they pass a different org id.
     */
    private PinList pinManager;

    /**
     * Binder id from setData; when it is non-empty, createQuickLink targets it directly and
     * onQuickLinkCreated receives null instead of a binder.
     */
    private String binderId;

    /**
     * Sets up a chat file creator for the binder, installs a content filter, then issues the
     * create request; the creator is cleaned up after both completion and error.
     */
    private void createQuickLinkContent(Binder2 binder, BinderFolder folder, @NonNull String url,
                                        String title, long width, long height,
                                        String snapshotPath, String thumnailPath) {
        final Binder2 binder2 = binder;
        final ChatMessageApi messageApi = new ChatFileCreator();
        messageApi.markMessageRead(binder2);
        messageApi.setChatContentFilteredListener(new OnChatContentFilteredListener() {
            @Override
            public void onChatContentFiltered(ChatContent content, ChatContentFilter filter) {
                // The size check runs before the type check, and only content passing both reaches
                // handle(true). A failed size check declines the content with handle(false) and
                // reports it through onUnsupportedType.
                if (!UiUtils.isContentSizeAccepted(content)) {
                    // to unsupported type
                    if (null != filter)
                        filter.handle(false);
                    if (null != view)
                        view.onUnsupportedType();
                    return;
                }
                // A failed type check also declines the content, reported through onTooLarge.
                if (!UiUtils.isContentTypeAccepted(content)) {
                    // to too large page
                    if (null != filter)
                        filter.handle(false);
                    if (null != view)
                        view.onTooLarge();
                    return;
                }

                /* continue upload */
                if (null != filter)
                    filter.handle(true);
            }
        });
        // The view hides progress on both outcomes, and an error gets no other notice beyond the
        // log.
        messageApi.createMessageRequest(folder, url, title, width, height, snapshotPath, thumnailPath, false, null, new Callback<BinderFile>() {
            @Override
            public void onCompleted(BinderFile result) {
                if (null != view) {
                    // The binder is passed only when no binder id was set, that is, when it came
                    // from ensureBinderThenCreate; otherwise the view receives null.
                    view.onQuickLinkCreated(TextUtils.isEmpty(binderId)? binder2 : null);
                    view.hideProgress();
                }
                if (messageApi != null) {
                    messageApi.cleanup();
                }
            }

            @Override
            public void onError(final int errorCode, final String errorMessage) {
                Log.e("QuickLink", "createImageFile errorCode = {}, message = {}", errorCode, errorMessage);
                if (null != view)
                    view.hideProgress();
                if (messageApi != null) {
                    messageApi.cleanup();
                }
            }
        });
    }

    /**
     * Builds a Binder2 from the UserBinder's board id, registers a listener and fetches the binder
     * summary. Content creation starts only from onBinderLoadSuccess, while each of the three
     * error hooks just hides progress.
     */
    private void ensureBinderThenCreate(UserBinder binder, BinderFolder folder, @NonNull String url,
                                        String title, long width, long height,
                                        String snapshotPath, String thumnailPath) {
        Binder2 binder2 = new Binder2();
        binder2.setObjectId(binder.getBoardId());
        final BinderApi2 binderApi = new BinderRepository(binder2);
        final Binder2 binderLocal = binder2;
        binderApi.addEventListener(new BinderApi2.NoOpBinderEventListener() {
            @Override
            public void onError2(int errorCode, String message) {
                if (null != view)
                    view.hideProgress();
            }

            @Override
            public void onFailure(int errorCode, String message) {
                if (null != view)
                    view.hideProgress();
            }

            @Override
            public void onRequestError(int errorCode, String message) {
                if (null != view)
                    view.hideProgress();
            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                // Uses the locally built Binder2, whose object id is the board id.
                createQuickLinkContent(binderLocal, folder, url, title, width, height, snapshotPath, thumnailPath);
            }
        });
        // Called after the listener is added, so load results reach it.
        binderApi.fetchBinderSummary(binder, null);
    }

    @Override
    public void createQuickLink(UserBinder binder, BinderFolder folder, @NonNull String url,
                                String title, long width, long height,
                                String snapshotPath, String thumnailPath) {
        if (null != view)
            view.showProgress();

        // A set binder id wins over the passed UserBinder; for example, after setData("b1") the
        // binder argument is ignored.
        if (!TextUtils.isEmpty(binderId)) {
            // binder exist
            Binder2 binder2 = new Binder2();
            binder2.setObjectId(binderId);
            createQuickLinkContent(binder2, folder, url, title, width, height, snapshotPath, thumnailPath);
        } else if (null != binder) {
            ensureBinderThenCreate(binder, folder, url, title, width, height, snapshotPath, thumnailPath);
        } else {
            // With neither a binder id nor a UserBinder, nothing is created and only this log line
            // records it.
            Log.i("QuickLink", "createImageFile: no binder object!");
        }
    }

    @Override
    public void deleteQuickLink(String binderId) {
        // Deletes the id passed in, not the stored binderId; a null or empty id does nothing,
        // success is silent and errors are only logged.
        if (!TextUtils.isEmpty(binderId)) {
            InteractorFactory.getInstance().makeUserBindersInteractor().deleteUserBinderById(binderId, new Callback<Void>() {

                @Override
                public void onCompleted(Void result) {

                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("QuickLink", "delete quick link errorCode="+ errorCode + " ,message="+errorMessage);
                }
            });
        }
    }

    @Override
    public void setPinned(String pinId, String serviceId, boolean pin, String orgId) {
        if (pinManager == null) {
            pinManager = new PinList(LoggerProvider.getInstance(), orgId);
        }

        if (pin) {
            pinManager.createPin2(pinId, serviceId, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (null != view)
                        view.onPinChanged(true);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("QuickLink", "create pin errorCode="+ errorCode + " ,message="+errorMessage);
                }
            });
        } else {
            pinManager.deletePin2(pinId, serviceId, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    if (null != view)
                        view.onPinChanged(false);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    Log.e("QuickLink", "delete pin errorCode="+ errorCode + " ,message="+errorMessage);
                }
            });
        }
    }

    @Override
    public void setData(String binderId) {
        this.binderId = binderId;
    }

    @Override
    public void attachView(QuickLinkView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {

    }
}
