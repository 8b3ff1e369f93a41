/*
 * Describes a source of action lists, bound to a binder or to none, that can fetch by ids, page,
 * reload, sort and refresh. Results come back through the nested Callback, as a completed list or
 * as two turn lists, each with a hasMore flag.
 */
package app.actions

import app.binder.client.SortOrder
import com.belrazo.binder.model.entity.Binder2

interface ActionsInteractor {
    fun fetchActions(ids: IntArray?, reset: Boolean, callback: Callback)
    fun cleanup()
    fun bindBinder(binder: Binder2?, callback: Callback)
    fun loadMore()
    fun reloadActions()
    fun sortActions(sortType: SortOrder)
    fun setSortType(sortType: SortOrder)
    interface Callback {
        fun onCompletedActions(completedActions: MutableList<ActionEntity>, hasMore: Boolean)
        fun onTurnsLoaded(
            yourTurns: MutableList<ActionEntity>,
            pendingActions: MutableList<ActionEntity>,
            hasMore: Boolean
        )
    }
    fun refresh()
}
