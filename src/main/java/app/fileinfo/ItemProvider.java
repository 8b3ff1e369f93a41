/*
 * Supplies a single BinderFolder to callers through getEntry.
 */
package app.fileinfo;

import com.belrazo.binder.model.entity.BinderFolder;

public interface ItemProvider {
    BinderFolder getEntry();
}
