package app.signing;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.UserBase;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of an action draft: who acts (assignee), the step's style (type: 0 button, 10 checkbox),
 * its order number and the actions offered on it.
 */
public class ApprovalDraft {
    public UserBase assignee;
    public int type;
    public int orderNumber;
    public final List<BinderTransaction.StepAction> actions = new ArrayList<>();

    public int getStepNumber() {
        return orderNumber;
    }

    public void setStepNumber(int stepNumber) {
        this.orderNumber = stepNumber;
    }

    @Override
    public String toString() {
        return "ApprovalDraft{assignee=" + (assignee == null ? null : assignee.getUserId()) + ", type=" + type
                + ", orderNumber=" + orderNumber + ", actions=" + actions.size() + "}";
    }
}
