/*
 * Loads the user's open and completed actions from search repositories and sorts them into lists
 * for an ActionsInteractor.Callback. reloadActions switches to completed mode and fetches only
 * completed items. refresh fetches both kinds, and fetchActions builds a filtered repo from
 * numeric filter codes. All three paths end in parseOpenData, which reads the shared openItems and
 * completeditems lists and the isCloseMode, isFiltered and hasMore flags. Repo callbacks feed back
 * into loadMore and parseData, which page further or replace a list before parsing again.
 * bindBinder must run before any of this, because parseOpenData reports through the callback it
 * stores.
 */
package app.actions

import app.callback.Callback
import app.search.SearchRepo
import app.search.SearchRepos
import util.StringUtils
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import app.binder.client.SortOrder
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

class OverviewActionsInteractorImpl : ActionsInteractor {
    /**
     * Assigned only in fetchActions, and loadMore reads it while isFiltered is true, so filtered
     * paging relies on fetchActions having run first.
     */
    private lateinit var mFilterRepo: SearchRepo
    /**
     * Set by bindBinder. parseOpenData calls it at the end of every parse, so it must be bound
     * before any reload, refresh or fetch.
     */
    private lateinit var mCallback: ActionsInteractor.Callback
    /**
     * Decides which list parseData replaces and which callback parseOpenData fires. reloadActions
     * sets it to true, and nothing here sets it back to false.
     */
    private var isCloseMode = false
    /**
     * Last known more-pages flag, passed to onCompletedActions; it holds whatever the most recent
     * repo result or synchronous read left in it.
     */
    private var hasMore = false
    /**
     * True after fetchActions and false after reloadActions or refresh. It routes loadMore to
     * mFilterRepo and makes the unfiltered repo callbacks stand down.
     */
    private var isFiltered = false
    private val openRepo: SearchRepo = SearchRepos.getPendingActionsRepo()
    private val completedRepo = SearchRepos.getCompletedESignRepo()
    /**
     * Shared buffers: retrieveData, parseData and the fetchActions callbacks each clear and refill
     * one wholesale, and parseOpenData then reads them.
     */
    private val openItems: MutableList<GlobalSearchInteractor.SearchItem> = mutableListOf()
    private val completeditems: MutableList<GlobalSearchInteractor.SearchItem> = mutableListOf()


    /**
     * Stores only the callback, which parseOpenData later reports through.
     */
    override fun bindBinder(model: Binder2?, callback: ActionsInteractor.Callback) {
        mCallback = callback
    }

    override fun sortActions(sortType: SortOrder) {}

    override fun setSortType(sortType: SortOrder) {}

    override fun cleanup() {}

    /**
     * Completed-only reload: only the completed repo is fetched, and the parse runs in close mode,
     * so the callback receives onCompletedActions.
     */
    override fun reloadActions() {
        isCloseMode = true
        isFiltered = false

        // retrieveData suspends until its fetched items are stored, so parseOpenData sees the
        // refreshed completeditems.
        MainScope().launch {
            retrieveData(true)
            parseOpenData()
        }
    }

    /**
     * Leaves isCloseMode as it is and fetches both open and completed items before a single parse.
     */
    override fun refresh() {
        isFiltered = false
        MainScope().launch {
            retrieveData(false)
            parseOpenData()
        }
    }

    override fun fetchActions(filters: IntArray?, isOpen: Boolean, callback: ActionsInteractor.Callback) {
        isFiltered = true

        val type = StringBuffer()
        var myCreate = false
        var otherCreate = false

        var myPending = false
        var otherPending = false

        // 1-7 select action types, 8-11 select creator / assignee filters
        if (filters != null) {
            for (filter in filters) {
                when (filter) {
                    10 -> myPending = true
                    11 -> otherPending = true
                    8 -> myCreate = true
                    9 -> otherCreate = true

                    3 -> {
                        if (isOpen) {
                            type.append("esign_pending")
                        }
                        else {
                            type.append("esign_completed")
                        }
                        type.append(",")
                    }
                    4 -> {
                        if (isOpen) {
                            type.append("file_request_pending")
                        }
                        else {
                            type.append("file_request_completed")
                        }
                        type.append(",")
                    }
                    2 -> {
                        if (isOpen) {
                            type.append("approval_pending")
                        }
                        else {
                            type.append("approval_completed")
                        }
                        type.append(",")
                    }
                    1 -> {
                        if (isOpen) {
                            type.append("acknowledge_pending")
                        }
                        else {
                            type.append("acknowledge_completed")
                        }
                        type.append(",")
                    }
                    6 -> {
                        if (isOpen) {
                            type.append("todo_pending")
                        }
                        else {
                            type.append("todo_completed")
                        }
                        type.append(",")
                    }
                    7 -> {
                        if (isOpen) {
                            type.append("transaction_pending")
                        }
                        else {
                            type.append("transaction_completed")
                        }
                        type.append(",")
                    }

                    5 -> {
                        if (isOpen) {
                            type.append("meet_request_pending")
                        }
                        else {
                            type.append("meet_request_completed")
                        }
                        type.append(",")
                    }
                }
            }
        }

        // Adds only the criteria whose flags were set; with no flags it returns the criteria
        // unchanged.
        val modifier = SearchRepos.QueryDecorator { criteria: GlobalSearchInteractor.AggregatedCriteria ->

            if (myCreate) {
                criteria.filterCreatedByMe()
            }
            if (otherCreate) {
                criteria.filterCreatedByOthers()
            }

            if (myPending) {
                criteria.filterAssignedToMe()
            }
            if (otherPending) {
                criteria.filterAssignedToOthers()
            }
            criteria
        }

        // No type codes means no type restriction, so six types are listed (all except
        // meet_request). This default list has no trailing comma, unlike the per-code entries.
        if (StringUtils.isEmpty(type.toString())) {
            if (isOpen) {
                type.append("acknowledge_pending")
                type.append(",")
                type.append("esign_pending")
                type.append(",")
                type.append("approval_pending")
                type.append(",")
                type.append("file_request_pending")
                type.append(",")
                type.append("todo_pending")
                type.append(",")
                type.append("transaction_pending")
            }
            else {
                type.append("acknowledge_completed")
                type.append(",")
                type.append("approval_completed")
                type.append(",")
                type.append("esign_completed")
                type.append(",")
                type.append("file_request_completed")
                type.append(",")
                type.append("todo_completed")
                type.append(",")
                type.append("transaction_completed")
            }
        }

        // Open and closed filters use different repo factories with the same name argument.
        if (isOpen) {

            mFilterRepo =
                SearchRepos.createTypedRepo(type.toString(), modifier, "createPendingFilterActionsRepo")
            mFilterRepo.getResults(object : Callback<SearchRepo.SearchResult?> {
                override fun onCompleted(result: SearchRepo.SearchResult?) {

                    // The filtered open result replaces openItems entirely.
                    openItems.clear()
                    result?.items?.let { openItems.addAll(it) }
                    // Further pages go through loadMore, which pages mFilterRepo because
                    // isFiltered is set. Otherwise the parse runs at once with isResume true, so
                    // the callback's third argument is true even with no completed items.
                    if (result?.hasMore == true) {
                        loadMore()
                    }
                    else {
                        MainScope().launch {
                            parseOpenData(true)
                        }
                    }
                }

                // On error the open list is emptied and still parsed, so the callback receives
                // empty pending lists.
                override fun onError(errorCode: Int, message: String?) {
                    openItems.clear()
                    MainScope().launch {
                        parseOpenData(true)
                    }
                }
            })
        }
        else {
            mFilterRepo =
                SearchRepos.createRepo(type.toString(), modifier, "createPendingFilterActionsRepo")
            mFilterRepo.getResults(object : Callback<SearchRepo.SearchResult?> {
                override fun onCompleted(result: SearchRepo.SearchResult?) {

                    // Closed filtered results are not paged here. hasMore is kept for
                    // onCompletedActions, and later pages wait for a loadMore call.
                    hasMore = result?.hasMore == true
                    completeditems.clear()
                    result?.items?.let { completeditems.addAll(it) }

                    MainScope().launch {
                        parseOpenData()
                    }
                }

                override fun onError(errorCode: Int, message: String?) {
                    hasMore = false
                    completeditems.clear()
                    MainScope().launch {
                        parseOpenData()
                    }
                }
            })
        }
    }

    /**
     * Pages whichever repo the current mode uses. Open-mode paging, filtered or not, recurses
     * until a result reports no more pages and then parses that last result. Close-mode paging
     * fetches one page per call.
     */
    override fun loadMore() {
        if (isFiltered) {
            mFilterRepo.fetchMore(object : Callback<SearchRepo.SearchResult?> {
                override fun onCompleted(result: SearchRepo.SearchResult?) {
                    hasMore = result?.hasMore == true
                    if (hasMore && !isCloseMode) {
                        loadMore()
                    }
                    else {
                        // parseData replaces the active list with this result's items.
                        parseData(result)
                    }
                }

                override fun onError(errorCode: Int, message: String?) {

                }
            })
        }
        else {

            // Unfiltered close mode fetches one completed page per call and updates hasMore for
            // the next onCompletedActions.
            if (isCloseMode) {
                completedRepo.fetchMore(object : Callback<SearchRepo.SearchResult?> {
                    override fun onCompleted(result: SearchRepo.SearchResult?) {
                        hasMore = result?.hasMore == true
                        parseData(result)
                    }

                    override fun onError(errorCode: Int, message: String?) {

                    }
                })
            }
            else {
                openRepo.fetchMore(object : Callback<SearchRepo.SearchResult?> {
                    override fun onCompleted(result: SearchRepo.SearchResult?) {
                        if (result?.hasMore == true) {
                            loadMore()
                        }
                        else {
                            parseData(result)
                        }
                    }

                    // An open-repo paging error still triggers a parse, leaving openItems as it
                    // was before this call.
                    override fun onError(errorCode: Int, message: String?) {
                        MainScope().launch {
                            parseOpenData()
                        }
                    }
                })
            }
        }
    }

    /**
     * Replaces the list that matches the mode, completeditems in close mode and openItems
     * otherwise, with the result's items (nothing for a null result), then parses on the main
     * scope.
     */
    private fun parseData(results: SearchRepo.SearchResult?) {
        if (isCloseMode) {
            completeditems.clear()
            results?.items?.let { completeditems.addAll(it) }
        }
        else {
            openItems.clear()
            results?.items?.let { openItems.addAll(it) }
        }
        MainScope().launch {
            parseOpenData()
        }
    }


    /**
     * getResults both returns a result at once and calls back later. The returned items fill
     * completeditems immediately, while the callback reparses only in unfiltered close mode, so a
     * late answer cannot overwrite a filtered view.
     */
    private fun fetchCompletedItems() : List<GlobalSearchInteractor.SearchItem> {
        val result = completedRepo.getResults( object : Callback<SearchRepo.SearchResult?> {
            override fun onCompleted(result: SearchRepo.SearchResult?) {
                if (isCloseMode && !isFiltered) {
                    hasMore = (result?.hasMore == true)
                    parseData(result)
                }
            }

            override fun onError(errorCode: Int, message: String?) {

            }
        })
        // This synchronous value overwrites hasMore, and the callback may set it again when it
        // fires.
        hasMore = result.hasMore
        return result.items
    }

    /**
     * Same two-step pattern for open items: the immediate items are returned, and unless a filter
     * is active the callback either pages onward with loadMore or reparses.
     */
    private fun fetchOpenItems() : List<GlobalSearchInteractor.SearchItem> {
        val result = openRepo.getResults( object : Callback<SearchRepo.SearchResult?> {
            override fun onCompleted(result: SearchRepo.SearchResult?) {
                if (isFiltered) {
                    return
                }
                if (result?.hasMore == true) {
                    loadMore()
                } else {
                    parseData(result)
                }
            }

            override fun onError(errorCode: Int, message: String?) {

            }
        })
        return result.items
    }


    /**
     * The async blocks inherit the caller's dispatcher and contain no suspension points, so when
     * called from MainScope they run one after another. awaitAll makes this return only after the
     * lists are refilled; the returned Booleans are the addAll results.
     */
    private suspend fun retrieveData(isOnlyCompleted: Boolean): List<Boolean> {
        return coroutineScope {
            if (!isOnlyCompleted) {
                listOf(
                    async {
                        openItems.clear()
                        openItems.addAll(fetchOpenItems())
                    },
                    async {
                        completeditems.clear()
                        completeditems.addAll(fetchCompletedItems())
                    }).awaitAll()
            } else {
                listOf(
                    async {
                        completeditems.clear()
                        completeditems.addAll(fetchCompletedItems())
                    }).awaitAll()
            }
        }
    }


    /**
     * coroutineScope waits for its launched child, so the returned Job has already finished by the
     * time the caller gets it.
     */
    suspend fun parseOpenData(isResume: Boolean? = false): Job {
        return coroutineScope {
            launch {
                val myPendings: MutableList<ActionEntity> = mutableListOf()
                val othersPendings: MutableList<ActionEntity> = mutableListOf()
                val completed: MutableList<ActionEntity> = mutableListOf()

                if (isCloseMode) {
                    for (item in completeditems) {
                        val objectId = item.entity

                        if (objectId is TaskEntity) {
                            completed.add(
                                ActionEntity(
                                    item.boardId,
                                    item.feedSequence,
                                    "todo",
                                    objectId
                                )
                            )
                        } else if (objectId is SignatureFile) {
                            completed.add(
                                ActionEntity(
                                    item.boardId,
                                    item.feedSequence,
                                    "signature",
                                    objectId
                                )
                            )
                        } else if (objectId is BinderTransaction) {
                            completed.add(
                                ActionEntity(
                                    item.boardId,
                                    item.feedSequence,
                                    "transaction",
                                    objectId
                                )
                            )
                        }
                    }
                } else {
                    for (item in openItems) {
                        val objectId = item.entity
                        // Pending actions are left out when the binder's last workflow has status 30
                        val isWorkflowStep = Binder2(objectId.objectId).let {
                            it.isStandardType && (it.lastWorkflow?.status == 30)
                        }

                        // Each entity class is split three ways. The first test (isCompleted,
                        // isInProgress or isFinished) sends the item to completed. The my-turn
                        // test sends it to myPendings marked with setMyTurn(true), and everything
                        // else goes to othersPendings. isWorkflowStep only keeps an item out of
                        // the two pending lists.
                        if (objectId is TaskEntity) {
                            val entity = ActionEntity(
                                item.boardId,
                                item.feedSequence,
                                "todo",
                                objectId
                            )
                            if (objectId.isCompleted) {
                                completed.add(entity)
                            } else if (objectId.assignee != null && objectId.assignee.isMyself) {
                                if (!isWorkflowStep) {
                                    entity.setMyTurn(true)
                                    myPendings.add(entity)
                                }
                            } else {
                                if (!isWorkflowStep) {
                                    othersPendings.add(entity)
                                }
                            }
                        } else if (objectId is SignatureFile) {
                            val entity = ActionEntity(
                                item.boardId,
                                item.feedSequence,
                                "signature",
                                objectId
                            )
                            if (objectId.isInProgress) {
                                completed.add(entity)
                            } else if (objectId.nextPendingSignee != null && objectId.nextPendingSignee.actor.isMyself) {
                                if (!isWorkflowStep) {
                                    entity.setMyTurn(true)
                                    myPendings.add(entity)
                                }
                            } else {
                                if (!isWorkflowStep) {
                                    othersPendings.add(entity)
                                }
                            }
                        } else if (objectId is BinderTransaction) {
                            val entity = ActionEntity(
                                item.boardId,
                                item.feedSequence,
                                "transaction",
                                objectId
                            )
                            if (objectId.isFinished) {
                                completed.add(entity)
                            } else if (objectId.isMyTurn) {
                                if (!isWorkflowStep) {
                                    entity.setMyTurn(true)
                                    myPendings.add(entity)
                                }
                            } else {
                                if (!isWorkflowStep) {
                                    othersPendings.add(entity)
                                }
                            }
                        }
                    }
                }

                // Close mode reports the completed list with hasMore. Open mode reports the two
                // pending lists, and the third argument is true when completeditems holds anything
                // or when isResume is true, as in the filtered open fetch.
                if (isCloseMode) {
                    mCallback.onCompletedActions(completed, hasMore)
                } else {
                    mCallback.onTurnsLoaded(
                        myPendings,
                        othersPendings,
                        completeditems.isNotEmpty() || isResume == true
                    )
                }
            }
        }
    }
}
