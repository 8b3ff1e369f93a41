/*
 * Drives one workflow folder's steps through BinderSdk. createWorkflow stores the folder, the two
 * listeners and a fresh step cache; initialize and getTemplates then open subscriptions whose
 * request ids are kept so unsubscribeFlows, unsubscribeSteps and cleanup can drop them. Step
 * replies and pushes pass through handleStepsResponse2 and handleStepsUpdates2 into mWorkflowSteps
 * and out to the ItemListListener, while workflow pushes reach the FlowStateListener. One-shot
 * edits (status change, reordering, cancel, delete, add) each build an ApiRequest with a random
 * UUID request id and the folder's objectId, send it with createBinder, and route the reply
 * through a companion helper that maps success or failure onto the caller's callbacks.
 */
package app.callback

import android.text.TextUtils
import api.ApiRequest
import api.ApiResponse
import app.binder.client.LoggerProvider
import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.util.Log
import meeting.sdk.BinderSdk
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

class BinderWorkflowInteractor : WorkflowLibrary {

    companion object {

        private const val TAG = "BinderWorkflowInteractor"

        /**
         * Invokes onSuccess only for a SUCCESS status; any other status passes the response's
         * error code and message to onError. Either lambda may be null, in which case that outcome
         * is dropped.
         */
        private fun notifyBatchResult(
            onSuccess: (() -> Unit)?,
            onError: ((Int, String) -> Unit)?, resp: ApiResponse, requestId: String?
        ) {
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onError?.invoke(resp.errorCode, resp.errorMessage)
            }
        }

        /**
         * Same success/failure mapping as notifyBatchResult, used for the flow status reply.
         */
        private fun notifyUpdateResult(
            onSuccess: (() -> Unit)?,
            onError: ((Int, String) -> Unit)?, resp: ApiResponse, requestId: String?
        ) {
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                onSuccess?.invoke()
            } else {
                onError?.invoke(resp.errorCode, resp.errorMessage)
            }
        }

        /**
         * Completes a Void callback with null on SUCCESS, otherwise passes the response's code and
         * message to onError; a null callback drops the result.
         */
        private fun onCancelResult(
            callback: Callback<Void?>?,
            resp: ApiResponse, requestId: String?
        ) {
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(resp.errorCode, resp.errorMessage)
            }
        }

        private fun onRemoveStepResult(
            callback: Callback<Void?>?,
            resp: ApiResponse, requestId: String?
        ) {
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(resp.errorCode, resp.errorMessage)
            }
        }

        private fun onAddStepResult(
            callback: Callback<Void?>?,
            resp: ApiResponse, requestId: String?
        ) {
            Log.d(TAG, "addFlowStepAfter: resp={}", resp)
            // Unlike the other helpers, this tests resp.isSuccess rather than comparing status
            // with SUCCESS.
            if (resp.isSuccess) {
                callback?.onCompleted(null)
            } else {
                callback?.onError(resp.errorCode, resp.errorMessage)
            }
        }

    }

    /**
     * Resolved from LoggerProvider on first use and then shared by every request this instance
     * sends.
     */
    private val mBinderSdk: BinderSdk by lazy { LoggerProvider.getInstance() }
    private var workflow: WorkflowFolder? = null

    /**
     * Ids of the live flow and steps subscriptions; null or empty means none is open, which is
     * what the unsubscribe methods check.
     */
    private var flowRequestId: String? = null
    private var stepsRequestId: String? = null
    private var flowListener: FlowStateListener? = null
    private var stepListener: ItemListListener? = null
    /**
     * Step cache keyed by step id. Being lateinit, any step reply or push handled before
     * createWorkflow has run throws UninitializedPropertyAccessException; createWorkflow also
     * replaces it, discarding earlier entries.
     */
    lateinit var mWorkflowSteps: MutableMap<String, WorkflowStep>

    private fun handleStepsResponse2(resp: ApiResponse?, callback: Callback<List<WorkflowStep>>?) {
        // A null response is only logged; the callback is never invoked in that case.
        if (resp == null) {
            Log.w(TAG, "handleStepsResponse(), no response")
            return
        }
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            // Entries are merged without clearing the cache, so ids already cached are overwritten
            // with a new WorkflowStep and ids missing from this reply stay.
            val infoList = resp.data.getList("steps")
            if (infoList != null) {
                for (info in infoList) {
                    val stepId = info.getString("id")
                    val step = WorkflowStep(workflow?.objectId, stepId)
                    mWorkflowSteps[stepId] = step
                }
            }
            // Hands over a copy of all cached values in insertion order, since mutableMapOf keeps
            // it, so later cache edits do not change the caller's list. E.g. cache {a} plus a
            // reply of [b, c] yields [a, b, c].
            callback?.onCompleted(ArrayList(mWorkflowSteps.values))
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    private fun handleStepsUpdates2(resp: ApiResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleStepsUpdates(), no response")
            return
        }
        Log.d(TAG, "handleStepsUpdates: $resp")
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            val updatedSteps = ArrayList<WorkflowStep>()
            val addedSteps = ArrayList<WorkflowStep>()
            val removedSteps = ArrayList<WorkflowStep>()
            val stepsJson = resp.data.getList("steps")
            if (stepsJson != null) {
                // Entries whose operation is not ADD, UPDATE or DELETE are skipped.
                for (stepJson in stepsJson) {
                    val stepId = stepJson.getString("id")
                    val operation = stepJson.getString("operation")
                    if ("ADD" == operation) {
                        // An ADD for an id already cached reuses that object instead of creating a
                        // new one.
                        val step = mWorkflowSteps[stepId] ?: WorkflowStep(workflow?.objectId, stepId).also {
                            // add to cache
                            mWorkflowSteps[stepId] = it
                        }
                        addedSteps.add(step)
                    } else if ("UPDATE" == operation) {
                        // UPDATE only reports steps already in the cache; unknown ids are dropped.
                        val step = mWorkflowSteps[stepId]
                        if (step != null) {
                            updatedSteps.add(step)
                        }
                    } else if ("DELETE" == operation) {
                        // DELETE removes from the cache and reports the removed object; ids not
                        // cached are ignored.
                        val step = mWorkflowSteps.remove(stepId)
                        if (step != null) {
                            removedSteps.add(step)
                        }
                    }
                }
            }
            // Each non-empty list is dispatched once per response, after every entry has been
            // applied to the cache. ItemListListener's onItemsAdded hears updated steps (a started
            // step's real object replaces the mock there), onItemsUpdated new ones.
            if (addedSteps.isNotEmpty()) {
                stepListener?.onItemsUpdated(addedSteps)
            }
            if (updatedSteps.isNotEmpty()) {
                stepListener?.onItemsAdded(updatedSteps)
            }
            if (removedSteps.isNotEmpty()) {
                stepListener?.onItemsRemoved(removedSteps)
            }
        }
    }

    /**
     * Only SUCCESS pushes are read. Each matching entry fires its listener once, so a push with
     * two UPDATE entries calls onFinished twice; ADD entries and a null operation do nothing.
     */
    private fun handleWorkflowsUpdates(resp: ApiResponse) {
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            val rspData = resp.data
            if (rspData != null) {
                val updatedSteps = rspData.getList("workflows")
                if (updatedSteps != null) {
                    for (stepJson in updatedSteps) {
                        val stepId: String? = stepJson.getString("id")
                        val operation =
                            stepJson.getString("operation")
                        if (operation != null) {
                            when (operation) {
                                "ADD" -> {
                                }
                                "UPDATE" -> {
                                    flowListener?.onFinished()
                                }
                                "DELETE" -> {
                                    flowListener?.onStateChanged()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun unsubscribeFlows() {
        // TextUtils.isEmpty treats null as empty, so with no open subscription this does nothing,
        // and clearing the id makes a second call a no-op too.
        if (!TextUtils.isEmpty(flowRequestId)) {
            mBinderSdk.removeDeviceToken(flowRequestId)
            flowRequestId = null
        }
    }

    private fun unsubscribeSteps() {
        if (!TextUtils.isEmpty(stepsRequestId)) {
            mBinderSdk.removeDeviceToken(stepsRequestId)
            stepsRequestId = null
        }
    }

    fun getSteps(): List<WorkflowStep> {
        // Reads the folder's own steps list, not the mWorkflowSteps cache, so the result can
        // differ from what the listeners were told.
        if (workflow == null) {
            Log.w(TAG, "getSteps: invalid workflow!")
            return emptyList()
        }
        return workflow!!.steps
    }

    fun updateFlowStatus(
        newStatus: Int,
        onSuccess: (() -> Unit)?,
        onError: ((Int, String) -> Unit)?
    ) {
        Log.d(TAG, "updateFlowStatus: newStatus=$newStatus")
        // Sent with the supress_feed flag; the reply is mapped by notifyUpdateResult.
        val req = ApiRequest("UPDATE_WORKFLOW_STATUS")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.objectId
        req.putParam("workflow_id", workflow?.id)
        req.putParam("workflow_status", newStatus)
        req.putFlag("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        mBinderSdk.createBinder(req) { resp, requestId ->
            notifyUpdateResult(onSuccess, onError, resp, requestId)
        }
    }

    fun updateStepOrderNumbers2(
        steps: List<WorkflowStep>,
        startNumber: Float,
        onSuccess: (() -> Unit)?,
        onError: ((Int, String) -> Unit)?
    ) {
        // An empty list sends no request and reports success at once.
        if (steps.isEmpty()) {
            Log.w(TAG, "updateStepOrderNumbers: empty step list, do nothing.")
            onSuccess?.invoke()
            return
        }
        val req = ApiRequest("BATCH_UPDATE_WORKFLOW_STEP")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.objectId
        req.setWorkflowId(workflow?.id)
        val json = JSONArray()
        // orderNum is raised before each use, so the first step gets startNumber + 100. E.g.
        // startNumber 0 with three steps sends "100.0", "200.0" and "300.0", the Float.toString
        // form.
        var orderNum = startNumber
        for (step in steps) {
            // each step is placed 100 after the previous one
            orderNum += 100
            val o = JSONObject()
            o.put("step_id", step.id)
            o.put("order_number", orderNum.toString())
            json.put(o)
        }

        req.putParam("steps", json)
        req.putFlag("supress_feed", true)
        Log.i(TAG, "updateStepOrderNumbers(), req={}", req)
        mBinderSdk.createBinder(req) { resp, requestId ->
            notifyBatchResult(onSuccess, onError, resp, requestId)
        }
    }

    override fun initialize() {
        // subscribe for flow update
        Log.d(TAG, "subscribe: ")
        // Drops any previous flow subscription before its id is replaced by the new one.
        unsubscribeFlows()

        val req = ApiRequest("RETRIEVE_LIST")
        val requestId = UUID.randomUUID().toString().also { flowRequestId = it }
        // The callback is registered under requestId before the request carrying that same id is
        // passed to setTransferListener. onExecute is empty, so only later onUpdate pushes reach
        // handleWorkflowsUpdates.
        mBinderSdk.fetchBinder(requestId, object : BinderSdk.BinderResponseCallback {
            override fun onExecute(response: ApiResponse, requestId: String) {

            }

            override fun onUpdate(response: ApiResponse, requestId: String) {
                handleWorkflowsUpdates(response)
            }

        })
        req.requestId = requestId
        // If createWorkflow has not run, workflow is null and the request goes out with a null
        // binder id.
        req.binderId = workflow?.objectId
        req.isSubscribe = true
        req.putParam("property", "workflows")
        Log.i(TAG, "subscribe(), req={}", req)
        mBinderSdk.setTransferListener(req)
    }

    /**
     * Opens the steps subscription: the first reply fills the cache through handleStepsResponse2
     * and answers callback, and later pushes go to handleStepsUpdates2. An earlier steps
     * subscription is dropped first.
     */
    override fun getTemplates(callback: Callback<List<WorkflowStep>>?) {
        Log.d(TAG, "subscribeSteps: ")
        unsubscribeSteps()

        val req = ApiRequest("RETRIEVE_LIST")
        val requestId = UUID.randomUUID().toString().also { stepsRequestId = it }
        mBinderSdk.fetchBinder(requestId, object : BinderSdk.BinderResponseCallback {
            override fun onExecute(response: ApiResponse, requestId: String) {
                Log.d(TAG, "subscribeSteps onExecute: $response")
                handleStepsResponse2(response, callback)
            }

            override fun onUpdate(response: ApiResponse, requestId: String) {
                handleStepsUpdates2(response)
            }

        })
        req.requestId = requestId
        req.binderId = workflow?.objectId
        req.setWorkflowId(workflow?.id)
        req.isSubscribe = true
        req.putParam("property", "steps")
        Log.i(TAG, "subscribeSteps(), req={}", req)
        mBinderSdk.setTransferListener(req)
    }

    override fun syncTemplates(callback: Callback<Void?>?) {
        // Sends CANCEL_WORKFLOW for the current folder and reports through onCancelResult; no
        // cache or listener state is touched.
        val req = ApiRequest("CANCEL_WORKFLOW")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.objectId
        req.putParam("workflow_id", workflow?.id)
        Log.i(TAG, "cancelFlow(), req={}", req)
        mBinderSdk.createBinder(req) { resp, requestId ->
            onCancelResult(callback, resp, requestId)
        }
    }

    /**
     * Ends both subscriptions but keeps the listeners, folder and step cache, so a later
     * initialize or getTemplates reuses them.
     */
    override fun cleanup() {
        unsubscribeFlows()
        unsubscribeSteps()
    }

    override fun createWorkflow(
        flowFolder: WorkflowFolder?,
        flowListener: FlowStateListener?,
        stepListener: ItemListListener?
    ) {
        workflow = flowFolder
        this.flowListener = flowListener
        this.stepListener = stepListener
        // A new map resets the step cache each time a folder is set; subscriptions already open
        // for the previous folder are not closed here.
        mWorkflowSteps = mutableMapOf<String, WorkflowStep>()
    }

    override fun deleteTemplate(
        step: WorkflowStep,
        callback: Callback<Void?>?
    ) {
        // Only the step id is sent and the cache is not touched here, so the step leaves
        // mWorkflowSteps only when a DELETE push arrives.
        val req = ApiRequest("DELETE_WORKFLOW_STEP")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.objectId
        req.setWorkflowId(workflow?.id)
        req.putParam("step_id", step.id)
        Log.i(TAG, "removeFlowStep(), req={}", req)
        mBinderSdk.createBinder(req) { resp, requestId: String? ->
            onRemoveStepResult(
                callback,
                resp,
                requestId
            )
        }
    }

    /**
     * Common parameters are always set; a type outside 30, 40, 41, 60 and 50 is logged but the
     * request is still sent with just those.
     */
    fun addFlowStep(step: WorkflowStep, data: NewWorkflowStepData, callback: Callback<Void?>?) {
        val req = ApiRequest("ADD_WORKFLOW_STEP")
        req.requestId = UUID.randomUUID().toString()
        req.binderId = workflow?.objectId
        req.setWorkflowId(workflow?.id)
        req.putParam("type", data.type)
        req.putParam("tmp_board_id", data.tempBinderId)
        req.putParam("tmp_board_view_token", data.viewToken)
        req.putParam("order_number", data.orderNum.toString())
        when (data.type) {
            // transaction step types
            30, 40, 41 -> {
                // The as cast throws ClassCastException when actionObj is of another type, and it
                // sits outside the try, so that exception reaches the caller; the same holds for
                // the other two branches.
                val transaction = data.actionObj as BinderTransaction
                req.putParam("name", transaction.title)
                val jsonObj = JSONObject()
                try {
                    if (!TextUtils.isEmpty(transaction.title)) {
                        jsonObj.put("title", transaction.title)
                    }
                    if (transaction.subTitle != null) {
                        jsonObj.put("sub_title", transaction.subTitle)
                    }
                    // An expirationDate of 0 counts as unset, so no expiration_date key is sent.
                    if (transaction.expirationDate != 0L) {
                        jsonObj.put("expiration_date", transaction.expirationDate)
                    }
                    val stepsJson = JSONArray()
                    jsonObj.put("sequence", transaction.sequence)
                    val steps = transaction.steps
                    var i = 0
                    for (step in steps) {
                        val actionStep = step as BinderTransaction.Step
                        val stepObj = JSONObject()
                        stepObj.put("sequence", actionStep.sequenceFromServer)
                        // Assignees are matched to transaction steps by position, and steps beyond
                        // the assignee list get an empty id. E.g. three steps and two assignees
                        // give the third step "".
                        val assigneeID = if (data.assignees.size > i) {
                            data.assignees[i].userId
                        } else ""
                        stepObj.put("assignee_user_id", assigneeID)
                        stepObj.put("actions", actionStep.actionsJson)
                        stepsJson.put(stepObj)
                        i++
                    }
                    jsonObj.put("steps", stepsJson)
                } catch (e: JSONException) {
                    // A JSONException is only printed; the transaction JSON built so far is still
                    // sent.
                    e.printStackTrace()
                }
                req.putParam("transaction", jsonObj.toString())
            }
            // to-do step
            60 -> {
                val task = data.actionObj as TaskEntity
                req.putParam("name", task.name)
                val taskJson = JSONObject()
                try {
                    if (!TextUtils.isEmpty(task.name)) {
                        taskJson.put("name", task.name)
                    }
                    if (task.note != null) {
                        taskJson.put("note", task.note)
                    }
                    // A dueDateMillis of 0 counts as unset, so no due_date key is sent.
                    if (task.dueDateMillis != 0L) {
                        taskJson.put("due_date", task.dueDateMillis)
                    }
                    taskJson.put("editable_editor_type", task.editableEditorType)
                    taskJson.put("completable_editor_type", task.completableEditorType)
                    // Only the first assignee is used, cast to UserBase; an empty list gives an
                    // empty id.
                    val assigneeID = if (data.assignees.isNotEmpty()) {
                        (data.assignees[0] as UserBase).userId
                    } else ""

                    taskJson.put("assignee_user_id", assigneeID)
                    taskJson.put("sequence", task.sequence)
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
                req.putParam("todo", taskJson.toString())
            }
            // e-sign step
            50 -> {
                val item = data.actionObj as SignatureFile
                val esign = JSONObject()
                req.putParam("name", item.name)
                try {
                    esign.put("name", item.name)
                    esign.put("description", item.description)
                    esign.put("due_date", item.dueDate)
                    esign.put("sequence", item.sequence)
                    val signees = JSONArray()
                    for (signee in item.signees) {
                        val signeeJson = JSONObject()
                        signeeJson.put("sequence", signee.sequence)
                        signeeJson.put("assignee_user_id", signee.actor.userId)
                        signees.put(signeeJson)
                    }
                    esign.putOpt("signees", signees)
                } catch (e: Exception) {
                    // This branch catches any Exception, not just JSONException, so a failure
                    // while reading signees is printed and the partial esign JSON is still sent.
                    e.printStackTrace()
                }
                req.putParam("esign", esign.toString())
            }
            else -> Log.w(TAG, "addFlowStepAfter: step type not supported!")
        }
        Log.d(TAG, "addFlowStepAfter: req={}", req)
        // The reply is logged and mapped by onAddStepResult; the cache changes only when an ADD
        // push arrives on the steps subscription.
        mBinderSdk.createBinder(req) { resp, requestId: String? ->
            onAddStepResult(
                callback,
                resp,
                requestId
            )
        }
    }
}
