/*
 * Computes what the step-group screen shows for one group of a transaction. attachView first
 * selects the matching group and steps and sends the header. It then tallies step statuses, picks
 * exactly one outcome state and sends the step list. Last, it listens for deleted feed items and
 * closes the screen when one matches this transaction's title. loadSteps sets requiredCount before
 * updateView reads it, so that order matters. detachView and cleanup both drop the listener and
 * the view.
 */
package app.binder.process;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBinderTransaction;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import core.AppContext;
import app.board.ChangeListener;
import app.board.SessionManager;
import app.board.TransactionFeedCache;

class TransactionStepsPresenterImpl implements TransactionStepsPresenter {

    private TransactionStepsView view;
    private final BinderTransaction transaction;
    private final int orderNumber;
    private final int currentOrderNumber;

    private final TransactionFeedCache userService;

    private List<BinderTransaction.Step> steps;
    private BinderTransaction.StepGroup group;
    private int requiredCount;


    TransactionStepsPresenterImpl(BinderTransaction t, int orderNumber, int currentOrderNumber) {
        this.transaction = t;
        this.orderNumber = orderNumber;
        this.currentOrderNumber = currentOrderNumber;
        this.userService = SessionManager.getInstance().getContactManager();
    }

    private void loadSteps() {
        for (BinderTransaction.StepGroup stepGroup : transaction.getStepGroups()) {
            if (stepGroup.getOrderNumber() == this.orderNumber) {
                this.group = stepGroup;
                break;
            }
        }

        int stepNumber = 1;
        final List<BinderTransaction.Step> steps = transaction.loadSteps();
        this.steps = new ArrayList<>(steps.size());

        // Count the distinct order numbers before this group to get its step number
        int previousOrderNumber = 0;
        // Steps are taken as sorted by order number, since the loop stops at the first later one.
        // The step number is one plus the distinct earlier order numbers, e.g. 1,1,2,3 with
        // orderNumber 3 goes 2, unchanged, 3, then collects, giving step 3.
        for (BinderTransaction.Step step : steps) {
            int n = step.getOrderNumber();
            if (n < orderNumber) {
                if (stepNumber == 1 || n != previousOrderNumber) {
                    stepNumber++;
                    previousOrderNumber = n;
                }
            } else if (n > orderNumber) {
                break;
            } else {
                this.steps.add(step);
            }
        }

        // Without a view the header is not sent and requiredCount keeps its previous value.
        if (view == null) {
            return;
        }

        final int total = this.steps.size();
        String stepTitle;
        if (this.group == null) {
            stepTitle = AppContext.getQuantityString(R.plurals.x_Approvers, total, total);
            requiredCount = total;
        } else {
            stepTitle = group.getGroupName();
            requiredCount = group.getRequiredAssignees();
            // A zero, negative or too-large requirement falls back to every step, e.g. 5 required
            // among 3 steps becomes 3.
            if (requiredCount <= 0 || requiredCount > total) {
                requiredCount = total;
            }
        }

        view.showStepInfo(stepNumber, stepTitle, requiredCount, this.steps.size());
    }

    private void updateView() {
        int approved = 0, rejected = 0, skipped = 0;
        boolean isFinished = false;
        for (BinderTransaction.Step step : this.steps) {
            switch (step.getStatus()) {
                case 20:
                    approved++;
                    break;
                case 30:
                    rejected++;
                    break;
                case 40:
                    skipped++;
                    break;
            }

            // isFinished ends up true whenever the current user is the assignee of any step in the
            // group, whatever that step's status.
            if (!isFinished && step.getAssignee().isMyself()) {
                isFinished = true;
            }
        }

        if (view == null) {
            return;
        }

        // unknown counts steps whose status is not 20, 30 or 40. With all steps decided, too few
        // approvals give declined (2 required, 1 approved, 2 rejected) and enough give complete.
        // Otherwise the transaction's status and finished flag decide, then this group's position
        // against the current one.
        final int unknown = steps.size() - approved - rejected - skipped;
        if (approved + unknown < requiredCount && unknown == 0) {
            view.showDeclined(isFinished);
        } else if (approved >= requiredCount && unknown == 0) {
            view.showProgressComplete(requiredCount, isFinished);
        } else if (transaction.getStatus() == 30) {
            view.showProgressComplete(requiredCount, isFinished);
        } else if (transaction.isFinished()) {
            view.showCanceled(isFinished);
        } else if (orderNumber > currentOrderNumber) {
            view.showPending(requiredCount, isFinished);
        } else {
            view.showInProgress(approved, requiredCount);
        }
        view.showSteps(this.steps);
    }

    @Override
    public void attachView(TransactionStepsView view) {
        this.view = view;
        this.loadSteps();
        this.updateView();
        this.userService.addListener(userListener);
    }

    @Override
    public void detachView() {
        this.userService.removeListener(userListener);
        this.view = null;
    }

    @Override
    public void cleanup() {
        userService.removeListener(userListener);
        this.view = null;
    }

    private final ChangeListener<UserBinderTransaction> userListener = new ChangeListener<UserBinderTransaction>() {
        @Override
        public void onCreated2(Collection<UserBinderTransaction> values) {
        }

        @Override
        public void onUpdated2(Collection<UserBinderTransaction> values) {
        }

        @Override
        public void onDeleted2(Collection<UserBinderTransaction> values) {
            // Captures the view once so the loop uses a single reference even if detach clears the
            // field.
            final TransactionStepsView v = view;
            if (v == null) {
                return;
            }
            for (UserBinderTransaction userBoard : values) {
                // Deleted items are matched to this transaction by display title only.
                if (transaction.getDisplayTitle().equals(userBoard.getDisplayTitle())) {
                    v.close();
                }
            }
        }
    };
}
