/*
 * Declares the presenter contract for binder search, typed on BinderSearchView as view and Binder2
 * as data, covering file and transaction display, search text, reload and the empty, count, save,
 * selection and loading flags.
 */
package contentlibrary

import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.ui.base.Presenter

/**
 * The presenter to search contents at binder.
 */
interface BinderSearchPresenter : Presenter<BinderSearchView, Binder2> {
    fun showFile(binderFile: BinderFile)
    fun showTransaction(binderTransaction: BinderTransaction)
    fun setSearchText(keyword: String, search: Boolean)
    fun reload()
    fun setEmpty(isEmpty: Boolean)
    fun showCount(count: Int)
    fun setSaveEnabled(enable: Boolean)
    fun setSelectionMode(selectionMode: Boolean)
    fun setLoading(loading: Boolean)
}
