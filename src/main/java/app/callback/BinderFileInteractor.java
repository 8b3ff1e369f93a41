/*
 * Declares the file and folder operations on a binder: listing, creating, uploading, copying,
 * moving, renaming, deleting, sharing and assigning files and folders, plus the signing flows and
 * signature file lists. Methods return nothing; results come back through a Callback or an
 * EventListener2 argument, while the nested listener interfaces carry ongoing change events.
 * FolderListener extends FileListener, so any folder listener must also handle all eight file
 * events. SignatureListener stands apart and is handed in next to a FolderListener when signing
 * starts.
 */
package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

public interface BinderFileInteractor {

    /**
     * Additions, removals and moves are reported as pages, while creations, updates and deletes are
     * reported as files.
     */
    interface FileListener {
        void onFilesUpdated(List<BinderFile> files);
        void onFilesAdded(List<PageEntity> pages);
        void onFilesCreated(List<BinderFile> files);
        void onFilesDeleted(List<BinderFile> files);
        void onFilesRemoved(List<PageEntity> pages);
        void onFileMoved(List<PageEntity> pages);
        void onFolderChanged(BinderFolder folder);
        void onCleared2();
    }

    /**
     * Gets every file event plus folder additions, updates and removals.
     */
    interface FolderListener extends FileListener {
        void onFoldersRemoved(List<BinderFolder> folders);
        void onFoldersAdded(List<BinderFolder> folders);
        void onFoldersUpdated(List<BinderFolder> folders);
    }

    interface SignatureListener {
        void onSignaturesLoaded(List<SignatureFile> files);
        void onSignaturesUpdated(List<SignatureFile> files);
        void onSignaturesDeleted(List<SignatureFile> files);
    }

    void assignFiles(@NonNull List<BinderFile> files,
                     @NonNull UserBinder member,
                     BinderFolder binderFolder,
                     List<String> fileIds,
                     Callback<Void> callback);

    void fetchFiles(BinderFolder binderFolder, Callback<List<BinderFile>> callback);

    void createFolder(String name, BinderFolder binderFolder, Callback<BinderFolder> callback);

    /**
     * The recursive flag exists only on the single-folder delete; the batch delete below has none
     * and reports through EventListener2 instead of a Callback.
     */
    void deleteFolder(@NonNull BinderFolder binderFolder, boolean recursive, Callback<Void> callback);

    void deleteFolders(@NonNull List<BinderFolder> folders, EventListener2 eventListener);

    void deleteFile(@NonNull BinderFile binderFile, Callback<Void> callback);

    void deleteFiles2(@NonNull List<BinderFile> files, Callback<Void> callback);

    void uploadFiles(@NonNull List<BinderFile> files,
                     @NonNull String filePickerType,
                     BinderFolder binderFolder,
                     List<String> fileIds,
                     boolean keepNameSame,
                     boolean convertPdf,
                     Callback<List<BinderFile>> callback);

    void fetchSubFolders(BinderFolder binderFolder, Callback<List<BinderFolder>> callback);

    void checkFileExists2(@NonNull String file,
                          @Nullable BinderFolder binderFolder,
                          @NonNull Callback<Boolean> callback);

    void renameFile2(@NonNull BinderFile binderFile, @NonNull String newName, Callback<Void> callback);

    /**
     * Pages are typed List<? extends PageEntity>, so a list of any PageEntity subtype can be
     * passed as it is, without copying it into a List<PageEntity>.
     */
    void moveFiles2(List<BinderFile> files, List<? extends PageEntity> pages, EventListener2 eventListener);

    /**
     * Both signing entry points take a FolderListener and a SignatureListener; only startSigning
     * has the manualEnabled flag.
     */
    void startSigning(Binder2 binder, boolean manualEnabled, FolderListener folderListener, SignatureListener signatureListener);

    void signDocument(Binder2 binder, FolderListener folderListener, SignatureListener signatureListener);

    void copyFiles2(@NonNull List<BinderFile> files, UserBinder member, BinderFolder binderFolder, Callback<List<BinderFile>> callback);

    void refreshFolder(@NonNull BinderFolder binderFolder, EventListener2 eventListener);

    /**
     * Has no callback, so it reports nothing back to the caller.
     */
    void cleanup();

    void renameFolder(@NonNull BinderFolder binderFolder, String newName, Callback<Void> callback);

    void saveFilesTo(@NonNull List<PageEntity> pages, String fileName, @Nullable BinderFolder binderFolder, Callback<Void> callback);

    void shareFiles(List<BinderFolder> folders, List<BinderFile> files, List<? extends PageEntity> pages, List<String> emails, String requestData, Callback<Void> callback);

    void refreshFile(@NonNull BinderFile binderFile, EventListener2 eventListener);

    void fetchSignatureFiles(Callback<List<SignatureFile>> callback);

    void fetchSignedFiles(Callback<List<SignatureFile>> callback);
}
