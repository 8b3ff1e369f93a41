package com.belrazo.sdk.chat.repo;

import androidx.annotation.NonNull;

import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * the interface of folder
 *
 */
public interface FolderRepo extends BaseRepo<Folder> {

    /**
     * Retrieve all the folders in the specified folder, if the folder is null, then return the top folders
     * @param parent the parent folder of want to fetch, pass null to return the top files
     * @param callback asynchronous callback handler
     */
    void fetchFolders(Folder parent, @NonNull ApiCallback<List<Folder>> callback);

    /**
     * Share the folders
     * @param folders the folders want to share
     * @param callback asynchronous callback handler
     */
    void shareFolders(List<Folder> folders, @NonNull ApiCallback<ShareData> callback);

    /**
     * Delete the folders
     * @param folder the folders want to delete
     * @param callback asynchronous callback handler
     */
    void deleteFolder(Folder folder, @NonNull ApiCallback<Void> callback);

    /**
     * Rename the folder
     * @param folder folder
     * @param name new name
     * @param callback asynchronous callback handler
     */
    void renameFolder(Folder folder, String name, @NonNull ApiCallback<Void> callback);
}
