/*
 * Builds an action (a transaction with steps, assignees, a due date and attachments) and then
 * creates it in a target binder, edits an existing one, or inserts it as a workflow step. Files
 * are uploaded into a temporary binder and tracked by FileInfo uuid across pendingFiles,
 * uploadedFiles and failedFiles, with progress reported on LiveData. commit picks the edit,
 * workflow-step, local-board or create path, and results arrive on stateLiveData and
 * errorLiveData. Callback requests are chained, and invites, view tokens and step inserts are
 * awaited through suspendCoroutine in MainScope. The temp binder must be loaded before uploads or
 * commit work.
 */
package action

import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.board.helpers.LocalBoardUtils
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBase
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.model.entity.WorkflowFolder
import com.belrazo.binder.ui.util.FileUtil
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.binder.ui.vo.BinderFolderVO
import core.AppContext
import flowstep.ActionTypeViewModel
import app.util.BinderUtil2
import app.util.UserCapUtil
import com.belrazo.sdk.chat.controller.ChatContentFilter
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener
import com.belrazo.sdk.chat.model.ChatContent
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import app.signing.FileInfo
import app.signing.TransactionCreateData
import app.payload.ItemPayload

import app.callback.BinderApi2
import app.callback.BinderFileInteractor

import app.callback.BinderRepository
import app.callback.BinderTransactionApi
import app.callback.BinderWorkflowInteractor
import app.callback.Callback
import app.callback.ChatMessageApi


import app.callback.NewWorkflowStepData
import app.callback.TransactionApiImpl
import app.binder.files.FileRequestLoader
import app.callback.TransactionInteractor
import app.callback.TransactionInteractorImpl
import app.callback.ViewTokenInteractor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import app.media.MediaProcessTask
import app.binder.model.WorkflowStep
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.parceler.Parcels
import app.deeplink.DateTimeUtil
import app.board.helpers.FileNameUtil

import app.util.DateUtil
import app.util.EntityFileUtil

import app.util.WorkflowUtil
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import app.callback.BinderFileManager
import app.callback.UserBinderInteractor
import app.payload.ActionEvent
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import app.signing.SignatureFlowParams
import kotlin.coroutines.Continuation


/**
 * A generic [ViewModel] class for action.
 */
abstract class ActionViewModel :
    ViewModel(),
    OnChatContentFilteredListener,
    BinderFileInteractor.FolderListener {

    /**
     * Registers with EventBus at construction so onSubscribeEvent receives import payloads.
     * onCleared unregisters, and the two calls must stay paired, because otherwise the bus keeps a
     * reference to a cleared view model.
     */
    init {
        EventBus.getDefault().register(this)
    }

    /**
     * Action object
     */
    val draft: TransactionCreateData = TransactionCreateData()

    /**
     * Created in createFromActionTemplate when an existing transaction is edited, and loaded with
     * that transaction. onCleared releases it and drops the reference.
     */
    var helper: FileRequestLoader? = null

    /**
     * Id of the file the action is started from (set by NewActionActivity).
     */
    var actionFileId: String? = null

    /**
     * Text of the message the action is started from; it becomes the draft's description.
     */
    fun setFlowStepDescription(description: String?) {
        // A null description leaves draft.description unchanged, for example text already copied
        // from a template.
        if (description != null) {
            draft.description = description
        }
    }

    /**
     * Configured assignees list
     */
    val assignees: MutableList<UserBase> = ArrayList()

    /**
     * Temp binder object used to hold files uploaded and action draft content in case to create new transaction
     */
    val tempBinder: Binder2 = Binder2()

    /**
     * Order number of the step a new step goes after when the flow step is local.
     * BinderLoadListener seeds it from ActionTypeViewModel, and a successful addFlowStepAfter
     * moves it to the step just added, so consecutive local inserts chain one after another.
     */
    protected var orderNumber = 0f

    /**
     * Cached flow that resolveFlow returns for local steps. It is set from ActionTypeViewModel on
     * load and replaced by the built flow after a successful addFlowStepAfter.
     */
    protected var flowSpec: WorkflowFolder? = null
    /**
     * When set, commit inserts a workflow step instead of creating a transaction, and
     * isRecordingAllowed keeps due dates in their stored form.
     */
    var flowStep: WorkflowStep? = null
    /**
     * A non-null value means edit mode: commit goes to editTransaction and
     * createFromActionTemplate loads this object into the draft.
     */
    var editingTransaction: BinderTransaction? = null
    /**
     * Source for a new action. createFromActionTemplate copies it into tempBinder, and
     * findTransactionObject sets it to the transaction found through a flow step's view token.
     */
    var templateTransaction: BinderTransaction? = null
    /**
     * Copy of the template inside tempBinder. Its attachments fill the file lists, and
     * updateTempBaseObject applies edits to it rather than to the template.
     */
    var mockTransaction: BinderTransaction? = null
    /**
     * Binder the action ends up in. commit returns early while it has no object id, and a local
     * binder is synced and replaced first.
     */
    var targetBinder: Binder2? = null
    var sourceBinderId: String? = null
    /**
     * Read by BinderLoadListener to seed one attachment, then set back to null; onCleared clears
     * it again.
     */
    var targetBinderId: String? = null
    /**
     * Cleared once a flow step has been given tempBinder's id and a view token, so onCleared then
     * skips its request on the temp binder.
     */
    protected var deleteTempBinderAtLast = true

    /**
     * Loads the template's binder in createFromActionTemplate; its current binder is the source
     * the template is copied from.
     */
    private var tempBinderHelper: BinderApi2? = null
    /**
     * Loads the current user's binder that becomes tempBinder, and is kept until onCleared
     * releases it.
     */
    private var conversationBinderHelper: BinderApi2? = null
    var tempBinderToken: String? = null
    /**
     * Upload interactor bound to tempBinder. It stays null until the temp binder is loaded, and
     * the upload paths return quietly while it is null.
     */
    private var fileUploader: ChatMessageApi? = null
    /**
     * File manager for tempBinder. findNextFileName and removeAttachment depend on it, and it
     * delivers file and folder events to this view model as its listener.
     */
    private var fileManager: BinderFileInteractor? = null
    var loaded = true
    /**
     * Number of uploads still outstanding from uploadMultiFiles. The success and failure handlers
     * decrement it and dismiss the large-file alert once it reaches zero or below.
     */
    private var pendingUploadCount: Int = 0

    /**
     * LiveData used to listen commit state changed event
     */
    val stateLiveData = MutableLiveData<CommitStatus>()

    /**
     * Per-file upload errors, kept apart from errorLiveData, which carries commit failures.
     */
    val fileErrorLiveData = MutableLiveData<CodedError>()

    /**
     * LiveData used to listen error event
     */
    val errorLiveData = MutableLiveData<ActionCommitError>()

    /**
     * Posted with the FileInfo when an entry finishes, whether the upload succeeded or failed, and
     * again by onFilesCreated.
     */
    val fileUploadedLiveData = MutableLiveData<FileInfo>()
    /**
     * Posted as soon as an entry enters pendingFiles, before its upload starts.
     */
    val fileAddedLiveData = MutableLiveData<FileInfo>()
    /**
     * Posted when an entry is dropped locally or after its file was deleted from the binder.
     */
    val fileRemovedLiveData = MutableLiveData<FileInfo>()
    /**
     * Carries how many selected items were not taken once isFileLimitReached turned true.
     */
    val tooManyFilesLiveData = MutableLiveData<FileLimitState>()

    /**
     * LiveData used to indicate load request transaction state
     */
    val loadStateLiveData = MutableLiveData<RequestState>()

    val expiryDateLiveData = MutableLiveData<Long>()

    /**
     * Transient alerts: dismissing the large-file alert, or reporting rejected content size or
     * type.
     */
    val alertLiveData = MutableLiveData<FileAlertType>()

    /**
     * Every entry shown to the user, in display order. recordFileFailure re-sorts the list with
     * fileComparator.
     */
    val pendingFiles: MutableList<FileInfo> = mutableListOf()

    /**
     * Maps a FileInfo uuid to the file stored in the binder. LinkedHashMap keeps insertion order,
     * so createAttachments walks the values in upload order.
     */
    val uploadedFiles: MutableMap<String, BinderFile> = LinkedHashMap()
    /**
     * Maps a FileInfo uuid to its upload error. An entry here makes hasPendingFiles and
     * hasUnuploadedFiles skip that file.
     */
    val failedFiles: MutableMap<String, CodedError> = LinkedHashMap()

    // Failed files come first, then ordered by timestamp.
    private val fileComparator =
            Comparator<FileInfo> { e1, e2 ->
                val hasError1 = failedFiles[e1.getUuid()] != null
                val hasError2 = failedFiles[e2.getUuid()] != null
                when {
                    // Example: failed A at time 5, failed C at time 3 and fine B at time 1 sort as
                    // C, A, B, so the fine entry goes last despite having the earliest timestamp.
                    hasError1 and hasError2 -> e1.getTimestamp().compareTo(e2.getTimestamp())
                    hasError1 -> -1
                    hasError2 -> 1
                    else -> e1.getTimestamp().compareTo(e2.getTimestamp())
                }
            }

    /**
     * Abstract setup hook that each concrete view model supplies.
     */
    abstract fun onInitialize()

    /**
     * Subclasses may widen this; here only an edited transaction counts.
     */
    open fun hasTransaction(): Boolean {
        return editingTransaction != null
    }

    /**
     * Switch consulted only by isFileLimitReached; returning false disables the 50-entry cap
     * entirely.
     */
    open fun allowsMoreFiles(): Boolean {
        return true
    }

    open fun isFileLimitReached(): Boolean {
        // Counts every entry in pendingFiles, failed ones included. Example: 50 entries of which
        // 10 failed still block further files.
        return (pendingFiles.size >= 50) && allowsMoreFiles()
    }

    companion object {
        private const val TAG = "ActionViewModel"
    }

    /**
     * Hook that runs after a file lands in uploadedFiles through an upload, a URL import or an
     * attachment copy.
     */
    open fun onFileAttached(file: BinderFile) { /*Noop*/
    }

    /**
     * Create action object
     */
    open fun commit() {
        Log.d(TAG, "commit: ")
        // Both checks return without touching stateLiveData, so an observer sees neither
        // COMMITTING nor FAILED when a binder is not ready.
        if (TextUtils.isEmpty(tempBinder.getObjectId())) {
            Log.w(TAG, "commit: temp binder not ready")
            return
        }

        if (TextUtils.isEmpty(targetBinder?.getObjectId())) {
            Log.w(TAG, "commit: target binder not ready")
            return
        }

        // COMMITTING is posted before branching; each branch reports its outcome later on the same
        // LiveData.
        stateLiveData.value = CommitStatus.COMMITTING

        val mockBinder = targetBinder
        // Edit mode takes priority over a flow step, so an edited transaction that is also a flow
        // step goes through editTransaction.
        if (editingTransaction != null) {
            editTransaction()
        } else if (flowStep != null) {
            handleAddStepRequest()
        } else if (mockBinder != null && mockBinder.isLocal()) {
            Log.d(TAG, "commit: in mock binder")
            // A local target binder is synced first. The returned id replaces targetBinder, and
            // commit then runs again from the top with the new binder.
            LocalBoardUtils.syncLocalBoard(mockBinder.getObjectId(),
                object : Callback<String> {
                    override fun onCompleted(createdBinderId: String?) {
                        targetBinder = Binder2(createdBinderId)
                        commit()
                    }

                    override fun onError(errorCode: Int,
                                         message: String?) {
                        notifyCommitFailed(errorCode, message)
                    }
                })
        } else {
            // Create path: the draft becomes a transaction in tempBinder, assignees are invited to
            // the target binder, then uploaded files are attached and the transaction is copied
            // with its steps into targetBinder.
            val requestApi = TransactionInteractorImpl()
            requestApi.setBinder(tempBinder)
            requestApi.createTransaction(draft,
                object : Callback<BinderTransaction> {
                    override fun onCompleted(transaction: BinderTransaction?) {
                        Log.d(TAG, "createTransaction: success")
                        // The copy starts only when sendInviteRequest calls back, which it does
                        // only after inviteAssignees reports true.
                        sendInviteRequest { copyTransaction(requestApi, transaction) }
                    }

                    override fun onError(errorCode: Int,
                                         message: String?) {
                        Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                        stateLiveData.value = CommitStatus.FAILED
                        errorLiveData.value = ActionCommitError(errorCode,
                                message)
                    }
                })
        }
    }

    /**
     * Shared failure report. The state is set before the error, and LiveData dispatches setValue
     * synchronously, so stateLiveData observers see FAILED before errorLiveData carries the
     * details.
     */
    private fun notifyCommitFailed(errorCode: Int, message: String?) {
        stateLiveData.value = CommitStatus.FAILED
        errorLiveData.value = ActionCommitError(errorCode, message)
    }

    /**
     * Besides COMMITTED, it posts ItemPayload(228) on the EventBus for subscribers elsewhere in
     * the app.
     */
    protected fun notifyCommitted() {
        stateLiveData.value = CommitStatus.COMMITTED
        EventBus.getDefault().post(ItemPayload(228))
    }

    /**
     * Suspends until the permission request answers. Assignees already in targetBinder
     * (getUsers(true)) or named in excludedUsers are dropped. Example: assignees u1, u2 and u3,
     * member u1 and excluded u3 leave invitee u2. With nobody left to invite it resumes true at
     * once, and a failed request resumes false instead of throwing.
     */
    private suspend fun inviteAssignees(excludedUsers: List<String>?): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteAssignees: excludedUsers=$excludedUsers")
        val binder = this.targetBinder
        if (binder != null) {
            val binderMemberIds = binder.getUsers(true).map { it.getUserId() }
            val availableAssignees = assignees.filter { assignee ->
                val assigneeId = assignee.getUserId()
                !binderMemberIds.contains(assigneeId)
                        && excludedUsers?.contains(assigneeId) == false
            }
            val inviteeUserIds = availableAssignees.map { it.getUserId() }

            Log.d(TAG, "inviteAssignees: inviteeUserIds=$inviteeUserIds")
            if (inviteeUserIds.isNotEmpty()) {
                BinderRepository(binder).applyPermissions(inviteeUserIds, true, true, true,
                        object : Callback<Void> {
                            override fun onCompleted(response: Void?) {
                                continuation.resume(true)
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                continuation.resume(false)
                            }
                        })
            } else {
                Log.d(TAG, "inviteAssignees: already binder member")
                continuation.resume(true)
            }
        }
    }

    /**
     * Same permission call as inviteAssignees, but for the given ids as they are, with no
     * filtering; success or failure comes back only as a Boolean.
     */
    private suspend fun inviteTeamMembersAsIndividual(inviteeUserIds: List<String>): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "inviteTeamMembersAsIndividual: ")
        val binder = this.targetBinder
        if (binder != null) {
            BinderRepository(binder).applyPermissions(inviteeUserIds, true, true, true,
                    object : Callback<Void> {
                        override fun onCompleted(response: Void?) {
                            continuation.resume(true)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            continuation.resume(false)
                        }
                    })
        }
    }

    /**
     * True when at least one step reports isFinishedStep.
     */
    private fun hasFinishedSteps(transaction: BinderTransaction): Boolean {
        Log.d(TAG, "hasFinishedSteps: ")
        return transaction.getSteps().firstOrNull { it.isFinishedStep() } != null
    }

    /**
     * Collects only the BinderFile entries from every reference of the transaction, then lists
     * each one through addAttachmentFrom so it already counts as uploaded.
     */
    private fun loadAttachmentsFromObj(transaction: BinderTransaction) {
        Log.d(TAG, "loadAttachmentsFromObj: ")
        val attachmentRefs = transaction.getReferences()
        val retrieveFileList = mutableListOf<BinderFile>()
        for (attachmentRef in attachmentRefs) {
            attachmentRef.getFiles().forEach {
                if (it is BinderFile) {
                    retrieveFileList.add(it)
                }
            }
        }
        retrieveFileList.forEach {
            addAttachmentFrom(it)
        }
    }

    /**
     * Fills the editor from an existing transaction. Template fields come first, then assignees
     * rebuilt in step order, then the raw due date, which overrides any value
     * retrieveDataFromTemplate converted. onLoaded runs before SUCCESS is posted, so attachments
     * are already listed when observers react.
     */
    private fun loadTemplate(transaction: BinderTransaction,
                             onLoaded: (transaction: BinderTransaction) -> Unit) {
        retrieveDataFromTemplate(transaction)

        assignees.clear()
        transaction.getSteps().forEach {
            assignees.add(it.getAssignee())
        }
        draft.dueDate = transaction.getDueDate()
        onLoaded(transaction)
        loadStateLiveData.value = RequestState.SUCCESS
    }

    private fun removeAttachmentFromExistingObject(fileInfo: FileInfo?,
                                                   transaction: BinderTransaction): Boolean {
        // Matches by equality between the reference files and the BinderFile stored under this
        // uuid; a null fileInfo looks up a null key.
        val filteredFile =
                transaction.getReferences().flatMap { it.getFiles().filterIsInstance<BinderFile>() }
                        .firstOrNull { it == uploadedFiles[fileInfo?.getUuid()] }
        // Only the local record is dropped and nothing changes in the binder here. The reference
        // is dealt with later, when updateBaseObject or updateTempBaseObject finds the file
        // missing from uploadedFiles. Returning false lets removeAttachment fall through to a real
        // delete.
        if (filteredFile != null) {
            Log.d(TAG,
                    "removeAttachmentFromExistingObject: remove ${fileInfo?.getUuid()} from local")
            uploadedFiles.remove(fileInfo?.getUuid())
            fileRemovedLiveData.value = fileInfo
            return true
        }
        return false
    }

    /**
     * Copies the title and the description. A due date of zero means none and leaves draft.dueDate
     * alone. When isRecordingAllowed is true the stored value is kept as is; otherwise it goes
     * through computeExpiryDate.
     */
    open fun retrieveDataFromTemplate(template: BinderTransaction) {
        Log.d(TAG, "retrieveDataFromTemplate: ")
        draft.title = template.title
        draft.description = template.getDescription()
        if (template.getDueDate() != 0L) {
            draft.dueDate = if (isRecordingAllowed()) {
                template.getDueDate()
            } else {
                computeExpiryDate(template.getDueDate())
            }
        }

    }

    /**
     * Treats the argument as a length of time: it adds the argument to the current time and hands
     * the sum to DateTimeUtil.getDayStartMillis.
     */
    protected fun computeExpiryDate(expiryDate: Long): Long {
        return DateTimeUtil.getDayStartMillis(System.currentTimeMillis() + expiryDate)
    }

    /**
     * Mock edits and flow-step inserts keep due dates in their stored form instead of converting
     * them.
     */
    open fun isRecordingAllowed(): Boolean {
        return editingTransaction?.isMock() == true || flowStep != null
    }

    /**
     * Three cases. With no edit and no template it returns without doing anything. A template is
     * loaded through its binder and copied into tempBinder. An edited transaction fills the draft,
     * read through its flow step's binder when it is a mock. The copies target tempBinder, which
     * is why createTempConversation calls this only after tempBinder has an id.
     */
    open fun createFromActionTemplate() {
        Log.d(TAG, "createFromActionTemplate: ")
        val editing = editingTransaction
        if (editing == null) {
            val template = templateTransaction
            if (template != null) {
                loadStateLiveData.value = RequestState.INIT
                tempBinderHelper = BinderRepository()
                // The listener is added before fetchBinderInfo starts the load, so
                // onBinderLoadSuccess runs once the binder info arrives.
                tempBinderHelper!!.addEventListener(
                        object : BinderApi2.NoOpBinderEventListener() {
                            override fun onBinderLoadSuccess(isCompleted: Boolean) {
                                Log.d(TAG, "onBinderLoadSuccess: ")
                                retrieveDataFromTemplate(template)
                                val requestApi = TransactionInteractorImpl()
                                requestApi.setBinder(tempBinderHelper?.getCurrentBinder())
                                // The copy becomes mockTransaction. Its attachments are listed as
                                // already uploaded, and later edits apply to it, not to the
                                // template.
                                requestApi.copyTransaction(template,
                                        tempBinder,
                                        true,
                                        object : Callback<BinderTransaction> {
                                            override fun onCompleted(copied: BinderTransaction?) {
                                                mockTransaction = copied
                                                copied?.let { loadAttachmentsFromObj(it) }
                                                loadStateLiveData.value = RequestState.SUCCESS
                                            }

                                            override fun onError(errorCode: Int,
                                                                 message: String?) {
                                                loadStateLiveData.value = RequestState.FAILURE
                                            }
                                        })

                            }

                            override fun onError2(errorCode: Int,
                                                  message: String?) {
                                loadStateLiveData.value = RequestState.FAILURE
                            }

                            override fun onRequestError(errorCode: Int, message: String?) {
                            }
                        })
                tempBinderHelper!!.fetchBinderInfo(template.getObjectId(),
                        null)
            }
            return
        }
        // Edit case: FileRequestLoader is loaded with the edited object before the draft is
        // filled.
        loadStateLiveData.value = RequestState.INIT
        helper = FileRequestLoader()
        helper!!.load(editing)
        // A mock object is read through its flow step's view token and copied into tempBinder. A
        // real one fills the draft directly and lists its own attachments.
        if (editing.isMock()) {
            Log.d(TAG, "createFromActionTemplate: editing mock transaction object...")
            copyMockedTransactionToTempBinder(editing)
        } else {
            Log.d(TAG, "createFromActionTemplate: editing transaction object...")
            loadTemplate(editing) {
                loadAttachmentsFromObj(it)
            }
        }
    }

    fun uploadImageList(imgList: List<MediaProcessTask.MediaItem>) {
        Log.d(TAG, "uploadImageList: ")
        // A single image skips the file limit check that createImageFiles does for lists.
        if (imgList.size == 1) {
            createImageFile(imgList[0])
        } else {
            createImageFiles(imgList)
        }
    }

    /**
     * Called once the temp binder is loaded and its file manager is ready.
     */
    open fun onTempBinderLoaded() {
    }

    /**
     * Uses the current user's binder as tempBinder: it is fetched, then loaded, then the uploader
     * and the file manager are bound to it. onTempBinderLoaded and createFromActionTemplate run
     * only after both exist, so subclass setup and template copying can rely on an object id and a
     * file manager.
     */
    open fun createTempConversation() {
        Log.d(TAG, "createTempConversation: ")
        val api = InteractorFactory.getInstance().makeUserBindersInteractor()
        api.fetchCurrentUserBinder(object : Callback<UserBinder> {
            override fun onCompleted(binder: UserBinder?) {
                Log.d(TAG, "createTempConversation: success")
                conversationBinderHelper = BinderRepository()
                conversationBinderHelper!!.addEventListener(object : BinderApi2.NoOpBinderEventListener() {
                    override fun onBinderLoadSuccess(isCompleted: Boolean) {
                        // tempBinder gets its id only here, so commit and the upload methods do
                        // nothing before this point.
                        tempBinder.setObjectId(binder!!.id)
                        fileUploader = InteractorFactory.getInstance().makeFileImportInteractor().apply {
                            markMessageRead(tempBinder)
                            // Content passes through onChatContentFiltered before it is sent.
                            setChatContentFilteredListener(this@ActionViewModel)
                        }
                        fileManager = BinderFileManager().apply {
                            // Passing this view model as listener routes the binder's file and
                            // folder events to the FolderListener overrides below.
                            signDocument(tempBinder, this@ActionViewModel, null)
                        }
                        onTempBinderLoaded()
                        // with the temp binder ready, a template or an edited action fills the draft
                        createFromActionTemplate()
                    }

                    override fun onError2(errorCode: Int,
                                          message: String?) {
                        loadStateLiveData.value = RequestState.FAILURE
                    }

                    override fun onRequestError(errorCode: Int, message: String?) {
                    }
                })
                conversationBinderHelper!!.fetchBinderInfo(binder!!.id,
                        null)
            }

            override fun onError(errorCode: Int,
                                 message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                loadStateLiveData.value = RequestState.FAILURE
            }
        })

    }

    /**
     * Sets pendingUploadCount to the full list size before any upload starts, so the large-file
     * alert is dismissed only after the last result. The return inside the inline forEachIndexed
     * leaves the whole method. Example: with 48 entries listed and 5 files, two files are added,
     * the third finds 50 entries, and 5 - 2 = 3 is reported.
     */
    fun uploadMultiFiles(infoList: List<FileInfo>) {
        Log.d(TAG, "uploadMultiFiles: infoList=$infoList")
        pendingUploadCount = infoList.size
        Log.d(TAG, "uploadMultiFiles: uploadFilesCount=$pendingUploadCount")
        infoList.forEachIndexed { index, fileInfo ->
            if (isFileLimitReached()) {
                tooManyFilesLiveData.value = FileLimitState(infoList.size - index)
                return
            }
            uploadFile(fileInfo,
                    null)
        }
    }

    fun createUrlFile(url: String) {
        Log.d(TAG, "createUrlFile: url=$url")
        // Does nothing until the temp binder has an uploader.
        val fileUploader = fileUploader ?: return

        val fileInfo = FileInfo.fromUrl(url)
        // Listed before the fetch so the entry shows at once. A fetch error only posts
        // fileErrorLiveData and writes no failedFiles record.
        pendingFiles.add(fileInfo)
        fileAddedLiveData.value = fileInfo
        fileUploader.fetchMessageRange(null,
                url,
                null,
                false,
                object : Callback<BinderFile> {
                    override fun onCompleted(binderFile: BinderFile?) {
                        // The uuid key ties the fetched file back to the FileInfo shown to the
                        // user.
                        uploadedFiles[fileInfo.getUuid()] = binderFile!!
                        fileUploadedLiveData.value = fileInfo
                        onFileAttached(binderFile)
                    }

                    override fun onError(errorCode: Int,
                                         message: String) {
                        Log.e(TAG,
                                "createUrlFile errorCode = $errorCode, message = $message")
                        fileErrorLiveData.value = MessageError(errorCode,
                                message)
                    }
                })
    }

    /**
     * Extension that reads view-model state. A step that reports isLocal resolves to the cached
     * flowSpec; any other step builds a WorkflowFolder from the target binder id (empty when there
     * is no target) and the step's flow id.
     */
    fun WorkflowStep.resolveFlow(): WorkflowFolder? {
        return if (isLocal()) {
            flowSpec
        } else {
            WorkflowFolder(targetBinder?.getObjectId() ?: "",
                    getFlowId())
        }
    }

    /**
     * Counts entries whose upload has not failed, already uploaded ones included;
     * hasUnuploadedFiles also leaves those out.
     */
    fun hasPendingFiles(): Boolean {
        val pendingFiles =
                pendingFiles.filter { failedFiles[it.getUuid()] == null }
        return pendingFiles.isNotEmpty()
    }

    /**
     * Only a resolved flow of type 20 yields a step: the one with the highest orderNumber. Other
     * types, an empty step list or no flow step give null.
     */
    fun lastFlowStep(): WorkflowStep? {
        Log.d(TAG, "lastFlowStep: ")
        val step = flowStep ?: return null
        if (step.resolveFlow()?.type == 20) {
            return step.resolveFlow()?.steps?.maxByOrNull { it.orderNumber }
        }
        return null
    }

    /**
     * Ids of assignees that appear among the target binder's members and are teams. Null when
     * there is no target binder or member list.
     */
    protected fun getTeamMemberUserIds(): List<String>? {
        val userLocalIds = assignees.map {
            it.getUserId()
        }
        return targetBinder?.getMembers()?.filter { user ->
            user.getUserId() in userLocalIds
        }?.filter { user ->
            user.isTeam()
        }?.map { user ->
            user.getUserId()
        }
    }

    /**
     * Runs in MainScope, so the caller returns before any invite finishes. Team members among the
     * assignees are invited individually first and then passed to inviteAssignees as exclusions.
     * The callback runs only when inviteAssignees reports true; the team invite result is not
     * checked.
     */
    protected fun sendInviteRequest(callback: (() -> Unit)? = null) {
        Log.d(TAG, "sendInviteRequest: ")
        val assigneesFromTeam = getTeamMemberUserIds()
        Log.d(TAG, "sendInviteRequest: assigneesFromTeam=$assigneesFromTeam")
        MainScope().launch {
            if (!assigneesFromTeam.isNullOrEmpty()) {
                inviteTeamMembersAsIndividual(assigneesFromTeam)
            }
            if (inviteAssignees(assigneesFromTeam)) {
                callback?.invoke()
            }
        }
    }

    /**
     * True while a workflow step (or the mock object of one) is being added or edited: its due
     * date is then a time interval, not a date.
     */
    open fun isMockOrFlowStep(): Boolean {
        return flowStep != null || editingTransaction?.getFlowStep() != null
    }

    /**
     * True when some entry is neither failed nor uploaded, meaning it is still in flight or
     * waiting for a name.
     */
    fun hasUnuploadedFiles(): Boolean {
        return pendingFiles.any { failedFiles[it.getUuid()] == null && uploadedFiles[it.getUuid()] == null }
    }

    /**
     * Loads the resolved flow into a BinderWorkflowInteractor and, among steps ordered after the
     * reference point, takes the first with status 10 in the order getSteps returns them. The
     * reference is the cached orderNumber for a local step and the step's own number otherwise.
     * Example: reference 3 and steps 2, 4 and 5 with statuses 10, 20 and 10 give step 5.
     */
    fun nextStartedFlowStep(): WorkflowStep? {
        Log.d(TAG, "nextStartedFlowStep: ")
        val step = flowStep ?: return null
        Log.d(TAG, "nextStartedFlowStep: flow=${step.resolveFlow()}")
        val flowsHelper = BinderWorkflowInteractor()
        flowsHelper.createWorkflow(step.resolveFlow(),
                null,
                null)
        return flowsHelper.getSteps().filter {
            it.orderNumber > if (step.isLocal()) orderNumber else step.orderNumber
        }.firstOrNull {
            it.status == 10
        }
    }

    /**
     * Suspends until the insert answers. It snapshots the flow's steps, adds a step built from
     * newStep after the current one, then takes the step missing from the snapshot as the new one
     * and caches its order number and the flow, so a following local insert goes after it. On
     * error it posts FAILED itself and resumes false.
     */
    protected suspend fun addFlowStepAfter(newStep: EntityBase,
                                           tempBinderViewToken: String?): Boolean = suspendCoroutine { continuation ->
        Log.d(TAG, "addFlowStepAfter: newStep=$newStep")
        val step = flowStep
        if (step != null) {
            val flow = WorkflowFolder(targetBinder?.getObjectId() ?: "", step.getFlowId())
            Log.d(TAG, "addFlowStepAfter: flow=$flow")
            val flowsHelper = BinderWorkflowInteractor()
            flowsHelper.createWorkflow(flow,
                    null,
                    null)
            // The title comes from the new object: a transaction's title for draft types 10, 20
            // and 30, a task's name for 200, and empty for other types or a failed cast.
            val title: String = when (draft.type) {
                10, 20, 30 -> {
                    (newStep as? BinderTransaction)?.title ?: ""
                }
                200 -> {
                    (newStep as? TaskEntity)?.name ?: ""
                }
                else -> {
                    ""
                }
            }
            // Maps the draft type to the step type passed to NewWorkflowStepData; unknown types
            // give 0.
            val stepType = when (draft.type) {
                10 -> 40
                20 -> 41
                30 -> 30
                200 -> 60
                else -> 0
            }
            // A local step uses the cached orderNumber, which a previous successful insert moved
            // to the step it added; a step that is not local uses its own number.
            val order = if (step.isLocal()) {
                Log.d(TAG, "addFlowStepAfter: using cached order number -> $orderNumber")
                orderNumber
            } else {
                Log.d(TAG, "addFlowStepAfter: add after the current step.")
                step.orderNumber
            }

            // The third argument is 100 plus the reference order, for example 103 for a reference
            // of 3. The step data also carries the assignees, tempBinder's id and its view token.
            val newStepData = NewWorkflowStepData(stepType,
                    title,
                    100 + order,
                    assignees,
                    tempBinder.getObjectId(),
                    tempBinderViewToken,
                    newStep)
            // Snapshot taken before the insert and sorted by order; the success callback compares
            // the new step list against it.
            val oldSteps =
                    flowsHelper.getSteps().sortedWith(compareBy<WorkflowStep> { it.orderNumber })
            Log.d(TAG, "addFlowStepAfter: stepsBeforeAdded=$oldSteps")
            flowsHelper.addFlowStep(step,
                    newStepData,
                    object : Callback<Void?> {
                        override fun onCompleted(response: Void?) {
                            // The first step absent from the snapshot is taken as the added one;
                            // if none is found, orderNumber stays unchanged.
                            val addedStep = flowsHelper.getSteps().firstOrNull { it !in oldSteps }
                            if (addedStep != null) {
                                orderNumber = addedStep.orderNumber
                            }
                            flowSpec = flow
                            continuation.resume(true)
                        }

                        override fun onError(errorCode: Int, message: String?) {
                            notifyCommitFailed(errorCode, message)
                            continuation.resume(false)
                        }
                    })
        }
    }

    /**
     * Lists the image first. An image over the user's size cap is refused locally with code 160,
     * recording the failure without any upload. Otherwise a free name is found and the private
     * overload uploads the image; an empty name ends the attempt without a message.
     */
    fun createImageFile(img: MediaProcessTask.MediaItem) {
        Log.d(TAG, "createImageFile(), path=${img.path}")
        val fileInfo = FileInfo.fromPath(img.path)
        pendingFiles.add(fileInfo)
        fileAddedLiveData.value = fileInfo
        if (UserCapUtil.exceedsMaxFileSize(fileInfo.getSize())) {
            Log.w(TAG, "createImageFile: exceed file size limit!")
            val error = ImageFileError(160, "")
            recordFileFailure(fileInfo, error)
            return
        }

        val fileName = FileNameUtil.getFileName(img.path, null)
        findNextFileName(fileName,
                object : Callback<String> {
                    override fun onCompleted(data: String?) {
                        if (TextUtils.isEmpty(data)) {
                            return
                        }
                        createImageFile(img, data, fileInfo)
                    }

                    override fun onError(errorCode: Int,
                                         message: String) {
                        Log.e(TAG,
                                "findNextFileName: errorCode=$errorCode, message=$message")
                    }
                })
    }

    /**
     * Asks the file manager for the existing files and inserts " (n)" before the last dot until
     * the name is free. Example: with "scan.pdf" and "scan (1).pdf" present it returns "scan
     * (2).pdf". A dot at index 0 counts as no extension, so ".notes" becomes ".notes (1)". Without
     * a file manager it completes with null, which callers treat as empty and stop.
     */
    private fun findNextFileName(
            fileName: String,
            callback: Callback<String>
    ) {
        val fileManager = fileManager
        if (fileManager == null) {
            callback.onCompleted(null)
            return
        }

        fileManager.fetchFiles(null, object : Callback<List<BinderFile>> {
            override fun onCompleted(files: List<BinderFile>?) {
                // A null list from the manager counts as no existing names, so the original name
                // comes back unchanged.
                val existingNames = files?.map { it.name } ?: emptyList()
                var nextFileName = fileName
                var index = 1
                while (existingNames.contains(nextFileName)) {
                    val dotIndex = fileName.lastIndexOf('.')
                    nextFileName = if (dotIndex > 0) {
                        "${fileName.substring(0, dotIndex)} ($index)${fileName.substring(dotIndex)}"
                    } else {
                        "$fileName ($index)"
                    }
                    index++
                }
                callback.onCompleted(nextFileName)
            }

            override fun onError(errorCode: Int, message: String?) {
                callback.onError(errorCode, message)
            }
        })
    }

    /**
     * When editing, a file that belongs to the existing object, or to its mock copy, is only
     * dropped locally and the method returns. Otherwise an uploaded file is deleted from
     * tempBinder and forgotten on success, and a file never uploaded is just reported removed.
     * Either way its failedFiles entry is dropped right away. pendingFiles is not changed here.
     */
    open fun removeAttachment(fileInfo: FileInfo?) {
        Log.d(TAG, "removeAttachment: fileInfo=$fileInfo")

        val obj = editingTransaction
        if (obj != null) {
            var removed = false
            val existingOne =
                    if (obj.isMock())
                        removeAttachmentFromExistingObject(fileInfo,
                                mockTransaction!!)
                    else
                        removeAttachmentFromExistingObject(fileInfo, editingTransaction!!)
            if (existingOne) {
                Log.d(TAG, "removeAttachment: attachment is removed!")
                removed = true
            }

            if (removed) {
                return
            }
        }

        val fileManager = fileManager
        if (fileManager != null && fileInfo != null) {
            val binderFile = uploadedFiles[fileInfo.getUuid()]
            if (binderFile != null) {
                fileManager.deleteFiles2(
                        mutableListOf(binderFile),
                        object : Callback<Void> {
                            override fun onCompleted(data: Void?) {
                                Log.d(TAG,
                                        "deleteFiles: success")
                                uploadedFiles.remove(fileInfo.getUuid())
                                fileRemovedLiveData.value = fileInfo
                            }

                            override fun onError(errorCode: Int,
                                                 message: String?) {
                                Log.e(TAG,
                                        "deleteFiles: errorCode=$errorCode, message=$message")
                            }
                        })
            } else {
                fileRemovedLiveData.value = fileInfo
            }
            failedFiles.remove(fileInfo.getUuid())
        }
    }

    /**
     * Open while a flow resolves for the current step and WorkflowUtil does not report its step
     * limit as reached.
     */
    fun isFlowOpen(): Boolean {
        val step = flowStep ?: return false
        val flow = step.resolveFlow()
        return flow != null && !WorkflowUtil.isStepLimitReached(flow)
    }

    /**
     * Requires a resolvable flow for the step, then defers to WorkflowUtil.canAddStepAfter.
     */
    fun canEditWorkflow(): Boolean {
        val step = flowStep ?: return false
        val flow = step.resolveFlow() ?: return false
        return WorkflowUtil.canAddStepAfter(step)
    }

    /**
     * Sends nothing and reports COMMITTED when hasContentChanged finds no difference. A mock
     * object either updates its base object, once that is a real transaction, or updates the copy
     * in tempBinder and points the flow step at it. A real object is updated directly and reopened
     * when its assignees changed.
     */
    open fun editTransaction() {
        Log.d(TAG, "editTransaction: ")
        val editing = editingTransaction!!
        if (!hasContentChanged(editing)) {
            Log.w(TAG, "editAction: no content changed!")
            stateLiveData.value = CommitStatus.COMMITTED
            return
        }

        val requestApi = TransactionApiImpl()
        // requestApi is bound to the edited object; later branches use it for updateFlowStep, for
        // the field update or for the reopen commit.
        requestApi.dispatchTransaction(editing, null)

        if (editing.isMock()) {
            Log.d(TAG, "editTransaction: editing not-started flow step...")
            val base = editing.getFlowStep()?.baseObject
            // The flow step's base object is already a real transaction, so the edit goes to it,
            // and the due date is first converted from its stored form through computeExpiryDate.
            if (base != null && !base.isMock() && base is BinderTransaction) {
                Log.d(TAG, "editTransaction: base object became in-progress.")
                draft.dueDate = computeExpiryDate(draft.dueDate)
                val baseRequestApi = TransactionApiImpl()
                baseRequestApi.dispatchTransaction(base, null)
                if (hasFinishedSteps(base)) {
                    Log.d(TAG, "editTransaction: editing finished step...")
                    // With finished steps, the request object is only cleaned up after the update.
                    updateBaseObject(base, baseRequestApi) { baseRequestApi.cleanup() }
                } else {
                    Log.d(TAG, "editTransaction: no finished step.")
                    updateBaseObject(base, baseRequestApi)
                }
                return
            }
            Log.d(TAG, "editTransaction: actionTemplateCopy=$mockTransaction")
            val template = mockTransaction
            if (template != null) {
                val tRequestApi = TransactionApiImpl()
                tRequestApi.dispatchTransaction(template, null)
                // The mock copy in tempBinder receives the edits with status 0, and the callback
                // reports whether anything actually changed.
                updateTempBaseObject(template, tRequestApi, 0, object : Callback<Boolean> {
                    override fun onCompleted(editedContent: Boolean?) {
                        Log.d(TAG, "updateTempBaseObject: changed=$editedContent")
                        if (editedContent == true) {
                            // updateFlowStep receives tempBinder's id and a view token for it, so
                            // the temp binder is kept past onCleared.
                            deleteTempBinderAtLast = false
                            MainScope().launch {
                                val viewToken = generateTempBinderViewToken()
                                requestApi.updateFlowStep(template.title, template.getDescription(), template.getDueDate(),
                                        SignatureFlowParams(tempBinder.getObjectId(), viewToken, template), object : Callback<Void> {
                                    override fun onCompleted(response: Void?) {
                                        notifyCommitted()
                                    }

                                    override fun onError(errorCode: Int, message: String?) {
                                        notifyCommitFailed(errorCode, message)
                                    }
                                })
                            }
                        } else {
                            Log.d(TAG,
                                    "updateTempBaseObject: do nothing")
                            stateLiveData.value = CommitStatus.COMMITTED
                        }
                    }


                    override fun onError(errorCode: Int,
                                         message: String?) {
                        Log.e(TAG,
                                "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        stateLiveData.value = CommitStatus.FAILED
                        errorLiveData.value = ActionCommitError(errorCode,
                                message)
                    }
                })
            }
        } else {
            Log.d(TAG, "editTransaction: editing base object...")
            val baseRequestApi = TransactionApiImpl()
            baseRequestApi.dispatchTransaction(editing, null)
            if (hasFinishedSteps(editing)) {
                Log.d(TAG, "editTransaction: editing finished step...")
                updateBaseObject(editing, baseRequestApi) { baseRequestApi.cleanup() }
            } else {
                // Without finished steps, a changed assignee list makes requestApi.commit run
                // again once the field update has completed.
                val shouldReopenObject = shouldReopenTransaction(editing)
                Log.d(TAG,
                        "editTransaction: shouldReopen=$shouldReopenObject")
                updateBaseObject(editing, requestApi) {
                    if (shouldReopenObject) {
                        requestApi.commit(null)
                    }
                }
            }
        }
    }

    /**
     * Subclass hook; by default only a change of assignees reopens the object.
     */
    open fun shouldReopenTransaction(transaction: BinderTransaction): Boolean {
        return hasAssigneesChanged(transaction)
    }

    /**
     * Compares user ids position by position, so order matters: old [u1, u2] against new [u2, u1]
     * counts as changed. A step without an assignee contributes null.
     */
    private fun hasAssigneesChanged(transaction: BinderTransaction): Boolean {
        val oldAssignees = transaction.getSteps().map { it.getAssignee()?.getUserId() }
        val newAssignees = assignees.map { it.getUserId() }
        return newAssignees != oldAssignees
    }

    /**
     * Evaluates every check, logging each difference, and returns true if any one differs. Due
     * dates count as equal within the same day. For a mock object, attachments are compared with
     * mockTransaction, the copy whose files filled uploadedFiles.
     */
    private fun hasContentChanged(object2: BinderTransaction): Boolean {
        var changed = false
        if (!TextUtils.equals(draft.title, object2.title)) {
            Log.d(TAG, "contentChanged: title changed")
            changed = true
        }

        if (!TextUtils.equals(draft.description, object2.getDescription())) {
            Log.d(TAG,
                    "contentChanged: description changed")
            changed = true
        }

        if (!DateUtil.isSameDay(draft.dueDate, object2.getDueDate())) {
            Log.d(TAG,
                    "contentChanged: due date changed")
            changed = true
        }

        if (stepsChanged(object2)) {
            Log.d(TAG, "contentChanged: steps changed")
            changed = true
        }

        if (hasAssigneesChanged(object2)) {
            Log.d(TAG, "contentChanged: assignee changed")
            changed = true
        }

        if (object2.isMock()) {
            mockTransaction?.let {
                if (attachmentsChanged(it)) {
                    Log.d(TAG,
                            "contentChanged: attachments changed")
                    changed = true
                }
            }
        } else {
            if (attachmentsChanged(object2)) {
                Log.d(TAG,
                        "contentChanged: attachments changed")
                changed = true
            }
        }
        return changed
    }

    /**
     * A type 30 transaction never counts as changed. Each of its files missing from uploadedFiles
     * counts as a deletion; each match is struck from a copy of uploadedFiles, and anything left
     * in the copy counts as an addition. Example: existing {a, b} and uploaded {b, c} leave c
     * over, with a deleted, so the result is true.
     */
    private fun attachmentsChanged(transaction: BinderTransaction): Boolean {
        if (transaction.getType() == 30) {
            return false
        }
        var changed = false
        val newAttachments = uploadedFiles.toMutableMap()
        for (attachmentRef in transaction.getReferences()) {
            attachmentRef.getFiles().forEach { attachment ->
                val currentAttachment = uploadedFiles.values.firstOrNull { it == attachment }
                if (currentAttachment == null) {
                    Log.d(TAG, "attachmentsChanged: one attachment deleted!")
                    changed = true
                } else {
                    newAttachments.values.removeIf { it == currentAttachment }
                }
            }
        }
        if (newAttachments.isNotEmpty()) {
            Log.d(TAG, "attachmentsChanged: attachments added!")
            changed = true
        }
        return changed
    }

    /**
     * Determine if steps changed from the target object.
     *
     * @param transaction old transaction.
     * @return `true` if steps changed, otherwise `false`.
     */
    open fun stepsChanged(transaction: BinderTransaction): Boolean {
        // The default reports no change; subclasses that edit steps override it.
        return false
    }

    /**
     * Refuses a deleted object with 404 and a completed one with 409, posting FAILED in both
     * cases. For types other than 30 it reconciles attachments the way attachmentsChanged does,
     * but acts on the differences before committing. For type 30 only the first assignee is
     * compared, and a change of it is handled before committing.
     */
    private fun updateBaseObject(transaction: BinderTransaction,
                                 requestApi: BinderTransactionApi,
                                 callback: (() -> Unit)? = null) {
        if (transaction.isDeleted()) {
            Log.d(TAG, "updateBaseObject: action deleted.")
            stateLiveData.setValue(CommitStatus.FAILED)
            errorLiveData.value = ActionCommitError(404, "Action was deleted")
            return
        }

        if (transaction.isCompleted()) {
            Log.d(TAG, "updateBaseObject: action completed or declined.")
            stateLiveData.setValue(CommitStatus.FAILED)
            errorLiveData.value =
                    ActionCommitError(409, "Unable to save changes")
            return
        }

        val transactionType = transaction.getType()
        if (transactionType != 30) {
            Log.d(TAG, "updateBaseObject: checking attachments...")
            val newAttachments = uploadedFiles.toMutableMap()
            for (attachmentRef in transaction.getReferences()) {
                attachmentRef.getFiles().forEach { attachment ->
                    val currentAttachment = uploadedFiles.values.firstOrNull { it == attachment }
                    // The file is no longer in uploadedFiles, so its whole reference is handed to
                    // attachReferences against the target binder; a reference holding two such
                    // files is passed twice.
                    if (currentAttachment == null) {
                        attachReferences(transaction,
                                targetBinder!!,
                                listOf(attachmentRef),
                                null)
                        Log.d(TAG,
                                "updateBaseObject: one attachment deleted!")
                    } else {
                        newAttachments.values.removeIf { it == currentAttachment }
                    }
                }
            }
            if (newAttachments.isNotEmpty()) {
                Log.d(TAG,
                        "updateBaseObject: ${newAttachments.size} attachments added!")
                // New files sit in tempBinder, so the attach request is bound to it, and
                // commitBaseObjectUpdate is passed to createAttachments as its completion.
                val attachRequestApi = TransactionInteractorImpl()
                attachRequestApi.setBinder(tempBinder)
                createAttachments(attachRequestApi,
                        targetBinder!!,
                        transaction,
                        newAttachments.values.iterator()
                ) { commitBaseObjectUpdate(transaction, requestApi, callback) }
            } else {
                Log.d(TAG,
                        "editTransaction: no new files added!")

                commitBaseObjectUpdate(transaction, requestApi, callback)
            }
        } else {
            val oldUploaderIds = transaction.getSteps().map { it.getAssignee()?.getUserId() }
            val newUploaderIds = assignees.map { it.getUserId() }
            // Compares only the first entries. Example: old [u1] and new [u2] trigger the uploader
            // change, while an empty list on either side skips it.
            val updateUploader = oldUploaderIds.isNotEmpty()
                    && newUploaderIds.isNotEmpty()
                    && oldUploaderIds[0] != newUploaderIds[0]

            if (updateUploader) {
                Log.d(TAG,
                        "updateBaseObject: uploader has been changed.")
                val oldUploader = transaction.getSteps()[0].getAssignee()
                updateBaseObjectUploader(transaction, oldUploader, requestApi)
            }

            commitBaseObjectUpdate(transaction, requestApi, callback)
        }
    }

    /**
     * Chain order: invites, then requestApi.commit, then the field update, each started from the
     * previous step's success.
     */
    private fun commitBaseObjectUpdate(transaction: BinderTransaction,
                                       requestApi: BinderTransactionApi,
                                       callback: (() -> Unit)?) {
        sendInviteRequest {
            resetBaseObject(requestApi) {
                updateBaseObjectFields(transaction, requestApi, callback)
            }
        }
    }

    /**
     * Wraps requestApi.commit. On error it posts FAILED and the callback is skipped.
     */
    private fun resetBaseObject(requestApi: BinderTransactionApi,
                                callback: (() -> Unit)?) {
        requestApi.commit(object : Callback<Void> {
            override fun onCompleted(response: Void?) {
                Log.d(TAG, "reset: success")
                callback?.invoke()
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "reset: errorCode=$errorCode, message=$message")
                stateLiveData.value = CommitStatus.FAILED
                errorLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Only a mock object is handled here; any other object just marks loading as done. The flow
     * step's view token is used to read the binder that holds the object, and
     * findTransactionObject continues from there.
     */
    private fun copyMockedTransactionToTempBinder(transaction: BinderTransaction) {
        if (!transaction.isMock()) {
            Log.w(TAG,
                    "copyMockedTransactionToTempBinder: must be mocked transaction object.")
            loadStateLiveData.value = RequestState.SUCCESS
            return
        }
        Log.d(TAG,
                "copyMockedTransactionToTempBinder: mocked transaction -> $transaction")
        val requestApi = ViewTokenInteractor()
        requestApi.setViewToken(transaction.getFlowStep().viewToken)
        requestApi.readBinder(object : Callback<Binder2> {
            override fun onCompleted(binder: Binder2) {
                findTransactionObject(requestApi, transaction, binder)
            }

            override fun onError(errorCode: Int,
                                 message: String?) {
                loadStateLiveData.value = RequestState.FAILURE
            }
        })
    }

    /**
     * Finds the transaction by sequence in the binder read through the view token, keeps it as
     * templateTransaction and copies it into tempBinder. Draft fields and assignees come from the
     * edited transaction passed in, attachments from the fresh copy.
     */
    private fun findTransactionObject(requestApi: ViewTokenInteractor,
                                      transaction: BinderTransaction,
                                      binder: Binder2) {
        requestApi.findTransaction(transaction.getSequence(), object : Callback<BinderTransaction> {
            override fun onCompleted(response: BinderTransaction) {
                Log.d(TAG, "findTransactionObject: copying to ${tempBinder.getObjectId()}...")
                templateTransaction = response
                val copyRequestApi = TransactionInteractorImpl()
                copyRequestApi.setBinder(binder)
                copyRequestApi.copyTransaction(response, tempBinder, true, object : Callback<BinderTransaction> {
                    override fun onCompleted(copied: BinderTransaction?) {
                        mockTransaction = copied
                        loadTemplate(transaction) {
                            copied?.let { loadAttachmentsFromObj(it) }
                        }
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        loadStateLiveData.value = RequestState.FAILURE
                    }
                })
            }

            override fun onError(errorCode: Int, message: String) {
                loadStateLiveData.value = RequestState.FAILURE
            }
        })
    }

    /**
     * Binds a new BinderFileManager to the source binder and uploads the files to toBinderId, into
     * the folder when one is given. The manager is cleaned up after either result has been
     * forwarded to the optional callback.
     */
    protected fun copyFilesFrom(
            fromBinderId: String,
            files: List<BinderFile>,
            fileNameList: List<String>?,
            toBinderId: String,
            folder: BinderFolder?,
            renameDuplicates: Boolean = true,
            privateFile: Boolean = false,
            callback: Callback<List<BinderFile>>? = null
    ) {
        Log.d(TAG,
                "copyFilesFrom: fromBinderId=$fromBinderId, toBinderId=$toBinderId")
        val sourceBinder = Binder2()
        sourceBinder.setObjectId(fromBinderId)

        val loader = BinderFileManager()
        loader.signDocument(sourceBinder,
                null,
                null)
        loader.uploadFiles(files,
                toBinderId,
                folder,
                fileNameList,
                renameDuplicates,
                privateFile,
                object : Callback<List<BinderFile>> {
                    override fun onCompleted(copiedFiles: List<BinderFile>?) {
                        Log.d(TAG, "copyFilesFrom: success")
                        callback?.onCompleted(copiedFiles)
                        loader.cleanup()
                    }

                    override fun onError(errorCode: Int,
                                         message: String?) {
                        Log.e(TAG,
                                "copyFilesFrom: errorCode=$errorCode, message=$message")
                        callback?.onError(errorCode, message)
                        loader.cleanup()

                    }
                })
    }

    /**
     * Update mocked base object settings.
     *
     * @param transaction    original mocked base object.
     * @param objEditRequest update mocked base object request.
     * @param objectState    status
     * @param callback       callback object
     */
    private fun updateTempBaseObject(transaction: BinderTransaction,
                                     objEditRequest: BinderTransactionApi,
                                     objectState: Int,
                                     callback: Callback<Boolean>) {
        Log.d(TAG,
                "updateTempBaseObject: status=$objectState")
        // Set when any file was added or removed, so fillObjStepsRequest reports a change even
        // when title, description, date and assignee are untouched.
        var attachedOrRemovedFile = false
        Log.d(TAG, "updateTempBaseObject: checking attachments...")
        val newAttachments = uploadedFiles.toMutableMap()

        transaction.getReferences().forEach { attachmentRef ->
            attachmentRef.getFiles().forEach { file ->
                val currentFile =
                        uploadedFiles.values.firstOrNull { it == file }
                if (currentFile == null) {
                    // Same reconciliation as updateBaseObject, but references are handled against
                    // tempBinder, where the mock copy lives.
                    attachReferences(transaction,
                            tempBinder,
                            listOf(attachmentRef),
                            null)
                    Log.d(TAG,
                            "updateTempBaseObject: one attachment deleted!")
                    attachedOrRemovedFile = true
                } else {
                    newAttachments.values.removeIf { it == currentFile }
                }
            }
        }
        if (newAttachments.isNotEmpty()) {
            Log.d(TAG,
                    "updateTempBaseObject: attachments added!")
            attachedOrRemovedFile = true
            val requestApi = TransactionInteractorImpl()
            requestApi.setBinder(tempBinder)
            createAttachments(requestApi, tempBinder, transaction, newAttachments.values.iterator()
            ) { applyTempBaseUpdateFrom(transaction, objEditRequest, objectState, callback, attachedOrRemovedFile) }
        } else {
            Log.d(TAG,
                    "updateTempBaseObject: no new files added!")

            applyTempBaseUpdateFrom(transaction, objEditRequest, objectState, callback, attachedOrRemovedFile)
        }
    }

    /**
     * Sends only what differs: title and description go as null when they equal the copy's, and
     * the due date as -1 when it is equal. The old date is the edited transaction's when editing,
     * otherwise the copy's, and the test is exact, not same-day. Example: old 1000 and draft 1000
     * send -1; draft 2000 sends 2000. The steps lambda lets fillObjStepsRequest add the first
     * step's changes.
     */
    private fun applyTempBaseUpdateFrom(
            transaction: BinderTransaction,
            objEditRequest: BinderTransactionApi,
            objectState: Int,
            callback: Callback<Boolean>,
            attachedOrRemovedFile: Boolean
    ) {
        val oldExpiryDate = editingTransaction?.getDueDate() ?: transaction.getDueDate()
        Log.d(TAG,
                "updateTempBaseObject: oldExpiryDate=$oldExpiryDate")
        var title: String? =
                draft.title
        title = if (TextUtils.equals(title, transaction.title))
            null
        else
            title
        var desc: String? =
                draft.description
        desc = if (TextUtils.equals(desc, transaction.getDescription()))
            null
        else
            desc
        val newExpiryDate =
                draft.dueDate
        objEditRequest.queueTransactionWithRetry(title,
                desc,
                if (newExpiryDate != oldExpiryDate)
                    newExpiryDate
                else
                    -1L,
                objectState,
                { stepTransaction, jsonArray ->
                    fillObjStepsRequest(
                            stepTransaction,
                            jsonArray,
                            attachedOrRemovedFile
                    )
                }, false, callback)
    }

    /**
     * Uses the same null and -1 convention as applyTempBaseUpdateFrom, but the due date counts as
     * changed only when it falls on another day. On success the callback runs first. Then, when
     * the result is true, an ItemPayload is posted, with 230 when the edited object has a flow
     * step and 229 otherwise. COMMITTED is posted last.
     */
    private fun updateBaseObjectFields(transaction: BinderTransaction,
                                       requestApi: BinderTransactionApi, callback: (() -> Unit)? = null) {
        var title: String? =
                draft.title
        title = if (TextUtils.equals(title, transaction.title))
            null
        else
            draft.title
        var desc: String? =
                draft.description
        desc = if (TextUtils.equals(desc, transaction.getDescription()))
            null
        else
            draft.description
        val newExpireDate =
                draft.dueDate
        val dueDateChanged =
                !DateUtil.isSameDay(newExpireDate, transaction.getDueDate())
        Log.d(TAG,
                "updateBaseObject: dueDateChanged=$dueDateChanged")
        requestApi.queueTransaction(title,
                desc,
                if (dueDateChanged) newExpireDate else -1L,
                { stepTransaction, jsonArray ->
                    fillObjStepsRequest(
                            stepTransaction,
                            jsonArray
                    )
                }, true,
                object : Callback<Boolean> {
                    override fun onCompleted(result: Boolean) {
                        Log.d(TAG,
                                "updateBaseObj: result=$result")
                        callback?.invoke()
                        if (result) {
                            editingTransaction?.let {
                                val payload = ItemPayload(if (it.getFlowStep() != null)
                                    230
                                else
                                    229)
                                EventBus.getDefault().post(payload)
                            }
                        }
                        stateLiveData.value = CommitStatus.COMMITTED
                    }

                    override fun onError(errorCode: Int,
                                         message: String?) {
                        Log.e(TAG,
                                "updateBaseObj: errorCode=$errorCode, message=$message")
                        stateLiveData.setValue(CommitStatus.FAILED)
                        errorLiveData.value = ActionCommitError(errorCode,
                                message)
                    }
                })
    }

    /**
     * With no uploaded files, the copy to the target binder starts at once. Otherwise the files
     * are first attached to the new temp transaction and the copy follows.
     */
    private fun copyTransaction(requestApi: TransactionInteractor,
                                newObj: BinderTransaction?) {
        Log.d(TAG, "copyTransaction: ")
        if (uploadedFiles.isEmpty()) {
            copyTransactionTo(requestApi, newObj)
        } else {
            createAttachments(requestApi,
                    tempBinder,
                    newObj!!,
                    uploadedFiles.values.iterator()
            ) { copyTransactionTo(requestApi, newObj) }
        }
    }

    /**
     * Selects references of type 0 whose creator is the old uploader and passes them to
     * saveEntities; when none match, no request is sent.
     */
    private fun updateBaseObjectUploader(transaction: BinderTransaction,
                                         oldUploader: UserBase,
                                         requestApi: BinderTransactionApi) {
        val uploadedRefs = transaction.getReferences().filter {
            it.getType() == 0 && TextUtils.equals(it.getCreator()?.getUserId(), oldUploader.getUserId())
        }
        if (uploadedRefs.isNotEmpty()) {
            Log.d(TAG, "removeUploaderFiles: delete attachments uploaded by ${oldUploader.name}")
            requestApi.saveEntities(uploadedRefs, null)
        }
    }

    /**
     * Copies the temp transaction with its steps into targetBinder using the configured assignees.
     * This is the last step of the create path and posts the final state.
     */
    private fun copyTransactionTo(requestApi: TransactionInteractor,
                                  copied: BinderTransaction?) {
        requestApi.copyTransactionWithSteps(copied!!, targetBinder!!, assignees, true, object : Callback<BinderTransaction> {
            override fun onCompleted(transaction: BinderTransaction?) {
                Log.d(TAG, "copyTransactionTo: success")
                stateLiveData.value = CommitStatus.COMMITTED
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e(TAG, "onError: errorCode=$errorCode, message=$message")
                stateLiveData.value = CommitStatus.FAILED
                errorLiveData.value = ActionCommitError(errorCode, message)
            }
        })
    }

    /**
     * Fills the new step in one of two ways. With a template, the mock copy in tempBinder is
     * updated with status 10, invites start and the step is added. Without one, the draft is
     * created as a transaction in tempBinder and that is added. Either way addFlowStepAfter
     * receives a fresh tempBinder view token, and COMMITTED follows only a successful insert.
     */
    open fun handleAddStepRequest() {
        fun addStep(template: BinderTransaction) {
            MainScope().launch {
                // addFlowStepAfter suspends, so it runs in a coroutine on the main dispatcher,
                // which MainScope already uses.
                launch(Dispatchers.Main) {
                    val viewToken = generateTempBinderViewToken()
                    if (addFlowStepAfter(template, viewToken)) {
                        notifyCommitted()
                    }
                }
            }
        }

        Log.d(TAG,
                "handleAddStepRequest: will be added after $flowStep")
        val requestApi = TransactionInteractorImpl()
        requestApi.setBinder(tempBinder)
        if (templateTransaction != null) {
            Log.d(TAG, "handleAddStepRequest: create from content library")
            val template = mockTransaction
            if (template != null) {
                val objEditRequest = TransactionApiImpl()
                objEditRequest.dispatchTransaction(template, null)
                updateTempBaseObject(template, objEditRequest, 10, object : Callback<Boolean> {
                    override fun onCompleted(changed: Boolean?) {
                        Log.d(TAG,
                                "updateTempBaseObject: success")
                        // Invites are started but not awaited; addStep begins right away.
                        sendInviteRequest()
                        addStep(template)
                    }


                    override fun onError(errorCode: Int,
                                         message: String?) {
                        Log.e(TAG,
                                "updateTempBaseObject: errorCode=$errorCode, message=$message")
                        stateLiveData.value = CommitStatus.FAILED
                        errorLiveData.value = ActionCommitError(errorCode,
                                message)
                    }
                })
            }
            if (mockTransaction == null) {
                Log.w(TAG,
                        "handleAddStepRequest: template is not ready.")

            }
        } else {
            Log.d(TAG, "handleAddStepRequest: create new")
            requestApi.createTransaction(draft, true,
                    object : Callback<BinderTransaction> {
                        override fun onCompleted(newObj: BinderTransaction) {
                            Log.d(TAG,
                                    "createTransaction: success")
                            MainScope().launch {
                                val viewToken = generateTempBinderViewToken()
                                if (addFlowStepAfter(newObj, viewToken)) {
                                    notifyCommitted()
                                }
                            }
                        }

                        override fun onError(errorCode: Int,
                                             message: String?) {
                            Log.e(TAG,
                                    "createTransaction: errorCode=$errorCode, message=$message")
                            stateLiveData.setValue(CommitStatus.FAILED)
                            errorLiveData.value = ActionCommitError(errorCode,
                                    message)
                        }
                    })
        }
    }

    /**
     * Runs the fetchUnread request on tempBinder only when the binder has an id and
     * deleteTempBinderAtLast is still true. It then releases every helper, clears file state and
     * unregisters from EventBus before super.onCleared.
     */
    override fun onCleared() {
        Log.d(TAG,
                "onCleared: deleteTempBinderAtLast=$deleteTempBinderAtLast")
        if (!TextUtils.isEmpty(tempBinder.getObjectId())
                && deleteTempBinderAtLast
        ) {
            BinderRepository(tempBinder).fetchUnread(
                    object : Callback<Void> {
                        override fun onCompleted(data: Void?) {
                            Log.d(TAG, "onCompleted: deleted")
                        }

                        override fun onError(errorCode: Int,
                                             message: String?) {
                            Log.e(TAG,
                                    "onError: errorCode=$errorCode, message=$message")
                        }
                    })
        }
        fileUploader?.cleanup()
        fileUploader = null

        fileManager?.cleanup()
        fileManager = null

        conversationBinderHelper?.cleanup()
        conversationBinderHelper = null

        tempBinderHelper?.cleanup()
        tempBinderHelper = null

        pendingUploadCount = 0
        pendingFiles.clear()
        uploadedFiles.clear()

        EventBus.getDefault().unregister(this)

        tempBinderToken = null
        sourceBinderId = null
        targetBinderId = null

        helper?.release()
        helper = null

        super.onCleared()
    }

    /**
     * Builds one JSON object for the transaction's first step. The new assignee is assignees[0],
     * and the old one comes from the edited transaction's first step, or empty when it has none.
     * Example: no edited steps and assignee u1 compare "" with "u1", so assignee_user_id u1 is
     * written. A flow step always carries the assignee. Returns true when the step changed or
     * attachmentsChanged is set, so attachment-only edits still go through.
     */
    open fun fillObjStepsRequest(transaction: BinderTransaction,
                                 steps: JSONArray,
                                 attachmentsChanged: Boolean = false): Boolean {
        Log.d(TAG, "fillObjStepsRequest: attachmentsChanged=$attachmentsChanged")
        val isFlowStep = editingTransaction?.getFlowStep() != null
        Log.d(TAG, "fillObjStepsRequest: isFlowStep=$isFlowStep")
        val step = JSONObject()
        val assignee: UserBase? = if (assignees.size > 0) assignees[0] else null
        val transactionSteps = transaction.getSteps()
        val firstStep = if (transactionSteps != null && transactionSteps.isNotEmpty()) transaction.getSteps()[0] else null
        val editingSteps = editingTransaction?.getSteps()
        val oldAssigneeId: String? = if (editingSteps != null && editingSteps.isNotEmpty()) {
            editingTransaction!!.getSteps()[0].getAssignee()?.getUserId()
        } else {
            ""
        }
        Log.d(TAG, "fillObjStepsRequest: old assignee -> $oldAssigneeId")
        var assigneeChanged: Boolean
        try {
            // step_id is null when the transaction has no steps, and JSONObject.put with a null
            // value removes the key.
            step.put("step_id", firstStep?.id)
            if (!TextUtils.equals(assignee?.getUserId(), oldAssigneeId)) {
                Log.d(TAG, "fillObjStepsRequest: assignee changed")
                step.put("assignee_user_id", assignee?.getUserId() ?: "")
                assigneeChanged = true
            } else {
                if (isFlowStep) {
                    step.put("assignee_user_id", assignee?.getUserId() ?: "")
                }
                assigneeChanged = false
            }
        } catch (e: JSONException) {
            // On a JSON error the assignee change is dropped, but fillObjStepActionsRequest may
            // still mark the step changed.
            e.printStackTrace()
            assigneeChanged = false
        }
        val changed = fillObjStepActionsRequest(transaction, step) || assigneeChanged
        Log.d(TAG, "fillObjStepsRequest: changed=$changed")
        // Only a changed step is appended, so an unchanged first step leaves steps empty.
        if (changed) {
            steps.put(step)
        }
        return changed || attachmentsChanged
    }

    /**
     * Subclass hook for type-specific fields on step; returning true makes fillObjStepsRequest
     * append the step.
     */
    open fun fillObjStepActionsRequest(transaction: BinderTransaction, step: JSONObject): Boolean {
        Log.d(TAG, "fillObjStepActionsRequest: ")
        return false
    }

    /**
     * Suspends for a view token on tempBinder. An error resumes with null instead of throwing, and
     * callers decide how to handle null.
     */
    protected suspend fun generateTempBinderViewToken(): String? = suspendCoroutine { continuation ->
        Log.d(TAG, "generateTempBinderViewToken: ")
        BinderUtil2.generateViewToken(tempBinder.getObjectId(), object : Callback<String> {
            override fun onCompleted(token: String?) {
                continuation.resume(token)
            }

            override fun onError(errorCode: Int, message: String?) {
                continuation.resume(null)
            }
        })
    }

    /**
     * Handles only payload type 216. The data is a list of BinderFile; the extras Bundle holds the
     * binder ids, an optional name list and a parcelled folder. The files are copied from the
     * binder under "binder_id" to the one under "sourceBoardId", into the unwrapped folder when
     * present. A missing "binder_id" logs and stops.
     */
    @Subscribe
    fun onSubscribeEvent(payload: ItemPayload) {
        if (payload.getType() == 216) {
            val files = payload.getData() as List<BinderFile>
            val data = payload.getExtras() as Bundle
            val objectId = data.getString("binder_id", null)
            Log.d(TAG,
                    "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: binderId=$objectId")
            if (objectId == null) {
                Log.e(TAG,
                        "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: files or binder is null when import pages from binder.")
                return
            }
            val srcBinder =
                    (payload.getExtras() as Bundle).getString("sourceBoardId", null)
            Log.d(TAG,
                    "ACTION_NEW_ACTION_IMPORT_BINDER_PAGES: srcBinder=$srcBinder")
            val entityList = ArrayList<BinderFile>()
            files.forEach {
                entityList.add(it)
            }
            // Names for the copies come from EntityFileUtil.buildUniqueNames over the files and
            // the strings under "arg_file_list".
            val fileNameList: List<String>? =
                    EntityFileUtil.buildUniqueNames(
                            entityList,
                            payload.getExtras().getStringArrayList("arg_file_list")
                    )
            val folder = Parcels.unwrap<BinderFolderVO>((payload.getExtras() as Bundle).getParcelable("BinderFolderVO"))?.toBinderFolder()
            copyFilesFrom(
                    objectId,
                    entityList,
                    fileNameList,
                    srcBinder,
                    folder
            )
        }
    }

    /**
     * Handles the counter and the alert the same way as handleFileUploadSuccess, then records the
     * failure and forwards the code and message to the caller's callback.
     */
    private fun handleFileUploadFailure(info: FileInfo,
                                        error: CodedError,
                                        callback: Callback<BinderFile>?) {
        --pendingUploadCount
        if (pendingUploadCount <= 0) {
            alertLiveData.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        }
        recordFileFailure(info, error)
        callback?.onError(error.code, error.message)
    }

    /**
     * GIFs are forced to original size, so their path is also passed as the original. Width,
     * height and preview come from the media item. Nothing happens without an uploader.
     */
    private fun createImageFile(
            img: MediaProcessTask.MediaItem,
            fileName: String?,
            fileInfo: FileInfo
    ) {
        fileUploader?.let {
            if (!TextUtils.isEmpty(img.path) && UiUtils.isGifFile(img.path)) {
                img.originalSize = true
            }
            it.createMessageRequest(null,
                    img.path,
                    fileName,
                    img.width.toLong(),
                    img.height.toLong(),
                    img.previewPath,
                    if (img.originalSize) img.path else null,
                    false,
                    null,
                    object : Callback<BinderFile> {
                        override fun onCompleted(binderFile: BinderFile) {
                            handleFileUploadSuccess(fileInfo, binderFile, null)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            recordFileFailure(fileInfo, ImageFileError(errorCode, message))
                        }
                    })
        }
    }

    /**
     * Posts the error, marks the uuid as failed, and re-sorts pendingFiles so failed entries move
     * to the front. It then reposts the entry on fileUploadedLiveData, the signal a successful
     * upload also sends.
     */
    private fun recordFileFailure(fileInfo: FileInfo, error: CodedError) {
        fileErrorLiveData.value = error
        failedFiles[fileInfo.getUuid()] = error
        pendingFiles.sortWith(fileComparator)
        fileUploadedLiveData.value = fileInfo
    }

    /**
     * An invalid file is refused with 404 before it is listed. Otherwise it is listed, checked
     * against the size cap (code 160), given a free name, and sent by Uri when it has one, else by
     * path. A file with neither stays listed and only a warning is logged.
     */
    private fun uploadFile(file: FileInfo, callback: Callback<BinderFile>?) {
        Log.d(TAG, "uploadFile(), file={}", file)
        if (!FileUtil.checkFileValid(file)) {
            Log.w(TAG, "uploadFile: invalid path")
            callback?.onError(404, "invalid file")
            return
        }

        pendingFiles.add(file)
        fileAddedLiveData.value = file
        if (UserCapUtil.exceedsMaxFileSize(file.getSize())) {
            Log.w(TAG,
                    "uploadFile: exceed file size limit!")
            val error =
                    ActionCommitFailure(160, "")
            recordFileFailure(file, error)
            return
        }

        findNextFileName(file.getName(),
                object : Callback<String> {
                    override fun onCompleted(data: String?) {
                        if (TextUtils.isEmpty(data)) {
                            return
                        }
                        fileUploader?.let {
                            if (file.getUri() != null) {
                                it.uploadFileMessage(null,
                                        file.getUri(),
                                        data,
                                        false,
                                        null,
                                        object : Callback<BinderFile> {
                                            override fun onCompleted(binderFile: BinderFile) {
                                                handleFileUploadSuccess(file, binderFile, callback)
                                            }

                                            override fun onError(errorCode: Int, message: String) {
                                                handleFileUploadFailure(file, ActionCommitFailure(errorCode, message), callback)
                                            }
                                        })
                            } else if (!TextUtils.isEmpty(file.getPath())) {
                                it.sendTextMessage(null,
                                        file.getPath(),
                                        data,
                                        false,
                                        null,
                                        object : Callback<BinderFile> {
                                            override fun onCompleted(binderFile: BinderFile) {
                                                handleFileUploadSuccess(file, binderFile, callback)
                                            }

                                            override fun onError(errorCode: Int, message: String) {
                                                handleFileUploadFailure(file, ActionCommitFailure(errorCode, message), callback)
                                            }
                                        })
                            } else {
                                Log.w(TAG,
                                        "uploadFile: invalid uri or path")
                            }
                        }
                    }

                    override fun onError(errorCode: Int,
                                         message: String) {
                        Log.e(TAG,
                                "findNextFileName() onError, errorCode={}, message={}", errorCode, message)
                        handleFileUploadFailure(file, ActionCommitFailure(errorCode, message), callback)
                    }
                })
    }

    /**
     * Stops at the first item that meets the limit and reports how many items of the list were not
     * taken, counting that item. A null list only logs.
     */
    private fun createImageFiles(list: List<MediaProcessTask.MediaItem>?) {
        Log.d(TAG, "createImageFiles()")
        list.let {
            if (list == null) {
                Log.w(TAG,
                        "createImageFiles: empty image list!")
                return
            }
            list.forEachIndexed { index, mediaItem ->
                if (isFileLimitReached()) {
                    tooManyFilesLiveData.value = FileLimitState(list.size - index)
                    return
                }
                createImageFile(mediaItem)
            }
        }
    }

    /**
     * The file is stored under its uuid before fileUploadedLiveData fires, so observers already
     * find it in uploadedFiles. The caller's callback and onFileAttached run afterwards.
     */
    private fun handleFileUploadSuccess(
            fileInfo: FileInfo,
            binderFile: BinderFile,
            callback: Callback<BinderFile>?
    ) {
        Log.d(TAG, "handleFileUploadSuccess: ")
        --pendingUploadCount
        if (pendingUploadCount <= 0) {
            alertLiveData.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
        }
        uploadedFiles[fileInfo.getUuid()] = binderFile
        fileUploadedLiveData.value = fileInfo
        callback?.onCompleted(binderFile)
        onFileAttached(binderFile)
    }

    /**
     * Wraps the scanned file's path in a FileInfo and sends it through uploadFile like any picked
     * file.
     */
    fun uploadScanDoc(file: File) {
        Log.d(TAG, "uploadScanDoc: file=$file")
        val fileInfo = FileInfo.fromPath(file.path)
        uploadFile(fileInfo, object : Callback<BinderFile> {
            // The result is handled in uploadFile itself. This callback only fills the required
            // parameter.
            override fun onCompleted(binderFile: BinderFile?) {
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    /**
     * Prefers the Uri and falls back to the path; with neither, nothing is listed. An oversized
     * video fails with code 160. Upload results go to handleFileUploadSuccess, or to
     * recordFileFailure with a VideoFileError. A naming error dismisses the large-file alert and
     * posts the error without a failedFiles record.
     */
    fun uploadVideo(info: MediaProcessTask.VideoInfo) {
        Log.d(TAG, "uploadVideo: ")
        val fileInfo: FileInfo? =
                if (info.uri != null) {
                    FileInfo.fromUri(AppContext.getContext(), info.uri)
                } else if (!TextUtils.isEmpty(info.path)) {
                    FileInfo.fromPath(info.path)
                } else {
                    null
                }
        if (fileInfo == null) {
            Log.w(TAG,
                    "uploadVideo: invalid file info")
            return
        }
        pendingFiles.add(fileInfo)
        fileAddedLiveData.value = fileInfo
        if (UserCapUtil.exceedsMaxFileSize(fileInfo.getSize())) {
            Log.w(TAG,
                    "uploadVideo: exceed max file size!")
            val error = VideoFileError(160, "")
            recordFileFailure(fileInfo, error)
            return
        }

        findNextFileName(info.name,
                object : Callback<String> {
                    override fun onCompleted(data: String?) {
                        if (TextUtils.isEmpty(data)) {
                            return
                        }
                        if (fileUploader == null) {
                            return
                        }
                        val uploadCallback = object : Callback<BinderFile> {
                            override fun onCompleted(binderFile: BinderFile) {
                                handleFileUploadSuccess(fileInfo, binderFile, null)
                            }

                            override fun onError(errorCode: Int, message: String) {
                                recordFileFailure(fileInfo, VideoFileError(errorCode, message))
                            }
                        }
                        if (info.uri != null) {
                            fileUploader!!.uploadFileMessage(null,
                                    info.uri,
                                    data,
                                    false,
                                    null,
                                    uploadCallback)
                        } else if (!TextUtils.isEmpty(info.path)) {
                            fileUploader!!.sendTextMessage(null,
                                    info.path,
                                    data,
                                    false,
                                    null,
                                    uploadCallback)
                        }
                    }

                    override fun onError(errorCode: Int,
                                         message: String) {
                        Log.e(TAG,
                                "createVideoFile(), errorCode=$errorCode, message=$message")
                        alertLiveData.value = FileAlertType.DISMISS_LARGE_FILE_ALERT
                        fileErrorLiveData.value = VideoFileError(errorCode,
                                message)
                    }
                })
    }

    /**
     * Size is checked before type, so an oversized file of a rejected type reports
     * CONTENT_LENGTH_NOT_ALLOWED. handle(false) rejects the content and handle(true) lets it
     * through. With a null filter only the alert is posted.
     */
    override fun onChatContentFiltered(content: ChatContent,
                                       filter: ChatContentFilter?) {
        if (!UiUtils.isContentSizeAccepted(content)) {
            filter?.handle(false)
            alertLiveData.value = FileAlertType.CONTENT_LENGTH_NOT_ALLOWED
            return
        }

        if (!UiUtils.isContentTypeAccepted(content)) {
            filter?.handle(false)
            alertLiveData.value = FileAlertType.CONTENT_TYPE_NOT_ALLOWED
            return
        }

        filter?.handle(true)
    }

    /**
     * The folder and file overrides below ignore the events they receive; subclasses can override
     * them.
     */
    override fun onFolderChanged(folder: BinderFolder?) {
    }

    override fun onFoldersUpdated(folders: MutableList<BinderFolder>?) {
    }

    override fun onFoldersRemoved(folders: MutableList<BinderFolder>?) {
    }

    override fun onFilesDeleted(files: MutableList<BinderFile>?) {
    }

    override fun onFileMoved(movedEntities: MutableList<PageEntity>?) {
    }

    fun onBinderURLMetaUpdated(urlMetas: MutableList<PageEntity>?) {
    }

    fun onBinderEntityConfigsUpdated(entities: MutableList<PageEntity>?) {
    }

    fun onBinderIndexUpdated() {
    }

    override fun onFoldersAdded(folders: MutableList<BinderFolder>?) {
    }

    // The file listener reports added, removed and moved files as pages, loaded ones as files.
    override fun onFilesAdded(pages: MutableList<PageEntity>?) {
    }

    override fun onFilesRemoved(pages: MutableList<PageEntity>?) {
    }

    override fun onFilesUpdated(files: MutableList<BinderFile>?) {
    }

    override fun onCleared2() {
    }

    /**
     * Adds binder files not yet known by id, skipping deleted ones, and stops once the limit is
     * reached. The reported rest is the list size minus the files added so far, so skipped files
     * count as rest. Example: 10 files, 2 of them deleted, and the limit hit after 3 additions
     * reports 7.
     */
    fun onBinderFilesAdded(files: MutableList<BinderFile>?) {
        var processedCount = 0
        files?.let {
            for (file in it) {
                if (file.isDeleted()) {
                    continue
                }
                if (isFileLimitReached()) {
                    tooManyFilesLiveData.value = FileLimitState(it.size - processedCount)
                    return
                }
                val storedFile =
                        uploadedFiles.values.firstOrNull { TextUtils.equals(it.id, file.id) }
                if (storedFile == null) {
                    addAttachmentFrom(file)
                    processedCount++
                }
            }
        }
    }

    /**
     * Turns an existing binder file into a listed entry that already counts as uploaded. A new
     * FileInfo takes the name, and a first page of type 60 with a URL makes the entry a web link
     * carrying that Uri. The entry goes into pendingFiles and uploadedFiles before
     * fileAddedLiveData fires.
     */
    protected fun addAttachmentFrom(f: BinderFile) {
        Log.d(TAG, "addAttachmentFrom: f=$f")
        val file = FileInfo.create()
        file.setName(f.name)
        val page = f.getFirstPage()
        if (page != null && page.getType() == 60 && !TextUtils.isEmpty(page.getUrl())) {
            file.setUri(Uri.parse(page.getUrl()))
            file.setWebLink(true)
        }

        pendingFiles.add(file)
        uploadedFiles[file.getUuid()] = f
        fileAddedLiveData.value = file
        onFileAttached(f)
    }

    /**
     * Matches created files to uploaded entries by id, finds the listed FileInfo by uuid and
     * reposts it. It returns after the first match, so one call refreshes at most one entry.
     */
    override fun onFilesCreated(files: MutableList<BinderFile>?) {
        if (files != null) {
            for (binderFile in files) {
                for ((key, value) in uploadedFiles) {
                    if (TextUtils.equals(binderFile.id, value.id)) {
                        val fileInfo = pendingFiles.firstOrNull { TextUtils.equals(it.getUuid(), key) } ?: continue
                        Log.d(TAG,
                                "onBinderFilesUpdated: file=$binderFile")
                        fileUploadedLiveData.value = fileInfo
                        return
                    }
                }
            }
        }
    }

    // Helper classes of the view model (from ActionViewModel.kt)
    internal class CopyFilesCallback (
        private val callback: Callback<List<BinderFile>>?,
        private val fileManager: BinderFileManager
    ) : Callback<List<BinderFile>> {
        /**
         * Forwards the result to the optional callback first, then cleans up the manager that
         * performed the copy, just as copyFilesFrom's inline callback does.
         */
        override fun onCompleted(files: List<BinderFile>?) {
            Log.d(
                "ActionViewModel",
                "copyFiles: success"
            )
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
     * Logs the upload outcome only; no file state is touched.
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

    /**
     * Function object that runs updateBaseObjectFields with the stored transaction, request and
     * completion.
     */
    internal class ProcessTransactionAction(
        private val viewModel: ActionViewModel,
        private val transaction: BinderTransaction?,
        private val api: BinderTransactionApi,
        private val callback: Function0<Unit>
    ) : Function0<Unit> {
        override fun invoke(): Unit{
            viewModel.updateBaseObjectFields(transaction!!, api, callback)
            return Unit
        }
    }

    /**
     * On success it posts an ActionEvent carrying the binder's current id and the user binder,
     * then switches the binder's id to the user binder's board id and calls commit again. Because
     * the event is posted first, it carries the id from before the switch.
     */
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
            EventBus.getDefault().post(event)
            binder.objectId = ub.boardId
            viewModel.commit()
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "queryBinder: errorCode=$errorCode, message=$message"
            )
        }
    }

    /**
     * Completion for a step insert. It sorts the current steps, finds those absent from
     * originalSteps, renumbers the steps after the first new one, reopens a flow whose status is
     * 20, and reports the outcome both on the view model and through the continuation. The
     * continuation always resumes with a Boolean value, never with an exception.
     */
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
            // Orders steps by orderNumber, with the newer createdTime first on a tie.
            val stepComparator = CreatedTimeTiebreakComparator(StepOrderComparator())
            stepsNew = stepsNew.sortedWith(stepComparator)
            Log.d(
                "ActionViewModel",
                "addFlowStepAfter: stepsAfterAdded=$stepsNew"
            )
            val stepsOld = this.originalSteps.toSet()
            val diff =
                stepsNew.minus(
                    stepsOld
                )
            Log.d(
                "ActionViewModel",
                "addFlowStepAfter: diff=$diff"
            )
            if (diff.isNotEmpty()) {
                // renumber the steps that follow the inserted one
                val indexNew = stepsNew.indexOf(diff.get(0))
                // Example: sorted steps s1, new, s2 and s3 put the new step at index 1, so s2 and
                // s3 are renumbered starting from s2's current number.
                val stepsChanged = stepsNew.subList(indexNew + 1, stepsNew.size)
                Log.d(
                    "ActionViewModel",
                    "addFlowStepAfter: stepsChanged=$stepsChanged"
                )
                // The renumbering result is only logged and does not change the reported outcome.
                if (stepsChanged.isNotEmpty()) {
                    this.interactor.updateStepOrderNumbers2(
                        stepsChanged,
                        (stepsChanged.get(0)).orderNumber,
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
            // A flow with status 20 is set back to 10 before success is reported, and the
            // continuation waits for that request.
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
                            viewModel.notifyCommitted()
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
                            viewModel.notifyCommitFailed(errorCode, message)
                            val result: Result<Boolean> = Result.success(false)
                            continuation.resumeWith(result)
                        }
                    }
                )
                return
            }
            viewModel.notifyCommitted()
            val result: Result<Boolean> = Result.success(true)
            continuation.resumeWith(result)
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                "ActionViewModel",
                "addFlowStepAfter: errorCode=$errorCode, message=$message"
            )
            viewModel.notifyCommitFailed(errorCode, message)
            val result: Result<Boolean> = Result.success(false)
            continuation.resumeWith(result)
        }

        /**
         * Wraps another step comparator and breaks its ties by createdTime in descending order.
         * Example: two steps at order 3 created at 100 and 200 sort with the one created at 200
         * first.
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

        /**
         * Sorts steps by ascending orderNumber through compareValues.
         */
        internal class StepOrderComparator : Comparator<WorkflowStep> {
            override fun compare(
                step1: WorkflowStep,
                step2: WorkflowStep
            ): Int {
                return compareValues(step1.orderNumber, step2.orderNumber)
            }
        }
    }

    /**
     * Hands the binder read through a view token to findTransactionObject; a read error marks the
     * load as failed.
     */
    internal class TransactionResponseCallback(
        private val viewTokenInteractor: ViewTokenInteractor,
        private val transaction: BinderTransaction,
        private val viewModel: ActionViewModel
    ) : Callback<Binder2> {
        override fun onCompleted(response: Binder2) {
            viewModel.findTransactionObject(viewTokenInteractor, transaction, response)
        }

        override fun onError(errorCode: Int, message: String) {
            viewModel.loadStateLiveData.setValue(RequestState.FAILURE)
        }
    }

    /**
     * Video upload completion that reads the FileInfo through a Ref holder. Success dismisses the
     * large-file alert, stores the file under the uuid and notifies observers. Failure also
     * dismisses the alert and records a MessageError.
     */
    internal class UploadVideoCallback(
        private val viewModel: ActionViewModel,
        private val fileRef: Ref.ObjectRef<FileInfo>
    ) : Callback<BinderFile?> {
        override fun onCompleted(response: BinderFile?) {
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
            viewModel.recordFileFailure(fileRef.element, error)
        }
    }

    /**
     * Function object that runs copyTransaction with the stored request and transaction.
     */
    internal class SaveTransactionAction(
        private val viewModel: ActionViewModel,
        private val transactionInteractor: TransactionInteractorImpl,
        private val transaction: BinderTransaction
    ) : Function0<Unit> {
        override fun invoke(): Unit {
            viewModel.copyTransaction(transactionInteractor, transaction)
            return Unit
        }
    }

    /**
     * Completion for copying a template. It keeps the copy as mockTransaction, loads the draft
     * from the template, and lists the copy's attachments from inside loadTemplate's hook, so they
     * appear before SUCCESS is posted.
     */
    internal class CopyTransactionCallback(
        private val viewModel: ActionViewModel,
        private val template: BinderTransaction
    ) : Callback<BinderTransaction?> {
        override fun onCompleted(response: BinderTransaction?) {
            Log.d(
                "ActionViewModel",
                "copyTransactionTo: copy of template data"
            )
            viewModel.mockTransaction = response
            viewModel.loadTemplate(
                template,
                object : Function1<BinderTransaction, Unit> {
                    override fun invoke(bt: BinderTransaction) {
                        viewModel.loadAttachmentsFromObj(response!!)
                        return Unit
                    }
                })
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e(
                "ActionViewModel",
                "copyTransactionTo: errorCode=$errorCode, message=$message"
            )
            viewModel.loadStateLiveData.setValue(RequestState.FAILURE)
        }
    }

    /**
     * After a local board sync, looks up the user binder with the returned id, and
     * QueryBinderCallback then switches the binder id and retries commit. A sync error reports
     * FAILED with the error.
     */
    internal class SyncLocalBoardCallback(
        private val binder: Binder2,
        private val viewModel: ActionViewModel
    ) : Callback<String?> {
        override fun onCompleted(objectId: String?) {
            Log.d(
                "ActionViewModel",
                "syncLocalBoard: success"
            )
            val userBinderInteractor: UserBinderInteractor =
                InteractorFactory.getInstance().makeUserBindersInteractor()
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
            viewModel.stateLiveData.setValue(CommitStatus.FAILED)
            viewModel.errorLiveData.setValue(ActionCommitError(errorCode, message))
        }
    }

    /**
     * Sorts by ascending orderNumber with no tie-break, unlike CreatedTimeTiebreakComparator.
     */
    internal class StepOrderAscComparator : Comparator<WorkflowStep> {
        override fun compare(
            step1: WorkflowStep,
            step2: WorkflowStep
        ): Int {
            return compareValues(step1.orderNumber, step2.orderNumber)
        }
    }

    /**
     * Coroutine form of the invite sequence. Team members in list are invited individually, then
     * inviteAssignees runs with list as exclusions, with null ids removed. Unlike
     * sendInviteRequest, the callback runs whatever inviteAssignees returns.
     */
    internal class SendInviteRequestCoroutine (
        private val list: List<String?>?,
        private val viewModel: ActionViewModel,
        private val callback: Function0<Unit>?
    ) {
        fun invokeSuspend(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) {
                if (list != null && list.isNotEmpty()) {
                    viewModel.inviteTeamMembersAsIndividual(list.filterNotNull())
                }
                viewModel.inviteAssignees(list?.filterNotNull())
                if (callback != null) {
                    callback.invoke()
                }
            }
        }
    }

    /**
     * Routes an upload result into handleFileUploadSuccess, or into handleFileUploadFailure with
     * an ActionCommitFailure, so the counter and the file lists update the same way as in
     * uploadFile.
     */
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
            viewModel.handleFileUploadSuccess(fileInfo!!, response, callback)
        }

        override fun onError(
            errorCode: Int,
            message: String
        ) {
            Log.e(
                "ActionViewModel",
                "uploadMXFile() onError, errorCode=$errorCode, message=$message"
            )
            val error: ActionCommitFailure = ActionCommitFailure(errorCode, message)
            viewModel.handleFileUploadFailure(fileInfo!!, error, callback)
        }
    }

    /**
     * Same routing as UploadResourceFileCallback; only the log format differs.
     */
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
            viewModel.handleFileUploadSuccess(fileInfo!!, response, callback)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e(
                "ActionViewModel",
                "uploadResourceFile() onError, errorCode={}, message={}",
                errorCode,
                message
            )
            val error: ActionCommitFailure = ActionCommitFailure(errorCode, message)
            viewModel.handleFileUploadFailure(fileInfo!!, error, callback)
        }
    }

    /**
     * Function object that runs copyTransactionTo with the stored request and transaction.
     */
    internal class ReloadTransactionAction(
        private val transactionInteractor: TransactionInteractor,
        private val transaction: BinderTransaction,
        private val viewModel: ActionViewModel
    ) : Function0<Unit> {
        override fun invoke(): Unit {
            viewModel.copyTransactionTo(transactionInteractor, transaction)
            return Unit
        }
    }

    // Helper classes of the view model (from ActionViewModel.2.kt)
    class ResetFlowAction(private val transactionInteractor: BinderTransactionApi) : () -> Unit {
        /**
         * Commits the stored request with no callback, so its result is not observed.
         */
        override fun invoke() {
            transactionInteractor.commit(null)
        }
    }
    /**
     * Turns a file listing into a name through EntityFileUtil.buildUniqueNameFrom on objectId. A
     * listing error completes with null rather than an error, so callers that stop on an empty
     * name end quietly.
     */
    class SubFilesMapCallback(private val callback: Callback<String>, private val objectId: String) : Callback<List<BinderFile>> {
        override fun onError(errorCode: Int, message: String) {
            Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", Integer.valueOf(errorCode), message)
            callback.onCompleted(null)
        }

        override fun onCompleted(files: List<BinderFile>?) {
            val updatedObjectId = EntityFileUtil.buildUniqueNameFrom(objectId, files)
            callback.onCompleted(updatedObjectId)
        }

    }
    /**
     * Same commit as ResetFlowAction, done only when shouldReset was true at construction.
     */
    class ConditionalResetAction(private val shouldReset: Boolean, private val transactionInteractor: BinderTransactionApi) : () -> Unit {
        override fun invoke() {
            if (shouldReset) {
                transactionInteractor.commit(null)
            }
        }
    }
    /**
     * Launches AddStepSaveCoroutine on the main dispatcher in the given scope.
     */
    class AddStepLaunchCoroutine(private val viewModel: ActionViewModel, private val transactionInteractor: TransactionInteractor, private val transaction: BinderTransaction?) {
        /**
         * Starts the invites without awaiting them, attaches the uploaded files to the transaction
         * when there are any, then passes the transaction's pending references to attachReferences
         * against tempBinder.
         */
        class AddStepSaveCoroutine(private val viewModel: ActionViewModel, private val transactionInteractor: TransactionInteractor, private val transaction: BinderTransaction?) {
            suspend fun run() {
                viewModel.sendInviteRequest()
                if (viewModel.uploadedFiles.isNotEmpty()) {
                    createAttachments(transactionInteractor, viewModel.tempBinder, transaction!!, viewModel.uploadedFiles.values.iterator(), null)
                }
                attachReferences(transaction!!, viewModel.tempBinder, getPendingReferences(transaction!!), null)
            }

        }
        suspend fun run(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) { AddStepSaveCoroutine(viewModel, transactionInteractor, transaction).run() }
        }

    }
    /**
     * Needs a tempBinder view token before adding the step, and an empty token fails with code
     * 500. A successful insert clears deleteTempBinderAtLast, so onCleared leaves the temp binder
     * alone.
     */
    class AddStepTokenCoroutine(val viewModel: ActionViewModel, private val transaction: BinderTransaction) {
        suspend fun run() {
            val viewToken: String? = this@AddStepTokenCoroutine.viewModel.generateTempBinderViewToken()
            if (TextUtils.isEmpty(viewToken)) {
                viewModel.stateLiveData.value = CommitStatus.FAILED
                viewModel.errorLiveData.value = ActionCommitError(500, "invalid view token")
            } else {
                val contains = viewModel.addFlowStepAfter(this@AddStepTokenCoroutine.transaction, viewToken!!)
                if (contains) {
                    viewModel.deleteTempBinderAtLast = false
                }
            }
        }
    }

    /**
     * Keeps the copy as mockTransaction and lists the BinderFile entries of its pending references
     * until the limit is reached. SUCCESS is posted even when the copy came back null.
     */
    class CopyTransactionFilesCallback(private val viewModel: ActionViewModel) : Callback<BinderTransaction?> {
        override fun onCompleted(result: BinderTransaction?) {
            Log.d("ActionViewModel", "copyTransactionTo: success")
            viewModel.mockTransaction = result
            if (result != null) {
                val tempFiles = mutableListOf<BinderFile>()
                getPendingReferences(result).forEach { ref ->
                    ref.getFiles().forEach { reference ->
                        if (reference is BinderFile) {
                            tempFiles.add(reference)
                        }
                    }
                }

                // Files beyond the import limit are reported instead of attached
                var acceptedCount = 0
                // The loop continues past the limit and posts the count for each remaining file.
                // Example: 5 files with room for 2 post 3, then 3, then 3.
                for (file in tempFiles) {
                    if (viewModel.isFileLimitReached()) {
                        val remaining = tempFiles.size - acceptedCount
                        viewModel.tooManyFilesLiveData.value = FileLimitState(remaining)
                    } else {
                        viewModel.addAttachmentFrom(file)
                        acceptedCount++
                    }
                }
            }

            viewModel.loadStateLiveData.value = RequestState.SUCCESS
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e("ActionViewModel", "copyTransactionTo: errorCode=$errorCode, message=$message")
            viewModel.loadStateLiveData.value = RequestState.FAILURE
        }
    }

    /**
     * Success posts ItemPayload(230) and then COMMITTED; failure posts FAILED with the error.
     */
    class UpdateFlowStepCallback(private val viewModel: ActionViewModel) : Callback<Void?> {
        override fun onCompleted(response: Void?) {
            Log.d("ActionViewModel", "updateFlowStep: ")
            EventBus.getDefault().post(ItemPayload(230))
            viewModel.stateLiveData.value = CommitStatus.COMMITTED
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.e("ActionViewModel", "updateFlowStep: errorCode=$errorCode, message=$message")
            viewModel.stateLiveData.value = CommitStatus.FAILED
            viewModel.errorLiveData.value = ActionCommitError(errorCode, message)
        }

    }

    /**
     * Runs after the invites and sends the transaction's title, description and due date, together
     * with the signature parameters, to updateFlowStep, reporting through UpdateFlowStepCallback.
     */
    class InviteThenUpdateAction(
        private val transactionInteractor: TransactionApiImpl,
        private val transaction: BinderTransaction,
        private val signatureFlowParams: SignatureFlowParams?,
        private val viewModel: ActionViewModel
    ) : () -> Unit {
        override fun invoke() {
            Log.d("ActionViewModel", "updateTempBaseObject: invite successfully!")
            transactionInteractor.updateFlowStep(
                this.transaction.title,
                this.transaction.getDescription(),
                this.transaction.getDueDate(),
                this.signatureFlowParams,
                UpdateFlowStepCallback(this.viewModel)
            )
        }

    }

    /**
     * Continuation bridge for a view token: an error resumes with null, never with an exception.
     */
    class ViewTokenCallback(private val continuation: Continuation<String?>) :
        Callback<String> {
        override fun onCompleted(response: String) {
            Log.d("ActionViewModel", "generateViewToken: viewToken=$response")
            continuation.resumeWith(Result.success(response))
        }

        override fun onError(errorCode: Int, message: String?) {
            Log.d("ActionViewModel", "generateViewToken: errorCode=$errorCode, message=$message")
            continuation.resumeWith(Result.success(null))
        }
    }

    /**
     * Launches TempBinderTokenCoroutine on the main dispatcher in the given scope.
     */
    class EditTransactionCoroutine(
        val viewModel: ActionViewModel,
        private val transaction: BinderTransaction,
        private val transactionInteractor: TransactionApiImpl
    ) {
        /**
         * Gets a view token for tempBinder. With a non-empty token it builds SignatureFlowParams
         * from the temp binder id, the token and the transaction, then runs the invites followed
         * by InviteThenUpdateAction. Without a token it fails with code 404.
         */
        class TempBinderTokenCoroutine(
            private val viewModel: ActionViewModel,
            private val transaction: BinderTransaction,
            private val transactionInteractor: TransactionApiImpl
        ) {
            suspend fun run() {
                val tempTokenGeneratedToken = this@TempBinderTokenCoroutine.viewModel.generateTempBinderViewToken()
                if (!TextUtils.isEmpty(tempTokenGeneratedToken)) {
                    val signatureFlowParams = SignatureFlowParams(
                        this.viewModel.tempBinder.getObjectId(), tempTokenGeneratedToken, this.transaction
                    )
                    this.viewModel.sendInviteRequest(
                        InviteThenUpdateAction(transactionInteractor, transaction, signatureFlowParams, viewModel)
                    )
                } else {
                    Log.w("ActionViewModel", "failed to generate temp binder view token.")
                    this.viewModel.stateLiveData.value = CommitStatus.FAILED
                    this.viewModel.errorLiveData.value = ActionCommitError(404, "no view token")
                }
            }
        }

        suspend fun run(scope: CoroutineScope) {
            scope.launch(Dispatchers.Main) {
                TempBinderTokenCoroutine(viewModel, transaction, transactionInteractor).run()
            }
        }
    }

    /**
     * Commits the stored request with no callback, like ResetFlowAction, but typed to
     * TransactionApiImpl.
     */
    class ClearFlowAction(private val transactionInteractor: TransactionApiImpl) : () -> Unit {
        override fun invoke() {
            transactionInteractor.commit(null)
        }

    }

    /**
     * Load listener for the temp binder. On success it binds the uploader and the file manager to
     * tempBinder, lists its files, and seeds one attachment from targetBinderId. When a flow step
     * is set it also caches the flow order and the flow from ActionTypeViewModel, then calls
     * onTempBinderLoaded. Unlike the listener in createTempConversation, it does not call
     * createFromActionTemplate.
     */
    class BinderLoadListener(private val viewModel: ActionViewModel, private val binder: UserBinder?) : BinderApi2.NoOpBinderEventListener() {
        override fun onRequestError(errorCode: Int, message: String?) {
        }

        /**
         * Logs listing errors and drops the listing result.
         */
        class SubFilesCallback : Callback<List<BinderFile>?> {
            override fun onError(errorCode: Int, message: String) {
                Log.e("ActionViewModel", "subscribeSubFiles(), errorCode={}, message={}", Integer.valueOf(errorCode), message)
            }

            override fun onCompleted(files: List<BinderFile>?) {
                // no implementation
            }

        }
        override fun onBinderLoadSuccess(online: Boolean) {
            Log.d("ActionViewModel", "onBinderLoadSuccess: ")
            viewModel.tempBinder.setObjectId(this.binder!!.getId())
            viewModel.fileUploader = InteractorFactory.getInstance().makeFileImportInteractor()
            val fileUploadInteractor = viewModel.fileUploader!!
            fileUploadInteractor.markMessageRead(viewModel.tempBinder)
            fileUploadInteractor.setChatContentFilteredListener(viewModel)
            viewModel.fileManager = BinderFileManager()
            val fileManager = viewModel.fileManager!!
            fileManager.signDocument(viewModel.tempBinder, viewModel, null)
            fileManager.fetchFiles(null, SubFilesCallback())
            val targetBinderId = viewModel.targetBinderId
            if (targetBinderId != null) {
                // The seeded entry is a BinderFile with targetBinderId as board id and the target
                // binder's object id. A draft state of 200 lists it directly; any other state
                // copies it from the target binder into tempBinder.
                val attachmentFile = BinderFile()
                attachmentFile.setBoardId(targetBinderId)
                val targetBinderIdString = viewModel.targetBinder?.getObjectId() ?: ""
                attachmentFile.setObjectId(targetBinderIdString)
                if (viewModel.draft.state == 200) {
                    viewModel.addAttachmentFrom(attachmentFile)
                } else {
                    val sourceBinderId = viewModel.targetBinder?.getObjectId() ?: ""
                    val filesList = listOf(attachmentFile)
                    viewModel.copyFilesFrom(sourceBinderId, filesList, null, viewModel.tempBinder.getObjectId(), null)
                }
            }
            // Cleared after use, so only this load seeds the entry.
            viewModel.targetBinderId = null
            if (viewModel.flowStep != null) {
                // When ActionTypeViewModel has no data, the order falls back to 0 and the flow to
                // null.
                viewModel.orderNumber = ActionTypeViewModel.getInstance()?.step?.orderNumber ?: 0f
                viewModel.flowSpec = ActionTypeViewModel.getInstance()?.folder
                Log.d("ActionViewModel", "onBinderLoadSuccess: cachedStepOrder=${viewModel.orderNumber}, cachedFlow=${viewModel.flowSpec}")
            }
            Log.d("ActionViewModel", "onBinderLoadSuccess: actionTemplate=${viewModel.templateTransaction}")
            viewModel.onTempBinderLoaded()
        }

    }

    /**
     * Image upload completion that stores the file under the uuid, notifies observers and runs
     * onFileAttached. Errors are recorded as FileUploadFailure, and the pending counter is not
     * touched here.
     */
    class CreateImageFileCallback(private val viewModel: ActionViewModel, private val fileInfo: FileInfo) :
        Callback<BinderFile?> {
        override fun onCompleted(result: BinderFile?) {
            Log.d("ActionViewModel", "createImageFile() onCompleted")
            viewModel.uploadedFiles.put(fileInfo.getUuid(), result!!)
            viewModel.fileUploadedLiveData.value = fileInfo
            viewModel.onFileAttached(result)
        }

        override fun onError(errorCode: Int, message: String) {
            Log.e("ActionViewModel", "createImageFile() onError, errorCode={}, message={}", Integer.valueOf(errorCode), message)
            viewModel.recordFileFailure(fileInfo, FileUploadFailure(errorCode, message))
        }
    }
}
