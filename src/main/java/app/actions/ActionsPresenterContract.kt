/*
 * Presenter contract for an ActionsView bound to a Binder2: fetching by ids, refreshing, sorting,
 * and looking up a transaction's FeedItem through a Callback.
 */
package app.actions

import app.binder.client.SortOrder
import app.binder.model.FeedItem
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.ui.base.Presenter

interface ActionsPresenterContract : Presenter<ActionsView, Binder2> {
    fun fetchActions(ids: IntArray?)
    fun refresh()
    fun setSortType(sortType: SortOrder)
    fun fetchTransaction(transaction: BinderTransaction?, callback: Callback<FeedItem>?)
    fun sortActions(sortType: SortOrder)
}
