/*
 * Presenter for the workflow files screen that derives a Binder2 from the user binder's board id.
 */
package app.fileinfo

import app.addfile.AddFilePresenter
import app.addfile.StatusView
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.UserBinder

class WorkflowFilesPresenter : AddFilePresenter<StatusView>() {

    /**
     * A null binder is ignored; otherwise both fields are set before the superclass setup runs.
     */
    override fun setupBinder(userBinder: UserBinder?) {
        userBinder?.let {
            this.userBinder = it
            val binder = Binder2()
            binder.objectId = it.boardId
            this.binder = binder
            super.setupBinder(userBinder)
        }
    }
}
