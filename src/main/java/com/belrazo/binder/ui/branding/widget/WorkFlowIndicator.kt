/*
 * Wraps the work-flow indicator layout in a FrameLayout and tints its image background with the
 * theme's primary color. The LightingColorFilter multiplies each color channel by black and then
 * adds the primary color, so every pixel takes exactly that color.
 */
package com.belrazo.binder.ui.branding.widget

import android.content.Context
import android.graphics.Color
import android.graphics.LightingColorFilter
import android.graphics.drawable.VectorDrawable
import android.os.Build
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.ImageView
import com.google.android.material.color.MaterialColors
import com.belrazo.mepsdk.R

class WorkFlowIndicator(context: Context, mAttributeSet: AttributeSet) : FrameLayout(
    context, mAttributeSet
) {
    private val context: Context

    init {
        this.context = getContext()
        initView()
    }

    fun initView() {
        // The layout is inflated without a parent, so addView below gives its root default frame
        // layout parameters.
        val vInflate = LayoutInflater.from(context).inflate(R.layout.layout_work_flow_indicator, null)
        val ivWorkFlow: ImageView = vInflate.findViewById(R.id.iv_work_flow)
        // Tint the indicator background with the primary color
        if (Build.VERSION.SDK_INT >= 21) {
            // The image's background must be a VectorDrawable, or this cast throws.
            val vd: VectorDrawable = ivWorkFlow.getBackground() as VectorDrawable
            vd.setColorFilter(
                LightingColorFilter(
                    Color.BLACK,
                    MaterialColors.getColor(vInflate, R.attr.colorPrimary)
                )
            )
            ivWorkFlow.background = vd
        }
        addView(vInflate)
    }
}
