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
     * Check if the waiting room is enabled for the meet session.
     */
    fun isWaitingRoomEnabled(): Boolean

    /**
     * Get the current user's roster object.
     */
    fun getCurrentRoster(): RosterParticipant

    /**
     * Get the rosters list which is in `pending` status.
     */
    fun getWaitingRosters(): List<RosterParticipant>

    /**
     * Update the waiting count that people want to join the waiting room.
     */
    fun updateWaitingCount(count: Int)

    /**
     * Get the content view of the waiting room.
     */
    fun getContentView(): View?

    /**
     * The callback when a roster is updated.
     */
    fun updateRoster(roster: RosterParticipant)
}
