package com.belrazo.binder.ui.meet

import android.view.View
import app.binder.model.RosterParticipant
import com.belrazo.binder.ui.base.Presenter

/**
 * Serves as the presenter side here. WaitingRoomPresenter extends BaseView, so it is the view this
 * interface drives.
 */
interface WaitingRoomScreen: Presenter<WaitingRoomPresenter, Void> {
    /**
     * Check if the current user is the meet presenter.
     */
    val isMeetPresenter: Boolean

    /**
     * Get the roster of the participant in control.
     */
    val controllingRoster: RosterParticipant

    /**
     * Get the rosters list which is in `joined` status.
     */
    val joinedRosters: List<RosterParticipant>

    /**
     * Select the annotation tool for the session.
     */
    fun selectTool(tool: Int)

    /**
     * Get the content view of the waiting room.
     */
    val contentView: View

    /**
     * Hands co-browse control to the roster.
     */
    fun transferControl(roster: RosterParticipant)
}
