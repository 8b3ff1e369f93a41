/*
 * A lazily started coroutine. The block is wrapped once at construction with this as both receiver
 * and completion, and it runs cancellably only when onStart fires.
 */
package kotlinx.coroutines

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlinx.coroutines.intrinsics.startCoroutineCancellable

private class z1_2(
    parentContext: CoroutineContext,
    block: suspend CoroutineScope.() -> Unit
) : StandaloneCoroutine(parentContext, false) {
    private val continuation = block.createCoroutineUnintercepted(this, this)

    override fun onStart() {
        continuation.startCoroutineCancellable(this)
    }
}
