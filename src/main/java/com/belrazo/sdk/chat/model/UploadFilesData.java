/*
 * Holds one batch of files chosen for upload, as name or path strings plus an optional Uri list,
 * together with the total byte size the caller computed.
 */
package com.belrazo.sdk.chat.model;

import android.net.Uri;

import java.util.List;

public class UploadFilesData {
    private List<String> filesList;
    private List<Uri> fileUriList;
    private long currentTotalFileSize;

    /**
     * This constructor leaves fileUriList unset, so getFileUriList returns null for such
     * instances; only the three-argument form supplies Uris.
     */
    public UploadFilesData(long fileSize, List<String> files) {
        this.filesList = files;
        this.currentTotalFileSize = fileSize;
    }

    public UploadFilesData(long fileSize, List<String> files, List<Uri> uriList) {
        this.filesList = files;
        this.currentTotalFileSize = fileSize;
        this.fileUriList = uriList;
    }

    public long getCurrentTotalFileSize() {
        return currentTotalFileSize;
    }

    public List<Uri> getFileUriList() {
        return fileUriList;
    }

    public List<String> getFilesList() {
        return filesList;
    }
}
