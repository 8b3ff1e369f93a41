/*
 * Turns a transaction plus a chosen step and step action into the list of mandatory-read
 * attachments for its view, and relays review events from the default EventBus to that view. Calls
 * must come in this order: setTransaction, then selectStep, then bindView. selectStep searches the
 * transaction's steps, and bindView pushes the first list.
 */
package binder.transaction.ui;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.vo.MandatoryReadAttachmentVO;
import com.belrazo.binder.ui.base.BasePresenter;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import app.payload.ItemPayload;

public class TransactionAttachmentsPresenter extends BasePresenter<TransactionAttachmentsView, BinderTransaction> {
    private BinderTransaction transaction;

    private BinderTransaction.Step selectedStep;
    private BinderTransaction.StepAction selectedStepAction;

    /**
     * Nothing is pushed unless the transaction, the step and the action were all resolved, so a
     * failed selection leaves the view without a list.
     */
    private void refreshAttachments() {
        if (transaction != null && selectedStep != null && selectedStepAction != null) {
            List<BinderTransaction.MandatoryReadAttachment> attachments = transaction.getMandatoryReadAttachments(selectedStep, selectedStepAction);
            if (view != null) {
                view.setAttachments(attachments);
            }
        }
    }

    /**
     * Registers with org.greenrobot.eventbus.EventBus.getDefault() only once a view is attached. cleanup unregisters.
     */
    public void bindView(TransactionAttachmentsView attachmentsView) {
        super.attachView(attachmentsView);
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
        refreshAttachments();
    }

    public void selectStep(String stepId, String stepActionId) {
        // Both ids must be non-empty. It takes the first step whose id matches, then the first
        // action of that step whose id matches. With no match, the earlier selection stays, and
        // that is null at first.
        if (!TextUtils.isEmpty(stepId) && !TextUtils.isEmpty(stepActionId)) {

            if (transaction != null) {
                List<BinderTransaction.Step> steps = transaction.loadSteps();
                for (BinderTransaction.Step step : steps) {
                    if (TextUtils.equals(step.getId(), stepId)) {
                        selectedStep = step;
                        break;
                    }
                }
            }

            if (selectedStep != null) {
                List<BinderTransaction.StepAction> actions = selectedStep.getActions();
                for (BinderTransaction.StepAction action : actions) {
                    if (TextUtils.equals(action.id, stepActionId)) {
                        selectedStepAction = action;
                        break;
                    }
                }
            }

        }
    }

    @Override
    public void cleanup() {
        super.cleanup();
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onSubscribeEvent(ItemPayload payload) {
        int type = payload.getType();
        switch (type) {
            // Type 209 carries the reviewed attachment as its tag; any other type is ignored here.
            case 209:
                if (view != null) {
                    view.onAttachmentReviewed((MandatoryReadAttachmentVO) payload.getTag());
                }
                break;

        }
    }

    public void setTransaction(BinderTransaction transaction) {
        this.transaction = transaction;
    }
}
