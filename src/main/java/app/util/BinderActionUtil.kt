package app.util

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AlertDialog
import app.board.SessionManager
import app.callback.BinderFileManager
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import app.callback.TeamManager
import app.callback.TodoListInteractor
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.vo.BinderObjectVO
import com.belrazo.binder.ui.vo.ContactInfo
import com.belrazo.mepsdk.R
import com.belrazo.util.Log
import com.belrazo.binder.model.entity.BaseTaskEntity
import app.binder.model.BoardUser
import app.binder.model.GroupMember
import org.parceler.Parcels
import app.selectmembers.SelectAssigneeFragment

object BinderActionUtil {
    /**
     * Tag passed to every Log call in this object.
     */
    private val TAG = "BinderActionUtil"

    /**
     * Default for maxSteps in showStepLimitReachedAlert when the caller gives no limit.
     */
    private const val MAX_STEP_LIMIT = 200

    /**
     * Cancel closes the dialog with no callback, the listener runs only when Delete is tapped, and
     * title fills the placeholder in the confirmation message.
     */
    @JvmStatic
    fun showDeleteConfirm(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.Are_you_sure)
            .setMessage(ctx.getString(R.string.delete_action_object_msg, title))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Delete, listener)
            .show()
    }

    /**
     * Informational only: a single Dismiss button with no listener, and type fills the placeholder
     * in the message.
     */
    @JvmStatic
    fun showUnableToDelete(ctx: Context, type: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.Unable_to_delete)
            .setMessage(ctx.getString(R.string.This_x_was_already_finished_by_the_assignee_and_it_can_no_longer_be_deleted, type))
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * Same shape as showDeleteConfirm, but with the remove-step message and a Remove button that
     * triggers the listener.
     */
    @JvmStatic
    fun showRemoveConfirm(ctx: Context, title: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.Are_you_sure)
            .setMessage(ctx.getString(R.string.remove_step_object_msg, title))
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(R.string.Remove, listener)
            .show()
    }

    /**
     * Informational only, with type inserted into the message and no listener on Dismiss.
     */
    @JvmStatic
    fun showUnableToRemove(ctx: Context, type: String) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.Unable_to_remove)
            .setMessage(ctx.getString(R.string.Unable_to_remove_step_msg_2, type))
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * Like showUnableToRemove, but the message has no placeholder, so nothing is formatted into
     * it.
     */
    @JvmStatic
    fun showUnableToRemoveStep(ctx: Context) {
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.Unable_to_remove)
            .setMessage(R.string.Unable_to_remove_step_msg)
            .setPositiveButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * The dialog cannot be cancelled by back or outside taps, so onDismiss runs only from the
     * Dismiss button. With the default limit, stepCount 200 formats the message with 200 and 200.
     */
    @JvmStatic
    fun showStepLimitReachedAlert(context: Context, stepCount: Int, maxSteps: Int = MAX_STEP_LIMIT, onDismiss: (() -> Unit)? = null) {
        Log.d(TAG, "showStepLimitReachedAlert: ")
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(R.string.step_limit_reached)
            setCancelable(false)
            setMessage(context.getString(R.string.msg_exceed_max_number_steps, stepCount, maxSteps))
            setPositiveButton(context.getString(R.string.Dismiss)) { _, _ ->
                onDismiss?.invoke()
            }
        }
        builder.show()
    }

    /**
     * checkAssignPermission shows this instead of calling back, so on a denial the caller's
     * callback is never invoked.
     */
    private fun showSignPermissionDeniedAlert(context: Context) {
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.Unable_to_assign)
            .setMessage(R.string.This_user_does_not_have_the_permission_to_sign_files)
            .setNegativeButton(R.string.Dismiss, null)
            .show()
    }

    /**
     * The owner counts only when the current user is both the owner and an editor, while a creator
     * or assignee counts whenever it is the current user; a null creator or assignee just skips
     * that test. Example: an owner who is myself but not an editor, with null creator and
     * assignee, gives false.
     */
    @JvmStatic
    fun isSelfInvolved(owner: BoardUser, creator: BoardUser?, assignee: UserBase?): Boolean {
        return (owner.isMyself && owner.isEditor) ||
                (creator != null && creator.isMyself) ||
                (assignee != null && assignee.isMyself)
    }

    /**
     * Builds an Intent for MXStackActivity hosting SelectAssigneeFragment, passing the fragment
     * class name and its argument bundle as extras.
     */
    @JvmStatic
    fun createInviteIntent(activity: Context, binderId: String, currentAssignee: BoardUser?, isFromSignature: Boolean): Intent {
        val currentUser: UserBase = ProfileInteractorImpl.getInstance().currentUser
        val binderObj = Binder2(binderId)
        return Intent(activity, MXStackActivity::class.java).apply {
            putExtra("primary_fragment_clazz", SelectAssigneeFragment::class.java.name)
            val args = Bundle().apply {
                // Fixed invite type read by the picker; the signature flag and current assignee id
                // are added only when given, so a missing key means no flag and no current
                // assignee.
                putInt("invite_type", 28)
                if (isFromSignature) {
                    putBoolean("arg_is_from_signature", true)
                }
                if (currentAssignee != null) {
                    putString("current_assignee_user_id", currentAssignee.userId)
                }
                // The binder is wrapped with Parcels so the fragment receives a BinderObjectVO
                // built from the binder id.
                putParcelable("BinderObjectVO", Parcels.wrap(BinderObjectVO.from(binderObj)))
            }
            putExtra("primary_fragment_args", args)
        }
    }

    /**
     * Shortcut for createInviteIntent with isFromSignature fixed to false.
     */
    @JvmStatic
    fun createInviteIntentForAssignee(activity: Context, binderId: String, currentAssignee: BoardUser?): Intent {
        return createInviteIntent(activity, binderId, currentAssignee, false)
    }

    /**
     * Reads the picker result and reports one chosen user id through the callback. A cancelled
     * result, missing data or an empty contacts list returns without calling the callback at all.
     */
    @JvmStatic
    fun onContactsPicked(result: ActivityResult, binderId: String, callback: Callback<String>) {
        if (result.resultCode != Activity.RESULT_OK || result.data == null) {
            return
        }
        val data = result.data
        val contacts = data?.getParcelableArrayListExtra<ContactInfo<*>>("contacts")
        if (contacts.isNullOrEmpty()) {
            return
        }

        // Only the first picked contact is used, even if several come back.
        val selectedAssigneeUserId = contacts.first().teamId2
        val isBoardMember = data?.getBooleanExtra("is_board_member", false) ?: false
        val isTeamBoardMember = data?.getBooleanExtra("is_team_board_member", false) ?: false

        // Access is granted when the user is not yet a board member, or is one through a team; the
        // three flags all take isBoardMember, so a non-member gets false for each and a team
        // member gets true. Example: isBoardMember true with isTeamBoardMember false skips the
        // request and completes directly.
        if (!isBoardMember || isTeamBoardMember) {
            BinderRepository(Binder2(binderId)).applyPermissions(
                listOf(selectedAssigneeUserId), isBoardMember, isBoardMember, isBoardMember,
                object : Callback<Void> {
                    override fun onCompleted(result: Void?) {
                        callback.onCompleted(selectedAssigneeUserId)
                    }

                    // For a team board member a failed grant is only logged and still completes
                    // with the user id; any other failure goes to the caller.
                    override fun onError(error: Int, errorMsg: String?) {
                        if (isTeamBoardMember) {
                            Log.d(TAG, "onError: ignore invite failure, selectedAssigneeUserId={}", selectedAssigneeUserId)
                            callback.onCompleted(selectedAssigneeUserId)
                        } else {
                            callback.onError(error, errorMsg)
                        }
                    }
                }
            )
        } else {
            callback.onCompleted(selectedAssigneeUserId)
        }
    }

    @JvmStatic
    fun isAssignedToUser(binderObject: Binder2, userId: String): Boolean {
        if (binderObject.isStandardType) {
            return isUserInFlowSteps(binderObject, userId)
        }
        return isAssignedByRemoteLookup(binderObject, userId)
    }

    /**
     * Only a last workflow with status 10 is searched; any other status returns false without
     * looking at steps. Otherwise any assignee of any step whose user id matches gives true.
     */
    private fun isUserInFlowSteps(binderObj: Binder2, userId: String): Boolean {
        val workflow = binderObj.lastWorkflow
        if (workflow.status != 10) {
            return false
        }
        return workflow.steps.any { step ->
            step.assignees.any { assignee ->
                assignee.userId.equals(userId)
            }
        }
    }

    /**
     * The flag is written only inside the callbacks. After each lookup it is read and a true value
     * returns at once, so later lookups are skipped; if nothing set it earlier, the transaction
     * lookup decides. Errors only log and leave the flag unchanged.
     */
    private fun isAssignedByRemoteLookup(binderObj: Binder2, userId: String): Boolean {
        var isAssignedByRemoteLookup = false
        // refresh todos
        TodoListInteractor().apply {
            // watchTasks is given the binder before retrieveOpenTodos queries it.
            watchTasks(binderObj, null)
            retrieveOpenTodos(object : Callback<List<BaseTaskEntity>> {
                override fun onCompleted(todos: List<BaseTaskEntity>) {
                    isAssignedByRemoteLookup = todos.any {
                        isTodoAssignedToUser(it as TaskEntity, userId)
                    }
                }

                override fun onError(error: Int, errorMsg: String?) {
                    Log.i(TAG, "retrieveOpenedTodoList failed, code=${error}, msg=${errorMsg}")
                }
            })
        }
        if (isAssignedByRemoteLookup) {
            return true
        }

        BinderFileManager().apply {
            // signDocument is given the binder before fetchSignatureFiles queries it.
            signDocument(binderObj, null, null)
            fetchSignatureFiles(object : Callback<List<SignatureFile>> {
                override fun onCompleted(signatureFiles: List<SignatureFile>) {
                    isAssignedByRemoteLookup = signatureFiles.any {
                        isUserSignee(it, userId)
                    }
                }

                override fun onError(error: Int, errorMsg: String?) {
                    Log.i(TAG, "retrieveSignatureFiles failed, code=${error}, msg=${errorMsg}")
                }
            })
        }
        if (isAssignedByRemoteLookup) {
            return true
        }

        // refresh transactions
        BinderRepository(binderObj).retrieveTransactions2(object : Callback<List<BinderTransaction>> {
            override fun onCompleted(transactions: List<BinderTransaction>) {
                isAssignedByRemoteLookup = transactions.any {
                    isUserInTransaction(it, userId)
                }
            }

            override fun onError(error: Int, errorMsg: String?) {
                Log.i(TAG, "retrieveTransactions failed, code=${error}, msg=${errorMsg}")
            }
        })

        return isAssignedByRemoteLookup
    }

    private fun isTodoAssignedToUser(todo: TaskEntity, userId: String): Boolean {
        return if (!todo.isCompleted) {
            val assignee = todo.assignee
            assignee?.userId.equals(userId)
        } else {
            false
        }
    }

    /**
     * Only a file with status 20 is checked; a signee matches while not yet submitted and with an
     * actor whose user id matches, so a user who already submitted gives false.
     */
    private fun isUserSignee(signatureFile: SignatureFile, userId: String): Boolean {
        val status = signatureFile.status
        return if (status == 20) {
            signatureFile.orderedSigneesToSign.any { signee ->
                !signee.isSubmitted && signee.actor?.userId.equals(userId)
            }
        } else {
            false
        }
    }

    /**
     * A finished transaction never counts; in an open one only unfinished steps assigned to userId
     * match.
     */
    private fun isUserInTransaction(transaction: BinderTransaction, userId: String): Boolean {
        return if (!transaction.isFinished) {
            val steps = transaction.steps
            steps.any { step ->
                !step.isFinishedStep && step.assignee.userId.equals(userId)
            }
        } else {
            false
        }
    }

    /**
     * Reports true through the callback when the user may be assigned, and on denial shows the
     * alert without calling back. For a non-admin current user the member's acl is loaded; an
     * admin assigning himself needs the chat manager's signing permission; an admin assigning
     * anyone else passes at once.
     */
    @JvmStatic
    fun checkAssignPermission(
        context: Context,
        userObject: UserBase,
        callback: Callback<Boolean>
    ) {
        val currentUser: UserBase = ProfileInteractorImpl.getInstance().currentUser
        if (!currentUser.isAdminType) {
            val userIds = ArrayList<String>()
            userIds.add(userObject.userId)
            // Looks up the group member record for just this one user id.
            TeamManager().loadBindersByIds(userIds, object : Callback<List<GroupMember>> {
                override fun onCompleted(result: List<GroupMember>?) {
                    result?.let {
                        it.forEach { member ->
                            if (userObject.userId == member.userId) {
                                // The matching member's acl becomes the user's status before
                                // canSignFiles is read from it, and a null status counts as false.
                                // If no returned member has this id, neither the callback nor the
                                // alert fires.
                                userObject.setStatus(member.acl)
                                val canSign = userObject.status?.canSignFiles() ?: false
                                var isAllowed = true
                                // If the current user is an admin and the user object is himself, check whether he may sign files
                                if (currentUser.isAdminType && userObject.isMyself) {
                                    val chatManager = SessionManager.getInstance().chatManager
                                    isAllowed = chatManager.canSignFiles()
                                } else if (!currentUser.isAdminType) {
                                    // If current user is a member
                                    isAllowed = canSign
                                }
                                if (isAllowed) {
                                    callback.onCompleted(isAllowed)
                                } else {
                                    showSignPermissionDeniedAlert(context)
                                }
                            }
                        }
                    }
                }

                // Load errors pass through to the caller unchanged.
                override fun onError(error: Int, errorMsg: String?) {
                    callback.onError(error, errorMsg)
                }
            })
        } else if (userObject.isMyself) {
            // If the current user is an admin and the user object is himself, check whether he may sign files
            val chatManager = SessionManager.getInstance().chatManager
            // An admin assigning himself is allowed only when the session's chat manager permits
            // signing files.
            if (chatManager.canSignFiles()) {
                callback.onCompleted(true)
            } else {
                showSignPermissionDeniedAlert(context)
            }
        } else {
            // An admin assigning anyone else is allowed without any lookup.
            callback.onCompleted(true)
        }
    }

    /**
     * type is formatted into the title, and isStep picks the step or plain action message. The
     * dialog cannot be cancelled, so the listener runs only from Dismiss.
     */
    @JvmStatic
    fun showActionContentUpdatedAlert(ctx: Context, isStep: Boolean, type: String, listener: DialogInterface.OnClickListener) {
        MaterialAlertDialogBuilder(ctx).setTitle(ctx.getString(R.string.Action_type_content_updated, type))
            .setMessage(if (isStep) R.string.Step_Action_type_content_updated_msg else R.string.Action_type_content_updated_msg)
            .setCancelable(false)
            .setPositiveButton(R.string.Dismiss, listener)
            .show()
    }

    /**
     * Returns the shown dialog so the caller can dismiss it itself; it cannot be cancelled, so
     * onDismiss runs only from the button.
     */
    fun showFlowFinishedAlert(context: Context, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showFlowFinishedAlert: ")
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(R.string.unable_to_save_changes)
            setCancelable(false)
            setMessage(context.getString(R.string.msg_unable_to_add_step))
            setPositiveButton(context.getString(R.string.Dismiss)) { _, _ ->
                onDismiss?.invoke()
            }
        }
        return builder.show()
    }

    /**
     * Same shape as showFlowFinishedAlert with its own title, but nothing is returned.
     */
    fun showUnableToAddStepAlert(context: Context, onDismiss: (() -> Unit)?) {
        Log.d(TAG, "showUnableToAddStepAlert: ")
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(R.string.title_unable_to_add_step)
            setCancelable(false)
            setMessage(R.string.msg_unable_to_add_step)
            setPositiveButton(context.getString(R.string.Dismiss)) { _, _ ->
                onDismiss?.invoke()
            }
        }
        builder.show()
    }

    fun showActionDeletedAlert(context: Context, actionType: Int, onDismiss: (() -> Unit)?) {
        Log.d(TAG, "showActionDeletedAlert: actionType=$actionType")
        // Maps action type codes to names: 200 to To-Do, 10 to Approval, 20 to Acknowledgement and
        // 30 to File Request; any other type inserts an empty name into the message.
        val actionTitle = when (actionType) {
            200 -> context.getString(R.string.To_Do_)
            10 -> context.getString(R.string.Approval)
            20 -> context.getString(R.string.Acknowledgement)
            30 -> context.getString(R.string.File_Request)
            else -> ""
        }
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(context.getString(R.string.title_action_was_deleted))
            setCancelable(false)
            setMessage(context.getString(R.string.msg_action_was_deleted, actionTitle))
            setPositiveButton(context.getString(R.string.Dismiss)) { _, _ ->
                onDismiss?.invoke()
            }
        }
        builder.show()
    }

    /**
     * Editors see the flow-step-removed message and everyone else the no-more-changes message,
     * both formatted with the action name mapped as in showActionDeletedAlert; the shown dialog is
     * returned.
     */
    fun showActionFinishedAlert(context: Context, isEditor: Boolean, actionType: Int, onDismiss: (() -> Unit)?): AlertDialog {
        Log.d(TAG, "showActionFinishedAlert: ")
        val requestTitle = when (actionType) {
            200 -> context.getString(R.string.To_Do_)
            10 -> context.getString(R.string.Approval)
            20 -> context.getString(R.string.Acknowledgement)
            30 -> context.getString(R.string.File_Request)
            else -> ""
        }
        val builder = MaterialAlertDialogBuilder(context).apply {
            setTitle(R.string.unable_to_save_changes)
            setCancelable(false)
            setMessage(
                context.getString(if (isEditor) R.string.flow_step_removed_message_for_editor else R.string.changes_no_longer_be_made, requestTitle)
            )
            setPositiveButton(context.getString(R.string.Dismiss)) { _, _ ->
                onDismiss?.invoke()
            }
        }
        return builder.show()
    }
}
