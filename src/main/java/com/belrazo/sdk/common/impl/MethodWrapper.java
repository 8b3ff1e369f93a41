/*
 * Wraps internal asynchronous calls for the SDK's public callbacks: avatar lookup, building
 * transaction data for a button press, and importing a file into a chat. In every callback path an
 * internal error code is first mapped by ErrorCodeUtils to an SDK code, and the message is then
 * looked up from that SDK code. The raw error text is not passed on. The file import makes its own
 * interactor, marks the chat read, borrows the chat controller's filtered-content listener, sends
 * the file, and cleans the interactor up on either outcome.
 */
package com.belrazo.sdk.common.impl;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.impl.ChatControllerImpl;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.impl.FolderImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.TransactionData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ChatMessageApi;

import app.util.UrlUtils;
import app.util.UserAvatarUtil;
import app.util.UserCapUtil;

import core.AppContext;

public class MethodWrapper {
    private static final String TAG = MethodWrapper.class.getSimpleName();

    /**
     * Builds a UserBase from the org and user ids and asks UserAvatarUtil.loadAvatarSecondary for
     * the avatar. The resulting path goes to the callback unchanged.
     */
    public static void fetchAvatar(@NonNull String orgId, @NonNull String userId, @NonNull final ApiCallback<String> callback) {
        Log.i(TAG, "fetchAvatar() called");
        UserAvatarUtil.loadAvatarSecondary(new UserBase(orgId, userId), new EntityBase.PropertyListener() {
            @Override
            public void onCompleted(String entityKey, String path) {
                Log.i(TAG, "fetchAvatar() onComplete(): path = {}", path);
                callback.onCompleted(path);
            }

            @Override
            public void onError(String entityKey, int errorCode, String errorMessage) {
                Log.e(TAG, "fetchAvatar(): onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
                // The message comes from the mapped SDK code, not from errorMessage, so two
                // internal errors that map to the same SDK code produce the same text.
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, message);
            }

            // Progress reports are dropped, so the caller only ever sees completion or error.
            @Override
            public void onProgress(String entityKey, long offset, long length) {

            }
        });
    }

    /**
     * Returns null if the transaction or step is null or the button id is blank. Otherwise it
     * packs the transaction id, sequence, callback URL and step timeout with the button id and the
     * unchecked payload. The step sequence is turned into a string, so step sequence 3 becomes
     * "3".
     */
    public static TransactionData getTransactionData(BinderTransaction binderTransaction, BinderTransaction.TransactionAssignee step, String buttonId, String payload) {
        Log.i(TAG, "getTransactionData() called with binderTransaction = {}, step = {}, buttonId = {}, , payload = {}.", binderTransaction, step, buttonId, payload);
        if (binderTransaction == null || step == null || UrlUtils.isBlank(buttonId)) {
            Log.e(TAG, "getTransactionData() error with unsatisfied data.");
            return null;
        }

        return new TransactionData(binderTransaction.getId(), binderTransaction.getSequence(), String.valueOf(step.getSequence()),
                buttonId, payload, binderTransaction.getCallbackUrl(), binderTransaction.getStepTimeout());
    }

    /**
     * The chat must be a ChatImpl, and a non-null folder must be a FolderImpl, because both are
     * cast.
     */
    public void importFileToChat(final Chat chat, final Folder folder, String filePath, String tags, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "importFile() called with filePath = {}, to folder = {}, callback = {}.", filePath, folder, callback);
        // An oversized file is rejected before any interactor is made. The callback gets code 4
        // and the localized upload-size message.
        if (UserCapUtil.isFileSizeExceededByPath(filePath)) {
            if (callback != null) {
                callback.onError(4, AppContext.getString(R.string.Upload_file_size_limitation_alert_info));
            }
            return;
        }
        // Each import gets a fresh interactor, which both callback branches clean up.
        final ChatMessageApi interactor = InteractorFactory.getInstance().makeFileImportInteractor();
        // The Binder2 carries only the chat's board id as its object id, and that is enough to
        // mark the chat read before sending.
        Binder2 binder = new Binder2();
        binder.setObjectId(((ChatImpl) chat).getUserBinder().getBoardId());
        interactor.markMessageRead(binder);

        // The controller is looked up by chat id under the key "ChatController". If one is
        // registered, the interactor reports to the same filtered-content listener as that
        // controller.
        ChatControllerImpl controller = (ChatControllerImpl) ActionListenerManager.getInstance().getObject(chat.getId(), "ChatController");
        if (controller != null) {
            interactor.setChatContentFilteredListener(controller.getChatContentFilteredListener());
        }
        interactor.sendTextMessage(folder != null ? ((FolderImpl) folder).getBinderFolder() : null,
                filePath, tags, false, null, new Callback<BinderFile>() {
                    @Override
                    public void onCompleted(BinderFile binderFile) {
                        Log.i(TAG, "importFile() onCompleted with file name = {}", binderFile.getName());
                        // The caller is notified before cleanup, so cleanup runs only after the
                        // callback returns.
                        callback.onCompleted(null);
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "importFile() onError called with: errorCode = {}, message = {}", errorCode, errorMessage);
                        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                        callback.onError(code, message);

                        // Cleanup runs on failure as well, so the interactor is released whichever
                        // way the send ends.
                        if (interactor != null) {
                            interactor.cleanup();
                        }
                    }
                });
    }
}
