package com.belrazo.mepsdk.widget

import android.graphics.Color

/**
 * Holder of banner styling values; every field but shadowColor can be changed, and shadowColor is
 * fixed per instance.
 */
class MXBannerStyle {

    /**
     * alpha
     */
    var alpha: Float = 0.45f

    /**
     * text size
     */
    var textSize: Float = 24.0F

    /**
     * text color
     */
    var textColor: Int = Color.GRAY

    /**
     * icon size
     */
    var iconSize: Float = 20.0F

    /**
     * accent color
     */
    var accentColor: Int = Color.BLUE

    /**
     * stroke width
     */
    var strokeWidth: Float = 2.0F

    /**
     * shadow color
     */
    val shadowColor: Int = Color.parseColor("#0F000000")

    /**
     * show shadow
     */
    var showShadow: Boolean = false

    /**
     * dismissible
     */
    var dismissible: Boolean = false
}
