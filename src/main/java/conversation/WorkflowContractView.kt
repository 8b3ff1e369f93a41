/*
 * Screen callbacks for workflow steps; isOnLoad is true on the first load and false on refreshes.
 */
package conversation

import app.binder.model.WorkflowStep
import com.belrazo.binder.ui.base.BaseView

interface WorkflowContractView : BaseView {
    fun showSteps(steps: List<WorkflowStep>, isOnLoad: Boolean)

    fun showError(code: Int, errorMsg: String)

    fun showEmpty()

    fun onFlowChanged()
}
