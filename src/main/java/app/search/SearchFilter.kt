package app.search

import com.belrazo.binder.model.interactor.GlobalSearchInteractor
import li.c_2

abstract class SearchFilter {
    abstract fun reset()

    abstract fun filter(items: List<GlobalSearchInteractor.SearchItem>): List<GlobalSearchInteractor.SearchItem>?

    fun attach() {
        // reset() runs first so keys from an earlier attachment are dropped.
        reset()
        if (!c_2.c().i(this)) {
            c_2.c().p(this)
        }
    }

    fun detach() {
        reset()
        if (c_2.c().i(this)) {
            c_2.c().t(this)
        }
    }

    /**
     * For binderId "B" and sequence 7 the key is "B7".
     */
    fun buildKey(binderId: String, sequence: Long): String {
        return "$binderId$sequence"
    }
}
