package app.util;

import android.webkit.MimeTypeMap;

/**
 * MIME type of a file name, from its extension ("application/octet-stream" when unknown).
 */
public class MimeTypes {

    public static String getMimeType(String fileName) {
        String type = null;
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        if (dot >= 0 && dot < fileName.length() - 1) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "application/octet-stream";
    }
}
