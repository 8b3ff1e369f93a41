package app.callback

import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.BinderFeed

/**
 * Implementations feed feed items and per-step changes to callers.
 */
interface WorkflowDataSource {
    fun loadItems(callback: Callback<List<BinderFeed>>?)
    fun watchSteps(step: WorkflowStep, listener: BinderListListener?)
    fun cleanup()
}
