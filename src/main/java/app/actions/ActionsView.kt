/*
 * View side that shows the empty state or the two lists of turns.
 */
package app.actions

import com.belrazo.binder.ui.base.BaseView

interface ActionsView : BaseView {
    fun showEmpty()
    fun showTurns(
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasMore: Boolean
    )
}
