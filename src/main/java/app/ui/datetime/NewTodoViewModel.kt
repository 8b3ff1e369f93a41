/*
 * Drives the create and edit screen for a to-do on top of ActionViewModel. commit() picks one of
 * three paths: editing originalTodo, adding a workflow step when flowStep is set, or creating a
 * new to-do. New to-dos and steps are first built in tempBinder by createTodoInTempBinder, and
 * suspendCancellableCoroutine turns the callback APIs into suspend steps run in MainScope
 * coroutines. Edits compare the draft, the control fields, reminderTime, the first assignee and
 * uploadedFiles against a base to-do, and make one interactor call per difference. Outcomes go to
 * stateLiveData, errorLiveData and loadStateLiveData, and some paths also post ItemPayload or
 * ActionEvent on the default EventBus.
 */
package app.ui.datetime

import android.text.TextUtils
import app.binder.files.FileRequestLoader
import app.board.helpers.LocalBoardUtils
import app.callback.Callback
import app.callback.ProfileInteractorImpl
import app.callback.TodoProfileInteractor
import app.callback.ViewTokenInteractor
import app.payload.ActionEvent
import app.payload.ItemPayload
import app.binder.model.WorkflowStep
import app.signing.FileInfo
import app.signing.SignatureFlowParams
import app.util.PostActivityUtil
import todo2.AddTodoPresenter
import action.ActionCommitError
import action.ActionViewModel
import action.CommitStatus
import action.RequestState
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.greenrobot.eventbus.EventBus

class NewTodoViewModel : ActionViewModel() {

    /**
     * Filled from the template in createFromActionTemplate and passed to addTodo on creation. Both
     * update paths compare it with baseTodo.reminderTime and only call the interactor when the
     * values differ.
     */
    private var reminderTime: Long = 0

    /**
     * Editor-type settings for who may edit and who may complete. They are passed to addTodo, and
     * a new value counts as a change when either differs from the base to-do. 0 is the default and
     * also the fallback that updateTempBaseObject uses when originalTodo is null.
     */
    private var editableControl: Int = 0
    private var completableControl: Int = 0

    /**
     * A non-null value sends commit() to editTodo and makes hasTransaction() true, so
     * setOriginalTodo must run before createFromActionTemplate and commit.
     */
    private var originalTodo: TaskEntity? = null
    /**
     * Holds the to-do that findAndCopyTodo found by sequence in the binder behind a mocked step.
     */
    private var copiedTodo: TaskEntity? = null
    /**
     * The copy that findAndCopyTodo creates in tempBinder for a mocked original. editTodo's mocked
     * branch edits this copy, and removeAttachment dereferences it with !! when the original is
     * mocked, so the copy must exist by then.
     */
    private var tempTodo: TaskEntity? = null

    init {
        // Caps the draft name at 200 characters for this screen.
        draft.nameLimit = 200
    }

    /**
     * Only mocked to-dos are copied. Any other input logs a warning and still reports SUCCESS, so
     * the load state is not left pending. For a mocked to-do it opens the binder named by the
     * step's baseObjectName through a view token and hands the binder to findAndCopyTodo. If the
     * read fails, the load state becomes FAILURE.
     */
    private fun copyMockedTodoToTempBinder(mockedTo: TaskEntity) {
        if (!mockedTo.isMock()) {
            Log.w(TAG, "copyMockedTodoToTempBinder: must be mocked to-do.")
            loadStateLiveData.setValue(RequestState.SUCCESS)
            return
        }
        Log.d(TAG, "copyMockedTodoToTempBinder: mockedTodo=${mockedTo}")
        val viewTokenInteractor = ViewTokenInteractor()
        viewTokenInteractor.setViewToken(mockedTo.workflowStep.baseObjectName)
        viewTokenInteractor.readBinder(object : Callback<Binder2> {
            override fun onCompleted(result: Binder2) {
                findAndCopyTodo(viewTokenInteractor, mockedTo, this@NewTodoViewModel, result)
            }

            override fun onError(errorCode: Int, message: String) {
                loadStateLiveData.setValue(RequestState.FAILURE)
            }
        })
    }

    /**
     * Looks up the to-do with the template's sequence number through the same view-token
     * interactor and stores it as copiedTodo. It then creates an item in tempBinder from an
     * allocator bound to that to-do. The new item becomes tempTodo and the load state becomes
     * SUCCESS; a failure in either step sets FAILURE. vm is the same instance, passed in
     * explicitly.
     */
    private fun findAndCopyTodo(
        viewTokenInteractor: ViewTokenInteractor, templateTodo: TaskEntity,
        vm: NewTodoViewModel, baseBinder: Binder2
    ) {
        viewTokenInteractor.findTodo(templateTodo.sequence, object : Callback<TaskEntity> {
            override fun onCompleted(baseTodo: TaskEntity) {
                Log.d(TAG, "findTodoObject: copying to ${vm.tempBinder.objectId}...")
                vm.copiedTodo = baseTodo
                val allocator = TodoProfileInteractor()
                // The allocator is bound to the found to-do before createItem, so the copy is made
                // from that to-do and not from the mocked template.
                allocator.registerListener(baseTodo, null)
                allocator.createItem(vm.tempBinder, null, true, object : Callback<TaskEntity> {
                    override fun onCompleted(newTodo: TaskEntity?) {
                        Log.d(TAG, "copyTodo: copy of template data")
                        vm.tempTodo = newTodo
                        vm.loadStateLiveData.value = RequestState.SUCCESS
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "copyTodo: errorCode=${errorCode}, message=${message}")
                        vm.loadStateLiveData.value = RequestState.FAILURE
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                vm.loadStateLiveData.value = RequestState.FAILURE
            }
        })
    }

    /**
     * Suspends until copyTodoToBinder resumes the continuation. The copy starts only from inside
     * the block given to sendInviteRequest, so the invite step comes first.
     */
    private suspend fun copyToTargetBinder(mockedTodo: TaskEntity) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "copyToTargetBinder: ")
        sendInviteRequest {
            Log.d(TAG, "copyToTargetBinder: invite successfully!")
            copyTodoToBinder(mockedTodo, this@NewTodoViewModel, continuation)
        }
    }

    /**
     * Creates the item in targetBinder from an interactor bound to mockedTodo. On success it logs
     * the creation and marks as completed the uploaded files whose objectId equals the target
     * binder's objectId. It then sets COMMITTED and resumes the suspended caller. On error it sets
     * FAILED and publishes the code and message.
     */
    private fun copyTodoToBinder(mockedTodo: TaskEntity, vm: NewTodoViewModel,
                                 continuation: CancellableContinuation<Void?>) {
        val requestHelper = TodoProfileInteractor()
        requestHelper.registerListener(mockedTodo, null)
        // Only the first assignee is used. With no assignees, an empty user id is passed.
        val userId = if (vm.assignees.isNotEmpty()) vm.assignees[0].userId else ""
        requestHelper.createItem(vm.targetBinder!!, userId, true, object : Callback<TaskEntity> {
            override fun onCompleted(todo: TaskEntity?) {
                todo?.let { it ->
                    PostActivityUtil.postTodoCreatedLog(vm.targetBinder!!, it)

                    val todoInteractor = TodoProfileInteractor()
                    todoInteractor.registerListener(it, null)
                    // The file-marking request runs on its own callback. Its outcome is only
                    // logged and has no effect on the commit state.
                    if (vm.uploadedFiles.isNotEmpty()) {
                        val filesOnTodo: MutableList<EntityBase> = ArrayList()
                        for (file in vm.uploadedFiles.values) {
                            if (file.objectId == vm.targetBinder!!.objectId) {
                                filesOnTodo.add(file)
                            }
                        }
                        if (filesOnTodo.isNotEmpty()) {
                            todoInteractor.setItemsCompleted(
                                filesOnTodo, true,
                                object : Callback<Void?> {
                                    override fun onCompleted(result: Void?) {
                                        Log.d(TAG, "createReferences: success!")
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        Log.e(TAG, "createReferences: errorCode=${errorCode}, message=${message}")
                                    }
                                })
                        }
                    }

                }
                // COMMITTED is set even when the callback returns a null to-do, and without
                // waiting for the file-marking request started above.
                vm.stateLiveData.setValue(CommitStatus.COMMITTED)
                continuation.resume(null, null)
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "copyTodo errorCode = $errorCode, message = $message")
                vm.stateLiveData.setValue(CommitStatus.FAILED)
                vm.errorLiveData.setValue(
                    ActionCommitError(
                        errorCode,
                        message
                    )
                )
            }
        })
    }

    /**
     * Chooses between two creation routes. When the target is missing or not local, a coroutine
     * creates the to-do in tempBinder, processes its references and copies it to the target. When
     * the target is local, the local board is synced first. The synced board is then fetched by
     * the returned id, and commit() is called again after targetBinder's objectId has been
     * replaced.
     */
    private fun createNewTodo() {
        Log.d(TAG, "createNewTodo: ")
        // Copied into a local val so the null check below smart-casts it for the rest of the
        // method.
        val targetBinder = targetBinder

        if (targetBinder == null || !targetBinder.isLocal) {
            // If createTodoInTempBinder cancels its continuation, the coroutine ends at that call,
            // and neither the reference step nor the copy runs.
            MainScope().launch {
                val todo = createTodoInTempBinder()
                createTodoReferences(todo)
                copyToTargetBinder(todo)
            }
            return
        }

        Log.d(TAG, "commit: in mock binder")
        LocalBoardUtils.syncLocalBoard(
            targetBinder.objectId,
            object : Callback<String?> {
                override fun onCompleted(result: String?) {
                    Log.d(TAG, "syncLocalBoard: success")

                    val factory = InteractorFactory.getInstance()
                    val ubi = factory.makeUserBindersInteractor()
                    // The sync result is treated as non-null on success; a null here would throw
                    // before any state is set.
                    ubi.fetchUserBinderById(result!!, object : Callback<UserBinder> {
                        override fun onCompleted(newBinder: UserBinder) {
                            Log.i(TAG, "queryBinder: success==$newBinder")
                            // The event is built before the objectId is overwritten below, so it
                            // carries the pre-sync id together with the fetched binder.
                            val event: ActionEvent = ActionEvent(
                                ActionEvent.Trigger.CREATE_ACTION_OBJ,
                                targetBinder.objectId, newBinder
                            )
                            EventBus.getDefault().post(event)
                            targetBinder.objectId = newBinder.boardId
                            // Re-enters commit(), which checks both binder ids again and sets
                            // COMMITTING again before dispatching.
                            commit()
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(TAG, "queryBinder: errorCode=${errorCode}, message=${message}")
                            stateLiveData.setValue(CommitStatus.FAILED)
                            errorLiveData.setValue(ActionCommitError(errorCode, message))
                        }
                    })
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "syncLocalBoard: errorCode=${errorCode}, message=${message}")
                    stateLiveData.setValue(CommitStatus.FAILED)
                    errorLiveData.setValue(
                        ActionCommitError(
                            errorCode,
                            message
                        )
                    )
                }
            })
    }

    /**
     * Adds a to-do to tempBinder from the draft's name, note and due date, plus reminderTime and
     * both control values, and resumes with the result. A null result sets FAILED without an error
     * payload. An error sets FAILED with its code and message. Both cases cancel the continuation,
     * which ends the calling coroutine.
     */
    private suspend fun createTodoInTempBinder() = suspendCancellableCoroutine<TaskEntity> { continuation ->
        Log.d(TAG, "createTodoInTempBinder: ")

        val addTodoPresenter = AddTodoPresenter()
        addTodoPresenter.attachBinder(tempBinder)
        addTodoPresenter.addTodo(draft.name, draft.note, false, draft.dueDate, null, reminderTime,
            null, editableControl, completableControl, false, object : Callback<TaskEntity> {
                override fun onCompleted(newTodo: TaskEntity?) {
                    Log.d(TAG, "addTodo: success, sequence=${newTodo?.sequence}")
                    if (newTodo != null) {
                        continuation.resume(newTodo, null)
                    } else {
                        stateLiveData.setValue(CommitStatus.FAILED)
                        continuation.cancel()
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e(TAG, "addTodo: errorCode=${errorCode}, message=${message}")
                    stateLiveData.setValue(CommitStatus.FAILED)
                    errorLiveData.setValue(ActionCommitError(errorCode, message))
                    continuation.cancel()
                }
            })
    }

    /**
     * Collects the uploaded files whose objectId equals the new to-do's objectId and passes them
     * to deleteItems on an interactor bound to that to-do. Every outcome resumes with null:
     * success, error, no uploads and no matching files alike. A failure here therefore never stops
     * the create or add-step sequence.
     */
    private suspend fun createTodoReferences(newTodo: TaskEntity) = suspendCancellableCoroutine<Void?> { continuation ->
        Log.d(TAG, "createTodoReferences: ")

        val todoInteractor = TodoProfileInteractor()
        todoInteractor.registerListener(newTodo, null)
        if (uploadedFiles.isNotEmpty()) {
            val filesOnTodo: MutableList<EntityBase> = ArrayList()
            for (file in uploadedFiles.values) {
                if (file.objectId == newTodo.objectId) {
                    filesOnTodo.add(file)
                }
            }
            if (filesOnTodo.isNotEmpty()) {
                todoInteractor.deleteItems(filesOnTodo, object : Callback<Void?> {
                    override fun onCompleted(result: Void?) {
                        Log.d(TAG, "createReferences: success!")
                        continuation.resume(null, null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        Log.e(TAG, "createReferences: errorCode=${errorCode}, message=${message}")
                        continuation.resume(null, null) // Resume anyway
                    }
                })
            } else continuation.resume(null, null)
        } else continuation.resume(null, null)
    }

    /**
     * Edits through one of three routes. A non-mocked original is updated directly. A mocked
     * original whose step already has a non-mocked TaskEntity as its base object is updated on
     * that base object. Any other mocked original is edited through tempTodo, with the flow step
     * updated afterwards.
     */
    private fun editTodo() {
        val todoInteractor = TodoProfileInteractor()
        todoInteractor.registerListener(originalTodo, null)
        // Throws if commit() reached here without an originalTodo, though commit() only calls
        // editTodo when it is set.
        val original = originalTodo!!

        if (original.isMock()) {
            Log.d(TAG, "editTodo: editing not-started flow step...")

            val workflowStep: WorkflowStep? = original.workflowStep
            val baseTodo = workflowStep?.baseObject
            // Both checks are needed: the base object must exist and no longer be mocked, and it
            // must be a TaskEntity before it can be handed to updateBaseObject.
            if (baseTodo != null && !baseTodo.isMock()) {
                if (baseTodo is TaskEntity) {
                    Log.d(TAG, "editTodo: base object became in-progress.")
                    // Normalized first, because updateBaseObject compares draft.dueDate with the
                    // base to-do's dueDateMillis.
                    draft.dueDate = computeExpiryDate(draft.dueDate)
                    val tb = TodoProfileInteractor()
                    tb.registerListener(baseTodo, null)
                    updateBaseObject(baseTodo, tb)
                    return
                }
            }

            // The temp-copy route applies only once tempTodo has been created by findAndCopyTodo.
            tempTodo?.let {
                val todo = it
                val baseInteractor = TodoProfileInteractor()
                baseInteractor.registerListener(todo, null)
                MainScope().launch {
                    launch(Dispatchers.Main) {
                        // The return value is true as soon as any field or attachment of the temp
                        // copy differed from the draft.
                        val changed = updateTempBaseObject(todo, baseInteractor)
                        if (!changed) {
                            // No content changed. This branch sets deleteTempBinderAtLast to true,
                            // the changed branch below sets it to false, and only the assignee is
                            // still checked.
                            deleteTempBinderAtLast = true
                            val assignee: UserBase? = if (assignees.size > 0) assignees[0] else null
                            // TextUtils.equals treats two nulls as equal. For example, no assignee
                            // before and none now is not a change, while "u1" to null is.
                            if (!TextUtils.equals(assignee?.userId, original.assignee?.userId)) {
                                Log.d(TAG, "editTodo: assignee changed")
                                sendInviteRequest {
                                    Log.d(TAG, "editTodo: invite successfully!")
                                    // Resends the original's name, note, due date and editor types
                                    // with null flow parameters, so only the assignee differs. A
                                    // cleared assignee is sent as an empty id.
                                    todoInteractor.updateFlowStep(
                                        original.name, original.note, original.dueDateMillis,
                                        assignee?.userId ?: "", original.editableEditorType,
                                        original.completableEditorType, null,
                                        object : Callback<Void?> {
                                            override fun onCompleted(result: Void?) {
                                                Log.d(TAG, "updateFlowStep: ")
                                                // 230 is the same code that postTodoUpdatedEvent
                                                // uses when the original has a workflow step.
                                                val event = ItemPayload(230)
                                                EventBus.getDefault().post(event)
                                                stateLiveData.setValue(CommitStatus.COMMITTED)
                                            }

                                            override fun onError(errorCode: Int, message: String?) {
                                                Log.e(TAG, "updateFlowStep: errorCode=${errorCode}, message=${message}")
                                                stateLiveData.setValue(CommitStatus.FAILED)
                                                errorLiveData.setValue(ActionCommitError(errorCode, message))
                                            }
                                        })
                                }
                                // Leaves the inner coroutine at once. COMMITTED or FAILED then
                                // comes only from the updateFlowStep callback.
                                return@launch
                            }
                            stateLiveData.setValue(CommitStatus.COMMITTED)
                            return@launch
                        }
                        deleteTempBinderAtLast = false
                        // The changed copy must be reachable through a view token of tempBinder.
                        // An empty token ends the commit with FAILED and error 404.
                        val token = generateTempBinderViewToken()
                        if (!TextUtils.isEmpty(token)) {
                            // Links the temp binder's id and token with the edited temp to-do, so
                            // the flow step is updated from the copy's values and not the
                            // original's.
                            val flowParams = SignatureFlowParams(tempBinder.objectId, token, null, null, todo)
                            val assignee: UserBase? = if (assignees.size > 0) assignees[0] else null
                            sendInviteRequest {
                                Log.d(TAG, "editTodo: invite successfully!")
                                todoInteractor.updateFlowStep(
                                    todo.name, todo.note, todo.dueDateMillis,
                                    assignee?.userId ?: "", todo.editableEditorType,
                                    todo.completableEditorType, flowParams,
                                    object : Callback<Void?> {
                                        override fun onCompleted(result: Void?) {
                                            Log.d(TAG, "updateFlowStep: ")
                                            val event = ItemPayload(230)
                                            EventBus.getDefault().post(event)
                                            stateLiveData.setValue(CommitStatus.COMMITTED)
                                        }

                                        override fun onError(errorCode: Int, message: String?) {
                                            Log.e(TAG, "updateFlowStep: errorCode=${errorCode}, message=${message}")
                                            stateLiveData.setValue(CommitStatus.FAILED)
                                            errorLiveData.setValue(ActionCommitError(errorCode, message))
                                        }
                                    })
                            }
                        } else {
                            Log.w(TAG, "failed to generate temp binder view token.")
                            stateLiveData.setValue(CommitStatus.FAILED)
                            errorLiveData.setValue(ActionCommitError(404, "no view token"))
                        }
                    }
                }
            }
        } else {
            updateBaseObject(original, todoInteractor)
        }
    }

    /**
     * First rejects edits to a deleted to-do (404), a completed one (409), and one whose editable
     * editor type is 10 while internal-only is enabled (2083), each with FAILED. Next it compares
     * the draft and fields with baseTodo and issues one call per difference, each with a null
     * callback. The commit state is set only in the attachment step: COMMITTED immediately when no
     * new files remain, otherwise from the copy and mark callbacks.
     */
    private fun updateBaseObject(baseTodo: TaskEntity, baseInteractor: TodoProfileInteractor) {
        if (baseTodo.isDeleted) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            stateLiveData.setValue(CommitStatus.FAILED)
            errorLiveData.setValue(ActionCommitError(404, "Action was deleted"))
            return
        }

        if (baseTodo.isCompleted) { // or declined now!!!
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            stateLiveData.setValue(CommitStatus.FAILED)
            errorLiveData.setValue(ActionCommitError(409, "Unable to save changes"))
            return
        }

        if (ProfileInteractorImpl.getInstance().binderInfo.isInternalOnlyEnabled
            && baseTodo.getEditableEditorType() == 10
        ) {
            stateLiveData.setValue(CommitStatus.FAILED)
            errorLiveData.setValue(
                ActionCommitError(
                    2083,
                    "Editor type internal only"
                )
            )
            return
        }

        Log.d(TAG, "updateBaseObject: ")
        // contentChanged tracks any difference and decides the final update event. changed covers
        // only the title and description, and decides whether the feed update below is needed.
        var contentChanged = false
        // true when the title or the description changed
        var changed = false

        val nameChanged = draft.name != baseTodo.name
        if (nameChanged) {
            Log.d(TAG, "updateBaseObject: title changed")
            changed = true
        }
        val noteChanged = draft.note != baseTodo.note
        if (noteChanged) {
            Log.d(TAG, "updateBaseObject: description changed")
            changed = true
        }
        if (changed) {
            // Only the changed part is sent. For example, a new note with the same title calls
            // updateNameAndNote(null, note, null).
            baseInteractor.updateNameAndNote(
                if (nameChanged) draft.name else null,
                if (noteChanged) draft.note else null, null
            )
            contentChanged = true
        }

        // The due date is held in dueDateMillis; createFromActionTemplate fills draft.dueDate
        // from it.
        val dueDateChanged = draft.dueDate != baseTodo.dueDateMillis
        if (dueDateChanged) {
            Log.d(TAG, "updateBaseObject: due date changed")
            contentChanged = true

            baseInteractor.setBinderPinned(draft.dueDate, true, null)
        }
        val editControlChanged = editableControl != baseTodo.editableEditorType
                || completableControl != baseTodo.completableEditorType
        if (editControlChanged) {
            Log.d(TAG, "updateBaseObject: edit controls changed")
            contentChanged = true

            baseInteractor.updateEditorType(editableControl, completableControl, null)
        }

        // Only the first entry of assignees is compared and sent. Any further entries are ignored.
        val assigneeBase: UserBase? = if (assignees.size > 0) assignees[0] else null
        val assigneeBaseId = assigneeBase?.userId
        val assigneeOrigiId = baseTodo.assignee?.userId
        val assigneeChanged = !TextUtils.equals(assigneeBaseId, assigneeOrigiId)
        if (assigneeChanged) {
            Log.d(TAG, "updateBaseObject: assignee changed")
            // updateSettings runs only from inside the invite block, while contentChanged is set
            // right away, whatever the invite outcome.
            sendInviteRequest {
                Log.d(TAG, "updateBaseObject: invite successfully!")
                baseInteractor.updateSettings(assigneeBase, false, null)
            }
            contentChanged = true
        }

        if (reminderTime != baseTodo.reminderTime) {
            Log.d(TAG, "updateBaseObject: reminder time changed")
            baseInteractor.deleteBinderById(reminderTime, null)
            contentChanged = true
        }

        // Compares attachments. Each file in the base to-do's references that is missing from
        // uploadedFiles gets its whole reference deleted. Each file that is found is removed from
        // the working copy of uploadedFiles, leaving only new files. For example, base files A and
        // B with uploads B and C delete A's reference and leave only C to add.
        var attachmentsChanged = false
        val needToAddUploadedFiles = uploadedFiles.toMutableMap()
        for (reference in baseTodo.references) {
            for (file in reference.files) {
                // The list is rebuilt for every file from the current uploadedFiles. Matching uses
                // ==, so it depends on BinderFile's equality.
                val filesOnTodo: MutableList<BinderFile> = ArrayList(
                    uploadedFiles.values
                )
                var theFile: BinderFile? = null
                for (file1 in filesOnTodo) {
                    if (file1 == file) {
                        theFile = file1
                        break
                    }
                }
                if (theFile == null) {
                    baseInteractor.deleteReference(reference, true, null)
                    Log.d(TAG, "updateBaseObject: one attachment deleted!")
                    contentChanged = true
                    attachmentsChanged = true
                } else {
                    val finalTheFile: BinderFile = theFile
                    // Removing through the values view drops every map entry that holds this file,
                    // whatever its key.
                    needToAddUploadedFiles.values.removeIf { it == finalTheFile }
                }
            }
        }
        if (!needToAddUploadedFiles.isEmpty()) {
            Log.d(TAG, "updateBaseObject: add new attachments")
            // The remaining new files are copied with tempBinder's objectId as the source board.
            val boardId: String = tempBinder.objectId

            // Copies the remaining files from tempBinder into the to-do, using baseTodo's
            // objectId, or "" when it is null. COMMITTED is set only after the files are marked.
            // An empty result is also COMMITTED.
            copyFilesFrom(
                boardId,
                needToAddUploadedFiles.values.toList(),
                null,
                baseTodo.objectId ?: "",
                null, true, true,
                object : Callback<List<BinderFile>> {
                    override fun onCompleted(result: List<BinderFile>?) {
                        if (result != null && !result.isEmpty()) {
                            baseInteractor.setItemsCompleted(
                                result,
                                true,
                                object : Callback<Void?> {
                                    override fun onCompleted(result: Void?) {
                                        stateLiveData.setValue(CommitStatus.COMMITTED)
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        stateLiveData.setValue(CommitStatus.FAILED)
                                        errorLiveData.setValue(
                                            ActionCommitError(
                                                errorCode,
                                                message
                                            )
                                        )
                                    }
                                })
                        } else
                            stateLiveData.setValue(CommitStatus.COMMITTED)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        stateLiveData.setValue(CommitStatus.FAILED)
                        errorLiveData.setValue(
                            ActionCommitError(
                                errorCode,
                                message
                            )
                        )
                    }
                })
            contentChanged = true
            attachmentsChanged = true
        } else {
            // With no new attachments, COMMITTED is set here without waiting for the name, due
            // date, editor type, reminder or settings calls above, which all pass null callbacks.
            stateLiveData.setValue(CommitStatus.COMMITTED)
        }

        // Applies when the title and description are unchanged but something else changed. It
        // posts the update event and resends the unchanged draft name through updateNameWithFeed.
        // For example, changing only the due date takes this branch.
        if (!changed && (attachmentsChanged || dueDateChanged || editControlChanged || assigneeChanged)) {
            Log.d(
                TAG,
                "updateBaseObject: force to generate to-do updated feed."
            )
            postTodoUpdatedEvent(this)

            baseInteractor.updateNameWithFeed(draft.name, null)
        }

        Log.d(
            TAG,
            "updateBaseObject: contentChanged=$contentChanged"
        )
        // Any difference, including one only in attachments or the reminder, posts the update
        // event.
        if (contentChanged) {
            postTodoUpdatedEvent(this)
        }
    }

    /**
     * Reads the workflow step from vm.originalTodo, not from the to-do being updated. In
     * editTodo's base-object route, the event code therefore follows the mocked original and gives
     * 230.
     */
    private fun postTodoUpdatedEvent(vm: NewTodoViewModel) {
        // flow steps and plain to-dos are announced with different event codes
        val event = ItemPayload(if (vm.originalTodo?.workflowStep != null) 230 else 229)
        EventBus.getDefault().post(event)
    }

    /**
     * Applies the draft to the temp copy and reports whether anything differed. Name, note and
     * reminder are compared with the copy, but the due date and editor types are compared with
     * originalTodo. Every change is a call with a null callback, so the result only says which
     * calls were issued, not that they succeeded. Unlike updateBaseObject, it checks no deleted,
     * completed or internal-only state and no assignee.
     */
    private suspend fun updateTempBaseObject(baseTodo: TaskEntity, tempInteractor: TodoProfileInteractor): Boolean {
        Log.d(TAG, "updateTempBaseObject: ")

        var changed = false
        if (draft.name != baseTodo.name) {
            Log.d(TAG, "updateTempBaseObject: title changed")
            changed = true
            // Name and note go out as separate calls, each passing null for the other field.
            tempInteractor.updateNameAndNote(draft.name, null, null)
        }
        if (draft.note != baseTodo.note) {
            Log.d(TAG, "updateTempBaseObject: description changed")
            changed = true
            tempInteractor.updateNameAndNote(null, draft.note, null)
        }
        if (draft.dueDate != originalTodo?.dueDateMillis) {
            Log.d(TAG, "updateTempBaseObject: due date changed")
            changed = true
            tempInteractor.removeBinder(draft.dueDate, null)
        }

        // The fallbacks equal the fields' defaults, so without an originalTodo, untouched controls
        // (0 and 0) count as unchanged.
        val oldEditableControl = originalTodo?.editableEditorType ?: 0
        val oldCompletableControl = originalTodo?.completableEditorType ?: 0
        Log.d(
            TAG, "updateTempBaseObject: oldEditableControl=$oldEditableControl"
                    + ", oldCompletableControl=$oldCompletableControl"
        )
        if (editableControl != oldEditableControl || completableControl != oldCompletableControl) {
            Log.d(TAG, "updateTempBaseObject: edit controls changed")
            changed = true

            tempInteractor.updateEditorType(editableControl, completableControl, null)
        }

        if (reminderTime != baseTodo.reminderTime) {
            Log.d(TAG, "updateTempBaseObject: reminder time changed")
            changed = true

            tempInteractor.deleteBinderById(reminderTime, null)
        }

        // Same attachment comparison as in updateBaseObject. Here, though, the leftover new files
        // go to deleteItems without a callback instead of being copied from tempBinder.
        val needToAddUploadedFiles = uploadedFiles.toMutableMap()
        for (reference in baseTodo.references) {
            for (file in reference.files) {
                val filesOnTodo: MutableList<BinderFile?> = ArrayList(
                    uploadedFiles.values
                )
                var theFile: BinderFile? = null
                for (file1 in filesOnTodo) {
                    if (file1 == file) {
                        theFile = file1
                        break
                    }
                }
                if (theFile == null) {
                    tempInteractor.deleteReference(reference, true, null)
                    Log.d(TAG, "updateTempBaseObject: one attachment deleted")
                    changed = true
                } else {
                    val finalTheFile = theFile
                    needToAddUploadedFiles.values.removeIf { i -> i == finalTheFile }
                }
            }
        }
        if (!needToAddUploadedFiles.isEmpty()) {
            Log.d(TAG, "updateTempBaseObject: add new attachments")
            val items: MutableList<EntityBase> =
                ArrayList<EntityBase>(
                    needToAddUploadedFiles.size
                )
            for ((_, value) in needToAddUploadedFiles) {
                items.add(value)
            }
            tempInteractor.deleteItems(items, null)
            changed = true
        } else
            Log.d(TAG, "updateTempBaseObject: no new files added!")

        Log.d(TAG, "updateTempBaseObject: changed=$changed")
        return changed
    }

    /**
     * Flattens the files of every reference into one list, keeping only BinderFile entries, and
     * registers each one through addAttachmentFrom.
     */
    private fun loadAttachments(todo: TaskEntity) {
        Log.d(TAG, "loadAttachments: ")
        val attachments: MutableList<BinderFile> = ArrayList()
        for (reference in todo.references) {
            for (file in reference.files) {
                if (file is BinderFile) {
                    attachments.add(file)
                }
            }
        }
        for (file in attachments) {
            addAttachmentFrom(file)
        }
    }

    /**
     * Finds the upload stored under the info's uuid and checks whether that file is attached to
     * the to-do. Only then is it removed from uploadedFiles and announced on fileRemovedLiveData,
     * and true is returned. A null info or an unknown uuid makes the lookup null, which never
     * equals a collected file, so the method returns false and leaves everything unchanged.
     */
    private fun removeAttachmentFromTodo(attachmentInfo: FileInfo?, todo: TaskEntity): Boolean {
        val objectId = attachmentInfo?.getUuid()

        val attachments: MutableList<BinderFile> = ArrayList()
        for (reference in todo.references) {
            for (file in reference.files) {
                if (file is BinderFile) {
                    attachments.add(file)
                }
            }
        }

        // The lookup key is the uuid, but the match is by BinderFile equality against the to-do's
        // own attachments.
        val theFile = attachments.firstOrNull { i -> i == uploadedFiles[objectId] }
        if (theFile != null) {
            Log.d(
                TAG,
                "removeAttachmentFromExistingObject: remove " + attachmentInfo?.getUuid() + " from local"
            )
            uploadedFiles.remove(objectId)
            fileRemovedLiveData.setValue(attachmentInfo)
            return true
        }
        return false
    }

    fun getTempTodo(): TaskEntity? {
        return tempTodo
    }

    fun getOriginalTodo(): TaskEntity? {
        return originalTodo
    }

    /**
     * Setting this before createFromActionTemplate and commit puts the screen in edit mode; null
     * means create or add-step mode.
     */
    fun setOriginalTodo(originalTodo: TaskEntity?) {
        this.originalTodo = originalTodo
    }


    fun getReminderTime(): Long {
        return reminderTime
    }

    fun setReminderTime(reminderTime: Long) {
        this.reminderTime = reminderTime
    }

    fun getEditableControl(): Int {
        return editableControl
    }

    fun setEditableControl(editableControl: Int) {
        this.editableControl = editableControl
    }

    fun getCompletableControl(): Int {
        return completableControl
    }

    fun setCompletableControl(completableControl: Int) {
        this.completableControl = completableControl
    }

    /**
     * Returns without touching any state when either tempBinder's or targetBinder's objectId is
     * empty or null. Otherwise it sets COMMITTING and dispatches by priority: edit when
     * originalTodo is set, then add-step when flowStep is set, otherwise create. For example, with
     * both originalTodo and flowStep set, the edit path wins.
     */
    override fun commit() {
        Log.d(TAG, "commit: ")

        if (TextUtils.isEmpty(tempBinder.objectId)) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }

        if (TextUtils.isEmpty(targetBinder?.objectId)) {
            Log.w(TAG, "commit: destination binder not ready")
            return
        }

        stateLiveData.setValue(CommitStatus.COMMITTING)

        if (originalTodo != null) {
            editTodo()
        } else if (flowStep != null) {
            handleAddStepRequest()
        } else
            createNewTodo()
    }

    override fun onInitialize() {
    }

    /**
     * Runs in one coroutine: create the to-do in tempBinder, process its references, send the
     * invite, get a view token of tempBinder and add the step after the new to-do. A cancellation
     * in createTodoInTempBinder stops the sequence at the first step.
     */
    override fun handleAddStepRequest() {
        Log.d(TAG, "handleAddStepRequest: ")

        MainScope().launch {
            val todo = createTodoInTempBinder()
            createTodoReferences(todo)
            sendInviteRequest { Log.d(TAG, "handleAddStepRequest: invite successfully!") }
            val token = generateTempBinderViewToken()
            // An empty or null token ends the commit with FAILED and error 500 before any step is
            // added.
            if (TextUtils.isEmpty(token)) {
                stateLiveData.setValue(CommitStatus.FAILED)
                errorLiveData.setValue(
                    ActionCommitError(
                        500,
                        "invalid view token"
                    )
                )
            } else {
                val result = addFlowStepAfter(todo, token!!)
                // Only a true result clears deleteTempBinderAtLast and reports the commit. A false
                // result sets no state in this method.
                if (result) {
                    deleteTempBinderAtLast = false
                    notifyCommitted()
                }
            }
        }
    }

    /**
     * Fills the draft from originalTodo; the due date comes from dueDateMillis, and the assignee
     * is appended when present. A mocked to-do reaches SUCCESS only after its copy is made.
     * Otherwise attachments load and SUCCESS is set at once. A null originalTodo leaves the load
     * state unchanged.
     */
    override fun createFromActionTemplate() {
        Log.d(TAG, "createFromActionTemplate: ")

        val todo = originalTodo
        if (todo != null) {
            // A FileRequestLoader bound to the template becomes helper before the draft is filled.
            this.helper = FileRequestLoader()
            helper!!.load(todo)
            draft.name = todo.name
            draft.note = todo.note
            draft.dueDate = todo.dueDateMillis
            editableControl = todo.getEditableEditorType()
            completableControl = todo.getCompletableEditorType()
            reminderTime = todo.getReminderTime()

            val todoAssignee = todo.assignee
            todoAssignee?.let {
                // The to-do's assignee is appended, not set. If assignees already holds someone,
                // that entry stays first, and the update paths read only index 0.
                assignees.add(it)
            }

            if (todo.isMock()) {
                copyMockedTodoToTempBinder(todo)
            } else {
                loadAttachments(todo)
                loadStateLiveData.value = RequestState.SUCCESS
            }
        }
    }

    /**
     * In edit mode it tries the to-do's own attachments first: tempTodo for a mocked original,
     * originalTodo otherwise. It falls back to the superclass when the file is not found there or
     * when nothing is being edited. A null info does nothing at all.
     */
    override fun removeAttachment(attachmentInfo: FileInfo?) {
        if (attachmentInfo != null) {
            if (originalTodo != null) {
                val todo: TaskEntity
                if (originalTodo!!.isMock()) {
                    todo = tempTodo!!
                } else {
                    todo = originalTodo!!
                }

                val result = removeAttachmentFromTodo(attachmentInfo, todo)
                if (result) {
                    Log.d(TAG, "removeAttachment: attachment is removed!")
                    return
                }
            }
            super.removeAttachment(attachmentInfo)
        }
    }

    override fun isMockOrFlowStep(): Boolean {
        // && binds tighter than ||, so this reads as (original exists and is mocked) or a flow
        // step is set.
        return originalTodo != null && originalTodo!!.isMock() || flowStep != null
    }

    override fun hasTransaction(): Boolean {
        return originalTodo != null
    }

    override fun allowsMoreFiles(): Boolean {
        // This screen reports that no further files may be added.
        return false
    }

    fun setCopiedTodo(copiedTodo: TaskEntity?) {
        this.copiedTodo = copiedTodo
    }

    fun setTempTodo(tempTodo: TaskEntity?) {
        this.tempTodo = tempTodo
    }

    companion object {
        private const val TAG = "NewTodoViewModel"
    }
}
