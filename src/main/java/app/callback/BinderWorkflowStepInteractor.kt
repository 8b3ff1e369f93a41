/*
 * Keeps a map of feeds for one workflow step in line with the server's activity data and passes
 * changes on to listeners. subscribe stores the step and listener and resets the map, so it must
 * run before fetchActivities. fetchActivities registers a callback under a fresh request id and
 * sends a subscribing request for the step's activities. Responses fill the map for the per-call
 * callback, while updates are sorted into adds, updates and deletes for the stored listener.
 */
package app.callback

import android.text.TextUtils
import api.ApiRequest
import api.ApiResponse
import app.binder.client.LoggerProvider
import app.binder.model.WorkflowStep
import com.belrazo.binder.model.entity.BinderFeed
import com.belrazo.util.Log
import java.util.UUID
import meeting.sdk.BinderSdk

/**
 * Subscribes to the activities of a workflow step, keeps the known feeds in sync
 * and reports added, updated and removed feeds to the listener.
 */
internal class BinderWorkflowStepInteractor : WorkflowDataSource {

    private var workflowStep: WorkflowStep? = null
    /**
     * Id of the open subscription; it is null when none is open and is replaced on each fetch.
     */
    private var requestId: String? = null

    /**
     * Keyed by activity id and set to a LinkedHashMap in subscribe, so callback lists follow
     * first-insertion order; reading it before subscribe throws.
     */
    lateinit var mFeeds: MutableMap<String, BinderFeed>

    private var callback: BinderListListener? = null

    private val mBinderSdk: BinderSdk by lazy {
        LoggerProvider.getInstance()
    }

    /**
     * The callback here is the per-fetch one, not the listener field. On success each activity id
     * gets a fresh feed, which replaces any earlier one under that id. The callback then receives
     * a copy of all known feeds, including feeds from earlier responses.
     */
    private fun onActivitiesResponse(resp: ApiResponse?, callback: Callback<List<BinderFeed>>?) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesResponse(), no response")
            return
        }
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            val activityDatas = resp.data.getList("activities")
            if (activityDatas != null) {
                for (activityData in activityDatas) {
                    val id = activityData.getString("id")
                    val feed = BinderFeed.create(id, workflowStep?.objectId)
                    mFeeds[id] = feed
                }
            }
            callback?.onCompleted(ArrayList(mFeeds.values))
        } else {
            callback?.onError(resp.errorCode, resp.errorMessage)
        }
    }

    /**
     * Non-success updates are dropped without notice. For example, the batch [ADD new a, UPDATE
     * known b, DELETE unknown c] gives onActivitiesCreated([a]), then onActivitiesUpdated([b]),
     * and no delete call.
     */
    private fun onActivitiesUpdate(resp: ApiResponse?) {
        if (resp == null) {
            Log.w(TAG, "handleActivitiesUpdates(), no response")
            return
        }
        Log.d(TAG, "handleActivitiesUpdates: $resp")
        if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
            val updates = ArrayList<BinderFeed>()
            val adds = ArrayList<BinderFeed>()
            val deletes = ArrayList<BinderFeed>()
            val activityDatas = resp.data.getList("activities")

            if (activityDatas != null) {
                for (activityData in activityDatas) {
                    val id = activityData.getString("id")
                    val operation = activityData.getString("operation")
                    if ("ADD" == operation) {
                        // An ADD for an id already held reuses the existing feed and still reports
                        // it as added.
                        var feed: BinderFeed? = mFeeds[id]
                        if (feed == null) {
                            feed = BinderFeed.create(id, workflowStep?.objectId)
                            mFeeds[id] = feed
                        }
                        if (feed == null) continue
                        adds.add(feed)
                    } else if ("UPDATE" == operation) {
                        val feed = mFeeds[id]
                        if (feed != null) updates.add(feed)
                    } else if ("DELETE" == operation) {
                        val feed = mFeeds.remove(id)
                        if (feed != null) deletes.add(feed)
                    }
                }
            }
            // The listener is called for adds, then updates, then deletes, and each call happens
            // only when its list is non-empty.
            if (adds.isNotEmpty()) {
                callback?.onActivitiesCreated(adds)
            }
            if (updates.isNotEmpty()) {
                callback?.onActivitiesUpdated(updates)
            }
            if (deletes.isNotEmpty()) {
                callback?.onActivitiesDeleted(deletes)
            }
        }

    }

    private fun unsubscribeActivities() {
        if (!TextUtils.isEmpty(requestId)) {
            mBinderSdk.removeDeviceToken(requestId)
            requestId = null
        }
    }

    override fun subscribe(workflowStep: WorkflowStep?, callback: BinderListListener) {
        this.workflowStep = workflowStep
        this.callback = callback
        mFeeds =  LinkedHashMap()
    }

    override fun fetchActivities(callback: Callback<List<BinderFeed>>?) {
        Log.d(TAG, "subscribeActivities: ")
        // Releases any earlier request id first, so only the newest request id is kept.
        unsubscribeActivities()

        val req = ApiRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        // The callback is registered before the request is sent; onResponse goes to the caller's
        // callback and onUpdate goes to the update handler.
        mBinderSdk.fetchBinder(requestId, object : BinderSdk.BinderResponseCallback {
            override fun onResponse(resp: ApiResponse, requestId: String) {
                onActivitiesResponse(resp, callback)
            }

            override fun onUpdate(resp: ApiResponse, requestId: String) {
                onActivitiesUpdate(resp)
            }
        })
        // The request carries the same id as the registered callback, and a null step leaves both
        // the object id and the step id null.
        req.requestId = requestId
        req.objectId = workflowStep?.objectId
        req.workflowStepId = workflowStep?.id
        req.setSubscribe(true)
        req["property"] = "activities"
        Log.i(TAG, "subscribeActivities(), req={}", req)
        mBinderSdk.setTransferListener(req)
    }

    override fun cleanup() {
        unsubscribeActivities()
    }

    companion object {
        private const val TAG = "BinderWorkflowStepInteractor"
    }
}
