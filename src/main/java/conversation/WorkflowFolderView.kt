/*
 * Screen callbacks for a workflow folder: coded errors, the empty state, or the loaded folder.
 */
package conversation

import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.binder.ui.base.BaseView

interface WorkflowFolderView : BaseView {
    fun showError(code: Int, errorMsg: String)

    fun showEmpty()

    fun showFlow(workflowFolder: WorkflowFolder)
}
