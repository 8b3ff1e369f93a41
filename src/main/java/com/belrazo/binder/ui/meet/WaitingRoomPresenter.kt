package com.belrazo.binder.ui.meet

import app.binder.model.RosterParticipant
import com.belrazo.binder.ui.base.BaseView

/**
 * The view side that WaitingRoomScreen drives. These calls push waiting counts and roster status
 * changes to the UI.
 */
interface WaitingRoomPresenter: BaseView {
    /**
     * Notify how many people are waiting to admit into the meeting.
     */
    fun showWaitingCount(count: Int)

    /**
     * Notify the roster's status is updated.
     */
    fun updateRosterStatus(sessionRoster: RosterParticipant, approved: Boolean)

    /**
     * Requests a reload of the rosters by its Presenter
     */
    fun refreshRosters()
}
