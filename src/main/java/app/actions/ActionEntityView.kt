/*
 * View contract that receives action entities, which either replace the shown list or are appended
 * to it.
 */
package app.actions

import com.belrazo.binder.ui.base.BaseView

interface ActionEntityView : BaseView {

    fun showActionEntities(list: MutableList<ActionEntity>, needAppend: Boolean)
}
