package action

import android.text.TextUtils
import app.util.EntityFileUtil
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import app.callback.BinderApi2
import app.callback.BinderFileManager
import app.callback.BinderTransactionApi
import app.callback.Callback
import app.callback.TransactionInteractor
import app.signing.FileInfo
import app.signing.SignatureFlowParams
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import li.EventDispatcher
import app.util.BinderFileUtils
import app.payload.ItemPayload

/**
 * Each step action that runs on the main thread because its LiveData is set with the value setter,
 * which Android allows only on the main thread.
 */
class ActionViewModel : BaseViewModel() {
    class ResetFlowAction(private val transactionInteractor: BinderTransactionApi) : () -> Unit {
        override fun invoke() {
            transactionInteractor.commit(null)
        }
    }
    class SubFilesMapCallback(private val callback: Callback<String>, private val objectId: String) : Callback<List<BinderFile>> {
        override fun onError(errorCode: Int, message: String) {
            Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", Integer.valueOf(errorCode), message)
            // On error the caller still gets a completion, with null in place of the combined id.
            callback.onCompleted(null)
        }

        override fun onCompleted(files: List<BinderFile>?) {
            val updatedObjectId = BinderFileUtils.combine(objectId, files)
            callback.onCompleted(updatedObjectId)
        }

    }
    class ConditionalResetAction(private val shouldReset: Boolean, private val transactionInteractor: BinderTransactionApi) : () -> Unit {
        override fun invoke() {
            if (shouldReset) {
                transactionInteractor.commit(null)
            }
        }
    }
    class AddStepLaunchCoroutine(private val viewModel: ActionViewModel, private val transactionInteractor: TransactionInteractor, private val transaction: BinderTransaction?) {
        class AddStepSaveCoroutine(private val viewModel: ActionViewModel, private val transactionInteractor: TransactionInteractor, private val transaction: BinderTransaction?) {
            suspend fun run() {
                // Members are invited first, then files from the file map, then pending
                // references. The transaction must be non-null once this starts, or it throws.
                viewModel.inviteMembers()
                // An empty file map skips the file step, but pending references are still added.
                if (viewModel.getFileMap().isNotEmpty()) {
                    addAll(transactionInteractor, viewModel.getTempBinder(), transaction!!, viewModel.getFileMap().values.iterator(), null)
                }
                viewModel.addPendingReferences(transaction!!)
            }

        }
        /**
         * This returns once the coroutine is launched; it does not wait for the invites, files or
         * references to finish.
         */
        suspend fun run(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) { AddStepSaveCoroutine(viewModel, transactionInteractor, transaction).run() }
        }

    }
    class AddStepTokenCoroutine(val viewModel: ActionViewModel, private val transaction: BinderTransaction) {
        suspend fun run() {
            // A failed token request yields null rather than an exception, so the emptiness check
            // covers both failure and an empty token.
            val viewToken: String? = this@AddStepTokenCoroutine.viewModel.generateTempBinderViewToken()
            if (TextUtils.isEmpty(viewToken)) {
                viewModel.getCommitStatusLiveData().value = CommitStatus.FAILED
                viewModel.getErrorLiveData().value = ActionCommitError(500, "invalid view token")
            } else {
                val contains = viewModel.addStepFromToken(this@AddStepTokenCoroutine.transaction, viewToken!!)
                // When the step was added from the token, the temp binder is kept rather than
                // deleted at the end.
                if (contains) {
                    viewModel.setDeleteTempBinderAtLast(false)
                }
            }
        }
    }

    class CopyTransactionCallback(private val viewModel: ActionViewModel) : Callback<BinderTransaction?> {
        override fun onCompleted(result: BinderTransaction?) {
            Log.d("ActionViewModel", "copyTransactionTo: success")
            viewModel.setMockTransaction(result)
            if (result != null) {
                val tempFiles = mutableListOf<BinderFile>()
                result.getPendingReferences().forEach { ref ->
                    ref.files.forEach { reference ->
                        if (reference is BinderFile) {
                            tempFiles.add(reference)
                        }
                    }
                }

                // Files beyond the import limit are reported instead of attached
                var acceptedCount = 0
                // Once the limit is hit, nothing more is attached. The remaining count stays
                // fixed, so it is posted once for each skipped file. For example, with 5 files and
                // the limit reached after 3, the value 2 is posted twice.
                for (file in tempFiles) {
                    if (viewModel.isFileLimitReached()) {
                        val remaining = tempFiles.size - acceptedCount
                        viewModel.getTooManyFilesLiveData().value = FileLimitState(remaining)
                    } else {
                        viewModel.addAttachmentFrom(file)
                        acceptedCount++
                    }
                }
            }

            // This is reported as success even when the copied transaction is null and nothing was
            // attached.
            viewModel.getRequestStateLiveData().value = RequestState.SUCCESS
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e("ActionViewModel", "copyTransactionTo: errorCode=$errorCode, message=$message")
            viewModel.getRequestStateLiveData().value = RequestState.FAILURE
        }
    }

    class UpdateFlowStepCallback(private val viewModel: ActionViewModel) : Callback<Void?> {
        override fun onCompleted(response: Void?) {
            Log.d("ActionViewModel", "updateFlowStep: ")
            EventDispatcher.getDefault().post(ItemPayload<Any?>(230))
            viewModel.getCommitStatusLiveData().value = CommitStatus.COMMITTED
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e("ActionViewModel", "updateFlowStep: errorCode=$errorCode, message=$message")
            viewModel.getCommitStatusLiveData().value = CommitStatus.FAILED
            viewModel.getErrorLiveData().value = ActionCommitError(errorCode, message)
        }

    }

    class InviteThenUpdateAction(
        private val transactionInteractor: BinderTransactionApi,
        private val transaction: BinderTransaction,
        private val signatureFlowParams: SignatureFlowParams?,
        private val viewModel: ActionViewModel
    ) : () -> Unit {
        /**
         * This runs only after the invite has succeeded, so the flow step is updated with the
         * members already in place.
         */
        override fun invoke() {
            Log.d("ActionViewModel", "updateTempBaseObject: invite successfully!")
            transactionInteractor.updateFlowStep(
                this.transaction.title,
                this.transaction.getDescription(),
                this.transaction.getCustomData(),
                this.signatureFlowParams,
                UpdateFlowStepCallback(this.viewModel)
            )
        }

    }

    class ViewTokenCallback(private val continuation: Continuation<String?>) :
        Callback<String> {
        override fun onCompleted(response: String) {
            Log.d("ActionViewModel", "generateViewToken: viewToken=$response")
            // A failed token request resumes with null rather than an exception, so callers test
            // the token for emptiness instead of catching.
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.d("ActionViewModel", "generateViewToken: errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(null))
        }
    }

    class EditTransactionCoroutine(
        val viewModel: ActionViewModel,
        private val transaction: BinderTransaction,
        private val transactionInteractor: BinderTransactionApi
    ) {
        class TempBinderTokenCoroutine(
            private val viewModel: ActionViewModel,
            private val transaction: BinderTransaction,
            private val transactionInteractor: BinderTransactionApi
        ) {
            suspend fun run() {
                val tempTokenGeneratedToken = this@TempBinderTokenCoroutine.viewModel.generateTempBinderViewToken()
                // isEmpty treats both null and "" as failure, so no params are built without a
                // token.
                if (!TextUtils.isEmpty(tempTokenGeneratedToken)) {
                    val signatureFlowParams = SignatureFlowParams(
                        this.viewModel.getTempBinder().getObjectId(), tempTokenGeneratedToken, this.transaction
                    )
                    this.viewModel.inviteMembers(
                        InviteThenUpdateAction(transactionInteractor, transaction, signatureFlowParams, viewModel)
                    )
                } else {
                    Log.w("ActionViewModel", "failed to generate temp binder view token.")
                    this.viewModel.getCommitStatusLiveData().value = CommitStatus.FAILED
                    this.viewModel.getErrorLiveData().value = ActionCommitError(404, "no view token")
                }
            }
        }

        suspend fun run(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) {
                TempBinderTokenCoroutine(viewModel, transaction, transactionInteractor).run()
            }
        }
    }

    class ClearFlowAction(private val transactionInteractor: BinderTransactionApi) : () -> Unit {
        override fun invoke() {
            transactionInteractor.commit(null)
        }

    }

    class BinderLoadListener(private val viewModel: ActionViewModel, private val binder: UserBinder?) : BinderApi2.NoOpBinderEventListener() {
        class SubFilesCallback : Callback<List<BinderFile>?> {
            override fun onError(errorCode: Int, message: String) {
                Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", Integer.valueOf(errorCode), message)
            }

            override fun onCompleted(files: List<BinderFile>?) {
                // no implementation
            }

        }
        /**
         * The online flag is ignored. The binder must be non-null here.
         */
        override fun onOnlineChanged(online: Boolean) {
            Log.d("ActionViewModel", "onBinderLoadSuccess: ")
            // The object id is set first because the import interactor and the file manager below
            // are both bound to the temp binder.
            viewModel.getTempBinder().setObjectId(this.binder!!.getId())
            viewModel.fileImportInteractor = InteractorFactory.getInstance().makeFileImportInteractor()
            val fileUploadInteractor = viewModel.fileImportInteractor!!
            fileUploadInteractor.setWorkflow(viewModel.getTempBinder())
            fileUploadInteractor.setChatContentFilteredListener(viewModel)
            viewModel.setFileManager(BinderFileManager())
            val fileManager = viewModel.getFileManager()!!
            fileManager.initialize(viewModel.getTempBinder(), viewModel, null)
            // Errors from this fetch are only logged, and its result is discarded.
            fileManager.fetchFiles(null, SubFilesCallback())
            val targetBinderId = viewModel.getTargetBinderId()
            if (targetBinderId != null) {
                val attachmentFile = BinderFile()
                attachmentFile.setBoardId(targetBinderId)
                val targetBinderIdString = viewModel.getTargetBinder()?.getObjectId() ?: ""
                attachmentFile.setObjectId(targetBinderIdString)
                // In this draft state the file is attached directly. Otherwise the transaction is
                // copied from the target binder into the temp binder.
                if (viewModel.getDraft().state == 200) {
                    viewModel.addAttachmentFrom(attachmentFile)
                } else {
                    val sourceBinderId = viewModel.getTargetBinder()?.getObjectId() ?: ""
                    val filesList = listOf(attachmentFile)
                    viewModel.copyTransactionFrom(sourceBinderId, filesList, null, viewModel.getTempBinder().getObjectId(), null)
                }
            }
            // The target id is cleared so a later call does not attach or copy the same target
            // again.
            viewModel.setTargetBinderId(null)

            if (viewModel.getFlowStep() != null) {
                val file = EntityFileUtil.Companion
                // If there is no cached instance, the order number falls back to 0.
                viewModel.setOrderNumber(file.getInstance()?.getStepOrder() ?: 0f)
                viewModel.setFlowSpec(file.getInstance()?.getFlow())
                Log.d("ActionViewModel", "onBinderLoadSuccess: cachedStepOrder=${viewModel.getOrderNumber()}, cachedFlow=${viewModel.getWorkflow()}")
            }
            Log.d("ActionViewModel", "onBinderLoadSuccess: actionTemplate=${viewModel.getTemplateTransaction()}")
            viewModel.onTempBinderLoaded()
        }

    }

    class CreateImageFileCallback(private val viewModel: ActionViewModel, private val fileInfo: FileInfo) :
        Callback<BinderFile?> {
        override fun onCompleted(result: BinderFile?) {
            Log.d("ActionViewModel", "createImageFile() onCompleted")
            // A null result throws here. The map is keyed by uuid, so a repeated uuid replaces the
            // earlier file. The file is stored before observers are notified, so they already find
            // it in the map.
            viewModel.getFileMap().put(fileInfo.getUuid(), result!!)
            viewModel.getFileUploadedLiveData().value = fileInfo
            viewModel.onFileAttached(result)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e("ActionViewModel", "createImageFile() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message)
            // Failures are recorded against this file's info, and the file map is left untouched.
            viewModel.recordFileFailureFrom(fileInfo, FileUploadFailure(errorCode, message))
        }
    }
}
