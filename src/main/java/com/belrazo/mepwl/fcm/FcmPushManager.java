/*
 * Handles Firebase push registration and the delayed "normal" MIA notification for meetings.
 * register fetches an FCM token and sends it to the server, and it attaches a notification filter
 * and a meet listener to NotificationController; unregister reverses this and drops all pending
 * work. scheduleNormalMia stores an intent per notification id, may start a MeetStatusMonitor, and
 * posts a handler message that shows the notification 30 seconds later unless cancelNormalMia
 * removes it first. The listener uses cancelNormalMia to hold back that notification while a meet
 * is selected and shows it again when the meet is deselected. pendingIntents, pendingTasks and the
 * handler's messages all share the notification id as key.
 */
package com.belrazo.mepwl.fcm;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.google.firebase.messaging.FirebaseMessaging;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.binder.model.Group2;
import app.board.SessionManager;
import app.notify.NotificationController;

import startup.StartupAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.tasks.Task;

import core.AppContext;

public class FcmPushManager extends StartupAction {
    private static final String TAG = "FCM";
    /**
     * Holds the pending intent taken when a meet is selected, so that the intent can be shown on
     * deselect. It is cleared on deselect or on unread, but only when the session key matches.
     */
    private Intent ringIntent;

    private final NotificationController.NotificationFilter notificationFilter = new NotificationController.NotificationFilter() {
        @Override
        public boolean matches(@NonNull StatusBarNotification sbn, @NonNull String sessionKey, long timestamp) {
            NotificationTag tag = NotificationTag.parse(sbn.getTag());
            final Long tagTimestamp = tag.timestamp;
            return tag.sessionKey.equals(sessionKey) && tagTimestamp != null
                    && tagTimestamp < timestamp;
        }

        @Override
        public List<StatusBarNotification> filterNotifications(StatusBarNotification[] notifications) {
            if (notifications == null || notifications.length == 0) {
                return Collections.emptyList();
            }
            // Each tag is parsed once here, so the nested loop below does not parse it again for
            // every binder.
            SimpleArrayMap<StatusBarNotification, NotificationTag> tagMap = new androidx.collection.ArrayMap<>(notifications.length);
            for (StatusBarNotification notification : notifications) {
                tagMap.put(notification, NotificationTag.parse(notification.getTag()));
            }

            SessionManager sessionManager = SessionManager.getInstance();
            Group2 group = sessionManager.getSessionInfo().getGroup();
            List<UserBinder> teams = sessionManager.getSyncManager().getUserBinders();
            List<UserBinder> chats = group.isAcdEnabled() ? sessionManager.getOrgManager().retrieve() : Collections.emptyList();
            List<UserBinder> tickets = group.isServiceRequestEnabled() ? sessionManager.getBinderManager().retrieve() : Collections.emptyList();
            ArrayList<UserBinder> allB = new ArrayList<>(teams.size() + chats.size() + tickets.size());
            allB.addAll(teams);
            allB.addAll(chats);
            allB.addAll(tickets);

            ArrayList<StatusBarNotification> toCancel = new ArrayList<>(notifications.length);

            for (UserBinder binder : allB) {
                String boardId = binder.getBoardId();
                Integer unreadCount = null;
                Long feedTimestamp = null;
                for (StatusBarNotification notification : notifications) {
                    NotificationTag tag = tagMap.get(notification);
                    if (tag != null && boardId.equals(tag.sessionKey)) {
                        // The unread count and the feed timestamp are fetched lazily, at most once
                        // per binder, and only when some notification matches that binder.
                        if (unreadCount == null) {
                            unreadCount = binder.getUnreadFeedCount();
                        }
                        if (unreadCount == 0) {
                            toCancel.add(notification);
                        } else if (tag.timestamp != null) {
                            if (feedTimestamp == null) {
                                feedTimestamp = binder.getLastFeedTimestamp();
                            }
                            if (tag.timestamp < feedTimestamp) {
                                toCancel.add(notification);
                            }
                        }
                    }
                }
            }
            return toCancel;
        }
    };
    /**
     * Keyed by notification id, which is also the `what` of the handler message that will show the
     * same intent.
     */
    private final ArrayMap<Integer, Intent> pendingIntents = new ArrayMap<>();
    private final Handler handler = new DelayedMiaHandler();
    private final ArrayMap<Integer, MeetStatusMonitor> pendingTasks = new ArrayMap<>();

    private final NotificationController.Listener meetRingListener = new NotificationController.Listener() {
        @Override
        public void onBinderRead(@NonNull String sessionKey) {
            Log.d(TAG, "cancelMeet: sessionKey={}", sessionKey);
            // A read binder needs no MIA at all: the delayed notification is dropped and any shown
            // one is cancelled.
            cancelNormalMia(FCMService.getNotificationId(sessionKey));
            FCMService.cancelMIANotification(AppContext.getContext(), sessionKey);
        }

        @Override
        public void onBinderUnread(@NonNull String sessionKey) {
            Log.d(TAG, "onMeetRingHandled: mRingIntent={}, sessionKey={}", ringIntent, sessionKey);
            if (ringIntent == null) {
                return;
            }
            // Only an unread event for the held session discards ringIntent; events for other
            // sessions leave it for onBinderDeselected.
            if (!sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                return;
            }
            ringIntent = null;
        }

        @Override
        public void onBinderSelected(@NonNull String sessionKey) {
            FCMService.cancelMIANotification(AppContext.getContext(), sessionKey);
            Log.d(TAG, "onMeetRingStarted: Meet[{}] ringing, remove MIA notification.", sessionKey);
            int notifyId = FCMService.getNotificationId(sessionKey);
            // ringIntent becomes null when nothing was pending for this id, because
            // cancelNormalMia then returns null.
            ringIntent = cancelNormalMia(notifyId);
        }

        @Override
        public void onBinderDeselected(@NonNull String sessionKey) {
            Log.d(TAG, "onMeetRingEnded: mRingIntent={}, sessionKey={}", ringIntent, sessionKey);
            if (ringIntent == null) {
                return;
            }
            if (!sessionKey.equals(ringIntent.getStringExtra("session_key"))) {
                return;
            }
            // On deselect the held intent is shown immediately instead of waiting through another
            // delay.
            FCMService.showMIANormalNotification(AppContext.getContext(), ringIntent);
            ringIntent = null;
        }
    };

    private void onInstanceIdComplete(String accountId, Task<String> task) {
        // On failure, only a log line is written; the stored token and the server registration are
        // left unchanged.
        if (!task.isSuccessful()) {
            Log.i(TAG, "getInstanceId failed", task.getException());
            return;
        }
        String newToken = task.getResult();
        setToken(newToken);
        updateDeviceToken(accountId, newToken);
    }

    private void updateDeviceToken(String accountId, String newToken) {
        Log.d(TAG, "updateDeviceToken: accountId={}", accountId);
        String domain = AppContext.getInstance().getDomain();
        // A non-empty account id registers the token for that account; an empty or null one uses
        // joinWithLinkInfo with the token instead.
        if (!TextUtils.isEmpty(accountId)) {
            MepClientInternal.registerDeviceNotification(accountId, newToken, domain, "belrazo.intent.action.FCM_NOTIFICATION");
        } else {
            MepClient.joinWithLinkInfo(newToken, domain, "belrazo.intent.action.FCM_NOTIFICATION");
        }
    }

    @Override
    public void register(String accountId) {
        Log.d(TAG, "register: accountId={}", accountId);
        String domain = AppContext.getInstance().getDomain();
        // With notifications disabled, no token is fetched and an empty token is sent through
        // updateDeviceToken.
        if (UiUtils.isNotificationEnabled(AppContext.getContext(), domain)) {
            Log.d(TAG, "register: notification on");
            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
            FirebaseMessaging.getInstance();
            FirebaseMessaging.getInstance()
                    .getToken().addOnCompleteListener(task -> onInstanceIdComplete(accountId, task));
            NotificationController.getInstance().register(notificationFilter);
            NotificationController.getInstance().setListener(meetRingListener);
        } else {
            Log.w(TAG, "register: notification off!");
            updateDeviceToken(accountId,"");
        }
    }

    @Override
    public void unregister() {
        Log.d(TAG, "unregister: ");
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        // The token is deleted only if one was stored, and the deletion runs in a TokenDeleteTask
        // off the main thread.
        if (!TextUtils.isEmpty(token)) {
            new TokenDeleteTask().execute();
            token = null;
        }
        NotificationController.getInstance().setListener(null);
        NotificationController.getInstance().unregister();
        // Removing every queued message and cancelling every monitor means no delayed MIA can
        // appear after unregistering.
        handler.removeCallbacksAndMessages(null);
        for (int i = 0; i < pendingTasks.size(); i++) {
            pendingTasks.valueAt(i).cancel(true);
        }
        pendingTasks.clear();
        pendingIntents.clear();
    }

    /**
     * Stops every piece of pending work for one id: the delayed message, the monitor and the
     * stored intent. It returns that intent, or null if none was scheduled.
     */
    public Intent cancelNormalMia(int notifyId) {
        Log.d(TAG, "cancel Normal MIA [{}]", notifyId);
        handler.removeMessages(notifyId);
        MeetStatusMonitor meetStatusMonitor = pendingTasks.remove(notifyId);
        if (meetStatusMonitor != null) {
            meetStatusMonitor.cancel(true);
        }
        return pendingIntents.remove(notifyId);
    }

    /**
     * The monitor starts only when both "user_id" and "session_key" are non-empty; otherwise just
     * the 30-second timer runs. A repeat call for the same id cancels the earlier monitor and
     * message, so only the newest intent is shown. For example, calls at t=0 and t=10 show the
     * second intent at t=40.
     */
    public void scheduleNormalMia(int notifyId, @NonNull Intent intent) {
        String userId = intent.getStringExtra("user_id");
        String meetId = intent.getStringExtra("session_key");
        Log.d(TAG, "scheduleNormalMIA: userId={}, sessionKey={}", userId, meetId);
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(meetId)) {
            MeetStatusMonitor meetStatusMonitor = new MeetStatusMonitor(AppContext.getContext(), userId, meetId);
            meetStatusMonitor.execute(intent);
            MeetStatusMonitor previous = pendingTasks.put(notifyId, meetStatusMonitor);
            if (previous != null) {
                previous.cancel(true);
            }
        }
        handler.removeMessages(notifyId);
        Message message = handler.obtainMessage(notifyId, intent);
        handler.sendMessageDelayed(message, TimeUnit.SECONDS.toMillis(30));
        pendingIntents.put(notifyId, intent);
        Log.d(TAG, "schedule Normal MIA [{}]", notifyId);
    }

    /**
     * Any exception from deleteToken is printed and swallowed, so unregister is never affected by
     * a deletion failure.
     */
    private static class TokenDeleteTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                FirebaseMessaging.getInstance().deleteToken();
                Log.d(TAG, "token deleted!");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    private final class DelayedMiaHandler extends Handler {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Only messages carrying an Intent are handled; anything else is ignored.
            if (!(msg.obj instanceof Intent)) {
                return;
            }
            // If another message with the same id is still queued, this one is skipped and the
            // queued message decides later.
            if (hasMessages(msg.what)) {
                Log.d(TAG, "has more what = {}", msg.what);
            } else {
                // Clearing state first also cancels this id's monitor, and a cancelled AsyncTask
                // gets onCancelled instead of onPostExecute, so the monitor cannot act on the
                // notification a second time.
                cancelNormalMia(msg.what);
                FCMService.showMIANormalNotification(AppContext.getContext(), (Intent) msg.obj);
            }
        }
    }

    /**
     * Notification tag of the form {@code <sessionKey>_<timestamp>}.
     */
    private static final class NotificationTag {
        @NonNull
        final String sessionKey;
        @Nullable
        final Long timestamp;

        private NotificationTag(@NonNull String sessionKey, @Nullable Long timestamp) {
            this.sessionKey = sessionKey;
            this.timestamp = timestamp;
        }

        /**
         * True only when every character is a digit, and false for an empty string. A digit string
         * too long for a long still passes, which is why parse catches the conversion error.
         */
        private static boolean isNumeric(@NonNull String str) {
            if (TextUtils.isEmpty(str)) {
                return false;
            }
            final int sz = str.length();
            for (int i = 0; i < sz; i++) {
                if (!Character.isDigit(str.charAt(i))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Null or empty gives key "" with no timestamp. Splitting on "_" must give exactly two
         * parts with a numeric second part to yield a timestamp; otherwise the key is the first
         * part and the timestamp is null. Examples: "abc_123" gives ("abc", 123); "a_b_1" and
         * "abc_12x" give key "a" or "abc" with no timestamp; "abc_" splits to ["abc"] and gives no
         * timestamp.
         */
        static NotificationTag parse(@Nullable String tag) {
            if (TextUtils.isEmpty(tag)) {
                return new NotificationTag("", null);
            }
            String[] split = tag.split("_");
            if (split.length != 2 || !isNumeric(split[1])) {
                return new NotificationTag(split[0], null);
            }
            try {
                // An all-digit string that overflows a long makes Long.valueOf throw; it falls
                // into the catch and yields no timestamp.
                return new NotificationTag(split[0], Long.valueOf(split[1]));
            } catch (Exception e) {
                Log.d(TAG, "unexpected tag " + tag, e);
                return new NotificationTag(split[0], null);
            }
        }
    }
}
