package com.belrazo.mepsdk.widget

import android.graphics.Color

/**
 * Drawing values of FlowBinderCoverView: border and progress widths, corner radius, whether the
 * progress track and its indicator show, their colours and the progress (0..1). The border is
 * drawn in the track colour.
 */
class FlowCoverStyle {
    var borderWidth: Float = 0f
    var cornerRadius: Float = 0f
    var progressWidth: Float = 0f
    var showProgress: Boolean = false
    var showIndicator: Boolean = false
    var trackColor: Int = Color.LTGRAY
    var indicatorColor: Int = Color.BLUE
    var progress: Float = 0f

    val borderColor: Int
        get() = trackColor
}
