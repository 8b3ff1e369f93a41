package app.functions

import vg.c_2

/** A function that takes 4 arguments. */
interface Function4<in P1, in P2, in P3, in P4, out R> : c_2<R> {
    /** Invokes the function with the specified arguments. */
    operator fun invoke(p1: P1, p2: P2, p3: P3, p4: P4): R
}
