package com.belrazo.binder.ui.util;

import app.signing.FileInfo;

public class FileUtil {

    /**
     * Whether the file can be uploaded (see FileSizeFormatter.isValidFile).
     */
    public static boolean checkFileValid(FileInfo file) {
        return FileSizeFormatter.isValidFile(file);
    }
}
