package app.functions

import vg.c_2

/** A function that takes 0 arguments. */
interface Function0<out R> : c_2<R> {
    /** Invokes the function. */
    operator fun invoke(): R
}
