/*
 * Shows the details screen for one binder transaction, which may be a workflow step, and offers
 * actions on it from the options menu. onCreate reads the step position and preview type from the
 * arguments and registers with EventBus. createFlowHelper builds the item holder, and
 * onViewCreated sets up the toolbar title, binds the entity and asks the presenter to load the
 * transaction with the token from the arguments. notifyEntityUpdated loads it again with the
 * step's own token. Menu items are added from permission checks and lead to edit, add-step,
 * remove-step, delete and reopen flows. showTransactionChanged invalidates the menu so those
 * checks run again.
 */
package action

import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.ui.action.NewActionActivity
import com.belrazo.binder.ui.common.BinderNavigator
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder
import com.belrazo.binder.ui.flow.step.NewFlowStepActivity
import com.belrazo.mepsdk.R
import app.binder.model.FeedItem
import app.binder.process.TransactionDetailsFragment
import app.binder.process.TransactionDetailsView
import app.payload.ItemPayload
import app.util.BinderActionUtil
import app.util.DateTimeUtils
import app.util.SnackbarUtil
import app.util.UserNameUtil
import app.util.WorkflowUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ActionDetailsFragment : TransactionDetailsFragment() {
    /**
     * Read from the arguments in onCreate, with 102 as the default; onViewCreated only compares it
     * to 102 to choose between the Step Details titles and the Step preview titles.
     */
    private var previewType: Int = 0
    /**
     * -1 means no step index is known yet. It is filled from the arguments and, if still -1, from
     * WorkflowUtil.getStepIndex; it is also passed to the edit intents and the remove-step dialog.
     */
    private var stepPosition: Int = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        stepPosition = arguments?.getInt("workflow_step_position", -1)!!
        previewType = requireArguments().getInt("workflow_preview_type", 102)
        // Paired with the unregister in onDestroy, because EventBus throws if the same object is
        // registered twice; this registration is what delivers onSubscribeEvent.
        EventBus.getDefault().register(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    protected override fun createFlowHelper(): TransactionDetailsView {
        // Inflated with recyclerView as parent only for layout params (attachToRoot is false); the
        // holder built on this view is returned as the TransactionDetailsView, so the holder must
        // implement that type or the cast fails.
        mRootView = LayoutInflater.from(hostActivity).inflate(
            R.layout.layout_transaction_action_details,
            recyclerView, false
        )
        viewHolder = TransactionItemHolder(
            context,
            mRootView,
            this,
            this,
            isFromTimeline,
            requireArguments()
        )
        (viewHolder as TransactionItemHolder).setActionCallback(this)
        return viewHolder as TransactionDetailsView
    }

    /**
     * With hasEntity() the full attachment screen opens from the presenter's binder and
     * transaction; otherwise the plain variant opens from the fragment's own binder and entity.
     */
    override fun onItemAction(item: EntityBase) {
        if (hasEntity()) {
            BinderNavigator.navigateToMandatoryReadAttachmentFull(
                hostActivity,
                presenter.binder,
                presenter.transaction,
                item,
                null,
                true,
                true,
                false,
                isFromTimeline,
                false,
                false
            )
        } else {
            BinderNavigator.navigateToMandatoryReadAttachment(
                hostActivity,
                binder,
                entity,
                item,
                null,
                true,
                true,
                false,
                isFromTimeline,
                true
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar = findViewById(R.id.toolbar_flow_detail) as MaterialToolbar
        // When shouldShowToolbar() is false the toolbar is hidden but is still installed as the
        // support action bar below.
        toolbar.setVisibility(if (shouldShowToolbar()) View.VISIBLE else View.GONE)
        toolbar.setTitleTextAppearance(
            context,
            R.style.TextAppearance_Widget_AppCompat_Toolbar_Title
        )
        toolbar.setNavigationOnClickListener(View.OnClickListener { v: View? ->
            this.onNavigationClicked(
                v
            )
        })
        setHasOptionsMenu(true)
        if (hostActivity != null) {
            (hostActivity as AppCompatActivity).setSupportActionBar(toolbar)
            val actionBar = (hostActivity as AppCompatActivity).supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true)
                // Title resolution, for example: an argument of -1 falls back to getStepIndex; if
                // that is also -1, the title is the creator's group name and the subtitle is the
                // formatted creation time. A position of 0 gives the plain title, and 3 with
                // previewType 102 gives Step_Details_Step_pos formatted with 3.
                if (stepPosition == -1) {
                    stepPosition = WorkflowUtil.getStepIndex(binder, entity)
                }
                if (stepPosition == -1) {
                    val creator = entity.creator
                    val date = entity.createdTime
                    actionBar.title = UserNameUtil.getGroupName(creator)
                    actionBar.subtitle = DateTimeUtils.formatDateOrTime(date)
                } else {
                    if (this.previewType == 102) {
                        if (stepPosition == 0) {
                            actionBar.title = getString(R.string.Step_Details)
                        } else {
                            actionBar.title =
                                getString(R.string.Step_Details_Step_pos, stepPosition)
                        }
                    } else {
                        if (stepPosition == 0) {
                            actionBar.title = getString(R.string.Step_preview)
                        } else {
                            actionBar.title =
                                getString(R.string.Step_preview_Step_pos, stepPosition)
                        }
                    }
                }
            }
            setHasOptionsMenu(true)
        }

        // The holder is bound only when entity and holder are both non-null and hasEntity() is
        // true.
        if (entity != null) {
            if (viewHolder != null) {
                if (hasEntity()) {
                    viewHolder!!.setItem(entity)
                }
            }
        }
        // Start with the token from the arguments. notifyEntityUpdated replaces it with the step's own
        // token once loading finishes.
        if (hasEntity()) {
            presenter.loadBinderTransaction(
                arguments?.getString("workflow_step_temp_binder_view_token")
            )
        }
    }

    /**
     * With hasEntity() the add button is always off; otherwise canAddFile() decides.
     */
    override fun isAddButtonEnabled(): Boolean {
        return if (hasEntity()) {
            false
        } else {
            canAddFile()
        }
    }

    /**
     * Left empty, so this fragment adds no extra views.
     */
    protected override fun initExtraViews() {
    }

    /**
     * Left empty, so no loading indicator is shown here.
     */
    override fun showLoading() {
    }

    override fun notifyEntityUpdated() {
        Log.d(ActionDetailsFragment.Companion.TAG, "notifyBaseObjectUpdate mBaseObject = $entity")
        super.notifyEntityUpdated()
        if (hasEntity()) {
            // A null workflowStep passes a null token to the presenter.
            presenter.loadBinderTransaction(entity.workflowStep?.tmpBoardViewToken)
        }
    }

    /**
     * Outside the timeline, edit content, add step after, remove step and delete each also need
     * canEditFeeds(); from the timeline only edit content and reopen can appear. Delete has order
     * 4, so it sorts after the items with order 1.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (!isFromTimeline) {
            Log.d(
                TAG,
                "onCreateOptionsMenu: isOwner=" + (entity.creator?.isMyself() ?: false)
            )
            if (WorkflowUtil.canEditContent(entity) && canEditFeeds()) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_EDIT_CONTENT, 1, R.string.edit_content)
            }
            if (WorkflowUtil.canAddStepAfter(entity.workflowStep) && canEditFeeds()) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_ADD_STEP_AFTER, 1, R.string.Add_Step_After)
            }
            if (WorkflowUtil.canRemoveStep(entity.workflowStep) && canEditFeeds()) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_REMOVE_STEP, 1, R.string.Remove_Step)
            }

            if (canDelete && canEditFeeds()) {
                val menuDelete = menu.add(0, ActionDetailsFragment.Companion.MENU_ID_DELETE, 4, R.string.Delete)
                // The span covers the full title length, so the whole Delete label shows in red.
                val spanString = SpannableString(menuDelete.title.toString())
                spanString.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            requireContext(),
                            R.color.mxRed
                        )
                    ), 0, spanString.length, 0
                )
                menuDelete.setTitle(spanString)
            }
            if (canReopen) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_REOPEN, 1, R.string.Reopen)
            }
        } else {
            if (WorkflowUtil.canEditContent(entity) && canEditFeeds()) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_EDIT_CONTENT, 1, R.string.edit_content)
            }
            if (canReopen) {
                menu.add(0, ActionDetailsFragment.Companion.MENU_ID_REOPEN, 1, R.string.Reopen)
            }
        }
        // If no check added an item, the options menu is closed instead of opening empty.
        if (menu.size() == 0) {
            hostActivity?.closeOptionsMenu()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every branch falls through to super, except the step-limit case, which consumes the
        // event by returning true.
        when (item.itemId) {
            MENU_ID_EDIT_CONTENT -> {
                // With hasEntity() the edit screen opens directly, keyed by the step's objectId;
                // otherwise showEditWarning asks first and then opens it keyed by binderId.
                if (hasEntity()) {
                    Log.d(
                        TAG,
                        "onOptionsItemSelected: MENU_ID_EDIT_CONTENT, base object not existing"
                    )
                    Log.d(TAG, "onOptionsItemSelected: mocked base object -> $entity")
                    startActivity(
                        NewActionActivity.createEditIntent(
                            requireContext(),
                            entity.workflowStep.objectId,
                            entity as BinderTransaction,
                            stepPosition
                        )
                    )
                } else {
                    showEditWarning()
                }
            }

            MENU_ID_REMOVE_STEP -> showForwardDialog(stepPosition, entity.workflowStep)
            MENU_ID_ADD_STEP_AFTER -> {
                // A flow at the step limit cannot take new steps. The blocked notice is shown and the event
                // is consumed.
                if (WorkflowUtil.isStepLimitReached(binderInfo)) {
                    BinderActionUtil.showStepLimitReachedAlert(
                        requireContext(),
                        binderInfo.flowId,
                        200
                    )
                    return true
                } else {
                    startActivity(
                        NewFlowStepActivity.createIntent(
                            requireContext(),
                            entity.workflowStep
                        )
                    )
                }
            }

            // Delete acts only on a non-null entity that is not already deleted. A finished one
            // gets the unable-to-delete notice; otherwise the confirm dialog's positive button
            // runs handleDeleteConfirm.
            MENU_ID_DELETE -> if (entity != null && !(entity as BinderTransaction).isDeleted()) {
                if (entity.isFinished) {
                    BinderActionUtil.showUnableToDelete(requireContext(), typeTitle)
                } else {
                    BinderActionUtil.showDeleteConfirm(
                        requireContext(),
                        entity.title,
                        DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                            this.handleDeleteConfirm(
                                dialog, which
                            )
                        })
                }
            }

            // The date picker opens only for an unfinished entity and starts from its current
            // expiration date.
            MENU_ID_EDIT_DUE -> if (!entity.isFinished) {
                showDatePicker(entity.expirationDate)
            }

            MENU_ID_REOPEN -> this.showReopenDialog()
            else -> {}
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * True only when a creator exists and isMyself is true; a null creator counts as not the
     * owner.
     */
    val isOwner: Boolean
        get() = entity.creator?.isMyself == true


    /**
     * Delete needs all three: the entity is not a workflow step, the user is the creator or the
     * binder owner, and the entity is not finished.
     */
    private val canDelete: Boolean
        get() = (entity.workflowStep == null) && ((isOwner || isBinderOwnerMyself())) && !entity.isFinished

    // Only a single-step file request created by the current user can be reopened
    private val canReopen: Boolean
        get(){
            if (entity.type == 30 && entity.subType == 30) {
                val binder = binder
                // Also requires a binder that is present and not standard type; loadSteps runs on
                // every read. onReopenConfirm relies on the one-step rule when it takes element 0.
                if (binder != null && !binder.isStandardType && entity.creator?.isMyself == true) {
                    val tran: BinderTransaction = entity as BinderTransaction
                    return tran.loadSteps().size == 1
                }
            }
            return false
        }

    private val typeTitle: String
        get() {
            var title = ""
            // Type 30 maps to File_Request, 10 to Approval and 20 to Acknowledgement; any other
            // type gives an empty string. The result is used by the unable-to-delete notice and
            // the conflict alert.
            when (entity.type) {
                30 -> title = getString(R.string.File_Request)
                10 -> title = getString(R.string.Approval)
                20 -> title = getString(R.string.Acknowledgement)
            }
            return title
        }

    private fun handleDeleteConfirm(dialog: DialogInterface?, which: Int) {
        // Deleted and finished state are checked again when the dialog is confirmed, so a change
        // while it was open leads to the notice rather than to presenter.startTransactionScreen.
        if (entity != null && !(entity as BinderTransaction).isDeleted()) {
            if (entity.isFinished) {
                BinderActionUtil.showUnableToDelete(requireContext(), typeTitle)
            } else {
                presenter.startTransactionScreen()
            }
        }
    }

    private fun showReopenDialog() {
        // The positive button runs onReopenConfirm; the null negative listener only dismisses the
        // dialog.
        ColoredAlertDialogBuilder(requireActivity())
            .setTitle(R.string.Reopen_File_Request_q)
            .setMessage(R.string.The_assignee_needs_to_resubmit_files_if_you_reopen_this_file_request)
            .setPositiveButton(
                R.string.Reopen,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    this.onReopenConfirm(
                        dialog, which
                    )
                })
            .setNegativeButton(R.string.Cancel, null)
            .show()
    }

    protected override fun updateInputBoxVisibility() {
        super.updateInputBoxVisibility()
        if (inputBoxLayout != null) {
            // This overrides whatever the base set: the input box shows only when the binder can
            // be edited and hasEntity() is false.
            inputBoxLayout!!.setVisibility(if (canEditBinder() && !hasEntity()) View.VISIBLE else View.GONE)
        }
    }

    override fun canPin(): Boolean {
        // With hasEntity() pinning is always off; otherwise the base rule applies.
        if (hasEntity()) {
            return false
        }
        return super.canPin()
    }

    private fun onNavigationClicked(v: View?) {
        // A click with no host activity is ignored; otherwise it acts as a back press.
        if (hostActivity == null) {
            return
        }
        requireActivity().onBackPressed()
    }

    @Subscribe
    fun onSubscribeEvent(payload: ItemPayload) {
        // Type 221 rebinds the holder. Types 228, 230 and 229 show the step-added, step-edited or
        // action-updated snackbar, and are skipped once the view is gone. Other types are ignored.
        when (payload.type) {
            221 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REASSIGN_SUCCESS")
                if (viewHolder != null) {
                    viewHolder.onBindComplete()
                }
            }

            228 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_ADDED")
                if (view == null) {
                    return
                }
                SnackbarUtil.showResourceSnackbar(view!!, R.string.step_added, -1)
            }

            230 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_FLOW_STEP_EDITED")
                if (view == null) {
                    return
                }
                SnackbarUtil.showResourceSnackbar(view!!, R.string.step_edited, -1)
            }

            229 -> {
                Log.d(TAG, "onSubscribeEvent: ACTION_REGULAR_OBJECT_EDITED")
                if (view == null) {
                    return
                }
                SnackbarUtil.showResourceSnackbar(view!!, R.string.action_updated, -1)
            }
        }
    }

    override fun showTransactionChanged() {
        super.showTransactionChanged()
        // Invalidating makes onCreateOptionsMenu run again, so the permission-based items follow
        // the changed transaction.
        hostActivity?.invalidateOptionsMenu()
    }

    override fun showConflictError() {
        // The alert's wording depends on whether the entity is a workflow step. Confirming
        // finishes the hosting activity.
        BinderActionUtil.showActionContentUpdatedAlert(
            requireContext(),
            (entity.workflowStep != null), typeTitle,
            DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                finishOnConfirm(
                    dialog, which
                )
            })
    }

    private fun showEditWarning() {
        // Title, message and positive label all switch on binder.isStandardType; only the positive
        // button continues to launchEditAction.
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(
                if (binder.isStandardType) R.string.Step_in_progress else R.string.Action_in_progress
            )
            .setMessage(
                if (binder.isStandardType) R.string.edit_step_msg else R.string.This_action_has_already_started_and_the_assignee_can_review_and_act_on_the_step_while_you_are_editing_Any_already_completed_progress_will_be_lost
            )
            .setNegativeButton(R.string.Cancel, null)
            .setPositiveButton(
                if (binder.isStandardType) R.string.Edit_step else R.string.Edit,
                DialogInterface.OnClickListener { dialog: DialogInterface?, which: Int ->
                    this.launchEditAction(
                        dialog, which
                    )
                })
            .show()
    }

    private fun launchEditAction(dialog: DialogInterface?, which: Int) {
        startActivity(
            NewActionActivity.createEditIntent(
                requireContext(),
                binderId,
                entity as BinderTransaction,
                stepPosition
            )
        )
    }

    private fun finishOnConfirm(dialog: DialogInterface?, which: Int) {
        requireActivity().finish()
    }

    private fun onReopenConfirm(dialog: DialogInterface?, which: Int) {
        // Resubmits the first and only step; canReopen allows reopening only when loadSteps() has
        // exactly one element.
        presenter.submitStep((entity as BinderTransaction).loadSteps()[0] as BinderTransaction.Step)
    }

    override fun showPreview(item: FeedItem?) {
        super.showPreview(item)
    }

    /**
     * Each ID is used both when the item is added and when it is matched in onOptionsItemSelected,
     * so the values must stay distinct.
     */
    companion object {
        private const val TAG: String = "ActionDetailsFragment"
        private const val MENU_ID_EDIT_CONTENT = 1034
        private const val MENU_ID_EDIT_DUE = 1027
        private const val MENU_ID_REOPEN = 1032
        private const val MENU_ID_DELETE = 1028
        private const val MENU_ID_REMOVE_STEP = 1035
        private const val MENU_ID_ADD_STEP_AFTER = 1036
    }
}
