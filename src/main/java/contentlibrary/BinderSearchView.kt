/*
 * Declares what the search screen must do for its presenter: hand a chosen transaction or binder
 * back to the caller, open a file, show items or results, report errors with a code, and close.
 */
package contentlibrary

import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.ui.base.BaseView

/**
 * The UI interface for the search view.
 */
interface BinderSearchView : BaseView {
    fun returnTransaction(binderTransaction: BinderTransaction)
    fun returnBinderObject(binderObject: Binder2)
    fun openFile(binderFile: BinderFile)
    fun showItems(items: List<EntityBase>)
    fun showResults(items: List<EntityBase>, incremental: Boolean)
    fun showError30(code: Int, message: String?)
    fun close()
}
