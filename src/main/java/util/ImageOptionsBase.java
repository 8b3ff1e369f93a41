package util;

import app.util.EntityFileUtil;

/**
 * Image options shared by file rows.
 */
public final class ImageOptionsBase {

    private ImageOptionsBase() {
    }

    /** Drawable id of the icon for a file type (its extension). */
    public static int getFileIcon(String fileType) {
        return EntityFileUtil.getFileIcon(fileType);
    }
}
