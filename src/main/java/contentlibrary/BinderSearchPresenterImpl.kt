/*
 * Loads a binder for the search screen through binderManager and routes the outcome to the view.
 * setData keeps the passed binder and a fresh copy that carries only its objectId.
 * loadBinderObject, also run by reload, shows progress, registers a listener and fetches binder
 * info by the copy's boardId. When sync completes, or the load succeeds online, the copy gets its
 * boardId as objectId and is opened. On failure or clear, the original binder goes back to the
 * view instead.
 */
package contentlibrary

import app.callback.BinderApi2
import com.belrazo.binder.model.entity.Binder2
import app.binder.model.BoardUser

/**
 * The presenter to search contents at binder.
 */
class BinderSearchPresenterImpl : ContentLibraryPresenter() {
    private var view: BinderSearchView? = null
    private var binderObject: Binder2? = null
    private var binderCopy: Binder2? = null

    /**
     * Load the binder object
     */
    fun loadBinderObject() {
        view?.showProgress()
        binderManager?.addEventListener(object : BinderApi2.BinderEventListener {
            override fun onConnected() {
                /* do nothing */
            }

            override fun onSyncStarted() {
                /* do nothing */
            }

            override fun onSyncCompleted() {
                // The copy must exist, so setData has to run before this load; otherwise the !!
                // throws.
                binderCopy!!.objectId = binderCopy!!.boardId
                openBinder(binderCopy!!)
            }

            override fun onEntitiesAddedEvent(entities: List<BoardUser>) {
                /* do nothing */
            }

            override fun onEntitiesRemovedEvent(entities: List<BoardUser>) {
                /* do nothing */
            }

            override fun onEntitiesUpdatedEvent(entities: List<BoardUser>) {
                /* do nothing */
            }

            override fun onEntityChanged(entity: BoardUser, property: Long) {
                /* do nothing */
            }

            override fun onRequestError(code: Int, message: String) {
                /* do nothing */
            }

            // Only this error reaches the view; onRequestError is ignored.
            override fun onError2(code: Int, message: String) {
                view?.showError30(code, message)
            }

            override fun onDisconnected() {
                /* do nothing */
            }

            override fun onBinderLoadSuccess(online: Boolean) {
                // An offline load does nothing here; only an online success opens the copy.
                if (online) {
                    binderCopy!!.objectId = binderCopy!!.boardId
                    openBinder(binderCopy!!)
                }
            }

            override fun onFailure(code: Int, message: String) {
                // Hands back the original binder, not the copy; nothing when initialize received
                // null.
                binderObject?.let { view?.returnBinderObject(it) }
            }

            override fun onProgress(percentage: Int) {
                /* do nothing */
            }

            override fun onCleared() {
                binderObject?.let { view?.returnBinderObject(it) }
            }

            override fun onRecordChanged(record: BinderApi2.BinderRecord) {
                /* do nothing */
            }

            override fun onRefreshed() {
                /* do nothing */
            }
        })
        // Without setData no fetch starts, but the listener above is still registered and progress
        // is still shown.
        binderCopy?.let { binderManager?.fetchBinderInfo(it.boardId, null) }
    }

    override fun setData(binder: Binder2?) {
        super.setData(binder)
        binderObject = binder
        // Apart from objectId the copy starts empty, and objectId is null when binder is null.
        val copy = Binder2()
        binderCopy = copy
        copy.objectId = binder?.objectId
    }

    override fun reload() {
        loadBinderObject()
    }
}
