/*
 * Keeps the app's status bar notifications in step with binder state and tracks which binder is
 * open or selected, as one shared instance from getInstance. register gets the system
 * NotificationManager, stores the NotificationFilter and attaches binderListener and
 * foregroundListener; unregister detaches them and clears the manager and filter, after which
 * every cancel method returns early. Binder updates and deletions flow through binderListener into
 * cancelNotificationsBefore, which lets the filter decide which active notifications belong to a
 * binder and time. Selection and read-state changes are passed to an optional Listener set with
 * setListener.
 */
package app.notify;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.util.Log;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import app.board.SessionManager;
import app.board.SnapshotListener;
import core.AppContext;

/**
 * 状态栏通知控制类
 */
public final class NotificationController {
    private final static String TAG = "b";
    /**
     * Created eagerly when the class loads, so getInstance never returns null and all callers
     * share one state.
     */
    private static final NotificationController INSTANCE = new NotificationController();
    private Listener callback;
    /**
     * Kept in step by foregroundListener and seeded in register; getForegroundBinderId reports the
     * opened binder only while this is true.
     */
    private boolean inForeground;
    /**
     * Set by setOpenedBinderId and read only through getForegroundBinderId; it is not cleared when
     * the app goes to the background.
     */
    private String openedBinderId;
    private NotificationManager notificationManager;
    /**
     * Compared with Objects.equals in setSelectedBinderId, so null and repeated ids cause no
     * callbacks.
     */
    private String selectedBinderId;
    /**
     * Decides which active notifications match a binder; when null, every cancel path that needs
     * it returns without cancelling anything.
     */
    private NotificationFilter listener;

    /**
     * 私有构造函数
     */
    private NotificationController() {}

    /**
     * Attached to the sync manager, and to the org and binder managers when the group flags allow
     * it; only updates and deletions act, while creation and snapshot events are ignored.
     */
    private final SnapshotListener<UserBinder> binderListener = new SnapshotListener<UserBinder>() {
        @Override
        public void onCreated2(Collection<UserBinder> list) {
        }

        @Override
        public void onUpdated2(Collection<UserBinder> list) {
            for (UserBinder binder : list) {
                // A binder with no unread feeds loses all its notifications; otherwise only those
                // the filter matches against the last feed time are removed, so newer ones stay.
                if (binder.getUnreadFeedCount() == 0) {
                    cancelForBinder(binder.getBoardId());
                } else {
                    cancelNotificationsBefore(binder.getBoardId(), binder.getLastFeedTimestamp());
                }
            }
        }

        @Override
        public void onDeleted2(Collection<UserBinder> list) {
            // A deleted binder has nothing left to show, so every notification the filter ties to
            // it is cancelled.
            for (UserBinder binder : list) {
                cancelForBinder(binder.getBoardId());
            }
        }

        @Override
        public void onSnapshot(Collection<UserBinder> userBinders) {
        }
    };

    /**
     * Only flips inForeground; both callbacks come from Foreground after register adds this
     * listener.
     */
    private final Foreground.ForegroundListener foregroundListener = new Foreground.ForegroundListener() {
        @Override
        public void onBecameForeground() {
            Log.d(TAG, "onBecameForeground: ");
            NotificationController.this.inForeground = true;
        }

        @Override
        public void onBecameBackground() {
            Log.d(TAG, "onBecameBackground: ");
            NotificationController.this.inForeground = false;
        }
    };

    /**
     * 取消被过滤出的通知
     */
    private void cancelFilteredNotifications() {
        if (notificationManager == null) {
            return;
        }
        // getActiveNotifications exists only from API 23, so older devices skip the startup
        // filtering here and rely on cancelAllLegacy instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
        if (notifications != null && notifications.length != 0) {
            if (listener == null) {
                return;
            }
            // The filter picks which active notifications to drop; the returned list is iterated
            // directly and is expected to be non-null.
            List<StatusBarNotification> notList = listener.filterNotifications(notifications);

            for (StatusBarNotification notification : notList) {
                Log.d(TAG, "filter out notification[tag={}, id={}]", notification.getTag(),
                        notification.getId());
                notificationManager.cancel(notification.getTag(), notification.getId());
            }
        }
    }

    /**
     * 取消之前通知
     */
    public void cancelNotificationsBefore(String binderId, long time) {
        // An empty or null id returns early, so the filter's matches is always called with a
        // non-empty binder id.
        if (TextUtils.isEmpty(binderId)) {
            return;
        }

        if (notificationManager == null) {
            return;
        }

        // Below API 23 the method does nothing, because active notifications cannot be listed
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
            if (notifications == null) {
                return;
            }

            if (listener == null) {
                return;
            }

            // Each active notification is tested on its own; the filter uses binderId and time to
            // decide, and matching ones are cancelled by their tag and id.
            for (StatusBarNotification notification : notifications) {
                if (listener.matches(notification, binderId, time)) {
                    notificationManager.cancel(notification.getTag(), notification.getId());
                    Log.d(TAG, "remove notification[tag={}, id={}], time={}", notification.getTag(),
                            notification.getId(), time);
                }
            }
        }
    }

    /**
     * 在 API 23 以下取消全部通知
     */
    public void cancelAllLegacy() {
        if (notificationManager == null) {
            return;
        }
        // The counterpart of the per-binder paths: on API 23 and up this does nothing, since
        // targeted cancellation is available there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            notificationManager.cancelAll();
        }
    }

    /**
     * 绑定对象已读
     */
    public void markBinderRead(@NonNull String binderId) {
        if (callback != null) {
            callback.onBinderRead(binderId);
        }
    }

    /**
     * 取消注册
     */
    public void unregister() {
        callback = null;
        Foreground.getInstance().removeListener(foregroundListener);
        SessionManager sessionManager = SessionManager.getInstance();
        sessionManager.getSyncManager().removeSnapshotListener(binderListener);
        // Which managers lose the listener is chosen from the group flags read now, using the same
        // checks register used when adding it.
        if (sessionManager.getSessionInfo().getGroup().isAcdEnabled()) {
            sessionManager.getOrgManager().removeListener(binderListener);
        }

        if (sessionManager.getSessionInfo().getGroup().isServiceRequestEnabled()) {
            sessionManager.getBinderManager().removeListener(binderListener);
        }
        // Clearing the manager and filter makes later cancel calls return early until register
        // runs again.
        notificationManager = null;
        listener = null;
    }

    /**
     * 获取前景绑定id
     */
    public String getForegroundBinderId() {
        // Yields null in the background even if a binder is still recorded as opened, so callers
        // treat nothing as on screen.
        return this.inForeground ? this.openedBinderId : null;
    }

    /**
     * 标记绑定未读
     */
    public void markBinderUnread(@NonNull String binderId) {
        if (callback != null) {
            callback.onBinderUnread(binderId);
        }
    }

    /**
     * 注册
     */
    public void register(NotificationFilter filter) {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        // If the context or the service is missing, register stops before storing the filter or
        // adding any listener, leaving the controller inactive.
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        listener = filter;
        SessionManager sessionManager = SessionManager.getInstance();
        // The org and binder managers are added only when the group enables the matching feature,
        // so which sources reach binderListener depends on the session's group.
        sessionManager.getSyncManager().addSnapshotListener(binderListener);
        if (sessionManager.getSessionInfo().getGroup().isAcdEnabled()) {
            sessionManager.getOrgManager().addListener(binderListener);
        }

        if (sessionManager.getSessionInfo().getGroup().isServiceRequestEnabled()) {
            sessionManager.getBinderManager().addListener(binderListener);
        }

        // The current state is read before the listener is added, so inForeground is right even if
        // no foreground change follows.
        inForeground = Foreground.getInstance().isInForeground();
        Foreground.getInstance().addListener(foregroundListener);
        // Runs last, once the manager and filter are set, to drop notifications the filter rejects
        // that were already showing.
        cancelFilteredNotifications();
    }

    /**
     * 设置开启绑定ID
     */
    public void setOpenedBinderId(String binderId) {
        this.openedBinderId = binderId;
        Log.d(TAG, "opened binder id, " + this.openedBinderId);
    }

    /**
     * 设置选中绑定ID
     */
    public void setSelectedBinderId(@Nullable String binderId) {
        // Equal ids, including two nulls, return at once, so listeners never see a deselect and
        // select of the same binder.
        if (Objects.equals(this.selectedBinderId, binderId)) {
            return;
        }

        String oldBinderId = this.selectedBinderId;
        this.selectedBinderId = binderId;
        if (this.callback != null) {
            // The old binder is reported as deselected before the new one is selected; for
            // example, going from "a" to "b" calls onBinderDeselected("a") and then
            // onBinderSelected("b"), while going from null to "a" only selects.
            if (!TextUtils.isEmpty(oldBinderId)) {
                callback.onBinderDeselected(oldBinderId);
            }

            if (!TextUtils.isEmpty(this.selectedBinderId)) {
                callback.onBinderSelected(this.selectedBinderId);
            }
        }
    }

    /**
     * 获取实例
     */
    public static NotificationController getInstance() {
        return INSTANCE;
    }

    public void cancelForBinder(String binderId) {
        // Passes the largest long as the cut-off time, so no real notification time lies after it
        // and the filter is asked about every notification for the binder.
        cancelNotificationsBefore(binderId, Long.MAX_VALUE);
    }

    /**
     * 获取选择的绑定ID
     */
    @Nullable
    public String getSelectedBinderId() {
        return selectedBinderId;
    }

    /**
     * 设置回调
     */
    public void setListener(@Nullable Listener callback) {
        this.callback = callback;
    }

    public interface Listener {
        void onBinderSelected(@NonNull String binderId);

        void onBinderDeselected(@NonNull String binderId);

        void onBinderUnread(@NonNull String binderId);

        void onBinderRead(@NonNull String binderId);
    }

    /**
     * Supplied to register; filterNotifications chooses what to cancel at startup, and matches
     * decides per notification whether it belongs to a binder at or before a timestamp.
     */
    public interface NotificationFilter {
        List<StatusBarNotification> filterNotifications(StatusBarNotification[] activeNotifications);

        boolean matches(@NonNull StatusBarNotification notification, @NonNull String binderId, long timestamp);
    }
}
