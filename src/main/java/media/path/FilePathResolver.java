package media.path;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * media file resolver utils
 */
public class FilePathResolver {

    /**
     * Get the value of the _data column for the given Uri.
     *
     * @param context
     *            The context.
     * @param uri
     *            The Uri to query.
     *
     */
    @SuppressLint("NewApi")
    public static String getDataColumn(Context context, Uri uri) {

        Cursor cursor = null;

        String column = MediaStore.MediaColumns.DATA;
        String[] projection = {column };

        // loadInBackground runs the query on the calling thread, so callers should keep this off
        // the main thread.
        cursor = new CursorLoader(context, uri,projection, null, null, null).loadInBackground();
        if (cursor != null) {
            try {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                if (cursor.moveToFirst()) {
                    return cursor.getString(column_index);
                }
            } finally {
                cursor.close();
            }
        }

        return null;
    }

    @SuppressLint("NewApi")
    public static String getPath(Context context, Uri selectedImageUri) {

        String filePath;
        // A document URI whose text contains "documents" and whose id has a colon is treated as a
        // documents-provider image. The
        // part of the document id after the first colon is used as the media row id, e.g.
        // "image:42" gives "42".
        if (String.valueOf(selectedImageUri).contains("documents")
                && DocumentsContract.isDocumentUri(context, selectedImageUri)
                && DocumentsContract.getDocumentId(selectedImageUri).contains(":")) {

            String documentId = DocumentsContract.getDocumentId(selectedImageUri);
            String[] split = documentId.split(":");
            String id = split[1];

            String[] column = { MediaStore.Images.Media.DATA };

            String selection = MediaStore.Images.Media._ID + "=?";

            String[] selectionArgs = { id };

            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column,
                    selection, selectionArgs, null);

            int columnIndex = cursor.getColumnIndex(column[0]);

            if (cursor.moveToFirst()) {
                filePath = cursor.getString(columnIndex);
            } else
                filePath = "";
            cursor.close();

        } else {
            filePath = getDataColumn(context, selectedImageUri);
        }

        return filePath;
    }
}
