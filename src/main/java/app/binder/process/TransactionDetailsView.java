/*
 * Renders a transaction's approval steps into the step container, drives the progress view and its
 * count label, and shows the action buttons for the current user's step. onBindComplete runs again
 * each time the details fragment gets a processor result. It either delegates to the inherited
 * bindSteps or groups the steps by order, renders each group through TransactionStepRenderer, and
 * passes the user's step to updateActionButton. Subclasses can supply a list renderer and cancel
 * or skip states through the protected hooks.
 */
package app.binder.process;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import core.AppContext;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.ui.widget.TransactionProgressView;
import com.belrazo.mepsdk.R;

import action.ListItemRenderer;

import app.binder.files.BinderItemViewHolder;

import binder.transaction.ui.TransactionDetailViewHolder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class TransactionDetailsView extends TransactionDetailViewHolder {
    /**
     * Id of the last step whose actions were bound. It is empty until the first such bind, so the
     * first bind never clears the shared cached inputs.
     */
    private String lastTransactionId = "";

    public TransactionDetailsView(Context context, View root, BinderItemViewHolder.ItemActionListener listener, TransactionActionListener actionListener, boolean fromTimeline) {
        super(context, root, listener, actionListener, fromTimeline);
    }

    @Override
    public void onBindComplete() {
        // An attachment limit of 100 keeps the inherited step binding. Other values use the
        // grouped rendering below.
        if (item.getAttachmentLimit() == 100) {
            bindSteps();
        } else {
            List<BinderTransaction.Step> steps = ((BinderTransaction) this.item).loadSteps();
            List<ApprovalGroup> transactionSteps = TransactionStepRenderer.groupTransactionsByOrder(((BinderTransaction) this.item).getStepGroups(), steps);
            // The classification picks the branch below. In the multi-group branch it is also
            // passed to each rendered row.
            int distArrangement = TransactionStepRenderer.classifyParticipants(transactionSteps);
            BinderTransaction.Step myStep = null;
            TransactionProgressView.ProgressStatus status = TransactionProgressView.ProgressStatus.PROGRESS;
            int flowStatus = this.item.getStatus();
            // Flow status 40 and 50 both show as cancelled and 30 as done. Any other value keeps
            // the in-progress state.
            if (flowStatus == 50) {
                status = TransactionProgressView.ProgressStatus.CANCEL;
            }else if(flowStatus == 40){
                status = TransactionProgressView.ProgressStatus.CANCEL;
            }else if (flowStatus == 30) {
                status = TransactionProgressView.ProgressStatus.DONE;
            }
            // Cleared first because this method runs again on every processor result, and rows
            // would otherwise accumulate.
            if(this.stepContainer != null)
            this.stepContainer.removeAllViews();
            // With no groups nothing is rendered, and the progress view, label and buttons keep
            // what they showed before.
            if (transactionSteps != null && !transactionSteps.isEmpty()) {
                int progressNum = 0;
                int progressMax = transactionSteps.size();
                int tipsOrderNumber;
                List<ApprovalGroup> renderGroups;
                // 1: every step of the single group is rendered as its own group
                if (distArrangement == 1) {
                    // Only the first group is read. Any further groups are neither rendered nor
                    // counted.
                    tipsOrderNumber = 1;
                    renderGroups = new ArrayList();
                    ApprovalGroup factor = (ApprovalGroup)transactionSteps.get(tipsOrderNumber - 1);
                    Iterator<BinderTransaction.Step> i = factor.getSteps().iterator();

                    while(i.hasNext()) {
                        BinderTransaction.Step step = i.next();
                        renderGroups.add(new ApprovalGroup(factor.getOrderNumber(), (BinderTransaction.StepGroup) null, Arrays.asList(step)));
                    }
                    Iterator<ApprovalGroup> groups = renderGroups.iterator();

                    while(groups.hasNext()) {
                        ApprovalGroup step = groups.next();
                        TransactionStepRenderer.renderStepItem(this.context, this.stepContainer, this.item, step, factor.getOrderNumber(), 0, 0, tipsOrderNumber, this.getFlowHelper(), this.listener);
                        // A state of 20 or more counts as finished.
                        if (step.getState() >= 20) {
                            ++progressNum;
                        }

                        // When several split groups involve the current user, the last one's step
                        // is kept.
                        if (step.isMyselfInvolved()) {
                            myStep = step.getMyStep();
                        }
                    }

                    int size = renderGroups.size();
                    progressMax = size;
                    this.progressView.setMaxNum(renderGroups.size());
                    this.progressView.setProgressNum(progressNum);
                } else {
                    tipsOrderNumber = 0;
                    int unFinishGroupOrder = 0;
                    int taskStepSize;
                    int previousOrder = Integer.MIN_VALUE;
                    // MIN_VALUE means not yet set. orderNumber ends as the order of the first
                    // group whose state is below 20, and it stays MIN_VALUE when every group is
                    // finished.
                    int orderNumber = Integer.MIN_VALUE;
                    int stepIndex = Integer.MIN_VALUE;
                    Iterator<ApprovalGroup> it = transactionSteps.iterator();
                    while (it.hasNext()) {
                        ApprovalGroup group = (ApprovalGroup) it.next();
                        if (group.getState() < 20 && (orderNumber == Integer.MIN_VALUE || orderNumber == group.getOrderNumber())) {
                            orderNumber = group.getOrderNumber();
                        }

                        // tipsOrderNumber counts order changes from the previous group, so
                        // adjacent groups with equal order share one 1-based position.
                        if (group.getOrderNumber() != stepIndex) {
                            tipsOrderNumber++;
                            stepIndex = group.getOrderNumber();
                        }

                        // unFinishGroupOrder ends as the position of the first unfinished order,
                        // or 0 when no group is unfinished.
                        if (group.getOrderNumber() == orderNumber) {
                            unFinishGroupOrder = tipsOrderNumber;
                        }

                        // The first involved group supplies the user's step. A later involved
                        // group replaces it while the kept step has status 20, 30 or 40.
                        if (group.isMyselfInvolved() && (myStep == null || myStep.getStatus() == 20 || myStep.getStatus() == 30 || myStep.getStatus() == 40)) {
                            myStep = group.getMyStep();
                        }
                    }

                    // Example: orders 1,1,2,3 with states 20,20,10,0 give orderNumber 2 and
                    // unFinishGroupOrder 2. That makes taskStepSize and progressNum 1 while
                    // progressMax is 4, so the label shows 1/4.
                    if (unFinishGroupOrder == 0) {
                        taskStepSize = transactionSteps.size();
                    } else {
                        taskStepSize = unFinishGroupOrder - 1;
                    }

                    // A done flow counts every group as progress, whatever the per-group states.
                    if (status == TransactionProgressView.ProgressStatus.DONE) {
                        progressNum = transactionSteps.size();
                    } else {
                        progressNum = taskStepSize;
                    }
                    int groupIndex = 0;
                    it = transactionSteps.iterator();
                    ApprovalGroup group;
                    do {
                        if (!it.hasNext()) {
                            break;
                        }
                        group = (ApprovalGroup) it.next();
                        // groupIndex repeats the same position count for each row. Every row
                        // receives the first unfinished order as orderNumber, not its own order.
                        if (group.getOrderNumber() != previousOrder) {
                            groupIndex++;
                            previousOrder = group.getOrderNumber();
                        }
                        TransactionStepRenderer.renderStepItem(context, stepContainer, item, group, orderNumber, groupIndex, unFinishGroupOrder, distArrangement, getFlowHelper(), listener);
                    } while (true);

                    progressView.setMaxNum(transactionSteps.size());
                    progressView.setProgressNum(progressNum);
                }
                // Cancelled and done take precedence. isCanceled and isSkipped return false here,
                // and subclasses may override them.
                if( status == TransactionProgressView.ProgressStatus.CANCEL){
                    progressCountView.setText(context.getString(R.string.Canceled));
                    progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
                }else if( status == TransactionProgressView.ProgressStatus.DONE){
                    progressCountView.setText(context.getString(R.string.Completed));
                    progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_approved_border));
                }else  if (isCanceled()) {
                    progressCountView.setText(context.getString(R.string.Canceled));
                    progressCountView.setTextColor(context.getResources().getColor(R.color.transaction_rejected_border));
                } else if(isSkipped()) {
                    progressCountView.setText(context.getString(R.string.Skipped));
                    progressCountView.setTextColor(MaterialColors.getColor(progressCountView, R.attr.colorOnSurfaceVariant));
                }else{
                    progressCountView.setTextColor(MaterialColors.getColor(progressCountView, R.attr.colorOnSurfaceVariant));
                    progressCountView.setText(progressNum + "/" + progressMax);
                }
                // Replaces the max and progress set in either branch, using the rendered row count
                // as max.
                progressView.setMaxNum(progressMax);
                progressView.setProgressNum(progressNum);
                progressView.setStartAngle(-90.0f);
                progressView.setStatus(status);
                updateActionButton(flowStatus, myStep);
            }
        }
    }

    /**
     * By default renderStepItem gets no list renderer. Subclasses override this to supply one.
     */
    protected ListItemRenderer getFlowHelper() {
        return null;
    }

    protected boolean isCanceled() {
        return false;
    }

    protected boolean isSkipped() {
        return false;
    }

    protected void updateActionButton(int status, BinderTransaction.Step myStep) {
        // Everything is hidden first, so buttons only reappear when it is the user's turn and
        // onBindComplete found their step. Here status is the flow status, not the step status.
        buttonsLayout.setVisibility(View.GONE);
        if (approvedView != null) {
            approvedView.setVisibility(View.GONE);
        }
        if (item.isMyTurn() && myStep != null) {
            // Step status 10, or a pending processor task for this step, shows the running spinner
            // and sets actionInProgress instead of binding the actions.
            if (myStep.getStatus() == 10 || TransactionProcessor.getInstance().hasPendingTask(item, myStep)) {
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.VISIBLE);
                processingView.start();
                actionInProgress = true;
                secondaryButtonsLayout.setVisibility(View.GONE);
            } else if (myStep.getStatus() == 0 || myStep.getStatus() == 50) {
                // The cached inputs are app-wide. They are cleared only when a different step
                // becomes actionable, so inputs kept for the same step survive rebinding.
                if (!TextUtils.isEmpty(lastTransactionId) && !TextUtils.equals(lastTransactionId, myStep.getId())) {
                    AppContext.getInstance().getCachedInputs().clear();
                }
                lastTransactionId = myStep.getId();
                buttonsLayout.setVisibility(View.VISIBLE);
                processingView.setVisibility(View.GONE);
                actionInProgress = false;
                // The last argument is true only when the flow status is 10.
                bindActions(item, myStep, (status == 10));
            } else {
                buttonsLayout.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        view.getId();
        super.onClick(view);
    }
}
