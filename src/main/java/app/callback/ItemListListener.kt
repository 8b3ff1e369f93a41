package app.callback

import app.binder.model.WorkflowStep

/**
 * Listener for change event of binder items.
 */
interface ItemListListener {
    /**
     * Each callback receives the affected workflow steps as one list.
     */
    fun onItemsAdded(items: List<WorkflowStep>)

    fun onItemsRemoved(items: List<WorkflowStep>)

    fun onItemsUpdated(items: List<WorkflowStep>)
}
