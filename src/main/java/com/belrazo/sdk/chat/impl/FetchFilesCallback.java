/*
 * Continues a file fetch once the chat's binder has loaded. On success it calls signDocument with
 * the current binder, then fetches the folder's files and hands them to a FileListCallback, which
 * reads back this object's fields. On failure it converts the error to SDK form and reports it to
 * the caller's callback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class FetchFilesCallback implements ApiCallback<Binder2> {
    final FileRepoImpl fileRepo;
    final Folder folder;
    final ApiCallback callback;

    FetchFilesCallback(FileRepoImpl fileRepo, Folder folder, ApiCallback callback) {
        this.fileRepo = fileRepo;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Binder2 result) {
        fileRepo.binderFileFolderInteractor.signDocument(
                fileRepo.binderInteractor.getCurrentBinder(), null, null);
        // The folder must be a FolderImpl, or this cast throws.
        fileRepo.binderFileFolderInteractor.fetchFiles(((FolderImpl)folder).getBinderFolder(), new FileListCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(FileRepoImpl.TAG, "fetchFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMessage);
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        callback.onError(errorCode, errorMessage);
    }
}
