/*
 * Loads workflow templates owned by the signed-in user and by their org through BinderSdk
 * requests, and turns a chosen template into a new binder. Two suspend loaders wrap the
 * callback-based createBinder call in suspendCancellableCoroutine, and each rebuilds its own
 * id-keyed map. retrieveTemplates runs the two loaders one after the other in MainScope and
 * reports either the merged list or the first TemplateRequestError. useTemplate builds a
 * USE_WORKFLOW_TEMPLATE request from CreateFlowData and passes the response to
 * onUseTemplateResult. That method resolves the returned board id through
 * UserBinderInteractorImpl, or handles error 413 through a BinderRepository.
 */
package app.callback

import api.ApiRequest
import api.ApiResponse
import android.text.TextUtils
import app.binder.client.LoggerProvider
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resumeWithException
import meeting.sdk.BinderSdk

/**
 * Both template maps are instance state written from SDK callbacks, so the lists returned reflect
 * the most recent successful load of each kind.
 */
class WorkflowLibraryInteractorImpl {
    /**
     * Keys are template ids; the matching local vals in retrieveTemplates shadow these fields.
     */
    private val userTemplates = mutableMapOf<String, UserBinder>()
    private val orgTemplates = mutableMapOf<String, UserBinder>()
    /**
     * Resolved on first use, so LoggerProvider is not touched until a request is made.
     */
    private val binderSdk: BinderSdk by lazy { LoggerProvider.getInstance() }

    /**
     * Lists org-owned templates, suspending until the request callback resumes; SUCCESS without
     * data gives an empty list and ERROR throws a TemplateRequestError.
     */
    private suspend fun loadOrgTemplates(): List<UserBinder> = suspendCancellableCoroutine { cont ->
        val req = ApiRequest("LIST_WORKFLOW_TEMPLATES")
        req.requestId = UUID.randomUUID().toString()
        val orgId = SessionManager2.getInstance().orgId
        req.setOwnerId(orgId)
        Log.d(TAG, "retrieveOrgTemplates, req={}", req)
        binderSdk.createBinder(req) { resp, _ ->
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                // The map is cleared only on SUCCESS, so templates missing from the new response
                // drop out, while an ERROR leaves the previous contents in place.
                orgTemplates.clear()
                resp.data?.let {
                    val list = it.getList("workflow_templates")
                    for (jObj in list) {
                        val id = jObj.getString("id")
                        // If an id appears twice in one response, the first entry is kept.
                        if (orgTemplates[id] == null) {
                            val template = UserBinder(orgId, id)
                            orgTemplates[id] = template
                        }
                    }
                }
                // toList hands the caller a snapshot, so later reloads do not change the list
                // already returned.
                cont.resume(orgTemplates.values.toList(), null)
            } else if (resp.status == ApiResponse.ResponseStatus.ERROR) {
                cont.resumeWithException(TemplateRequestError(resp.errorCode, resp.errorMessage))
            }
        }
    }


    /**
     * Mirrors loadOrgTemplates, but sends a RETRIEVE_LIST request for the workflow_templates
     * property, owned by the user id from binderInfo; SUCCESS without data gives an empty list and
     * ERROR throws TemplateRequestError.
     */
    private suspend fun loadUserTemplates(): List<UserBinder> = suspendCancellableCoroutine { cont ->
        val req = ApiRequest("RETRIEVE_LIST")
        req.requestId = UUID.randomUUID().toString()
        val userId = SessionManager2.getInstance().binderInfo.userId
        req.setOwnerId(userId)
        req.put("property", "workflow_templates")
        Log.d(TAG, "retrieveUserTemplates, req={}", req)
        binderSdk.createBinder(req) { resp, _ ->
            if (resp.status == ApiResponse.ResponseStatus.SUCCESS) {
                userTemplates.clear()
                resp.data?.let {
                    val list = it.getList("workflow_templates")
                    for (jObj in list) {
                        val id = jObj.getString("id")
                        if (userTemplates[id] == null) {
                            val template = UserBinder(userId, id)
                            userTemplates[id] = template
                        }
                    }
                }
                cont.resume(userTemplates.values.toList(), null)
            } else if (resp.status == ApiResponse.ResponseStatus.ERROR) {
                cont.resumeWithException(TemplateRequestError(resp.errorCode, resp.errorMessage))
            }
        }
    }


    /**
     * User templates load first, so if that request fails, the org request is never sent. For
     * example, user [A, B] and org [C] give the callback [A, B, C]. Only TemplateRequestError is
     * caught and passed to onError.
     */
    fun retrieveTemplates(callback: Callback<List<UserBinder>>?) {
        Log.d(TAG, "retrieveTemplates: ")
        MainScope().launch {
            try {
                val userTemplates = loadUserTemplates()
                val orgTemplates = loadOrgTemplates()
                callback?.onCompleted(userTemplates + orgTemplates)
            } catch (e: TemplateRequestError) {
                callback?.onError(e.code, e.message)
            }
        }
    }

    fun useTemplate(data: CreateFlowData, callback: Callback<UserBinder>?) {
        Log.d(TAG, "useTemplate: data=$data")

        val req = ApiRequest("USE_WORKFLOW_TEMPLATE")
        req.requestId = UUID.randomUUID().toString()
        req.setOwnerId(SessionManager2.getInstance().binderInfo.userId)
        // Template id and topic are sent only when non-empty, but welcome_msg is always sent,
        // trimmed.
        if (!TextUtils.isEmpty(data.templateId)) {
            req.put("template_board_id", data.templateId)
        }
        if (!TextUtils.isEmpty(data.topic)) {
            req.put("name", data.topic)
        }
        req.put("welcome_msg", data.welcomeMessage.trim().toString())
        // For example, assignedRoles {"Reviewer" to a user with userId "u1"} becomes roles
        // [{"role_name":"Reviewer","role_user":"u1"}].
        if (data.assignedRoles.isNotEmpty()) {
            val roleArray = JSONArray()
            for ((roleName, userVO) in data.assignedRoles) {
                val roleObject = JSONObject()
                roleObject.put("role_name", roleName)
                roleObject.put("role_user", userVO.userId)
                roleArray.put(roleObject)
            }
            req.put("roles", roleArray)
        }
        // Viewers and viewer teams are each added only when that list is non-null and non-empty.
        if (data.addedViewers != null) {
            if (!data.addedViewers!!.viewers.isNullOrEmpty()) {
                req.put("viewers", data.addedViewers!!.viewers)
            }
            if (!data.addedViewers!!.viewerTeams.isNullOrEmpty()) {
                req.put("viewer_teams", data.addedViewers!!.viewerTeams)
            }
        }

        Log.d(TAG, "useTemplate: req=$req")

        binderSdk.createBinder(req) { resp, s -> onUseTemplateResult(callback, resp, s) }
    }


    private fun onUseTemplateResult(
        callback: Callback<UserBinder>?,
        resp: ApiResponse,
        data: String?
    ) {
        // Statuses other than SUCCESS and ERROR fall through to the empty branch, and the callback
        // is not called for them.
        when (resp.status) {
            ApiResponse.ResponseStatus.SUCCESS -> {
                Log.d(TAG, "useTemplate: success")
                val boardId = resp.data.getString("board_id")
                // A null or empty board_id is reported as error 404 with the message "empty board
                // id".
                if (!boardId.isNullOrEmpty()) {
                    UserBinderInteractorImpl().fetchUserBinderByEmail(boardId, callback)
                } else {
                    callback?.onError(404, "empty board id")
                }
            }

            ApiResponse.ResponseStatus.ERROR -> {
                Log.e(
                    TAG,
                    "useTemplate: errorCode=" + resp.errorCode + ", message=" + resp.errorMessage
                )
                // The caller gets onError before the 413 handling below runs, so its result does
                // not depend on that follow-up.
                callback?.onError(resp.errorCode, resp.errorMessage)
                // Only for code 413 with a non-empty board_id in errorData does this build a
                // Binder2 for that id and call fetchUnread on it; the result is only logged.
                if (resp.errorCode == 413) {
                    // we need to delete it
                    resp.errorData?.let {
                        val boardId = it.getString("board_id")
                        Log.d(TAG, "useTemplate: boardId=$boardId")
                        if (!boardId.isNullOrEmpty()) {
                            val binder = Binder2()
                            binder.objectId = boardId
                            val repo = BinderRepository(binder)
                            repo.fetchUnread(object : Callback<Void> {
                                override fun onCompleted(v: Void?) {
                                    Log.d(TAG, "deleteBinder: success")
                                }

                                override fun onError(errorCode: Int, message: String?) {
                                    Log.d(
                                        TAG,
                                        "deleteBinder: errorCode=$errorCode, message=$message"
                                    )
                                }
                            })
                        }
                    }
                }
            }

            else -> {
            }
        }
    }

    /**
     * Carries the server error code along with the message, so retrieveTemplates can pass both to
     * onError.
     */
    private class TemplateRequestError(val code: Int, message: String?) : Exception(message)

    companion object {
        private const val TAG = "WorkflowLibraryInteractor"
    }
}
