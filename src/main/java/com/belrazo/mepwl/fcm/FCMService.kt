/*
 * Turns Firebase push messages into Android notifications. onMessageReceived copies the message
 * data into an Intent's extras and drops anything MepClient does not accept as a MEP notification,
 * along with badge pushes. MIA pushes become a ringing full-screen call alert through
 * showHeadsUpMIA, and everything else becomes an ordinary notification through showNotification.
 * The call alert is posted under the session key as tag and getNotificationId of that key as id.
 * cancelMIANotification and showMIANormalNotification reuse that same pair, so
 * HeadsUpBroadcastReceiver can remove the alert or swap in a quieter copy.
 */
package com.belrazo.mepwl.fcm

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import androidx.core.app.NotificationCompat
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import app.meet.join.VideoPreviewFragment
import app.notify.NotificationController
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.belrazo.binder.ui.meet.LiveMeetManager
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.MepClientInternal
import com.belrazo.mepwl.R
import com.belrazo.mepwl.notification.MEPNotificationActivity
import com.belrazo.sdk.notification.NotificationHelper
import com.belrazo.util.Log
import startup.StartupAction
import core.AppContext

class FCMService : FirebaseMessagingService() {

    companion object {
        val TAG = FCMService::class.java.simpleName

        /**
         * Routes a tap to MEPNotificationActivity with every extra of extrasIntent copied in.
         * NEW_TASK is needed because the callers start it from a service or receiver context.
         * putExtras runs after auto_launch is set, so an auto_launch entry in the push data
         * replaces the false.
         */
        private fun buildLaunchIntent(ctx: Context, extrasIntent: Intent): Intent {
            return Intent(ctx, MEPNotificationActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                putExtra("auto_launch", false)
                putExtras(extrasIntent)
            }
        }

        /**
         * Both posting paths share this builder. The title is set only when non-empty, while the
         * text fills the content line, the ticker and the big-text style, so a long body can be
         * read when expanded. Auto-cancel removes the notification once its content intent is
         * tapped.
         */
        private fun createNotificationBuilder(
            ctx: Context,
            channelId: String,
            title: String?,
            text: String?
        ): NotificationCompat.Builder {
            val builder = NotificationCompat.Builder(ctx, channelId)
            if (!TextUtils.isEmpty(title)) {
                builder.setContentTitle(title)
            }
            builder.setSmallIcon(R.drawable.ic_notification)
                .setColor(ContextCompat.getColor(ctx, R.color.mxNotificationColor))
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setTicker(text)
                .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            builder.setAutoCancel(true)
            return builder
        }

        // Numeric session keys are used as is, others fall back to their hash code
        @JvmStatic
        fun getNotificationId(sessionKey: String) = try {
            // For example, "1024" gives id 1024. "abc", or a number past the Int range such as
            // "99999999999", throws and falls back to hashCode, so two keys may share an id while
            // their tags still tell them apart.
            Integer.parseInt(sessionKey)
        } catch (e: Exception) {
            sessionKey.hashCode()
        }

        /**
         * The tag is the session key itself; with getNotificationId it forms the tag/id pair that
         * every MIA post and cancel must agree on.
         */
        private fun getSessionTag(sessionKey: String) = sessionKey

        @JvmStatic
        fun cancelMIANotification(ctx: Context, sessionKey: String) {
            // An empty key returns before the notification manager is touched, since no MIA is
            // posted under an empty key.
            if (TextUtils.isEmpty(sessionKey)) {
                return
            }
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val tag = getSessionTag(sessionKey)
            val id = getNotificationId(sessionKey)
            Log.d(TAG, "remove MIA [{}]", tag)
            notificationManager.cancel(tag, id)
        }

        @JvmStatic
        fun showMIANormalNotification(ctx: Context, intent: Intent) {
            var text: String?
            var title: String? = intent.getStringExtra("title")
            text = MepClient.getNotificationMessageText(ctx, intent)
            if (TextUtils.isEmpty(title)) {
                title = ctx.resources.getString(R.string.app_name)
            }
            val sessionKey = intent.getStringExtra("session_key")
            if (TextUtils.isEmpty(sessionKey)) {
                return
            }
            // Posting is skipped when the ringing screen already shows this key or the meet with
            // this key is already live; showHeadsUpMIA applies the same checks.
            if (sessionKey == NotificationController.getInstance().selectedBinderId) {
                Log.d(TAG, "sendMIANotification canceled, RingActivity is already started!")
                return
            }
            if (sessionKey == LiveMeetManager.getInstance().sessionKey) {
                Log.d(TAG, "sendMIANotification canceled, meet is already in progress!")
                return
            }
            val tag = getSessionTag(sessionKey!!)
            val id = getNotificationId(sessionKey)

            // Cancelling the scheduled normal MIA first keeps it from posting a second copy.
            // Without an FcmPushManager listener there is nothing scheduled to cancel.
            val listener =
                MepClientInternal.getMeetEventListener() as? FcmPushManager
            listener?.cancelNormalMia(id)
            val channelID: String =
                AppContext.getInstance().notificationChannelID
            val builder: NotificationCompat.Builder =
                createNotificationBuilder(ctx, channelID, title, text)
            // FLAG_IMMUTABLE exists only from API 23, hence the version check. FLAG_UPDATE_CURRENT
            // refreshes the extras of an existing PendingIntent that has the same request code,
            // here the notification id.
            var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
            }
            builder.setContentIntent(
                PendingIntent.getActivity(
                    ctx,
                    id,
                    buildLaunchIntent(ctx, intent),
                    pendingIntentFlag
                )
            )
            builder.priority = Notification.PRIORITY_DEFAULT
            val notification = builder.build()
            val notificationManager =
                ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Removes the heads-up alert posted under the same tag and id before the normal alert
            // goes up in its place.
            notificationManager.cancel(tag, id)
            notificationManager.notify(tag, id, notification)
            Log.d(TAG, "sendMIANormalNotification, show normal MIA [{}]", tag)
        }
    }

    private fun showNotification(intent: Intent, title: String?, text: String?, tag: String?) {
        // Truncating the current time to Int gives each ordinary notification its own id and
        // request code, so new pushes stack rather than replace each other, even when they share a
        // tag.
        val id = System.currentTimeMillis().toInt()
        val channelID = AppContext.getInstance().notificationChannelID
        val builder = createNotificationBuilder(this, channelID, title, text)
        var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
        }
        builder.setContentIntent(
            PendingIntent.getActivity(
                this,
                id,
                buildLaunchIntent(this, intent),
                pendingIntentFlag
            )
        )
        builder.priority = Notification.PRIORITY_DEFAULT
        // Default sound and vibration are applied only on this path; the call alert sets its own.
        builder.setDefaults(Notification.DEFAULT_SOUND or Notification.DEFAULT_VIBRATE)
        val notification = builder.build()
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(tag, id, notification)
    }

    /**
     * Posts the ringing call alert, skipping the same duplicates as showMIANormalNotification. It
     * uses the high-priority channel, a full-screen intent, call category and maximum priority,
     * and adds Accept and Dismiss actions plus a delete intent. After posting, it asks
     * FcmPushManager to schedule the normal fallback under the same id.
     */
    private fun showHeadsUpMIA(intent: Intent, title: String?, text: String) {
        val sessionKey = intent.getStringExtra("session_key")
        if (TextUtils.isEmpty(sessionKey)) {
            return
        }
        if (sessionKey == NotificationController.getInstance().selectedBinderId) {
            Log.d(TAG, "sendMIANotification canceled, RingActivity is already started!")
            return
        }
        if (sessionKey == LiveMeetManager.getInstance().sessionKey) {
            Log.d(TAG, "sendMIANotification canceled, meet is already in progress!")
            return
        }
        val userId = intent.getStringExtra("user_id")
        val tag = getSessionTag(sessionKey!!)
        val id = getNotificationId(sessionKey)
        val channelID = AppContext.getInstance().highPriorityNotificationChannelID
        val builder = createNotificationBuilder(this, channelID, title, text)
        var pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntentFlag = pendingIntentFlag or PendingIntent.FLAG_IMMUTABLE
        }
        builder.setFullScreenIntent(
            PendingIntent.getActivity(this, id, buildLaunchIntent(this, intent), pendingIntentFlag),
            true
        )
        builder.priority = Notification.PRIORITY_MAX
        builder.setLights(Color.GREEN, 1000, 1000)
        builder.setCategory(Notification.CATEGORY_CALL)
        // The pattern alternates wait and vibrate durations in milliseconds, all one second here.
        builder.setVibrate(
            longArrayOf(
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000,
                1000
            )
        )
        builder.setSound(Uri.parse("android.resource://$packageName/2131886081"))
        // Accept and Dismiss actions
        val intent1 = Intent(this, HeadsUpBroadcastReceiver::class.java)
        intent1.putExtra("meetId", tag)
        intent1.putExtra("userId", userId)
        intent1.putExtra("notificationId", id)
        intent1.putExtra("notificationTag", tag)
        // actionType 0 marks Dismiss; HeadsUpBroadcastReceiver handles every value other than 10
        // as a plain dismissal that removes the alert.
        intent1.putExtra("actionType", 0)
        var pendingIntentFlag1 = PendingIntent.FLAG_UPDATE_CURRENT
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            pendingIntentFlag1 = pendingIntentFlag1 or PendingIntent.FLAG_IMMUTABLE
        }
        val intent2 = PendingIntent.getBroadcast(this, id, intent1, pendingIntentFlag1)
        val intent6 = MEPNotificationActivity.createIntent(this)
        intent6.putExtra("meetId", tag)
        intent6.putExtra("userId", userId)
        intent6.putExtra("notificationId", id)
        intent6.putExtra("notificationTag", tag)
        intent6.putExtra("actionType", 1)
        // Accept opens MEPNotificationActivity through a task stack so its parent activities sit
        // beneath it, and it carries actionType 1 and the accept action.
        intent6.action = "com.belrazo.action.ACCEPT_TO_JOIN_MEET"
        val stackBuilder = TaskStackBuilder.create(this)
        stackBuilder.addNextIntentWithParentStack(intent6)
        val intent7 = stackBuilder.getPendingIntent(id, pendingIntentFlag1)
        builder.addAction(R.drawable.ic_checkmark, getString(R.string.Accept), intent7)
        builder.addAction(R.drawable.ic_close, getString(R.string.Dismiss), intent2)
        val cancelIntent = Intent(this, HeadsUpBroadcastReceiver::class.java)
        // The delete intent copies every original push extra, so showMIANormalNotification can
        // read session_key and title back. extras cannot be null here, because a null session_key
        // would already have returned.
        val bundle = intent.extras!!
        cancelIntent.putExtras(bundle)
        cancelIntent.putExtra("meetId", tag)
        cancelIntent.putExtra("userId", userId)
        cancelIntent.putExtra("actionType", 10) // show normal notification
        val deleteIntent = PendingIntent.getBroadcast(
            this,
            "  $tag".hashCode(),
            cancelIntent, pendingIntentFlag1
        )
        builder.setDeleteIntent(deleteIntent)
        val notification = builder.build()
        // FLAG_INSISTENT is set on the built notification, not the builder, and makes the sound
        // repeat until the alert is acknowledged or cancelled.
        notification.flags = notification.flags or Notification.FLAG_INSISTENT
        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.notify(tag, id, notification)
        Log.d(TAG, "sendMIANotification, show heads-up MIA [{}]", tag)
        val listener =
            MepClientInternal.getMeetEventListener() as? FcmPushManager
        // The fallback is scheduled only after posting; cancelNormalMia with this same id, called
        // from showMIANormalNotification and the receiver, stops it.
        listener?.scheduleNormalMia(id, intent)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        // Despite its name, bundle is an Intent whose extras hold every data entry as a string,
        // the form that MepClient and the posting methods read.
        val bundle = Intent()
        val data = remoteMessage.getData()
        for (key in data.keys) {
            bundle.putExtra(key, data[key])
        }
        Log.d(TAG, "onMessageReceived: intent={}", bundle.extras)
        if (!MepClient.isMepNotification(bundle)) {
            Log.d(TAG, "it is not a MEP notification, ignore")
            return
        }
        if (MepClient.isBadgeNotification(bundle)) {
            Log.d(TAG, "it is a badge notification, ignore")
            return
        }
        if ("MIA" == bundle.getStringExtra("action_loc_key")) {
            // A push for the meet session already being handled in the preview screen is dropped,
            // so no second ring starts.
            val task = VideoPreviewFragment.sharedUserBinder
            if (task != null && task.getMeetSessionKey() != null &&
                task.getMeetSessionKey() == bundle.getStringExtra("session_key")
            ) {
                Log.d(TAG, "ignore as the meet is handling...")
                return
            }
            var title = bundle.getStringExtra("title")
            val text = MepClient.getNotificationMessageText(this, bundle)
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name)
            } else if (NotificationHelper.isPrivacyMessage(bundle)) {
                title = getString(R.string.Someone_is_calling_you)
            }
            showHeadsUpMIA(bundle, title, text)
        } else {
            var tag: String? = null
            var title: String?
            var text: String?
            if (remoteMessage.getNotification() != null) {
                // Only notification payloads with a tag are filtered against the open binder and
                // the live meet's recording folder.
                tag = remoteMessage.getNotification()?.getTag()
                if (!TextUtils.isEmpty(tag)) {
                    val foregroundBinderId: String? =
                        NotificationController.getInstance().foregroundBinderId
                    val meetBinderId = LiveMeetManager.getInstance().recordingFolderId
                    if (foregroundBinderId != null) {
                        // Dropped when startsWith returns true for the tag against the foreground
                        // binder id or the meet recording folder id.
                        if (tag!!.startsWith(foregroundBinderId, false)) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                    if (!TextUtils.isEmpty(meetBinderId)) {
                        if (tag!!.startsWith(meetBinderId, false)) {
                            Log.d(TAG, "binder opened, ignore")
                            return
                        }
                    }
                }
                title = remoteMessage.getNotification()?.getTitle()
                text = remoteMessage.getNotification()?.getBody()
            } else {
                // Data-only messages take the title from arg1 and the text from MepClient.
                title = bundle.getStringExtra("arg1")
                text = MepClient.getNotificationMessageText(this, bundle)
            }
            if (TextUtils.isEmpty(title)) {
                title = getString(R.string.app_name)
            }
            showNotification(bundle, title, text, tag)
        }
    }

    /**
     * The new token goes to the meet event listener, which is then told to reset(null). With no
     * listener registered, the token is not passed on.
     */
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        val listener: StartupAction? = MepClientInternal.getMeetEventListener()
        if (listener != null) {
            listener.updateToken(token)
        }
        val listener2: StartupAction? = MepClientInternal.getMeetEventListener()
        if (listener2 != null) {
            listener2.reset(null)
        }
    }
}
