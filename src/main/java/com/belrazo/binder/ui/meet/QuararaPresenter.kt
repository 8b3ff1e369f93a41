/*
 * Adapts a MeetingSession for the fragment. It forwards tool choices and control transfers to the
 * session, relays session callbacks to the attached view and to EventBus, and builds the sorted
 * list of joined participants. attachView sets the listener, pushes the current controller, and
 * then asks the session asynchronously for the current tool. detachView and cleanup both clear the
 * listener, while setData and cleanup add and remove the sticky registration.
 */
package com.belrazo.binder.ui.meet

import android.view.View
import app.binder.model.RosterParticipant
import app.util.UserNameUtil
import com.belrazo.meetsdk.MeetError
import com.belrazo.meetsdk.MeetingSession
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.util.Collections

class QuararaPresenter(private val provider: MeetingSession) : WaitingRoomScreen {
    private var view: WaitingRoomPresenter? = null

    /**
     * Taken once at construction, so the same view object is reused each time the fragment's view
     * is recreated.
     */
    override val contentView: View = provider.view
    /**
     * Read once at construction; later changes to the manager's isPresenter are not seen.
     */
    private val quararaEnabled = LiveMeetManager.getInstance().isPresenter

    private val comparator = Comparator<RosterParticipant> { v1, v2 -> compareRosters(v1, v2) }

    override fun attachView(view: WaitingRoomPresenter) {
        this.view = view

        provider.setListener(listener)

        this.view?.updateRosterStatus(controllingRoster, false)

        // The returned count is treated as the current tool id and highlighted; on failure, the
        // highlight is left as it is.
        provider.getCount(object : com.belrazo.meetsdk.Callback<Int> {
            override fun onCompleted(o: Int?) {
                showSelectedTool((o as Number).toInt())
            }

            override fun onFailed(error: MeetError) {
            }
        })
    }

    override fun detachView() {
        provider.setListener(null)

        view = null
    }

    /**
     * The joined participant whose participantId equals the session's meetingId; if none matches,
     * the manager's speakerRoster is returned.
     */
    override val controllingRoster: RosterParticipant
        get() {
            val id = provider.meetingId
            for (rp in joinedRosters) {
                if (id == rp.participantId) {
                    return rp
                }
            }
            return LiveMeetManager.getInstance().speakerRoster
        }

    override val isMeetPresenter: Boolean
        get() = quararaEnabled

    /**
     * Rebuilt on every read from the manager's participants, keeping only JOINED ones, sorted by
     * compareRosters.
     */
    override val joinedRosters: List<RosterParticipant>
        get() {
            val rosterList: MutableList<RosterParticipant> = mutableListOf()
            val items = LiveMeetManager.getInstance().participants
            for (item in items) {
                val roster = item as RosterParticipant
                if (roster.inviteState == RosterParticipant.InviteState.JOINED) {
                    rosterList.add(roster)
                }
            }
            Collections.sort(rosterList, comparator)
            return rosterList
        }

    /**
     * The argument is ignored; this only posts the presenter as a sticky event.
     */
    override fun setData(data: Void?) {
        StickyEventManager.postSticky(this)
    }

    override fun cleanup() {
        provider.setListener(null)

        StickyEventManager.removeSticky(this)
    }

    override fun selectTool(tool: Int) {
        provider.setLayout(tool, null)
    }

    override fun transferControl(roster: RosterParticipant) {
        provider.renameMeeting(roster.participantId, null)
    }

    private fun showSelectedTool(tool: Int) {
        view?.showSelectedTool(tool)
    }

    /**
     * onMessage recomputes the controller, posts it as TypedValue2 type 1 and updates the view
     * with manualUpdate true. onLeft posts type 2 with null. onClosed asks the view to
     * refreshRosters.
     */
    private val listener: MeetingSession.MeetingSessionListener = object : MeetingSession.MeetingSessionListener {
        override fun onStateChanged(state: Int) {
            showSelectedTool(state)
        }

        override fun onMessage(rosterId: String) {
            val roster = controllingRoster

            EventBus.getDefault().post(TypedValue2(1, roster))

            view?.updateRosterStatus(roster, true)
        }

        override fun onLeft() {
            EventBus.getDefault().post(TypedValue2(2, null))
        }

        override fun onClosed() {
            view?.refreshRosters()
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: StickyEventManager.BinderPageEvent) {
        // If the participant carried by a type 1027 event is the current controller (its id equals
        // meetingId), control is handed to speakerRoster. A null page matches only a null
        // meetingId.
        if (event.type == 1027) {
            val roster: RosterParticipant? = event.page
            val id = roster?.participantId

            if (id == provider.meetingId) {
                transferControl(LiveMeetManager.getInstance().speakerRoster)
            }
        }
    }

    companion object {
        /**
         * Sorts self first, then hosts, then presenters, then by name. For example, a non-host
         * self sorts before a host. String compareTo is case-sensitive, so "Zed" sorts before
         * "ana".
         */
        private fun compareRosters(v1: RosterParticipant, v2: RosterParticipant): Int {
            // self first
            if (v1.isMyself && !v2.isMyself) {
                return -1
            }
            if (!v1.isMyself && v2.isMyself) {
                return 1
            }

            // then host
            if (v1.isHost && !v2.isHost) {
                return -1
            }
            if (!v1.isHost && v2.isHost) {
                return 1
            }

            // then presenter
            if (v1.isPresenter && !v2.isPresenter) {
                return -1
            }
            if (!v1.isPresenter && v2.isPresenter) {
                return 1
            }

            // last of all sort by name
            val name1 = UserNameUtil.getNameOrDefault(v1)
            val name2 = UserNameUtil.getNameOrDefault(v2)
            return name1.compareTo(name2)
        }
    }
}
