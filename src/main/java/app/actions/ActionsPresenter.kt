/*
 * Presents an actions list to an attached ActionsView by delegating loading, refreshing and
 * sorting to an interactor chosen in setData: a binder-specific one when a binder is given, an
 * overview one when it is null. A BinderRepository is kept alongside for fetching binder and tag
 * information for individual transactions, and is rebuilt whenever the binder changes. setData
 * must run before any other interactor call, because mActionsInteractor is lateinit. Only the
 * binder branch registers with EventBus, after which matching ItemPayload events switch the view
 * to its empty state.
 */
package app.actions

import app.binder.client.SortOrder
import app.binder.model.FeedItem
import app.callback.BinderRepository
import app.callback.Callback
import app.payload.ItemPayload
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderTransaction
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class ActionsPresenter : ActionsPresenterContract, ActionsInteractor.Callback {
    /**
     * Assigned only in setData; any call that reaches it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mActionsInteractor: ActionsInteractor
    private var view: ActionsView? = null
    /**
     * Publicly readable but only replaced here, either by setData or by fetchTransaction when the
     * transaction's binder differs.
     */
    var transactionPresenter: BinderRepository? = null
        private set

    override fun setData(binder: Binder2?) {
        binder?.let {
            // The previous repository is cleaned up before a new one takes its place, so two
            // repositories for different binders are not left running.
            transactionPresenter?.cleanup()
            transactionPresenter = BinderRepository().apply {
                addEventListener(null)
            }
            transactionPresenter?.fetchBinderInfo(it.objectId, null)

            mActionsInteractor = BinderActionsInteractorImpl()
            (mActionsInteractor as BinderActionsInteractorImpl).bindBinder(it, this@ActionsPresenter)

            // EventBus throws if the same subscriber registers twice, so repeated setData calls
            // need this guard.
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this)
            }
        } ?: run {
            // With no binder, the overview interactor is used and no repository is created and no
            // bus registration is made.
            mActionsInteractor = OverviewActionsInteractorImpl()
            mActionsInteractor.bindBinder(null, this@ActionsPresenter)
        }
    }

    override fun fetchActions(type: IntArray?) {
        view?.showProgress()

        // This one-off callback, not the presenter's own, is the only path that hides the progress
        // indicator.
        mActionsInteractor.fetchActions(type, true, object : ActionsInteractor.Callback {
            override fun onCompletedActions(completedActions: MutableList<ActionEntity>, allDataLoaded: Boolean) {}

            override fun onTurnsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, allDataLoaded: Boolean) {
                view?.hideProgress()
                view?.showTurns(yourTurns, pendingActions, allDataLoaded)
            }
        })
    }

    override fun cleanup() {
        EventBus.getDefault().unregister(this)
        transactionPresenter?.cleanup()
        mActionsInteractor.cleanup()
    }

    override fun fetchTransaction(transaction: BinderTransaction?, callback: Callback<FeedItem>?) {
        // The repository is reused only when its current binder id matches the transaction's
        // objectId; if the repository is on binder A and the transaction belongs to B, a new
        // repository fetches B first. A null transaction never matches, but then nothing is
        // fetched.
        if (transactionPresenter == null || !transactionPresenter!!.currentBinder.binderId.equals(transaction?.objectId)) {
            transactionPresenter?.cleanup()
            transactionPresenter = BinderRepository().apply {
                addEventListener(null)
            }

            transaction?.objectId?.let {
                transactionPresenter?.fetchBinderInfo(it, null)
            }
        }
        transaction?.let {
            transactionPresenter?.fetchTagInfo(it, callback)
        }
    }

    @Subscribe
    fun onSubscribeEvent(event: ItemPayload) {
        // Events without extras, or from a source other than "actions", are ignored.
        val bundle = event.extras ?: return
        if ("actions" != bundle.getString("REQUEST_FROM")) return

        view?.showEmpty()
    }

    fun getView(): ActionsView? {
        return view
    }

    override fun attachView(view: ActionsView?) {
        this.view = view
    }

    override fun detachView() {
        this.view = null
    }

    /**
     * Updates pushed by the interactor go straight to the view without touching the progress
     * indicator.
     */
    override fun onTurnsLoaded(yourTurns: MutableList<ActionEntity>, pendingActions: MutableList<ActionEntity>, allDataLoaded: Boolean) {
        view?.showTurns(yourTurns, pendingActions, allDataLoaded)
    }

    override fun onCompletedActions(completedActions: MutableList<ActionEntity>, allDataLoaded: Boolean) {}

    override fun refresh() {
        mActionsInteractor.refresh()
    }

    override fun sortActions(sortType: SortOrder) {
        mActionsInteractor.sortActions(sortType)
    }

    override fun setSortType(sortOrder: SortOrder) {
        mActionsInteractor.setSortType(sortOrder)
    }
}
