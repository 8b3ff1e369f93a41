package flowstep

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.WorkflowFolder

/**
 * State of "add a step after this one": the step it follows, its workflow, and the action type
 * picked for the new step (30 file request, 40 approval, 41 acknowledgement, 50 e-sign, 60 to-do).
 */
class ActionTypeViewModel : ViewModel() {
    val actionType = MutableLiveData<Int>()
    var step: WorkflowStep? = null
        private set
    var folder: WorkflowFolder? = null
        private set

    fun initStep(step: WorkflowStep) {
        this.step = step
        folder = WorkflowFolder(step.objectId, step.workflow)
    }

    companion object {
        private var instance: ActionTypeViewModel? = null

        /** The view model of the screen now open, shared with the fragments it starts. */
        @JvmStatic
        fun setInstance(viewModel: ActionTypeViewModel?) {
            instance = viewModel
        }

        @JvmStatic
        fun getInstance(): ActionTypeViewModel? = instance
    }
}
