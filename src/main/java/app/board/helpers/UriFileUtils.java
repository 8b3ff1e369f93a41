/*
 * Derives a file extension and a display file name from a Uri, reading through the content
 * resolver for content Uris and from the path otherwise.
 */
package app.board.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;

public class UriFileUtils {
    /**
     * For content Uris the extension comes from the resolver's MIME type, so it is null when the
     * type is unknown. Other Uris are turned into a file URL built from their path, and the
     * extension is read from that.
     */
    public static String getFileExtension(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            return mime.getExtensionFromMimeType(context.getContentResolver().getType(uri));
        } else {
            return MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(uri.getPath())).toString());
        }
    }

    /**
     * Returns null for a null context or Uri, for an empty result, or after any exception, which
     * is printed and swallowed; the cursor is closed in every case. When DISPLAY_NAME is empty,
     * the name is taken from the DATA column's path.
     */
    public static String getDisplayName(Context context, Uri uri) {
        String result = null;
        Cursor cursor = null;
        if (context != null && uri != null) {
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (TextUtils.isEmpty(result)) {
                        result = getFileNameFromPath(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Keeps the text after the last slash, or the whole string when there is none, since -1 + 1 is
     * 0. For example, "a/b/c.txt" gives "c.txt" and "dir/" gives "".
     */
    public static String getFileNameFromPath(String filePath) {
        if (filePath == null) {
            return null;
        }
        return filePath.substring(lastSlashIndex(filePath) + 1);
    }

    public static int lastSlashIndex(String filePath) {
        if (filePath == null) {
            return -1;
        }
        return filePath.lastIndexOf("/");
    }
}
