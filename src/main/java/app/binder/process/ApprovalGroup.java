/*
 * Summarizes one step group of a transaction for display. The constructor stores the group and its
 * steps and runs updateState once. That pass tallies step statuses into a cached state and an
 * approved count, and records whether the current user is an assignee. The getters only read those
 * cached values, so later changes to the steps are not reflected. Other helpers return the
 * assignees, the current user's step, and a title taken from the group name or a pluralized
 * approver count.
 */
package app.binder.process;

import android.content.Context;
import android.content.res.Resources;

import core.AppContext;
import app.binder.model.BoardUser;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;
import java.util.List;

public class ApprovalGroup {

    private int orderNumber;
    private BinderTransaction.StepGroup group;
    private List<BinderTransaction.Step> steps;
    /**
     * Starts at 10 and stays there when there are no steps, because updateState returns early.
     */
    private int state = 10;
    private int approvedCount = 0;
    private boolean myselfInvolved = false;

    ApprovalGroup() {
    }

    public ApprovalGroup(int orderNumber, BinderTransaction.StepGroup group, List<BinderTransaction.Step> steps) {
        this.orderNumber = orderNumber;
        this.group = group;
        this.steps = steps;
        updateState();
    }

    /**
     * Status 20 counts as approved, 30 as rejected and 40 as skipped; 0, 10 and 50 count as none.
     * State 30 needs every step decided and approvals below the requirement, e.g. 3 steps, 2
     * required, 1 approved, 2 rejected gives 2+2+0=4 > 3. State 20 needs every step decided and
     * approvals meeting it, e.g. 2 approved and 1 rejected. Any undecided step keeps 10.
     */
    private void updateState() {
        if (this.steps == null || this.steps.isEmpty()) {
            return;
        }
        int rejected = 0;
        int skipped = 0;
        approvedCount = 0;
        for (BinderTransaction.Step step : this.steps) {
            switch (step.getStatus()) {
                case 0:
                case 50:
                case 10:
                    break;
                case 20:
                    approvedCount++;
                    break;
                case 30:
                    rejected++;
                    break;
                case 40:
                    skipped++;
                    break;
            }
            if (step.getAssignee().isMyself()) {
                myselfInvolved = true;
            }
        }

        int required = getRequiredCount();
        if (rejected + required + skipped > steps.size() && approvedCount + rejected + skipped >= steps.size()) {
            state = 30;
        } else if (approvedCount >= required && approvedCount + rejected + skipped >= steps.size()) {
            state = 20;
        } else {
            state = 10;
        }
    }

    public BoardUser getFirstUser() {
        if (this.steps == null || this.steps.isEmpty()) {
            return null;
        }
        BinderTransaction.Step step = this.steps.get(0);
        return step.getAssignee();
    }

    /**
     * Returns null, not an empty list, when there are no steps.
     */
    public List<UserBase> getUsers() {
        if (this.steps == null || this.steps.isEmpty()) {
            return null;
        }
        List<UserBase> users = new ArrayList<>();
        for (BinderTransaction.Step step : this.steps) {
            users.add(step.getAssignee());
        }
        return users;
    }

    public String getTitle() {
        if (this.group != null) {
            return this.group.getGroupName();
        }
        Context ctx = AppContext.getContext();
        Resources res = ctx.getResources();
        return res.getQuantityString(R.plurals.x_Approvers, steps.size(), steps.size());
    }

    public BinderTransaction.Step getMyStep() {
        if (this.steps == null || this.steps.isEmpty()) {
            return null;
        }
        for (BinderTransaction.Step step : this.steps) {
            if (step.getAssignee().isMyself()) {
                return step;
            }
        }
        return null;
    }

    /**
     * Uses the group's required assignee count, falling back to every step when that is 0 or there
     * is no group; it returns 0 only with no group and null steps.
     */
    public int getRequiredCount() {
        int required = group != null ? group.getRequiredAssignees() : 0;
        if (required == 0 && steps != null) {
            required = steps.size();
        }
        return required;
    }

    public int getApprovedCount() {
        return approvedCount;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getState() {
        return state;
    }

    public List<BinderTransaction.Step> getSteps() {
        return steps;
    }

    public boolean isRejected() {
        return state == 30;
    }

    public boolean isApproved() {
        return state == 20;
    }

    public boolean isMyselfInvolved() {
        return myselfInvolved;
    }

    public boolean hasMultipleSteps() {
        return steps != null && steps.size() > 1;
    }
}
