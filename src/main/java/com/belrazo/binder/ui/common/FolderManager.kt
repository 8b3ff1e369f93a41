/*
 * Keeps an in-memory view of one binder folder, or of the root when no folder is open: child
 * folders go in folderMap and files in fileMap, and change callbacks become events for the two UI
 * listeners. openFolder clears both maps and refills them through fetch callbacks on binderRepo,
 * folderRepo and transactionManager. The three listener objects then check incoming changes
 * against currentFolder, update the maps and forward only the items that concern the open folder.
 * A constructor flag chooses the legacy flow, where all signature files collapse into one folder
 * keyed "sign_folder", or the newer flow, where each signature file and each transaction with
 * references is its own folder.
 */
package com.belrazo.binder.ui.common

import android.text.TextUtils
import app.callback.BinderApi2
import app.callback.BinderFileInteractor
import app.callback.BinderFileManager
import app.callback.BinderRepository
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderFolder
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignFolder
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TxnFolder
import com.belrazo.binder.model.entity.PageEntity
import com.belrazo.util.Log

/**
 * Either listener may be null; every callback is made with a safe call, so a null listener only
 * means the maps are kept up to date with no events sent.
 */
class FolderManager(binder: Binder2, private val fileListener: EntityListListener?, private val folderListener: FolderListener?, enableLegacyFolders: Boolean, showSignFolders: Boolean) {

    // folder and file listener for the binder file managers
    private val binderListener = object : BinderFileInteractor.FolderListener {
        // When the open folder itself is among the removed ones, only onFolderChanged fires and
        // the method returns, so folderMap keeps its entries and the other removed folders are not
        // reported.
        override fun onFoldersRemoved(folders: List<BinderFolder>) {
            Log.d(TAG, "onBinderFoldersDeleted: ")
            folders.firstOrNull { it == currentFolder }?.let {
                folderListener?.onFolderChanged(it)
                return
            }
            // Entries are removed from the map before the listener is told, so a listener that
            // reads getFolderMap already sees the removal.
            folders.forEach {
                folderMap.remove(it.id)
            }
            folderListener?.onFoldersRemoved(folders)
        }

        override fun onFolderChanged(folder: BinderFolder) {
            Log.d(TAG, "onBinderFileOrderUpdated: ")
            // Folders other than the open one are ignored here; the signal concerns file order
            // inside the open folder only.
            if (folder == currentFolder) {
                folderListener?.onFileOrderUpdated(folder)
            }
        }

        override fun onFilesUpdated(files: List<BinderFile>) {
            Log.d(TAG, "onBinderFilesUpdated: ")
            // A listed file that has left the current folder (moved) leaves the list.
            files.filter {
                // remove(...) != null limits the removal event to files that were actually listed;
                // a file that moved between two folders, neither of them open, is dropped
                // silently.
                !belongsToCurrentFolder(it) && fileMap.remove(it.id) != null
            }.takeIf {
                it.isNotEmpty()
            }?.let {
                fileListener?.onItemsRemoved(it)
            }
            // Files outside the current folder are dropped, and an empty result sends no callback.
            files.filter {
                // filter out the files only under current folder
                belongsToCurrentFolder(it)
            }.takeIf {
                it.isNotEmpty()
            }?.let {
                // The update pass does not touch fileMap, so an updated file that was never listed
                // is reported but not cached.
                fileListener?.onItemsUpdated(it)
            }
        }

        // Only files whose parent is the open folder are cached and announced; for a TxnFolder the
        // test is membership in its files list instead.
        override fun onFilesCreated(files: List<BinderFile>) {
            // files created
            Log.d(TAG, "onBinderFilesCreated: ")
            files.filter {
                belongsToCurrentFolder(it)
            }.takeIf {
                it.isNotEmpty()
            }?.let { filteredFiles ->
                fileMap.putAll(filteredFiles.associateBy { it.id })
                // onItemsAdded follows the putAll so that the cache already holds the new files
                // when the listener is called.
                fileListener?.onItemsAdded(filteredFiles)
            }
        }

        // Left empty, so page additions produce no event here.
        override fun onFilesAdded(list: List<PageEntity>?) {
        }

        // Every page that carries a binderFile is reported as an update, with no check against the
        // open folder and no change to fileMap.
        override fun onFileMoved(pages: List<PageEntity>) {
            Log.d(TAG, "onBinderPagesUpdated: ")
            pages.filter {
                it.binderFile != null
            }.map {
                it.binderFile
            }.takeIf {
                it.isNotEmpty()
            }?.let {
                fileListener?.onItemsUpdated(it)
            }
        }

        // The folders list may be null; the safe calls then skip the whole chain, with no cache
        // change and no callback.
        override fun onFoldersAdded(folders: List<BinderFolder>?) {
            // folders created
            Log.d(TAG, "onBinderFoldersCreated: ")
            folders?.filter {
                isParentOfCurrentFolder(it)
            }?.takeIf {
                it.isNotEmpty()
            }?.let { filteredFolders ->
                folderMap.putAll(filteredFolders.associateBy { it.id })
                folderListener?.onFoldersAdded(filteredFolders)
            }
        }

        // Only direct children of the open folder count; at root that means folders whose
        // parentFolder is null.
        override fun onFoldersUpdated(folders: List<BinderFolder>) {
            // folders updated
            Log.d(TAG, "onBinderFoldersUpdated: ")
            folders.filter {
                isParentOfCurrentFolder(it)
            }.takeIf { filteredFolders ->
                // show/hide attachments folder as it's empty
                if (legacyFoldersEnabled && filteredFolders.isNotEmpty()) {
                    // The type-20 lookup runs over the full incoming list, not the filtered one.
                    // The return statements inside the inline takeIf leave onFoldersUpdated
                    // itself, so hiding or showing that folder replaces the update event for the
                    // whole batch.
                    folders.firstOrNull { folder ->
                        folder.folderType == 20
                    }?.let {
                        // Hide the folder
                        if (it.isEmpty) {
                            // An empty type-20 folder is taken out of folderMap and reported as
                            // removed.
                            Log.d(TAG, "onBinderFoldersUpdated: hiding attachments folder...")
                            folderMap.remove(it.id)
                            folderListener?.onFoldersRemoved(listOf(it))
                            return
                        }
                        // Show the folder
                        if (folderMap[it.id] == null) {
                            // A non-empty type-20 folder not yet in folderMap is added and
                            // reported. One that is already present falls through to the normal
                            // update below.
                            Log.d(TAG, "onBinderFoldersUpdated: showing attachments folder...")
                            folderMap[it.id] = it
                            folderListener?.onFoldersAdded(listOf(it))
                            return
                        }
                    }
                }
                // This predicate decides whether takeIf passes the list on; an empty filtered list
                // ends the chain with no event.
                filteredFolders.isNotEmpty()
            }?.let { filteredFolders ->
                folderListener?.onFoldersUpdated(filteredFolders)
            }
        }

        // fileMap entries are removed before the type-20 check below, so the emptiness test sees
        // the state after the deletion.
        override fun onFilesDeleted(files: List<BinderFile>) {
            Log.d(TAG, "onBinderFilesDeleted: ")
            // An empty list returns before any callback, so listeners never get an empty removal.
            if (files.isEmpty()) return
            files.forEach { file ->
                fileMap.remove(file.id)
            }
            Log.d(TAG, "onBinderFilesDeleted: enableLegacyFolders=$legacyFoldersEnabled")
            // handle manually for legacy flow
            if (legacyFoldersEnabled) {
                // Only the legacy flow with a type-20 folder open is handled specially; every
                // other case falls through to a plain onItemsRemoved.
                currentFolder.takeIf {
                    it?.folderType == 20
                }?.let {
                    Log.d(TAG, "onBinderFilesDeleted: deleting files from attachments folder...")
                    // Deleting the last cached file sends onFolderChanged with the open folder and
                    // no removal event. Example: with one cached file, deleting it empties fileMap
                    // and takes this branch.
                    if (fileMap.isEmpty()) {
                        Log.d(TAG, "onBinderFilesDeleted: no attachment files, back to parent folder.")
                        folderListener?.onFolderChanged(currentFolder!!)
                        return
                    }
                    fileListener?.onItemsRemoved(files)
                    return
                }
            }
            fileListener?.onItemsRemoved(files)
        }

        // Left empty, as is onCleared2 below.
        override fun onFilesRemoved(files: List<PageEntity>?) {
        }

        override fun onCleared2() {
        }
    }

    private val signatureListener = object : BinderFileInteractor.SignatureListener {
        // Behaviour depends on legacyFoldersEnabled and on whether the root (currentFolder ==
        // null) or a folder is open.
        override fun onSignaturesLoaded(files: List<SignatureFile>) {
            if (legacyFoldersEnabled) {
                // add/show sign folder
                if (currentFolder == null) {
                    // Legacy at root: the single "sign_folder" entry is rebuilt from a fresh fetch
                    // instead of from the files passed in.
                    reloadLegacySignatureFolder()
                    return
                }
                // add sub files
                val folder = currentFolder
                // Only type 30 has a branch; with any other folder type open this callback does
                // nothing.
                when (folder!!.folderType) {
                    30 -> {
                        // Files with status 10 are skipped; the rest are cached by id and
                        // announced as added, with no check against entries already cached.
                        files.filter {
                            it.status != 10
                        }.takeIf {
                            it.isNotEmpty()
                        }?.let {
                            fileMap.putAll(it.associateBy { item -> item.id })
                            fileListener?.onItemsAdded(it)
                        }
                    }
                }
            } else {
                // add sign folder
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesCreated: under root folder")
                    // New flow at root: each file whose status is not 10 becomes its own
                    // SignFolder keyed by the file id. With a folder open, the new flow ignores
                    // loaded signatures.
                    val folders = files.filter {
                        it.status != 10
                    }.map {
                        SignFolder(it)
                    }.associateBy {
                        it.id
                    }
                    // associateBy keeps the last file for a repeated id, so the event holds one
                    // folder per distinct id.
                    if (folders.isNotEmpty()) {
                        folderMap.putAll(folders)
                        Log.d(TAG, "onSignatureFilesCreated: sign folder created")
                        folderListener?.onFoldersAdded(folders.values.toMutableList())
                    }
                }
            }
        }

        override fun onSignaturesDeleted(files: List<SignatureFile>) {
            if (legacyFoldersEnabled) {
                // remove/hide sign folder
                if (currentFolder == null) {
                    // Legacy at root: the synthetic folder is recomputed, which removes it once no
                    // file with a status other than 10 remains.
                    reloadLegacySignatureFolder()
                    return
                }
                // remove sub files
                val folder = currentFolder
                // As in the loaded case, only type 30 reacts here.
                when (folder!!.folderType) {
                    30 -> {
                        if (files.isNotEmpty()) {
                            for (f in files) {
                                fileMap.remove(f.id)
                            }
                        }
                        // The emptiness check runs after removal: no remaining files means leaving
                        // the folder through onFolderChanged, otherwise the deleted list is
                        // reported, including ids that were never cached.
                        if (fileMap.isEmpty()) {
                            folderListener?.onFolderChanged(currentFolder!!)
                        } else {
                            fileListener?.onItemsRemoved(files)
                        }
                    }
                }
            } else {
                // sign folder changed
                if (currentFolder != null) {
                    // With a folder open, only deletion of the open sign folder matters; it is
                    // dropped from folderMap and reported as a folder change built from the
                    // deleted file.
                    files.firstOrNull {
                        isCurrentSignFile(it)
                    }?.let {
                        Log.d(TAG, "onSignatureFilesDeleted: current sign folder deleted")
                        folderMap.remove(it.id)
                        folderListener?.onFolderChanged(SignFolder(it))
                    }
                } else {
                    Log.d(TAG, "onSignatureFilesDeleted: under root folder")
                    // At root, only ids already in folderMap are reported, and the stored folder
                    // objects are sent rather than new ones.
                    val folders = files.filter {
                        folderMap[it.id] != null
                    }.map {
                        folderMap[it.id]!!
                    }
                    if (folders.isNotEmpty()) {
                        Log.d(TAG, "onSignatureFilesDeleted: sign folder deleted")
                        folders.forEach {
                            folderMap.remove(it.id)
                        }
                        folderListener?.onFoldersRemoved(folders)
                    }
                }
            }
        }

        // Same split as onSignaturesLoaded, but known files become update events instead of
        // additions.
        override fun onSignaturesUpdated(files: List<SignatureFile>) {
            if (legacyFoldersEnabled) {
                // add/show sign folder
                if (currentFolder == null) {
                    reloadLegacySignatureFolder()
                    return
                }
                // add sub files
                val folder = currentFolder
                when (folder!!.folderType) {
                    30 -> {
                        // Files not yet cached (status other than 10) are added. If none qualify,
                        // the whole incoming list is sent as updates, including status-10 files.
                        files.filter {
                            it.status != 10 && fileMap[it.id] == null
                        }.takeIf {
                            it.isNotEmpty()
                        }?.let {
                            fileMap.putAll(it.associateBy { item -> item.id })
                            fileListener?.onItemsAdded(it)
                        } ?: fileListener?.onItemsUpdated(files)
                    }
                }
            } else {
                // add sign folder
                if (currentFolder == null) {
                    Log.d(TAG, "onSignatureFilesUpdated: under root folder")
                    // At root in the new flow, each SignFolder built from the update either
                    // refreshes an existing entry or is added to folderMap.
                    val folders = files.filter {
                        it.status != 10
                    }.map {
                        SignFolder(it)
                    }
                    folders.forEach {
                        // For an id already known, the stored folder object is sent in the update
                        // event, not the SignFolder just built.
                        val existing = folderMap[it.id]
                        if (existing != null) {
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                            folderListener?.onFoldersUpdated(listOf(existing))
                        } else {
                            folderMap[it.id] = it
                            Log.d(TAG, "onSignatureFilesUpdated: sign folder deleted")
                            folderListener?.onFoldersAdded(listOf(it))
                        }
                    }
                } else {
                    // current sign folder changed
                    val folder = currentFolder
                    when (folder!!.folderType) {
                        30 -> {
                            // With a type-30 folder open, only the file matching the open folder's
                            // id and objectId produces an event, carrying a fresh SignFolder.
                            files.firstOrNull {
                                isCurrentSignFile(it)
                            }?.let {
                                Log.d(TAG, "onSignatureFilesUpdated: sign folder updated")
                                folderListener?.onFoldersUpdated(listOf(SignFolder(it)))
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both active methods return at once in the legacy flow, and the constructor registers this
     * listener only when the flow is not legacy.
     */
    private val transactionListener = object : BinderApi2.TransactionListener {
        override fun onTransactionsUpdated(transactions: List<BinderTransaction>) {
            if (legacyFoldersEnabled) {
                Log.d(TAG, "onBinderTransactionsUpdated: legacy folder is enabled, ignore it.")
                return
            }
            Log.d(TAG, "onBinderTransactionsUpdated: ")
            // Transactions with no references are dropped, so the non-null assertion on
            // getTxnFolder can't fail: getTxnFolder returns null only for an empty reference list.
            transactions.filter {
                it.references.isNotEmpty()
            }.map {
                getTxnFolder(it)!!
            }.takeIf {
                // apply runs on the nullable result of takeIf, so its block sees this == null when
                // no transaction had references; ?.forEach then runs only for a non-empty list.
                it.isNotEmpty()
            }.apply {
                // When no transaction in a non-empty batch has references, each one is treated as
                // deleted: it is dropped from folderMap, and the open one triggers onFolderChanged
                // while the others are reported as removed.
                if (this == null && transactions.isNotEmpty()) {
                    transactions.forEach {
                        folderMap.remove(it.id)
                        if (isCurrentTransaction(it)) {
                            Log.d(TAG, "onBinderTransactionsUpdated: current transaction folder deleted")
                            folderListener?.onFolderChanged(TxnFolder(it))
                        } else {
                            Log.d(TAG, "onBinderTransactionsUpdated: transaction folder deleted")
                            folderListener?.onFoldersRemoved(listOf(TxnFolder(it)))
                        }
                    }
                }
            }?.forEach {
                // A known folder is reported as updated. An unknown one is added only at root.
                // With a folder open, new transaction folders are not shown.
                if (folderMap[it.id] != null) {
                    Log.d(TAG, "onBinderTransactionsUpdated: transaction folder updated")
                    folderListener?.onFoldersUpdated(listOf(it))
                } else if (currentFolder == null) {
                    Log.d(TAG, "onBinderTransactionsUpdated: create transaction folder under root")
                    folderMap[it.id] = it
                    folderListener?.onFoldersAdded(listOf(it))
                }
            }
        }

        override fun onTransactionsRemoved(transactions: List<BinderTransaction>) {
            // deleted
            // filter current folder changed
            if (legacyFoldersEnabled) {
                // The legacy flow keeps no transaction folders, so removals are not handled.
                Log.d(TAG, "onBinderTransactionsDeleted: legacy folder is enabled, ignore it.")
                return
            }
            // With a folder open, only the open transaction counts. Matching compares both id and
            // objectId, and a match leads to onFolderChanged.
            if (currentFolder != null) {
                transactions.firstOrNull {
                    isCurrentTransaction(it)
                }?.let {
                    folderMap.remove(it.id)
                    folderListener?.onFolderChanged(TxnFolder(it))
                }
            } else {
                Log.d(TAG, "onBinderTransactionsDeleted: under root folder")
                // At root, every removed transaction is wrapped as a TxnFolder and reported,
                // whether or not folderMap held it.
                val folders = transactions.map {
                    TxnFolder(it)
                }
                if (folders.isNotEmpty()) {
                    folders.forEach {
                        folderMap.remove(it.id)
                    }
                    folderListener?.onFoldersRemoved(folders)
                }
            }
        }

        // Left empty; new transactions show up through onTransactionsUpdated instead.
        override fun onTransactionsAdded(transactions: List<BinderTransaction>) {
        }
    }

    /**
     * Supplies the transaction list fetched at root in the new flow, and accepts the transaction
     * listener registered in init.
     */
    private val transactionManager = BinderRepository(binder)

    // To handle binder listeners.
    private val binderRepo = BinderFileManager()

    // For transactional files or sign folders, the flow is different between legacy flow and the new flow.
    private val folderRepo: BinderFileManager = BinderFileManager()
    /**
     * null stands for the root folder; almost every filter and branch above compares against it.
     */
    private var currentFolder: BinderFolder? = null
    /**
     * Keyed by folder id, or by the fixed key "sign_folder" for the legacy synthetic folder.
     * openFolder clears it and fetch callbacks and listeners refill it.
     */
    private val folderMap = mutableMapOf<String, BinderFolder>()
    /**
     * Keyed by file id; holds files of the open folder or, for type-30 folders, signature files.
     */
    private val fileMap = mutableMapOf<String, BinderFile>()
    /**
     * Controls whether the signature listener is registered and whether sign folders are fetched
     * at root.
     */
    private val showSignFolders: Boolean
    /**
     * Set once in init; when true, signatures use one synthetic folder and transaction events are
     * ignored.
     */
    private val legacyFoldersEnabled: Boolean
    /**
     * Stops loadFolderData from starting a second fetch on folderRepo until cleanup resets it.
     */
    private var initialized = false
    /**
     * Scans the signature files once and passes on three values: whether any status differs from
     * 10, whether a status-20 file awaits the current user, and the latest updatedTime.
     */
    private fun checkSignatureFolder(files: List<SignatureFile>, q: (Boolean, Boolean, Long) -> Unit) {
        var signRequired = false
        var hasSignFiles = false
        var lastSignModifiedTime: Long = 0
        // Example: times 100 (status 10) and 250 (status 20, next signee myself) give
        // hasSignFiles=true, signRequired=true and lastSignModifiedTime=250; the first file alone
        // would give false, false, 100.
        files.forEach {
            if (it.updatedTime > lastSignModifiedTime) {
                lastSignModifiedTime = it.updatedTime
            }
            if (it.status != 10) {
                hasSignFiles = true
            }
            // The explicit null check on nextPendingSignee comes before reading actor.
            if (it.status == 20 && it.nextPendingSignee != null && it.nextPendingSignee.actor.isMyself) {
                signRequired = true
            }
        }
        Log.d(TAG, "checkSignatureFolder: hasSignFiles=$hasSignFiles, signRequired=$signRequired, lastSignModifiedTime=$lastSignModifiedTime")
        q.invoke(hasSignFiles, signRequired, lastSignModifiedTime)
    }

    /**
     * A null file never belongs. Inside a TxnFolder, membership is checked against that folder's
     * files list rather than parentFolder.
     */
    private fun belongsToCurrentFolder(file: BinderFile?): Boolean {
        if (file == null) return false
        val folder = file.parentFolder
        if (currentFolder is TxnFolder) {
            return (currentFolder as TxnFolder).files.any {
                it == file
            }
        }
        // The identity test covers the root: a file with no parentFolder belongs when
        // currentFolder is also null. Otherwise equals decides.
        return currentFolder === folder || folder != null && folder == currentFolder
    }

    /**
     * Same comparison as belongsToCurrentFolder but for folders: true when the folder's parent is
     * the open folder, or both are null at root.
     */
    private fun isParentOfCurrentFolder(folder: BinderFolder?): Boolean {
        if (folder == null) return false
        val parent = folder.parentFolder
        return currentFolder === parent || parent != null && parent == currentFolder
    }

    /**
     * fileMap is filled only from folder.files; the fetch result below is not read.
     */
    private fun loadFolderData(folder: BinderFolder) {
        // add the files to cache
        fileMap.putAll(folder.files.associateBy { it.id })

        // attachments folder: subscribe to the files of the transaction attachments folder
        if (folder.folderType == 20) {
            // The attachments folder is read from binderRepo, but the subscription runs on
            // folderRepo, which init registers with binderListener only in the new flow.
            val txn = binderRepo.attachmentsFolder
            if (txn != null) {
                // A second call before cleanup only logs a warning, so the subscription is started
                // once.
                if (initialized) {
                    Log.w(TAG, "loadFolderData: transaction file model already initialized!")
                } else {
                    initialized = true
                    folderRepo.fetchFiles(txn, object : Callback<List<BinderFile>> {
                        override fun onCompleted(files: List<BinderFile>) {}
                        override fun onError(errorCode: Int, message: String) {
                            Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
                        }
                    })
                }
            }
        }
    }

    /**
     * Releases both file managers and clears initialized, so the next type-20 open can fetch
     * again. The maps and currentFolder are left as they are.
     */
    fun cleanup() {
        Log.d(TAG, "cleanup: ")
        binderRepo.cleanup()
        folderRepo.cleanup()
        initialized = false
    }

    /**
     * Sets currentFolder first, because the listeners and the fetch callbacks filter against it.
     * The maps are cleared before new data arrives, and no listener event is sent here.
     */
    fun openFolder(folder: BinderFolder?) {
        currentFolder = folder
        folderMap.clear()
        fileMap.clear()
        if (folder != null) {
            val type = folder.folderType
            // Type 20 and type 30 take different paths in the legacy and new flows; any other
            // type, and the root, load subfolders and files.
            when (type) {
                20 -> {
                    if (legacyFoldersEnabled) {
                        subscribeSubFolders(folder) // handle subfolders
                    } else {
                        loadFolderData(folder)
                    }
                }
                30 -> {
                    Log.d(TAG, "openFolder: FOLDER_TYPE_ESIGN, enableLegacyFolders=$legacyFoldersEnabled")
                    // For legacy flow
                    if (legacyFoldersEnabled) {
                        loadSignatureFiles()
                    } else {
                        loadFolderData(folder)
                    }
                }
                else -> subscribeSubFolders(folder)
            }
        }
        // root folder
        if (folder == null) {
            // The root gets sign folders and transaction folders in addition to its own subfolders
            // and files; see subscribeSubFolders.
            subscribeSubFolders(folder)
        }
    }

    /**
     * The fetch callbacks only fill folderMap and fileMap and call no listener, so the UI reads
     * the maps through the getters.
     */
    private fun subscribeSubFolders(folder: BinderFolder?) {
        binderRepo.fetchSubFolders(folder, object : Callback<List<BinderFolder>> {
            override fun onCompleted(folders: List<BinderFolder>) {
                folderMap.putAll(folders.associateBy {
                    it.id
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, message)
            }
        })
        binderRepo.fetchFiles(folder, object : Callback<List<BinderFile>> {
            override fun onCompleted(files: List<BinderFile>) {
                fileMap.putAll(files.associateBy {
                    it.id
                })
            }

            override fun onError(errorCode: Int, message: String) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, message)
            }
        })
        // Only the root fetches extra folders: sign folders when showSignFolders is set, and
        // transaction folders in the new flow.
        if (folder == null) {
            // fetch esign folders
            if (showSignFolders) {
                binderRepo.fetchSignedFiles(object : Callback<List<SignatureFile>?> {
                    override fun onCompleted(files: List<SignatureFile>?) {
                        // For legacy flow
                        if (legacyFoldersEnabled) {
                            // Legacy: one synthetic SignFolder keyed "sign_folder" is added when
                            // any file has a status other than 10; it carries the latest
                            // updatedTime.
                            files?.let {
                                checkSignatureFolder(it) { hasSignFiles, signRequired, lastSignModifiedTime ->
                                    if (hasSignFiles) {
                                        val folder = SignFolder("sign_folder", lastSignModifiedTime)
                                        folderMap["sign_folder"] = folder
                                    }
                                    Unit
                                }
                            }
                            return
                        }
                        // For the new transactional sign files flow
                        // refresh sign folder map
                        files?.forEach {
                            // New flow: one SignFolder per file whose status is not 10, keyed by
                            // the file id, matching the keys used by signatureListener.
                            if (it.status != 10) {
                                folderMap[it.id] = SignFolder(it)
                            }
                        }
                    }

                    override fun onError(errorCode: Int, message: String) {}
                })
            }
            // fetch transactions
            if (!legacyFoldersEnabled) {
                transactionManager.fetchTransactions(object : Callback<List<BinderTransaction>?> {
                    override fun onCompleted(transactions: List<BinderTransaction>?) {
                        // Same rule as onTransactionsUpdated: only transactions with references
                        // become folders, keyed by transaction id.
                        transactions?.filter {
                            it.references.isNotEmpty()
                        }?.associateBy({ it.id }, { getTxnFolder(it)!! })
                                ?.let { folderMap.putAll(it) }
                    }

                    override fun onError(errorCode: Int, message: String) {}
                })
            }
        }
    }

    // legacy flow
    private fun reloadLegacySignatureFolder() {
        Log.d(TAG, "reloadLegacySignatureFolder: ")
        // Recomputes the legacy synthetic folder from a fresh fetch and sends exactly one event:
        // added, updated or removed. An error leaves things as they are.
        binderRepo.fetchSignatureFiles(object : Callback<List<SignatureFile>?> {
            override fun onCompleted(files: List<SignatureFile>?) {
                files?.let {
                    checkSignatureFolder(it) { hasSignFiles, signRequired, lastSignModifiedTime ->
                        val folder = folderMap["sign_folder"]
                        // Example: with one file of status 20 and no "sign_folder" entry, a
                        // SignFolder is created and sent as added; if every file has status 10 and
                        // the entry exists, it is removed and sent as removed.
                        if (hasSignFiles) {
                            if (folder == null) {
                                val signFolder = SignFolder("sign_folder", lastSignModifiedTime)
                                folderMap["sign_folder"] = signFolder
                                folderListener?.onFoldersAdded(listOf(signFolder))
                            } else if (folder is SignFolder) {
                                folder.setLastSignedDate(lastSignModifiedTime)
                                folderListener?.onFoldersUpdated(listOf(folder))
                            }
                        } else if (folder != null) {
                            folderMap.remove("sign_folder")
                            folderListener?.onFoldersRemoved(listOf(folder))
                        }
                    }
                }
            }

            override fun onError(errorCode: Int, message: String?) {
            }
        })
    }

    // legacy flow
    private fun loadSignatureFiles() {
        // Legacy type-30 contents: files whose status is not 10 are cached by id, and no listener
        // event is sent.
        binderRepo.fetchSignedFiles(object : Callback<List<SignatureFile>?> {
            override fun onCompleted(files: List<SignatureFile>?) {
                files?.filter {
                    it.status != 10
                }?.associateBy { it.id }?.let {
                    fileMap.putAll(it)
                }
            }

            override fun onError(errorCode: Int, message: String) {
            }
        })
    }

    /**
     * Returns null for a transaction with no references, and otherwise wraps it as a TxnFolder.
     */
    private fun getTxnFolder(txn: BinderTransaction): TxnFolder? {
        val references = txn.references
        return if (references.size > 0) {
            TxnFolder(txn)
        } else null
    }

    /**
     * True only when the open folder matches the transaction on both id and objectId;
     * TextUtils.equals allows nulls on either side.
     */
    private fun isCurrentTransaction(transaction: BinderTransaction) = with(currentFolder) {
        TextUtils.equals(this?.id, transaction.id) && TextUtils.equals(currentFolder?.objectId, transaction.objectId)
    }

    /**
     * Same two-field match as isCurrentTransaction, applied to a signature file.
     */
    private fun isCurrentSignFile(file: SignatureFile) = with(currentFolder) {
        TextUtils.equals(this?.id, file.id) && TextUtils.equals(currentFolder?.objectId, file.objectId)
    }

    /**
     * Exposes the manager itself, so a caller can use it directly.
     */
    fun getBinderRepo() = binderRepo

    /**
     * Returns the live map, not a copy, so a caller that changes it changes the state the
     * listeners rely on.
     */
    fun getFileMap() = fileMap

    fun getFolderMap() = folderMap

    /**
     * The two flags are stored before any listener is registered, because every listener callback
     * reads them.
     */
    init {
        Log.d(TAG, "constructor: enableLegacyFolders=$enableLegacyFolders, showSignFolders=$showSignFolders")

        this@FolderManager.showSignFolders = showSignFolders
        this@FolderManager.legacyFoldersEnabled = enableLegacyFolders

        // observe the binder changes
        binderRepo.signDocument(binder,
                // binder folder files/folders listener
                binderListener,
                // signature files listener
                when (showSignFolders) {
                    // With sign folders hidden, null is passed in place of signatureListener, so
                    // those callbacks are never registered.
                    true -> signatureListener
                    else -> null
                })

        // only register listener for transactional files flow.
        if (!legacyFoldersEnabled) {
            // will receive binder folder change callback within this listener:FileModelListener
            folderRepo.signDocument(binder,
                    // binder folder files/folders listener
                    binderListener,
                    null)

            // observe the transaction changes
            transactionManager.addTransactionListener(transactionListener)
        }
    }

    /**
     * TAG labels every log line written here.
     */
    companion object {
        private const val TAG = "FolderManager"
    }
}
