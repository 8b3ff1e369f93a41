/*
 * Runs a suspending block at once on the calling thread instead of dispatching it.
 * startCoroutineUndispatched runs the block under the coroutine's thread context and hands its
 * result or exception to the completion continuation. startUndispatchedOrReturn runs a block for a
 * ScopeCoroutine and turns an immediate result into the scope's completed state. The file-level
 * suppression lets this code use kotlinx.coroutines internals.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package coroutine.bridge

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

internal fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(
    receiver: R,
    completion: Continuation<T>
) {
    // Debug probes may wrap the completion, so all results below go to actualCompletion.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val context = completion.context
        // runs the block with the coroutine's thread-local context installed
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // An exception thrown synchronously is delivered to the completion instead of the caller;
        // returning here prevents a second resume below.
        actualCompletion.resumeWithException(e)
        return
    }
    // If the block suspended, it will resume the completion itself later, so only an immediate
    // result is delivered here.
    if (result !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(result as T))
    }
}

internal fun <T, R> ScopeCoroutine<T>.startUndispatchedOrReturn(receiver: R, block: suspend R.() -> T): Any? {
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // Wrapping the exception lets it pass through makeCompletingOnce like any other result.
        CompletedExceptionally(e)
    }
    return when {
        result === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> {
            // COMPLETING_WAITING_CHILDREN means children are still running, so the caller sees a
            // suspension. An exceptional state is thrown, and any other state is unboxed and
            // returned.
            val state = makeCompletingOnce(result)
            when {
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                state is CompletedExceptionally -> throw state.cause
                else -> state.unboxState()
            }
        }
    }
}
