/*
 * Handles window insets for a view. The listener gets the top inset and also the bottom inset,
 * unless the keyboard is judged visible. The view's own insets keep only the bottom value, and
 * only while the keyboard is up. setInsetsListener installs the handler, and onApplyInsets
 * rebuilds the insets and passes them on to the default handling.
 */
package app.deeplink

import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

object InsetsUtil {
    private fun applyInsets(view: View, top: Int, bottom: Int, listener: InsetsListener?): Int {
        val keyboardVisible = isKeyboardVisible(view, bottom)
        // For example, on a 2000 px tall screen a bottom inset of 800 gives 0.4, which counts as
        // the keyboard, so the view keeps 800 and the listener gets 0. A bottom inset of 100 gives
        // 0.05, so the view gets 0 and the listener gets 100.
        val viewBottom = if (keyboardVisible) bottom else 0
        listener?.onInsetsChanged(top, if (keyboardVisible) 0 else bottom)
        return viewBottom
    }

    private fun onApplyInsets(
        view: View, listener: InsetsListener?, v: View, insets: WindowInsetsCompat
    ): WindowInsetsCompat {
        val newInsets =
            insets.replaceSystemWindowInsets(0, 0, 0, applyInsets(view, insets.systemWindowInsetTop, insets.systemWindowInsetBottom, listener))
        return ViewCompat.onApplyWindowInsets(view, newInsets)
    }

    private fun isKeyboardVisible(view: View, bottom: Int): Boolean {
        // Simple heuristic: the keyboard is considered visible when the bottom inset is greater
        // than a quarter of the screen height.
        return bottom.toDouble() / view.resources.displayMetrics.heightPixels > 0.25
    }

    fun setInsetsListener(view: View, listener: InsetsListener?) {
        ViewCompat.setOnApplyWindowInsetsListener(view) { v: View, insets: WindowInsetsCompat ->
            onApplyInsets(view,
                listener,
                v,
                insets
            )
        }
    }
}
