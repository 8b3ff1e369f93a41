package app.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import com.belrazo.mepsdk.util.ScratchFileProvider;

import java.io.File;

import androidx.core.content.FileProvider;

import app.signing.FileInfo;

/**
 * Uris for the app's files (through ScratchFileProvider) and local paths / file infos for picked
 * content uris.
 */
public class FilePathUtils {

    /**
     * A content uri other apps can read for the file.
     */
    public static Uri getFileUri(Context context, File file) {
        return FileProvider.getUriForFile(context, ScratchFileProvider.Companion.getAuthority(), file);
    }

    public static Uri getUriForFile(Context context, File file) {
        return getFileUri(context, file);
    }

    /**
     * A local path for the uri (a copy in the cache directory for content uris).
     */
    public static String getPath(Context context, Uri uri) {
        return FileChooser.getFilePath(context, uri);
    }

    public static String getCachePath(Context context, Uri uri) {
        return FileChooser.getFilePath(context, uri);
    }

    /**
     * Name, size and uri of a picked document; null when the uri is null.
     */
    public static FileInfo getDocumentFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String name = null;
        long size = 0;
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File f = new File(uri.getPath());
            name = f.getName();
            size = f.length();
        } else {
            try (Cursor c = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    name = c.getString(0);
                    size = c.isNull(1) ? 0 : c.getLong(1);
                }
            } catch (RuntimeException e) {
                // name and size stay unknown
            }
        }
        FileInfo info = new FileInfo();
        info.setUri(uri);
        info.setName(name);
        info.setSize(size);
        return info;
    }

    public static boolean isEmpty(String path) {
        return TextUtils.isEmpty(path);
    }
}
