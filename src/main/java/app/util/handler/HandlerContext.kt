package app.util.handler

import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.MainCoroutineDispatcher
import kotlin.coroutines.CoroutineContext

/**
 * Dispatcher that runs coroutines on the handler's thread. The immediate variant runs at once when
 * already on that thread.
 */
internal class HandlerContext(
    private val handler: Handler,
    private val name: String? = null,
    private val invokeImmediately: Boolean = false
) : MainDispatcher() {

    override val immediate: MainCoroutineDispatcher by lazy {
        if (invokeImmediately) this else HandlerContext(handler, name, true)
    }

    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !invokeImmediately || Looper.myLooper() != handler.looper

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        handler.post(block)
    }

    override fun toString(): String = name ?: handler.toString()
}
