package app.functions

import kotlin.Function

/** A function that takes 0 arguments. */
interface Function0<out R> : Function<R> {
    /** Invokes the function. */
    operator fun invoke(): R
}
