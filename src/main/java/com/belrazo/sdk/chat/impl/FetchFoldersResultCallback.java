/*
 * Second stage of a folder fetch: it receives the sub-folder list from the file/folder interactor
 * and reports to the callback held by the FetchFoldersLoadCallback that created it. Success
 * converts the binder folders to Folder objects through the repo. Failure is logged, its code
 * converted to an SDK code and its message rebuilt from that code.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

import app.callback.Callback;

import java.util.List;

class FetchFoldersResultCallback implements Callback<List<BinderFolder>> {

    /**
     * Only link back to the request; both the caller's callback and the repo are read through it.
     */
    final FetchFoldersLoadCallback loadCallback;

    FetchFoldersResultCallback(FetchFoldersLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public void onCompleted(List<BinderFolder> binderFolders) {
        Log.i(FolderRepoImpl.logTag, "fetchFolders() success with file size = {}", binderFolders.size());

        // toFolders turns a null list into an empty one, but the log line above calls size()
        // first.
        loadCallback.callback.onCompleted(loadCallback.repo.toFolders(binderFolders));
    }

    @Override
    public void onError(int errorCode, String msg) {
        Log.e(FolderRepoImpl.logTag, "fetchFolders() failed, errorCode={}, message={}", errorCode, msg);

        int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
        // Derived from the converted code, not from msg, so the interactor's text never reaches
        // the caller.
        String message = ErrorCodeUtils.convertToSDKErrorMessage(code);

        loadCallback.callback.onError(code, message);
    }

}
