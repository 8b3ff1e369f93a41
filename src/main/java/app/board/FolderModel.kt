/*
 * Keeps a per-binder map of files in step with the server through a subscribed list request.
 * subscribeFiles2 drops any earlier subscription and the map, registers a listener under a fresh
 * random request id, then sends a RETRIEVE_LIST request for the files property. The first reply
 * fills the map and goes to the callback, and later notifications apply ADD, UPDATE and DELETE
 * operations and report them to the FileListener. The map and requestId are shared by both paths,
 * so a new subscribe or clear must unregister the old listener before state is reset, and
 * subclasses narrow what gets reported by overriding accept.
 */
package app.board

import android.text.TextUtils
import api.ApiRequest
import api.ApiResponse
import app.binder.client.LoggerProvider
import app.callback.BinderFileInteractor
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.util.Log
import java.util.LinkedHashMap
import java.util.UUID
import meeting.sdk.BinderSdk.BinderResponseCallback

open class FolderModel(val binder: Binder2, val listener: BinderFileInteractor.FileListener?) {
    /**
     * Keyed by file id in first-seen order, so lists handed out follow the order ids arrived in;
     * values are placeholder BinderFile objects holding only id and objectId until update events
     * set state and progress.
     */
    private val files: MutableMap<String, BinderFile?> = LinkedHashMap()
    /**
     * Id of the live subscription, null when none is registered; protected so subclasses sending
     * their own request reuse the same slot and the same unsubscribe.
     */
    protected var requestId: String? = null

    /**
     * Filters only what notifications report: rejected files still enter or leave the map, and the
     * initial list in handleFilesResponse is not filtered at all.
     */
    open fun accept(entity: EntityBase): Boolean {
        return true
    }

    open fun clear() {
        unsubscribe()
        files.clear()
    }

    open fun subscribeFiles2(folder: BinderFolder?, callback: Callback<List<EntityBase?>?>?) {
        // Unregistering first keeps a late notification from the old subscription from writing
        // into the map after it is cleared.
        unsubscribe()
        files.clear()

        val req = ApiRequest("RETRIEVE_LIST")
        // The listener is registered under this id before sendRequest, so the reply always finds
        // someone registered for it.
        requestId = UUID.randomUUID().toString()
        LoggerProvider.getInstance().registerResponseListener(requestId, object : BinderResponseCallback {
            override fun onResponse(response: ApiResponse, requestId: String) {
                // Response of the retrieve invoke
                handleFilesResponse(response, callback)
            }

            override fun onNotification(response: ApiResponse, requestId: String) {
                // Files update
                handleFilesUpdate(response)
            }
        })
        req.setRequestId(requestId)
        // With a null folder no item id is set, so the request is scoped only by the binder's
        // object id.
        if (folder != null) {
            req.setItemId(folder.id)
        }
        req.setObjectId(binder.objectId)
        req.setSubscribe(true)
        req.addDataItem("property", "files")

        Log.i(TAG, "subscribeFiles(), req=$req")
        LoggerProvider.getInstance().sendRequest(req)
    }

    open fun subscribePages2(folder: BinderFolder?, callback: Callback<List<PageEntity?>?>?) {
        throw NotImplementedError("An operation is not implemented: Not supported")
    }


    private fun handleFilesResponse(response: ApiResponse?, callback: Callback<List<EntityBase?>?>?) {
        if (response == null) {
            Log.w(TAG, "handleFilesResponse(), no response content!")
            return
        }

        val status = response.status
        if (status == ApiResponse.Status.SUCCESS) {
            val ids = response.getStringArray("data")
            if (ids != null) {
                for (id in ids) {
                    // Existing entries are kept, so a repeated id or a re-sent list keeps the same
                    // object and any state already set on it.
                    if (files[id] == null) {
                        val file = BinderFile()
                        file.id = id
                        file.objectId = binder.objectId
                        files[id] = file
                    }
                }
                // The callback receives every entry in the map, not only the ids in this reply.
                callback?.onCompleted(files.values.toList())
            } else {
                callback?.onCompleted(emptyList())
            }
        } else {
            callback?.onError(response.errorCode, response.errorMessage)
        }
    }

    private fun handleFilesUpdate(response: ApiResponse?) {
        if (response == null) {
            Log.w(TAG, "handleFilesUpdate(), no response content!")
            return
        }
        Log.d(TAG, "handleFilesUpdate(),  response = {}", response)
        val status = response.status
        if (status == ApiResponse.Status.SUCCESS) {
            // A success with no data node returns without notifying the listener.
            val data = response.dataNode ?: return
            // Each list is created on the first matching operation, and the listener is called
            // only for lists that end up non-empty.
            var added: MutableList<EntityBase?>? = null
            var changed: MutableList<BinderFile?>? = null
            var removed: MutableList<BinderFile?>? = null
            val filesNode = data.getList("files") ?: emptyList()
            for (fileNode in filesNode) {
                val fileId = fileNode.getString("id")
                val op = fileNode.getString("operation")
                if ("ADD" == op) {
                    // An ADD for an id already in the map reuses that entry instead of replacing
                    // it.
                    var file = files[fileId]
                    if (file == null) {
                        file = BinderFile()
                        file.id = fileId
                        file.objectId = binder.objectId
                        files[fileId] = file
                    }
                    if (added == null) {
                        added = ArrayList<EntityBase?>()
                    }
                    if (accept(file)) {
                        (added as ArrayList<BinderFile?>).add(file)
                    }
                } else if ("UPDATE" == op) {
                    // An UPDATE for an id not in the map is skipped entirely, including its event.
                    val file = files[fileId] ?: continue
                    if (changed == null) {
                        changed = ArrayList<BinderFile?>()
                    }
                    if (accept(file)) {
                        changed.add(file)
                    }
                    // Process event
                    val eventNode = fileNode.getObject("event")
                    // The event is applied whether or not accept passed, so the cached file's
                    // state stays current even when it is not reported; the changed list holds the
                    // same object, so the listener sees the new state.
                    if (eventNode != null) {
                        val eventName = eventNode.getString("name")
                        if ("FILE_UPLOAD" == eventName) {
                            val uploadStatus = eventNode.getString("upload_status")
                            if ("UPLOADING" == uploadStatus) {
                                // Progress arrives as a double and is narrowed to Float.
                                val progress = eventNode.getDouble("progress").toFloat()
                                file.state = 10
                                file.progress = progress
                            } else if ("DONE" == uploadStatus) {
                                file.state = 30
                                file.progress = 100f
                            } else if ("ERROR" == uploadStatus) {
                                file.state = 40
                            } else if ("CONVERT_INVALID_PASSWORD" == uploadStatus) {
                                file.state = 80
                            }
                        } else if ("FILE_CONVERT_STATUS_CHANGED" == eventName) {
                            val convertStatus = eventNode.getInt("file_convert_status")
                            // Here the server's conversion status is stored directly as the file
                            // state.
                            file.state = convertStatus
                        }
                    }
                } else if ("DELETE" == op) {
                    // Removal happens before accept, so a rejected file still leaves the map and
                    // is simply not reported.
                    val file1 = files.remove(fileId)
                    if (file1 != null) {
                        if (removed == null) {
                            removed = ArrayList<BinderFile?>()
                        }
                        if (accept(file1)) {
                            (removed as ArrayList<BinderFile?>).add(file1)
                        }
                    }
                } else if ("PAGE_CREATE" == op) {
                    // Page operations need no handling here
                } else if ("PAGE_UPDATE" == op) {

                } else if ("PAGE_DELETE" == op) {

                }
            }

            // Process re-order
            if (data.getBoolean("file_order_update")) {
                // Order flags are read after all operations are applied but reported before the
                // created, updated and deleted lists, and both calls pass no file data.
                listener?.onFolderChanged(null)
            }
            if (data.getBoolean("page_order_update")) {
                listener?.onCleared2()
            }

            // Example with accept true: ADD a, UPDATE b where b is unknown, DELETE c where c was
            // cached gives onFilesCreated([a]) and onFilesDeleted([c]); onFilesUpdated is not
            // called because changed stays null.
            if (added != null && !added.isEmpty()) {
                listener?.onFilesCreated(added as List<BinderFile>)
            }
            if (changed != null && !changed.isEmpty()) {
                listener?.onFilesUpdated(changed)
            }
            if (removed != null && !removed.isEmpty()) {
                listener?.onFilesDeleted(removed)
            }
        }
    }

    protected fun unsubscribe() {
        // TextUtils.isEmpty treats null and empty alike, so repeated calls after the first do
        // nothing.
        if (!TextUtils.isEmpty(requestId)) {
            LoggerProvider.getInstance().unregisterResponseListener(requestId)
            requestId = null
        }
    }

    companion object {
        private const val TAG = "FolderModel"
    }
}
