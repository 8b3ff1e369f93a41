/*
 * Starts coroutines on the cancellable dispatch path. Any exception thrown while creating or
 * dispatching is delivered to the completion continuation and also rethrown to the caller.
 */
package coroutine.bridge

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.createCoroutineUnintercepted
import kotlin.coroutines.intrinsics.intercepted
import kotlinx.coroutines.internal.resumeCancellableWith

/**
 * Creates the coroutine without interception, wraps it with the context's interceptor, and resumes
 * it with Unit, passing onCancellation through to resumeCancellableWith.
 */
public fun <R, T> (suspend R.() -> T).startCoroutineCancellable(receiver: R, completion: Continuation<T>, onCancellation: ((Throwable) -> Unit)? = null) =
    runSafely(completion) {
        createCoroutineUnintercepted(receiver, completion).intercepted().resumeCancellableWith(Result.success(Unit), onCancellation)
    }

/** @suppress **/
public fun Continuation<Unit>.resumeCancellableUnit(fatalCompletion: Continuation<*>) =
    runSafely(fatalCompletion) {
        intercepted().resumeCancellableWith(Result.success(Unit))
    }

/**
 * Resumes [this] with the failure and rethrows it to the caller.
 */
private fun Continuation<*>.resumeWithError(error: Throwable): Nothing {
    resumeWith(Result.failure(error))
    // Resuming first and then throwing means the failure reaches both the completion continuation
    // and the caller.
    throw error
}

private inline fun runSafely(completion: Continuation<*>, block: () -> Unit) {
    try {
        block()
    } catch (e: Throwable) {
        completion.resumeWithError(e)
    }
}
