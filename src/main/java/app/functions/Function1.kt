package app.functions

import kotlin.Function

/** A function that takes 1 argument. */
interface Function1<in P1, out R> : Function<R> {
    /** Invokes the function with the specified argument. */
    operator fun invoke(p1: P1): R
}
