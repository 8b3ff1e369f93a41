/*
 * FolderModel that subscribes to a TxnFolder's parent folder but reports only the files that
 * belong to the TxnFolder. subscribeFiles2 stores the folder before subscribing to its parent, and
 * accept then checks each notified file against that stored folder's file list. The callback gets
 * the folder's own file list at once rather than the server reply.
 */
package app.board

import android.util.Log
import app.callback.BinderFileInteractor
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.binder.model.entity.TxnFolder

class TxnFolderModel(binder: Binder2, listener: BinderFileInteractor.FileListener?) : FolderModel(binder, listener) {
    /**
     * Set only when subscribeFiles2 receives a TxnFolder; accept reads it, and reading it before
     * that throws UninitializedPropertyAccessException.
     */
    private lateinit var currentFolder: TxnFolder

    override fun accept(entity: EntityBase): Boolean {
        if (entity !is BinderFile) {
            return false
        }

        // The == comparison calls equals, so a match depends on BinderFile equality rather than
        // only on identity.
        val contain = currentFolder.files.any { it == entity }
        return contain
    }

    override fun subscribeFiles2(folder: BinderFolder?, callback: Callback<List<EntityBase?>?>?) {
        Log.d(TAG, "subscribePages: ")
        if (folder is TxnFolder) {
            currentFolder = folder
            // A null callback means the parent's server list only loads the map and is never
            // reported.
            super.subscribeFiles2(folder.getParentFolder2(), null)
        }
        if (folder != null) {
            callback?.onCompleted(folder.files.map { it })
        } else {
            callback?.onCompleted(emptyList())
        }
    }

    override fun subscribePages2(folder: BinderFolder?, callback: Callback<List<PageEntity?>?>?) {
        throw NotImplementedError("An operation is not implemented: Not supported")
    }

    companion object {
        private const val TAG = "TxnFolderModel"
    }
}
