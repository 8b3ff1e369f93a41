/*
 * Handles the broadcasts fired by the heads-up call alert's Dismiss action and its delete intent.
 * Each path first cancels the fallback alert scheduled on FcmPushManager. A swipe-away, actionType
 * 10, then posts the quieter normal alert through FCMService.showMIANormalNotification. Dismiss,
 * or a meet already being handled in the preview screen, only removes the alert.
 */
package com.belrazo.mepwl.fcm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import app.meet.join.VideoPreviewFragment
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.util.Log

class HeadsUpBroadcastReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "HeadsUpBroadcastReceiver"
    }

    /**
     * Without an FcmPushManager listener the scheduled fallback is not cancelled. meetId is the session tag, so
     * getNotificationId(meetId) equals the id used when posting.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val meetId = intent.getStringExtra("meetId")
        if (TextUtils.isEmpty(meetId)) {
            return
        }
        val userId = intent.getStringExtra("userId")
        val listener =
            MepClientInternal.getMeetEventListener() as? FcmPushManager
        Log.d(TAG, "onReceive: meetId={}, userId={}", meetId, userId)
        val task: UserBinder? = VideoPreviewFragment.sharedUserBinder
        // This is checked first, so a call that is already being joined never has its alert
        // reposted.
        if (task != null && task.getMeetSessionKey() == meetId) {
            Log.d(TAG, "onReceive: ignore as meet is handling...")
            listener?.cancelNormalMia(FCMService.getNotificationId(meetId!!))
            FCMService.cancelMIANotification(context, meetId)
            return
        }
        // A missing actionType reads as 0, so anything but 10 is handled as Dismiss.
        if (intent.getIntExtra("actionType", 0) == 10) {
            listener?.cancelNormalMia(FCMService.getNotificationId(meetId!!))
            FCMService.showMIANormalNotification(context, intent)
        } else {
            listener?.cancelNormalMia(FCMService.getNotificationId(meetId!!))
            FCMService.cancelMIANotification(context, meetId)
        }
    }
}
