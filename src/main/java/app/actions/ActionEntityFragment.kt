package app.actions

import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import app.binder.model.FeedItem
import app.callback.Callback
import app.board.SessionManager
import core.AppContext
import app.search.BinderLoader
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.common.ProgressHudManager
import com.belrazo.binder.ui.util.ActivityUtil
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderTodoVO
import com.belrazo.mepsdk.R
import org.parceler.Parcels
import todo.TodoDetailsFragment

class ActionEntityFragment : ActionsCompletedFragment() {
    /**
     * Holds the single pending loader. It is cancelled before a new one is made, so two loads
     * never run at once.
     */
    private var task: BinderLoader? = null

    /**
     * Calls cleanup5 on the pending loader and drops it. With no loader pending it does nothing,
     * so callers may call it freely.
     */
    private fun cancelPendingLoad() {
        if (task != null) {
            task!!.cleanup5()
            task = null
        }
    }

    private fun showNoInternetDialog(listener: DialogInterface.OnClickListener?) {
        val context = context
        // The builder is null when the fragment has no context, so the chained setters and show
        // are all skipped and no dialog appears. The other two dialog helpers work the same way.
        val alertDialog: AlertDialog.Builder? = if (context == null) null else ColoredAlertDialogBuilder(context)
        alertDialog?.setTitle(R.string.No_Internet_Connection)
                ?.setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                ?.setNegativeButton(R.string.Dismiss, null)
                ?.setPositiveButton(R.string.Retry, listener)
        alertDialog?.show()
    }

    private fun showContentRemovedDialog() {
        val context = context
        val alertDialog: AlertDialog.Builder? = if (context == null) null else ColoredAlertDialogBuilder(context)
        alertDialog?.setTitle(R.string.No_longer_exists)
                ?.setMessage(R.string.This_content_may_have_been_deleted_or_otherwise_removed)
                ?.setPositiveButton(R.string.Dismiss, null)
        alertDialog?.show()
    }

    private fun showSomethingWrongDialog(listener: DialogInterface.OnClickListener?) {
        val context = context
        val alertDialog: AlertDialog.Builder? = if (context == null) null else ColoredAlertDialogBuilder(context)
        alertDialog?.setTitle(R.string.Something_went_wrong)
                ?.setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                ?.setNegativeButton(R.string.Dismiss, null)
                ?.setPositiveButton(R.string.Retry, listener)
        alertDialog?.show()
    }

    override fun onActionSelected(item: ActionEntity) {
        shouldLoad = true
        // The HUD's cancel callback drops the load if the user dismisses the progress before a
        // result arrives.
        ProgressHudManager.showProgress(context, true) {
            cancelPendingLoad()
        }
        // Drops any earlier load started by a prior selection or retry.
        cancelPendingLoad()
        var entityId: Long = 0
        // An entity of any other type, or a null one, keeps "signature" with id 0.
        var entityType = "signature"
        val entity: EntityBase? = item.entity
        when (entity) {
            is SignatureFile -> {
                entityId = entity.sequence
            }
            is TaskEntity -> {
                entityType = "todo"
                entityId = entity.sequence
            }
            is BinderTransaction -> {
                entityId = entity.sequence
                entityType = "transaction"
            }
        }
        val binderId = item.binderId
        // Without a binder id no loader is built, so `task` stays null and the final load call
        // does nothing. Only the HUD needs closing here.
        if (binderId == null) {
            ProgressHudManager.dismiss()
        }
        task = if (binderId == null) null else BinderLoader(binderId, entityType, entityId, object : Callback<EntityBase> {
            override fun onCompleted(entity: EntityBase?) {
                cancelPendingLoad()
                ProgressHudManager.dismiss()
                if (entity != null) {
                    // The binder is looked up in the sync cache even after the entity loads. A
                    // missing binder shows the removed-content dialog instead of opening anything.
                    val cache = SessionManager.getInstance().syncManager
                    val binder = cache.findBinder(item.binderId!!)
                    if (binder == null) {
                        showContentRemovedDialog()
                    } else if (entity is SignatureFile) {
                        // File navigation needs the feed sequence. Without one the callback
                        // returns and nothing is shown.
                        val itemSequence = item.feedSequence ?: return
                        BinderNavigator.navigateToBinderFileAtTag(context, item.binderId, entity, 6, itemSequence)
                    } else if (entity is TaskEntity) {
                        val detailArgs = Bundle()
                        val todoVO = BinderTodoVO()
                        // The view object is copied from the selected item's entity, not from the
                        // freshly loaded one.
                        todoVO.copyFrom(item.entity as TaskEntity?)
                        detailArgs.putParcelable("BinderTodoVO", Parcels.wrap(todoVO))
                        // The fragment passes start tag 4 here, and 5 for transaction flows.
                        detailArgs.putInt("arg_start_from_tag", 4)
                        val itemSequence = item.feedSequence
                        itemSequence?.let { detailArgs.putLong("feed_sequence", it) }
                        detailArgs.putBoolean("extra_need_clear_focus_for_edittext", true)
                        ActivityUtil.startFragment(activity, MXStackActivity::class.java, TodoDetailsFragment::class.java.name,
                                detailArgs, "TodoDetailsFragment")
                    } else if (entity is BinderTransaction) {
                        (presenter as ActionEntityPresenter).openTransaction(entity, getFlowCallback(item))
                    }
                }
            }

            override fun onError(errorCode: Int, errorMsg: String) {
                cancelPendingLoad()
                ProgressHudManager.dismiss()
                // Only error code 3000 checks connectivity. Even then, a connected device gets the
                // generic dialog, and only an offline one sees the no-internet dialog. Every Retry
                // calls onActionSelected with the same item, so the load restarts from the
                // beginning.
                if (errorCode != 3000) {
                    showSomethingWrongDialog { dialog, which -> onActionSelected(item) }
                } else {
                    if (UiUtils.isNetworkConnected(AppContext.getAppContext())) {
                        showSomethingWrongDialog { dialog, which -> onActionSelected(item) }
                        return
                    }
                    showNoInternetDialog { dialog, which -> onActionSelected(item) }
                }
            }
        })
        task?.load()
    }

    /**
     * Opens the flow for the feed item of a transaction. It is skipped once the fragment has no
     * activity. An error shows the retry dialog, whose Retry reruns the selection.
     */
    private fun getFlowCallback(item: ActionEntity): Callback<FeedItem> {
        return object : Callback<FeedItem> {
            override fun onCompleted(feedItem: FeedItem?) {
                if (activity == null) {
                    return
                }
                val detailArgs = Bundle()
                detailArgs.putInt("arg_start_from_tag", 5)
                val itemSequence = item.feedSequence
                itemSequence?.let { detailArgs.putLong("feed_sequence", it) }
                BinderNavigator.navigateToFlowDefault(context, feedItem, detailArgs)
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                // The error code is not checked here, so every failure shows the same dialog.
                showSomethingWrongDialog { dialog, which -> onActionSelected(item) }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases any loader still pending when the fragment goes away.
        cancelPendingLoad()
    }
}
