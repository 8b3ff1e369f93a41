/*
 * Declares fetching BinderFeed activities, subscribing a listener for a possibly null step, and
 * cleanup.
 */
package app.callback

import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.BinderFeed

interface WorkflowDataSource {
    fun fetchActivities(callback: Callback<List<BinderFeed>>?)
    fun subscribe(step: WorkflowStep?, listener: BinderListListener)
    fun cleanup()
}
