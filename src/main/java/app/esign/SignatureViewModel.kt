/*
 * Drives the commit of an e-signature file and reports progress through the inherited
 * stateLiveData and errorLiveData, with a separate commitState for detail edits. commit() first
 * grants binder access to the file's signees, then picks one of three paths from isExistingBinder
 * and isSharedSignature. A new file is given a unique name and archived into the binder; a shared
 * signature is added as a new workflow step; an edited file in an existing binder is reopened, has
 * its page elements and signees merged, and is saved again. Each path is a chain of asynchronous
 * callbacks, where failures set FAILED with an ActionCommitError and the last success sets
 * COMMITTED. The caller must set signatureFile, binderId, templateId, templateKey, the flags and
 * the inherited draft and flowStep before commit(), and must call updateSignatureFile() first for
 * an edit to be detected.
 */
package app.esign

import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import app.binder.files.FileRequestLoader
import app.callback.Callback
import app.payload.ItemPayload
import app.util.BinderUtil2
import app.util.EntityFileUtil
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureRequest
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.util.Log
import action.ActionViewModel
import action.ActionCommitError
import action.CommitStatus
import action.RequestState
import app.binder.model.PageElement
import app.binder.model.SigneeElements
import app.binder.model.SignatureElement
import app.binder.model.BoardUser
import app.binder.model.WorkflowStep
import app.callback.BinderRepository
import app.callback.BinderApi2
import app.callback.SignatureFileManager
import app.callback.BinderWorkflowInteractor
import app.callback.BinderFileManager
import app.callback.NewWorkflowStepData
import flowstep.ActionTypeViewModel
import app.signing.SignatureFlowParams
import org.greenrobot.eventbus.EventBus
import config.AppConfig
import java.util.UUID

class SignatureViewModel : ActionViewModel() {

    /**
     * Read by submitSignatureFile as the id of the SignatureFile it builds for the record update
     * when pendingCommit is set.
     */
    var signerId: String? = null

    /**
     * When true, submitSignatureFile follows a successful archive with updateSignatureFileRecord
     * instead of reporting COMMITTED at once.
     */
    var pendingCommit: Boolean = false

    /**
     * Progress values for commitState, which updateSignatureFile sets here instead of the
     * inherited stateLiveData.
     */
    enum class CommitState {
        NONE,
        COMMITTING,
        COMMITTED,
        FAILED
    }

    val commitState = MutableLiveData<CommitState>()

    /**
     * The file being committed. Most paths dereference it with !!, so it must be set before
     * commit(); only updateSignatureFile, saveSignatureFile and the new-file branch of commit()
     * return early on null.
     */
    var signatureFile: SignatureFile? = null

    /**
     * Together with templateKey, it builds the workflow step checked in commit() and is passed to
     * updateFlowStep. It also picks the binder entity in sendSignatureNotifications and the
     * WorkflowFolder in addFlowStepAfter.
     */
    var templateId: String? = null

    var templateKey: String? = null

    /**
     * Binder that a new file is archived into; finalizeSignatureFile and commitSignatureFile
     * return without archiving when it is null.
     */
    var binderId: String? = null

    /**
     * Set to true by saveSignatureFile when a signee was already sent a request or the signees or
     * their order changed. saveSignedFileToBinder resets the signature status only when it is
     * true.
     */
    var hasChanges: Boolean? = false

    var pendingTitle: String? = null

    /**
     * Copied from the current step's base object in commit(). These values address the edited file
     * in saveSignatureFile and, when templateId is empty, the binder entity in
     * sendSignatureNotifications.
     */
    var signedFileId: String? = null

    var signedFileObjectId: String? = null

    var pendingNote: String? = null

    /**
     * Together with isSharedSignature, selects the commit() path. Neither flag set means a new
     * file, isSharedSignature wins when both are set, and isExistingBinder alone means editing an
     * existing file.
     */
    var isExistingBinder: Boolean = false

    var isSharedSignature: Boolean = false

    /**
     * After the name is resolved, chooses between commitSignatureFile (archive only) and
     * finalizeSignatureFile (team permissions, archive and an optional record update).
     */
    var useCommitFlow: Boolean = false

    fun shouldUseCommitFlow(): Boolean = useCommitFlow

    /**
     * Created lazily by attachSignatureFile and cleaned up in onCleared.
     */
    private var fileLoader: FileRequestLoader? = null

    var shouldPromptSave: Boolean = true

    /**
     * Object id passed to updateSignatureFileRecord after archiving when pendingCommit is set.
     */
    var orgObjectId: String? = null

    private val eventLiveData = MutableLiveData<Any>()

    override fun onInitialize() = Unit

    /**
     * Nothing needs to be created for this flow, so loading is reported as finished at once.
     */
    override fun createTempConversation() {
        loadStateLiveData.value = RequestState.SUCCESS
    }

    /**
     * Sets COMMITTING, then waits for sendSignatureNotifications to grant signee access before
     * choosing a path. A failure there ends the commit as FAILED before anything is saved.
     */
    override fun commit() {
        stateLiveData.value = CommitStatus.COMMITTING
        sendSignatureNotifications(object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                if (!isExistingBinder && !isSharedSignature) {
                    val file = signatureFile
                    if (null != file) {
                        val sigTitle = draft.title
                        // draft.title must be non-null here, or the !! throws before any save
                        // starts.
                        saveWithUniqueName(file, sigTitle!!)
                    }
                } else if (isSharedSignature) {
                    createSignatureRequest()
                } else {
                    // update a signature in the existing binder
                    if (!AppConfig.getInstance().isSignatureChanged()) {
                        // Without a change flagged by updateSignatureFile there is nothing to
                        // save, so the commit completes without a server call.
                        stateLiveData.value = CommitStatus.COMMITTED
                    } else {
                        // Cleared before saving, so the next commit() sees no change unless
                        // updateSignatureFile flags one again.
                        AppConfig.getInstance().setSignatureChanged(false)
                        if (!TextUtils.isEmpty(templateKey) && !TextUtils.isEmpty(templateId)) {
                            // The step is rebuilt from templateId and templateKey. Status 10 sends
                            // the edit through saveSignatureFile, using the step's base object as
                            // the file to edit; any other status goes through
                            // createSignatureRequest.
                            val currentStep = WorkflowStep()
                            currentStep.setObjectId(templateId)
                            currentStep.setId(templateKey)
                            if (currentStep.status == 10) {
                                // computeExpiryDate comes from the base class; its result replaces
                                // the draft due date that saveSignedFileToBinder later sends.
                                draft.dueDate = computeExpiryDate(draft.dueDate)
                                signedFileObjectId = currentStep.baseObject?.objectId
                                signedFileId = currentStep.baseObject?.id
                                saveSignatureFile()
                            } else {
                                createSignatureRequest()
                            }
                        } else {
                            // Without a template, the file is edited directly, using
                            // signedFileObjectId and signedFileId as they stand.
                            saveSignatureFile()
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                stateLiveData.value = CommitStatus.FAILED
                errorLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * && binds tighter than ||, so this reads isSharedSignature || (isExistingBinder &&
     * templateKey not empty). For example, an existing binder with an empty templateKey and no
     * shared signature gives false.
     */
    override fun isMockOrFlowStep(): Boolean {
        return isSharedSignature || isExistingBinder && !TextUtils.isEmpty(templateKey)
    }

    /**
     * One loader is reused across calls; onCleared cleans it up.
     */
    fun attachSignatureFile(file: SignatureFile) {
        if (null == fileLoader) {
            fileLoader = FileRequestLoader()
        }
        fileLoader?.setSignatureFile(file)
    }

    /**
     * Pushes the draft title, description and due date onto signatureFile. For an existing binder
     * it first compares them with the file and raises the AppConfig flag that commit() reads, so
     * it has to run before commit().
     */
    fun updateSignatureFile() {
        if (null == signatureFile) {
            return
        }
        // Example: a draft title "Lease v2" against the file name "Lease" flags a change. Equal
        // fields leave the flag as it is; it is not cleared here.
        if (isExistingBinder && (!TextUtils.equals(
                draft.title,
                signatureFile!!.name
            ) || !TextUtils.equals(draft.description, signatureFile!!.description) ||
                    draft.dueDate != signatureFile!!.dueDate)
        ) {
            AppConfig.getInstance().setSignatureChanged(true)
        }
        // Reports on commitState, not on the stateLiveData used by commit().
        commitState.value = CommitState.COMMITTING
        val sigFileMgr = SignatureFileManager()
        // The template flag is sent only for existing or shared signatures whose file is a
        // template; the signing order is kept from the file.
        sigFileMgr.updateSignatureFileDetails(
            signatureFile!!, draft.title, draft
                .description, draft.dueDate, (isExistingBinder || isSharedSignature) && signatureFile!!.isTemplate,
            signatureFile!!.isSignedByOrder, false, object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    commitState.value = CommitState.COMMITTED
                }

                override fun onError(errorCode: Int, message: String?) {
                    commitState.value = CommitState.FAILED
                }
            })
    }

    override fun onCleared() {
        super.onCleared()
        if (null != fileLoader) {
            fileLoader?.cleanup()
        }
    }

    /**
     * Only acts when a flow step exists. If the ActionTypeViewModel instance or its step is
     * missing, orderNumber becomes 0. addFlowStepAfter reads this cached orderNumber when the
     * current step has been deleted.
     */
    fun onBinderLoaded() {
        // Save cached step if it exists in signature flow.
        if (flowStep != null) {
            // The "add a step after this one" screen (NewFlowStepActivity) caches them, as for
            // ActionViewModel.
            orderNumber = ActionTypeViewModel.getInstance()?.step?.orderNumber ?: 0f
            flowSpec = ActionTypeViewModel.getInstance()?.folder
            Log.d(
                TAG, "onBinderLoadSuccess: cachedStepOrder=" + orderNumber + ", cachedFlow=" +
                        flowSpec
            )
        }
    }

    companion object {
        private const val TAG = "ESignViewModel"
    }

    /**
     * Adapts a Runnable to a Callback: success runs it, and failure logs and reports FAILED on the
     * held view model. finalizeSignatureFile uses it so archiving starts only after team
     * permissions have been applied.
     */
    private class FinalizeFileCallback(runnable: Runnable, viewModel: SignatureViewModel) :
        Callback<Void?> {
        private val viewModel: SignatureViewModel
        private val runnable: Runnable

        init {
            this.runnable = runnable
            this.viewModel = viewModel
        }

        override fun onCompleted(response: Void?) {
            runnable.run()
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                TAG, "finalizeSignatureFile - onError() called with: errorCode = {}, " +
                        "message = {}", errorCode, message
            )
            viewModel.stateLiveData.value = CommitStatus.FAILED
            viewModel.errorLiveData.value = ActionCommitError(errorCode, message)
        }
    }

    /**
     * Edits an existing file in three asynchronous steps: reopen the edited file, merge the
     * original's page elements into it, then call saveSignedFileToBinder. The hasChanges value
     * decided here later controls whether the signature status is reset.
     */
    private fun saveSignatureFile() {
        signatureFile ?: return
        val editedFile = SignatureFile()
        editedFile.setObjectId(signedFileObjectId)
        editedFile.setId(signedFileId)

        // Check if any signee has been sent a request
        for (signee in editedFile.signees) {
            if (signee.isSubmitted) {
                hasChanges = true
                break
            }
        }

        // Check if the signees or their order have changed
        if (hasChanges == false) {
            // Ordered signing: only the next pending signee is compared, by user id.
            if (signatureFile?.isSignedByOrder == true) {
                if (signatureFile!!.nextPendingSignee.actor.userId != editedFile.nextPendingSignee.actor.userId) {
                    hasChanges = true
                }
            } else {
                // Unordered signing compares distinct actors. For example, an original {A, B}
                // against an unordered new {A} sets hasChanges because B is missing, while a new
                // {A, B, C} does not. If the new file is ordered, any original with more than one
                // distinct actor counts as changed.
                val originalSigneeList = signatureFile!!.signees
                val originalUsers = originalSigneeList.map { it.actor }.toSet().toList()
                val newSigneeList = editedFile.signees
                val newUsers = newSigneeList.map { it.actor }.toSet().toList()
                if (!editedFile.isSignedByOrder) {
                    if (!newUsers.containsAll(originalUsers)) {
                        hasChanges = true
                    }
                } else {
                    if (originalUsers.size > 1) {
                        hasChanges = true
                    }
                }
            }
        }
        // Final step of the chain, run by mergeSignatureElements once the elements and signees are
        // updated.
        val saveCallback = object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                saveSignedFileToBinder(editedFile)
            }

            override fun onError(errorCode: Int, message: String?) {
                stateLiveData.value = CommitStatus.FAILED
                errorLiveData.value = ActionCommitError(errorCode, message)
            }
        }
        // Merging starts only after the reopen succeeds; a reopen failure ends the commit as
        // FAILED.
        SignatureFileManager().reopenSignatureFile(editedFile, object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                // merge page elements
                mergeSignatureElements(
                    signatureFile!!, editedFile, saveCallback
                )
            }


            override fun onError(errorCode: Int, message: String?) {
                stateLiveData.value = CommitStatus.FAILED
                errorLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Archives a new file into binderId, first granting permissions (three true flags) to team
     * members among the signees. The archive then runs either directly or from
     * FinalizeFileCallback. The !! on signees throws if signatureFile is null.
     */
    private fun finalizeSignatureFile() {
        val binderId = binderId ?: return
        val binderRepository = BinderRepository()
        binderRepository.addEventListener(null)
        binderRepository.fetchBinderInfo(binderId, null)
        val toRun = Runnable {
            submitSignatureFile(
                this@SignatureViewModel, binderRepository
            )
        }
        val userIds = ArrayList<String>()
        for (signee in signatureFile?.signees!!) {
            val actor = signee.actor
            // Only BoardUser actors marked isFromTeam are collected. For example, signees A (team)
            // and B (not team) give [A], and an empty list skips the permission call.
            if (actor is BoardUser && actor.isFromTeam) {
                userIds.add(actor.userId)
            }
        }

        if (userIds.isEmpty()) {
            toRun.run()
        } else {
            binderRepository.applyPermissions(
                userIds,
                true,
                true,
                true,
                FinalizeFileCallback(toRun, this)
            )
        }
    }

    /**
     * Archives the file through the repository prepared by finalizeSignatureFile. A failure
     * reports FAILED; success either ends the commit or goes on to the record update.
     */
    private fun submitSignatureFile(
        viewModel: SignatureViewModel,
        repository: BinderRepository
    ) {
        val file = viewModel.signatureFile ?: return
        repository.archiveItem(file, object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                // With pendingCommit, COMMITTED is set only after the file record update; when
                // orgObjectId is null no record update runs and COMMITTED is set at once.
                if (viewModel.pendingCommit) {
                    // update the signature file record
                    val sigFile: SignatureFile =
                        SignatureFile()
                    // This record serves only to supply its sequence as the time argument; the
                    // object id passed on comes from orgObjectId.
                    sigFile.setObjectId(viewModel.orgObjectId)
                    sigFile.setId(viewModel.signerId)
                    viewModel.orgObjectId?.let {
                        viewModel.updateSignatureFileRecord(
                            repository, it, "signature", sigFile.sequence
                        )
                    } ?: run {
                        viewModel.stateLiveData.value = CommitStatus.COMMITTED
                    }
                } else {
                    viewModel.stateLiveData.value =
                        CommitStatus.COMMITTED
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                viewModel.stateLiveData.value = CommitStatus.FAILED
                viewModel.errorLiveData.value = ActionCommitError(
                    errorCode,
                    message
                )
            }
        })
    }

    /**
     * Fetches the binder's signature files and asks EntityFileUtil.buildUniqueName for a new name
     * only when fileName occurs at least twice among them. For example, [Lease, Lease, Memo] with
     * Lease gives a count of 2 and a new name, while [Lease, Memo] gives 1 and keeps Lease.
     */
    private fun resolveUniqueFileName(
        objectId: String,
        fileName: String,
        callback: Callback<String>
    ) {
        val entity = Binder2(objectId)
        val fileManager = BinderFileManager()
        fileManager.signDocument(entity, null, null)
        fileManager.fetchSignatureFiles(object : Callback<List<SignatureFile>> {
            override fun onCompleted(result: List<SignatureFile>) {
                val nameList = ArrayList<String>(result.size)
                for (file in result) {
                    nameList.add(file.name)
                }
                var duplicated = 0
                for (name in nameList) {
                    if (name == fileName) {
                        duplicated++
                    }
                    // Counting stops as soon as a second match shows a duplicate.
                    if (duplicated > 1) {
                        break
                    }
                }
                if (duplicated > 1) {
                    callback.onCompleted(EntityFileUtil.buildUniqueName(fileName, nameList))
                } else {
                    callback.onCompleted(fileName)
                }
                // The file manager is cleaned up after the callback, on both outcomes.
                fileManager.cleanup()
            }

            override fun onError(errorCode: Int, message: String) {
                // A fetch failure completes with the unchanged name rather than an error, so the
                // commit goes on.
                callback.onCompleted(fileName)
                fileManager.cleanup()
            }
        })
    }

    /**
     * Replaces the page elements and signees of newFile with copies of those in file. The first
     * batch call adds the copied elements and deletes newFile's current ones; the second adds
     * signees built from the created element ids and removes newFile's current signees. The
     * callback receives the second call's result, or the first call's error.
     */
    private fun mergeSignatureElements(
        file: SignatureFile,
        newFile: SignatureFile,
        callback: Callback<Void?>
    ) {

        // Collect the signees and elements of the new file to delete
        val oldElements = ArrayList<SigneeElements>()
        val oldSignees = newFile.signees
        val oldSvgElements = ArrayList<SignatureElement>()
        for (signee in oldSignees) {
            oldSvgElements.addAll(signee.elements)
            // Only signee ids are kept; these entries remove newFile's current signees in the
            // final batch call.
            oldElements.add(
                SigneeElements(signee_id = signee.id)
            )
        }
        val elemForDelete = ArrayList<PageElement>()
        for (oldElem in oldSvgElements) {
            val pageElement = PageElement()
            pageElement.setPageId(oldElem.pageId)
            pageElement.setElementId(oldElem.id)
            elemForDelete.add(pageElement)
        }

        // Get old signees' elements to merge
        val oldPageIds = ArrayList<String?>(file.pages.map { it.id })
        val newPageIds = ArrayList<String?>(newFile.pages.map { it.id })
        val oldSignees1 = file.signees
        val svgElements = ArrayList<SignatureElement>()
        val elements = ArrayList<PageElement>()
        for (signee in oldSignees1) svgElements.addAll(signee.elements)

        // copy each element to the matching page of the new file
        for (oldElem in svgElements) {
            val idx = oldPageIds.indexOf(oldElem.pageId)
            val pageElement = PageElement()
            pageElement.setPageId(newPageIds[idx])
            pageElement.setTempSignee(oldElem.signee)
            pageElement.setSvgTag(oldElem.svgTag)
            pageElement.setType(oldElem.type)
            // A fresh clientUuid per copy links each created element in the server result back to
            // its copy, and so to its signee.
            pageElement.setClientUuid(UUID.randomUUID().toString())
            elements.add(pageElement)
        }

        // Add the copied elements and delete the old ones
        val fileManager = SignatureFileManager()
        fileManager.batchUpdatePageElements(
            newFile, elements, null, elemForDelete,
            object : Callback<List<PageElement>?> {
                override fun onCompleted(result: List<PageElement>?) {
                    // With a null result there is nothing to group, so the old signees are only
                    // removed.
                    if (null == result) {
                        fileManager.batchUpdateSigneeElements(newFile, ArrayList<SigneeElements>(), null, oldElements, callback)
                        return
                    }
                    val newSigneeList = ArrayList<SigneeElements>()

                    // group the created element ids by signee
                    val signeeElementsMap =
                        LinkedHashMap<SignatureRequest, MutableList<String>>()
                    for (resElem in result) {
                        // Each result element is matched against every copy by clientUuid.
                        for (newElem in elements) {
                            if (resElem.clientUuid == newElem.clientUuid) {
                                val signee = newElem.tempSignee
                                if (signeeElementsMap.containsKey(signee)) {
                                    val tmpList = signeeElementsMap.getValue(signee)
                                    tmpList.add(resElem.elementId)
                                    signeeElementsMap[signee] = tmpList
                                } else {
                                    signeeElementsMap[signee] =
                                        mutableListOf(resElem.elementId)
                                }
                            }
                        }
                    }
                    // Each signee becomes one SigneeElements holding its user id, element ids and
                    // order number.
                    for ((key, value) in signeeElementsMap) {
                        newSigneeList.add(
                            SigneeElements(
                                key.actor.userId, elements = value,
                                orderNumber = key.orderNumber
                            )
                        )
                    }
                    // Add the merged signees and remove the old ones
                    fileManager.batchUpdateSigneeElements(newFile, newSigneeList, null, oldElements, callback)
                }

                override fun onError(errorCode: Int, message: String?) {
                    callback.onError(errorCode, message)
                }
            })
    }

    /**
     * Adds a step for the signature file to the workflow of templateId after the current step,
     * renumbers the steps after it, then reopens the flow if needed. flowStep must be non-null,
     * since addFlowStep receives flowStep!!.
     */
    private fun addFlowStepAfter(name: String?) {
        val flowId = templateId
        // Get flow to update
        val currentStep = flowStep
        val workflowFolder = WorkflowFolder(flowId, currentStep?.workflowId)
        val interactor = BinderWorkflowInteractor()
        interactor.createWorkflow(
            workflowFolder, null, null
        )

        // Add a new step
        val order: Float = if (null != flowStep && flowStep!!.isDeleted) {
            Log.d(TAG, "addFlowStepAfter: using cached order number -> $orderNumber")
            orderNumber
        } else if (workflowFolder.status == 20 && !workflowFolder.isProcessInParallel && !workflowFolder.steps
                .isEmpty()
        ) {
            Log.d(TAG, "addFlowStepAfter: add after the last step.")
            interactor.getSteps().maxOf { it.orderNumber }
        } else {
            Log.d(TAG, "addFlowStepAfter: add after the current step.")
            flowStep!!.orderNumber
        }

        val stepData = NewWorkflowStepData(
            50,
            signatureFile!!.name, order + 100, assignees,
            signatureFile!!.objectId, name, signatureFile
        )
        // Snapshot taken before the add, so the steps created by it can be found as a difference
        // afterwards.
        val stepsBeforeAdded =
            interactor.getSteps().sortedBy { it.orderNumber }
        Log.d(TAG, "addFlowStepAfter: stepsBeforeAdded=$stepsBeforeAdded")
        interactor.addFlowStep(flowStep!!, stepData, object : Callback<Void?> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "addFlowStepAfter: success")
                val stepsAfterAdded =
                    interactor.getSteps().sortedWith(
                        compareBy<WorkflowStep> { it.orderNumber }.thenByDescending { it.createdTime }
                    )
                Log.d(TAG, "addFlowStepAfter: stepsAfterAdded=$stepsAfterAdded")
                // List minus set keeps the order of stepsAfterAdded, so diff[0] is the first new
                // step in that order.
                val diff = stepsAfterAdded - stepsBeforeAdded.toSet()
                Log.d(TAG, "addFlowStepAfter: diff=$diff")
                if (!diff.isEmpty()) {
                    // Example: before [A 100, B 200] and after [A 100, N 200, B 200] give diff [N]
                    // and stepsChanged [B]. [B] is then passed to updateStepOrderNumbers2 with B's
                    // order, 200.
                    val stepsChanged = stepsAfterAdded.subList(
                        stepsAfterAdded.indexOf(diff[0]) + 1,
                        stepsAfterAdded.size
                    )
                    Log.d(TAG, "addFlowStepAfter: stepsChanged=$stepsChanged")
                    if (stepsChanged.isNotEmpty()) {
                        interactor.updateStepOrderNumbers2(
                            stepsChanged, stepsChanged[0].orderNumber,
                            {
                                Log.d(TAG, "updateStepOrderNumbers: success")
                                reopenFlowIfCompleted(workflowFolder, interactor)
                            },
                            { errorCode, s ->
                                reportAddStepFailure(errorCode, s)
                            })

                    } else {
                        // With no steps after the new one, or no new step found, the flow goes
                        // straight to the reopen check.
                        reopenFlowIfCompleted(workflowFolder, interactor)
                    }
                } else {
                    reopenFlowIfCompleted(workflowFolder, interactor)
                }
            }

            override fun onError(errorCode: Int, message: String?) {
                reportAddStepFailure(errorCode, message)
            }
        }
        )
    }

    /**
     * The status is read from the folder captured before the step was added. Status 20 is set back
     * to 10 before the commit is marked, and any other status marks it at once; a failed status
     * update reports FAILED.
     */
    private fun reopenFlowIfCompleted(
        workflowFolder: WorkflowFolder,
        interactor: BinderWorkflowInteractor
    ) {
        if (workflowFolder.status == 20) { // completed
            Log.d(
                TAG,
                "addFlowStepAfter: flow is completed, reopen it."
            )
            interactor.updateFlowStatus(
                10,
                {
                    Log.d(TAG, "updateFlowStatus: success")
                    markSignatureCommitted(this@SignatureViewModel)
                },
                { errorCode, s ->
                    Log.e(
                        TAG,
                        "updateFlowStatus: errorCode=$errorCode, message=$s"
                    )
                    reportUpdateStatusFailure(
                        errorCode,
                        s
                    )
                }
            )
        } else {
            markSignatureCommitted(this)
        }
    }

    /**
     * Posts ItemPayload(228) on the default EventBus, then sets COMMITTED; it is reached only
     * through reopenFlowIfCompleted.
     */
    private fun markSignatureCommitted(viewModel: SignatureViewModel) {
        EventBus.getDefault().post(ItemPayload(228))
        viewModel.stateLiveData.value = CommitStatus.COMMITTED
    }

    /**
     * Requests a view token for the file. A shared signature passes the token to addFlowStepAfter;
     * otherwise the step addressed by templateId and templateKey is updated with
     * SignatureFlowParams holding the file and token, and ItemPayload(230) is posted before
     * COMMITTED.
     */
    private fun createSignatureRequest() {
        BinderUtil2.generateViewToken(
            signatureFile?.objectId,
            object : Callback<String> {
                override fun onCompleted(objectId: String?) {
                    val flowParams = SignatureFlowParams(
                        signatureFile?.objectId, objectId,
                        signatureFile = signatureFile
                    )
                    val fileManager = SignatureFileManager()
                    if (isSharedSignature) {
                        addFlowStepAfter(objectId)
                    } else {
                        fileManager.updateFlowStep(
                            templateId, templateKey,
                            flowParams, object : Callback<Void?> {
                                override fun onCompleted(response: Void?) {
                                    EventBus.getDefault()
                                        .post(ItemPayload(230))
                                    stateLiveData.value =
                                        CommitStatus.COMMITTED
                                }

                                override fun onError(
                                    errorCode: Int,
                                    message: String?
                                ) {
                                    stateLiveData.value =
                                        CommitStatus.FAILED
                                    errorLiveData.value = ActionCommitError(
                                        errorCode,
                                        message
                                    )
                                }
                            }
                        )
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    stateLiveData.value = CommitStatus.FAILED
                    errorLiveData.value = ActionCommitError(errorCode, message)
                }
            }
        )
    }

    /**
     * Last step of an existing-binder edit: writes the original file's name, description and
     * signing order, plus the draft due date, onto the passed file. If hasChanges is true, its
     * signature status is reset before the event is posted.
     */
    private fun saveSignedFileToBinder(c: SignatureFile) {
        val b = SignatureFileManager()

        b.updateSignatureFileDetails(
            c,
            signatureFile!!.name, signatureFile!!.description, draft.dueDate,
            c.isTemplate, signatureFile!!.isSignedByOrder, true, object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    if (hasChanges == true) {
                        b.resetSignatureStatus(c, object : Callback<Void?> {
                            override fun onCompleted(response: Void?) {
                                // The event is ItemPayload(230) when the file has a workflow step
                                // and 229 otherwise, and it is posted before COMMITTED.
                                EventBus.getDefault().post(
                                    ItemPayload(if (c.workflowStep != null) 230 else 229)
                                )
                                stateLiveData.value = CommitStatus.COMMITTED
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                stateLiveData.value = CommitStatus.FAILED
                                errorLiveData.value = ActionCommitError(errorCode, message)
                            }
                        })
                    } else {
                        val payload = ItemPayload(if (c.workflowStep != null) 230 else 229)
                        EventBus.getDefault().post(payload)
                        stateLiveData.value = CommitStatus.COMMITTED
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    stateLiveData.value = CommitStatus.FAILED
                    errorLiveData.value = ActionCommitError(errorCode, message)
                }
            })
    }

    /**
     * Shared by the lambda error callbacks of the workflow calls in addFlowStepAfter.
     */
    private fun reportAddStepFailure(errorCode: Int, s: String?) {
        stateLiveData.value = CommitStatus.FAILED
        errorLiveData.value = ActionCommitError(errorCode, s)
    }

    private fun reportUpdateStatusFailure(errorCode: Int, s: String?) {
        stateLiveData.value = CommitStatus.FAILED
        errorLiveData.value = ActionCommitError(errorCode, s)
    }

    /**
     * New-file path: resolves a unique name, renames the file on the server only if the name
     * changed, then continues with commitSignatureFile or finalizeSignatureFile according to
     * useCommitFlow. file.objectId must be non-null.
     */
    private fun saveWithUniqueName(file: SignatureFile, name: String) {
        val objectId = file.objectId
        resolveUniqueFileName(
            objectId!!,
            name,
            object : Callback<String> {
                override fun onCompleted(uniqueName: String?) {
                    // Getting the same name back means no duplicate was found or the lookup
                    // failed, so no rename is needed.
                    if (name == uniqueName) {
                        if (useCommitFlow) {
                            commitSignatureFile()
                        } else {
                            finalizeSignatureFile()
                        }
                    } else {
                        val fileManager = SignatureFileManager()
                        fileManager.updateSignatureFileTitle(
                            file,
                            uniqueName,
                            object : Callback<Void?> {
                                override fun onCompleted(response: Void?) {
                                    if (useCommitFlow) {
                                        commitSignatureFile()
                                    } else {
                                        finalizeSignatureFile()
                                    }
                                }

                                override fun onError(errorCode: Int, message: String?) {
                                    stateLiveData.value =
                                        CommitStatus.FAILED
                                    errorLiveData.value = ActionCommitError(errorCode, message)
                                }
                            }
                        )
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    stateLiveData.value = CommitStatus.FAILED
                    errorLiveData.value = ActionCommitError(errorCode, message)
                }
            }
        )
    }

    private fun updateSignatureFileRecord(
        repository: BinderRepository,
        objId: String,
        type: String,
        time: Long
    ) {
        // Counts one more use of the library template the file was made from.
        repository.addPageAt(
            objId,
            type,
            time,
            object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    stateLiveData.value = CommitStatus.COMMITTED
                }

                // Both outcomes report COMMITTED, so a failed record update does not fail a commit
                // whose archive has already succeeded.
                override fun onError(errorCode: Int, message: String) {
                    stateLiveData.value = CommitStatus.COMMITTED
                }
            }
        )
    }

    /**
     * Grants binder access to the signees of signatureFile before commit() continues. The callback
     * completes once, after the last needed applyPermissions call, or errors on the first failure.
     */
    private fun sendSignatureNotifications(
        callback: Callback<Void?>
    ) {
        // New files use binderId. Existing or shared ones use templateId, or signedFileObjectId
        // when templateId is empty.
        val entity = if (isExistingBinder || isSharedSignature) {
            if (TextUtils.isEmpty(templateId)) {
                Binder2(signedFileObjectId)
            } else {
                Binder2(templateId)
            }
        } else {
            Binder2(binderId)
        }
        val signedByMembers =
            signatureFile?.signees?.map { it.actor }?.let { ArrayList(it) }

        // Split the signees into those missing from the binder and those who joined from a team
        val binderApi: BinderApi2 = BinderRepository(entity)
        val userIds = ArrayList<String>()
        val teamMembers = ArrayList<String>()
        if (signedByMembers != null) {
            // Example: signees A (not cached), B (cached, from a team) and C (cached, not from a
            // team) give userIds [A] and teamMembers [B]; C needs nothing.
            for (member in signedByMembers) {
                var findLocal = false
                for (user in binderApi.getCachedBinders()) {
                    if (member.userId == user.userId)
                        if (user.isFromTeam) {
                            teamMembers.add(member.userId)
                            findLocal = true
                        } else {
                            findLocal = true
                        }
                }
                if (!findLocal) {
                    userIds.add(member.userId)
                }
            }
        }
        // With no signees, or nobody needing access, the callback completes at once.
        if (userIds.isEmpty() && teamMembers.isEmpty()) {
            callback.onCompleted(null)
        } else if (userIds.isNotEmpty()) {
            // Absent users are granted permissions with three false flags first; team members then
            // get three true flags in a second call.
            binderApi.applyPermissions(
                userIds,
                false,
                false,
                false,
                object : Callback<Void?> {
                    override fun onCompleted(response: Void?) {
                        if (!teamMembers.isEmpty()) {
                            binderApi.applyPermissions(
                                teamMembers,
                                true,
                                true,
                                true,
                                object : Callback<Void?> {
                                    override fun onCompleted(response: Void?) {
                                        callback.onCompleted(null)
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        callback.onError(errorCode, message)
                                    }
                                }
                            )
                        } else {
                            callback.onCompleted(null)
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        callback.onError(errorCode, message)
                    }
                }
            )
        } else if (teamMembers.isNotEmpty()) {
            binderApi.applyPermissions(
                teamMembers,
                true,
                true,
                true,
                object : Callback<Void?> {
                    override fun onCompleted(response: Void?) {
                        callback.onCompleted(null)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        callback.onError(errorCode, message)
                    }
                }
            )
        }
    }

    /**
     * Archives the file into binderId without the permission step or record update of
     * finalizeSignatureFile. It returns without archiving when binderId or signatureFile is null.
     */
    private fun commitSignatureFile() {
        stateLiveData.value = CommitStatus.COMMITTING
        val binderId = binderId ?: return
        val binderRepository = BinderRepository()
        binderRepository.addEventListener(null)
        binderRepository.fetchBinderInfo(binderId, null)
        signatureFile?.let {
            binderRepository.archiveItem(it, object : Callback<Void?> {
                override fun onCompleted(response: Void?) {
                    stateLiveData.value = CommitStatus.COMMITTED
                }

                override fun onError(errorCode: Int, message: String?) {
                    stateLiveData.value = CommitStatus.FAILED
                    errorLiveData.value = ActionCommitError(errorCode, message)
                }
            })
        }
    }

}
