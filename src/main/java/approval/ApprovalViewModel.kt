package approval

import action.ActionViewModel
import app.signing.ApprovalDraft
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.util.Log

/**
 * View model of a new approval (action type 10): one step per assignee, in the order the
 * assignees were picked, each offering Approve and Decline.
 */
class ApprovalViewModel : ActionViewModel() {

    init {
        draft.type = 10
    }

    override fun onInitialize() {
        Log.d(TAG, "generateSteps: ")
        // Steps are rebuilt from scratch, so calling this again does not stack steps.
        draft.steps.clear()
        val templateSteps = templateTransaction?.loadSteps()
        assignees.forEachIndexed { index, assignee ->
            val step = ApprovalDraft()
            step.assignee = assignee
            step.type = 0
            val fromStep = templateSteps?.getOrNull(index)
            if (fromStep != null && fromStep.actions.isNotEmpty()) {
                step.orderNumber = fromStep.orderNumber.coerceAtLeast(index + 1)
                step.actions.addAll(fromStep.actions)
            } else {
                step.orderNumber = index + 1
                step.actions.add(
                    BinderTransaction.StepAction(
                        "Button1", "branding", "Approve", "", "Approved",
                        true, true, false, "ACTION_TYPE_APPROVE"
                    )
                )
                step.actions.add(
                    BinderTransaction.StepAction(
                        "Button2", "default", "Decline", "", "Declined",
                        true, false, false, "ACTION_TYPE_DECLINE"
                    )
                )
            }
            draft.steps.add(step)
        }
    }

    companion object {
        private const val TAG = "ApprovalViewModel"
    }
}
