/*
 * Callback that InsetsUtil uses to report the top inset and the bottom inset when the keyboard is
 * not covering it.
 */
package app.deeplink

interface InsetsListener {
    fun onInsetsChanged(topInset: Int, bottomInset: Int)
}
