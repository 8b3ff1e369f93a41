/*
 * Presenter contract for the actions list. openTransaction takes a callback that receives the
 * transaction's feed item. The other members cover selection, reloading, the empty state and
 * sorted results.
 */
package app.actions

import app.binder.client.SortOrder
import app.binder.model.FeedItem
import app.callback.Callback
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.ui.base.Presenter

interface ActionEntityPresenter : Presenter<ActionEntityView, Binder2> {

    fun selectIds(intArray: IntArray?)

    fun openTransaction(binderTransaction: BinderTransaction?, innerCallback: Callback<FeedItem>?)

    fun reload()

    fun showEmptyState()

    fun showResult(querySortOrder: SortOrder)
}
