package notifications

import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.ui.base.BaseView
import app.binder.model.FeedItem
import app.binder.model.NotificationEntity

/**
 * Screen contract for the notification list; every list-changing call also refreshes the empty
 * state and the dismiss-all action.
 */
interface NotificationView : BaseView {
    fun showContentMissingDialog(userNotification: NotificationEntity)

    /**
     * add Notifications and update the list ui
     */
    fun addNotifications(userNotifications: List<NotificationEntity>)

    /**
     * clear all notifications in the list and update ui
     */
    fun clearNotifications(userNotifications: List<NotificationEntity>)

    /**
     * open the file
     *
     * @param feed file
     */
    fun showFile(feed: FeedItem?)

    /**
     * remove notifications from the list and update the ui
     *
     * @param userNotifications notifications should be remove
     */
    fun removeNotifications(userNotifications: List<NotificationEntity>)

    /**
     * Reports a failed open; a retry repeats the open for the same entity and notification, and
     * networkError picks the dialog wording.
     */
    fun confirmDeleteEntity(signature: EntityBase?, userNotification: NotificationEntity, networkError: Boolean)

    fun showNetworkErrorDialog(isNetworkError: Boolean)

    /**
     * Reports a failed dismissal; a retry repeats it for the same notification.
     */
    fun showRetryDeleteDialog(userNotification: NotificationEntity, networkError: Boolean)

    /**
     * show notifications
     *
     * @param userNotifications notifications source
     */
    fun updateNotifications(userNotifications: List<NotificationEntity>)
}
