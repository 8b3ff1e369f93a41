/*
 * Builds the row views for a transaction's approval steps and decides their status labels.
 * groupTransactionsByOrder first buckets steps by order number into ApprovalGroup objects.
 * classifyParticipants reduces that list to a layout code, and renderStepItem inflates one row per
 * group, choosing layout, avatar, progress bar and label from the transaction status, the group
 * state and an optional ListItemRenderer. Labels are styled through styleStatusLabel or
 * styleStatusLabelWithBackground, which tint the label's own background drawable. isMyTurnToFinish
 * separately checks whether the current user holds the active step of a transaction with status
 * 10.
 */
package app.binder.process;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.widget.MXGroupStepsProgressView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import action.ListItemRenderer;
import core.AppContext;
import app.deeplink.SessionUtils;
import app.binder.files.BinderItemViewHolder;
import app.binder.model.BoardUser;
import app.util.BinderActionUtil;
import app.util.BinderUtil2;
import app.util.UserNameUtil;

/**
 * Renders the steps of a transaction and its approvers.
 */
public class TransactionStepRenderer {

    /**
     * Inflates one row for approvalGroup and appends it to itemViewContainer. participantsType is
     * the code from classifyParticipants: 1 treats the group as the only one, 2 hides the avatar,
     * and other values show it. stepOrderNumber is compared with the group's order number, and
     * equality marks this row as the active one. transactionOrderIndex is only printed as the row
     * number.
     */
    public static void renderStepItem(Context context,
                                      ViewGroup itemViewContainer,
                                      final BinderTransaction transaction,
                                      final ApprovalGroup approvalGroup,
                                      final int stepOrderNumber,
                                      final int transactionOrderIndex,
                                      final int transactionsSize,
                                      int participantsType,
                                      ListItemRenderer itemRenderer,
                                      @Nullable BinderItemViewHolder.ItemActionListener itemActionListener) {

        // With a null container, nothing is inflated or attached.
        if (null == itemViewContainer) return;
        boolean isInProgressStatus = false;
        View itemView;
        // A selectable, canceled or skipped renderer always gets the plain layout. Otherwise the
        // in-progress layout is used only while the row is still active, and isInProgressStatus
        // records that for the colour and alpha rules below. For a single group the index column
        // is hidden in every case. For example, status 10 with group state 10 gets the in-progress
        // layout, while status 30 falls back to the plain one.
        if (participantsType == 1) {
            if (itemRenderer != null && (itemRenderer.isSelectable() || itemRenderer.isCanceled() || itemRenderer.isSkipped())) {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
                itemView.findViewById(R.id.layout_index).setVisibility(View.GONE);
            } else if (transaction.getStatus() >= 30 || approvalGroup.getState() >= 20) {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
                itemView.findViewById(R.id.layout_index).setVisibility(View.GONE);

            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                itemView.findViewById(R.id.layout_index).setVisibility(View.GONE);
                isInProgressStatus = true;
            }
        } else {
            if (itemRenderer != null && (itemRenderer.isSelectable() || itemRenderer.isCanceled() || itemRenderer.isSkipped())) {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
            } else if (stepOrderNumber != approvalGroup.getOrderNumber() || transaction.getStatus() >= 30) {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_v3, null, false);
            } else {
                itemView = LayoutInflater.from(context).inflate(R.layout.layout_transaction_step_item_in_progress_v3, null, false);
                isInProgressStatus = true;
            }
        }
        // Both colours fall back to 0 when the theme does not define the attribute.
        int colorTextSecondary = MaterialColors.getColor(context, R.attr.colorOnSurfaceVariant, 0);
        int colorSurfaceVariant = MaterialColors.getColor(context, R.attr.colorSurfaceVariant, 0);


        TextView tvOrderNumber = (TextView) itemView.findViewById(R.id.tv_order_num);
        MXCoverView avatarView = (MXCoverView) itemView.findViewById(R.id.iv_avatar);
        TextView assignName = (TextView) itemView.findViewById(R.id.tv_assign_name);
        TextView labelMe = (TextView) itemView.findViewById(R.id.label_me);
        TextView statusGroup = (TextView) itemView.findViewById(R.id.trans_step_label);
        final ImageView iconRight = itemView.findViewById(R.id.iv_right);
        TextView youTextView = itemView.findViewById(R.id.tv_you);

        MXGroupStepsProgressView groupProgressView = (MXGroupStepsProgressView)itemView.findViewById(R.id.trans_group_step_progress);
        ImageView imageViewDeactivated = itemView.findViewById(R.id.external_indicator);

        // The order number takes the progress colour only on the active row of a transaction whose
        // type is not 0 and whose status is below 30.
        if (isInProgressStatus && transaction.getType() != 0 &&
                stepOrderNumber == approvalGroup.getOrderNumber() &&
                transaction.getStatus() < 30) {
            tvOrderNumber.setTextColor(AppContext.getColor(R.color.transaction_progress_color));
        }

        // The first user stands for the whole group on single-step rows; it also drives the
        // deactivation styling and the reassign-menu rule at the end.
        BoardUser user = approvalGroup.getFirstUser();
        if (participantsType == 1) { // Single group
            // Binding is delegated to the renderer when there is one; otherwise it is done here
            // from the user's pending state, group name and self flag.
            if (itemRenderer != null) {
                itemRenderer.bindItem(user, avatarView, assignName, labelMe, imageViewDeactivated);
            } else {
                imageViewDeactivated.setVisibility(SessionUtils.isPendingMember(user) ? View.VISIBLE : View.GONE);
                assignName.setText(UserNameUtil.getGroupName(user));
                labelMe.setVisibility(user.isMyself() ? View.VISIBLE : View.GONE);
                CoverHelper.showUserCover(avatarView, user, false);
            }
            //show cover view
            avatarView.setVisibility(View.VISIBLE);
            // Label precedence for a single group: group state 20 or 30 comes before transaction
            // status 30, 50 and 40. The renderer's canceled or skipped flags, or In Progress,
            // apply only when none of these match. For example, state 20 with type 10 shows
            // Approved, while state 0 with status 50 shows Expired on the neutral background.
            if (approvalGroup.getState() == 20) {
                if (transaction.getType() == 20) {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Acknowledged), AppContext.getColor(R.color.transaction_approved_color));
                } else if (transaction.getType() == 10) {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Approved), AppContext.getColor(R.color.transaction_approved_color));
                } else {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Completed), AppContext.getColor(R.color.transaction_approved_color));
                }
            } else if (approvalGroup.getState() == 30) {
                if (transaction.getType() == 10) {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Declined), AppContext.getColor(R.color.transaction_canceled_color));
                } else {
                    styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.CANCELED), colorTextSecondary, colorSurfaceVariant);
                }
            } else if (transaction.getStatus() == 30) {
                if (transaction.getType() == 20) {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Acknowledged), AppContext.getColor(R.color.transaction_approved_color));
                } else {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.Approved), AppContext.getColor(R.color.transaction_approved_color));
                }
            } else if (transaction.getStatus() == 50) {
                styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.Expired), colorTextSecondary, colorSurfaceVariant);
            } else if (transaction.getStatus() == 40){
                styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.CANCELED), colorTextSecondary, colorSurfaceVariant);
            } else {
                if (itemRenderer != null && itemRenderer.isCanceled()) {
                    styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.Canceled), colorTextSecondary, colorSurfaceVariant);
                } else if (itemRenderer != null && itemRenderer.isSkipped()) {
                    styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.Skipped), colorTextSecondary, colorSurfaceVariant);
                } else {
                    styleStatusLabel(statusGroup, AppContext.getString(R.string.In_Progress), AppContext.getColor(R.color.transaction_progress_color));
                }
            }
            if (iconRight != null) {
                iconRight.setVisibility(View.GONE);
            }
            if (groupProgressView != null) {
                groupProgressView.setVisibility(View.GONE);
            }
        } else {
            //hide cover view
            if (participantsType == 2) {
                if (avatarView != null) {
                    avatarView.setVisibility(View.GONE);
                }
            } else {
                //show cover view
                if (avatarView != null) {
                    avatarView.setVisibility(View.VISIBLE);
                }
            }
            // Every layout other than the single group prints transactionOrderIndex in the order
            // column.
            tvOrderNumber.setText(String.valueOf(transactionOrderIndex));
            // A group with several steps shows a combined cover, the group title and the right
            // icon. It summarises progress as approvedCount out of getRequiredCount, and a click
            // opens TransactionStepsFragment.
            if (approvalGroup.hasMultipleSteps()) {
                CoverHelper.showGroupCover(avatarView, approvalGroup.getUsers());
                assignName.setText(approvalGroup.getTitle());
                labelMe.setVisibility(View.GONE);
                iconRight.setVisibility(View.VISIBLE);

                // An empty statusString means the progress bar is shown instead of a text label.
                // Only rejected groups and transactions with status 50 or 40 set text here.
                int approvedCount = approvalGroup.getApprovedCount();
                String statusString = "";
                int statusTextColor = 0;
                int statusBackgroundColor = 0;
                if (approvalGroup.isApproved()) {
                    statusTextColor = context.getResources().getColor(R.color.transaction_approved_color);
                    // Set group state to finished.
                    if (groupProgressView != null) {
                        groupProgressView.setState(100);
                    }
                } else if (approvalGroup.isRejected()) {
                    statusString = context.getString(R.string.Declined);
                    statusTextColor = context.getResources().getColor(R.color.transaction_canceled_color);
                } else {
                    if (transaction.getStatus() == 30) {
                        statusTextColor = context.getResources().getColor(R.color.transaction_approved_color);
                        // A transaction with status 30 is drawn as fully done even when the group
                        // counted fewer approvals; for example, 1 of 3 becomes 3 of 3.
                        approvedCount = approvalGroup.getRequiredCount();
                        // Set group state to finished.
                        if (groupProgressView != null) {
                            groupProgressView.setState(100);
                        }
                    } else if (transaction.getStatus() == 50) {
                        statusString = context.getString(R.string.Expired);
                        statusTextColor = colorTextSecondary;
                        statusBackgroundColor = colorSurfaceVariant;
                    } else if (transaction.getStatus() == 40) {
                        statusString = context.getString(R.string.Canceled);
                        statusTextColor = colorTextSecondary;
                        statusBackgroundColor = colorSurfaceVariant;
                    } else {
                        // State 200 is set only on the active group. Other unresolved groups get
                        // neutral colours, but those colours are unused because statusString stays
                        // empty and the progress bar is shown.
                        if (stepOrderNumber == approvalGroup.getOrderNumber()) {
                            // Set group state active.
                            if (groupProgressView != null) {
                                groupProgressView.setState(200);
                            }
                        } else {
                            statusTextColor = colorTextSecondary;
                            statusBackgroundColor = colorSurfaceVariant;
                        }
                    }
                }
                if (TextUtils.isEmpty(statusString)) {
                    if (groupProgressView != null) {
                        groupProgressView.setVisibility(View.VISIBLE);
                        groupProgressView.setProgress(approvedCount, approvalGroup.getRequiredCount());
                    }
                } else {
                    if (statusGroup != null) {
                        statusGroup.setVisibility(View.VISIBLE);
                        statusGroup.setText(statusString);
                        if (statusBackgroundColor == 0) {
                            styleStatusLabel(statusGroup, statusString, statusTextColor);
                        } else {
                            styleStatusLabelWithBackground(statusGroup, statusString, statusTextColor, statusBackgroundColor);
                        }
                    }
                }

                // The You badge appears when the current user is in the group and the progress
                // view's state is not 200. Its background is tinted yellow at alpha 26 of 255,
                // about 10 percent.
                if (approvalGroup.isMyselfInvolved() && groupProgressView.getState() != 200) {
                    if (youTextView != null) {
                        youTextView.setVisibility(View.VISIBLE);
                        int yellowColor = context.getResources().getColor(R.color.mxDarkYellow);
                        Drawable background = youTextView.getBackground();
                        background.setColorFilter(yellowColor, PorterDuff.Mode.MULTIPLY);
                        background.setAlpha(26);
                    }
                }
                // The transaction, the group's order number and stepOrderNumber are passed as
                // fragment arguments for the steps screen.
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DimenUtil.showFragment(context,
                                BinderNavigator.getActivityClass(8),
                                TransactionStepsFragment.class.getName(),
                                TransactionStepsFragment.newArguments(transaction, approvalGroup.getOrderNumber(), stepOrderNumber),
                                TransactionStepsFragment.class.getSimpleName());
                    }
                });
            } else {
                // A single-step group in a longer list binds its first user the same way as the
                // single-group case.
                if (itemRenderer != null) {
                    itemRenderer.bindItem(user, avatarView, assignName, labelMe, imageViewDeactivated);
                } else {
                    imageViewDeactivated.setVisibility(SessionUtils.isPendingMember(user) ? View.VISIBLE : View.GONE);
                    CoverHelper.showUserCover(avatarView, user, false);
                    assignName.setText(UserNameUtil.getGroupName(user));
                    labelMe.setVisibility(user.isMyself() ? View.VISIBLE : View.GONE);
                }
                String labelStepStateText = "";
                int labelStepStateColor = 0;
                int labelStepBackgroundColor = 0;
                // Label precedence for a single-step row: group approved or rejected first, then
                // transaction status 30, 50 and 40, then the renderer's canceled or skipped flags,
                // then In Progress for the active row and Waiting for the rest. Type 30 swaps
                // Approved for Completed and Waiting for waiting_to_review. For example, status 10
                // on an inactive row of type 30 gives waiting_to_review on the neutral background.
                if (approvalGroup.isApproved()) {
                    if (transaction.getType() == 30) {
                        labelStepStateText = context.getString(R.string.Completed);
                    } else {
                        labelStepStateText = context.getString(R.string.Approved);
                    }
                    labelStepStateColor = context.getResources().getColor(R.color.transaction_approved_color);
                } else if (approvalGroup.isRejected()) {
                    labelStepStateText = context.getString(R.string.Declined);
                    labelStepStateColor = context.getResources().getColor(R.color.transaction_canceled_color);
                } else {
                    if (transaction.getStatus() == 30) {
                        if (transaction.getType() == 30) {
                            labelStepStateText = context.getString(R.string.Completed);
                        } else {
                            labelStepStateText = context.getString(R.string.Approved);
                        }
                        labelStepStateColor = context.getResources().getColor(R.color.transaction_approved_color);
                    } else if (transaction.getStatus() == 50) {
                        labelStepStateText = context.getString(R.string.Expired);
                        labelStepStateColor = colorTextSecondary;
                        labelStepBackgroundColor = colorSurfaceVariant;
                    } else if (transaction.getStatus() == 40) {
                        labelStepStateText = context.getString(R.string.Canceled);
                        labelStepStateColor = colorTextSecondary;
                        labelStepBackgroundColor = colorSurfaceVariant;
                    } else {
                        if (itemRenderer != null && itemRenderer.isCanceled()) {
                            labelStepStateText = context.getString(R.string.Canceled);
                            labelStepStateColor = colorTextSecondary;
                            labelStepBackgroundColor = colorSurfaceVariant;
                        } else if (itemRenderer != null && itemRenderer.isSkipped()) {
                            labelStepStateText = context.getString(R.string.Skipped);
                            labelStepStateColor = colorTextSecondary;
                            labelStepBackgroundColor = colorSurfaceVariant;
                        } else {
                            if (stepOrderNumber == approvalGroup.getOrderNumber()) {
                                labelStepStateText = context.getString(R.string.In_Progress);
                                labelStepStateColor = AppContext.getColor(R.color.transaction_progress_color);
                            } else {
                                if (transaction.getType() == 30) {
                                    labelStepStateText = context.getString(R.string.waiting_to_review);
                                } else {
                                    labelStepStateText = context.getString(R.string.Waiting);
                                }
                                labelStepStateColor = colorTextSecondary;
                                labelStepBackgroundColor = colorSurfaceVariant;
                            }
                        }
                    }
                }
                if (statusGroup != null) {
                    // A zero background selects the tinted style; every neutral case above sets
                    // colorSurfaceVariant instead.
                    if (labelStepBackgroundColor == 0) {
                        styleStatusLabel(statusGroup, labelStepStateText, labelStepStateColor);
                    } else {
                        styleStatusLabelWithBackground(statusGroup, labelStepStateText, labelStepStateColor, labelStepBackgroundColor);
                    }
                }
                iconRight.setVisibility(View.GONE);
            }
        }
        if (itemRenderer != null && itemRenderer.isSelectable()) { // Overrides any status label set above.
            styleStatusLabelWithBackground(statusGroup, AppContext.getString(R.string.Not_Started), colorTextSecondary, colorSurfaceVariant);
        }
        // Deactivated or guest-like users override every earlier label, showing User_Deleted for
        // guest-like users and User_Deactivated otherwise. Name and label are then dimmed to 60
        // percent.
        boolean isDeactivated = false;
        if (user != null && (user.isDeactivated() || user.isGuestLike())) {
            isDeactivated = true;
            String userDeactivated = AppContext.getString(R.string.User_Deactivated);
            String text = user.isGuestLike() ? AppContext.getString(R.string.User_Deleted) : userDeactivated;
            styleStatusLabelWithBackground(statusGroup, text, colorTextSecondary, colorSurfaceVariant);
        }
        assignName.setAlpha(isDeactivated ? 0.6f : 1f);
        statusGroup.setAlpha(isDeactivated ? 0.6f : 1f);
        // The avatar is also dimmed on every row that did not get the in-progress layout.
        avatarView.setAlpha(isDeactivated || !isInProgressStatus ? 0.6f : 1f);

        // Binder2 is built from the transaction's display title; it supplies the owner and the
        // call-enabled check for the menu rule below.
        final Binder2 binder2 = new Binder2(transaction.getDisplayTitle());

        final BoardUser owner = binder2.getOwner();
        // The group must hold at least one step, because get(0) throws on an empty list.
        BinderTransaction.Step firstStep = approvalGroup.getSteps().get(0);
        // Renderers with preview type code 100 or 101 get no more menu from here.
        boolean handledCallInManageMode = itemRenderer != null && (itemRenderer.getPreviewTypeCode() == 100 || itemRenderer.getPreviewTypeCode() == 101);
        // The reassign menu appears only when all of these hold: calls are enabled, the renderer's
        // preview code is not 100 or 101, the transaction and the first step are unfinished, and
        // the group has one step. BinderActionUtil.isSelfInvolved must also accept the owner, the
        // creator and the first user.
        if ((iconRight != null) &&
                BinderUtil2.isCallEnabled(binder2) &&
                !handledCallInManageMode &&
                !transaction.isFinished() &&
                !approvalGroup.hasMultipleSteps() &&
                !firstStep.isFinishedStep() &&
                BinderActionUtil.isSelfInvolved(owner, transaction.getCreator(), user)) {

            iconRight.setVisibility(View.VISIBLE);
            iconRight.setImageResource(R.drawable.mx_ic_more);

            iconRight.setOnClickListener(v -> showReassignMenu(context, iconRight, itemActionListener, firstStep, v));
        }

        // The row is attached only after all binding, so the container receives a fully styled
        // view.
        itemViewContainer.addView(itemView);
    }

    /**
     * Returns 0 for a null or empty list and 1 for a single group. It returns 3 when every group
     * has exactly one step, 2 when every group has more than one, and 4 for a mix. For example,
     * groups with 1, 1 and 2 steps give 4; a group with zero steps counts toward the multi-step
     * total.
     */
    public static int classifyParticipants(List<ApprovalGroup> approvalList) {
        if (approvalList == null || approvalList.isEmpty())
            return 0;
        if (approvalList.size() == 1)
            return 1;
        int singleRequiredCount = 0;
        int multiRequiredCount = 0;
        for (ApprovalGroup approvalGroup : approvalList) {
            List<BinderTransaction.Step> stepList = approvalGroup.getSteps();
            if (stepList.size() == 1) {
                singleRequiredCount++;
            } else {
                multiRequiredCount++;
            }
        }
        if (singleRequiredCount == approvalList.size()) {
            return 3;
        }
        if (multiRequiredCount == approvalList.size()) {
            return 2;
        }
        return 4;
    }

    /**
     * True only for a transaction with status 10 when the user's chosen step lies in the active
     * order and has status 0, 10 or 50. The active order is the order number of the first step in
     * the list with status 0, 10 or 50.
     */
    public static boolean isMyTurnToFinish(BinderTransaction transaction) {
        if (transaction.getStatus() == 10) {
            List<BinderTransaction.Step> steps = transaction.loadSteps();
            int myCurrentOrderNumber = Integer.MIN_VALUE;
            int currentOrderNumber = Integer.MIN_VALUE;

            // Find the active step.
            int stepNum = 0;
            int myIdx = 0;
            // stepNum is 1-based, so steps.get(myIdx - 1) is the user's most recently chosen step.
            for(BinderTransaction.Step step : steps) {
                stepNum++;
                int stepStatus = step.getStatus();
                if (stepStatus == 0 || stepStatus == 10 || stepStatus == 50) {
                    // The first matching step fixes currentOrderNumber; later matches only
                    // reassign the same value.
                    if (currentOrderNumber == Integer.MIN_VALUE || (currentOrderNumber == step.getOrderNumber())) {
                        currentOrderNumber = step.getOrderNumber();
                    }
                }

                BoardUser assignee = step.getAssignee();
                if (assignee != null && assignee.isMyself()) {
                    // The user's first step is always taken. A later one replaces it only when the
                    // previously chosen step has status 20, 30 or 40, so the choice moves past the
                    // user's steps with those statuses. For example, the user's steps at order 1
                    // (status 30) and order 2 (status 10) yield order 2.
                    if (myCurrentOrderNumber == Integer.MIN_VALUE) {
                        myCurrentOrderNumber = step.getOrderNumber();
                    } else if (steps.get(myIdx - 1).getStatus() != 20 &&
                            steps.get(myIdx - 1).getStatus() != 30 &&
                            steps.get(myIdx - 1).getStatus() != 40) {
                        continue;
                    } else {
                        myCurrentOrderNumber = step.getOrderNumber();
                    }
                    myIdx = stepNum;
                }
            }
            // Fails when the user's step lies outside the active order; for example, the active
            // order is 1 but the user's step is in order 2.
            if (myCurrentOrderNumber != currentOrderNumber) {
                return false;
            }
            // Also fails when the chosen step itself does not have status 0, 10 or 50.
            if (steps.get(myIdx - 1).getStatus() != 10 &&
                    steps.get(myIdx - 1).getStatus() != 50 &&
                    steps.get(myIdx -1).getStatus() != 0) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a one-item popup whose item id 2022 is the value onReassignMenuClicked checks, so the
     * two ids must stay in step.
     */
    private static void showReassignMenu(Context context, ImageView iconRight, BinderItemViewHolder.ItemActionListener itemActionListener, BinderTransaction.Step step, View v) {
        final PopupMenu popup = new PopupMenu(context, iconRight);
        Menu menu = popup.getMenu();
        menu.add(0, 2022, 0, R.string.Reassign);

        popup.setOnMenuItemClickListener(item -> onReassignMenuClicked(itemActionListener, step, item));

        popup.show();
    }

    /**
     * Always returns true, so every click counts as handled. The step is passed on only for id
     * 2022 with a non-null listener.
     */
    private static boolean onReassignMenuClicked(BinderItemViewHolder.ItemActionListener itemActionListener , BinderTransaction.Step step, MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == 2022 && itemActionListener != null) {
            itemActionListener.onTransactionSelected(step);
        }
        return true;
    }

    /**
     * Process Transactions group by order number
     */
    public static List<ApprovalGroup> groupTransactionsByOrder(List<BinderTransaction.StepGroup> stepGroups, List<BinderTransaction.Step> steps) {
        // Steps are bucketed in a map keyed by the string form of their order number.
        // orderNumberArrayList keeps first-appearance order, so groups come out in step order
        // rather than map order. For example, steps with orders 2, 1, 2 give [group 2 with two
        // steps, group 1 with one step].
        List<ApprovalGroup> approvalList = new ArrayList<>();
        List<String> orderNumberArrayList = new ArrayList<>();
        HashMap<String, List<BinderTransaction.Step>> stepMap = new HashMap<>();
        for (BinderTransaction.Step step : steps) {
            int stepOrderNumber = step.getOrderNumber();
            List<BinderTransaction.Step> assignTransactionList;
            if(stepMap.containsKey(String.valueOf(stepOrderNumber))) {
                assignTransactionList = stepMap.get(String.valueOf(stepOrderNumber));
                assignTransactionList.add(step);
            } else {
                assignTransactionList = new ArrayList<>();
                assignTransactionList.add(step);
                stepMap.put(String.valueOf(stepOrderNumber), assignTransactionList);
                orderNumberArrayList.add(String.valueOf(stepOrderNumber));
            }
        }
        // Each group gets the first StepGroup with a matching order number, or null when none
        // matches or stepGroups is null.
        for (String orderNumber : orderNumberArrayList) {
            BinderTransaction.StepGroup stepGroup = null;
            if (stepGroups != null) {
                for (BinderTransaction.StepGroup tempGroup : stepGroups) {
                    if (TextUtils.equals(String.valueOf(tempGroup.getOrderNumber()), orderNumber)) {
                        stepGroup = tempGroup;
                        break;
                    }
                }
            }
            // parseInt reverses the String.valueOf used to build the keys, so it always gets a
            // valid integer string here.
            ApprovalGroup approvalGroup = new ApprovalGroup(Integer.parseInt(orderNumber), stepGroup, stepMap.get(orderNumber));
            approvalList.add(approvalGroup);
        }

        return approvalList;
    }

    /**
     * Uses the text colour as the background colour too, at alpha 25 of 255 for a light tint.
     * mutate keeps the change from reaching other views that share the drawable. The label's
     * background must be a GradientDrawable, or the cast throws.
     */
    public static void styleStatusLabel(TextView label, String text, @ColorInt int textColor) {
        if (label == null) return;
        label.setVisibility(View.VISIBLE);
        label.setText(text);
        label.setTextColor(textColor);
        // Update label's background
        GradientDrawable gradientDrawable = (GradientDrawable) label.getBackground().mutate();
        gradientDrawable.setColor(textColor);
        gradientDrawable.setAlpha(25);
    }

    /**
     * Paints backgroundColor fully opaque at alpha 255, which resets any alpha that
     * styleStatusLabel left on the same drawable when a label is restyled.
     */
    public static void styleStatusLabelWithBackground(TextView label, String text, @ColorInt int textColor, @ColorInt int backgroundColor) {
        if (label == null) return;
        label.setVisibility(View.VISIBLE);
        label.setText(text);
        label.setTextColor(textColor);
        // Update label's background
        GradientDrawable gradientDrawable = (GradientDrawable) label.getBackground().mutate();
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setAlpha(255);
    }
}
