/*
 * Configures the single acknowledgement step of a transaction draft. `forceReading` is the shared
 * state here. retrieveDataFromTemplate reads it from a template's actions, onInitialize writes it
 * into the one ApprovalDraft step it builds, and fillObjStepActionsRequest adds the serialized
 * actions to a step request only when the stored flag differs.
 */
package acknowledge

import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.util.Log
import app.signing.ApprovalDraft
import action.ActionViewModel
import org.json.JSONArray
import org.json.JSONObject

class AcknowledgementViewModel : ActionViewModel() {

    var forceReading = false

    init {
        // Set once at construction, before any step is generated.
        draft.sequenceLimit = 20
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        val steps = template.loadSteps()
        // The inner break exits after the first action of each step. The flag therefore ends as
        // the first action's value in the last step that has actions. For example, steps [[true],
        // [], [false, true]] leave it false.
        for (step in steps) {
            for (action in step.actions) {
                forceReading = action.isForceRead
                Log.d(TAG, "retrieveDataFromTemplate: forceReading=${forceReading}")
                break
            }
        }
    }

    /**
     * Only the first action of the first step is compared, so that step must have at least one
     * action. When the flag differs, the action is updated, wrapped in a one-element JSON array
     * and stored under "actions" as a string. The method returns true only in that case.
     */
    override fun fillObjStepActionsRequest(transaction: BinderTransaction, step: JSONObject): Boolean {
        var updated = false
        Log.d(TAG, "fillObjStepActionsRequest: ")
        val steps = transaction.loadSteps()
        if (!steps.isEmpty()) {
            val stepA = steps.get(0)
            val actionA = stepA.actions.get(0)
            if (actionA.isForceRead != forceReading) {
                Log.d(TAG, "fillObjStepActionsRequest: force reading flag changed")
                actionA.isForceRead = forceReading
                val actions = JSONArray()
                actions.put(actionA.toJson())
                Log.d(TAG, "fillObjStepActionsRequest: actions=${actions}")
                step.put("actions", actions.toString())
                updated = true
            }
        }
        return updated
    }

    override fun onInitialize() {
        Log.d(TAG, "generateSteps: ")
        // Clears the existing steps so the draft always ends with exactly one step.
        draft.steps.clear()
        val actionStep = ApprovalDraft()
        // Requires a non-empty assignees list whose first element is a UserBase, or the cast
        // fails.
        actionStep.assignee = assignees[0] as UserBase
        if (templateTransaction != null) {
            Log.d(TAG, "generateSteps: create from template, forceReading=${forceReading}")
            val steps = templateTransaction!!.loadSteps()
            if (!steps.isEmpty()) {
                val step = steps[0]
                actionStep.orderNumber = step.orderNumber
                // "button" maps to type 0 and "checkbox" to type 10. Any other style leaves the
                // step type at its default.
                if (step.actionStyle == "button") {
                    actionStep.type = 0
                } else if (step.actionStyle == "checkbox") {
                    actionStep.type = 10
                }
                // Sets the flag on the template's own action objects before they are shared into
                // the draft.
                for (action in step.actions) {
                    action.isForceRead = forceReading
                }
                actionStep.actions.addAll(step.actions)
            }
        } else {
            Log.d(TAG, "generateSteps: new action")
            // With no template, the step gets one default acknowledge button carrying the current
            // `forceReading` value.
            actionStep.orderNumber = 1
            actionStep.type = 0
            actionStep.actions.add(
                BinderTransaction.StepAction(
                    "Button1",
                    "branding",
                    "Acknowledge",
                    "this is payload field",
                    "Acknowledged",
                    false,
                    false,
                    forceReading,
                    "ACTION_TYPE_ACKNOWLEDGE"
                )
            )
        }
        draft.steps.add(actionStep)
    }

    companion object {
        private const val TAG = "AcknowledgementViewModel"
    }
}
