/*
 * Renders one to-do step of a workflow as a card: title, note, due date, attachments, reminder, an
 * assignee row, a status label and a complete button. onBindItem runs the base bind and then
 * bindTodoItem, which picks the button area from the item's state (completed, canceled status 30,
 * mock, pending or just approved), sets the progress text and fills each section, ending with
 * bindStepView for the assignee row. The fields actionPending and approvedShown carry state
 * between binds: onClick sets actionPending and calls listener.onCompleteTodo, and showApproved
 * shows the completed badge and posts message 101, which hides it three seconds later. The preview
 * type in position (100, 101 or 102, read from arguments) changes due-date wording and whether
 * role names from the arguments bundle replace the assignee's name.
 */
package todo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.TodoEntity;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.ui.vo.UserObjectVO;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.binder.ui.widget.ProcessingView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.util.Log;

import app.binder.files.BinderItemViewHolder;
import app.binder.model.BoardUser;
import app.binder.model.WorkflowStep;
import app.binder.process.TransactionStepRenderer;
import app.deeplink.SessionUtils;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.DateTimeUtils;
import util.UserNames;

import com.belrazo.binder.ui.util.UiUtils;

import action.AttachmentViewsKt;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.parceler.Parcels;

import core.AppContext;

public class TodoFlowViewHolder extends BinderItemViewHolder<TaskEntity> {
    /**
     * Shown only by onBindItem, for a mock item in the 102 preview whose last workflow status is
     * 10; hidden in every other case.
     */
    private TextView notStartedAlert;
    private TextView typeText;
    private ImageView typeIcon;
    private TextView titleText;
    private TextView subtitleText;
    private TextView expiryDateText;
    private ViewGroup attachmentLayout;
    private LinearLayout attachmentList;
    private Button actionButton;
    private TextView approvedText;
    private TextView reminderText;

    private View buttonsLayout;
    private ProcessingView processingView;

    private LinearLayout stepContainer;
    private TextView progressCountText;
    private Space spacer;

    /**
     * Holds workflow_preview_type, read once in the constructor, and the parceled role maps that
     * bindAssigneeName reads in previews 100 and 101.
     */
    private Bundle arguments;

    /**
     * Set in onClick when the complete button is tapped; while true and no badge is showing,
     * bindTodoItem shows the processing view in place of the button. Cleared by showApproved or by
     * the rebind after a badge.
     */
    private boolean actionPending = false;
    /**
     * True from an animated showApproved until message 101 is handled or the next bindTodoItem
     * resets it.
     */
    private boolean approvedShown = false;

    /**
     * Reset at the start of each bindTodoItem, set by any branch that shows the button area and by
     * bindReminder, and applied to spacer as the last step of bindTodoItem.
     */
    private boolean spaceVisible = false;

    /**
     * Always passes false for menuAvailable to the private constructor.
     */
    public TodoFlowViewHolder(Context context, View parent, ItemActionListener listener, Bundle arguments) {
        this(context, parent, listener, false, arguments);
    }

    /**
     * Decides whether the button area is visible. Completed items and canceled workflows (status
     * 30) never show it; a plain task hides it when isAssignedToOther is true, and a workflow step
     * hides it when assigned to someone else. A workflow step with no assignee passes this check,
     * whereas canAct rejects it, so such a step shows a disabled button.
     */
    private boolean canShowActions() {
        if (this.item.isCompleted()) return false;

        if (this.item.getWorkflowStep() == null && isAssignedToOther()) {
            return false;
        }
        if (this.item.getWorkflowStep() != null) {
            if (this.item.getAssignee() != null && !this.item.getAssignee().isMyself()) {
                return false;
            }
        }
        int level = this.getLastWorkflowStatus();
        if (level == 30) return false;

        return true;
    }

    /**
     * Only id 2022, the single entry added by showReassignMenu, does anything: in a role preview
     * the listener gets onClosed, otherwise onDismiss2. It returns true for every item, marking
     * the click as handled.
     */
    private boolean onReassignSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 2022) {
            if (this.isPreviewFromRoles()) {
                if (listener != null) {
                    listener.onClosed();
                }
            } else {
                if (listener != null) {
                    listener.onDismiss2();
                }
            }
        }
        return true;
    }

    private void showReassignMenu(ImageView anchorView, View v) {
        // One-entry popup anchored on the row's menu button; the id 2022 given here is what
        // onReassignSelected matches.
        PopupMenu popupMenu = new PopupMenu(this.context, anchorView);
        popupMenu.getMenu().add(0, 2022, 0, R.string.Reassign);
        popupMenu.setOnMenuItemClickListener(this::onReassignSelected);
        popupMenu.show();
    }

    private void bindDueDate(TaskEntity data) {
        // The due date value. For mock items it is a duration, for
        // real items an epoch time in milliseconds.
        long dateInMillis = data.getDueDateMillis();
        // A value of zero or less hides the label; the value is read before the null check so the
        // same value drives visibility and text.
        if (this.expiryDateText != null) {
            this.expiryDateText.setVisibility(dateInMillis > 0 ? View.VISIBLE : View.GONE);
            if (dateInMillis > 0) {
                // Mock items show a relative duration: "after starting" in the 102 preview, "after
                // creation" in any other preview type.
                if (this.item.isMock()) {
                    this.expiryDateText.setTextColor(MaterialColors.getColor(this.expiryDateText, R.attr.colorOnSurfaceVariant));
                    if (this.position == 102) {
                        this.expiryDateText.setText(this.context.getResources().getString(R.string.Due_date_After_Starting, DateTimeUtils.formatDuration(this.context, dateInMillis)));
                    } else {
                        this.expiryDateText.setText(this.context.getResources().getString(R.string.Due_date_After_Creation, DateTimeUtils.formatDuration(this.context, dateInMillis)));
                    }
                } else {
                    this.expiryDateText.setText(DateTimeUtils.formatDueDate(this.context, dateInMillis, data.isCompleted()));
                    // Open real items turn red when due today or already past; for example a due
                    // time one hour ago is not today only if it crossed midnight, yet it is below
                    // currentTimeMillis and still goes red. Completed items stay grey.
                    if (!data.isCompleted()) {
                        if (DateTimeUtils.isToday(dateInMillis)) {
                            this.expiryDateText.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                        } else if (dateInMillis < System.currentTimeMillis()) {
                            this.expiryDateText.setTextColor(ContextCompat.getColor(this.context, R.color.red));
                        } else {
                            this.expiryDateText.setTextColor(MaterialColors.getColor(this.expiryDateText, R.attr.colorOnSurfaceVariant));
                        }
                    } else {
                        this.expiryDateText.setTextColor(MaterialColors.getColor(this.expiryDateText, R.attr.colorOnSurfaceVariant));
                    }
                }
            }
        }
    }

    /**
     * Builds a Binder2 carrying only the item's binder id for the two checks. Returns true only
     * when calls are enabled for that binder, the item is not completed, and
     * BinderActionUtil.isSelfInvolved accepts the owner, creator and assignee.
     */
    protected boolean isMenuAvailable() {
        if (item == null) {
            return false;
        }

        Binder2 binder = new Binder2();
        binder.setObjectId(this.item.getBinderId());
        if (!BinderUtil2.isCallEnabled(binder)) {
            return false;
        }

        if (this.item.isCompleted()) return false;

        if (BinderActionUtil.isSelfInvolved(binder.getOwner(), this.item.getCreator(),
                this.item.getAssignee())) {
            return true;
        }
        return false;
    }

    /**
     * Editor type 10 counts as assigned to someone else whenever the current user is admin type;
     * editor type 20 does so when the item has no assignee or the assignee is not the current
     * user. Any other type returns false, as does a null item.
     */
    protected boolean isAssignedToOther() {
        if (this.item != null) {
            int editor = ((TaskEntity) this.item).getCompletableEditorType();
            if ((editor == 10 && this.currentUser.isAdminType()) ||
                    (editor == 20 && (this.item.getAssignee() == null || !this.item.getAssignee().isMyself()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drives whether the complete button is enabled. Workflow steps need all of: not mock, not
     * completed, not canceled (30) and assigned to the current user, so a null assignee yields
     * false. Plain tasks are only rejected by isAssignedToOther. A holder with enabled false
     * always returns false.
     */
    public boolean canAct() {
        if (!this.enabled) return false;

        if (this.item.getWorkflowStep() != null) {
            if (this.item.isMock()) {
                return false;
            }

            if (this.item.isCompleted()) return false;
            int level = this.getLastWorkflowStatus();
            if (level == 30) return false;

            if (this.item.getAssignee() == null || !this.item.getAssignee().isMyself()) {
                return false;
            }
            return true;
        } else {
            if (this.isAssignedToOther()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Calls without animation, or before approvedText exists, change nothing. The animated path
     * clears actionPending so the spinner gives way to the badge, then posts message 101 to hide
     * it after 3000 ms.
     */
    public void showApproved(boolean animated) {
        if (approvedText != null) {
            if (animated) {
                approvedShown = true;
                actionPending = false;
                buttonsLayout.setVisibility(View.VISIBLE);
                actionButton.setVisibility(View.GONE);
                processingView.setVisibility(View.GONE);
                approvedText.setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = 101;
                delayHandler.sendMessageDelayed(msg, 3000);
            }
        }
    }

    // Hides the completed badge once the delay set in showApproved has passed
    Handler delayHandler = new Handler() {
        // Built with the no-argument Handler constructor, so it runs on the looper of the thread
        // that created this holder.
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            // Message 101 is the only code posted (showApproved) and removed (bindTodoItem); any
            // other code is ignored.
            if (message.what == 101) {
                if (buttonsLayout != null) {
                    buttonsLayout.setVisibility(View.GONE);
                }
                if (approvedText != null) {
                    approvedText.setVisibility(View.GONE);
                }
                approvedShown = false;
            }
        }
    };

    /**
     * A null user shows Unassigned. In preview 101 the row shows the user mapped to the first role
     * key found in workflow_assigned_roles; in preview 100 it shows the matching label from
     * workflow_role_labels next to the original user. Any other case, or no match, falls back to
     * UserNames.getGroupName.
     */
    protected void bindAssigneeName(BoardUser user) {
        if (user == null) {
            bindStepView(null, context.getString(R.string.Unassigned));
        } else {
            String id = user.getUserId();
            Log.d("TodoFlowViewHolder", "getAssigneeName: userId={}", id);
            if (this.position == 101) {
                Parcelable assigned = arguments.getParcelable("workflow_assigned_roles");
                Map assignedRoles = Parcels.unwrap(assigned);
                Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, assignedRoles={}", assignedRoles);
                if (assignedRoles != null) {
                    Set<String> keys = assignedRoles.keySet();
                    for (String key : keys) {
                        // Matching is by substring, not equality: a key "abc" matches an id
                        // "role_abc_1". With several matching keys, the map's iteration order
                        // decides which one wins.
                        if (!TextUtils.isEmpty(id) && id.contains(key)) {
                            UserObjectVO vo = (UserObjectVO) assignedRoles.get(key);
                            // A match whose value is null is skipped and the search goes on with
                            // the next key, ending in the group-name fallback.
                            if (vo != null) {
                                UserBase assignedUser = vo.toUserObject();
                                Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITH_ASSIGNED_ROLES, show assigned role name");
                                bindStepView(assignedUser, UserNames.getNameOrDefault(assignedUser));
                                return;
                            }
                        }
                    }
                }
            } else if (this.position == 100) {
                Parcelable labels = arguments.getParcelable("workflow_role_labels");
                Map roleLabels = Parcels.unwrap(labels);
                Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, labels={}", roleLabels);
                if (roleLabels != null) {
                    Set<String> keys = roleLabels.keySet();
                    for (String key : keys) {
                        if (!TextUtils.isEmpty(id) && id.contains(key)) {
                            Log.d("TodoFlowViewHolder", "getAssigneeName: PREVIEW_WITHOUT_ASSIGNED_ROLES, show role name");
                            bindStepView(user, (String) roleLabels.get(key));
                            return;
                        }
                    }
                }
            }
            bindStepView(user, UserNames.getGroupName(user));
        }
    }

    public void bindTodoItem(TaskEntity todoEntity) {
        if (todoEntity == null) return;

        titleText.setText(todoEntity.getName());
        if (!TextUtils.isEmpty(todoEntity.getNote())) {
            subtitleText.setText(todoEntity.getNote());
            subtitleText.setVisibility(View.VISIBLE);
        } else {
            subtitleText.setVisibility(View.GONE);
        }

        typeText.setText(this.context.getString(R.string.To_Do_));
        typeIcon.setImageResource(R.drawable.ic_action_type_to_do);

        BoardUser assignee = todoEntity.getAssignee();
        // Cleared here so a value from the previous item bound to this holder does not leak into
        // the spacer decision.
        spaceVisible = false;
        // A canceled workflow (status 30) hides the whole button area ahead of any other state,
        // including mock and pending ones.
        if (getLastWorkflowStatus() == 30) {
            buttonsLayout.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.GONE);
            approvedText.setVisibility(View.GONE);
        } else {
            if (item.isMock()) {
                // In the 102 preview a mock step shows nothing unless assigned to the current
                // user; otherwise mock steps show the button disabled, as a preview only.
                if ((position == 102) && (assignee == null || !assignee.isMyself())) {
                    buttonsLayout.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    processingView.setVisibility(View.GONE);
                    approvedText.setVisibility(View.GONE);
                } else {
                    buttonsLayout.setVisibility(View.VISIBLE);
                    actionButton.setVisibility(View.VISIBLE);
                    processingView.setVisibility(View.GONE);
                    approvedText.setVisibility(View.GONE);
                    actionButton.setEnabled(false);

                    spaceVisible = true;
                }
            } else if (approvedShown) {
                actionPending = false;
                approvedShown = false;
                delayHandler.removeMessages(101);

                bindTodoItem(todoEntity);
            } else if (actionPending) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                approvedText.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);

                spaceVisible = true;
            } else {
                // Visibility comes from canShowActions and enabled state from canAct, so the
                // button can appear greyed out.
                if (!todoEntity.isCompleted()) {
                    actionButton.setVisibility(canShowActions() ? View.VISIBLE : View.GONE);
                    buttonsLayout.setVisibility(canShowActions() ? View.VISIBLE : View.GONE);
                    approvedText.setVisibility(View.GONE);
                    processingView.setVisibility(View.GONE);
                    actionButton.setEnabled(canAct());

                    if (canShowActions()) {
                        spaceVisible = true;
                    }
                } else {
                    // Only the outer layout is hidden here; the child views keep the visibility
                    // the last bind gave them.
                    buttonsLayout.setVisibility(View.GONE);
                }
            }
        }

        // Progress text priority: Completed, then Canceled (30), then Skip for a step with status
        // 50, otherwise the literal "0/1".
        if (this.item.isCompleted()) {
            progressCountText.setText(this.context.getString(R.string.Completed));
            progressCountText.setTextColor(this.context.getResources().getColor(R.color.transaction_approved_color));
        } else if (getLastWorkflowStatus() == 30) {
            progressCountText.setText(this.context.getString(R.string.Canceled));
            progressCountText.setTextColor(this.context.getResources().getColor(R.color.transaction_canceled_color));
        } else {
            if (this.item.getWorkflowStep() != null && this.item.getWorkflowStep().getStatus() == 50) {
                progressCountText.setText(this.context.getString(R.string.Skip));
                progressCountText.setTextColor(MaterialColors.getColor(this.progressCountText, R.attr.colorOnSurfaceVariant));
            } else {
                progressCountText.setTextColor(MaterialColors.getColor(this.progressCountText, R.attr.colorOnSurfaceVariant));
                progressCountText.setText("0/1");
            }
        }

        // bindReminder can set spaceVisible, so these calls must run before the spacer visibility
        // is applied below.
        bindDueDate(todoEntity);
        bindAttachments(todoEntity.getTodoReferences());
        bindReminder(todoEntity.getReminderTime());

        bindAssigneeName(todoEntity.getAssignee());

        spacer.setVisibility(spaceVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBindItem(int position) {
        // Here position is the parameter: when expanded, row 0 skips binding and keeps its current
        // views.
        if (this.expanded && position == 0) {
            return;
        }
        // Binding the item first matters, because the alert check below reads item, position and
        // last workflow status set by this call.
        super.onBindItem(position);

        bindTodoItem(this.item);

        // The not-started alert appears only for a mock item in the 102 preview at last workflow status
        // 10.
        if (this.item != null && this.item.isMock() && this.position == 102 && this.getLastWorkflowStatus() == 10) {
            notStartedAlert.setVisibility(View.VISIBLE);
        } else {
            notStartedAlert.setVisibility(View.GONE);
        }
    }

    /**
     * actionPending is set before the listener is called, so any rebind during or after
     * onCompleteTodo shows the processing view rather than the button. Clicks on any other view go
     * to the base class.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_action_1) {
            this.actionPending = true;
            if (this.listener != null) {
                this.listener.onCompleteTodo(true);
            }
            actionButton.setVisibility(View.GONE);
            processingView.setVisibility(View.VISIBLE);
        } else {
            super.onClick(v);
        }
    }

    /**
     * Clicks on the card as a whole do nothing for this item type.
     */
    @Override
    public void onItemClick(View v, int position) {
    }

    /**
     * Rebuilds the single assignee row from scratch on each call. The plain layout is used for
     * completed, mock, canceled (30) or skipped (50) steps, the in-progress layout otherwise, and
     * only the in-progress case starts with a fully opaque avatar.
     */
    protected void bindStepView(UserBase assignee, String name) {
        // Clearing first keeps repeated binds from stacking rows in the container.
        this.stepContainer.removeAllViews();

        boolean isInProgress = false;
        WorkflowStep step = this.item.getWorkflowStep();
        boolean isSkipped = step != null && step.getStatus() == 50;
        View stepItemView;
        if (this.item.isCompleted() || this.item.isMock() || this.getLastWorkflowStatus() == 30 || isSkipped) {
            stepItemView = LayoutInflater.from(this.context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
        } else {
            isInProgress = true;
            stepItemView = LayoutInflater.from(this.context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
        }
        this.stepContainer.addView(stepItemView);
        View stepIndex = stepItemView.findViewById(R.id.layout_index);
        if (stepIndex != null) {
            stepIndex.setVisibility(View.GONE);
        }

        MXCoverView avatarView = stepItemView.findViewById(R.id.iv_avatar);
        avatarView.setAlpha(isInProgress ? 1 : 0.6f);
        TextView nameText = stepItemView.findViewById(R.id.tv_assign_name);
        TextView labelMe = stepItemView.findViewById(R.id.label_me);
        TextView statusView = stepItemView.findViewById(R.id.trans_step_label);
        ImageView menuButton = stepItemView.findViewById(R.id.iv_right);
        MXGroupStepsProgressView stepProgressView = stepItemView.findViewById(R.id.trans_group_step_progress);
        ImageView externalIndicator = stepItemView.findViewById(R.id.external_indicator);

        // The external indicator marks assignees that SessionUtils reports as pending members; a
        // null assignee never shows it.
        boolean isPending = assignee != null && SessionUtils.isPendingMember(assignee);
        externalIndicator.setVisibility(isPending ? View.VISIBLE : View.GONE);

        nameText.setText(name);
        labelMe.setVisibility(assignee != null && assignee.isMyself() ? View.VISIBLE : View.GONE);
        avatarView.setVisibility(View.VISIBLE);
        CoverHelper.showUserCover(avatarView, assignee, false);
        if (position != 100) {
        }

        Binder binder = new Binder();
        binder.setObjectId(this.item.getBinderId());
        binder.getOwner();
        // The overflow menu needs isMenuAvailable and is never offered in a role preview, so
        // onReassignSelected is reached only from non-preview rows.
        if (isMenuAvailable() && !isPreviewFromRoles()) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setImageResource(R.drawable.mx_ic_more);
            menuButton.setOnClickListener(v -> showReassignMenu(menuButton, v));
        } else {
            menuButton.setVisibility(View.GONE);
        }

        boolean isDisabled = false;

        int greyFgColor = MaterialColors.getColor(this.context, R.attr.colorOnSurfaceVariant, 0);
        int greyBgColor = this.context.getResources().getColor(R.color.transaction_canceled_bg_color);
        //show the label of the workflow step
        if (item.isCompleted()) {
            TransactionStepRenderer.styleStatusLabel(statusView, context.getResources().getString(R.string.Completed), context.getResources().getColor(R.color.transaction_approved_color));
        } else if (getLastWorkflowStatus() == 30) {
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView, context.getResources().getString(R.string.Canceled), greyFgColor, greyBgColor);
        } else if (item.isMock()) {
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView, context.getResources().getString(R.string.Not_Started), greyFgColor, greyBgColor);
        } else if (isSkipped) {
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView, context.getResources().getString(R.string.Skip), greyFgColor, greyBgColor);
        } else {
            TransactionStepRenderer.styleStatusLabel(statusView, context.getResources().getString(R.string.In_Progress), context.getResources().getColor(R.color.transaction_progress_color));
        }

        // A deactivated or guest-like assignee replaces the status label and dims the row; when
        // both hold, guest-like is checked last, so the label reads Deleted.
        if (assignee != null && (assignee.isDeactivated() || assignee.isGuestLike())) {
            String label = AppContext.getString(R.string.User_Deactivated);
            if (assignee.isGuestLike()) {
                label = AppContext.getString(R.string.User_Deleted);
            }
            TransactionStepRenderer.styleStatusLabelWithBackground(statusView, label, greyFgColor, greyBgColor);
            isDisabled = true;
        }

        nameText.setAlpha(isDisabled ? 0.6f : 1);
        statusView.setAlpha(isDisabled ? 0.6f : 1);
        // The avatar is opaque only for an in-progress step with an active assignee; for example
        // an in-progress step with a deactivated assignee, or any completed step, gets 0.6.
        avatarView.setAlpha(isInProgress ? (isDisabled ? 0.6f : 1) : 0.6f);
    }

    /**
     * Looks up every child view once from parent; later binds only toggle visibility and text on
     * these references.
     */
    private TodoFlowViewHolder(Context context, View parent, ItemActionListener listener, boolean menuAvailable, Bundle arguments) {
        super(context, parent, listener, menuAvailable);
        this.notStartedAlert = parent.findViewById(R.id.tv_not_started_alert);

        this.typeText = parent.findViewById(R.id.tv_type);
        this.typeIcon = parent.findViewById(R.id.iv_type);
        this.titleText = parent.findViewById(R.id.tv_title);
        this.subtitleText = parent.findViewById(R.id.tv_subtitle);
        this.expiryDateText = parent.findViewById(R.id.tv_expiry_date);

        this.attachmentLayout = parent.findViewById(R.id.layout_transaction_attachment);
        this.attachmentList = parent.findViewById(R.id.layout_transaction_attachment_list);

        this.actionButton = parent.findViewById(R.id.btn_action_1);
        // Routes the button's taps to onClick, which tells btn_action_1 apart from other views.
        this.actionButton.setOnClickListener(this);
        this.approvedText = parent.findViewById(R.id.tv_approved);
        // The badge's color, text and background never change, so they are set once here instead
        // of on each bind.
        this.approvedText.setTextColor(this.context.getResources().getColor(R.color.color_actions_green));
        this.approvedText.setText(this.context.getString(R.string.Completed));
        this.approvedText.setBackgroundResource(R.drawable.transaction_btn_approved);
        this.reminderText = parent.findViewById(R.id.tv_reminder);

        this.buttonsLayout = parent.findViewById(R.id.layout_buttons);
        this.processingView = parent.findViewById(R.id.processingView);

        this.stepContainer = parent.findViewById(R.id.step_container);
        this.progressCountText = parent.findViewById(R.id.progress_count);
        this.spacer = parent.findViewById(R.id.space2);

        this.arguments = arguments;
        // A missing workflow_preview_type key gives 102; with null arguments, position keeps the
        // value set by the base class.
        if (arguments != null) {
            this.position = arguments.getInt("workflow_preview_type", 102);
        }
        Log.d("TodoFlowViewHolder", "TodoFlowViewHolder: mPreviewType={}", this.position);
    }

    private void addAttachment(TodoEntity entity) {
        // Rendering and click wiring of one attachment are delegated, with this holder's listener
        // receiving its actions.
        AttachmentViewsKt.bindAttachments(entity, this.context, this.attachmentList, this.listener);
    }

    public void bindReminder(long reminder) {
        // A positive reminder time shows the formatted label and also makes the spacer visible;
        // zero or negative hides it.
        if (reminder > 0) {
            reminderText.setVisibility(View.VISIBLE);
            reminderText.setText(this.context.getString(R.string.Reminder_time, UiUtils.formatTimestamp(reminder)));
            spaceVisible = true;
        } else {
            reminderText.setVisibility(View.GONE);
        }
    }

    public void bindAttachments(List<TodoEntity> attachments) {
        // A null or empty list hides the whole attachment section without clearing the old rows.
        if (attachments == null || attachments.isEmpty()) {
            this.attachmentLayout.setVisibility(View.GONE);
        } else {
            attachmentLayout.setVisibility(View.VISIBLE);
            if (this.attachmentList != null) {
                // Old rows are removed before appending so a rebind does not duplicate
                // attachments.
                this.attachmentList.removeAllViews();
            }
            for (TodoEntity entity : attachments) {
                addAttachment(entity);
            }
        }
    }

    /**
     * True only for an admin-type current user viewing an item whose editable editor type is 10; a
     * null item returns false.
     */
    protected boolean isPreviewFromRoles() {
        if (currentUser.isAdminType()) {
            if (this.item != null && ((TaskEntity) this.item).getEditableEditorType() == 10) {
                return true;
            }
        }
        return false;
    }
}
