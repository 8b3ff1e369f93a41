@file:JvmName("ViewMarginUtils")

package app.deeplink

import android.view.View
import android.view.ViewGroup

/**
 * Sets the four margins of a view whose layout params carry margins, and requests a new layout.
 */
fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.setMargins(left, top, right, bottom)
    layoutParams = params
}

fun View.applyMargins(left: Int, top: Int, right: Int, bottom: Int) {
    setMargins(left, top, right, bottom)
}
