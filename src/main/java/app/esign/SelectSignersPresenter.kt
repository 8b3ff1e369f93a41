/*
 * Copies a signature file into a destination binder, matches its signees against the chosen
 * signers, gives it a unique title and then asks the view to show it. requestSignatures is the
 * single entry point and re-enters itself: when canBeDeleted is true it first opens the user's own
 * binder, when the target binder is local it syncs it and retries with the new board id, and when
 * an earlier copy is held in signatureFile it deletes that record and retries. Once a copy exists,
 * control passes through assignSigners, optionally removeSigners, updateSigners, uploadFile and
 * findUniqueName, one callback after another. setData must run before requestSignatures because it
 * creates mInteractorImpl, and most failures hide progress and set the sign button from the error
 * code.
 */
package app.esign

import app.binder.model.BinderElement
import app.binder.model.BoardUser
import app.board.helpers.LocalBoardUtils
import app.callback.BinderFileManager
import app.callback.BinderApi2.BinderEventListener
import app.callback.BinderApi2.BinderRecord
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.SignatureFileManager
import app.payload.ActionEvent
import app.payload.ItemPayload
import app.util.EntityFileUtil
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.SignatureRequest
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.binder.ui.base.Presenter
import com.belrazo.sdk.common.impl.InteractorFactory
import com.belrazo.util.Log
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Presenter that copies a signature file into a binder and assigns the selected signers.
 */
class SelectSignersPresenter : Presenter<ESignView, Void> {

    /**
     * Set only through attachView and cleared by detachView; every callback reaches the view
     * through ?., so results that arrive after detach are dropped.
     */
    var view: ESignView? = null
        private set

    /**
     * The copy made by the last copySignatureFile; while it is non-null, the next non-deletable
     * requestSignatures first deletes its record through openSession and clears it before copying
     * again.
     */
    private var signatureFile: SignatureFile? = null

    /**
     * Shared by createSignBinder, which replaces it, and openSession, which reuses it whenever it
     * is non-null, whatever binder id is passed; cleanup releases it.
     */
    private var session: BinderRepository? = null

    /**
     * Created in setData; any path that reaches copySignatureFile or the signer updates before
     * then throws UninitializedPropertyAccessException.
     */
    lateinit var mInteractorImpl: SignatureFileManager

    override fun detachView() {
        view = null
    }

    /**
     * Last server step of the signer changes: on success it moves on to titling through
     * uploadFile. On failure the sign button is enabled only when errorCode is 3000 and disabled
     * for any other code; the same rule recurs in the error handlers below.
     */
    private fun updateSigners(
        binderId: String,
        signFile: SignatureFile,
        jobIds: List<String>,
        signeeIds: List<String>,
        fileName: String
    ) {
        mInteractorImpl.updateSignatureSigners(
            binderId, signFile.id, jobIds, signeeIds,
            object : Callback<Void> {
                override fun onCompleted(result: Void?) {
                    uploadFile(signFile, fileName)
                }

                override fun onError(errorCode: Int, message: String?) {
                    view?.hideProgress()
                    view?.setSignButtonEnabled(errorCode == 3000)
                }

            })
    }

    /**
     * Pairs each signer with the signee at the same position in signFile.signees, so both lists
     * are expected in the same order and signees must be at least as long as signers. Locally
     * submitted signers go to jobIds and their elements are queued for deletion; the rest go to
     * deletedJobIds, with their user ids in deletedSignees.
     */
    private fun assignSigners(
        binderId: String,
        signFile: SignatureFile,
        signers: List<SignatureRequest>,
        fileName: String
    ) {
        val signees = signFile.signees
        val jobIds = ArrayList<String>()
        val deletedJobIds = ArrayList<String>()
        val deletedSignees = ArrayList<String>()
        val deletedElements = ArrayList<BinderElement>()

        for (item in signers) {
            val signee = signees[signers.indexOf(item)]
            if (item.isLocallySubmitted) {
                jobIds.add(signee.id)
                deletedElements.addAll(signee.elements)
            } else {
                deletedJobIds.add(signee.id)
                deletedSignees.add(item.signer.userId)
            }
        }

        // With no locally submitted signers nothing is deleted, and the remaining signee ids are
        // sent straight to updateSigners.
        if (jobIds.isEmpty()) {
            updateSigners(binderId, signFile, deletedJobIds, deletedSignees, fileName)
        } else {
            // Groups the queued elements by the page they sit on and issues one delete per page
            // that has any; pages with none send nothing.
            for (sp in signFile.pages) {
                val elements = ArrayList<BinderElement>()
                for (e in deletedElements) {
                    if (e.currentSignaturePage == sp.id) {
                        elements.add(e)
                    }
                }

                if (elements.isNotEmpty()) {
                    // Completion is not awaited: removeSigners below starts right after these
                    // requests are issued, and a success here does nothing further.
                    mInteractorImpl.deleteSignatureElements2(
                        signFile.objectId,
                        sp.id,
                        elements,
                        object : Callback<Void> {
                            override fun onCompleted(result: Void?) {
                            }

                            override fun onError(errorCode: Int, message: String?) {
                                view?.hideProgress()
                                view?.setSignButtonEnabled(errorCode == 3000)
                            }

                        })
                }
            }

            // Argument order matters: jobIds fills removeSigners' deletedJobIds, while
            // deletedJobIds and deletedSignees become its jobIds and signeeIds. Example: signers
            // [A submitted, B not] with signees [s0, s1] deletes s0, then updates with [s1.id] and
            // [B's userId].
            removeSigners(
                jobIds,
                signFile,
                binderId,
                deletedJobIds,
                deletedSignees,
                fileName
            )
        }
    }

    /**
     * Deletes the signees passed first, and only on success hands the other two lists on to
     * updateSigners.
     */
    private fun removeSigners(
        deletedJobIds: List<String>,
        signFile: SignatureFile,
        binderId: String,
        jobIds: List<String>,
        signeeIds: List<String>,
        fileName: String
    ) {
        mInteractorImpl.deleteSigners(deletedJobIds, signFile, object : Callback<Void> {
            override fun onCompleted(result: Void?) {
                updateSigners(binderId, signFile, jobIds, signeeIds, fileName)
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.hideProgress()
                view?.setSignButtonEnabled(errorCode == 3000)
            }

        })
    }

    /**
     * Sends no file data here: it picks a name with findUniqueName, renames the copy with
     * updateSignatureFileTitle, and only after that hides progress and shows the signature.
     */
    private fun uploadFile(signFile: SignatureFile, fileName: String) {
        findUniqueName(signFile.objectId, fileName, object : Callback<String> {
            override fun onCompleted(name: String) {
                mInteractorImpl.updateSignatureFileTitle(signFile, name, object : Callback<Void> {
                    override fun onCompleted(result: Void?) {
                        view?.hideProgress()
                        view?.showSignature(signFile)
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        view?.hideProgress()
                        view?.setSignButtonEnabled(errorCode == 3000)
                    }

                })
            }

            override fun onError(errorCode: Int, message: String?) {
                view?.hideProgress()
                view?.setSignButtonEnabled(errorCode == 3000)
            }

        })
    }

    /**
     * Lists the signed files of the binder named by objectId and reports a name through
     * callback.onCompleted exactly once. The name is replaced only when two or more existing files
     * already carry fileName; a single match keeps it. Example: existing names a, a, b with
     * fileName a count 2 and return buildUniqueName's result, while a, b return a.
     */
    private fun findUniqueName(objectId: String, fileName: String, callback: Callback<String>) {
        val binder = Binder2(objectId)
        val binderFileManager = BinderFileManager()
        // Called with the binder before fetchSignedFiles, so the fetch runs on a manager that has
        // already been given this binder.
        binderFileManager.signDocument(binder, null, null)
        binderFileManager.fetchSignedFiles(object : Callback<List<SignatureFile>> {
            override fun onCompleted(existingFiles: List<SignatureFile>) {
                val fileNames = ArrayList<String>(existingFiles.size)
                existingFiles.forEach { fileNames.add(it.name) }

                var hasDuplicate = 0
                for (name in fileNames) {
                    if (name == fileName) {
                        hasDuplicate++
                    }

                    // Stops scanning once a second match is seen, since the count only needs to
                    // reach 2.
                    if (hasDuplicate > 1) {
                        break
                    }
                }

                if (hasDuplicate > 1) {
                    callback.onCompleted(EntityFileUtil.buildUniqueName(fileName, fileNames))
                } else {
                    callback.onCompleted(fileName)
                }

                // The manager is released after the callback returns, on both the success and the
                // error path.
                binderFileManager.cleanup()
            }

            override fun onError(errorCode: Int, message: String) {
                // A failed listing falls back to the requested name, so a naming error never stops
                // the title update.
                callback.onCompleted(fileName)
                binderFileManager.cleanup()
            }
        })
    }

    /**
     * Undoes setData's EventBus registration and releases any open session.
     */
    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        session?.let {
            it.cleanup()
        }
    }

    /**
     * Each non-deletable pass calls showProgress, so the recursive retries below show it again.
     * Each successful branch either re-enters this method with changed arguments or reaches
     * copySignatureFile.
     */
    fun requestSignatures(
        originalBinderId: String,
        dstBinderId: String,
        signatureFileId: String,
        signers: List<SignatureRequest>,
        title: String,
        canBeDeleted: Boolean
    ) {
        // The deletable path shows no progress itself; createSignBinder re-enters with
        // canBeDeleted false and the user's binder id as the destination.
        if (canBeDeleted) {
            createSignBinder(originalBinderId, signatureFileId, signers, title)
        } else {
            view?.showProgress()
            // An earlier copy exists: its record is deleted and signatureFile cleared before the
            // retry, and the retry happens even if the delete fails.
            if (signatureFile != null) {
                openSession(dstBinderId, object : Callback<Void?> {
                    override fun onCompleted(result: Void?) {
                        signatureFile = null
                        requestSignatures(
                            originalBinderId, dstBinderId, signatureFileId,
                            signers, title, canBeDeleted
                        )
                    }

                    override fun onError(errorCode: Int, message: String?) {
                        signatureFile = null
                        requestSignatures(
                            originalBinderId, dstBinderId, signatureFileId,
                            signers, title, canBeDeleted
                        )
                    }
                })
            } else {
                val binder = Binder2(dstBinderId)
                // A local binder is synced first; the retry uses the id returned by the sync as
                // dstBinderId, while the posted ActionEvent still carries the old dstBinderId.
                if (binder.isLocal) {
                    LocalBoardUtils.syncLocalBoard(dstBinderId, object : Callback<String?> {
                        override fun onError(errorCode: Int, message: String?) {
                            view?.hideProgress()
                            view?.setSignButtonEnabled(errorCode == 3000)
                        }

                        override fun onCompleted(newBoardId: String?) {
                            val interactor = InteractorFactory.getInstance()
                                .makeUserBindersInteractor()
                            // newBoardId is asserted non-null, so a null id from the sync throws
                            // here.
                            interactor.fetchUserBinderByEmail(newBoardId!!, object : Callback<UserBinder> {
                                override fun onCompleted(userBinder: UserBinder) {
                                    Log.i("c", "queryBinder: success==$userBinder")
                                    EventBus.getDefault().post(
                                        ActionEvent(
                                            null,
                                            dstBinderId,
                                            userBinder
                                        )
                                    )

                                    requestSignatures(
                                        originalBinderId,
                                        newBoardId,
                                        signatureFileId,
                                        signers,
                                        title,
                                        canBeDeleted
                                    )
                                }

                                override fun onError(errorCode: Int, message: String) {
                                    Log.e(
                                        "SelectSignersForContentPresent",
                                        "queryBinder: errorCode={}, message={}",
                                        errorCode,
                                        message
                                    )
                                    view?.hideProgress()
                                    view?.setSignButtonEnabled(errorCode == 3000)
                                }
                            })
                        }
                    })
                } else {
                    mInteractorImpl.copySignatureFile(
                        originalBinderId,
                        dstBinderId,
                        signatureFileId,
                        true,
                        object : Callback<SignatureFile?> {
                            override fun onError(errorCode: Int, message: String?) {
                                view?.hideProgress()
                                view?.setSignButtonEnabled(errorCode == 3000)
                            }

                            // signatureFile is stored even when null, but signers are assigned
                            // only for a non-null copy.
                            override fun onCompleted(file: SignatureFile?) {
                                signatureFile = file
                                val signFile = signatureFile
                                if (signFile != null) {
                                    assignSigners(
                                        dstBinderId,
                                        signFile,
                                        signers,
                                        title
                                    )
                                }
                            }

                        })
                }
            }
        }
    }

    /**
     * Fetches the user's own binder and opens a session on it. requestSignatures runs from
     * onBinderLoadSuccess with canBeDeleted false, so it cannot return here. It runs once, on the
     * first onBinderLoadSuccess call, whatever the value passed.
     */
    private fun createSignBinder(
        originalBinderId: String,
        signatureFileId: String,
        signers: List<SignatureRequest>,
        fileName: String
    ) {
        InteractorFactory.getInstance().makeUserBindersInteractor()
            .fetchMyUserBinder(object : Callback<UserBinder?> {
                override fun onCompleted(userBinder: UserBinder?) {
                    // Any earlier session is released before a new one replaces it.
                    session?.cleanup()
                    session = BinderRepository()
                    // Local to this call, so each fetch of the user binder gets its own once-only
                    // guard.
                    var requested = false
                    session?.addEventListener(object : BinderEventListener {
                        override fun onCleared() {
                        }

                        override fun onProgress(progress: Int) {
                        }

                        override fun onConnected() {
                        }

                        override fun onDisconnected() {
                        }

                        override fun onSyncStarted() {
                        }

                        override fun onError2(errorCode: Int, message: String?) {
                        }

                        override fun onFailure(errorCode: Int, message: String?) {
                        }

                        override fun onBinderLoadSuccess(upToDate: Boolean) {
                            if (requested) return
                            requested = true
                            requestSignatures(
                                originalBinderId, userBinder!!.id, signatureFileId,
                                signers, fileName, false
                            )
                        }

                        override fun onRequestError(errorCode: Int, message: String?) {
                        }

                        override fun onSyncCompleted() {
                        }

                        override fun onEntitiesAddedEvent(users: List<BoardUser?>) {
                        }

                        override fun onRefreshed() {
                        }

                        override fun onEntitiesUpdatedEvent(users: List<BoardUser?>) {
                        }

                        override fun onEntitiesRemovedEvent(users: List<BoardUser?>) {
                        }

                        override fun onEntityChanged(user: BoardUser?, avatarLength: Long) {
                        }

                        override fun onRecordChanged(record: BinderRecord?) {
                        }

                    })

                    // Loading the user's binder is what later fires onBinderLoadSuccess above.
                    session?.fetchBinderInfo(userBinder!!.id, null)
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.hideProgress()
                    view?.setSignButtonEnabled(errorCode == 3000)
                }
            })
    }

    /**
     * On the first call, restoreItem waits until the session reports onBinderLoadSuccess. Later calls
     * reuse the session and restore at once. If signatureFile is null at that point, b is never
     * called.
     */
    private fun openSession(binderId: String, b: Callback<Void?>) {
        // A session is created only when none exists; its listener deletes the current
        // signatureFile record on every onBinderLoadSuccess, reading the field at that moment.
        if (session == null) {
            session = BinderRepository()
            session?.addEventListener(object : BinderEventListener {
                override fun onCleared() {
                }

                override fun onProgress(progress: Int) {
                }

                override fun onConnected() {
                }

                override fun onDisconnected() {
                }

                override fun onSyncStarted() {
                }

                override fun onError2(errorCode: Int, message: String?) {
                }

                override fun onFailure(errorCode: Int, message: String?) {
                }

                override fun onBinderLoadSuccess(upToDate: Boolean) {
                    val signFile = signatureFile
                    if (signFile != null) {
                        session?.deleteRecord(signFile, b)
                    }
                }

                override fun onRequestError(errorCode: Int, message: String?) {
                }

                override fun onSyncCompleted() {
                }

                override fun onEntitiesAddedEvent(users: List<BoardUser?>) {
                }

                override fun onRefreshed() {
                }

                override fun onEntitiesUpdatedEvent(users: List<BoardUser?>) {
                }

                override fun onEntitiesRemovedEvent(users: List<BoardUser?>) {
                }

                override fun onEntityChanged(user: BoardUser?, avatarLength: Long) {
                }

                override fun onRecordChanged(record: BinderRecord?) {
                }

            })

            // binderId is used only here, when the session is first created.
            session?.fetchBinderInfo(binderId, null)
        } else {
            signatureFile?.let { session?.deleteRecord(it, b) }
        }
    }

    override fun attachView(view: ESignView) {
        this.view = view
    }

    /**
     * Registering here means onSubscribeEvent receives events only between setData and cleanup.
     */
    override fun setData(v: Void?) {
        mInteractorImpl = SignatureFileManager()
        EventBus.getDefault().register(this)
    }

    /**
     * Only ItemPayload events of type 213 act, opening the signature pad; other types are ignored.
     */
    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        when (event.type) {
            213 -> {
                view?.showSignaturePad()
            }
        }
    }
}
