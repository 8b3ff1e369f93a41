package app.functions

import vg.c_2

/** A function that takes 1 argument. */
interface Function1<in P1, out R> : c_2<R> {
    /** Invokes the function with the specified argument. */
    operator fun invoke(p1: P1): R
}
