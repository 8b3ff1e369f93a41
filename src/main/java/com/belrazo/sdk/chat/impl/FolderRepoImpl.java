/*
 * Folder repository for one chat, backed by a binder interactor and a file/folder interactor that
 * the constructor obtains from InteractorFactory. Each write method (rename, delete, share) first
 * loads the chat's user binder with UserBinderUtils.loadBinder, then calls signDocument on the
 * interactor's current binder, then runs the folder operation, so every operation is two nested
 * asynchronous steps. Fetching follows the same order through FetchFoldersLoadCallback and
 * FetchFoldersResultCallback, which read this class's package-visible interactors and toFolders.
 * Change events come through the listener registered in setOnChangedListener. After cleanup both
 * interactors are null, so no other method may be called.
 */
package com.belrazo.sdk.chat.impl;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FolderRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import app.callback.BinderApi2;
import app.callback.BinderFileInteractor;
import app.callback.Callback;
import app.callback.EventListener2;

import java.util.ArrayList;
import java.util.List;

public class FolderRepoImpl implements FolderRepo {

    /**
     * Package-visible so the two fetch callback classes log under the same tag.
     */
    static final String logTag = "FolderRepoImpl";

    private final Chat chat;

    /**
     * Package-visible so FetchFoldersLoadCallback can use it; set to null by cleanup.
     */
    BinderApi2 binderInteractor;
    BinderFileInteractor binderFileFolderInteractor;

    /**
     * The chat must be a ChatImpl, because later methods cast it to reach its user binder.
     */
    public FolderRepoImpl(Chat chat) {
        this.chat = chat;
        binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * Null input gives an empty list; every element must be a FolderImpl or the cast throws.
     */
    private List<BinderFolder> toBinderFolders(List<Folder> folders) {
        List<BinderFolder> ret = new ArrayList<>();
        if (folders != null) {
            for (Folder f : folders) {
                ret.add(((FolderImpl) f).getBinderFolder());
            }
        }

        return ret;
    }

    /**
     * Wraps each binder folder in a new FolderImpl; two inputs give two new wrappers, and null
     * input gives an empty list.
     */
    final List<Folder> toFolders(List<BinderFolder> binderFolders) {
        List<Folder> ret = new ArrayList<>();
        if (binderFolders != null) {
            for (BinderFolder f : binderFolders) {
                ret.add(new FolderImpl(f));
            }
        }

        return ret;
    }

    @Override
    public List<Folder> getList() {
        // There is no cached list; callers must use fetchFolders.
        throw new UnsupportedOperationException("Use API fetchFolders() instead.");
    }

    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<Folder> listener) {
        // Only the removed, added and updated callbacks are forwarded, each with its list
        // converted by toFolders; the other callbacks do nothing.
        BinderFileInteractor.FolderListener folderListener = new BinderFileInteractor.FolderListener() {
            @Override
            public void onFoldersRemoved(List<BinderFolder> list) {
                Log.i(logTag, "onBinderFoldersDeleted() with size = {}", list.size());
                listener.onDeleted(toFolders(list));
            }

            @Override
            public void onFoldersAdded(List<BinderFolder> list) {
                Log.i(logTag, "onBinderFoldersCreated() with size = {}", list.size());
                listener.onCreated(toFolders(list));
            }

            @Override
            public void onFoldersUpdated(List<BinderFolder> list) {
                Log.i(logTag, "onBinderFoldersUpdated() with size = {}", list.size());
                listener.onUpdated(toFolders(list));
            }

            @Override
            public void onFolderChanged(BinderFolder binderFolder) {

            }

            @Override
            public void onCleared2() {

            }

            @Override
            public void onFilesAdded(List<PageEntity> list) {

            }

            @Override
            public void onFilesDeleted(List<BinderFile> list) {

            }

            @Override
            public void onFilesUpdated(List<BinderFile> list) {

            }

            @Override
            public void onFilesRemoved(List<PageEntity> list) {

            }

            @Override
            public void onFilesCreated(List<BinderFile> list) {

            }

            @Override
            public void onFileMoved(List<PageEntity> list) {

            }

        };

        // The listener is handed to signDocument together with the chat's user binder object;
        // nothing else registers it.
        binderFileFolderInteractor.signDocument(((ChatImpl) chat).getUserBinder().getBinderObject(),
                folderListener,
                null);
    }

    @Override
    public void fetchFolders(Folder folder, @NonNull ApiCallback<List<Folder>> callback) {
        // folder must not be null, since getName() is called before anything else.
        Log.i(logTag, "fetchFolders() called with Folder = (), callback = {}", folder.getName(), callback);
        // The binder is loaded first; the fetch itself starts only in
        // FetchFoldersLoadCallback.onCompleted.
        UserBinderUtils.loadBinder(binderInteractor,
                ((ChatImpl) chat).getUserBinder().getBinderId(),
                new FetchFoldersLoadCallback(this, folder, callback));
    }

    @Override
    public void renameFolder(final Folder folder, final String newName, @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "renameFolder() called with folder = {}, newName = {}, callback = {}", folder.getName(), newName, callback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder2) {
                Log.i(logTag, "renameFolder() and loadBinder() success!");
                // The folder must be a FolderImpl; the cast happens only after the binder loads,
                // so a wrong type fails inside this callback.
                BinderFolder binderFolder = ((FolderImpl)folder).getBinderFolder();
                // Runs on the current binder before the rename, the same order used for fetch,
                // delete and share.
                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                binderFileFolderInteractor.renameFolder(binderFolder, newName, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(logTag, "renameFolder() success with name = {}", newName);
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(logTag, "renameFolder() failed with errorCode={}, message={}", i, s);
                        i = ErrorCodeUtils.convertToSDKErrorCode(i);
                        // Converted the same way as a load failure: the message comes from the new
                        // code.
                        s = ErrorCodeUtils.convertToSDKErrorMessage(i);
                        callback.onError(i, s);
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log.e(logTag, "renameFolder() and loadBinder() failed with errorCode={}, message={}", i, s);
                i = ErrorCodeUtils.convertToSDKErrorCode(i);
                s = ErrorCodeUtils.convertToSDKErrorMessage(i);
                callback.onError(i, s);
            }
        });
    }

    @Override
    public void deleteFolder(final Folder folder, @NonNull final ApiCallback<Void> callback) {
        Log.i(logTag, "deleteFolders() called with file = {}, callback = {}", folder, callback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder2) {
                Log.i(logTag, "deleteFolders() and loadBinder() success!");

                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                // The folder must be a FolderImpl; the true flag is passed as it stands.
                binderFileFolderInteractor.deleteFolder(((FolderImpl) folder).getBinderFolder(), true, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i(logTag, "deleteFolders() success!");
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(logTag, "deleteFolders(), errorCode={}, message={}", i, s);
                        // Unlike a load failure, this code and message reach the caller
                        // unconverted.
                        callback.onError(i, s);
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log.e(logTag, "deleteFolders() and loadBinder() failed with errorCode={}, message={}", i, s);
                i = ErrorCodeUtils.convertToSDKErrorCode(i);
                s = ErrorCodeUtils.convertToSDKErrorMessage(i);
                callback.onError(i, s);
            }
        });
    }

    @Override
    public void shareFolders(final List<Folder> folders, @NonNull final ApiCallback<ShareData> callback) {
        Log.i(logTag, "shareFolders() called with folders size = {}, newName = {}, callback = {}", folders.size(), callback);
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl) chat).getUserBinder().getBinderId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 binder2) {
                Log.i(logTag, "shareFiles() and loadBinder() success!");

                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                // The folders are mapped by toBinderFolders, so a null list becomes an empty one,
                // although the log line above calls size() on it.
                binderFileFolderInteractor.deleteFolders(toBinderFolders(folders), new EventListener2() {
                    @Override
                    public void onSuccess(String objectId, String token, String url) {
                        Log.i(logTag, "shareFiles() done with download url = {}", url);
                        // Only token and url go into ShareData; objectId is ignored.
                        callback.onCompleted(new ShareData(token, url));
                    }

                    @Override
                    public void onFailure(int i, String s) {
                        Log.e(logTag, "shareFiles requestPublicViewUrl(), code={}, message={}", i, s);
                        // Passed on unconverted, like the delete failure.
                        callback.onError(i, s);
                    }
                });
            }

            @Override
            public void onError(int i, String s) {
                Log.e(logTag, "shareFolders() and loadBinder() failed with errorCode={}, message={}", i, s);
                i = ErrorCodeUtils.convertToSDKErrorCode(i);
                s = ErrorCodeUtils.convertToSDKErrorMessage(i);
                callback.onError(i, s);
            }
        });
    }

    @Override
    public void cleanup() {
        // Each field is checked for null, so a second call does nothing.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }

        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }

}
