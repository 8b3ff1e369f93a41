package action

import android.content.Context
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.mepsdk.R
import com.belrazo.util.Log

/**
 *
 * Show an error dialog based on the info contained in the [ActionCommitError] parameter
 *
 * @param error Wrapper containing error data
 */
internal fun showCommitErrorDialog(
    error: ActionCommitError?,
    context: Context,
    viewModel: ActionViewModel,
    onDismiss: (() -> Unit)? = null
) {
    Log.d("NewActionFragment", "showCommitErrorDialog: ")
    // A null error shows no dialog.
    if (error != null) {
        // Builder for Material Alert Dialog
        val builder = MaterialAlertDialogBuilder(context)
        // Whether dismissing the dialog invokes onDismiss instead of offering a retry
        var finishOnDismiss = false
        // Codes 409, 404 and 2083 get a specific dialog only when the message matches exactly. Any
        // other message falls back to the generic retry dialog.
        when {
            // Internet connection error
            error.errorCode == 3000 -> {
                builder.setTitle(R.string.No_Internet_Connection)
                    .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
            }
            // Changes can no longer be saved
            error.errorCode == 409 -> {
                // The draft type's localized name is inserted into the message. An unrecognized
                // type inserts an empty string.
                if (error.message != "Unable to save changes") {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                } else {
                    // Localized name of the action type
                    val message = when (viewModel.draft.type) {
                        10 -> context.getString(R.string.Approval)
                        20 -> context.getString(R.string.Acknowledgement)
                        30 -> context.getString(R.string.File_Request)
                        200 -> context.getString(R.string.To_Do_)
                        else -> ""
                    }
                    builder.setTitle(R.string.unable_to_save_changes)
                        .setMessage(context.getString(R.string.changes_no_longer_be_made, message))
                    // Marks this error as final: the dialog below offers Dismiss only, with no
                    // Retry.
                    finishOnDismiss = true
                }
            }
            // Action was deleted
            error.errorCode == 404 -> {
                if (error.message != "Action was deleted") {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                } else {
                    // Localized name of the action type
                    val message = when (viewModel.draft.type) {
                        10 -> context.getString(R.string.Approval)
                        20 -> context.getString(R.string.Acknowledgement)
                        30 -> context.getString(R.string.File_Request)
                        200 -> context.getString(R.string.To_Do_)
                        else -> ""
                    }
                    builder.setTitle(context.getString(R.string.title_action_was_deleted))
                        .setMessage(context.getString(R.string.msg_action_was_deleted, message))
                    finishOnDismiss = true
                }
            }
            // Internal editor only error
            error.errorCode == 2083 -> {
                // If we don't have the expected message, just show the default dialog
                if (error.message != "Editor type internal only") {
                    builder.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                } else {
                    // We know what we expect, so show the legitimate error message
                    builder.setTitle(context.getString(R.string.Unable_to_edit))
                        .setMessage(context.getString(R.string.Editing_of_this_todo_was_locked_by_internal_users))
                    finishOnDismiss = true
                }
            }
            // Unknown
            else -> {
                builder.setTitle(R.string.Something_went_wrong)
                    .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
            }
        }
        Log.d("NewActionFragment", "showCommitErrorDialog: finishOnDismiss=$finishOnDismiss")
        // Without finishOnDismiss the dialog offers Retry, which calls viewModel.commit() again.
        // In that case Dismiss only closes the dialog, and onDismiss is never called.
        if (finishOnDismiss) {
            // onDismiss runs only when the Dismiss button is tapped. Closing the dialog any other
            // way, such as the back button, does not invoke it.
            builder.setNegativeButton(R.string.Dismiss) { di, i ->
                onDismiss?.invoke()
            }.show()
        } else {
            builder.setNegativeButton(R.string.Dismiss, null)
                .setPositiveButton(R.string.Retry) { di, i -> viewModel.commit() }
                .show()
        }
    }
}
