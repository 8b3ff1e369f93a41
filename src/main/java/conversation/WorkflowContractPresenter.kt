/*
 * Loads a binder's latest workflow and keeps its ordered step list on screen. setData registers
 * for EventBus events and repository callbacks, and attachView starts a summary fetch. A completed
 * sync or an online load then shows the steps and hands the flow to the workflow interactor. The
 * interactor reports back through this class as both flow-state and item-list listener, and item
 * changes redraw the steps.
 */
package conversation

import android.util.Log
import app.binder.model.WorkflowStep
import app.callback.BinderApi2
import app.callback.BinderRepository
import app.callback.BinderWorkflowInteractor
import app.callback.Callback
import app.callback.FlowStateListener
import app.callback.ItemListListener
import app.payload.ItemPayload
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.binder.ui.base.Presenter
import java.util.Comparator
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class WorkflowContractPresenter : Presenter<WorkflowContractView, UserBinder>, FlowStateListener,
    ItemListListener {
    private var view: WorkflowContractView? = null
    private var binder: UserBinder? = null
    private var currentFlow: WorkflowFolder? = null

    private val model = BinderRepository()
    private val helper = BinderWorkflowInteractor()

    var flow: WorkflowFolder?
        get() = currentFlow
        set(flow) {
            this.currentFlow = flow
        }

    /**
     * Call once per instance: EventBus rejects registering the same subscriber twice.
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
                handleLoadSuccess()
            }

            // Offline loads are ignored; only online loads and completed syncs lead to
            // handleLoadSuccess.
            override fun onBinderLoadSuccess(online: Boolean) {
                if (online) {
                    handleLoadSuccess()
                }
            }
        })
    }

    private fun updateLastSync() {
        // LoadCallback discards both the success and the error of this timestamp update.
        model.updateDismissedTime2(System.currentTimeMillis(), LoadCallback())
    }

    override fun attachView(view: WorkflowContractView) {
        this.view = view
        // Without a prior setData the binder is null and nothing is fetched.
        binder?.let { model.fetchBinderSummary(it, null) }
    }

    /**
     * May run many times, once per sync or online load; each run redoes createWorkflow, initialize
     * and getTemplates on the same interactor.
     */
    private fun handleLoadSuccess() {
        Log.d("WorkflowContract", "handleLoadSuccess: ")
        updateLastSync()

        val binder = model.currentBinder
        // The sync time is already updated when this returns for a missing binder or workflow.
        val workflowFolder = binder?.lastWorkflow ?: return
        this.flow = workflowFolder
        val view = this.view
        if (view != null) {
            val steps = workflowFolder.steps.sortedWith(StepOrderComparator())
            view.showSteps(steps, true)
        }

        // Set up even with no view attached; this class serves as both listeners, so step changes
        // reach onItemsAdded, onItemsRemoved and onItemsUpdated.
        helper.createWorkflow(flow, this, this)
        helper.initialize()
        helper.getTemplates(null)
    }

    /**
     * Redraws the steps after interactor changes, with isOnLoad false, and does nothing without a
     * flow or a view; steps with orderNumber 3, 1, 2 are shown as 1, 2, 3.
     */
    private fun refreshSteps() {
        val workflowFolder = this.flow
        workflowFolder ?: return
        val view = this.view
        view ?: return
        var steps = workflowFolder.steps.sortedWith(StepIndexComparator())
        view.showSteps(steps, false)
    }

    override fun cleanup() {
        model.cleanup()
        helper.cleanup()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Runs for every ItemPayload posted on the default bus; tag is cast to the collection type its
     * event type implies.
     */
    @Subscribe
    fun onSubscribeEvent(eventPayload: ItemPayload) {
        when (eventPayload.type) {
            218 -> {
                val payloadList =
                    eventPayload.tag as List<BinderFeed>
                for (feed in payloadList) {
                    // Feeds of other types are skipped, and each matching feed calls onFlowChanged
                    // once, so two matching feeds give two calls.
                    if (feed.type != 1229 && feed.type != 1225 && feed.type != 1200 && feed.type != 610 && feed.type != 1227) {
                        continue
                    }
                    this.view?.onFlowChanged()
                }
            }

            220 -> {
                val binders =
                    eventPayload.tag as Collection<UserBinder>
                // Reacts only when the posted binders contain this presenter's binder and its
                // isBoardType100 flag is set.
                if (binders.contains(binder) && binder!!.isBoardType100) {
                    this.view?.onFlowChanged()
                }
            }
        }
    }

    override fun onFinished() {
        // Event 221 is not handled by this class's subscriber, so it only reaches other
        // subscribers.
        EventBus.getDefault().post(ItemPayload(221))
        this.view?.onFlowChanged()
    }

    override fun onStateChanged() {
        view?.showEmpty()
    }

    override fun onItemsAdded(workflowSteps: List<WorkflowStep>) {
        refreshSteps()
    }

    override fun onItemsRemoved(workflowSteps: List<WorkflowStep>) {
        refreshSteps()
    }

    override fun onItemsUpdated(workflowSteps: List<WorkflowStep>) {
        refreshSteps()
    }

    fun updateStep(step: WorkflowStep) {
        // Hands the step to the interactor's deleteTemplate; success posts event 231 and failure
        // shows the error.
        helper.deleteTemplate(step, StepUpdateCallback())
    }

    override fun detachView() {
        view = null
    }

    inner class StepUpdateCallback : Callback<Void?> {

        override fun onCompleted(result: Void?) {
            EventBus.getDefault().post(ItemPayload(231))
        }

        override fun onError(errorCode: Int, message: String) {
            view?.showError(errorCode, message)
        }
    }

    /**
     * Sorts ascending by orderNumber; elements that are not WorkflowStep throw ClassCastException,
     * and a null orderNumber would sort first.
     */
    class StepOrderComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            val a1 = o1 as WorkflowStep
            val a2 = o2 as WorkflowStep
            return compareValues(a1.orderNumber, a2.orderNumber)
        }
    }

    class StepIndexComparator : Comparator<Any?> {
        override fun compare(o1: Any?, o2: Any?): Int {
            val index1 = (o1 as WorkflowStep).orderNumber
            val index2 = (o2 as WorkflowStep).orderNumber
            return compareValues(index1, index2)
        }
    }

    class LoadCallback : Callback<Void> {
        override fun onCompleted(result: Void?) {
        }

        override fun onError(errorCode: Int, message: String?) {
        }

    }
}
