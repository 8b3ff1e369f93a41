/*
 * First stage of a folder fetch, passed by FolderRepoImpl.fetchFolders as the loadBinder callback.
 * When the binder has loaded, it calls signDocument on the repo's current binder and then requests
 * the sub-folders of the given folder, handing itself to a FetchFoldersResultCallback for the
 * second stage; a load failure is logged, converted and sent to the caller's callback.
 */
package com.belrazo.sdk.chat.impl;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.util.Log;

class FetchFoldersLoadCallback implements ApiCallback<Binder2> {

    /**
     * Kept package-visible so FetchFoldersResultCallback can reach the caller's callback and the
     * repo's converter.
     */
    final Folder folder;
    final ApiCallback callback;
    final FolderRepoImpl repo;

    FetchFoldersLoadCallback(FolderRepoImpl repo, Folder folder, ApiCallback callback) {
        this.repo = repo;
        this.folder = folder;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Binder2 binder2) {
        repo.binderFileFolderInteractor.signDocument(repo.binderInteractor.getCurrentBinder(), null, null);
        // The folder must be a FolderImpl, or this cast throws ClassCastException.
        repo.binderFileFolderInteractor.fetchSubFolders(((FolderImpl) folder).getBinderFolder(), new FetchFoldersResultCallback(this));
    }

    @Override
    public void onError(int i, String s) {
        Log.e(FolderRepoImpl.logTag, "fetchFolders() loadBinder() failed, errorCode={}, message={}", i, s);

        i = ErrorCodeUtils.convertToSDKErrorCode(i);
        // The message is rebuilt from the converted code, so the message passed in is dropped.
        s = ErrorCodeUtils.convertToSDKErrorMessage(i);

        callback.onError(i, s);
    }

}
