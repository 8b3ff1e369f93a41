/*
 * Adds one throwable to another's suppressed list for the platform layer.
 */
package exception

open class SuppressedExceptionHandler : platform.PlatformSupport() {
    override fun addSuppressed(cause: Throwable , exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
