package app.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * File kinds by extension: media files, documents the server converts to pages, and web-document
 * (hybrid board) files.
 */
public class FileTypeUtil {

    private static final Set<String> MEDIA = new HashSet<>(Arrays.asList(
            "jpg", "jpeg", "png", "gif", "bmp", "webp", "heic", "mp4", "mov", "m4v", "3gp", "webm", "mkv",
            "mp3", "m4a", "aac", "wav", "ogg", "amr"));

    private static final Set<String> CONVERTIBLE = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "txt", "odt", "ods", "odp", "pages",
            "numbers", "key", "csv", "jpg", "jpeg", "png", "gif", "bmp", "tif", "tiff", "heic"));

    private static final Set<String> HYBRID_BOARD = new HashSet<>(Arrays.asList("html", "htm", "web"));

    /**
     * Lower-case extension without the dot, "" when the name has none.
     */
    public static String getExtension(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static boolean isMediaExtension(String ext) {
        return ext != null && MEDIA.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isHybridBoardExtension(String ext) {
        return ext != null && HYBRID_BOARD.contains(ext.toLowerCase(Locale.ROOT));
    }

    public static boolean isConvertible(String name) {
        return CONVERTIBLE.contains(getExtension(name));
    }

    public static String getMimeType(String path) {
        return MimeTypes.getMimeType(path);
    }
}
