/*
 * Presents the user's notification list and opens the item a notification points to. setData must
 * run first, since it fills the lateinit manager and team fields that the other methods use.
 * attachView loads the teams, then registers the presenter as the notification listener. From then
 * on, snapshot, create, update and delete events are filtered through isDisplayable and handed to
 * the view. Opening an item runs in stages: fetch the binder, load the entity with a single
 * BinderLoader, open the chat, then queue an ExclusiveTask that acts once a chat activity is in
 * front. cleanup unregisters the listener, cleans up the team source and cancels any load still
 * running.
 */
package notifications

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.board.UserNotificationManager
import app.board.SessionManager
import app.board.SnapshotListener
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.TeamDirectory
import app.callback.TeamProvider
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.sdk.chat.impl.ChatControllerImpl
import com.belrazo.sdk.chat.impl.ChatImpl
import com.belrazo.sdk.common.ApiCallback
import com.belrazo.sdk.common.impl.ActionListenerManager
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import app.binder.model.FeedItem
import app.binder.model.NotificationEntity
import app.binder.model.TeamGroup
import app.binder.model.UserRelation
import app.search.BinderLoader
import app.util.ExclusiveTask
import app.util.TaskQueue

class NotificationsPresenter : NotificationsView, SnapshotListener<NotificationEntity>, TeamProvider.TeamListener {
    /**
     * Cached teams that getTeam searches. They are replaced when the subscription completes and
     * changed by the add and delete callbacks.
     */
    val teams: MutableList<TeamGroup?> = ArrayList<TeamGroup?>()
    var view: NotificationView? = null
        private set
    /**
     * The single entity load in flight, if any. It is cancelled before a new one starts, and
     * cleared on completion, on error and in cleanup.
     */
    private var pendingTask: BinderLoader? = null
    lateinit var userNotificationManager: UserNotificationManager
    private lateinit var userTeamsInteractor: TeamProvider

    /**
     * Calls cleanup5 on the loader and drops the reference. The field is null afterwards, so a
     * second call does nothing.
     */
    private fun cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask!!.cleanup5()
            pendingTask = null
        }
    }

    /**
     * The argument is ignored. Setting this presenter as the directory's listener is what routes
     * the onTeams* callbacks here.
     */
    override fun setData(v: Void?) {
        userNotificationManager = SessionManager.getInstance().userNotificationManager
        userTeamsInteractor = TeamDirectory().also {
            it.setListener(this)
        }
    }

    fun openTodo(todo: TaskEntity, chatSeq: Long) {
        MepClient.openChat(todo.objectId, chatSeq, object : ApiCallback<Void?> {
            override fun onCompleted(result: Void?) {
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    // The queued task runs only when the current activity is a chat activity. run
                    // checks the type again before acting.
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            val mainHandler = Handler(Looper.getMainLooper())
                            mainHandler.postDelayed(Runnable {
                                openTodoInChat(
                                    todo
                                )
                            }, 500)
                        }
                    }

                    private fun openTodoInChat(todo: TaskEntity) {
                        val chatControllerImpl = chatController(todo.objectId)

                        if (chatControllerImpl == null) {
                            Log.w(TAG, "openTodo: invalid chat controller!")
                        }
                        chatControllerImpl?.openTodo(todo.sequence.toString())
                    }
                })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
            }
        })
    }

    /**
     * Follows the same sequence as openTodo, but opens the signature by its id and logs nothing
     * when no controller is found.
     */
    fun openSignature(signature: SignatureFile, chatSeq: Long) {
        MepClient.openChat(signature.objectId, chatSeq, object : ApiCallback<Void?> {
            override fun onCompleted(result: Void?) {
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            val mainHandler = Handler(Looper.getMainLooper())
                            mainHandler.postDelayed(Runnable {
                                openSignatureInChat(
                                    signature
                                )
                            }, 500)
                        }
                    }

                    private fun openSignatureInChat(sg: SignatureFile) {
                        chatController(sg.objectId)?.openSignature(sg.id)
                    }
                })
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
            }
        })
    }

    /**
     * The open chat's controller: the one registered for the board, else one of its own for that
     * chat (not registered), which asks the chat screen to show the item all the same.
     */
    private fun chatController(boardId: String): ChatControllerImpl? {
        // Returns null when no controller is registered under the board id and the sync manager
        // finds no conversation for it.
        return ActionListenerManager.getInstance().getObject(boardId, "ChatController") as? ChatControllerImpl
            ?: SessionManager.getInstance().syncManager.findConversation(boardId)?.let { ChatControllerImpl(ChatImpl(it), false) }
    }

    /**
     * Events that arrive with no view attached are dropped. Only displayable notifications are
     * added.
     */
    override fun onCreated2(objects: Collection<NotificationEntity>) {
        if (null != view) {
            val displayableNotifications = objects.filter { object1: NotificationEntity -> isDisplayable(object1) }
            view!!.addNotifications(displayableNotifications)
        }
    }

    override fun onUpdated2(objects: Collection<NotificationEntity>) {
        if (null != view) {
            val displayableNotifications = objects.filter { object1: NotificationEntity -> isDisplayable(object1) }
            // Updated notifications that are still displayable replace their earlier entries.
            view!!.removeNotifications(displayableNotifications)
            view!!.addNotifications(displayableNotifications)
        }
    }

    override fun onDeleted2(objects: Collection<NotificationEntity>) {
        if (null != view) {
            // Every deleted object is passed to the view, displayable or not.
            view!!.removeNotifications(objects.toList())
        }
    }

    /**
     * The progress shown here stays until onSnapshot hides it. The notification listener is added
     * only after the team subscription answers, so getTeam can resolve teams when notifications
     * arrive.
     */
    override fun attachView(v: NotificationView?) {
        view = v
        view?.showProgress()

        userTeamsInteractor.subscribeTeams(object : Callback<Collection<TeamGroup?>?> {
            override fun onCompleted(items: Collection<TeamGroup?>?) {
                // The list is cleared first, so a repeated attach does not duplicate teams. A null
                // result leaves the list empty.
                teams.clear()
                if (items != null) {
                    teams.addAll(items)
                }
                userNotificationManager.addListener(this@NotificationsPresenter)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                // On failure the listener is still added, so notifications show with an empty team
                // list.
                userNotificationManager.addListener(this@NotificationsPresenter)
            }
        })
    }

    /**
     * Only the view is dropped. Listeners stay registered until cleanup, and every callback checks
     * the view for null.
     */
    override fun detachView() {
        view = null
    }

    override fun dismissNotification(userNotification: NotificationEntity) {
        userNotificationManager.dismissNotification(userNotification, object : Callback<Void?> {
            override fun onCompleted(result: Void?) {
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                // The dialog's flag is whether the error code equals 3000.
                view?.showRetryDeleteDialog(userNotification, errorCode == 3000)
            }
        })
    }

    /**
     * Stops notification events first, then releases the team source and any pending entity load.
     */
    override fun cleanup() {
        userNotificationManager.removeListener(this)
        userTeamsInteractor.cleanup()
        cancelPendingTask()
    }

    /**
     * Teams are appended without a duplicate check, and getTeam returns the first match.
     */
    override fun onTeamsAdded(items: MutableCollection<TeamGroup>?) {
        if (items != null) {
            teams.addAll(items)
        }
    }

    /**
     * Updates are not applied, so the cached list keeps the earlier team objects.
     */
    override fun onTeamsUpdated(items: MutableCollection<TeamGroup?>?) {

    }

    override fun onTeamsDeleted(items: MutableCollection<TeamGroup?>?) {
        if (items != null) {
            teams.removeAll(items)
        }
    }

    /**
     * Linear scan that returns the first team with an equal teamId, or null. Entries are
     * dereferenced with !!.
     */
    override fun getTeam(teamId: String): TeamGroup? {
        for (team in teams) {
            if (teamId == team!!.teamId) {
                return team
            }
        }

        return null
    }

    /**
     * Tries the binder found by user id first, then the channel with that user, and returns null
     * if neither exists.
     */
    override fun getBinderForRelation(relation: UserRelation): UserBinder? {
        var binder = SessionManager.getInstance().syncManager.findByUserId(relation.getUserId())
        if (binder == null) {
            binder = SessionManager.getInstance().syncManager.findChannelWithUser(relation.getUserId())
        }
        return binder
    }

    /**
     * Branches on the fetched binder. If it is missing, the content-missing dialog is shown. If
     * the entity is null, the board's chat opens at sequence 0. Otherwise the item is loaded, with
     * showInChat taken from isBoardType100. A fetch error asks the view to confirm deleting the
     * entity.
     */
    override fun openBinderTransfer(entity: EntityBase?, userNotification: NotificationEntity) {
        view?.showProgress()
        InteractorFactory.getInstance().makeUserBindersInteractor()
            .fetchUserBinder(userNotification.boardId, object : Callback<UserBinder?> {
                override fun onCompleted(binder: UserBinder?) {
                    if (binder == null) {
                        view?.hideProgress()
                        view?.showContentMissingDialog(userNotification)
                    } else if (entity != null) {
                        openNotificationItem(
                            entity, userNotification,
                            binder.isBoardType100
                        )
                    } else {
                        view?.hideProgress()
                        MepClient.openChat(userNotification.boardId, 0, null)
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    view?.hideProgress()
                    view?.confirmDeleteEntity(entity, userNotification, errorCode == 3000)
                }
            })
    }

    /**
     * Cancels any earlier load, so only one loader is ever held.
     */
    private fun openNotificationItem(
        entity: EntityBase, notification: NotificationEntity,
        showInChat: Boolean,
    ) {
        cancelPendingTask()

        var sequence: Long = 0
        var entityType: String = ""

        if (entity is TaskEntity) {
            sequence = notification.boardTodoSequence
            entityType = "todo"
        } else if (entity is SignatureFile) {
            sequence = notification.signatureSequence
            entityType = "signature"
        } else if (entity is BinderTransaction) {
            sequence = notification.boardTransactionSequence
            entityType = "transaction"
        }

        pendingTask = BinderLoader(
            notification.boardId, entityType,
            sequence, object : Callback<EntityBase?> {
                // Dispatch uses the original entity. The loaded entity1 is only checked for null,
                // as proof that the item still exists.
                override fun onCompleted(entity1: EntityBase?) {
                    cancelPendingTask()

                    // For example, with showInChat true the chat opens at 0. With false it opens
                    // at the notification's boardFeedSequence.
                    val chatSequence = if (showInChat) 0L else notification.boardFeedSequence
                    if (entity1 != null) {
                        if (entity is TaskEntity) {
                            openTodo(entity, chatSequence)
                        } else if (entity is SignatureFile) {
                            openSignature(entity, chatSequence)
                        } else if (entity is BinderTransaction) {
                            openTransaction(entity, chatSequence, showInChat)
                        }
                        view?.hideProgress()
                    } else {
                        view?.hideProgress()
                        // If the item is gone and showInChat is true, the chat opens with a "step
                        // removed" dialog. Otherwise the content-missing dialog is shown.
                        if (showInChat) {
                            openChat(notification.boardId)
                        } else {
                            view?.showContentMissingDialog(notification)
                        }
                    }
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    cancelPendingTask()
                    view?.confirmDeleteEntity(
                        entity, notification,
                        errorCode == 3000
                    )
                }
            })
        // load starts after the field is set, so cancelPendingTask in the callbacks clears this
        // loader.
        pendingTask!!.load()
    }

    /**
     * Opens the board at sequence 0. Once a chat activity is in front, it shows a non-cancelable
     * dialog with only a Dismiss button. Errors are ignored.
     */
    private fun openChat(boardId: String) {
        MepClient.openChat(boardId, 0, object : ApiCallback<Void?> {
            override fun onError(errorCode: Int, errorMessage: String?) {

            }

            override fun onCompleted(result: Void?) {
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            MaterialAlertDialogBuilder(activity).setTitle(activity.getString(R.string.Step_was_removed))
                                .setMessage(
                                    R.string.Step_was_removed_msg
                                ).setCancelable(false).setPositiveButton(
                                R.string.Dismiss,
                                null
                            ).show()
                        }
                    }
                })
            }
        })
    }

    /**
     * Once the chat activity is in front, a fresh BinderRepository fetches the board info and the
     * tag info. The FeedItem it returns goes to the view's showFile.
     */
    fun openTransaction(transaction: BinderTransaction, chatSeq: Long, showInChat: Boolean) {
        MepClient.openChat(transaction.objectId, chatSeq, object : ApiCallback<Void?> {
            override fun onCompleted(result: Void?) {
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(activity: Activity?): Boolean {
                        return activity is OpenChat.ChatActivity
                    }

                    override fun run(activity: Activity) {
                        if (activity is OpenChat.ChatActivity) {
                            val repository = BinderRepository()
                            repository.addEventListener(null)
                            val boardId = transaction.objectId
                            // A null objectId skips only the board info fetch. The tag info is
                            // still requested.
                            if (boardId != null) {
                                repository.fetchBinderInfo(boardId, null)
                            }
                            repository.fetchTagInfo(transaction, object : Callback<FeedItem?> {
                                override fun onCompleted(tagInfo: FeedItem?) {
                                    view?.showFile(tagInfo)
                                }

                                override fun onError(errorCode: Int, errorMsg: String?) {
                                }
                            })
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
            }
        })
    }

    /**
     * Looks the contact up through the session's page manager and returns null if it is not found.
     */
    override fun findRelation(userId: String): UserRelation? {
        return SessionManager.getInstance().pageManager.findContact(userId)
    }

    /**
     * Dismisses every notification older than the current time in milliseconds. Success does
     * nothing. Failure shows the network error dialog when a view is attached.
     */
    override fun hideLoading() {
        userNotificationManager.dismissNotificationsBefore(
            System.currentTimeMillis(),
            object : Callback<Void?> {
                override fun onCompleted(result: Void?) {
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    if (view != null) {
                        view!!.showNetworkErrorDialog(errorCode == 3000)
                    }
                }
            })
    }

    override fun refreshList() {
        // Only asks the manager to update the action access time. The list changes only when new
        // events arrive.
        userNotificationManager.updateActionAccessTime()
    }

    /**
     * Replaces the whole list with the displayable part of the snapshot. The snapshot is ignored
     * when no view is attached.
     */
    override fun onSnapshot(objects: MutableCollection<NotificationEntity>) {
        view?.let {
            it.hideProgress()
            val notifications = objects.filter { notification ->
                isDisplayable(
                    notification
                )
            }

            it.updateNotifications(notifications)
        }
    }

    companion object {
        private const val TAG = "NotificationsPresenter"

        /**
         * The listed keys always display, "BTOM" is conditional and every other key is rejected.
         * For example, a visible "BTOM" with boardType "" is shown, while one with any other
         * non-workflow type is not.
         */
        fun isDisplayable(ntf: NotificationEntity): Boolean {
            when (ntf.locKey) {
                "GIM",
                "SAM",
                "SDAM",
                "TASM",
                "TDAM",
                "TRAM",
                "TREM",
                "TRPM",
                "TRROM",
                "GAMM",
                "SHM",
                "UCAIM",
                "UCASM"
                -> return true
                "BTOM" -> {
                    // The hidden check comes first, so a hidden "BTOM" is dropped whatever its
                    // board type.
                    if (ntf.isHidden) {
                        return false
                    }
                    // Only plain boards and workflow boards are listed
                    return ntf.boardType.isEmpty() || ntf.boardType == "BOARD_TYPE_WORKFLOW"
                }
                else -> return false
            }
        }
    }
}
