package app.board.helpers;

import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import app.util.EntityFileUtil;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.ResourceEntity;
import core.AppContext;

/**
 * File name helpers: extensions, base names, type icons and per-user file locations.
 */
public class FileNameUtils {

    /** Extensions (lower case) whose content can be previewed. */
    private static final Set<String> SUPPORTED = new HashSet<>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt", "rtf", "csv", "htm", "html",
            "key", "pages", "numbers", "odt", "ods", "odp", "jpg", "jpeg", "png", "gif", "bmp", "tif",
            "tiff", "webp", "heic", "svg", "mp3", "m4a", "wav", "aac", "mp4", "mov", "m4v", "3gp", "vcf"));

    /** Extension without the dot; "" when the name has none, null for a null name. */
    public static String getExtension(String name) {
        if (name == null) {
            return null;
        }
        String fileName = getFileName(name);
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    public static String getExtension(BinderFile file) {
        return file == null ? null : getExtension(file.getName());
    }

    public static String getFileExtension(BinderFile file) {
        return getExtension(file);
    }

    /** The file's extension in lower case, as the type of the file. */
    public static String getFileType(EntityBase entity) {
        String name = null;
        if (entity instanceof BinderFile) {
            name = ((BinderFile) entity).getName();
        } else if (entity instanceof ResourceEntity) {
            name = ((ResourceEntity) entity).getName();
        }
        String ext = getExtension(name);
        return ext == null ? null : ext.toLowerCase(Locale.ROOT);
    }

    public static boolean isSupported(String extension) {
        return extension != null && SUPPORTED.contains(extension.toLowerCase(Locale.ROOT));
    }

    /**
     * A PDF shown as an unconverted file could not be converted because it is password protected.
     */
    public static boolean isEncrypted(BinderFile file) {
        return file != null && !file.isConverted() && "pdf".equalsIgnoreCase(getExtension(file));
    }

    /** Drawable id of the icon for the entity's file type. */
    public static int getTypeIcon(EntityBase entity) {
        return EntityFileUtil.getFileIcon(getFileType(entity));
    }

    public static int getFileIcon(BinderFile file, boolean large) {
        return EntityFileUtil.getFileIcon(getExtension(file));
    }

    public static int getFileIconRes(BinderFile file, boolean large) {
        return getFileIcon(file, large);
    }

    public static int getFileTypeIcon(BinderFile file, boolean tileView) {
        return getFileIcon(file, tileView);
    }

    /** What an image loader loads for the file's type badge: the type icon's drawable id. */
    public static int getThumbnailModel(BinderFile file) {
        return getFileIcon(file, false);
    }

    public static int getThumbnailSource(BinderFile file) {
        return getFileIcon(file, false);
    }

    /** Last segment of a path. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** Last segment of a path, or defaultName when the path has none. */
    public static String getFileName(String path, String defaultName) {
        String name = getFileName(path);
        return TextUtils.isEmpty(name) ? defaultName : name;
    }

    /** Name without its extension. */
    public static String removeExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        return dot > slash ? name.substring(0, dot) : name;
    }

    public static String getBaseName(String name) {
        return removeExtension(getFileName(name));
    }

    public static String getNameWithoutExtension(String path) {
        return getBaseName(path);
    }

    /** Name shown to the user for a stored file: without its extension. */
    public static String toDisplayName(String fileName) {
        return getBaseName(fileName);
    }

    /** Display name made safe as a file name: characters not allowed in file names become '_'. */
    public static String toFileName(String displayName) {
        if (displayName == null) {
            return null;
        }
        return displayName.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
    }

    /** Name as shown: trimmed. */
    public static String formatName(String name) {
        return name == null ? null : name.trim();
    }

    /** A relative path is resolved inside the user's own files directory. */
    public static File resolveFile(String path, String userId) {
        File file = new File(path);
        if (file.isAbsolute()) {
            return file;
        }
        File userDir = new File(AppContext.getContext().getFilesDir(), userId == null ? "" : userId);
        return new File(userDir, path);
    }

    public static File getUserFile(String path, String userId) {
        return resolveFile(path, userId);
    }
}
