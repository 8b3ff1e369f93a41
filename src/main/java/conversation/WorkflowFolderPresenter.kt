/*
 * Loads a binder's latest workflow folder and shows it whole. It follows the same setData,
 * attachView and load-callback sequence as the step-list presenter, but without sync-time updates,
 * templates or item listening.
 */
package conversation

import app.callback.BinderApi2
import app.callback.BinderRepository
import app.callback.BinderWorkflowInteractor
import app.callback.FlowStateListener
import app.payload.ItemPayload
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.binder.ui.base.Presenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WorkflowFolderPresenter : Presenter<WorkflowFolderView, UserBinder>,
    FlowStateListener {
    private var view: WorkflowFolderView? = null
    private var binder: UserBinder? = null
    var flow: WorkflowFolder? = null

    private val model = BinderRepository()
    private val helper = BinderWorkflowInteractor()

    /**
     * Call once per instance, since EventBus rejects a second registration of the same subscriber.
     */
    override fun setData(binder: UserBinder) {
        EventBus.getDefault().register(this)
        this.binder = binder

        model.addEventListener(object : BinderApi2.NoOpBinderEventListener() {
            override fun onDisconnected() {
                view?.showError(404, "flow template is deleted")
            }

            override fun onFailure(code: Int, msg: String) {
                view?.showError(code, msg)
            }

            override fun onSyncCompleted() {
                loadFlow()
            }

            // Offline loads are ignored; only online loads and completed syncs call loadFlow.
            override fun onBinderLoadSuccess(online: Boolean) {
                if (online) {
                    loadFlow()
                }
            }
        })
    }

    override fun attachView(view: WorkflowFolderView) {
        this.view = view
        binder?.let { model.fetchBinderSummary(it, null) }
    }

    private fun loadFlow() {
        val binder = model.currentBinder
        val workflowFolder = binder?.lastWorkflow
        // Without a loaded workflow the previous flow stays and nothing is shown.
        workflowFolder ?: return
        this.flow = workflowFolder
        val view = this.view
        if (view != null) {
            view.showFlow(flow!!)
        }

        // Passing null as the item listener means only flow-state callbacks come back here.
        helper.createWorkflow(flow, this, null)
        helper.initialize()
    }

    override fun cleanup() {
        model.cleanup()
        EventBus.getDefault().unregister(this)
    }

    @Subscribe
    fun onSubscribeEvent(eventPayload: ItemPayload) {
        // Only event 220 is handled: the current flow is redrawn when the posted binders contain
        // this binder and its isBoardType100 flag is set.
        if (eventPayload.type == 220) {
            val binders =
                eventPayload.tag as Collection<UserBinder>
            if (binders.contains(binder) && binder!!.isBoardType100) {
                flow?.let { view?.showFlow(it) }
            }
        }
    }

    /**
     * Assumes a flow was loaded, since flow!! throws otherwise; event 221 goes to other
     * subscribers only.
     */
    override fun onFinished() {
        EventBus.getDefault().post(ItemPayload(221))
        view?.showFlow(flow!!)
    }

    override fun onStateChanged() {
        view?.showEmpty()
    }

    override fun detachView() {
        view = null
    }
}
