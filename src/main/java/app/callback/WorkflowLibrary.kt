package app.callback

import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.WorkflowFolder

/**
 * Callers may pass null callbacks and listeners, and getTemplates may deliver a null list instead
 * of an empty one.
 */
interface WorkflowLibrary {
    /**
     * Initializes the library.
     */
    fun initialize()

    /**
     * Gets the workflow templates.
     */
    fun getTemplates(callback: Callback<List<WorkflowStep>>?)

    /**
     * Syncs the workflow templates.
     */
    fun syncTemplates(callback: Callback<Void?>?)

    /**
     * Clean up the library.
     */
    fun cleanup()

    /**
     * Creates a workflow.
     */
    fun createWorkflow(
        workflow: WorkflowFolder?,
        workflowListener: FlowStateListener?,
        stepListener: ItemListListener?
    )

    /**
     * Deletes a template.
     */
    fun deleteTemplate(template: WorkflowStep, callback: Callback<Void?>?)
}
