/*
 * Hosts one WaitingRoomFragment, built from this activity's intent extras, and lets that fragment
 * decide what the back button does. start puts the meeting data and the binder into those extras.
 */
package com.belrazo.mepsdk.waiting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BaseActivity2
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.meeting.JoinMeetingData
import lf.WaitingRoomFragment

class WaitingRoomActivity : BaseActivity2() {

    override fun onBackPressed() {
        // When the container holds the waiting room fragment, super.onBackPressed is not called,
        // so the activity stays open unless handleBackPressed closes it.
        when (val fragment = supportFragmentManager.findFragmentById(R.id.fragment_container)) {
            is WaitingRoomFragment -> fragment.handleBackPressed()
            else -> super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_waiting_room)
        val fm = supportFragmentManager
        // The tag lookup skips the add when the fragment manager has already restored the fragment
        // after recreation.
        if (fm.findFragmentByTag("WaitingRoomFragment") == null) {
            fm.beginTransaction()
                    .add(R.id.fragment_container, WaitingRoomFragment.newInstance(intent.extras), "WaitingRoomFragment")
                    .commit()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context, joinMeetingData: JoinMeetingData, userBinder: UserBinder) {
            // No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in is expected to be an
            // activity.
            val intent = Intent(context, WaitingRoomActivity::class.java)
            intent.putExtra("join_meeting_data", joinMeetingData)
            intent.putExtra("meet", userBinder)
            context.startActivity(intent)
        }
    }
}
