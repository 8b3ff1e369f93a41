/*
 * Variant of FolderModel that subscribes to a folder's pages instead of its files and has no file
 * listener. subscribePages2 reuses the base requestId slot and unsubscribe, so a page subscription
 * replaces any earlier one. The first reply fills a page map in arrival order and is passed to the
 * callback, while later notifications are received but change nothing. clear resets both the base
 * state and the page map.
 */
package app.board

import api.ApiRequest
import api.ApiResponse
import app.binder.client.LoggerProvider
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID
import meeting.sdk.BinderSdk.BinderResponseCallback

class SignFolderModel(binder: Binder2) : FolderModel(binder, null) {
    /**
     * Keyed by page id in first-seen order; entries are placeholders with only id and objectId
     * set.
     */
    private val pages: MutableMap<String, PageEntity?>

    init {
        pages = LinkedHashMap<String, PageEntity?>()
    }

    override fun clear() {
        super.clear()
        pages.clear()
    }


    override fun subscribePages2(folder: BinderFolder?, callback: Callback<List<PageEntity?>?>?) {
        unsubscribe()
        // Clearing after unsubscribe keeps a reply from the old subscription from refilling the
        // map.
        pages.clear()

        val req = ApiRequest("RETRIEVE_LIST")
        requestId = UUID.randomUUID().toString()
        LoggerProvider.getInstance().registerResponseListener(requestId, object : BinderResponseCallback {
            override fun onResponse(response: ApiResponse, requestId: String) {
                // Response of the retrieve invoke
                handlePagesResponse(response, callback)
            }

            override fun onNotification(response: ApiResponse, requestId: String) {
                // Pages update
                handlePagesUpdate(response)
            }
        })
        req.setRequestId(requestId)
        // Unlike the file request, a null folder still sets an item id, using an empty string.
        req.setItemId(folder?.id ?: "")
        req.setObjectId(binder.objectId)
        req.setSubscribe(true)
        req.addDataItem("property", "pages")

        Log.i(TAG, "subscribePages(), req={}", req)
        LoggerProvider.getInstance().sendRequest(req)
    }

    override fun subscribeFiles2(folder: BinderFolder?, callback: Callback<List<EntityBase?>?>?) {
        // Files are not handled by this model; calling this throws, and pages go through
        // subscribePages2.
        throw NotImplementedError("An operation is not implemented: Not supported")
    }

    private fun handlePagesResponse(response: ApiResponse?, callback: Callback<List<PageEntity?>?>?) {
        if (response == null) {
            Log.w(TAG, "handlePagesResponse(), no response content!")
            return
        }

        val status = response.status
        if (status == ApiResponse.Status.SUCCESS) {
            val data = response.dataNode
            if (data != null) {
                val pagesNode = data.getList("pages")
                if (pagesNode != null) {
                    for (pageNode in pagesNode) {
                        val pageId = pageNode.getString("id")
                        // Existing pages are kept, so a repeated id does not create a new object.
                        if (pages[pageId] == null) {
                            val page = PageEntity()
                            page.id = pageId
                            page.objectId = binder.objectId
                            pages.put(pageId, page)
                        }
                    }
                }
            }
            // Reached on any success, so a reply lacking data or its pages list still completes
            // with whatever the map holds, which is empty right after a fresh subscribe.
            callback?.onCompleted(pages.values.toList())
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    private fun handlePagesUpdate(response: ApiResponse?) {
        // Page updates are ignored
    }

    companion object {
        private const val TAG = "SignFolderModel"
    }
}
