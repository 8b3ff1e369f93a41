package com.belrazo.binder.ui.meet

import app.binder.model.RosterParticipant
import com.belrazo.binder.ui.base.BaseView

/**
 * The view side that WaitingRoomScreen drives. These calls push waiting counts and roster status
 * changes to the UI.
 */
interface WaitingRoomPresenter: BaseView {
    /**
     * Notify which annotation tool is selected.
     */
    fun showSelectedTool(tool: Int)

    /**
     * Notify the roster's status is updated.
     */
    fun updateRosterStatus(sessionRoster: RosterParticipant, approved: Boolean)

    /**
     * Requests a reload of the rosters by its Presenter
     */
    fun refreshRosters()
}
