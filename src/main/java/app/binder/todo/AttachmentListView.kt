/*
 * Callbacks a view implements so that an acknowledgement presenter can report loading, empty,
 * assignee and file-error states.
 */
package app.binder.todo

import todo.Assignee
import com.belrazo.binder.ui.base.BaseView

interface AttachmentListView : BaseView {
    fun showLoading()
    fun hideLoading()
    fun showEmpty()
    fun setForceReading(forceReading: Boolean)
    fun showAssignee(assignee: Assignee)
    fun dismiss()

    fun showFileError(errorCode: Int, errMsg: String)
}
