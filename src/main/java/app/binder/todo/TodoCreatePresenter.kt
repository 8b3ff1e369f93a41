package app.binder.todo

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import api.ApiResponse
import app.binder.model.BoardUser
import app.board.SessionManager
import app.callback.BinderApi2
import app.callback.BinderFileInteractor
import app.callback.BinderInteractor
import app.callback.Callback
import app.callback.ChatMessageApi
import app.callback.ProfileInteractorImpl
import app.callback.TaskRepository
import app.callback.UserBinderInteractor
import app.signing.FileInfo
import app.util.EntityFileUtil
import app.util.PhoneFormatter
import app.util.UserCapUtil
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.sdk.chat.controller.ChatContentFilter
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener
import com.belrazo.sdk.chat.model.ChatContent
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import logging.LogTags
import todo.Assignee

/**
 * Serves as the AcknowledgeView presenter and also as the chat content filter listener that
 * uploadFiles registers on mFileImportInteractor.
 */
class TodoCreatePresenter: AcknowledgeView, OnChatContentFilteredListener {

    lateinit var mView: AttachmentListView
    lateinit var mUserBinderInteractor: UserBinderInteractor
    lateinit var mBinderTodoInteractor: TaskRepository
    lateinit var mTodoProfileInteractor: BinderInteractor
    lateinit var mFileFolderInteractor: BinderFileInteractor
    lateinit var mBinderInteractor: BinderApi2
    lateinit var mFileImportInteractor: ChatMessageApi

    /**
     * Non-null copy of the files passed to submitAcknowledgement; it is cleared and refilled on
     * each call and uploaded only after searchTasks returns a task.
     */
    val selectedFiles: MutableList<FileInfo> = mutableListOf()

    /**
     * Outstanding uploads: uploadFiles sets it to the file count, and each file result lowers it;
     * submitTodo runs once it reaches zero or below.
     */
    private var pendingUploadCount = 0

    /**
     * Set when fetchUserBinder completes; submitTodo and uploadFiles later read its boardId.
     */
    private var userBinder : UserBinder? = null

    /**
     * Task returned by searchTasks; createTodoItem does nothing while this is null.
     */
    private var todoBinder: TaskEntity? = null

    /**
     * Folder id from the latest submitAcknowledgement call, forwarded to leaveMessage.
     */
    private var folderId: Long = 0

    /**
     * Files whose upload succeeded; it is cleared for each submission and later passed to
     * deleteItems.
     */
    private val uploadedResources: MutableList<BinderFile> = mutableListOf()

    /**
     * Main-thread handler for the one-second retry in createTodoItem; cleanup removes its pending
     * posts.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())

    private fun submitTodo() {
        mTodoProfileInteractor.registerListener(todoBinder, null)
        mTodoProfileInteractor.deleteItems(ArrayList<EntityBase>(uploadedResources), object : Callback<Void> {
            override fun onCompleted(result: Void?) {
                createTodoItem(userBinder?.boardId, todoBinder, folderId)
            }

            override fun onError(errorCode: Int, errorMessage: String?) {
                // Code 3000 turns force reading on; any other code turns it off. The other error
                // handlers follow the same rule.
                mView.setForceReading(errorCode == 3000)
            }
        })
    }

    /**
     * Lists the files in folder (null in every call here) and uses EntityFileUtil to make name
     * unique among them before handing it to callback.
     */
    private fun loadSubFiles(folder: BinderFolder?, name: String, callback: Callback<String>) {
        mFileFolderInteractor.fetchFiles(folder, object : Callback<List<BinderFile>> {
            override fun onCompleted(list: List<BinderFile>?) {
                callback.onCompleted(EntityFileUtil.buildUniqueNameFrom(name, list))
            }
            override fun onError(errorCode: Int, message: String) {
                Log.e(LogTags.TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                // A failed listing is passed on through onError, so uploadFile counts that file as
                // finished.
                callback.onError(errorCode, message)
            }
        })
    }

    private fun createTodoItem(binderId: String?, todo: TaskEntity?, folderId: Long) {
        todo?.let {
            if (todo.sequence > 0) {
                SessionManager.getInstance().orgManager.leaveMessage(binderId, todo.sequence, folderId, object : Callback<ApiResponse> {
                    override fun onCompleted(response: ApiResponse) {
                        mView.showAssignee(Assignee(response.data?.getString("board_id")
                                ?: "", response.data?.getInt("todo_sequence").toString()))
                    }

                    override fun onError(errorCode: Int, errorMsg: String?) {
                        mView.setForceReading(errorCode == 3000)
                    }
                })
            } else {
                // The todo has no sequence yet; try again after a second.
                mainHandler.postDelayed({
                    createTodoItem(binderId, todo, folderId)
                }, 1000L)
            }
        }
    }

    /**
     * Returns early and hides loading when UserCapUtil reports the list as too large, so no upload
     * starts and pendingUploadCount keeps its previous value.
     */
    private fun uploadFiles(folder: BinderFolder?, files: List<FileInfo>) {
        if (UserCapUtil.isFileListSizeExceeded(files)) {
            mView.hideLoading()
            return
        }
        mFileImportInteractor.markMessageRead(Binder2(userBinder?.boardId))
        mFileImportInteractor.setChatContentFilteredListener(this)
        // Set to the total before any upload starts, so a result that arrives during the loop
        // cannot bring the count to zero while files are still unsent.
        pendingUploadCount = files.size
        for (fileInfo in files) {
            uploadFile(folder, fileInfo, null)
        }
    }

    /**
     * Drops any pending createTodoItem retry first, then cleans up each interactor. setData must
     * have run already, because reading an unset lateinit property throws.
     */
    override fun cleanup() {
        mainHandler.removeCallbacksAndMessages(null)
        mUserBinderInteractor.cleanup()
        mBinderTodoInteractor?.cleanup()
        mTodoProfileInteractor?.cleanup()
        mFileFolderInteractor?.cleanup()
        mBinderInteractor?.cleanup()
        mFileImportInteractor?.cleanup()
    }

    override fun detachView() {

    }

    /**
     * Must be called before submitAcknowledgement or cleanup. Each call replaces every interactor
     * with a new one from InteractorFactory, and the argument is ignored.
     */
    override fun setData(interactors: Void?) {
        mUserBinderInteractor = InteractorFactory.getInstance().makeUserBindersInteractor()
        mBinderTodoInteractor = InteractorFactory.getInstance().makeBinderTodoListInteractor()
        mTodoProfileInteractor = InteractorFactory.getInstance().makeTodoProfileInteractor()
        mFileFolderInteractor = InteractorFactory.getInstance().makeBinderFileFolderInteractor()
        mBinderInteractor = InteractorFactory.getInstance().makeBinderInteractor()
        mFileImportInteractor = InteractorFactory.getInstance().makeFileImportInteractor()
    }

    /**
     * Size is checked before type. Oversized content is rejected and dismisses the view, content
     * of a rejected type shows the empty state, and anything else is accepted.
     */
    override fun onChatContentFiltered(content: ChatContent?, filter: ChatContentFilter?) {
        if (!UiUtils.isContentSizeAccepted(content)) {
            filter?.handle(false)
            mView.dismiss()
        } else if (!UiUtils.isContentTypeAccepted(content)) {
            filter?.handle(false)
            mView.showEmpty()
        } else {
            filter?.handle(true)
        }
    }

    /**
     * Replaces selectedFiles with the non-null entries of mFiles, so [a, null, b] becomes [a, b].
     * It also clears uploadedResources before any network call.
     */
    override fun submitAcknowledgement(topic: String?, name: String?, email: String?, description: String?, mFiles: List<FileInfo?>, folderId: Long) {

        this.folderId = folderId
        selectedFiles.clear()
        selectedFiles.addAll(mFiles.filterNotNull())
        uploadedResources.clear()

        fetchUserBinder(object : Callback<UserBinder> {
            override fun onCompleted(binder: UserBinder?) {

                userBinder = binder

                mBinderInteractor?.cleanup()
                mBinderInteractor?.addEventListener(object : BinderApi2.BinderEventListener {
                    override fun onConnected() {
                    }

                    override fun onDisconnected() {

                    }

                    override fun onError2(code: Int, message: String?) {

                    }

                    override fun onFailure(code: Int, message: String?) {
                        mView.setForceReading(code == 3000)
                    }


                    override fun onSyncStarted() {

                    }

                    override fun onProgress(progress: Int) {

                    }

                    override fun onSyncCompleted() {

                    }

                    // Per-listener flag. Each submitAcknowledgement call registers a new listener,
                    // so the flag starts unset for every submission.
                    private var taskRequested = false

                    // Task creation happens only here, on the first online change, true or false;
                    // submitAcknowledgement alone creates nothing.
                    override fun onBinderLoadSuccess(isOnline: Boolean) {
                        if (taskRequested) return
                        taskRequested = true

                        val binderInfo = ProfileInteractorImpl.getInstance().currentUser
                        // Builds text such as "Client Name: Q\nEmail: q@x\n\nbody". The User ID
                        // and Phone lines appear only when their values are non-empty. A null
                        // name, email or description is written as "null".
                        val stringBuffer = StringBuffer()
                        stringBuffer.append("Client Name: " + name)
                        stringBuffer.append("\n")
                        if (!TextUtils.isEmpty(binderInfo.getUniqueId())) {
                            stringBuffer.append("User ID: " + binderInfo.getUniqueId())
                            stringBuffer.append("\n")
                        }
                        stringBuffer.append("Email: " + email)
                        stringBuffer.append("\n")

                        // Falls back to the display phone number when the plain one is empty; the
                        // !! below is reached only after the non-empty check.
                        var phoneNumber: String? = binderInfo.getPhoneNumber()
                        if (TextUtils.isEmpty(phoneNumber)) {
                            phoneNumber = binderInfo.getDisplayPhoneNumber()
                        }
                        if (!TextUtils.isEmpty(phoneNumber)) {
                            stringBuffer.append("Phone: " + PhoneFormatter.formatPhoneNumber(phoneNumber!!))
                            stringBuffer.append("\n")
                        }

                        stringBuffer.append("\n")
                                .append(description)
                        val binder2 = Binder2(binder?.boardId)

                        mBinderTodoInteractor?.watchTasks(binder2, null)
                        mBinderTodoInteractor?.searchTasks(topic, stringBuffer.toString(), null,
                                0, 0, object : Callback<TaskEntity> {
                            override fun onCompleted(todo: TaskEntity?) {

                                todoBinder = todo

                                // Files are uploaded with a null folder, so loadSubFiles and both
                                // upload calls receive null as the folder.
                                if (selectedFiles.isEmpty()) {
                                    createTodoItem(binder?.boardId, todoBinder, folderId)
                                } else {
                                    mFileFolderInteractor.signDocument(binder2, null, null)
                                    uploadFiles(null, selectedFiles)
                                }
                            }

                            override fun onError(errorCode: Int, errorMessage: String?) {
                                mView.setForceReading(errorCode == 3000)
                            }
                        })
                    }

                    override fun onEntitiesAddedEvent(entities: MutableList<BoardUser>?) {

                    }


                    override fun onEntityChanged(entity: BoardUser?, updatedPropsMask: Long) {

                    }

                    override fun onCleared() {

                    }

                    override fun onEntitiesUpdatedEvent(entities: MutableList<BoardUser>?) {

                    }

                    override fun onRefreshed() {

                    }

                    override fun onEntitiesRemovedEvent(entities: MutableList<BoardUser>?) {

                    }

                    override fun onRequestError(errorCode: Int, message: String?) {

                    }

                    override fun onRecordChanged(record: BinderApi2.BinderRecord?) {

                    }
                })
                // Runs only for a non-null binder and only after the listener above is registered,
                // so load events from this fetch can reach it.
                binder?.let { mBinderInteractor?.fetchBinderInfo(it.boardId, null) }
            }
            override fun onError(errorCode: Int, errorMessage: String?) {
                mView.setForceReading(errorCode == 3000)
            }
        })
    }

    /**
     * Asks a newly made user binders interactor, not mUserBinderInteractor, for the current user's
     * binder.
     */
    private fun fetchUserBinder(callback: Callback<UserBinder>) {
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchMyUserBinder(callback)
    }

    /**
     * The unique name from loadSubFiles becomes the upload name; callback is null in every call
     * from uploadFiles.
     */
    private fun uploadFile(folder: BinderFolder?, fileInfo: FileInfo, callback: Callback<BinderFile>?) {
        val fileName = fileInfo.name
        loadSubFiles(folder, fileName, object : Callback<String> {
            override fun onCompleted(name: String?) {
                if (!TextUtils.isEmpty(name)) {
                    val uploadCallback = object : Callback<BinderFile> {
                        override fun onCompleted(response: BinderFile) {
                            uploadedResources.add(response)

                            Log.d(LogTags.TAG, "uploadResourceFile onCompleted")
                            --pendingUploadCount
                            // submitTodo runs when the last result, success or error, brings the
                            // count to zero.
                            if (pendingUploadCount <= 0) {
                                submitTodo()
                            }
                            callback?.onCompleted(response)
                        }

                        override fun onError(errorCode: Int, message: String) {
                            Log.e(LogTags.TAG, "onError(), errorCode={}, message={}", errorCode, message)
                            --pendingUploadCount
                            if (pendingUploadCount <= 0) {
                                submitTodo()
                            }
                            mView.showFileError(errorCode, message)
                            callback?.onError(errorCode, message)
                        }
                    }
                    // A uri takes precedence; path is used only when uri is null and path is
                    // non-empty.
                    if (fileInfo.uri != null) {
                        mFileImportInteractor.uploadFileMessage(folder, fileInfo.uri, name, false, null, uploadCallback)
                    } else if (!TextUtils.isEmpty(fileInfo.path)) {
                        mFileImportInteractor.sendTextMessage(folder, fileInfo.path, name, false, null, uploadCallback)
                    }
                }
            }

            // A failed listing counts as a finished file. Only this path also hides progress when
            // it is the last file.
            override fun onError(errorCode: Int, message: String) {
                Log.e(LogTags.TAG, "onError(), errorCode={}, message={}", errorCode, message)
                --pendingUploadCount
                if (pendingUploadCount <= 0) {
                    submitTodo()
                    mView.hideProgress()
                }
                mView.showFileError(errorCode, message)
            }
        })
    }

    /**
     * Throws on a null view because of !!. Must run before any callback reaches mView.
     */
    override fun attachView(view: AttachmentListView?) {
        this.mView = view!!
    }
}
