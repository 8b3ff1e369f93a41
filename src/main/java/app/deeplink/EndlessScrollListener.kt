/*
 * Calls onLoadMore when a list using a LinearLayoutManager comes to rest with its last item
 * visible after a downward scroll. onScrolled records the direction of the latest scroll step, and
 * onScrollStateChanged checks that flag once scrolling goes idle, then clears it.
 */
package app.deeplink

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class EndlessScrollListener : RecyclerView.OnScrollListener() {
    private var scrollingDown = false
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val lastVisible: Int = layoutManager.findLastVisibleItemPosition()
                // This is the last index rather than the count, so that it can be compared with
                // findLastVisibleItemPosition; for example, 20 items gives 19.
                val itemCount: Int = layoutManager.getItemCount() - 1
                if (scrollingDown && lastVisible == itemCount) {
                    onLoadMore()
                    scrollingDown = false
                }
            }
        }
    }

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)
        // Only the latest delta counts, so a final upward step or a dy of 0 clears the flag before
        // the idle check.
        scrollingDown = dy > 0
    }

    abstract fun onLoadMore()
}
