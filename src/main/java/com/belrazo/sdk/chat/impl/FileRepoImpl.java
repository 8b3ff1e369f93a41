/*
 * Implements the chat's file repository on top of two interactors taken from InteractorFactory.
 * deleteFiles, fetchFiles, renameFile and shareFiles each first load the chat's user binder by its
 * board id. Each then calls signDocument with the current binder, and only after that issues the
 * file operation, so this step order holds on every path. Values are converted between File and
 * BinderFile, and every error is mapped to an SDK code and message before it reaches the caller.
 * setOnChangedListener forwards file change events, and cleanup releases both interactors.
 */
package com.belrazo.sdk.chat.impl;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.repo.FileRepo;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

import app.callback.BinderFileInteractor;
import app.callback.BinderApi2;
import app.callback.Callback;
import app.callback.EventListener2;

import util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FileRepoImpl implements FileRepo {
    /**
     * Package-private so the callback classes in this package log under the same tag.
     */
    final static String TAG = "FileRepoImpl";

    /**
     * Package-private so FetchFilesCallback can reach this field and binderFileFolderInteractor;
     * cleanup sets both to null.
     */
    BinderApi2 binderInteractor;
    BinderFileInteractor binderFileFolderInteractor;
    private final Chat chat;

    /**
     * Each repository gets its own interactor instances from the factory, and the chat supplies
     * the board id that every operation loads.
     */
    public FileRepoImpl(Chat chat) {
        this.chat = chat;
        this.binderInteractor = InteractorFactory.getInstance().makeBinderInteractor();
        this.binderFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor();
    }

    /**
     * Unwraps each File to its BinderFile. Every element must be a FileImpl or the cast throws,
     * and a null list gives an empty list.
     */
    private List<BinderFile> toBinderFiles(List<File> files) {
        List<BinderFile> binderFiles = new ArrayList<>();
        if (files != null) {
            for (File file: files) {
                binderFiles.add(((FileImpl)file).getBinderFile());
            }
        }
        return binderFiles;
    }

    /**
     * Wraps each BinderFile in a new FileImpl, and a null list yields an empty list rather than
     * null. Package-private so FileListCallback can use it.
     */
    final List<File> toFiles(List<BinderFile> binderFiles) {
        List<File> files = new ArrayList<>();
        if (binderFiles != null) {
            for (BinderFile binderFile: binderFiles) {
                files.add(new FileImpl(binderFile));
            }
        }
        return files;
    }

    @Override
    public void cleanup() {
        // Each interactor is cleaned up once and its field set to null, so a second call does
        // nothing. Other methods use these fields without null checks, so none of them should run
        // after cleanup.
        if (binderInteractor != null) {
            binderInteractor.cleanup();
            binderInteractor = null;
        }
        if (binderFileFolderInteractor != null) {
            binderFileFolderInteractor.cleanup();
            binderFileFolderInteractor = null;
        }
    }

    @Override
    public void deleteFiles(final List<File> files, @NonNull final ApiCallback<Void> callback) {
        // files must be non-null, because this log line reads its size before any null handling.
        Log.i(TAG, "deleteFiles() called with file.size = {}, callback = {}", files.size(), callback);

        // The chat must be a ChatImpl, and its user binder's board id selects the binder to load.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl)chat).getUserBinder().getBoardId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 result) {
                Log.i(TAG, "deleteFiles() and loadBinder() success!");
                // This runs after the binder has loaded, so getCurrentBinder refers to it, and the
                // delete is issued only after this call.
                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                binderFileFolderInteractor.deleteFiles2(toBinderFiles(files), new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        Log.i(TAG, "deleteFiles() success!");
                        // The result type is Void, so null is passed on success.
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "deleteFiles(), errorCode={}, message={}", errorCode, errorMessage);
                        // The code is converted first and the message is then looked up from the
                        // converted code, so the server's own message appears only in the log; the
                        // other error handlers follow the same order.
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "deleteFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void fetchFiles(final Folder folder, @NonNull final ApiCallback<List<File>> callback) {
        Log.i(TAG, "fetchFiles() called with Folder = {}, callback = {}", folder.getName(), callback);

        // The follow-up steps live in FetchFilesCallback, which holds this repository, the folder
        // and the callback for the nested fetch.
        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl)chat).getUserBinder().getBoardId(), new FetchFilesCallback(this, folder, callback));
    }

    @Override
    public List<File> getList() {
        // Files are only delivered asynchronously, so this synchronous accessor always throws.
        throw new UnsupportedOperationException("Use API fetchFiles() instead.");
    }

    @Override
    public void renameFile(final File file, final String newName, @NonNull final ApiCallback<Void> callback) {
        Log.i(TAG, "renameFile() called with file = {}, newName = {}, callback = {}", file.getName(), newName, callback);

        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl)chat).getUserBinder().getBoardId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 result) {
                Log.i(TAG, "renameFile() and loadBinder() success!");
                String name = newName;
                BinderFile binderFile = ((FileImpl)file).getBinderFile();
                // With newName report and a display name of pdf, the name sent is report.pdf; with
                // an empty or null display name it stays report.
                if (!StringUtils.isEmpty(binderFile.getDisplayName())) {
                    name = name + "." + binderFile.getDisplayName();
                }

                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                binderFileFolderInteractor.renameFile2(binderFile, name, new Callback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // Logs the requested name, not the combined name that was sent.
                        Log.i(TAG, "renameFile() success with name = {}", newName);
                        callback.onCompleted(null);
                    }

                    @Override
                    public void onError(int errorCode, String errorMessage) {
                        Log.e(TAG, "renameFile() failed with errorCode={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "renameFile() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }

    @Override
    public void setOnChangedListener(@NonNull final BaseRepo.OnRepoChangedListener<File> listener) {
        // Registers at once without loading the binder first, passing the member info of the
        // chat's user binder; later change events arrive on the listener below.
        binderFileFolderInteractor.signDocument(((ChatImpl)chat).getUserBinder().getMemberInfo(), new BinderFileInteractor.FolderListener() {
            // Only the updated, created and deleted file events reach the repo listener, each list
            // converted with toFiles; the cleared, page and folder events are ignored.
            @Override
            public void onFilesUpdated(List<BinderFile> files) {
                Log.i(TAG, "onBinderFilesUpdated() with size = {}", files.size());
                listener.onUpdated(toFiles(files));
            }

            @Override
            public void onFilesCreated(List<BinderFile> files) {
                Log.i(TAG, "onBinderFilesCreated() with size = {}", files.size());
                listener.onCreated(toFiles(files));
            }

            @Override
            public void onFilesDeleted(List<BinderFile> files) {
                Log.i(TAG, "onBinderFilesDeleted() with size = {}", files.size());
                listener.onDeleted(toFiles(files));
            }

            @Override
            public void onCleared2() {

            }

            @Override
            public void onFilesAdded(List<PageEntity> binderPages) {

            }

            @Override
            public void onFilesRemoved(List<PageEntity> binderPages) {

            }

            @Override
            public void onFileMoved(List<PageEntity> binderPages) {

            }

            @Override
            public void onFoldersRemoved(List<BinderFolder> folders) {

            }

            @Override
            public void onFoldersUpdated(List<BinderFolder> folders) {

            }

            @Override
            public void onFolderChanged(BinderFolder folder) {

            }

            @Override
            public void onFoldersAdded(List<BinderFolder> folders) {

            }
        }, null);
    }

    @Override
    public void shareFiles(final List<File> files, @NonNull final ApiCallback<ShareData> callback) {
        Log.i(TAG, "shareFiles() called with files size = {}, newName = {}, callback = {}",
                files.size(), callback);

        UserBinderUtils.loadBinder(binderInteractor, ((ChatImpl)chat).getUserBinder().getBoardId(), new ApiCallback<Binder2>() {
            @Override
            public void onCompleted(Binder2 result) {
                Log.i(TAG, "shareFiles() and loadBinder() success!");

                binderFileFolderInteractor.signDocument(binderInteractor.getCurrentBinder(), null, null);
                // Moves the files with a null second argument and reports back through an
                // EventListener2; on success the event id and download url become the ShareData.
                binderFileFolderInteractor.moveFiles2(toBinderFiles(files), null, new EventListener2() {
                    @Override
                    public void onSuccess(String fileId, String eventId, String downloadUrl) {
                        Log.i(TAG, "shareFiles() done with download url = {}", downloadUrl);
                        callback.onCompleted(new ShareData(eventId, downloadUrl));
                    }

                    @Override
                    public void onFailure(int errorCode, String errorMessage) {
                        Log.e(TAG, "shareFiles requestPublicViewUrl(), code={}, message={}", errorCode, errorMessage);
                        errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                        errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                        callback.onError(errorCode, errorMessage);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "shareFiles() and loadBinder() failed with errorCode={}, message={}", errorCode, errorMessage);
                errorCode = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                errorMessage = ErrorCodeUtils.convertToSDKErrorMessage(errorCode);
                callback.onError(errorCode, errorMessage);
            }
        });
    }
}
