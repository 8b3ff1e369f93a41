package deeplink

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import app.callback.BinderRepository
import app.callback.Callback
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.EntityBase
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.entity.UserBinder
import com.belrazo.mepsdk.MepClient
import com.belrazo.mepsdk.domain.OpenChat
import com.belrazo.mepwl.integration.SchemeLinkHandler
import com.belrazo.sdk.chat.impl.ChatControllerImpl
import com.belrazo.sdk.common.ApiCallback
import com.belrazo.sdk.common.impl.ActionListenerManager
import com.belrazo.sdk.common.impl.InteractorFactory
import app.binder.model.FeedItem
import app.search.BinderLoader
import app.util.ExclusiveTask
import app.util.TaskQueue

class DeepLinkHandler(private val mCallback: SchemeLinkHandler.SchemeLinkCallback) {
    /**
     * At most one loader is held. cancelRequest calls cleanup5 on it and clears the field, so a
     * new openItem call drops any earlier load.
     */
    private var request: BinderLoader? = null

    private fun cancelRequest() {
        request?.cleanup5()
        request = null
    }

    fun openBinder(binderId: String, itemId: String?, itemType: String?) {
        // An empty binder id does nothing: no progress is shown and no callback is made.
        if(!TextUtils.isEmpty(binderId)) {
            loadBinderAndOpen(binderId, itemId, itemType)
        }
    }

    private fun loadBinderAndOpen(sbid: String, itemId: String?, itemType: String?) {
        // Progress is shown here, and every outcome path below, including those inside openItem,
        // hides it again.
        mCallback.showProgress()
        InteractorFactory.getInstance().makeUserBindersInteractor().fetchUserBinder(sbid, object : Callback<UserBinder?> {
            override fun onCompleted(binderObj: UserBinder?) {
                // A null binder is reported as not found. The item is opened only when both itemId
                // and itemType are non-empty; for example "42" with an empty type just opens the
                // chat at page 0.
                if (binderObj == null) {
                    mCallback.hideProgress()
                    mCallback.onNotFound()
                } else if (!TextUtils.isEmpty(itemId) && !TextUtils.isEmpty(itemType)) {
                    openItem(sbid, itemId!!, itemType!!)
                } else {
                    MepClient.openChat(sbid, 0L, object : ApiCallback<Void?> {
                        override fun onCompleted(any: Void?) {
                            mCallback.hideProgress()
                        }

                        override fun onError(errorCode: Int, errorMsg: String?) {
                            mCallback.hideProgress()
                            mCallback.onOpenFailed()
                        }
                    })
                }
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                mCallback.hideProgress()
                mCallback.onOpenFailed()
            }
        })
    }

    private fun openItem(binderId: String, itemId: String, itemType: String) {
        // Runs before the id is parsed, so even a rejected itemId drops the previous loader.
        cancelRequest()
        // A non-numeric itemId is reported as not found, before any loader is created.
        val entity_id = itemId.toLongOrNull() ?: run {
            mCallback.hideProgress()
            mCallback.onNotFound()
            return
        }
        // Unknown item types are passed on as an empty type
        var entity_type: String = ""
        if (TextUtils.equals(itemType, "todo")) entity_type = "todo"
        else if (TextUtils.equals(itemType, "signature")) entity_type = "signature"
        else if (TextUtils.equals(itemType, "transaction")) entity_type = "transaction"
        request = BinderLoader(binderId, entity_type, entity_id, object : Callback<EntityBase?> {
            override fun onCompleted(result: EntityBase?) {
                // Clears `request` before the result is handled. An entity of an unrecognised
                // class still counts as success. Success is reported once openChat has been
                // requested, before the item itself is shown.
                cancelRequest()
                if (result != null) {
                    if (result is TaskEntity) openTodo(result, 0L)
                    else if (result is SignatureFile) openSignature(result, 0L)
                    else if (result is BinderTransaction) openTransaction(result, 0L)
                    mCallback.hideProgress()
                    mCallback.onOpenSucceeded()
                } else {
                    mCallback.hideProgress()
                    mCallback.onNotFound()
                }
            }

            override fun onError(errorCode: Int, message: String) {
                cancelRequest()
                mCallback.hideProgress()
                mCallback.onOpenFailed()
            }
        }).also {
            it.load()
        }
    }

    fun openSignature(signature: SignatureFile, pageIdx: Long) {
        // Failures of openChat here, and of the later steps, reach no mCallback method, because
        // the onError handlers are empty.
        MepClient.openChat(signature.objectId, pageIdx, object : ApiCallback<Void?> {
            override fun onCompleted(any: Void?) {
                // Runs once the chat screen is on top
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(topActivity: Activity?): Boolean {
                        // The queue holds the task until this returns true, that is, until the top
                        // activity is the chat screen.
                        return topActivity is OpenChat.ChatActivity
                    }

                    override fun run(topActivity: Activity) {
                        if (topActivity is OpenChat.ChatActivity) {
                            // Waits 500 ms, then looks up the controller registered under the
                            // binder's objectId with the key "ChatController". The cast requires a
                            // non-null ChatControllerImpl and throws otherwise.
                            Handler(Looper.getMainLooper()).postDelayed({
                                val controller = ActionListenerManager.getInstance().getObject(signature.objectId, "ChatController")
                                (controller as ChatControllerImpl).openSignature(signature.id)
                            }, 500)
                        }
                    }
                })
            }

            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    fun openTodo(todo: TaskEntity, pageIdx: Long) {
        MepClient.openChat(todo.objectId, pageIdx, object : ApiCallback<Void?> {
            override fun onCompleted(any: Void?) {
                // Runs once the chat screen is on top
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(topActivity: Activity?): Boolean {
                        return topActivity is OpenChat.ChatActivity
                    }

                    override fun run(topActivity: Activity) {
                        if (topActivity is OpenChat.ChatActivity) {
                            Handler(Looper.getMainLooper()).postDelayed({
                                val controller = ActionListenerManager.getInstance().getObject(todo.objectId, "ChatController")
                                (controller as ChatControllerImpl).openTodo(todo.sequence.toString())
                            }, 500)
                        }
                    }
                })
            }
            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }

    /**
     * Unlike the other two openers, it does not wait 500 ms and uses no chat controller. It
     * fetches binder and tag information through a new BinderRepository instead.
     */
    private fun openTransaction(transaction: BinderTransaction, pageIdx: Long) {
        MepClient.openChat(transaction.objectId, pageIdx, object : ApiCallback<Void?> {
            override fun onCompleted(any: Void?) {
                // Runs once the chat screen is on top
                TaskQueue.getInstance().enqueue(object : ExclusiveTask() {
                    override fun shouldRun(topActivity: Activity?): Boolean {
                        return topActivity is OpenChat.ChatActivity
                    }

                    override fun run(topActivity: Activity) {
                        if (topActivity is OpenChat.ChatActivity) {
                            val loader = BinderRepository()
                            loader.addEventListener(null)

                            // Binder info is fetched only when the transaction has an objectId.
                            // The tag fetch below runs either way.
                            transaction.objectId?.let {
                                loader.fetchBinderInfo(it, null)
                            }

                            loader.fetchTagInfo(transaction, object : Callback<FeedItem?> {
                                override fun onCompleted(result: FeedItem?) {
                                    // The FeedItem is forwarded as is, even when null. Tag-fetch
                                    // errors are dropped.
                                    mCallback.onPendingAction(result)
                                }

                                override fun onError(errorCode: Int, errorMsg: String?) {}
                            })
                        }
                    }
                })
            }
            override fun onError(errorCode: Int, errorMsg: String?) {}
        })
    }
}
