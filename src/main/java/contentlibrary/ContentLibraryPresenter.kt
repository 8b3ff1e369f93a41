/*
 * Drives a content-library screen: it lists the user's binders, loads one binder's files and
 * transactions, runs a paged global search, and opens a chosen file or transaction. setData must
 * run first, because it creates the interactors, reads the group settings and registers for
 * EventBus events. attachView then starts the chain loadBinders → onBinderListLoaded →
 * selectBinder → openBinder → showBinderList. Every load and search result is filtered by the bit
 * mask in filterFlags, which the setters build before loading. The binders, binderFiles and
 * transactions lists and currentBinderId are shared between the binder-loading path and the
 * open-item path. cleanup releases the interactors and unregisters from EventBus.
 */
package contentlibrary

import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderObject
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl
import app.callback.BinderApi2
import app.callback.BinderApi2.BinderEventListener
import app.callback.BinderApi2.BinderRecord
import app.callback.BinderFileInteractor
import app.callback.BinderFileManager
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.UserBinderInteractor
import app.callback.UserBinderInteractorImpl
import java.util.UUID
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import app.binder.model.BoardUser
import app.binder.model.Group2
import app.payload.ItemPayload
import app.board.SessionManager

open class ContentLibraryPresenter : BinderSearchPresenter {
    /**
     * Every callback reaches the view through ?., so results that arrive after detachView are
     * dropped.
     */
    private var view: BinderSearchView? = null
    private var binderRepo: UserBinderInteractor? = null
    protected var binderManager: BinderApi2? = null
    private var searchInteractor: GlobalSearchInteractor? = null
    /**
     * Replaced on each fetchBinderObject call; it holds a binder loaded only to open an item
     * outside currentBinderId, and is cleaned up once that item is opened.
     */
    private var sessionManager: BinderApi2? = null
    private var fileRepository: BinderFileInteractor? = null
    /**
     * Created fresh by each openBinderFile call and cleaned up in that call's own callbacks.
     */
    private var signatureRepository: BinderFileInteractor? = null

    /**
     * Assigned only in setData; openBinder and handleSearchResults read its switches, so calling
     * either before setData throws UninitializedPropertyAccessException.
     */
    private lateinit var mGroupObject: Group2
    /**
     * Token of the latest fresh search; each fresh search gets a new one, so callbacks from older
     * searches no longer match and are ignored.
     */
    private var searchId: String? = null
    /**
     * Running total of result counts received for the current search, sent as the page number of
     * the next request.
     */
    private var searchOffset: Int = 0
    private var searchRequest: GlobalSearchInteractor.SearchCriteria? = null

    /**
     * Mask of FilterFlags bits. It starts at 0, so no files, signatures or transactions are loaded
     * or kept in search results until a setter turns bits on.
     */
    private var filterFlags: Int = 0

    /**
     * Set by setEmpty; when true, the group's approval, acknowledgement and file-request switches
     * are bypassed in both openBinder and handleSearchResults.
     */
    private var groupAdmin: Boolean = false
    private var binders: MutableList<BinderObject> = ArrayList()
    private var binderFiles: MutableList<BinderFile> = ArrayList()
    private var transactions: MutableList<BinderTransaction> = ArrayList()
    /**
     * Empty until selectBinder's binder finishes loading, so until then every file or transaction
     * opened goes through fetchBinderObject.
     */
    private var currentBinderId = ""
    /**
     * Serializes openBinder's clear-then-fill runs so two overlapping loads cannot interleave
     * their additions to binderFiles and transactions.
     */
    private val loadLock = Mutex()

    // Bits of filterFlags that pick the kinds of items to list
    companion object FilterFlags {
        // Each flag is a distinct power of two so they combine with or: file plus signature gives
        // 1 or 2 = 3, and all five give 31.
        private var FLAG_FILE = 1
        private var FLAG_SIGNATURE = 2
        private var FLAG_TRANSACTION_A: Int = 4
        private var FLAG_TRANSACTION_B: Int = 8
        private var FLAG_TRANSACTION_C: Int = 16

        internal fun getFlagFile(): Int {
            return FLAG_FILE
        }

        internal fun getFlagSignature(): Int {
            return FLAG_SIGNATURE
        }

        internal fun getFlagTransactionA(): Int {
            return FLAG_TRANSACTION_A
        }

        internal fun getFlagTransactionB(): Int {
            return FLAG_TRANSACTION_B
        }

        internal fun getFlagTransactionC(): Int {
            return FLAG_TRANSACTION_C
        }
    }

    /**
     * Re-runs the chain from the binder list; binderFiles and transactions are only cleared when
     * openBinder runs again.
     */
    override fun reload() {
        this.loadBinders()
    }

    /**
     * This mirrors the EventBus.getDefault().register(this) call in initialize.
     */
    override fun cleanup() {
        // The released interactors stay referenced; setData creates new ones before the presenter
        // is used again.
        binderRepo?.cleanup()
        fileRepository?.cleanup()
        sessionManager?.cleanup()
        binderManager?.cleanup()
        searchInteractor?.cleanup()
        EventBus.getDefault().unregister(this)
    }

    /**
     * A fresh search (nextPage false) resets the offset, drops the old search's cache and starts a
     * new id; a next-page call reuses the stored criteria and continues from searchOffset.
     */
    override fun setSearchText(keyword: String, nextPage: Boolean) {
        if (!nextPage) {
            searchOffset = 0
            // The cache is cleared under the previous id, before searchId is replaced.
            searchId?.let { searchInteractor?.clearCache(it) }
            searchId = UUID.randomUUID().toString()

            val criteria = GlobalSearchInteractor.SearchCriteria(searchId!!)
            val category = String.format("%s,%s,%s,%s,%s,%s",
                    "file", "esign",
                    "transaction", "approval",
                    "acknowledge", "file_request")

            // Built once per fresh search and reused by its later pages, which change only
            // keyword, page number and page size.
            searchRequest = criteria.setCategory(category).setSearchContentLibrary(true)

            view?.showProgress()

        }

        // Reached when a next-page call comes before any fresh search; it builds the same criteria
        // around the existing searchId, which must already be set.
        if (searchRequest == null) {
            val criteria = GlobalSearchInteractor.SearchCriteria(searchId!!)
            val category = String.format("%s,%s,%s,%s,%s,%s",
                    "file", "esign",
                    "transaction", "approval",
                    "acknowledge", "file_request")

            searchRequest = criteria.setCategory(category).setSearchContentLibrary(true)
        }
        searchRequest!!.setKeyword(keyword).setPageNumber(searchOffset)
        // The first page asks for 60 items and each later page for 40.
        searchRequest!!.setPageSize(if (nextPage) 40 else 60)

        // Captured so the callback can tell whether a newer fresh search has started since this
        // request was sent.
        val requestId = searchId
        searchInteractor?.search(searchRequest, object : Callback<GlobalSearchInteractor.SearchResult> {
            override fun onCompleted(searchResult: GlobalSearchInteractor.SearchResult?) {
                if (requestId != searchId) return
                searchResult?.let {
                    // Example: a first page with count 60 moves the offset from 0 to 60, and the
                    // next request is sent with page number 60.
                    searchOffset += it.count

                    // A page whose count is nonzero but whose items list is empty triggers the
                    // next page at once, so the view waits for a page that has items; its results
                    // are then handled as a next page.
                    if (it.items.isEmpty() && it.count != 0) {
                        setSearchText(keyword, true)
                    } else {
                        handleSearchResults(it.items, nextPage)
                    }
                }
            }

            override fun onError(i: Int, s: String?) {
                view?.showError30(i, s)
            }
        })
    }

    /**
     * Despite its name, this only sets groupAdmin.
     */
    override fun setEmpty(empty: Boolean) {
        groupAdmin = empty
    }

    /**
     * Only turns bits on; false leaves the mask unchanged. true adds 4, 8 and 16, so a mask of 0
     * becomes 28.
     */
    override fun setSelectionMode(b: Boolean) {
        if (b) {
            filterFlags = filterFlags or
                    getFlagTransactionA() or getFlagTransactionB() or getFlagTransactionC()
        }
    }

    /**
     * true adds bit 2, which selects the results of fetchSignedFiles in openBinder and "signature"
     * items in search.
     */
    override fun setSaveEnabled(b: Boolean) {
        if (b) {
            filterFlags = filterFlags or getFlagSignature()
        }
    }

    /**
     * true adds bit 1, which selects the results of fetchFiles in openBinder and "file" items in
     * search.
     */
    override fun setLoading(b: Boolean) {
        if (b) {
            filterFlags = filterFlags or getFlagFile()
        }
    }

    /**
     * Replaces the whole mask, unlike the setters above. Example: a mask of 3 followed by
     * showCount(1) keeps files only.
     */
    override fun showCount(flags: Int) {
        filterFlags = flags
    }

    /**
     * The binder argument is not used. This must run before attachView, whose reload needs
     * binderRepo and whose later loads read mGroupObject.
     */
    override fun setData(binder: Binder2?) {
        binderRepo = UserBinderInteractorImpl()
        binderManager = BinderRepository()
        fileRepository = BinderFileManager()
        searchInteractor = GlobalSearchInteractorImpl()
        this.mGroupObject = SessionManager.getInstance().groupManager.group
        // Enables onSubscribeEvent. EventBus rejects registering the same subscriber twice, so
        // each setData needs a cleanup before the next one.
        EventBus.getDefault().register(this)
    }

    /**
     * Attaching starts loading at once.
     */
    override fun attachView(view: BinderSearchView?) {
        this.view = view
        this.reload()
    }

    /**
     * Used by loadTransactions, so transactions come from whichever binder binderManager last
     * loaded.
     */
    protected fun binderInteractor(): BinderApi2? {
        return binderManager
    }

    /**
     * Loads another binder into a new sessionManager and calls callback.onCompleted once it is
     * synced or loaded online. Failures go only to the view and never to callback.onError.
     */
    private fun fetchBinderObject(id: String, callback: Callback<Void?>) {
        // The previous session binder is released before the replacement is created.
        sessionManager?.cleanup()
        sessionManager = BinderRepository()
        sessionManager!!.addEventListener(object : BinderEventListener {
            override fun onEntitiesAddedEvent(list: List<BoardUser>?) {

            }

            override fun onRefreshed() {

            }

            override fun onEntitiesRemovedEvent(list: List<BoardUser>?) {

            }

            override fun onCleared() {

            }

            // Either this event or an online load success completes the callback.
            override fun onSyncCompleted() {
                callback.onCompleted(null)
            }

            override fun onSyncStarted() {

            }

            override fun onBinderLoadSuccess(online: Boolean) {
                if (online) {
                    callback.onCompleted(null)
                }
            }

            override fun onFailure(errorCode: Int, errorMessage: String?) {
                view?.showError30(errorCode, errorMessage)
            }

            override fun onConnected() {

            }

            override fun onProgress(progress: Int) {

            }

            override fun onDisconnected() {

            }

            override fun onRecordChanged(record: BinderRecord?) {

            }

            override fun onError2(errorCode: Int, errorMessage: String?) {
                view?.showError30(errorCode, errorMessage)
            }

            override fun onEntitiesUpdatedEvent(list: List<BoardUser>?) {

            }

            override fun onRequestError(errorCode: Int, errorMessage: String?) {

            }

            override fun onEntityChanged(entity: BoardUser?, code: Long) {

            }
        })

        // Listening starts before the fetch, so early events are not missed.
        sessionManager?.let {
            it.fetchBinderInfo(id, null)
        }
    }


    /**
     * Adds a listener to the shared binderManager and loads the binder. When it is synced, or
     * loaded online, the binder becomes current and its contents are loaded through openBinder.
     */
    private fun selectBinder(binder: BinderObject) {
        binderManager?.let {
            it.addEventListener(object : BinderEventListener {
                override fun onEntitiesAddedEvent(list: List<BoardUser>?) {

                }

                override fun onRefreshed() {

                }

                override fun onEntitiesRemovedEvent(list: List<BoardUser>?) {

                }

                override fun onCleared() {

                }

                override fun onSyncCompleted() {
                    val b1 = Binder2()
                    b1.setObjectId(binder.binderId)
                    // Set before openBinder so that showFile and showTransaction open this
                    // binder's items directly.
                    this@ContentLibraryPresenter.currentBinderId = binder.binderId
                    openBinder(b1)
                }

                override fun onSyncStarted() {

                }

                override fun onBinderLoadSuccess(online: Boolean) {
                    if (online) {
                        val b1 = Binder2()
                        b1.setObjectId(binder.binderId)
                        this@ContentLibraryPresenter.currentBinderId = binder.binderId
                        openBinder(b1)
                    }
                }

                override fun onFailure(errorCode: Int, errorMessage: String?) {
                    view?.showError30(errorCode, errorMessage)
                }

                override fun onConnected() {

                }

                override fun onProgress(progress: Int) {

                }

                override fun onDisconnected() {

                }

                override fun onRecordChanged(record: BinderRecord?) {

                }

                override fun onError2(errorCode: Int, errorMessage: String?) {
                    view?.showError30(errorCode, errorMessage)
                }

                override fun onEntitiesUpdatedEvent(list: List<BoardUser>?) {

                }

                override fun onRequestError(errorCode: Int, errorMessage: String?) {

                }

                override fun onEntityChanged(entity: BoardUser?, code: Long) {

                }
            })
        }

        binderManager?.let {
            // Loads into binderManager itself, the same instance that loadTransactions reads.
            it.fetchBinderInfo(binder.binderId, null)
        }
    }

    /**
     * The file's objectId is compared with the current binder id and passed to fetchBinderObject
     * as a binder id. A match opens the file at once; otherwise its binder is loaded first and
     * then openBinderFile runs.
     */
    public override fun showFile(binderFile: BinderFile) {
        if (binderFile.objectId == currentBinderId) {
            view?.openFile(binderFile)
        } else {
            fetchBinderObject(binderFile.objectId, object : Callback<Void?> {
                override fun onCompleted(`val`: Void?) {
                    val binder = Binder2()
                    binder.setObjectId(binderFile.getObjectId())
                    openBinderFile(binder, binderFile)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {

                }

            })
        }
    }

    /**
     * Same routing as showFile. After a fetch the transaction is returned and the session binder
     * is released; currentBinderId is not changed.
     */
    override fun showTransaction(binderTransaction: BinderTransaction) {
        if (binderTransaction.objectId == currentBinderId) {
            view?.returnTransaction(binderTransaction)
        } else {
            fetchBinderObject(binderTransaction.objectId, object : Callback<Void?> {

                override fun onCompleted(result: Void?) {
                    view?.returnTransaction(binderTransaction)
                    sessionManager?.cleanup()
                }

                override fun onError(errorCode: Int, errorMessage: String?) {

                }

            })
        }

    }

    /**
     * Opens binderFile once the binder's file list has been fetched. The fetched list itself is
     * not read; success and failure both clean up the session binder and signatureRepository.
     */
    fun openBinderFile(binder: Binder2, binderFile: BinderFile) {
        signatureRepository = BinderFileManager()
        // Loads the binder into the new repository before either fetch runs.
        signatureRepository!!.signDocument(binder, null, null)

        // SignatureFile instances wait on fetchSignedFiles; all other files wait on fetchFiles.
        if (binderFile is SignatureFile) {
            signatureRepository?.fetchSignedFiles(object : Callback<List<SignatureFile>> {
                override fun onCompleted(response: List<SignatureFile>) {
                    view?.openFile(binderFile)
                    sessionManager?.cleanup()
                    signatureRepository?.cleanup()
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showError30(errorCode, message)
                    sessionManager?.cleanup()
                    signatureRepository?.cleanup()
                }

            })
        } else {

            signatureRepository?.fetchFiles(null, object : Callback<List<BinderFile>> {
                override fun onCompleted(f: List<BinderFile>?) {
                    view?.openFile(binderFile)

                    sessionManager?.cleanup()
                    signatureRepository?.cleanup()
                }

                override fun onError(errorCode: Int, message: String) {
                    view?.showError30(errorCode, message)
                    sessionManager?.cleanup()
                    signatureRepository?.cleanup()
                }

            })
        }
    }

    /**
     * Pending callbacks still run, but their view calls are skipped.
     */
    override fun detachView() {
        this.view = null
    }

    /**
     * Shows progress and hands the fetched binders to onBinderListLoaded; on error, progress is
     * left to the view's error handling.
     */
    open fun loadBinders() {
        view?.showProgress()
        binderRepo?.let {
            it.fetchUserBinders(object : Callback<List<Binder2>> {
                override fun onCompleted(list: List<Binder2>?) {
                    this@ContentLibraryPresenter.onBinderListLoaded(list)
                }

                override fun onError(errorCode: Int, errorMessage: String?) {
                    view?.showError30(errorCode, errorMessage)
                }

            })
        }
    }

    /**
     * Points fileRepository at the binder, then refills binderFiles and transactions according to
     * filterFlags and shows the combined list.
     */
    fun openBinder(binder: Binder2) {
        fileRepository?.signDocument(binder, null, null)

        // The coroutine runs on the main dispatcher and holds loadLock across the IO loads, so the
        // lists are cleared, refilled and shown as one unit.
        MainScope().launch {
            loadLock.withLock {
            binderFiles.clear()
            transactions.clear()

            // The loads run one after another, and each suspends until its callback resumes it.
            withContext(Dispatchers.IO) {
                // Bit 1 selects loadSignatureFiles, which returns fetchFiles results.
                if (filterFlags and getFlagFile() != 0) {
                    loadSignatureFiles()?.let { binderFiles.addAll(it) }
                }

                // Bit 2 selects loadBinderFiles, which returns fetchSignedFiles results.
                if (filterFlags and getFlagSignature() != 0) {
                    loadBinderFiles()?.let { binderFiles.addAll(it) }
                }

                if (filterFlags and getFlagTransactionA() != 0 ||
                        filterFlags and getFlagTransactionB() != 0 ||
                        filterFlags and getFlagTransactionC() != 0) {

                    // Type 10 needs approval enabled or groupAdmin plus bit 4; type 20 needs
                    // acknowledgement or groupAdmin plus bit 8; type 30 needs file request or
                    // groupAdmin plus bit 16; other types are dropped. Example: a mask of 4 with
                    // approval off and groupAdmin false drops every type-10 item.
                    loadTransactions()?.let {
                        for (item in it) {
                            when (item.type) {
                                10 -> {
                                    if (mGroupObject.isApprovalEnabled || groupAdmin) {
                                        if (filterFlags and getFlagTransactionA() != 0) {
                                            transactions.add(item)
                                        }
                                    }
                                }

                                20 -> {
                                    if (mGroupObject.isAcknowledgementEnabled || groupAdmin) {
                                        if (filterFlags and getFlagTransactionB() != 0) {
                                            transactions.add(item)
                                        }
                                    }
                                }

                                30 -> {
                                    if (mGroupObject.isFileRequestEnabled || groupAdmin) {
                                        if (filterFlags and getFlagTransactionC() != 0) {
                                            transactions.add(item)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // the list goes to the view on the main thread, once the loads are done
            showBinderList()
            }
        }
    }

    /**
     * Splits the list by isDefault. Items that are not default are listed as binders; the last
     * default one is opened through selectBinder. If there is none, the list is shown as it
     * stands.
     */
    fun onBinderListLoaded(list: List<BinderObject>?) {
        binders.clear()

        var selectableList: MutableList<BinderObject>? = null
        var defaultList: MutableList<BinderObject>? = null

        if (list != null) {
            selectableList = ArrayList()

            for (o in list) {
                // Despite the names, selectableList collects default binders and defaultList
                // collects the others.
                if (o.isDefault) {
                    selectableList.add(o)
                }
            }
        }

        if (list != null) {
            defaultList = ArrayList()

            for (o in list) {
                if (!o.isDefault) {
                    defaultList.add(o)
                }
            }
        }

        // A null list leaves binders empty.
        binders = defaultList ?: ArrayList()

        // Example: [A default, B, C default] lists B and opens C.
        if (selectableList != null && !selectableList.isEmpty()) {
            selectBinder(selectableList[selectableList.size - 1])
        } else {
            showBinderList()
        }
    }

    /**
     * Combines binders, then files, then transactions, and replaces the view's items.
     */
    internal fun showBinderList() {
        val items = ArrayList<EntityBase>()
        items.addAll(binders)
        items.addAll(binderFiles)
        items.addAll(transactions)
        view?.hideProgress()
        view?.showItems(items)
    }

    /**
     * Returns the fetchSignedFiles results. An error is shown and resumes with null, so the caller
     * adds nothing.
     */
    private suspend fun loadBinderFiles(): List<BinderFile>? {
        return suspendCancellableCoroutine {
            fileRepository?.fetchSignedFiles(object : Callback<List<SignatureFile>> {
                override fun onCompleted(response: List<SignatureFile>) {
                    it.resume(response, null)
                }

                override fun onError(i: Int, message: String) {
                    view?.showError30(i, message)
                    it.resume(null, null)
                }

            })
        }
    }

    /**
     * Returns the fetchFiles results; an error resumes with null after being shown.
     */
    private suspend fun loadSignatureFiles(): List<BinderFile>? {
        return suspendCancellableCoroutine {
            fileRepository?.fetchFiles(null, object : Callback<List<BinderFile>> {
                override fun onCompleted(list: List<BinderFile>?) {
                    it.resume(list, null)
                }

                override fun onError(i: Int, message: String) {
                    view?.showError30(i, message)
                    it.resume(null, null)
                }

            })
        }
    }

    /**
     * Reads transactions from binderManager; an error resumes with null after being shown.
     */
    private suspend fun loadTransactions(): List<BinderTransaction>? {
        return suspendCancellableCoroutine {
            binderInteractor()?.fetchTransactions(object : Callback<List<BinderTransaction>> {
                override fun onCompleted(response: List<BinderTransaction>) {
                    it.resume(response, null)
                }

                override fun onError(i: Int, message: String) {
                    view?.showError30(i, message)
                    it.resume(null, null)
                }

            })
        }
    }

    /**
     * Filters one page of search results by the same mask and group rules as openBinder. It stamps
     * each kept entity with the item's boardId and passes isNext through to the view.
     */
    fun handleSearchResults(items: List<GlobalSearchInteractor.SearchItem>, isNext: Boolean) {
        val files = ArrayList<BinderFile>()
        // This local list shadows the transactions field, which search results never touch.
        val transactions = ArrayList<BinderTransaction>()

        for (item in items) {
            when (item.type) {
                "file" -> {
                    // The cast throws ClassCastException if a "file" item's entity is not a
                    // BinderFile.
                    val f = item.entity as BinderFile
                    // Files whose folder is of type 20 are left out
                    if (f.getParentFolder() != null && f.getParentFolder().getFolderType() == 20 ||
                            filterFlags and getFlagFile() == 0) {
                        continue
                    }
                    files.add(f)
                    (f as BinderFile).setBoardId(item.boardId)
                }

                "signature" -> {
                    // "signature" items are kept only while bit 2 is set.
                    if (filterFlags and getFlagSignature() != 0) {
                        val e = item.entity as BinderFile
                        files.add(e)
                        (e as BinderFile).setBoardId(item.boardId)
                    }
                }

                "transaction" -> {
                    if (filterFlags and getFlagTransactionA() != 0 ||
                            filterFlags and getFlagTransactionB() != 0 ||
                            filterFlags and getFlagTransactionC() != 0) {

                        // Each kept transaction also gets the item's boardId as its custom title.
                        val transaction = item.entity as BinderTransaction
                        when (transaction.type) {
                            10 -> {
                                if (mGroupObject.isApprovalEnabled || groupAdmin) {
                                    if (filterFlags and getFlagTransactionA() != 0) {
                                        transactions.add(transaction)
                                        (transaction as BinderTransaction).setCustomTitle(item.boardId)
                                    }
                                }
                            }

                            20 -> {
                                if (mGroupObject.isAcknowledgementEnabled || groupAdmin) {
                                    if (filterFlags and getFlagTransactionB() != 0) {
                                        transactions.add(transaction)
                                        (transaction as BinderTransaction).setCustomTitle(item.boardId)
                                    }
                                }
                            }

                            30 -> {
                                if (mGroupObject.isFileRequestEnabled || groupAdmin) {
                                    if (filterFlags and getFlagTransactionC() != 0) {
                                        transactions.add(transaction)
                                        (transaction as BinderTransaction).setCustomTitle(item.boardId)
                                    }
                                }
                            }
                        }
                    }
                }

                else -> {
                }
            }
        }

        // Files come before transactions.
        val list = ArrayList<EntityBase>()
        list.addAll(files)
        list.addAll(transactions)
        view?.hideProgress()
        view?.showResults(list, isNext)
    }

    /**
     * Uses the default thread mode, so it runs on the posting thread, and only while registered
     * between setData and cleanup.
     */
    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        // These event types close the view (121: a library file is copied into the conversation), and all
        // others are ignored.
        if (event.type == 0xd5 || event.type == 0xe4 || event.type == 121) {
            view?.close()
        }
    }

}
