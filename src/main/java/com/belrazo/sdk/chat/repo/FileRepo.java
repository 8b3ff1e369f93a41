package com.belrazo.sdk.chat.repo;

import androidx.annotation.NonNull;

import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.BaseRepo;

import java.util.List;

/**
 * the interface of file
 *
 */
public interface FileRepo extends BaseRepo<File> {

    /**
     * Retrieve all the files in the folder, if the folder is null, then return the user file
     * @param folder the parent folder of the files or null for the user file
     * @param callback asynchronous callback handler
     */
    void fetchFiles(Folder folder, @NonNull ApiCallback<List<File>> callback);


    /**
     * Share the files
     * @param files the files want to share.
     * @param callback asynchronous callback handler
     */
    void shareFiles(List<File> files, @NonNull ApiCallback<ShareData> callback);

    /**
     * Delete the files
     * @param files the files want to delete
     * @param callback asynchronous callback handler
     */
    void deleteFiles(List<File> files, @NonNull ApiCallback<Void> callback);

    /**
     * Rename the file
     * @param file file
     * @param name new name
     * @param callback asynchronous callback handler
     */
    void renameFile(File file, String name, @NonNull ApiCallback<Void> callback);
}
