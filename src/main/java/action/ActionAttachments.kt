/*
 * Helpers for an action's attachments and references. createAttachments uploads files one at a
 * time, starting each request from the previous one's callback, and calls onFinished once the
 * iterator runs out. attachReferences passes references to a fresh interactor bound to the binder,
 * and getPendingReferences selects references by type.
 */
package action

import app.callback.Callback
import app.callback.TransactionInteractor
import app.callback.TransactionInteractorImpl
import com.belrazo.binder.model.entity.Binder2
import com.belrazo.binder.model.entity.BinderFile
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.TodoEntity
import com.belrazo.util.Log

private val defaultParams = ActionCreationParams()
/**
 * Returns the same instance on every call.
 */
internal fun getDefaultParams() = defaultParams

internal fun createAttachments(
    interactor: TransactionInteractor,
    binder: Binder2,
    transaction: BinderTransaction?,
    iterator: Iterator<BinderFile>,
    onFinished: (() -> Unit)?
) {
    Log.d("ActionViewModel", "createReference: ")
    if (iterator.hasNext()) {
        // transaction must be non-null whenever the iterator still has items; with an empty
        // iterator it is never read.
        interactor.addAttachment(binder, transaction!!, iterator.next(), object : Callback<List<TodoEntity>> {
            override fun onCompleted(response: List<TodoEntity>) {
                Log.d("ActionViewModel", "createReference: success")
                createAttachments(interactor, binder, transaction, iterator, onFinished)
            }

            override fun onError(errorCode: Int, message: String?) {
                Log.e("ActionViewModel", "createReference: errorCode=$errorCode, message=$message")
                // An error does not stop the chain. If the second of three files fails, the third
                // is still sent and onFinished still runs.
                createAttachments(interactor, binder, transaction, iterator, onFinished)
            }
        })
    } else if (onFinished != null) {
        Log.d("ActionViewModel", "createReference: all attachments are created")
        onFinished.invoke()
    }
}

internal fun attachReferences(transaction: BinderTransaction, binder: Binder2, references: List<TodoEntity>, callback: Callback<Void>?) {
    val interactor = TransactionInteractorImpl()
    // The binder is set on the interactor before the deletion request.
    interactor.setBinder(binder)
    interactor.deleteTransactionReferences(transaction, references, callback)
}

/**
 * Returns the references of [transaction] whose type is 0.
 */
internal fun getPendingReferences(transaction: BinderTransaction): List<TodoEntity> {
    return transaction.references.filter { entity -> entity.type == 0 }
}
