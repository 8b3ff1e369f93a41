package app.actions

import app.binder.client.SortOrder
import app.binder.model.BoardUser
import com.belrazo.binder.model.entity.BaseTaskEntity
import com.belrazo.binder.model.entity.TaskEntity
import app.callback.BinderApi2
import app.callback.BinderFileInteractor
import app.callback.BinderFileManager
import app.callback.BinderRepository
import app.callback.Callback
import app.callback.TaskRepository
import app.callback.TodoListInteractor
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTodo
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Listens for binder events, task changes, signature changes and transactions, so one object
 * receives every update that can change the action lists.
 */
class BinderActionsInteractorImpl : ActionsInteractor, BinderApi2.BinderEventListener, TaskRepository.TodoListener,
    BinderFileInteractor.SignatureListener, BinderApi2.TransactionListener {
    /**
     * Assigned in bindBinder; reading any lateinit field before bindBinder runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binderInteractor: BinderApi2
    lateinit var binderFileFolderInteractor: BinderFileInteractor
    private lateinit var binderTodoInteractor: TaskRepository
    private var binder: Binder2? = null
    lateinit var mCallback: ActionsInteractor.Callback
    /**
     * False until the first reloadActions or refresh call fetches binder info; bindBinder and
     * cleanup set it back, so the next call fetches again.
     */
    private var dataLoaded = false
    /**
     * Set only by reloadActions and never cleared, so once it is true every later parse reports
     * only the completed list.
     */
    private var refreshRequested = false
    /**
     * Lasting store shared by listener callbacks, fetch callbacks and parseData; each parse copies
     * entries into fresh lists.
     */
    private val todos = mutableListOf<TaskEntity>()
    private val signatures = mutableListOf<SignatureFile>()
    private val transactions = mutableListOf<BinderTransaction>()
    /**
     * Read by comparator at each comparison, so a change takes effect at the next parse.
     */
    private var sortType: SortOrder = SortOrder.CREATION_TIME

    override fun bindBinder(binder: Binder2?, callback: ActionsInteractor.Callback) {
        this.mCallback = callback
        this.binder = binder
        dataLoaded = false

        // Listeners are registered before any fetch, so binder load results reach
        // onBinderLoadSuccess.
        binderInteractor = BinderRepository().apply {
            addEventListener(this@BinderActionsInteractorImpl)
            addTransactionListener(this@BinderActionsInteractorImpl)
        }
        binderTodoInteractor = TodoListInteractor().apply {
            watchTasks(binder, this@BinderActionsInteractorImpl)
        }
        binderFileFolderInteractor = BinderFileManager().apply {
            // Registers this object as the signature listener for the bound binder, passing null
            // as the second argument.
            signDocument(binder, null, this@BinderActionsInteractorImpl)
        }
    }

    /**
     * The first call fetches binder info and the data arrives later through onBinderLoadSuccess;
     * later calls only rebuild from data already held. dataLoaded becomes true even when binder or
     * its objectId is null, in which case nothing is fetched.
     */
    override fun reloadActions() {
        refreshRequested = true
        if (dataLoaded) {
            analysisData()
        } else {
            binder?.objectId?.let { binderInteractor.fetchBinderInfo(it, null) }
            dataLoaded = true
        }
    }

    private fun retrieve() {
        // The parse after retrieveData shows data already held; fresher lists come from the parses
        // the fetch callbacks start.
        MainScope().launch {
            retrieveData()
            parseData()
        }
    }

    /**
     * Same two-step flow as reloadActions, but refreshRequested is left unchanged, so results keep
     * going to onTurnsLoaded unless reloadActions ran earlier.
     */
    override fun refresh() {
        if (dataLoaded) {
            analysisData()
        } else {
            binder?.let { binderInteractor.fetchBinderInfo(it.objectId, null) }
            dataLoaded = true
        }
    }

    override fun fetchActions(scope: IntArray?, keyword: Boolean, callback: ActionsInteractor.Callback) {
    }

    override fun loadMore() {}
    override fun onTasksAdded(tasks: List<BaseTaskEntity>?) {
        if (tasks != null) {
            todos.addAll(tasks.filterIsInstance<TaskEntity>())
        }
        analysisData()
    }

    override fun onSignaturesLoaded(signatures: List<SignatureFile>?) {
        if (signatures != null) {
            this.signatures.addAll(signatures)
        }
        analysisData()
    }

    /**
     * Each call starts a coroutine on a new MainScope; parseData dispatches to Main and does not
     * suspend while building, so rebuilds run one after another and the last one to run decides
     * what the callback last received.
     */
    private fun analysisData() {
        MainScope().launch {
            parseData()
        }
    }

    /**
     * Resets dataLoaded so the next reloadActions or refresh fetches binder info again; the held
     * lists and sortType are kept.
     */
    override fun cleanup() {
        dataLoaded = false
        binderInteractor.cleanup()
        binderTodoInteractor.cleanup()
        binderFileFolderInteractor.cleanup()
    }

    override fun onCleared() {}
    override fun onSyncStarted() {}
    override fun onProgress(progress: Int) {}
    override fun onSyncCompleted() {}
    override fun onRefreshed() {}
    override fun onConnected() {}
    override fun onDisconnected() {}
    /**
     * Binder info requested by reloadActions or refresh has arrived; the online flag is ignored
     * and all three data sets are fetched.
     */
    override fun onBinderLoadSuccess(online: Boolean) {
        retrieve()
    }

    override fun onError2(error: Int, description: String?) {}
    override fun onEntityChanged(binderUser: BoardUser?, changed: Long) {}
    override fun onEntitiesAddedEvent(boardUsers: MutableList<BoardUser>?) {}
    override fun onEntitiesUpdatedEvent(boardUsers: MutableList<BoardUser>?) {}
    override fun onEntitiesRemovedEvent(boardUsers: MutableList<BoardUser>?) {}
    override fun onRecordChanged(record: BinderApi2.BinderRecord?) {}
    /**
     * removeAll matches by equality, so tasks not held are ignored.
     */
    override fun onTasksRemoved(tasks: List<BaseTaskEntity>?) {
        if (tasks != null) {
            todos.removeAll(tasks.filterIsInstance<TaskEntity>())
        }
        analysisData()
    }

    override fun onTasksUpdated(tasks: List<BaseTaskEntity>?) {
        analysisData()
    }

    override fun onFailure(errorCode: Int, message: String?) {}
    override fun onSignaturesUpdated(files: List<SignatureFile>?) {
        analysisData()
    }

    /**
     * A deleted file is dropped only if an equal SignatureFile is held.
     */
    override fun onSignaturesDeleted(files: List<SignatureFile>?) {
        if (files != null) {
            this.signatures.removeAll(files)
        }
        analysisData()
    }

    /**
     * The incoming list is ignored; the rebuild uses the held transactions.
     */
    override fun onTransactionsUpdated(list: List<BinderTransaction>?) {
        analysisData()
    }

    override fun onTransactionsRemoved(list: List<BinderTransaction>?) {
        if (list != null) {
            transactions.removeAll(list)
        }
        analysisData()
    }

    /**
     * Appends without checking for entries already held, unlike the fetch callback in
     * retrieveData, which clears and replaces the list.
     */
    override fun onTransactionsAdded(list: List<BinderTransaction>?) {
        if (list != null) {
            transactions.addAll(list)
        }
        analysisData()
    }

    override fun onRequestError(code: Int, message: String?) {}

    /**
     * Stores the order without rebuilding, so it shows at the next parse; setSortType stores it
     * and rebuilds at once.
     */
    override fun sortActions(sortType: SortOrder) {
        this.sortType = sortType
    }

    override fun setSortType(sortType: SortOrder) {
        this.sortType = sortType
        analysisData()
    }

    /**
     * Buckets every held item by state, sorts each bucket with comparator and reports them.
     * coroutineScope waits for the Main launch, so callers resume only after the callback has
     * fired.
     */
    private suspend fun parseData() = coroutineScope {
        launch(Dispatchers.Main) {
            val startActions = mutableListOf<ActionEntity>()
            val actionTurns = mutableListOf<ActionEntity>()
            val completedActions = mutableListOf<ActionEntity>()

            todos.forEach { todo: TaskEntity ->
                val action = ActionEntity(todo.objectId, 0L, "todo", todo)
                when {
                    todo.isCompleted -> completedActions.add(action)
                    todo.assignee?.isMyself == true -> {
                        action.setMyTurn(true)
                        startActions.add(action)
                    }

                    else -> actionTurns.add(action)
                }
            }

            signatures.forEach { signature: SignatureFile ->
                val action = ActionEntity(signature.objectId, 0L, "signature", signature)
                when {
                    // Signatures with status 10 are left out of all three lists; in-progress and
                    // completed ones both go to the completed list.
                    signature.status == 10 -> {
                    }
                    signature.isInProgress || signature.isCompleted -> completedActions.add(action)
                    // My turn only when the next pending signee's actor is myself; a missing
                    // signee or actor falls to others' turns.
                    signature.nextPendingSignee?.actor?.isMyself == true -> {
                        action.setMyTurn(true)
                        startActions.add(action)
                    }
                    else -> actionTurns.add(action)
                }
            }

            transactions.forEach { transaction: BinderTransaction ->
                val action = ActionEntity(transaction.objectId, 0L, "transaction", transaction)
                when {
                    // Finished transactions are completed; otherwise the transaction's own
                    // isMyTurn flag picks the bucket.
                    transaction.isFinished -> completedActions.add(action)
                    transaction.isMyTurn -> {
                        action.setMyTurn(true)
                        startActions.add(action)
                    }
                    else -> actionTurns.add(action)
                }
            }

            startActions.sortWith(comparator)
            actionTurns.sortWith(comparator)
            completedActions.sortWith(comparator)
            // After reloadActions, only the completed list is sent, with false as the flag;
            // otherwise the my-turn and others' lists go out with a flag that is true when any
            // completed action exists.
            if (refreshRequested) {
                mCallback.onCompletedActions(completedActions, false)
            } else {
                mCallback.onTurnsLoaded(startActions, actionTurns, completedActions.isNotEmpty())
            }
        }
    }

    /**
     * coroutineScope returns once the three launched calls return. Results land only when each
     * callback fires, so each callback replaces its list with the results and parses again.
     */
    private suspend fun retrieveData() = coroutineScope {
        // A null result keeps the old list but still triggers a rebuild.
        launch {
            binderInteractor.fetchTransactions(object : Callback<List<BinderTransaction>?> {
                override fun onCompleted(result: List<BinderTransaction>?) {
                    if (result != null) {
                        transactions.clear()
                        transactions.addAll(result)
                    }
                    analysisData()
                }

                // Errors are dropped; the held list and the lists already reported stay as they
                // were.
                override fun onError(errorCode: Int, errorMsg: String?) {}
            })
        }
        // Only TaskEntity items are kept, the same filter onTasksAdded uses.
        launch {
            binderTodoInteractor.loadTasks(object : Callback<List<BaseTaskEntity>> {
                override fun onCompleted(result: List<BaseTaskEntity>?) {
                    if (result != null) {
                        todos.clear()
                        todos.addAll(result.filterIsInstance<TaskEntity>())
                    }
                    analysisData()
                }

                override fun onError(errorCode: Int, errorMsg: String?) {}
            })
        }
        launch {
            binderFileFolderInteractor.fetchSignedFiles(object : Callback<List<SignatureFile>?> {
                override fun onCompleted(result: List<SignatureFile>?) {
                    if (result != null) {
                        signatures.clear()
                        signatures.addAll(result)
                    }
                    analysisData()
                }

                override fun onError(errorCode: Int, errorMsg: String?) {}
            })
        }
    }

    // Orders by the current sort type; ties fall back to the newest creation time first.
    private val comparator: Comparator<ActionEntity> = Comparator { o1, o2 ->
        var deadline1: Long = 0
        // Defaults of zero and an empty string mean an entity of any other type sorts as created
        // at time 0 with an empty name and no deadline.
        var deadline2: Long = 0
        var name1: String = ""
        var name2: String = ""
        var ct1: Long = 0
        var ct2: Long = 0

        // Only the fields the current sortType needs are read; creation time is always read for
        // the tie-break.
        when (o1.entity) {
            is SignatureFile -> {
                (o1.entity as SignatureFile).apply {
                    ct1 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name1 = name
                    }
                }
            }
            is BinderTodo -> {
                (o1.entity as BinderTodo).apply {
                    ct1 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name1 = name
                    }
                    // Only BinderTodo and BinderTransaction supply a due date; a SignatureFile
                    // keeps deadline 0 and sorts as having none.
                    if (sortType == SortOrder.DUE_DATE) {
                        deadline1 = dueDateMillis
                    }
                }
            }
            is BinderTransaction -> {
                (o1.entity as BinderTransaction).apply {
                    ct1 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name1 = title
                    }
                    if (sortType == SortOrder.DUE_DATE) {
                        deadline1 = expirationDate
                    }
                }
            }
        }

        when (o2.entity) {
            is SignatureFile -> {
                (o2.entity as SignatureFile).apply {
                    ct2 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name2 = name
                    }
                }
            }
            is BinderTodo -> {
                (o2.entity as BinderTodo).apply {
                    ct2 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name2 = name
                    }
                    if (sortType == SortOrder.DUE_DATE) {
                        deadline2 = dueDateMillis
                    }
                }
            }
            is BinderTransaction -> {
                (o2.entity as BinderTransaction).apply {
                    ct2 = createdTime
                    if (sortType == SortOrder.ALPHABETICALLY) {
                        name2 = title
                    }
                    if (sortType == SortOrder.DUE_DATE) {
                        deadline2 = expirationDate
                    }
                }
            }
        }
        // Creation-time ties go newest first: ct1 = 200 and ct2 = 100 give -1, so o1 comes first.
        return@Comparator when (sortType) {
            SortOrder.ALPHABETICALLY -> {
                // Case-insensitive: "apple" and "Apple" compare equal and fall through to the
                // creation-time tie-break.
                val compare = name1.compareTo(name2, true)
                if (compare != 0) {
                    return@Comparator compare
                }
                if (ct1 <= ct2) {
                    if (ct1 < ct2) {
                        1
                    } else {
                        0
                    }
                } else -1
            }
            SortOrder.DUE_DATE -> {
                // Items with a positive deadline come before those without, in ascending deadline
                // order. Example: deadlines 500 and 300 give 1, so the 300 item comes first; 500
                // against 0 gives -1.
                if (deadline1 > 0) {
                    if (deadline2 > 0) {
                        if (deadline1 > deadline2) {
                            return@Comparator 1
                        } else if (deadline1 < deadline2) {
                            return@Comparator -1
                        }
                        // Equal deadlines fall back to newest creation first.
                        if (ct1 <= ct2) {
                            if (ct1 < ct2) {
                                return@Comparator 1
                            } else {
                                return@Comparator 0
                            }
                        }
                        return@Comparator -1
                    }
                    return@Comparator -1
                } else if (deadline2 > 0) {
                    return@Comparator 1
                }
                // Neither item has a positive deadline, so order by creation time, newest first.
                return@Comparator if (ct1 <= ct2) {
                    if (ct1 < ct2) {
                        1
                    } else {
                        0
                    }
                } else -1
            }
            else -> {
                // CREATION_TIME and any other order sort by createdTime alone, newest first.
                if (ct1 <= ct2) {
                    if (ct1 < ct2) {
                        1
                    } else {
                        0
                    }
                } else -1
            }
        }
    }
}
