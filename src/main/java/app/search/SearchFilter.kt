/*
 * Base for search filters that drop stale results based on EventBus events. attach and detach both
 * reset collected state and are guarded so they can be repeated.
 */
package app.search

import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import org.greenrobot.eventbus.EventBus

abstract class SearchFilter {
    abstract fun reset()

    abstract fun filter(items: List<GlobalSearchInteractor.SearchItem>): List<GlobalSearchInteractor.SearchItem>?

    fun attach() {
        reset()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    fun detach() {
        reset()
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this)
        }
    }

    /**
     * Keys are plain concatenation, for example binder "b1" with sequence 7 gives "b17".
     */
    fun buildKey(binderId: String, sequence: Long): String {
        return "$binderId$sequence"
    }
}
