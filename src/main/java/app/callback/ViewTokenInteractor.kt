package app.callback

import api.ApiRequest
import api.ApiResponse
import api.ResponseData
import app.binder.client.LoggerProvider
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.util.Log
import java.util.UUID

/**
 * This class wraps access_token related APIs.
 *
 */
class ViewTokenInteractor {

    /**
     * View token.
     */
    private lateinit var viewToken: String

    /**
     * Accessed binder model.
     */
    private var accessBinder: Binder2? = null

    /**
     * Set view token.
     *
     * @param viewToken View token.
     */
    fun setViewToken(viewToken: String) {
        Log.d(TAG, "init: ")
        this.viewToken = viewToken
    }

    /**
     * Read the accessible board.
     *
     * @param cb Callback to return the read result.
     */
    fun readBinder(cb: Callback<Binder2>?) {
        Log.d(TAG, "readBinder: ")
        // After the first successful read, the board is cached and no further request is sent.
        val model = accessBinder
        if (model != null) {
            cb?.onCompleted(model)
        } else {
            val req = ApiRequest(API_READ_BOARD_API)
            req.setRequestId(UUID.randomUUID().toString())
            // viewToken is lateinit, so setViewToken must run before the first uncached read, or
            // this throws.
            req.addParam(PARAM_VIEW_TOKEN, viewToken)
            // The request carries the view token, so only its type is logged
            Log.i(TAG, "readBinder: req={}", API_READ_BOARD_API)
            // The reply reaches this instance through handleBoardResponse, which stores the board
            // on it.
            LoggerProvider.getInstance().sendRequest(req) { rsp, message ->
                handleBoardResponse(this, cb, rsp, message)
            }
        }
    }

    /**
     * Find the signature file pointed by the sequence number.
     *
     * @param sequence Sequence number of the target signature object.
     * @param cb Callback to return the result.
     */
    fun findSignatureFile(sequence: Long, cb: Callback<SignatureFile>?) {
        Log.d(TAG, "findESignObject: ")
        val binder = accessBinder
        if (binder != null) {
            BinderFileManager().apply {
                signDocument(binder, null, null)
                fetchSignatureFiles(SignatureFileFinder(cb, sequence))
            }
        } else {
            // The board is read first and the lookup is retried. A completed read always sets
            // accessBinder, so the retry uses the cache instead of looping.
            readBinder(object : Callback<Binder2> {
                override fun onCompleted(result: Binder2) {
                    findSignatureFile(sequence, cb)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cb?.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * Find the remote todo object pointed by sequence number.
     *
     * @param sequence Sequence number of the target todo object.
     * @param cb Callback to retrieve the result remote todo object.
     */
    fun findTodo(sequence: Long, cb: Callback<TaskEntity>?) {
        Log.d(TAG, "findTodoObject: sequence=$sequence")
        val binder = accessBinder
        if (binder != null) {
            TodoListInteractor().apply {
                watchTasks(binder, null)
                loadPendingTasks(TodoFinder(cb, sequence))
            }
        } else {
            // This uses the same read-then-retry as findSignatureFile.
            readBinder(object : Callback<Binder2> {
                override fun onCompleted(result: Binder2) {
                    findTodo(sequence, cb)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cb?.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * Find the remote transaction object pointed by sequence number.
     *
     * @param sequence Sequence number of the target transaction object.
     * @param cb Callback to retrieve the result remote transaction object.
     */
    fun findTransaction(sequence: Long, cb: Callback<BinderTransaction>?) {
        Log.d(TAG, "findTransactionObject: sequence=$sequence")
        val binder = accessBinder
        if (binder != null) {
            BinderRepository(binder).retrieveTransactions2(TransactionFinder(cb, sequence))
        } else {
            // This uses the same read-then-retry as findSignatureFile.
            readBinder(object : Callback<Binder2> {
                override fun onCompleted(result: Binder2) {
                    findTransaction(sequence, cb)
                }

                override fun onError(errorCode: Int, message: String?) {
                    cb?.onError(errorCode, message)
                }
            })
        }
    }

    /**
     * The Signature file finder.
     */
    private class SignatureFileFinder(
        private val callback: Callback<SignatureFile>?,
        private val targetSequence: Long
    ) : Callback<List<SignatureFile>> {
        override fun onCompleted(result: List<SignatureFile>?) {
            // The first match by sequence wins. With no match or a null list, the callback
            // receives null.
            val file = result?.firstOrNull { it.sequence == targetSequence }
            callback?.onCompleted(file)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback?.onError(errorCode, message)
        }
    }

    /**
     * The Todo finder.
     */
    private class TodoFinder(
        private val callback: Callback<TaskEntity>?,
        private val targetSequence: Long
    ) : Callback<List<com.belrazo.binder.model.entity.BaseTaskEntity>> {
        override fun onCompleted(result: List<com.belrazo.binder.model.entity.BaseTaskEntity>?) {
            // An item that matches but is not the entity TaskEntity type is also delivered as
            // null.
            val task = result?.firstOrNull { it.sequence == targetSequence }
                as? com.belrazo.binder.model.entity.TaskEntity
            callback?.onCompleted(task)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback?.onError(errorCode, message)
        }
    }

    /**
     * The transaction finder
     */
    private class TransactionFinder(
        private val callback: Callback<BinderTransaction>?,
        private val targetSequence: Long
    ) : Callback<List<BinderTransaction>> {
        override fun onCompleted(result: List<BinderTransaction>?) {
            val transaction = result?.firstOrNull { it.sequence == targetSequence }
            callback?.onCompleted(transaction)
        }

        override fun onError(errorCode: Int, message: String?) {
            callback?.onError(errorCode, message)
        }
    }

    companion object {
        private const val TAG = "ViewTokenInteractor"
        private const val API_READ_BOARD_API = "READ_BOARD_BY_ACCESS_TOKEN"
        private const val PARAM_VIEW_TOKEN = "access_token"
        private const val KEY_ACCESS_BOARD_ID = "access_board_id"

        /**
         * A success status alone is not enough: the board is cached only when the reply carries
         * access_board_id.
         */
        private fun handleBoardResponse(
            interactor: ViewTokenInteractor,
            cb: Callback<Binder2>?,
            rsp: ApiResponse,
            message: String?
        ) {
            if (rsp.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                rsp.getData()?.let { data: ResponseData ->
                    data.getKeys()?.forEach { key ->
                        if (key == KEY_ACCESS_BOARD_ID) {
                            // Only the access_board_id key is read; other keys in the reply are
                            // ignored.
                            interactor.accessBinder = Binder2(data.getString(key))
                        }
                    }
                }
                interactor.accessBinder?.let {
                    cb?.onCompleted(it)
                } ?: run {
                    // A successful reply without a board id is reported as 404.
                    cb?.onError(404, "cannot access the board")
                }
            } else {
                // The server error code and message are forwarded unchanged.
                cb?.onError(rsp.getErrorCode(), rsp.getErrorMessage())
            }
        }
    }
}
