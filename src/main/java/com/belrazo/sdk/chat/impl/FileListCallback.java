/*
 * Last step of a file fetch: converts the fetched BinderFile list to File objects through the
 * repository and passes it to the caller's callback held by the FetchFilesCallback, or converts an
 * error and forwards it.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import app.callback.Callback;

import java.util.List;

class FileListCallback implements Callback<List<BinderFile>> {
    final FetchFilesCallback fetchFilesCallback;

    FileListCallback(FetchFilesCallback fetchFilesCallback) {
        this.fetchFilesCallback = fetchFilesCallback;
    }

    @Override
    public void onCompleted(List<BinderFile> result) {
        Log.i(FileRepoImpl.TAG, "fetchFiles success with file size = {}", result.size());
        fetchFilesCallback.callback.onCompleted(fetchFilesCallback.fileRepo.toFiles(result));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(FileRepoImpl.TAG, "fetchFiles() failed with errorCode={}, message={}", errorCode, errorMessage);
        // The message is looked up from the converted code, so the original message reaches only
        // the log.
        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
        fetchFilesCallback.callback.onError(errorCode, errorMessage);
    }
}
