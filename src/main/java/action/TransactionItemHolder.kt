/*
 * Renders one workflow transaction row inside a flow list: an approval, an acknowledgement or a
 * file request. It extends TransactionDetailsView and serves as its own ListItemRenderer.
 * Construction reads a preview mode from the fragment arguments, and that mode decides how
 * participants, due dates, the not-started alert and placeholder buttons are bound. Binding builds
 * action buttons from the current step, and a tap goes through onActionClicked, which either opens
 * a stack page or widens the button, shows a processing view and reports a response code to the
 * action listener. updateActionButton later replaces the processing view with a result badge, and
 * expanded and resultShown track this until a delayed reset calls onBindComplete.
 */
package action

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import acknowledge.AcknowledgeAttachmentsFragment
import app.binder.files.BinderItemViewHolder
import app.binder.model.BoardUser
import app.binder.process.TransactionDetailsView
import app.deeplink.SessionUtils
import app.filerequest.FileRequestUploadFilesFragment
import app.util.DateTimeUtils
import util.UserNames
import binder.transaction.ui.TransactionDetailViewHolder
import com.google.android.material.color.MaterialColors
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.binder.ui.common.MXStackActivity
import com.belrazo.binder.ui.util.DimenUtil
import com.belrazo.binder.ui.vo.BinderTransactionVO
import com.belrazo.binder.ui.vo.UserObjectVO
import com.belrazo.mepsdk.R
import com.belrazo.mepsdk.widget.CoverHelper
import com.belrazo.mepsdk.widget.MXCoverView
import core.AppContext
import org.parceler.Parcels

/**
 * All constructor arguments except mFragmentArgs go straight to TransactionDetailsView.
 * mFragmentArgs is kept as fragmentArgs and also supplies the preview type in init, so the role
 * lookups in bindItem depend on that Bundle carrying those entries.
 */
class TransactionItemHolder(
    context: Context?, itemView: View?, onItemClickListener: BinderItemViewHolder.ItemActionListener?,
    transactionButtonActionsListener: TransactionDetailViewHolder.TransactionActionListener?,
    isFromOverView: Boolean, mFragmentArgs: Bundle
) : TransactionDetailsView(
    context, itemView, onItemClickListener, transactionButtonActionsListener,
    isFromOverView
), ListItemRenderer {
    /**
     * These views are looked up in init and any of them can be null when the row layout lacks the
     * id, so every use below goes through a null check or a safe call.
     */
    private val typeView: TextView?
    private val notStartedAlertView: TextView?
    private val typeIconView: ImageView?
    private val fileRequestInfoView: TextView?
    private val fileRequestLayout: View?
    private val attachmentListLayout: LinearLayout?
    private val fragmentArgs: Bundle
    /**
     * True while a result badge (Approved, Acknowledged or Declined) is on screen. It stops
     * updateActionButton from posting the badge twice and stops animateActionButton from bringing
     * back the processing view; the delayed reset in updateActionButton clears it.
     */
    private var resultShown = false

    /** 100: role labels, 101: assigned roles, 102: transaction preview (from the fragment arguments). */
    private var previewType: Int = 102
    /**
     * Either switches straight to the processing state (isAnimateChildren true, where view is not
     * used) or first widens the tapped button. Example: a 100 px button with an 8 dp margin of 24
     * px at density 3 gives endWidth 124, so the width animates from 100 to 248 px over 500 ms.
     * When the animation ends, the secondary row is hidden, the button gets weighted params back
     * and the processing view starts unless a result is already shown.
     */
    private fun animateActionButton(view: View, isAnimateChildren: Boolean) {
        if (isAnimateChildren) {
            secondaryButtonsLayout.setVisibility(View.GONE)
            if (!resultShown) {
                processingView.setVisibility(View.VISIBLE)
                processingView.start()
            }
        } else {
            val margin: Int = DimenUtil.dpToPx(AppContext.get(), 8f)
            // Width 0 with weight 1 lets each button take an equal share of the row; these are the
            // params restored once the widening animation ends.
            val params: LinearLayout.LayoutParams =
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            params.setMargins(margin, 0, margin, 0)
            val endWidth: Int = view.getWidth() + margin
            val animator = ValueAnimator.ofInt(view.getWidth(), endWidth * 2)
            animator.setDuration(500)
            // Each frame writes the animated int into the button's current layout params and
            // requests layout. The fresh params set in onAnimationEnd are what return the button
            // to an equal share of the row.
            animator.addUpdateListener { animation ->
                val value = animation.animatedValue as Int
                view.getLayoutParams().width = value
                view.requestLayout()
            }
            animator.start()
            // Only onAnimationEnd does work here; the other overrides just forward to the adapter.
            animator.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                    super.onAnimationCancel(animation)
                }

                override fun onAnimationEnd(animation: Animator) {
                    super.onAnimationEnd(animation)
                    secondaryButtonsLayout.setVisibility(View.GONE)
                    view.setLayoutParams(params)
                    if (!resultShown) {
                        processingView.setVisibility(View.VISIBLE)
                        processingView.start()
                    }
                }

                override fun onAnimationPause(animation: Animator) {
                    super.onAnimationPause(animation)
                }

                override fun onAnimationRepeat(animation: Animator) {
                    super.onAnimationRepeat(animation)
                }

                override fun onAnimationResume(animation: Animator) {
                    super.onAnimationResume(animation)
                }

                override fun onAnimationStart(animation: Animator) {
                    super.onAnimationStart(animation)
                }
            })
        }
    }

    /**
     * Opens the acknowledgement review page in a stack activity. The current item is copied into a
     * BinderTransactionVO and wrapped with Parceler so it can travel in the Bundle, and the
     * holder's isFromOverview flag is passed on.
     */
    private fun openReviewPage() {
        val bundle = Bundle()
        val vo = BinderTransactionVO()
        vo.copyFrom(item)
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo))
        bundle.putBoolean("extra_is_from_transaction_overview", isFromOverview)
        DimenUtil.startStackActivity(
            context,
            MXStackActivity::class.java,
            AcknowledgeAttachmentsFragment::class.java.getName(),
            bundle
        )
    }

    /**
     * Opens FileRequestUploadFilesFragment in a stack activity with the same wrapped transaction
     * copy as openReviewPage; the dest_binder_id entry is filled with the item's display title.
     */
    private fun openBinderPage() {
        val bundle = Bundle()
        val vo = BinderTransactionVO()
        vo.copyFrom(item)
        bundle.putParcelable("BinderTransactionVO", Parcels.wrap(vo))
        bundle.putString("dest_binder_id", item.getDisplayTitle())
        DimenUtil.startStackActivity(
            context,
            MXStackActivity::class.java,
            FileRequestUploadFilesFragment::class.java.getName(),
            bundle
        )
    }

    /**
     * Reports an acknowledgement that needs no review page by calling the listener's onSelected;
     * nothing happens when no listener is set.
     */
    private fun dispatchFinish() {
        if (listener != null) {
            listener.onSelected()
        }
    }

    /**
     * Adds disabled placeholder buttons that show what a participant would see. bindActions uses
     * it for mock items and onBindItem uses it for preview types 100 and 101. It appends to
     * secondaryButtonsLayout without clearing it; bindActions clears the row before calling it.
     */
    private fun addActionButtons() {
        if (buttonsLayout != null) {
            buttonsLayout.setVisibility(View.VISIBLE)
        }
        if (secondaryButtonsLayout != null) {
            secondaryButtonsLayout.setVisibility(View.VISIBLE)
        }
        val margin: Int = DimenUtil.dpToPx(AppContext.get(), 8f)
        val params: LinearLayout.LayoutParams =
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        params.setMargins(margin, 0, margin, 0)
        // 10: approval, 20: acknowledgement, 30: file request
        when (item.getType()) {
            // Approval shows Decline (outlined) and then Approve (filled); this order of addView
            // calls puts Approve second in the row.
            10 -> {
                var view: View = LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_details_action_outlined_button, null, false)
                var button = view.findViewById<Button>(R.id.btn_action_1)
                button.setEnabled(false)
                button.setText(R.string.Decline)
                secondaryButtonsLayout.addView(view)
                button.setLayoutParams(params)
                view = LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_details_action_filled_button, null, false)
                button = view.findViewById(R.id.btn_action_1)
                button.setEnabled(false)
                button.setText(R.string.Approve)
                secondaryButtonsLayout.addView(view)
                button.setLayoutParams(params)
            }
            // The label follows the first action of the first step: Review_acknowledge when that
            // action forces reading, and Acknowledge when it does not or when there is no step or
            // no action. Transaction references are not checked here, unlike in bindActions.
            20 -> {
                val view: View = LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_details_action_filled_button, null, false)
                val button = view.findViewById<Button>(R.id.btn_action_1)
                button.setEnabled(false)
                val transactionSteps: List<BinderTransaction.Step> = item.steps
                if (!transactionSteps.isEmpty()) {
                    val step = transactionSteps[0]
                    if (!step.actions.isEmpty()) {
                        val action = step.actions[0]
                        if (action.forceRead) {
                            button.setText(R.string.Review_acknowledge)
                        } else {
                            button.setText(R.string.Acknowledge)
                        }
                    } else {
                        button.setText(R.string.Acknowledge)
                    }
                } else {
                    button.setText(R.string.Acknowledge)
                }
                button.setLayoutParams(params)
                secondaryButtonsLayout.addView(view)
            }
            // A file request always gets a single Upload_Files placeholder.
            30 -> {
                val view: View = LayoutInflater.from(context)
                    .inflate(R.layout.layout_action_details_action_filled_button, null, false)
                val button = view.findViewById<Button>(R.id.btn_action_1)
                button.setEnabled(false)
                button.setText(R.string.Upload_Files)
                button.setLayoutParams(params)
                secondaryButtonsLayout.addView(view)
            }
        }
    }

    /**
     * Shows the due date only when expirationDate is above zero. For mock items the value is
     * formatted as a duration, worded as after starting in preview 102 and as after creation
     * otherwise. Real items show a due date formatted with a flag that is set when the status is
     * 30 or more.
     */
    override fun bindExpiry() {
        val typeCode: Int = item.getStatus()
        val dueDate: Long = item.getExpirationDate()
        if (expiryDateView != null) {
            expiryDateView.setVisibility(if (dueDate > 0) View.VISIBLE else View.GONE)
            if (dueDate > 0) {
                if (item.isMock()) {
                    expiryDateView.setTextColor(
                        MaterialColors.getColor(
                            expiryDateView,
                            R.attr.colorOnSurfaceVariant
                        )
                    )
                    if (previewType == 102) {
                        expiryDateView.setText(
                            context.getResources()
                                .getString(
                                    R.string.Due_date_After_Starting,
                                    DateTimeUtils.formatDuration(context, dueDate)
                                )
                        )
                    } else {
                        expiryDateView.setText(
                            context.getResources()
                                .getString(
                                    R.string.Due_date_After_Creation,
                                    DateTimeUtils.formatDuration(context, dueDate)
                                )
                        )
                    }
                } else {
                    expiryDateView.setText(
                        DateTimeUtils.formatDueDate(
                            context,
                            dueDate,
                            typeCode >= 30
                        )
                    )
                    // Only statuses below 30 can turn the date red. Example: status 20 with a due
                    // date one hour ago fails isToday when that hour falls on the previous day,
                    // then passes the past check and takes colorError. The same date with status
                    // 30 stays on colorOnSurfaceVariant.
                    if (typeCode < 30) {
                        if (DateTimeUtils.isToday(dueDate)) {
                            expiryDateView.setTextColor(
                                MaterialColors.getColor(
                                    expiryDateView,
                                    R.attr.colorError
                                )
                            )
                        } else if (dueDate < System.currentTimeMillis()) {
                            expiryDateView.setTextColor(
                                MaterialColors.getColor(
                                    expiryDateView,
                                    R.attr.colorError
                                )
                            )
                        } else {
                            expiryDateView.setTextColor(
                                MaterialColors.getColor(
                                    expiryDateView,
                                    R.attr.colorOnSurfaceVariant
                                )
                            )
                        }
                    } else {
                        expiryDateView.setTextColor(
                            MaterialColors.getColor(
                                expiryDateView,
                                R.attr.colorOnSurfaceVariant
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Type 30 renders into attachmentListLayout; other types render into attachmentList inside
     * attachmentContainer. For a file request, submitted files are listed only when the first
     * step's status is 20, and an empty list or any other status shows the file-request info text
     * instead. Type 30 expects the item to have at least one step.
     */
    override fun bindAttachments(items: List<TodoEntity>) {
        if (item.getType() == 30) {
            val stepStatus: Int = item.steps.get(0).status
            if (stepStatus == 20) {
                if (!items.isEmpty()) {
                    if (attachmentListLayout != null) {
                        attachmentListLayout.setVisibility(View.VISIBLE)
                    }
                    if (fileRequestInfoView != null) {
                        fileRequestInfoView.setVisibility(View.GONE)
                    }
                } else {
                    if (attachmentListLayout != null) {
                        attachmentListLayout.setVisibility(View.GONE)
                    }
                    if (fileRequestInfoView != null) {
                        fileRequestInfoView.setVisibility(View.VISIBLE)
                    }
                }
                // Rows are cleared before they are added again, so binding the same holder again
                // does not stack duplicate attachment rows.
                if (attachmentListLayout != null) {
                    attachmentListLayout.removeAllViews()
                }
                for (entity in items) {
                    addAttachmentView(entity)
                }
            } else {
                if (attachmentListLayout != null) {
                    attachmentListLayout.setVisibility(View.GONE)
                }
                if (fileRequestInfoView != null) {
                    fileRequestInfoView.setVisibility(View.VISIBLE)
                }
            }
        } else {
            attachmentContainer.setVisibility(if (!items.isEmpty()) View.VISIBLE else View.GONE)
            if (attachmentList != null) {
                attachmentList.removeAllViews()
            }
            for (entity in items) {
                addAttachmentView(entity)
            }
        }
    }

    /**
     * Rebuilds the action row from scratch on every bind. The row is hidden and emptied first,
     * then mock items get placeholders from addActionButtons and real items get one button per
     * step action. A step with no actions leaves the row hidden and returns before
     * secondaryButtonsLayout is made visible.
     */
    override fun bindActions(
        transaction: BinderTransaction,
        step: BinderTransaction.Step,
        enabled: Boolean
    ) {
        if (buttonsLayout != null) {
            buttonsLayout.setVisibility(View.GONE)
        }
        if (secondaryButtonsLayout != null) {
            secondaryButtonsLayout.removeAllViews()
        }
        if (item.isMock()) {
            addActionButtons()
        } else {
            val actions: List<BinderTransaction.StepAction>? = step.actions
            if (actions.isNullOrEmpty()) {
                if (buttonsLayout != null) {
                    buttonsLayout.setVisibility(View.GONE)
                }
                return
            } else {
                if (buttonsLayout != null) {
                    buttonsLayout.setVisibility(View.VISIBLE)
                }
                var i = 0
                for (action in actions) {
                    var layoutResId: Int = -1
                    // The branding style picks the filled button; any other style, null included,
                    // picks the outlined one.
                    if (TextUtils.equals(action.style, "branding")) {
                        layoutResId = R.layout.layout_action_details_action_filled_button
                    } else {
                        layoutResId = R.layout.layout_action_details_action_outlined_button
                    }
                    val view: View = LayoutInflater.from(context).inflate(layoutResId, null, false)
                    val button = view.findViewById<Button>(R.id.btn_action_1)
                    val margin: Int = DimenUtil.dpToPx(AppContext.get(), 8f)
                    val params: LinearLayout.LayoutParams =
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    params.setMargins(margin, 0, margin, 0)
                    button.setLayoutParams(params)
                    // A button is enabled when the flow is in progress (the caller's flag) and the
                    // holder is enabled (the user may act in this conversation).
                    button.setEnabled(enabled && this.enabled)
                    button.setTag(action)
                    // Text is chosen by action type, and an unrecognized type keeps whatever text
                    // the inflated layout has. Review_acknowledge needs both forceRead and at
                    // least one transaction reference, the same references check onActionClicked
                    // uses before opening the review page.
                    if (TextUtils.equals(action.type, "ACTION_TYPE_APPROVE")) {
                        button.setText(R.string.Approve)
                    } else if (TextUtils.equals(action.type, "ACTION_TYPE_DECLINE")) {
                        button.setText(R.string.Decline)
                    } else if (TextUtils.equals(
                            action.type,
                            "ACTION_TYPE_ACKNOWLEDGE"
                        )
                    ) {
                        if (action.forceRead && !transaction.references.isEmpty()) {
                            button.setText(R.string.Review_acknowledge)
                        } else {
                            button.setText(R.string.Acknowledge)
                        }
                    } else if (TextUtils.equals(action.type, "ACTION_TYPE_CONFIRM")) {
                        button.setText(R.string.Confirm)
                    } else if (TextUtils.equals(action.type, "ACTION_TYPE_REOPEN")) {
                        button.setText(R.string.Reopen)
                    } else if (TextUtils.equals(action.type, "ACTION_TYPE_UPLOAD")) {
                        button.setText(R.string.Upload_Files)
                    }
                    // The lambda captures this bind's transaction, step and action, so a tap
                    // reports the values that were current when the row was built.
                    button.setOnClickListener(View.OnClickListener {
                        onActionClicked(
                            button,
                            transaction,
                            step,
                            action
                        )
                    })
                    secondaryButtonsLayout.addView(view)
                    i++
                }
            }
            secondaryButtonsLayout.setVisibility(View.VISIBLE)
        }
    }

    /**
     * Drives the feedback after a tap. When expanded (set by onActionClicked or retryAction), a
     * file request shows the processing view for 500 ms and then collapses, while a step that
     * reached status 20 or 30 shows a result badge for 3000 ms. Rows that are not expanded use the
     * parent behavior. After either delay, expanded and resultShown are reset, the buttons are
     * hidden and onBindComplete is called.
     */
    override fun updateActionButton(position: Int, step: BinderTransaction.Step?) {
        // Access level 30, or a workflow step with status 50, hides all action UI. Status 50 is
        // the same condition isSkipped reports.
        if (getLastWorkflowStatus() != 30 && !(item.workflowStep != null && item.workflowStep.status == 50)) {
            if (expanded) {
                if (item.getType() == 30) {
                    buttonsLayout.setVisibility(View.VISIBLE)
                    secondaryButtonsLayout.setVisibility(View.GONE)
                    processingView.setVisibility(View.VISIBLE)
                    approvedView.setVisibility(View.GONE)
                    // File requests get no badge, so the processing view shows only for this short
                    // delay before the row collapses.
                    approvedView.postDelayed(Runnable {
                        expanded = false
                        resultShown = false
                        approvedView.setVisibility(View.GONE)
                        buttonsLayout.setVisibility(View.GONE)
                        onBindComplete()
                    }, 500)
                    return
                }
                // A null step, or a status other than 20 or 30, leaves the processing view running
                // until a later call.
                if (step != null) {
                    if (step.status == 20 || step.status == 30) {
                        if (!resultShown) {
                            buttonsLayout.setVisibility(View.VISIBLE)
                            secondaryButtonsLayout.setVisibility(View.GONE)
                            processingView.setVisibility(View.GONE)
                            if (approvedView != null) {
                                approvedView.setVisibility(View.VISIBLE)
                                // Example: an approval step with status 20 shows a green Approved
                                // and an acknowledgement with 20 shows Acknowledged; any type with
                                // status 30 shows a red Declined. File requests never reach this
                                // point because they returned above.
                                if (step.status == 20) {
                                    approvedView.setTextColor(
                                        context.getResources()
                                            .getColor(R.color.color_actions_green)
                                    )
                                    if (item.getType() == 10) {
                                        approvedView.setText(context.getString(R.string.Approved))
                                    } else if (item
                                            .getType() == 20
                                    ) {
                                        approvedView.setText(context.getString(R.string.Acknowledged))
                                    }
                                    approvedView.setBackgroundResource(R.drawable.transaction_btn_approved)
                                } else if (step.status == 30) {
                                    approvedView.setText(context.getString(R.string.Declined))
                                    approvedView.setBackgroundResource(R.drawable.transaction_btn_declined)
                                    approvedView.setTextColor(
                                        context.getResources().getColor(R.color.colorNegative)
                                    )
                                }
                                // Set before the reset is posted, so a rebind during the 3000 ms
                                // does not post a second badge and a second reset.
                                resultShown = true
                                approvedView.postDelayed(Runnable {
                                    expanded = false
                                    resultShown = false
                                    approvedView.setVisibility(View.GONE)
                                    buttonsLayout.setVisibility(View.GONE)
                                    onBindComplete()
                                }, 3000)
                            }
                        }
                    }
                }
            } else {
                super.updateActionButton(position, step)
            }
        } else {
            // Canceled or skipped rows never show the buttons or the badge.
            if (buttonsLayout != null) {
                buttonsLayout.setVisibility(View.GONE)
            }
            if (approvedView != null) {
                approvedView.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Status 50 on the workflow step marks the row as skipped; a null item or a null workflow step
     * counts as not skipped.
     */
    override fun isSkipped(): Boolean {
        return item != null
                && item.workflowStep != null && item.workflowStep
                .status == 50
    }

    /**
     * Fills one participant row in a way that depends on previewType. In 100 and 101 the user id
     * is matched against map keys by case-sensitive prefix, and the first key in the map's
     * iteration order that is a prefix wins, so two keys where one starts with the other can both
     * match the same id. An empty id, a missing map or no match leaves the row views as they were,
     * except that mode 100 always hides externalIv.
     */
    override fun bindItem(
        user: BoardUser,
        cover: MXCoverView, title: TextView, label: TextView, externalIv: ImageView
    ) {
        val id: String? = user.getUserId()
        // 100: role labels, 101: assigned roles, 102: transaction preview
        when (previewType) {
            // In role-label mode, a match sets the title to the mapped label, hides the label view
            // and shows the row user's cover.
            100 -> {
                val assignedRoleNames: MutableMap<String?, String?>? =
                    Parcels.unwrap<MutableMap<String?, String?>?>(
                        fragmentArgs.getParcelable<Parcelable?>(
                            "workflow_role_labels"
                        )
                    )
                if (assignedRoleNames != null) {
                    for (roleKeyName in assignedRoleNames.keys) {
                        if (TextUtils.isEmpty(id)) continue
                        if (id!!.startsWith(roleKeyName!!, false)) {
                            title.setText(assignedRoleNames.get(roleKeyName))
                            label.setVisibility(View.GONE)
                            CoverHelper.showUserCover(cover, user, false)
                            break
                        }
                    }
                }
                externalIv.setVisibility(View.GONE)
            }
            // In assigned-role mode the mapped user replaces the row's own user: cover,
            // pending-member badge, myself label and name all come from the converted
            // UserObjectVO. A matching key with a null value still ends the search without
            // changing anything.
            101 -> {
                val assignedUserMap: MutableMap<String?, UserObjectVO?>? =
                    Parcels.unwrap<MutableMap<String?, UserObjectVO?>?>(
                        fragmentArgs.getParcelable<Parcelable?>(
                            "workflow_assigned_roles"
                        )
                    )
                if (assignedUserMap != null) {
                    for (roleKeyName in assignedUserMap.keys) {
                        if (TextUtils.isEmpty(id)) continue
                        if (id!!.startsWith(roleKeyName!!, false)) {
                            val userVO: UserObjectVO? = assignedUserMap.get(roleKeyName)
                            if (userVO != null) {
                                val user = userVO.toUserObject()
                                CoverHelper.showUserCover(cover, user, false)
                                externalIv.setVisibility(if (SessionUtils.isPendingMember(user)) View.VISIBLE else View.GONE)
                                label.setVisibility(if (user.isMyself()) View.VISIBLE else View.GONE)
                                title.setText(UserNames.getNameOrDefault(user))
                            }
                            break
                        }
                    }
                }
            }
            // Plain preview shows the row's own user, titled with its group name.
            102 -> {
                label.setVisibility(if (user.isMyself()) View.VISIBLE else View.GONE)
                title.setText(UserNames.getGroupName(user))
                CoverHelper.showUserCover(cover, user, false)
                externalIv.setVisibility(if (SessionUtils.isPendingMember(user)) View.VISIBLE else View.GONE)
            }
        }
    }

    /**
     * Runs after the parent bind and then sets the type-specific header views. Example: a mock
     * file request in preview 102 with last workflow status 10 shows the not-started alert, the
     * file-request layout and the File_Request label and icon. Because 102 is neither 100 nor 101,
     * it gets no placeholder buttons from here.
     */
    override fun onBindItem(position: Int) {
        super.onBindItem(position)
        // A flow's rows can bind before its transaction is set; they bind again when it arrives.
        if (item == null) return
        if (notStartedAlertView != null) {
            // The not-started alert shows only for a mock item in the transaction preview (102)
            // viewed with last workflow status 10.
            notStartedAlertView.setVisibility(
                if ((item
                        .isMock() && previewType == 102) && getLastWorkflowStatus() == 10
                ) View.VISIBLE else View.GONE
            )
        }
        when (item.getType()) {
            10 -> {
                typeView?.setText(R.string.Approval)
                typeIconView?.setImageResource(R.drawable.ic_action_type_approval)
            }
            20 -> {
                typeView?.setText(R.string.Acknowledgement)
                typeIconView?.setImageResource(R.drawable.ic_action_type_ackownledgement)
            }
            30 -> {
                if (fileRequestLayout != null) {
                    fileRequestLayout.setVisibility(View.VISIBLE)
                }
                typeView?.setText(R.string.File_Request)
                typeIconView?.setImageResource(R.drawable.ic_action_type_file_request)
            }
        }
        // Role previews (100 and 101) get the disabled placeholder buttons.
        if (previewType == 100 || previewType == 101) {
            addActionButtons()
        }
    }

    /**
     * Adds one attachment row for the entity's first reference; an entity with no references adds
     * nothing. The row goes into attachmentListLayout for file requests and into attachmentList
     * otherwise, so bindAttachments clears the matching container before calling this.
     */
    override fun addAttachmentView(entity: TodoEntity) {
        var refrence: EntityBase? = null
        val refrences: MutableList<EntityBase?>? = entity.getReferences()
        if (!refrences.isNullOrEmpty()) {
            refrence = refrences[0]
        }
        if (refrence != null) {
            val attachmentView: View = LayoutInflater.from(context)
                .inflate(R.layout.mx_item_action_attachments, null)
            if (item.getType() == 30) {
                if (attachmentListLayout != null) {
                    attachmentListLayout.addView(attachmentView)
                }
            } else {
                attachmentList.addView(attachmentView)
            }
            val nameTextView = attachmentView.findViewById<TextView>(R.id.tv_name)
            val desTextView = attachmentView.findViewById<TextView>(R.id.tv_des)
            val thumbnail = attachmentView.findViewById<ImageView>(R.id.iv_thumbnail)
            desTextView.setVisibility(View.VISIBLE)
            // File-request rows name who submitted the file; other rows show the file subtitle.
            // INVISIBLE keeps the description's space when there is no subtitle or the reference
            // is not a BinderFile.
            if (item.getType() == 30) {
                val subject = context.getString(
                    R.string.Submitted_by_x,
                    UserNames.getGroupDisplayName(entity.getCreator())
                )
                desTextView.setText(subject)
            } else {
                if (refrence is BinderFile) {
                    val subTitle = FileViewHolder.getSubtitle(context, refrence as BinderFile)
                    if (subTitle.length > 0) {
                        desTextView.setText(subTitle)
                    } else {
                        desTextView.setVisibility(View.INVISIBLE)
                    }
                } else {
                    desTextView.setVisibility(View.INVISIBLE)
                }
            }
            // Name and thumbnail come only from BinderFile references; other reference types show
            // an empty name and leave the thumbnail as the layout sets it.
            if (refrence is BinderFile) {
                nameTextView.setText(FileViewHolder.getDisplayName(context, refrence as BinderFile))
            } else {
                nameTextView.setText("")
            }
            if (refrence is BinderFile) {
                FileViewHolder.bindThumbnail(refrence as BinderFile, thumbnail)
            }
            // The click hands the reference to the listener's onItemAction; with a null listener
            // the click is ignored.
            val finalRefrence: EntityBase? = refrence
            attachmentView.setOnClickListener(View.OnClickListener {
                if (listener != null) {
                    listener.onItemAction(finalRefrence)
                }
            })
        }
    }

    /**
     * Sends the stored step action again with response code 20 and goes straight to the processing
     * state without widening a button. currentStep, currentAction and currentView are set by
     * onActionClicked in its acknowledgement branch.
     */
    override fun retryAction() {
        expanded = true
        animateActionButton(currentView, true)
        if (actionListener != null) {
            actionListener.onStepActionClicked(
                currentStep, currentAction,
                20
            )
        }
    }

    /**
     * Handles a tap on one action button, and onTransactionChanged is reported first for every
     * type. Approvals widen the tapped button and send response code 30 for ACTION_TYPE_DECLINE
     * and 20 for any other action type.
     */
    override fun onActionClicked(
        view: Button, transaction: BinderTransaction, step: BinderTransaction.Step,
        action: BinderTransaction.StepAction
    ) {
        if (actionListener != null) {
            actionListener.onTransactionChanged()
        }
        when (item.getType()) {
            10 -> {
                expanded = true
                animateActionButton(view, false)
                val responseCode: Int =
                    if (TextUtils.equals(action.type, "ACTION_TYPE_DECLINE")
                    ) 30 else 20
                if (actionListener != null) {
                    actionListener.onStepActionClicked(step, action, responseCode)
                }
            }
            // Acknowledgement stores the step, action and button for retryAction. The review page
            // opens when the step's first action forces reading and the transaction has
            // references; otherwise the listener is told the item is done and no response code is
            // sent from here.
            20 -> {
                currentStep = step
                currentAction = action
                currentView = view
                if (step.actions[0].forceRead && !transaction.references.isEmpty()) {
                    openReviewPage()
                    return
                }
                dispatchFinish()
            }
            // For a file request, the step's position decides. The first step opens the upload
            // page, and later steps widen the button and then either reopen through
            // onStepsSelected with all steps or send code 20. indexOf uses equality, so a step not
            // found in transaction.steps gives -1 and takes the later-step branch.
            30 ->
                if (transaction.steps.indexOf(step) == 0) {
                    openBinderPage()
                } else {
                    expanded = true
                    animateActionButton(view, false)
                    // reopen
                    if (TextUtils.equals(action.type, "ACTION_TYPE_REOPEN")) {
                        if (actionListener != null) {
                            actionListener.onStepsSelected(transaction.steps, action)
                        }
                    } else {
                        if (actionListener != null) {
                            actionListener.onStepActionClicked(
                                step,
                                action,
                                20
                            )
                        }
                    }
                }
        }
    }

    /**
     * The holder is its own renderer, so previewTypeCode, isSelectable and isCanceled below answer
     * for this row.
     */
    override fun getFlowHelper(): ListItemRenderer {
        return this
    }
    /**
     * Exposes the preview mode read in init: 100, 101, 102 or any other int the arguments carry.
     */
    override val previewTypeCode: Int
        get() {
            return previewType
        }
    override val isSelectable: Boolean
        get() {
            // Only mock items with last workflow status 10 or lower are selectable.
            return item.isMock && getLastWorkflowStatus() <= 10
        }
    /**
     * Last workflow status 30 counts as canceled; updateActionButton uses the same value to hide
     * the action UI.
     */
    override fun isCanceled(): Boolean {
        return getLastWorkflowStatus() == 30
    }

    /**
     * itemView must be non-null here because it is dereferenced with !!, while the other lookups
     * may return null. A missing workflow_preview_type falls back to 102, the plain transaction
     * preview.
     */
    init {
        this.fragmentArgs = mFragmentArgs
        typeView = itemView!!.findViewById(R.id.tv_type)
        notStartedAlertView = itemView.findViewById(R.id.tv_not_started_alert)
        typeIconView = itemView.findViewById(R.id.iv_type)
        fileRequestInfoView = itemView.findViewById(R.id.tv_fr_info)
        fileRequestLayout = itemView.findViewById(R.id.layout_file_request)
        attachmentListLayout = itemView.findViewById(R.id.layout_transaction_attachment_list_2)
        previewType = mFragmentArgs.getInt(
            "workflow_preview_type",
            102
        )
    }
}
