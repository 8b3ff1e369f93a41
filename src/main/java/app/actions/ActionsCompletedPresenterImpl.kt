/*
 * Links the completed-actions fragment to an ActionsInteractor. setData picks a per-binder or an
 * overview interactor and registers this presenter as its callback, so completed lists reach the
 * view. Other calls are forwarded under different names: reload to loadMore, showEmptyState to
 * reloadActions, showResult to sortActions. setData must run first because the interactor is
 * lateinit. For a binder it also opens a BinderRepository, which openTransaction reuses while the
 * ids match. The view is nullable, so results arriving after detachView are dropped.
 */
package app.actions

import app.binder.client.SortOrder
import app.binder.model.FeedItem
import app.callback.BinderApi2
import app.callback.BinderRepository
import app.callback.Callback
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction

/**
 * @brief Implementation of actions completed presenter.
 */
class ActionsCompletedPresenterImpl : ActionEntityPresenter, ActionsInteractor.Callback {
    private var view: ActionEntityView? = null
    /**
     * Created in setData for a binder, or in openTransaction when absent or bound to a different
     * objectId.
     */
    private var transactionFlow: BinderApi2? = null

    lateinit var interactor: ActionsInteractor

    override fun setData(binder: Binder2?) {
        if (binder != null) {
            transactionFlow = BinderRepository()
            transactionFlow?.addEventListener(null)
            transactionFlow?.fetchBinderInfo(binder.boardId, null)
            interactor = BinderActionsInteractorImpl()
            (interactor as BinderActionsInteractorImpl).bindBinder(binder, this)
        } else {
            interactor = OverviewActionsInteractorImpl()
            interactor.bindBinder(null, this)
        }
    }

    override fun onCompletedActions(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
        view?.showActionEntities(completedActions, hasMore)
    }

    /**
     * Uses a one-off callback, with reset false, that hides the spinner before showing the
     * filtered list; turns are ignored.
     */
    override fun selectIds(selections: IntArray?) {
        view?.showProgress()
        interactor.fetchActions(selections, false, object :
            ActionsInteractor.Callback {
            override fun onCompletedActions(completedActions: MutableList<ActionEntity>, hasMore: Boolean) {
                view?.hideProgress()
                view?.showActionEntities(completedActions, hasMore)
            }

            override fun onTurnsLoaded(
                yourTurns: MutableList<ActionEntity>,
                pendingActions: MutableList<ActionEntity>,
                hasMore: Boolean
            ) {
            }
        })
    }

    /**
     * Throws if setData never ran, since the interactor is lateinit.
     */
    override fun cleanup() {
        transactionFlow?.cleanup()
        interactor.cleanup()
    }

    /**
     * Rebuilds the repository when there is none or its current binder's objectId differs from the
     * transaction's. After an overview setData the first call always builds one. A null
     * transaction fetches nothing and never calls the callback.
     */
    override fun openTransaction(transaction: BinderTransaction?, callback: Callback<FeedItem>?) {
        if (transactionFlow == null || transactionFlow?.currentBinder?.objectId != transaction?.objectId) {
            transactionFlow?.cleanup()
            transactionFlow = BinderRepository()
            transactionFlow?.addEventListener(null)
            transaction?.objectId?.let {
                transactionFlow?.fetchBinderInfo(it, null)
            }
        }
        transaction?.let {
            transactionFlow?.fetchTagInfo(it, callback)
        }
    }

    /**
     * Left empty; only completed lists are shown here.
     */
    override fun onTurnsLoaded(
        yourTurns: MutableList<ActionEntity>,
        pendingActions: MutableList<ActionEntity>,
        hasMore: Boolean
    ) {
    }

    override fun attachView(view: ActionEntityView?) {
        this.view = view
    }

    override fun detachView() {
        view = null
    }

    override fun reload() {
        interactor.loadMore()
    }

    override fun showEmptyState() {
        interactor.reloadActions()
    }

    override fun showResult(sortType: SortOrder) {
        interactor.sortActions(sortType)
    }
}
