package app.board.helpers;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Display names of binder entities; empty when the entity has none, so callers can fall back.
 */
public final class EntityNameUtils {

    private EntityNameUtils() {
    }

    /** The file's display name (its original resource's name first); "" for a null file. */
    public static String getName(BinderFile file) {
        return file == null ? "" : file.getDisplayName();
    }

    /** The signature file's original file name, else its name. */
    public static String getSignatureName(SignatureFile file) {
        return file == null ? "" : file.getDisplayName2();
    }
}
