/*
 * Imports files into a binder folder from content URIs, local paths, media items, PDFs and
 * whiteboard pages, and creates boards through a local sync or a temporary binder. Each upload
 * first asks findNextFileName for a name that does not clash with the folder's current files. It
 * then hands the file to fileImportInteractor, and only in the success callback does the send
 * happen. pendingCount is shared by all the batch paths: it is set to the batch size, lowered once
 * per finished or rejected item, and the import progress is hidden when it reaches zero or below.
 * setupBinder must run before any upload, setContentFilteredListener or cleanup, because it
 * creates both lateinit interactors from binder. When chatController has an upload or more-files
 * listener, the files go to that listener instead of being uploaded here.
 */
package app.addfile

import android.net.Uri
import android.text.TextUtils
import app.binder.model.BinderElement
import app.mivibex.MiviBexPresenter
import app.board.helpers.LocalBoardUtils
import app.callback.BinderFileInteractor
import app.callback.BinderFileManager
import app.callback.BinderRequests
import app.callback.Callback
import app.callback.ChatFileCreator
import app.callback.ChatMessageApi
import app.callback.PageController
import core.AppContext
import app.media.MediaProcessTask.MediaItem
import app.media.MediaProcessTask.VideoInfo
import app.payload.ActionEvent
import app.payload.ItemPayload
import app.signing.FileInfo
import app.util.EntityFileUtil
import app.util.PostActivityUtil
import app.util.TempBinderHelper
import app.util.UserCapUtil
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderPage
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.BasePresenter
import com.belrazo.binder.ui.util.FileSizeFormatter
import com.belrazo.binder.ui.util.UiUtils
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener
import com.belrazo.sdk.chat.impl.ChatControllerImpl
import com.belrazo.sdk.chat.model.ChatContent
import com.belrazo.sdk.chat.model.UploadFilesData
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import galdaza.MeetStateHolder
import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference

/**
 * Subclasses pick the view type T. Neither binder nor userBinder is assigned in this class, so a
 * subclass must set binder before calling setupBinder, which reads it.
 */
abstract class AddFilePresenter<T : StatusView> : BasePresenter<T, UserBinder>() {

    /**
     * Read by setupBinder and by the routing methods, which pass it to
     * MeetStateHolder.setBindingPair and take binder.totalSize from it.
     */
    protected lateinit var binder: Binder2
    /**
     * Read only by syncLocalBoard, for isLocal and boardId.
     */
    protected lateinit var userBinder: UserBinder
    /**
     * Created as a ChatFileCreator in setupBinder; every send in this class goes through it. Any
     * access before setupBinder throws UninitializedPropertyAccessException.
     */
    protected lateinit var fileImportInteractor: ChatMessageApi
    /**
     * Batch counter. For example, three URIs set it to 3, each result lowers it by one, and the
     * third result brings it to 0 and hides progress. Single uploads through uploadNamedFile or
     * uploadPdfFile lower it without setting it first, so it can go below zero; the <= 0 test
     * still hides progress in that case. createVideoFile, createImageFile and createLocationFile
     * do not use it.
     */
    var pendingCount: Int = 0
    /**
     * Created in setupBinder; used only by findNextFileName to list the folder's existing files.
     */
    protected lateinit var binderFileFolderInteractor: BinderFileInteractor
    /**
     * Null unless a subclass sets it. Its listeners decide whether uploadFiles, onMeetInvite and
     * handleMoreFiles hand off their work or do it locally.
     */
    protected var chatController: ChatControllerImpl? = null
    /**
     * Written only by the loadMembers success callback in loadElements, and read back right after
     * that call.
     */
    private val pendingElements = AtomicReference<List<BinderElement>>()


    companion object {
        private const val TAG = "AddFilePresenter"
    }


    /**
     * Reports the unique name through callback.onCompleted. A fetch failure is passed on to
     * callback.onError.
     */
    private fun findNextFileName(binderFolder: BinderFolder?, name: String?, callback: Callback<String>) {


        // The folder listing must arrive before a name can be chosen. Every caller therefore does
        // its upload inside the callback passed here, never right after this call.
        binderFileFolderInteractor.fetchFiles(binderFolder, object : Callback<List<BinderFile>> {
            override fun onCompleted(binderFiles: List<BinderFile>?) {

                // A null name is passed on as an empty string. The uniqueness rule itself lives in
                // EntityFileUtil.buildUniqueNameFrom, which compares against the fetched list.
                val fileName = EntityFileUtil.buildUniqueNameFrom(name ?: "", binderFiles)

                callback.onCompleted(fileName)
            }

            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "subscribeSubFiles(), errorCode={}, message={}",
                    errorCode,
                    s
                )

                // Failure goes only to the caller's onError. Each caller decides for itself
                // whether to lower pendingCount or show a message.
                callback.onError(errorCode, s)
            }
        })
    }

    /**
     * Builds its own PageController for the given page. It returns the list stored by the success
     * callback, or null when nothing has been stored yet.
     */
    private fun loadElements(binderPage: BinderPage?): List<BinderElement>? {

        val pageInteractor: BinderRequests =
            PageController()
        // The page is bound before loadMembers, with a null listener, so the controller knows
        // which page's elements to load.
        pageInteractor.bindListener(binderPage, null)
        pageInteractor.loadMembers(object : Callback<List<BinderElement>> {
            override fun onCompleted(baseShapes: List<BinderElement>) {
                pendingElements.set(baseShapes)
            }

            override fun onError(errorCode: Int, s: String) {
                // Failure is only logged. pendingElements keeps any value it already had, and that
                // value is what gets returned below.
                Log.e(
                    TAG,
                    "subscribeElements(), errorCode={}, message={}",
                    errorCode,
                    s
                )
            }
        })
        // The value read here is whatever onCompleted had stored by the time loadMembers returned.
        return pendingElements.get()
    }

    /**
     * Used by uploadUris with a null callback, so batch results reach the user only through
     * pendingCount and the view's showMessage.
     */
    private fun uploadFile(
        binderFolder: BinderFolder?,
        file: FileInfo,
        callback: Callback<BinderFile>?
    ) {
        Log.d(
            TAG,
            "uploadFile(), file={}",
            file
        )
        // Invalid files are rejected before any network call. pendingCount is decremented and
        // the callback gets 404.
        if (!FileSizeFormatter.isValidFile(file)) {
            Log.w(TAG, "uploadFile: invalid path")
            if (--pendingCount <= 0 && view != null) {
                view.hideImportProgress()
            }
            callback?.onError(404, "invalid file")
            return
        }
        // uploadUris replaces empty names with a random UUID before calling here, so on that path
        // the base name is never empty.
        val fileName = file.name
        findNextFileName(binderFolder, fileName, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                // An empty name ends this upload with no callback, no message and no change to
                // pendingCount.
                if (TextUtils.isEmpty(respFileName)) {
                    return
                }

                // A URI takes precedence over a path. If the URI is null and the path is empty,
                // nothing is sent and pendingCount is not lowered.
                if (file.uri != null) {
                    fileImportInteractor.uploadFileMessage(
                        binderFolder,
                        file.uri,
                        respFileName,
                        false,
                        null,
                        object : Callback<BinderFile> {

                            override fun onCompleted(binderFile: BinderFile) {
                                Log.d(
                                    TAG,
                                    "uploadMXFile onCompleted"
                                )
                                // Each outcome lowers pendingCount exactly once, whether it
                                // succeeds or fails, so the batch total always ends up counted.
                                if (--pendingCount <= 0 && view != null) {
                                    view.hideImportProgress()
                                }
                                callback?.onCompleted(binderFile)
                            }

                            override fun onError(errorCode: Int, s: String) {
                                Log.e(
                                    TAG,
                                    "uploadMXFile() onError, errorCode={}, " + "" + "message={}",
                                    errorCode,
                                    s
                                )
                                if (--pendingCount <= 0 && view != null) {
                                    view.hideImportProgress()
                                }
                                // On failure the user sees the message and the caller is also
                                // told. On success only the caller's callback runs.
                                view?.showMessage(errorCode, s)
                                callback?.onError(errorCode, s)
                            }
                        })
                } else if (!TextUtils.isEmpty(file.path)) {

                    // The path branch uses sendTextMessage with the file system path in place of a
                    // URI. Its counting and reporting are the same as in the URI branch.
                    fileImportInteractor.sendTextMessage(
                        binderFolder,
                        file.path,
                        respFileName,
                        false,
                        null,
                        object : Callback<BinderFile> {
                            override fun onCompleted(binderFile: BinderFile) {
                                Log.d(
                                    TAG,
                                    "uploadMXFile onCompleted"
                                )
                                if (--pendingCount <= 0 && view != null) {
                                    view.hideImportProgress()
                                }
                                callback?.onCompleted(binderFile)
                            }

                            override fun onError(errorCode: Int, s: String) {
                                Log.e(
                                    TAG,
                                    "uploadMXFile() onError, errorCode={}, " + "" + "message={}",
                                    errorCode,
                                    s
                                )
                                if (--pendingCount <= 0 && view != null) {
                                    view.hideImportProgress()
                                }
                                view?.showMessage(errorCode, s)
                                callback?.onError(errorCode, s)
                            }
                        })
                }
            }

            // The naming step failed, so nothing was sent. The item still counts as finished and
            // its error is shown, but unlike the invalid-file branch the caller's callback is not
            // called.
            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "findNextFileName() onError, errorCode={}, message={}",
                    errorCode,
                    s
                )
                if (--pendingCount <= 0 && view != null) {
                    view.hideImportProgress()
                }
                view?.showMessage(errorCode, s)
            }
        })
    }

    /**
     * A path that does not exist counts as finished for pendingCount. No message is shown and no
     * upload is made.
     */
    private fun uploadLocalFile(binderFolder: BinderFolder?, path: String) {
        val file = File(path)
        if (!file.exists()) {
            if (--pendingCount <= 0) {
                view?.hideImportProgress()
            }
            return
        }

        val fileName = file.name
        // Goes through the open uploadNamedFile, so a subclass override changes how every existing
        // local path is uploaded.
        uploadNamedFile(binderFolder, path, fileName)
    }

    /**
     * Returns false when the size limit rejects the list; this happens before progress is shown or
     * pendingCount is set. onMeetInvite ignores the result.
     */
    private fun uploadFilePaths(binderFolder: BinderFolder?, pathList: List<String>): Boolean {
        if (UserCapUtil.isFilesSizeExceeded(pathList)) {//限制文件的上传大小
            return false
        }

        // Check if any large files and show progress
        if (FileSizeFormatter.hasLargePath(pathList)) {
            view?.showImportProgress()
        }

        // Must be set before the loop, because uploadLocalFile lowers the count at once for a
        // missing file. For example, with two paths where the first is missing, the count goes
        // from 2 to 1 and progress stays up until the second upload finishes.
        pendingCount = pathList.size
        for (path in pathList) {
            uploadLocalFile(binderFolder, path)
        }
        return true
    }

    /**
     * Turns each URI into a FileInfo and uploads them as one counted batch. It returns false only
     * when the size limit rejects the list.
     */
    private fun uploadUris(binderFolder: BinderFolder?, uriList: List<Uri>?): Boolean {

        val fileInfoList = if (uriList == null) null else ArrayList<FileInfo>(uriList.size)
        if (uriList != null) {
            for (u in uriList) {
                val file = FileInfo.fromUri(AppContext.getContext(), u)

                // An empty display name is replaced with a random UUID string, so findNextFileName
                // always gets a non-empty base name.
                if (TextUtils.isEmpty(file.name)) {
                    file.name = UUID.randomUUID().toString()
                }
                fileInfoList?.add(file)
            }
        }

        if (UserCapUtil.isFileListSizeExceeded(fileInfoList)) {//限制文件的上传大小
            return false
        }

        // Check if any large files and show progress
        if (FileSizeFormatter.hasLargeFileInfo(fileInfoList)) {
            view?.showImportProgress()
        }

        // With a null uriList, pendingCount is left as it was and no upload starts.
        fileInfoList?.let { pendingCount = it.size }

        if (fileInfoList != null) {
            for (f in fileInfoList) {
                uploadFile(binderFolder, f, null)
            }
        }

        return true
    }

    /**
     * Shared by uploadNamedFile and uploadPdfFile. It always sends by path through sendTextMessage
     * and passes chatContent along unchanged.
     */
    private fun uploadResourceFile(
        binderFolder: BinderFolder?,
        path: String?,
        name: String?,
        chatContent: ChatContent?,
        callback: Callback<BinderFile>?
    ) {
        Log.d(
            TAG,
            "uploadResourceFile: content={}",
            chatContent
        )
        // The base name comes from MiviBexPresenter.getFileName with both path and name, and is
        // then made unique within the folder.
        val fileName = MiviBexPresenter.getFileName(path, name)
        findNextFileName(binderFolder, fileName, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                if (TextUtils.isEmpty(respFileName)) {
                    return
                }

                fileImportInteractor.sendTextMessage(
                    binderFolder,
                    path,
                    respFileName,
                    false,
                    chatContent,
                    object : Callback<BinderFile> {
                        override fun onCompleted(binderFile: BinderFile) {
                            Log.d(
                                TAG,
                                "uploadResourceFile onCompleted"
                            )
                            // Lowered on both outcomes, the same way as in uploadFile, so single
                            // uploads also hide progress when they finish.
                            if (--pendingCount <= 0 && view != null) {
                                view.hideImportProgress()
                            }
                            callback?.onCompleted(binderFile)
                        }

                        override fun onError(errorCode: Int, s: String) {
                            Log.e(
                                TAG,
                                "onError(), errorCode={}, message={}",
                                errorCode,
                                s
                            )
                            if (--pendingCount <= 0 && view != null) {
                                view.hideImportProgress()
                            }
                            view?.showMessage(errorCode, s)
                            callback?.onError(errorCode, s)
                        }
                    })
            }

            // No file was sent. The item is counted and its error shown, but the caller's callback
            // is not called, so uploadPdfFile posts no scan log for this case.
            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "onError(), errorCode={}, message={}",
                    errorCode,
                    s
                )

                if (--pendingCount <= 0 && view != null) {
                    view.hideImportProgress()
                }
                view?.showMessage(errorCode, s)
            }
        })
    }

    /**
     * Uploads one video outside the pendingCount batch. Progress is hidden directly on every
     * outcome that follows the naming step.
     */
    fun createVideoFile(info: VideoInfo?, binderFolder: BinderFolder?) {
        // Returns when info is null or has no URI, so the uploadFileMessage branch below is the
        // one that runs as long as info.uri still holds the value checked here.
        if (info?.uri == null) {
            Log.e(
                TAG,
                "createVideo(), info is null"
            )
            return
        }
        // A true result means the size is over the file or cloud limit. The method then stops with
        // only a log line and shows nothing to the user.
        if (UserCapUtil.checkFileOrCloudLimit(info.size)) {
            Log.w(
                TAG,
                "createVideoFile: exceed max file size!"
            )
            return
        }

        // Progress is only shown for sizes hasLargeSize treats as large, while hideImportProgress runs
        // on every outcome.
        if (FileSizeFormatter.hasLargeSize(longArrayOf(info.size))) {
            view?.showImportProgress()
        }
        val fileName = info.name
        findNextFileName(binderFolder, fileName, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                if (TextUtils.isEmpty(respFileName)) {
                    return
                }
                // One callback object serves both send branches, so success and failure are
                // handled the same way whichever branch runs.
                val binderFileCallback = object : Callback<BinderFile> {

                    override fun onCompleted(binderFile: BinderFile?) {
                        view?.hideImportProgress()

                    }

                    override fun onError(errorCode: Int, s: String) {
                        Log.e(
                            TAG,
                            "createVideoFile(), errorCode={}, message={}",
                            errorCode,
                            s
                        )
                        view?.hideImportProgress()
                        view.showMessage(errorCode, s)
                    }
                }
                if (info.uri != null) {
                    fileImportInteractor.uploadFileMessage(
                        binderFolder,
                        info.uri,
                        respFileName,
                        false,
                        null,
                        binderFileCallback
                    )
                } else if (!TextUtils.isEmpty(info.path)) {
                    fileImportInteractor.sendTextMessage(
                        binderFolder,
                        info.path,
                        respFileName,
                        false,
                        null,
                        binderFileCallback
                    )
                }
            }

            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "createVideoFile(), errorCode={}, message={}",
                    errorCode,
                    s
                )
                view?.hideImportProgress()
                view.showMessage(errorCode, s)
            }
        })
    }


    /**
     * The entity parameter is not read here. An override that skips super leaves both interactors
     * uninitialized, and every later upload would then throw.
     */
    open fun setupBinder(entity: UserBinder?) {
        fileImportInteractor = ChatFileCreator()
        // Each interactor is given binder right after it is created, before any upload can use it.
        fileImportInteractor.markMessageRead(binder)
        binderFileFolderInteractor = BinderFileManager()
        binderFileFolderInteractor.signDocument(binder, null, null)
    }

    /**
     * If chatController has an upload listener, the URIs are wrapped with binder.totalSize and a
     * null path list and handed to it; otherwise they are uploaded here.
     */
    open fun uploadFiles(uriList: List<Uri>?, folder: BinderFolder?) {
        if (chatController?.uploadFilesDataEventListener != null) {
            // The binder and folder pair is stored before onEvent fires, so it is in place when
            // the listener is called.
            MeetStateHolder.setBindingPair(binder, folder)
            val totalSize = binder.totalSize
            chatController?.uploadFilesDataEventListener?.onEvent(
                UploadFilesData(
                    totalSize,
                    null,
                    uriList
                )
            )
        } else {
            // The Boolean result is dropped, so a list rejected by the size limit gives no
            // feedback from this method.
            uploadUris(folder, uriList)
        }
    }

    fun onMeetInvite(payload: ItemPayload) {
        // payload.tag must be a BinderFolder, otherwise the cast throws. The data cast is
        // unchecked, so the element type is only checked when each path is used as a String.
        val folder = payload.tag as BinderFolder
        val pathList = payload.data as List<String>
        if (chatController?.uploadFilesDataEventListener != null) {
            MeetStateHolder.setBindingPair(binder, folder)
            val totalSize = binder.totalSize
            chatController?.uploadFilesDataEventListener?.onEvent(
                UploadFilesData(
                    totalSize,
                    pathList
                )
            )
        } else {
            // The local fallback uploads the paths as one counted batch through uploadFilePaths.
            uploadFilePaths(folder, pathList)
        }
    }

    open fun createLocationFile(
        info: MediaItem,
        binderFolder: BinderFolder?,
        fileName: String?
    ) {
        // fileName!! throws when fileName is null. Unlike the other creators, this method has no
        // empty-name check and does no pendingCount or view update; results are only logged.
        findNextFileName(binderFolder, fileName!!, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                // Passes width and height as Long, together with the preview path and extras, so
                // the location file is created with its metadata.
                fileImportInteractor.sendMessageWithMetadata(
                    binderFolder,
                    info.path,
                    respFileName,
                    info.width.toLong(),
                    info.height.toLong(),
                    info.previewPath,
                    info.extras,
                    false,
                    null,
                    object : Callback<BinderFile> {

                        override fun onCompleted(binderFile: BinderFile) {
                            Log.d(
                                TAG,
                                "createLocationFile onCompleted(),getName {}",
                                binderFile.name
                            )
                        }

                        override fun onError(errorCode: Int, s: String) {
                            Log.e(
                                TAG,
                                "createLocationFile onError(), errorCode={}, message={}",
                                errorCode,
                                s
                            )
                        }
                    })
            }

            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "createLocationFile onError(), errorCode={}, message={}",
                    errorCode,
                    s
                )
            }
        })
    }

    /**
     * Open hook for a single path upload with no chat content and no callback. uploadLocalFile
     * also goes through it.
     */
    open fun uploadNamedFile(binderFolder: BinderFolder?, path: String?, fileName: String?) {
        uploadResourceFile(binderFolder, path, fileName, null, null)
    }



    fun setContentFilteredListener(listener: OnChatContentFilteredListener?) {
        // Needs setupBinder to have run first, because fileImportInteractor is lateinit.
        fileImportInteractor.setChatContentFilteredListener(listener)
    }


    override fun cleanup() {
        // Super is cleaned up first, then both interactors. Calling this before setupBinder throws
        // on the lateinit fields.
        super.cleanup()
        binderFileFolderInteractor.cleanup()
        fileImportInteractor.cleanup()
    }

    /**
     * info!! throws when info is null. The image is not part of a pendingCount batch and shows no
     * progress. A size-limit rejection returns with no message.
     */
    fun createImageFile(info: MediaItem?, binderFolder: BinderFolder?) {
        Log.d(
            TAG,
            "createImageFile(), path={}",
            info!!.path
        )
        if (UserCapUtil.isFileSizeExceededByPath(info.path)) {
            return
        }
        val fileName = MiviBexPresenter.getFileName(info.path, null)
        findNextFileName(binderFolder, fileName, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                if (TextUtils.isEmpty(respFileName)) {
                    return
                }
                // 如果为GIF则存Gif原文件
                if (!TextUtils.isEmpty(info.path) && UiUtils.isGifFile(info.path)) {
                    // This changes the caller's MediaItem. Once originalSize is true, info.path is
                    // also passed as the original-file argument; for example, a GIF path is sent
                    // twice, while other images pass null there unless originalSize was already
                    // set.
                    info.originalSize = true
                }

                fileImportInteractor.createMessageRequest(
                    binderFolder,
                    info.path,
                    respFileName,
                    info.width.toLong(),
                    info.height.toLong(),
                    info.previewPath,
                    if (info.originalSize) info.path else null,
                    false,
                    null,
                    object : Callback<BinderFile> {

                        override fun onCompleted(binderFile: BinderFile?) {
                            Log.d(
                                TAG,
                                "createImageFile() onCompleted"
                            )
                        }

                        override fun onError(errorCode: Int, s: String) {
                            Log.e(
                                TAG,
                                "createImageFile() onError, errorCode={}, message={}",
                                errorCode,
                                s
                            )
                            view?.showMessage(errorCode, s)
                        }
                    })
            }

            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "findNextFileName() onError, errorCode={}, message={}",
                    errorCode,
                    s
                )
                view.showMessage(errorCode, s)
            }
        })
    }


    /**
     * A null list is logged and ignored, and an empty list does nothing. Each item is created on
     * its own through createImageFile, with no shared count.
     */
    fun createImageFiles3(
        imageList: List<MediaItem>?,
        binderFolder: BinderFolder?
    ) {
        Log.d(
            TAG,
            "createImageFiles()"
        )
        if (imageList == null) {
            Log.e(
                TAG,
                "Oops! createImageWithGroup(), model is null"
            )
            return
        }

        if (imageList.size > 0) {

            for (item in imageList) {
                createImageFile(
                    item, binderFolder
                )
            }
        }
    }

    /**
     * A local board is synced first, and the response string is used as the email to look up a
     * UserBinder. A CREATE_WHITEBOARD event is then posted on EventBus. For a board that is not
     * local, the work is passed to TempBinderHelper with the same folder, offset, limit and
     * template.
     */
    fun syncLocalBoard(
        binderFolder: BinderFolder?,
        offset: Int,
        limit: Int,
        templateId: String?
    ) {
        if (userBinder.isLocal) {
            LocalBoardUtils.syncLocalBoard(userBinder.boardId, object : Callback<String> {
                override fun onCompleted(s: String?) {
                    Log.i(TAG, "syncLocalBoard: response={}", s)
                    val interactor = InteractorFactory.getInstance().makeUserBindersInteractor()
                    // s!! throws when the sync reports success with a null response.
                    interactor.fetchUserBinderByEmail(s!!, object : Callback<UserBinder> {
                        override fun onCompleted(userBinder: UserBinder) {
                            Log.i(
                                TAG,
                                "queryBinder: success==" + userBinder
                            )
                            // The callback parameter userBinder shadows the field, so the board ID
                            // is taken from this presenter's field while the fetched UserBinder
                            // goes into the event.
                            val event = ActionEvent(
                                ActionEvent.Trigger.CREATE_WHITEBOARD, this@AddFilePresenter.userBinder.boardId,
                                userBinder
                            )
                            // The folder and template ID travel in the event's entity and body
                            // fields for whoever handles CREATE_WHITEBOARD.
                            event.entity = binderFolder
                            event.body = templateId
                            EventBus.getDefault().post(event)
                        }

                        override fun onError(errorCode: Int, s: String) {
                            Log.e(
                                TAG,
                                "queryBinder: errorCode={}, message={}",
                                errorCode,
                                s
                            )
                        }
                    })
                }

                override fun onError(errorCode: Int, s: String) {
                    Log.e(
                        TAG,
                        "syncLocalBoard: errorCode={}, message={}",
                        errorCode,
                        s
                    )
                }
            })
        } else {
            TempBinderHelper.createUserBinder(binderFolder, offset, limit, templateId)
        }
    }

    /**
     * Upload errors are already shown by uploadResourceFile, so this callback only acts on
     * success, posting a scan log tagged "PDF".
     */
    fun uploadPdfFile(binderFolder: BinderFolder?, path: String?, fileName: String?) {
        uploadResourceFile(binderFolder, path, fileName, null,
            object : Callback<BinderFile> {

                override fun onCompleted(binderFile: BinderFile?) {
                    PostActivityUtil.postFileScannedLog(binderFile, "PDF")
                }

                override fun onError(errorCode: Int, s: String) {
                }
            })
    }


    /**
     * Collects the svgTag of each element on the source page, creates a new file under a unique
     * name, and copies each tag onto the new file's first page. The copy happens only when entity
     * is non-null.
     */
    fun createWhiteboardFile(
        binderFolder: BinderFolder?,
        offset: Int,
        limit: Int,
        name: String,
        entity: BinderPage?
    ) {
        // loadElements returns at once, so the tags are whatever pendingElements held at that
        // moment; a null result leaves baseShapes empty.
        val assignees = loadElements(entity)
        val baseShapes = ArrayList<String>()
        assignees?.let {
            for (baseShape in it) {
                val tag = baseShape.svgTag
                baseShapes.add(tag)
            }
        }

        findNextFileName(binderFolder, name, object : Callback<String> {
            override fun onCompleted(respFileName: String?) {
                // offset, limit and the unique name are passed through to fetchMessages, whose
                // callback returns the created BinderFile.
                fileImportInteractor.fetchMessages(binderFolder, offset, limit, respFileName,
                    false, object : Callback<BinderFile> {

                        override fun onCompleted(binderFile: BinderFile) {
                            entity?.let {
                                val requests: BinderRequests =
                                    PageController()
                                // A fresh PageController is bound to the new file's first page
                                // before the tags are sent to it one by one.
                                requests.bindListener(binderFile.firstPage, null)
                                for (tag in baseShapes) {
                                    requests.fetchBinder(tag, 0, null, true)
                                }
                            }
                        }

                        override fun onError(errorCode: Int, s: String) {
                            Log.e(
                                TAG,
                                "createWhiteboardFile, errorCode={}, message={}",
                                errorCode,
                                s
                            )
                        }
                    })
            }

            override fun onError(errorCode: Int, s: String) {
                Log.e(
                    TAG,
                    "createWhiteboardFile, errorCode={}, message={}",
                    errorCode,
                    s
                )
            }
        })
    }

    /**
     * Passes the more-files action to the chat controller's listener, if one is set.
     *
     * @param folder The folder entity
     * @return true if a listener took the action
     */
    fun handleMoreFiles(folder: BinderFolder?): Boolean {
        if (chatController != null && chatController?.moreFilesActionListener != null) {
            // The binding pair is stored before onAction(null, null) fires, the same order used in
            // uploadFiles and onMeetInvite.
            MeetStateHolder.setBindingPair(binder, folder)
            chatController?.moreFilesActionListener?.onAction(null, null)
            return true
        }
        return false
    }

}
