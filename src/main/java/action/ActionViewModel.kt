package action

import model.WorkflowStep
import app.callback.BinderFileManager
import app.callback.BinderTransactionApi
import app.callback.BinderWorkflowInteractor
import callback.Callback
import app.callback.TransactionInteractor
import app.callback.TransactionInteractorImpl
import app.callback.UserBinderInteractor
import app.callback.ViewTokenInteractor
import app.payload.ActionEvent
import app.signing.FileInfo
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import li.c_2

internal class ActionViewModel {
    internal class CopyFilesCallback (
        private val callback: Callback<List<BinderFile>>?,
        private val fileManager: BinderFileManager
    ) : Callback<List<BinderFile>> {
        override fun onCompleted(files: List<BinderFile>?) {
            Log.d(
                "ActionViewModel",
                "copyFiles: success"
            )
            // cleanup runs after the caller has been notified, on both success and error, and
            // whether or not a callback was given.
            if (this.callback != null) {
                this.callback.onCompleted(files)
            }
            this.fileManager.cleanup()
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "copyFiles: errorCode=$errorCode, message=$message"
            )
            if (this.callback != null) {
                this.callback.onError(errorCode, message)
            }
            this.fileManager.cleanup()
        }
    }

    /**
     * Success and failure are only logged; no state changes either way.
     */
    internal class UploadFileCallback : Callback<BinderFile?> {
        override fun onCompleted(response: BinderFile?) {
            Log.d(
                "ActionViewModel",
                "uploadFile: success"
            )
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "uploadFile: errorCode=$errorCode, message=$message"
            )
        }
    }

    internal class ProcessTransactionAction(
        private val viewModel: ActionViewModel,
        private val transaction: BinderTransaction?,
        private val api: BinderTransactionApi,
        private val callback: Function0<Unit>
    ) : Function0<Unit> {
        /**
         * Defers the due-date update until this function is invoked, passing the callback through
         * unchanged.
         */
        override fun invoke(): Unit{
            viewModel.updateBaseObjectDueDate(transaction, api, callback)
            return Unit
        }
    }

    internal class QueryBinderCallback(
        private val binder: Binder2,
        private val viewModel: ActionViewModel
    ) : Callback<UserBinder> {
        override fun onCompleted(ub: UserBinder) {
            Log.i("ActionViewModel", "queryBinder: success==$ub")
            val event: ActionEvent = ActionEvent(
                ActionEvent.Trigger.CREATE_ACTION_OBJ,
                binder.objectId,
                ub
            )
            // The event is built before objectId is overwritten, so it carries the binder's
            // previous id. If these lines are swapped, the event gets the new boardId instead.
            c_2.c().k(event)
            binder.objectId = ub.boardId
            // commit runs only after the binder already points at the fetched board.
            viewModel.commit()
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "queryBinder: errorCode=$errorCode, message=$message"
            )
        }
    }

    internal class AddFlowStepAfterCallback (
        private val interactor: BinderWorkflowInteractor,
        private val originalSteps: List<WorkflowStep>,
        private val workflow: WorkflowFolder,
        private val continuation: kotlin.coroutines.Continuation<Boolean>,
        private val viewModel: ActionViewModel
    ) : Callback<Void> {
        override fun onCompleted(response: Void?) {
            Log.d(
                "ActionViewModel",
                "addFlowStepAfter: success"
            )
            var stepsNew: List<WorkflowStep> = this.interactor.getSteps()
            val stepComparator = CreatedTimeTiebreakComparator(StepOrderComparator())
            stepsNew = stepsNew.sortedWith(stepComparator)
            Log.d(
                "ActionViewModel",
                "addFlowStepAfter: stepsAfterAdded=$stepsNew"
            )
            // The diff depends on WorkflowStep equality: steps equal to one in the original list
            // are dropped, and what is left counts as added. If nothing was added, the diff is
            // empty and no renumbering happens.
            val stepsOld = this.originalSteps.toSet()
            val diff =
                stepsNew.minus(
                    stepsOld
                )
            Log.d(
                "ActionViewModel",
                "addFlowStepAfter: diff=$diff"
            )
            // Every path out of this callback resumes the continuation exactly once. Failures
            // resume with false rather than an exception, so the caller never sees a throw from
            // here.
            if (diff.isNotEmpty()) {
                // renumber the steps that follow the inserted one
                val indexNew = stepsNew.indexOf(diff.get(0))
                // Holds the steps after the inserted one. It is empty when the new step sorts
                // last, so nothing is renumbered.
                val stepsChanged = stepsNew.subList(indexNew + 1, stepsNew.size)
                Log.d(
                    "ActionViewModel",
                    "addFlowStepAfter: stepsChanged=$stepsChanged"
                )
                if (stepsChanged.isNotEmpty()) {
                    // Renumbering starts from the current order number of the first following
                    // step. It is not awaited: the flow status check and the continuation go ahead
                    // at once, and a failure here is only logged.
                    this.interactor.updateStepOrderNumbers2(
                        stepsChanged,
                        (stepsChanged.get(0)).getOrderNumber(),
                        object : Function0<Unit>{   // onStepOrderUpdated
                            override fun invoke() {
                                Log.d(
                                    "ActionViewModel",
                                    "updateStepOrderNumbers: success"
                                )
                            }
                        },
                        object : Function2<Int, String?, Unit>{ // onStepOrderUpdateError
                            override fun invoke(errorCode: Int, message: String?) {
                                Log.e(
                                    "ActionViewModel",
                                    "updateStepOrderNumbers: errorCode=$errorCode, message=$message"
                                )
                            }
                        }
                    )
                }
            }
            // Runs after the step order is fixed, whether or not any renumbering was needed. A
            // workflow with status 20 is moved to 10 first, and the result is reported only once
            // that update returns.
            if (this.workflow.status == 20) {
                Log.d(
                    "ActionViewModel",
                    "addFlowStepAfter: flow is completed, reopen it."
                )
                this.interactor.updateFlowStatus(
                    10,
                    object : Function0<Unit>{  // onReopenSuccess
                        override fun invoke(): Unit {
                            Log.d(
                                "ActionViewModel",
                                "updateFlowStatus: success"
                            )
                            viewModel.postCommittedStatic()
                            val result: Result<Boolean> = Result.success(true)
                            continuation.resumeWith(result)
                            return Unit
                        }
                    },
                    object : Function2<Int, String?, Unit>{  // onReopenError
                        override fun invoke(errorCode: Int, message: String?) {
                            Log.e(
                                "ActionViewModel",
                                "updateFlowStatus: errorCode=$errorCode, message=$message"
                            )
                            viewModel.postFailureStatic(errorCode, message)
                            val result: Result<Boolean> = Result.success(false)
                            continuation.resumeWith(result)
                        }
                    }
                )
                // Without this return the continuation would also be resumed below, and a
                // continuation may be resumed only once.
                return
            }
            viewModel.postCommittedStatic()
            val result: Result<Boolean> = Result.success(true)
            continuation.resumeWith(result)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                "ActionViewModel",
                "addFlowStepAfter: errorCode=$errorCode, message=$message"
            )
            viewModel.postFailureStatic(errorCode, message)
            val result: Result<Boolean> = Result.success(false)
            continuation.resumeWith(result)
        }

        /**
         * Steps with the same orderNumber are ordered newest first, because createdTime is
         * compared as step2 against step1. For example, two steps both with order 3, created at
         * 100 and at 200, sort as 200 then 100. So a step just added with a shared order number
         * comes before the older step, and diff.get(0) falls ahead of the steps it pushes down.
         */
        internal class CreatedTimeTiebreakComparator(
            private val comparator: Comparator<WorkflowStep>
        ) : Comparator<WorkflowStep> {
            override fun compare(
                step1: WorkflowStep,
                step2: WorkflowStep
            ): Int {
                var order: Int = this.comparator.compare(step1, step2)
                if (order == 0) {
                    order = compareValues(step2.createdTime, step1.createdTime)
                }
                return order
            }
        }

        internal class StepOrderComparator : Comparator<WorkflowStep> {
            override fun compare(
                step1: WorkflowStep,
                step2: WorkflowStep
            ): Int {
                return compareValues(step1.orderNumber, step2.orderNumber)
            }
        }
    }

    internal class TransactionResponseCallback(
        private val viewTokenInteractor: ViewTokenInteractor,
        private val transaction: BinderTransaction,
        private val viewModel: ActionViewModel
    ) : Callback<Binder2> {
        override fun onCompleted(response: Binder2) {
            findTransactionObjectFrom(
                viewTokenInteractor,
                transaction,
                viewModel,
                response
            )
        }

        override fun onError(errorCode: Int, message: String) {
            // The error code and message are dropped; only the FAILURE state is published.
            viewModel.loadStateLiveData.setValue(RequestState.FAILURE)
        }
    }

    internal class UploadVideoCallback(
        private val viewModel: ActionViewModel,
        private val fileRef: Ref.ObjectRef<FileInfo>
    ) : Callback<BinderFile?> {
        override fun onCompleted(response: BinderFile?) {
            // The large-file alert is dismissed first on both paths, so it closes even when the
            // steps after it fail.
            viewModel.alertLiveData.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
            viewModel.uploadedFiles.put(
                fileRef.element.uuid,
                response!!
            )
            viewModel.fileUploadedLiveData.setValue(fileRef.element)
            viewModel.onFileAttached(response)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "uploadVideo(), errorCode=$errorCode, message=$message"
            )
            viewModel.alertLiveData.setValue(FileAlertType.DISMISS_LARGE_FILE_ALERT)
            val error: MessageError = MessageError(errorCode, message)
            recordFileFailureFrom(
                viewModel,
                fileRef.element,
                error
            )
        }
    }

    internal class SaveTransactionAction(
        private val viewModel: ActionViewModel,
        private val transactionInteractor: TransactionInteractorImpl,
        private val transaction: BinderTransaction
    ) : Function0<Unit> {
        override fun invoke(): Unit {
            copyTransactionFrom(
                viewModel,
                transactionInteractor,
                transaction
            )
            return Unit
        }
    }

    internal class CopyTransactionCallback(
        private val viewModel: ActionViewModel,
        private val template: BinderTransaction
    ) : Callback<BinderTransaction?> {
        override fun onCompleted(response: BinderTransaction?) {
            Log.d(
                "ActionViewModel",
                "copyTransactionTo: copy of template data"
            )
            // The copy is stored before the template loads. The attachments are then loaded from
            // this copy, not from the template, and a null copy throws only at that later step.
            viewModel.setMockTransaction(response)
            loadTemplateFrom(
                viewModel,
                template,
                object : Function1<BinderTransaction, Unit> {
                    override fun invoke(bt: BinderTransaction) {
                        loadAttachmentsFrom(viewModel, response!!)
                        return Unit
                    }
                })
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                "ActionViewModel",
                "copyTransactionTo: errorCode=$errorCode, message=$message"
            )
            // The error code and message are logged but not kept; observers get only FAILURE.
            viewModel.loadStateLiveData.setValue(RequestState.FAILURE)
        }
    }

    internal class SyncLocalBoardCallback(
        private val binder: Binder2,
        private val viewModel: ActionViewModel
    ) : Callback<String?> {
        override fun onCompleted(objectId: String?) {
            Log.d(
                "ActionViewModel",
                "syncLocalBoard: success"
            )
            // This is the second step of a chain: sync, then fetch the user binder, then
            // QueryBinderCallback. A failure in the fetch is only logged by QueryBinderCallback
            // and never reaches stateLiveData.
            val userBinderInteractor: UserBinderInteractor =
                InteractorFactory.getInstance().makeUserBindersInteractor()
            // A null objectId throws here instead of starting the fetch.
            userBinderInteractor.fetchUserBinderByEmail(
                objectId!!,
                QueryBinderCallback(
                    binder,
                    viewModel
                )
            )
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                "ActionViewModel",
                "syncLocalBoard: errorCode=$errorCode, message=$message"
            )
            // The state is set before the error, so observers of stateLiveData see FAILED before
            // the details arrive.
            viewModel.stateLiveData.setValue(CommitStatus.FAILED)
            viewModel.errorLiveData.setValue(ActionCommitError(errorCode, message))
        }
    }

    /**
     * Sorts by orderNumber ascending with no tiebreak. sortedWith is stable, so equal steps keep
     * the order they had in the input.
     */
    internal class StepOrderAscComparator : Comparator<WorkflowStep> {
        override fun compare(
            step1: WorkflowStep,
            step2: WorkflowStep
        ): Int {
            return compareValues(step1.orderNumber, step2.orderNumber)
        }
    }

    internal class SendInviteRequestCoroutine (
        private val list: List<String?>?,
        private val viewModel: ActionViewModel,
        private val callback: Function0<Unit>?
    ) {
        fun invokeSuspend(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) {
                // Team members are invited only for a non-empty list, but assignees are always
                // invited, even when the list is null. The callback runs on the main dispatcher
                // after both calls return.
                if (list != null && list.isNotEmpty()) {
                    inviteTeamMembersFrom(viewModel, list)
                }
                inviteAssigneesFrom(viewModel, list)
                if (callback != null) {
                    callback.invoke()
                }
            }
        }
    }

    internal class UploadResourceFileCallback(
        private val viewModel: ActionViewModel,
        private val fileInfo: FileInfo?,
        private val callback: Callback<BinderFile>
    ) : Callback<BinderFile> {
        override fun onCompleted(response: BinderFile) {
            Log.d(
                "ActionViewModel",
                "uploadResourceFile onCompleted"
            )
            // Success and failure both go to the shared handlers, which receive the caller's
            // callback to complete.
            handleUploadSuccess(viewModel, fileInfo, response, callback)
        }

        override fun onError(
            errorCode: Int,
            message: String
        ) {
            Log.e(
                "ActionViewModel",
                "uploadMXFile() onError, errorCode=$errorCode, message=$message"
            )
            // The raw error code and message are wrapped before being handed to the shared failure
            // handler.
            val error: ActionCommitFailure = ActionCommitFailure(errorCode, message)
            handleUploadFailure(
                viewModel,
                fileInfo,
                error,
                callback
            )
        }
    }

    internal class UploadResourceFileLoggingCallback(
        private val viewModel: ActionViewModel,
        private val fileInfo: FileInfo?,
        private val callback: Callback<BinderFile>
    ) : Callback<BinderFile> {
        override fun onCompleted(response: BinderFile) {
            Log.d(
                "ActionViewModel",
                "uploadResourceFile onCompleted"
            )
            handleUploadSuccess(viewModel, fileInfo, response, callback)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "uploadResourceFile() onError, errorCode={}, message={}",
                errorCode,
                message
            )
            val error: ActionCommitFailure = ActionCommitFailure(errorCode, message)
            handleUploadFailure(
                viewModel,
                fileInfo,
                error,
                callback
            )
        }
    }

    internal class ReloadTransactionAction(
        private val transactionInteractor: TransactionInteractor,
        private val transaction: BinderTransaction,
        private val viewModel: ActionViewModel
    ) : Function0<Unit> {
        override fun invoke(): Unit {
            // Invoking this action starts the copy of the transaction to the binder; building it
            // does nothing.
            copyTransactionToBinder(transactionInteractor, transaction, viewModel)
            return Unit
        }
    }
}
