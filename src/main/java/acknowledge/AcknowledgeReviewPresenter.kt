/*
 * Drives an AcknowledgeReviewView from a BinderTransactionApi. loadTransaction must run first. It
 * creates the interactor and sends entity events to the view: added entities go to the
 * acknowledged list, updated ones to the unacknowledged list and deleted ones to the reviewed
 * list. Step events are ignored. onViewCreate attaches the view and requests mentions, which are
 * filtered before display.
 */
package acknowledge

import app.callback.BinderTransactionApi
import app.callback.Callback
import app.callback.TransactionApiImpl
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.binder.ui.base.BasePresenter
import com.belrazo.util.Log

class AcknowledgeReviewPresenter :BasePresenter<AcknowledgeReviewView,BinderTransaction>(){

    private var transaction: BinderTransaction? = null
    /**
     * This is lateinit, so calling onViewCreate or cleanup before loadTransaction throws
     * UninitializedPropertyAccessException. Each loadTransaction call replaces it with a new
     * TransactionApiImpl.
     */
    lateinit var mInteractor : BinderTransactionApi

    companion object {
        var TAG = "AcknowledgeReviewContract.Presenter"
            private set
    }


    fun loadTransaction(transaction :BinderTransaction?){
        this.transaction = transaction
        mInteractor = TransactionApiImpl()

        mInteractor.dispatchTransaction(transaction,object :BinderTransactionApi.TransactionListener{
            // 获取并显示Acknowledge用户的Item
            override fun onEntitiesAdded(takeAcknowledge: MutableList<TodoEntity>?) {
                view.showAcknowledged(takeAcknowledge)
            }

            override fun onEntitiesUpdated(entities: MutableList<TodoEntity>?) {
               view.showUnacknowledged(entities)
            }

            override fun onEntitiesDeleted(entities: MutableList<TodoEntity>?) {
               view.showReviewed(entities)
            }

            override fun onTransactionsAdded(transactions: MutableList<BinderTransaction.Step>?) {}

            override fun onTransactionsUpdated(transactions: MutableList<BinderTransaction.Step>?) {}

            override fun onTransactionsDeleted(transactions: MutableList<BinderTransaction.Step>?) {}

        })
    }

    override fun cleanup() {
        super.cleanup()
        mInteractor.cleanup()
    }

    fun onViewCreate(view: AcknowledgeReviewView?) {
        super.attachView(view)
        // The fetch runs after attachView so the result has a view to reach, and it uses the
        // interactor created in loadTransaction.
        fetchFlowAttachments()
    }

    private fun fetchFlowAttachments() {
        mInteractor.loadMentions(object : Callback<List<TodoEntity>> {
            override fun onCompleted(result: List<TodoEntity>?) {
                Log.i(AcknowledgeReviewPresenter.TAG, "fetchFlowAttachments: success")
                val attachmentList = ArrayList<TodoEntity>()
                if (result?.isNotEmpty() == true) {
                    for (todo in result) {

                        // Filter all delete attachments
                        if (todo.isOriginalFileDeleted) {
                            continue
                        }
                        attachmentList.add(todo)
                    }
                }
                view?.showFlowAttachments(attachmentList)
            }

            // Errors are only logged, and the view keeps whatever it showed before.
            override fun onError(errorCode: Int, message: String) {
                Log.e(
                    AcknowledgeReviewPresenter.TAG,
                    "fetchFlowAttachments: errorCode={}, message={}",
                    errorCode,
                    message
                )
            }
        })
    }

}
