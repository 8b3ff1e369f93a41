/*
 * Shows a status tag on a shared tag background. Each show method sets the label, the text color
 * and a background filter together: due-today and overdue use the negative color pair, and
 * your-turn uses the positive pair.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.graphics.LightingColorFilter
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.belrazo.mepsdk.R

class FlowTagTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private val negativeColor = resources.getColor(R.color.colorNegative, null)
    /**
     * The multiplier's color channels are zero, so the filter turns every background pixel's RGB
     * into the tag color while the drawable's own alpha is kept.
     */
    private val negativeFilter = LightingColorFilter(0x1a000000, negativeColor)

    private val positiveColor = resources.getColor(R.color.colorPositive, null)
    private val positiveFilter = LightingColorFilter(0x1a000000, positiveColor)

    init {
        applyBackground()
    }

    private fun applyBackground() {
        setBackgroundResource(R.drawable.bg_flow_tag)
    }

    fun showDueToday() {
        setText(R.string.Due_Today)
        setTextColor(negativeColor)
        background.colorFilter = negativeFilter
    }

    fun showOverdue() {
        setText(R.string.Overdue)
        setTextColor(negativeColor)
        background.colorFilter = negativeFilter
    }

    fun showYourTurn() {
        setText(R.string.Your_Turn)
        setTextColor(positiveColor)
        background.colorFilter = positiveFilter
    }

}
