/*
 * Drives a home floating action button that either runs the one action the user may take right
 * away, or opens a nearly opaque overlay listing every allowed action as a row. The constructor
 * binds the overlay and its six rows from the given view. setFabFeatures attaches the main button,
 * and it must run before any tap, because expanding and collapsing both change that button's icon.
 * Each row and the small button inside it share one action, after which the menu collapses. reInit
 * stores a snapshot of permission flags. isTabChanged and the anyTabEnabled members later read
 * that snapshot.
 */
package com.belrazo.mepsdk.internal.landing

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.color.MaterialColors
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.calendar.CallNowFragment
import com.belrazo.mepsdk.calendar.ScheduleMeetFragment
import com.belrazo.util.Log
import app.board.BinderFeatures
import app.board.SessionManager
import app.helper.LogReportHelper
import calendar.presenter.MeetStarter
import app.call.CallLauncher
import livechat.MEPClientDelegate
import java.util.Date

class HomeFabHelper(private val activity: Activity, view: View?) {
    private lateinit var mBgView: View
    private lateinit var mHomeFab: FloatingActionButton
    private lateinit var mScheduleMeetingFab: ConstraintLayout
    private lateinit var mStartMeetingFab: ConstraintLayout
    private lateinit var mInviteInternalFab: ConstraintLayout
    private lateinit var mInviteClientFab: ConstraintLayout
    private lateinit var mNewConversationFab: ConstraintLayout
    private lateinit var mNewFlowConversationFab: ConstraintLayout
    /**
     * Set to true only in the expand branch of performFabHome and to false only in collapseMenu,
     * so it tells the next home tap whether to close the menu.
     */
    private var fabMenuOpen = false
    /**
     * Stays null until setFabListener is called; every notification uses a safe call, so no
     * callback fires before then.
     */
    private var listener: FabListener? = null

    interface FabListener {
        fun onFabExpanded()
        fun onFabCollapsed()
    }

    @JvmField
    var lastInviteInternal = false
    @JvmField
    var lastInviteClient = false
    @JvmField
    var lastNewConversation = false
    @JvmField
    var lastStartMeet = false
    @JvmField
    var lastScheduleMeet = false
    @JvmField
    var lastMeetEnabled = false
    @JvmField
    var lastCalendarEnabled = false
    /**
     * Taken once at construction. Later reads through this field use that same instance, while
     * isTabChanged also fetches SessionManager's current aclManager for two of its checks.
     */
    private val aclManager: BinderFeatures = SessionManager.getInstance().aclManager

    /**
     * The overlay and row fields are assigned only when a view is passed; the expand and collapse
     * paths read them without checking.
     */
    init {
        if (null != view) {
            mBgView = view.findViewById(R.id.fab_menu_bg)
            val cl = MaterialColors.getColor(mBgView, R.attr.colorSurface)
            mBgView.setBackgroundColor(cl)
            // The surface color at 0.98 alpha hides the content behind the open menu, and tapping
            // this overlay collapses the menu.
            mBgView.alpha = 0.98f
            mBgView.setOnClickListener { v: View -> onBackgroundClick(this, v) }
            mScheduleMeetingFab = view.findViewById(R.id.layout_schedule_meeting)
            mScheduleMeetingFab.setOnClickListener { v: View -> scheduleMeetingLayoutClicked(this, v) }
            val schedule = view.findViewById<FloatingActionButton>(R.id.fab_schedule_meeting)
            schedule.setOnClickListener { v: View -> scheduleMeetingFabClicked(this, v) }

            mStartMeetingFab = view.findViewById(R.id.layout_start_meeting)
            mStartMeetingFab.setOnClickListener { v: View -> startMeetingLayoutClicked(this, v) }
            val start = view.findViewById<FloatingActionButton>(R.id.fab_start_meeting)
            start.setOnClickListener { v: View -> startMeetingFabClicked(this, v) }
            mInviteInternalFab = view.findViewById(R.id.layout_invite_internal)
            mInviteInternalFab.setOnClickListener { v: View -> inviteInternalLayoutClicked(this, v) }
            val inviteInternal = view.findViewById<FloatingActionButton>(R.id.fab_invite_internal)
            inviteInternal.setOnClickListener { v: View -> inviteInternalFabClicked(this, v) }
            mInviteClientFab = view.findViewById(R.id.layout_invite_client)
            mInviteClientFab.setOnClickListener { v: View -> inviteClientLayoutClicked(this, v) }
            val inviteClient = view.findViewById<FloatingActionButton>(R.id.fab_invite_client)
            inviteClient.setOnClickListener { v: View -> inviteClientFabClicked(this, v) }
            mNewConversationFab = view.findViewById(R.id.layout_new_conversation)
            mNewConversationFab.setOnClickListener { v: View -> newConversationLayoutClicked(this, v) }
            val newConversation = view.findViewById<FloatingActionButton>(R.id.fab_new_conversation)
            newConversation.setOnClickListener { v: View -> newConversationFabClicked(this, v) }

            mNewFlowConversationFab = view.findViewById(R.id.layout_new_flow_conversation)
            mNewFlowConversationFab.setOnClickListener { v: View -> newFlowLayoutClicked(this, v) }
            val newFlowConversation = view.findViewById<FloatingActionButton>(R.id.fab_new_flow_conversation)
            newFlowConversation.setOnClickListener { v: View -> newFlowFabClicked(this, v) }

        }

    }

    /**
     * Each option is wired twice, on the row layout and on its inner button, with identical
     * bodies, so a tap anywhere on the row runs the action and then hides the menu.
     */
    private fun startMeetingLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        homeFabHelper.clickMeetNow()
        homeFabHelper.collapseMenu()
    }

    private fun startMeetingFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        homeFabHelper.clickMeetNow()
        homeFabHelper.collapseMenu()
    }

    private fun inviteInternalLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.inviteInternal(homeFabHelper.activity, true)
        homeFabHelper.collapseMenu()
    }

    private fun inviteInternalFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.inviteInternal(homeFabHelper.activity, true)
        homeFabHelper.collapseMenu()
    }

    private fun inviteClientLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.inviteClient(homeFabHelper.activity, true)
        homeFabHelper.collapseMenu()
    }

    private fun inviteClientFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.inviteClient(homeFabHelper.activity, true)
        homeFabHelper.collapseMenu()
    }

    private fun newConversationLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.createNewConversation(homeFabHelper.activity, homeFabHelper.mNewConversationFab)
        homeFabHelper.collapseMenu()
    }

    /**
     * Reads all six availability flags fresh on every tap instead of using the reInit snapshot, so
     * the choice always matches current permissions.
     */
    private fun performFabHome(v: View, bottomRightFab: Boolean) {
        DimenUtil.hideKeyboard(activity)
        val canInviteInternal = MepClientInternal.canInviteInternal()
        val canInviteClient = MepClientInternal.canInviteClient()
        val isInMeet = MepClientInternal.isInMeet()
        val canStartFlowConversation = MepClientInternal.isMeetJoinedAndFeatureOn()

        // Starting a meeting is gated on canViewNotes and scheduling on canExport, the same two
        // checks that reInit and isTabChanged use for these options.
        val canStartMeet = aclManager.canViewNotes()
        val canScheduleMeet = aclManager.canExport()
        Log.d(TAG, "performFabHome: canStartFlowConversation={}", canStartFlowConversation)
        // A single available action runs directly; otherwise the menu is toggled
        when {
            // Each single-action branch needs exactly one flag true. For example, if only
            // canInviteClient is true, the client invite page opens directly. If both
            // canInviteClient and canStartMeet are true, no such branch matches and the menu is
            // toggled instead.
            canInviteInternal && !canInviteClient && !isInMeet && !canStartMeet && !canScheduleMeet && !canStartFlowConversation -> {
                //可以邀请内部成员，且不能邀请外部成员时，直接调用邀请内部成员页面
                MepClientInternal.inviteInternal(activity, true)
            }

            canInviteClient && !canInviteInternal && !isInMeet && !canStartMeet && !canScheduleMeet && !canStartFlowConversation -> {
                //可以邀请外部成员，且不能邀请内部成员时，直接调用邀请外部成员页面
                MepClientInternal.inviteClient(activity, true)
            }

            isInMeet && !canInviteClient && !canInviteInternal && !canStartMeet && !canScheduleMeet && !canStartFlowConversation -> {
                MepClientInternal.createNewConversation(activity, v)
            }

            canStartMeet && !canInviteInternal && !canInviteClient && !isInMeet && !canScheduleMeet && !canStartFlowConversation -> {
                clickMeetNow()
            }

            canScheduleMeet && !canInviteInternal && !canInviteClient && !isInMeet && !canStartMeet && !canStartFlowConversation -> {
                clickSchedule(0)
            }

            // Flow-conversation availability comes from isMeetJoinedAndFeatureOn.
            canStartFlowConversation && !canInviteInternal && !canInviteClient && !canStartMeet && !canScheduleMeet && !isInMeet -> {
                // Single-action branches leave fabMenuOpen unchanged and do not collapse, since
                // they are checked before the open-menu case.
                MepClientInternal.createFlowConversation(activity, v)
            }

            // Reached only when two or more flags are true, or none are; a second tap then closes
            // the open menu.
            fabMenuOpen -> {
                collapseMenu()
            }

            else -> {
                // With none of the six flags true, this branch still opens the overlay, but every
                // row is hidden.
                listener?.onFabExpanded()
                fabMenuOpen = true
                mHomeFab!!.setImageResource(R.drawable.ic_fab_home_close)
                mBgView.visibility = View.VISIBLE

                // Each row is shown or hidden from the same flag that was checked above, so the
                // open menu lists exactly the allowed actions.
                if (canStartFlowConversation) {
                    mNewFlowConversationFab!!.visibility = View.VISIBLE
                } else {
                    mNewFlowConversationFab!!.visibility = View.GONE
                }
                if (isInMeet) {
                    mNewConversationFab!!.visibility = View.VISIBLE
                } else {
                    mNewConversationFab!!.visibility = View.GONE
                }
                if (canInviteClient) {
                    mInviteClientFab!!.visibility = View.VISIBLE
                } else {
                    mInviteClientFab!!.visibility = View.GONE
                }
                if (canInviteInternal) {
                    mInviteInternalFab!!.visibility = View.VISIBLE
                } else {
                    mInviteInternalFab!!.visibility = View.GONE
                }
                if (canStartMeet) {
                    mStartMeetingFab!!.visibility = View.VISIBLE
                } else {
                    mStartMeetingFab!!.visibility = View.GONE
                }
                if (canScheduleMeet) {
                    mScheduleMeetingFab!!.visibility = View.VISIBLE
                } else {
                    mScheduleMeetingFab!!.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Hides the overlay and all six rows no matter what was shown, resets the icon, and clears
     * fabMenuOpen so the next home tap expands again.
     */
    private fun collapseMenu() {
        listener?.onFabCollapsed()
        fabMenuOpen = false
        mBgView!!.visibility = View.GONE
        mHomeFab!!.setImageResource(R.drawable.ic_fab_home_add)
        mScheduleMeetingFab!!.visibility = View.GONE
        mStartMeetingFab!!.visibility = View.GONE
        mInviteInternalFab!!.visibility = View.GONE
        mInviteClientFab!!.visibility = View.GONE
        mNewConversationFab!!.visibility = View.GONE
        mNewFlowConversationFab!!.visibility = View.GONE
    }

    private fun scheduleMeetingLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        homeFabHelper.clickSchedule(0)
        homeFabHelper.collapseMenu()
    }

    private fun newConversationFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.createNewConversation(homeFabHelper.activity, homeFabHelper.mNewConversationFab)
        homeFabHelper.collapseMenu()
    }

    private fun newFlowLayoutClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.createFlowConversation(homeFabHelper.activity, homeFabHelper.mNewFlowConversationFab)
        homeFabHelper.collapseMenu()
    }

    private fun newFlowFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        MepClientInternal.createFlowConversation(homeFabHelper.activity, homeFabHelper.mNewFlowConversationFab)
        homeFabHelper.collapseMenu()
    }

    private fun scheduleMeetingFabClicked(homeFabHelper: HomeFabHelper, v: View) {
        homeFabHelper.clickSchedule(0)
        homeFabHelper.collapseMenu()
    }

    /**
     * Captures seven flags, two more than performFabHome uses (call and calendar enabled).
     * isTabChanged compares live values against this snapshot until reInit runs again.
     */
    fun reInit() {
        Log.d(TAG, "reInit: ")
        lastInviteInternal = MepClientInternal.canInviteInternal()
        lastInviteClient = MepClientInternal.canInviteClient()
        lastNewConversation = MepClientInternal.isInMeet()
        lastStartMeet = aclManager.canViewNotes()
        lastScheduleMeet = aclManager.canExport()
        lastMeetEnabled = aclManager.isCallEnabled
        lastCalendarEnabled = aclManager.isCalendarEnabled
    }

    /**
     * True when at least one flag of the reInit snapshot is on, so the FAB has something to offer.
     */
    fun anyTabEnabled(): Boolean {
        return lastInviteInternal || lastInviteClient || lastNewConversation || lastStartMeet ||
            lastScheduleMeet || lastMeetEnabled || lastCalendarEnabled
    }

    /**
     * Stores the button so expand and collapse can swap its icon. bottomRightFab is passed through
     * to performFabHome on every tap.
     */
    fun setFabFeatures(fab: FloatingActionButton, bottomRightFab: Boolean) {
        Log.d(TAG, "setFabFeatures: bottomRightFab={}", bottomRightFab)
        mHomeFab = fab
        fab.setOnClickListener {
            onHomeFabClick(this, bottomRightFab, it)
        }
        fab.setOnLongClickListener {
            onHomeFabLongClick(this, it)
        }
    }

    /**
     * Tries the host's hooks in order: a non-null chatListener or settingsListener takes over and
     * nothing else runs. Only when neither is set does the SDK start a call itself. Casting the
     * delegate to MEPClientDelegate assumes the registered delegate is of that type.
     */
    fun clickMeetNow() {
        Log.d(TAG, "clickMeetNow: ")
        val chatListener = (MepClient.getClientDelegate() as MEPClientDelegate).chatListener
        if (chatListener != null) {
            Log.i(TAG, "clickMeetNow: send callback")
            chatListener.onUserLeft(null, null)
            return
        }
        val settingsListener = (MepClient.getClientDelegate() as MEPClientDelegate).settingsListener
        if (settingsListener != null) {
            Log.i(TAG, "clickMeetNow: didTapMeetNow")
            settingsListener.onUserJoined(null, null)
            return
        }
        // When canExportPdf is false, a call starts immediately with auto-record taken from
        // isAutoRecordReady. Otherwise CallNowFragment opens with is_show_call_topic set.
        if (!aclManager.canExportPdf()) {
            val mRequest = CallLauncher.CallRequest()
            mRequest.startNow = true
            mRequest.scheduled = false
            mRequest.autoRecord = aclManager.isAutoRecordReady
            mRequest.extras = null
            MeetStarter.start(activity, mRequest, null)
            return
        } else {
            val bundle = Bundle()
            bundle.putBoolean("is_show_call_topic", true)
            DimenUtil.startFragment(activity, MXStackActivity::class.java, CallNowFragment::class.java, bundle)
        }
    }

    /**
     * A non-null chatUpdateListener takes over, just as the hooks do in clickMeetNow. Otherwise
     * ScheduleMeetFragment opens for a result under its REQUEST_CODE.
     */
    fun clickSchedule(scheduledStartTime: Long) {
        Log.d(TAG, "clickSchedule: scheduledStartTime={}", scheduledStartTime)
        val mepChatListener = (MepClient.getClientDelegate() as MEPClientDelegate).chatUpdateListener
        if (mepChatListener != null) {
            Log.i(TAG, "clickSchedule: didTapScheduleMeet")
            mepChatListener.onAction(null, null)
            return
        }
        // Zero means now: clickSchedule(0) stores the current epoch milliseconds under
        // schedule_time, while any nonzero value is passed through unchanged.
        val time = if (scheduledStartTime == 0L) Date().time else scheduledStartTime
        val bundle = Bundle()
        bundle.putLong("schedule_time", time)
        DimenUtil.startFragmentForResult(activity, MXStackActivity::class.java, ScheduleMeetFragment::class.java.name, bundle, ScheduleMeetFragment.REQUEST_CODE)
    }

    /**
     * Returns true at the first flag whose live value differs from the reInit snapshot, checking
     * in the same order reInit writes them. It never updates the snapshot, so it keeps returning
     * true until reInit is called.
     */
    fun isTabChanged(): Boolean {
        val inviteInternal = MepClientInternal.canInviteInternal()
        Log.d(TAG, "isTabChanged: invite internal, old={}, new={}", inviteInternal, lastInviteInternal)
        if (lastInviteInternal != inviteInternal) {
            return true
        }
        val inviteClient = MepClientInternal.canInviteClient()
        Log.d(TAG, "isTabChanged: invite client, old={}, new={}", inviteClient, lastInviteClient)
        if (lastInviteClient != inviteClient) {
            return true
        }
        val newConversation = MepClientInternal.isInMeet()
        Log.d(TAG, "isTabChanged: new conversation, old={}, new={}", newConversation, lastNewConversation)
        if (lastNewConversation != newConversation) {
            return true
        }
        // These two checks fetch the current aclManager from SessionManager, whereas the others
        // use the instance captured at construction.
        val startMeet = SessionManager.getInstance().aclManager.canViewNotes()
        Log.d(TAG, "isTabChanged: start meet, old={}, new={}", startMeet, lastStartMeet)
        if (lastStartMeet != startMeet) {
            return true
        }
        val scheduleMeet = SessionManager.getInstance().aclManager.canExport()
        Log.d(TAG, "isTabChanged: schedule meet, old={}, new={}", scheduleMeet, lastScheduleMeet)
        if (lastScheduleMeet != scheduleMeet) {
            return true
        }
        val meetEnabled = aclManager.isCallEnabled
        Log.d(TAG, "isTabChanged: meet enabled, old={}, new={}", meetEnabled, lastMeetEnabled)
        if (lastMeetEnabled != meetEnabled) {
            return true
        }
        val calendarEnabled = aclManager.isCalendarEnabled
        Log.d(TAG, "isTabChanged: calendar enabled, old={}, new={}", calendarEnabled, lastCalendarEnabled)
        return if (lastCalendarEnabled != calendarEnabled) {
            true
        } else {
            false
        }
    }

    private fun onHomeFabClick(homeFabHelper: HomeFabHelper, bottomRightFab: Boolean, v: View) {
        homeFabHelper.performFabHome(v, bottomRightFab)
    }

    /**
     * Posting to the current thread's looper defers the log report until after this callback
     * returns. Returning true consumes the long press, so no ordinary click follows it.
     */
    private fun onHomeFabLongClick(homeFabHelper: HomeFabHelper, v: View): Boolean {
        Handler(Looper.myLooper()!!).post { homeFabHelper.postActivityOpen() }
        return true
    }

    private fun postActivityOpen() {
        LogReportHelper.sendLogReport(activity)
    }

    private fun onBackgroundClick(homeFabHelper: HomeFabHelper, v: View) {
        homeFabHelper.collapseMenu()
    }

    /**
     * Replaces any earlier listener; only one receives expand and collapse events.
     */
    fun setFabListener(fabListener: FabListener) {
        this.listener = fabListener
    }

    /**
     * Ors only five of the seven snapshot flags, leaving out lastMeetEnabled and
     * lastCalendarEnabled. For example, with only lastCalendarEnabled true, this property is false
     * while anyTabEnabled() is true.
     */
    val anyTabEnabled: Boolean
        get() = lastInviteInternal || lastInviteClient || lastNewConversation || lastStartMeet || lastScheduleMeet

    companion object {
        private const val TAG = "HomeFabHelper"
    }
}
