/*
 * Holds the state of a file request: an uploader step, an optional reviewer step, and attachments
 * that link local FileInfo entries (pendingFiles, keyed by uuid) to server BinderFiles
 * (uploadedFiles). A server file from onFileAttached goes straight to addAttachmentTo. A local one
 * waits in localFileList until onFilesUpdated reports it on the server. addAttachmentTo links the
 * file to the transaction, repoints uploadedFiles at the returned reference and subscribes once to
 * its folder, so onFilesCreated can post fileUploadedLiveData. When a transaction is edited,
 * stepsChanged and fillObjStepsRequest compare its steps with singleStep and assignees to build
 * JSON step edits. submitStep sends the first step's first action and reports progress through
 * stateLiveData.
 */
package app.filerequest

import android.text.TextUtils
import action.ActionViewModel
import action.CommitStatus
import app.callback.BinderFileInteractor
import app.callback.BinderFileManager
import app.callback.Callback
import app.callback.TransactionApiImpl
import app.callback.TransactionInteractorImpl
import app.signing.ApprovalDraft
import app.signing.FileInfo
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.util.Log
import org.json.JSONArray
import org.json.JSONObject
import binder.transaction.ui.TransactionPresenter

class FileRequestViewModel : ActionViewModel() {

    /**
     * Transaction being edited; while null, addAttachmentTo, loadAttachments and submitStep return
     * at once.
     */
    var currentTransaction: BinderTransaction? = null
    /**
     * Local files not yet reported as server files; they are attached only after onFilesUpdated
     * sees them.
     */
    private val localFileList: MutableList<BinderFile> = mutableListOf()
    /**
     * Guards subscribeTransactionBinderFileUpdate so the folder listener is registered at most
     * once; nothing here resets it.
     */
    var subscribed = false

    // true when a reviewer step follows the uploader step
    var singleStep = true

    init {
        draft.fileLimit = 30
    }

    /**
     * Runs only with a current transaction; success and failure both act on uploadedFiles
     * asynchronously.
     */
    private fun addAttachmentTo(file: BinderFile) {
        Log.d("FileRequestViewModel", "addAttachmentTo: serverFile = {}", file)
        val transaction = currentTransaction ?: return
        TransactionInteractorImpl().apply {
            setBinder(tempBinder)
            addAttachment(targetBinder, transaction, file, object : Callback<List<TodoEntity>> {
                override fun onCompleted(response: List<TodoEntity>) {
                    Log.d("FileRequestViewModel", "addAttachmentTo: success")
                    if (response.isNotEmpty()) {
                        val refs = response[0].references
                        if (refs.isNotEmpty()) {
                            refs.forEach { f ->
                                val refFile = (f as? PageEntity)?.file ?: f as? BinderFile
                                // Every entry still mapped to the attached file is repointed at
                                // the server reference, so later id matching in onFilesCreated and
                                // lookups in removeAttachment use it.
                                uploadedFiles.forEach {
                                    if (it.value == file && refFile != null) {
                                        uploadedFiles[it.key] = refFile
                                    }
                                }
                            }

                            // The first reference's folder is the one watched; later calls are
                            // no-ops once subscribed is set.
                            refs[0].also {
                                if (it is BinderFile) {
                                    subscribeTransactionBinderFileUpdate(it.parentFolder)
                                } else if (it is PageEntity) {
                                    subscribeTransactionBinderFileUpdate(it.file.parentFolder)
                                }
                            }
                        }
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    Log.e("FileRequestViewModel", "addAttachmentTo: errorCode=$errorCode, message=$message")
                    // On failure the first entry for this file is dropped and its FileInfo is
                    // posted as removed, so the UI drops the attachment.
                    uploadedFiles.entries.firstOrNull { it.value == file }?.let { entry ->
                        uploadedFiles.remove(entry.key)
                        pendingFiles.find { p -> TextUtils.equals(p.uuid, entry.key) }?.let {
                            fileRemovedLiveData.value = it
                        }
                    }
                }

            })
        }
    }

    /**
     * Rebuilds the attachment state from the transaction's references; each BinderFile gets a
     * FileInfo that is added to pendingFiles, mapped in uploadedFiles and posted to
     * fileAddedLiveData.
     */
    fun loadAttachments() {
        currentTransaction?.run {
            transactionReferences.forEach { ref ->
                ref.references.forEach {
                    if (it is BinderFile) {
                        val page = it.getFirstPage()
                        // A first page of type 60 gives a FileInfo built from its url; any other
                        // file gets a fresh one. Either way the name is copied from the file.
                        val fileInfo = if (page?.pageType == 60)
                            FileInfo.fromUrl(page.url) else FileInfo.create()
                        fileInfo.name = it.name
                        pendingFiles.add(fileInfo)
                        uploadedFiles[fileInfo.uuid] = it
                        fileAddedLiveData.value = fileInfo
                    }
                }
            }
        }
    }

    private fun buildStepForReviewer(
        existingStep: BinderTransaction.Step?,
        newStepOrder: Int
    ): ApprovalDraft {
        Log.d("FileRequestViewModel", "buildStepForReviewer: existingStep=$existingStep, newStepOrder=$newStepOrder")
        return ApprovalDraft().apply {
            // With no second assignee the current member becomes the reviewer and is appended to
            // assignees, so the list grows as a side effect.
            assignee = if (assignees.size > 1) {
                assignees[1]
            } else {
                tempBinder.myMember.also {
                    assignees.add(it)
                }
            }
            type = 0
            if (existingStep != null) {
                // A reused step is numbered at least 2: orderNumber 1 becomes 2, while 3 stays 3.
                stepNumber = if (existingStep.orderNumber < 2) 2 else existingStep.orderNumber
                actions.addAll(existingStep.actions)
            } else {
                // A new step gets the given order and the default Reopen and Confirm actions.
                stepNumber = newStepOrder
                actions.add(
                    BinderTransaction.StepAction(
                        "Button1",
                        "normal",
                        "Reopen",
                        "this is payload field",
                        "reopened",
                        false, false, false,
                        "ACTION_TYPE_REOPEN"
                    )
                )
                actions.add(
                    BinderTransaction.StepAction(
                        "Button2",
                        "branding",
                        "Confirm",
                        "this is payload field",
                        "Confirmed",
                        false, false, false,
                        "ACTION_TYPE_CONFIRM"
                    )
                )
            }
        }
    }

    /**
     * Appends a new reviewer step placed right after the given order (uploader order 1 gives
     * order_number 2); it always reports a change.
     */
    private fun addReviewerStep(steps: JSONArray, orderNum: Int): Boolean {
        Log.d("FileRequestViewModel", "addReviewerStep: ")
        JSONObject().apply {
            // This call may append the current member to assignees, so the assignee chosen below
            // matches the one it picked.
            val actions = buildStepForReviewer(null, orderNum)
            JSONArray().apply {
                actions.actions.forEach {
                    put(it.toJson())
                }
            }.also {
                put("step_id", "new-step")
                put("order_number", orderNum + 1)
                put("assignee_user_id", if (assignees.size > 1) assignees[1].userId else tempBinder.myMember.userId)
                // The actions go in as a serialized JSON string, not as a nested array.
                put("actions", it.toString())
            }
            steps.put(this)
        }
        return true
    }

    /**
     * Appends a delete entry for the given step by id; it always reports a change.
     */
    private fun deleteReviewerStep(
        steps: JSONArray,
        step: BinderTransaction.Step
    ): Boolean {
        Log.d("FileRequestViewModel", "deleteReviewerStep: ")
        JSONObject().run {
            put("step_id", step.id)
            put("is_deleted", true)
            steps.put(this)
        }
        return true
    }

    /**
     * Compares each existing step with the assignee at the same index. Steps beyond the end of
     * assignees are left alone. Example: steps assigned [A, B] with assignees [A, C] append one
     * entry, for the second step with C, and return true.
     */
    private fun updateUploaderStep(
        steps: JSONArray,
        existingSteps: List<BinderTransaction.Step>
    ): Boolean {
        Log.d("FileRequestViewModel", "updateUploaderStep: ")
        var changed = false
        existingSteps.forEachIndexed { index, step ->
            if (assignees.size > index) {
                val assignee = assignees[index]
                if (!TextUtils.equals(assignee.userId, step.assignee.userId)) {
                    changed = true
                    JSONObject().apply {
                        put("step_id", step.id)
                        put("assignee_user_id", assignee.userId)
                        steps.put(this)
                    }
                }
            }
        }
        return changed
    }

    /**
     * Always true; it only marks the step layout as changed.
     */
    private fun markContentChanged(): Boolean {
        Log.d("FileRequestViewModel", "contentChanged: ")
        return true
    }

    /**
     * Reopens only when both lists are non-empty and the first step's assignee differs. Old [A, B]
     * with new [C, B] gives true; a change to the reviewer alone gives false.
     */
    override fun shouldReopenTransaction(transaction: BinderTransaction): Boolean {
        val oldReviewers = transaction.loadSteps().map {
            it.assignee?.userId
        }
        val newReviewers = assignees.map { it.userId }
        return oldReviewers.isNotEmpty() && newReviewers.isNotEmpty() && oldReviewers[0] != newReviewers[0]
    }

    /**
     * Reports a change when the step count disagrees with singleStep: more than one step while
     * singleStep is false means removing the reviewer, and exactly one step while it is true means
     * adding one. Assignee changes are not counted here.
     */
    override fun stepsChanged(transaction: BinderTransaction): Boolean {
        var changed = false
        if ((transaction.loadSteps().size > 1) && !singleStep) {
            changed = markContentChanged()
        } else if ((transaction.loadSteps().size == 1) && singleStep) {
            changed = markContentChanged()
        }
        Log.d("FileRequestViewModel", "stepsChanged: changed=$changed")

        return changed
    }

    override fun fillObjStepsRequest(
        transaction: BinderTransaction,
        steps: JSONArray,
        attachmentsChanged: Boolean
    ): Boolean {
        var changed = false
        // Same two cases as stepsChanged, now written into the steps array: delete the second
        // step, or add a reviewer after the first step's order.
        if ((transaction.loadSteps().size > 1) && !singleStep) {
            changed = deleteReviewerStep(steps, transaction.loadSteps()[1])
        } else if ((transaction.loadSteps().size == 1) && singleStep) {
            changed = addReviewerStep(steps, transaction.loadSteps()[0].orderNumber)
        }
        if (transaction.loadSteps().isNotEmpty()) {
            // Assignee edits are merged in either way, so a reassignment alone still counts as a
            // change.
            if (updateUploaderStep(steps, transaction.loadSteps())) {
                changed = true
            }
        }
        Log.d("FileRequestViewModel", "fillObjStepsRequest: changed=$changed")

        return changed
    }


    override fun removeAttachment(fileInfo: FileInfo?) {
        Log.d("FileRequestViewModel", "removeAttachment: fileInfo=$fileInfo")
        if (fileInfo == null) return

        val transactionRefsToRemove = arrayListOf<TodoEntity>()
        // Finds the first transaction reference holding the server file mapped to this uuid.
        val fileFromServer = uploadedFiles[fileInfo.uuid]
        currentTransaction?.transactionReferences?.firstOrNull {
            it.references.any { f -> f == fileFromServer }
        }?.let {
            transactionRefsToRemove.add(it)
        }
        // A linked file is deleted on the server first; only on success are its mapping and the UI
        // entry removed. On error nothing is posted and the attachment stays.
        if (transactionRefsToRemove.isNotEmpty()) {
            TransactionInteractorImpl().apply {
                setBinder(targetBinder)
                deleteTransactionReferences(currentTransaction!!, transactionRefsToRemove, object :
                    Callback<Void> {

                    override fun onCompleted(result: Void?) {
                        Log.d("FileRequestViewModel", "removeAttachment: success")
                        uploadedFiles.remove(fileInfo.uuid)
                        fileRemovedLiveData.value = fileInfo
                    }

                    override fun onError(errorCode: Int, errorMessage: String?) {
                        Log.e("FileRequestViewModel", "removeAttachment: errorCode=$errorCode, message=$errorMessage")
                    }

                })
            }
        } else {
            // A file never linked to the transaction is removed from the UI at once, leaving its
            // uploadedFiles entry untouched.
            fileRemovedLiveData.value = fileInfo
        }

        // The failed-upload mark is cleared for every non-null input, before any server reply.
        failedFiles.remove(fileInfo.uuid)
    }

    fun submitStep() {
        val transaction = currentTransaction ?: return
        // Expects at least one step with at least one action; indexing throws otherwise.
        val todo = transaction.loadSteps()[0]
        val action = todo.actions[0]
        TransactionApiImpl().apply {
            dispatchTransaction(transaction, null)
            // COMMITTING is posted before the send, so observers see progress until a callback
            // replaces it.
            stateLiveData.value = CommitStatus.COMMITTING
            sendTransaction(todo, action, 20, object :
                Callback<Void> {

                override fun onCompleted(result: Void?) {
                    Log.i("FileRequestViewModel", "submitStep onCompleted")
                    stateLiveData.value = CommitStatus.COMMITTED
                    // Notifies the callback URL once the send has succeeded.
                    TransactionPresenter.postToCallbackUrl(transaction, todo, action)
                }

                override fun onError(errorCode: Int, message: String) {
                    Log.i("FileRequestViewModel", "submitStep onError message = $message")
                    // A 409 reply maps to FLOW_STEP_INVALID_STATUS; every other error maps to
                    // FAILED.
                    if (errorCode == 409) {
                        stateLiveData.value = CommitStatus.FLOW_STEP_INVALID_STATUS
                    } else {
                        stateLiveData.value = CommitStatus.FAILED
                    }
                }

            })
        }
    }

    override fun onFileAttached(file: BinderFile) {
        Log.d("FileRequestViewModel", "doActionAfterUploadFileSuccess file.isServerFile = {}", file.isServerFile)
        // Files already on the server are linked to the transaction right away.
        if (file.isServerFile) {
            addAttachmentTo(file)
        } else {
            // Local files wait here until onFilesUpdated reports them as server files.
            localFileList.add(file)
            Log.d("FileRequestViewModel", "doActionAfterUploadFileSuccess localFileList = {}", localFileList)
        }
    }

    fun subscribeTransactionBinderFileUpdate(folder: BinderFolder) {
        Log.d("FileRequestViewModel", "subscribeTransactionBinderFileUpdate isSubscribed = {}", subscribed)
        // With no target binder nothing is registered and subscribed stays false, so a later call
        // can try again.
        if (!subscribed && targetBinder != null) {
            BinderFileManager().apply {
                signDocument(targetBinder, object : BinderFileInteractor.FolderListener {
                    override fun onFoldersRemoved(folders: MutableList<BinderFolder>?) {}

                    override fun onFoldersAdded(folder: MutableList<BinderFolder>?) {}

                    override fun onFolderChanged(folder: BinderFolder?) {}

                    override fun onFoldersUpdated(removedFolders: MutableList<BinderFolder>?) {}

                    override fun onFilesAdded(files: MutableList<PageEntity>?) {}

                    // Of all the listener events, only created files are handled. Each one is
                    // matched by id against uploadedFiles, and the pending FileInfo under that key
                    // is posted to fileUploadedLiveData.
                    override fun onFilesCreated(files: MutableList<BinderFile>?) {
                        files?.forEach { f ->
                            uploadedFiles.forEach {
                                if (TextUtils.equals(f.id, it.value.id)) {
                                    pendingFiles.find { it1 ->
                                        TextUtils.equals(it1.uuid, it.key)
                                    }?.let {
                                        Log.d("FileRequestViewModel", "onBinderFilesUpdated: file=$f")
                                        fileUploadedLiveData.value = it
                                        // Moves on to the next entry, so every matching file is
                                        // posted.
                                        return@forEach
                                    }
                                }
                            }

                        }
                    }

                    override fun onFilesUpdated(files: MutableList<BinderFile>?) {}

                    override fun onFilesRemoved(files: MutableList<PageEntity>?) {}

                    override fun onFileMoved(files: MutableList<PageEntity>?) {}

                    override fun onFilesDeleted(deletedFiles: MutableList<BinderFile>?) {}

                    override fun onCleared2() {}

                }, null)

                // The listener is registered before the fetch, so its results reach
                // onFilesCreated.
                fetchFiles(folder, null)
            }
            // Set right after the fetch is started, whatever that fetch returns.
            subscribed = true
            Log.d("FileRequestViewModel", "subscribeTransactionBinderFileUpdate  222 isSubscribed = {}", subscribed)

        }
    }

    override fun onFilesUpdated(files: MutableList<BinderFile>?) {
        Log.d("FileRequestViewModel", "onBinderFilesUpdated: files = {}", files)
        // The parent handling runs before local files are promoted.
        super.onFilesUpdated(files)
        files?.forEach { f ->
            Log.d("FileRequestViewModel", "onBinderFilesUpdated: f.isServerFile = {}", f.isServerFile)
            Log.d("FileRequestViewModel", "onBinderFilesUpdated localFileList = {}", localFileList)
            // Membership relies on BinderFile equality. Removing the file from the queue before
            // attaching it means a later update cannot attach it twice.
            if (f.isServerFile && localFileList.contains(f)) {
                localFileList.remove(f)
                addAttachmentTo(f)
            }
        }
    }

    /**
     * Rebuilds the draft steps from scratch and needs a non-empty assignees list, since the
     * uploader step takes assignees[0].
     */
    override fun onInitialize() {
        Log.d("FileRequestViewModel", "generateSteps: ")
        draft.steps.clear()
        val fromStep = (templateTransaction?.loadSteps())

        draft.steps.add(ApprovalDraft().apply {
            assignee = assignees[0]
            type = 0
            if (!fromStep.isNullOrEmpty()) {
                // With a template, its first step's order is kept but raised to at least 1 (0
                // becomes 1), and its actions are copied; without one, step 1 gets a single Upload
                // action.
                stepNumber = fromStep[0].orderNumber.coerceAtLeast(1)
                actions.addAll(fromStep[0].actions)
            } else {
                stepNumber =  1
                actions.add(
                    BinderTransaction.StepAction(
                        "Button1",
                        "branding",
                        "Upload Files",
                        "this is payload field",
                        "Uploaded",
                        false, false, false,
                        "ACTION_TYPE_UPLOAD"
                    )
                )
            }
        })

        // The reviewer step is added only when singleStep is true.
        if (!singleStep) return

        val stepLen = fromStep?.size ?: 0
        Log.d("FileRequestViewModel", "generateSteps: stepLen=$stepLen")
        draft.steps.add(
            buildStepForReviewer(
                if (!fromStep.isNullOrEmpty() && stepLen > 1) {
                    fromStep[1]
                } else {
                    null
                }, 2
            )
        )
    }

    override fun retrieveDataFromTemplate(template: BinderTransaction) {
        super.retrieveDataFromTemplate(template)
        // A template with more than one step sets singleStep, so onInitialize keeps its reviewer
        // step.
        singleStep = template.loadSteps().size > 1
    }
}
