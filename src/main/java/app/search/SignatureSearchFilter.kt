/*
 * Hides signature files from global search once events report them deleted, declined or completed.
 * Each event kind feeds its own key list, and filter drops any signature file whose key is in any
 * of them. Task and transaction results always pass through. The lists grow until reset, which
 * attach and detach call.
 */
package app.search

import app.payload.Envelope
import com.belrazo.binder.model.entity.BinderTransaction
import com.belrazo.binder.model.entity.SignatureFile
import com.belrazo.binder.model.entity.TaskEntity
import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import com.belrazo.util.Log
import org.greenrobot.eventbus.Subscribe

class SignatureSearchFilter : SearchFilter() {
    companion object {
        private val TAG = SignatureSearchFilter::class.java.simpleName
    }

    /**
     * Three separate lists record each status on its own, though filter treats a key in any of
     * them the same way.
     */
    private val deletedKeys: MutableList<String> = ArrayList()
    private val declinedKeys: MutableList<String> = ArrayList()
    private val completedKeys: MutableList<String> = ArrayList()

    override fun reset() {
        deletedKeys.clear()
        completedKeys.clear()
        declinedKeys.clear()
    }

    override fun filter(items: List<GlobalSearchInteractor.SearchItem>): List<GlobalSearchInteractor.SearchItem> {
        val filteredData: MutableList<GlobalSearchInteractor.SearchItem> = ArrayList()
        for (item in items) {
            var needAdd = true
            // TaskEntity and BinderTransaction items are always kept; every other entity is cast
            // to SignatureFile and throws if it is not one.
            if (item.entity !is TaskEntity && item.entity !is BinderTransaction) {
                val file = item.entity as SignatureFile
                val key = buildKey(item.boardId, file.sequence)
                if (completedKeys.contains(key)) {
                    needAdd = false
                } else if (declinedKeys.contains(key)) {
                    needAdd = false
                } else if (deletedKeys.contains(key)) {
                    needAdd = false
                }
            }
            if (needAdd) {
                filteredData.add(item)
            }
        }
        return filteredData
    }

    @Subscribe
    fun onSubscribeEvent(event: Envelope) {
        // Kinds 509, 510 and 511 each carry a binder id as the owner and a single Long sequence as
        // the payload; all other kinds are ignored.
        when (event.kind) {
            509 -> {
                Log.d(TAG, "ESign deleted: " + event.owner + " " + event.payload)
                deletedKeys.add(buildKey(event.owner as String, event.payload as Long))
            }
            510 -> {
                Log.d(TAG, "ESign declined: " + event.owner + " " + event.payload)
                declinedKeys.add(buildKey(event.owner as String, event.payload as Long))
            }
            511 ->{
                Log.d(TAG, "ESign completed: " + event.owner + " " + event.payload)
                completedKeys.add(buildKey(event.owner as String, event.payload as Long))
            }
            else -> {}
        }
    }
}
