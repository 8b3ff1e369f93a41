package app.io

import java.io.Closeable
import java.io.IOException

/**
 * Closes this [Closeable] if it is not null. When [e] is given, a failure on close
 * is added to it as a suppressed exception instead of being thrown.
 */
@Throws(IOException::class)
fun Closeable?.closeSuppressed(e: Throwable?) {
    if (this == null) return
    // Without a pending exception, a close failure is thrown to the caller.
    if (e == null) {
        close()
        return
    }
    try {
        close()
    } catch (closeException: Throwable) {
        e.addSuppressed(closeException)
    }
}
