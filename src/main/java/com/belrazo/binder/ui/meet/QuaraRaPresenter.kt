/*
 * Presents the meeting session's visible members as tabs and reacts to event-bus messages for a
 * tab screen. Tab close and tab selection go straight to the session: a close adds the member
 * back, and a selection removes it and finishes the view. The view reference is nullable and is
 * set only between attachView and detachView, so callbacks and events that arrive outside that
 * window do nothing. setData registers this object on the default EventBus and cleanup unregisters
 * it, so the two calls must be made as a pair.
 */
package com.belrazo.binder.ui.meet

import com.belrazo.meetsdk.Callback
import com.belrazo.meetsdk.MeetError
import com.belrazo.meetsdk.MeetingSession
import com.belrazo.mxcb.Tab as QuaraRaTab
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.binder.model.RosterParticipant

internal class QuaraRaPresenter(private val provider: MeetingSession) :
    QuaraRaTabPresenter {

    private var view: QuaraRaTabView? = null

    /**
     * Builds a new list on every read, keeping member order and dropping hidden members; for
     * example, three members with one hidden give two tabs.
     */
    override val tabs: List<QuaraRaTab>
        get() {
            val list = mutableListOf<QuaraRaTab>()
            provider.members.forEach {
                if (!it.isHidden) {
                    list.add(it)
                }
            }
            return list
        }

    override fun showNoTabs() {
        view?.showProgress()
        // Progress is shown before the quit request, and both callbacks hide it again, so the
        // spinner clears whether the request succeeds or fails; a failure is only logged.
        LiveMeetManager.getInst().quitQuaraRa(object : Callback<Void> {
            override fun onCompleted(data: Void?) {
                view?.hideProgress()
            }

            override fun onFailed(error: MeetError) {
                Log.d(
                    TAG,
                    "stop co-browse failed, code={}, msg={}",
                    error.code,
                    error.message
                )
                view?.hideProgress()
            }
        })
    }

    override fun onTabSelected(tab: QuaraRaTab) {
        provider.removeMember(tab)
        view?.finishView()
    }

    override fun setData(param: Void?) {
        // The parameter is ignored; this call starts event delivery to the handlers below, and
        // cleanup must undo it.
        EventBus.getDefault().register(this)
    }

    override fun attachView(view: QuaraRaTabView) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    override fun onTabClosed(tab: QuaraRaTab) {
        provider.addMember(tab)
    }

    override fun cleanup() {
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(event: TypedValue2) {
        // Type 1 carries a RosterParticipant, and the cast throws if the payload is anything else;
        // the screen closes only when that participant is not the local user. Other types are
        // ignored.
        when (event.type) {
            1 -> {
                val agent = event.payload as RosterParticipant
                Log.d(TAG, "controller updated: {}", agent.isMyself)
                if (!agent.isMyself) {
                    view?.finishView()
                }
            }
            2 -> {
                Log.d(TAG, "tabs updated")
                view?.refreshTabs()
            }
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: StickyEventManager.QuadEvent) {
        when (event.type) {
            // Only type 529 is handled, and it closes the view; every other type is ignored.
            529 -> {
                Log.d(TAG, "QuaraRa stopped")
                view?.finishView()
            }
        }
    }

    companion object {
        private val TAG: String = QuaraRaPresenter::class.java.simpleName
    }

}
