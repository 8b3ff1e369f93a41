/*
 * Builds a banner from an inflated layout holding a message and two buttons, drawn over a
 * surface-colored Material background. The constructor inflates the layout, looks up the child
 * views and then sets the background, so the lateinit fields are set before any public setter
 * runs. Callers fill the message and buttons through the setters and toggle the banner with show
 * and hide, which only change its visibility.
 */
package com.belrazo.mepsdk.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import com.google.android.material.color.MaterialColors
import com.google.android.material.shape.MaterialShapeDrawable
import com.belrazo.mepsdk.R

class MXBannerView(context: Context, attrs: AttributeSet?) : ConstraintLayout(
    context, attrs
) {

    /**
     * banner message view
     */
    private lateinit var mMessageTv: TextView

    /**
     * left button
     */
    private lateinit var mLeftBtn: Button

    /**
     * right button
     */
    private lateinit var mRightBtn: Button

    init {
        init(attrs, 0)
    }

    /**
     * init function
     */
    private fun init(attrs: AttributeSet?, defStyleAttr: Int) {
        // Passing this as root attaches the layout's children to the banner and returns the banner
        // itself, so the lookups below search the banner.
        val view = LayoutInflater.from(context).inflate(
            R.layout.widget_mxbanner_view, this
        )
        mMessageTv = view.findViewById(R.id.tv_mxbanner_message)
        mLeftBtn = view.findViewById(R.id.btn_mxbanner_left)
        mRightBtn = view.findViewById(R.id.btn_mxbanner_right)
        setupBackground(context)
        // Setting these listeners also makes the banner clickable and long-clickable.
        setOnClickListener { v -> onBannerClicked(v) }
        setOnLongClickListener { v -> onBannerLongClicked(v) }
    }

    /**
     * setup background
     * @param context
     */
    private fun setupBackground(context: Context) {
        val materialShapeDrawable = MaterialShapeDrawable()
        materialShapeDrawable.setPaintStyle(Paint.Style.FILL)
        materialShapeDrawable.initializeElevationOverlay(context)
        // The fill is the theme's colorSurface, applied as a tint, or transparent if the attribute
        // is missing.
        val backgroundColor = ColorStateList.valueOf(
            MaterialColors.getColor(
                context, R.attr.colorSurface, Color.TRANSPARENT
            )
        )

        // Elevation is read once here, so later changes to the view's elevation do not reach the
        // background.
        materialShapeDrawable.elevation = ViewCompat.getElevation(this)
        DrawableCompat.setTintList(materialShapeDrawable, backgroundColor)
        ViewCompat.setBackground(this, materialShapeDrawable)
    }

    /**
     * on banner clicked
     * @param view
     */
    private fun onBannerClicked(view: View?) {

    }

    /**
     * on banner long clicked
     * @param view
     */
    private fun onBannerLongClicked(view: View?): Boolean {
        // Returning true consumes the long press, so no other long-click handling follows.
        return true
    }

    /**
     * hide banner
     */
    fun hide() {
        // The banner's own visibility is checked, so this also applies while an ancestor is
        // hidden or the view is detached.
        if (visibility == GONE) {
            return
        }
        visibility = GONE
    }

    /**
     * show banner
     */
    fun show() {
        // isShown is false while an ancestor is hidden or the view is detached, so visibility is
        // set again in that case even if it is already VISIBLE.
        if (isShown) {
            return
        }
        visibility = VISIBLE
    }

    /**
     * set left button text
     */
    fun setLeftButton(text: CharSequence?, listener: OnClickListener?) {
        mLeftBtn.text = text
        // A null or empty text makes the button GONE, but the listener is still attached.
        mLeftBtn.isVisible = !text.isNullOrEmpty()
        mLeftBtn.setOnClickListener(listener)
    }

    /**
     * set left button text
     */
    fun setLeftButtonRes(resId: Int, listener: OnClickListener?) {
        // getString throws if resId names no string resource.
        val text = context.resources.getString(resId)
        setLeftButton(text, listener)
    }

    /**
     * set right button text
     */
    fun setRightButton(text: CharSequence?, listener: OnClickListener?) {
        mRightBtn.text = text
        mRightBtn.isVisible = !text.isNullOrEmpty()
        mRightBtn.setOnClickListener(listener)
    }

    /**
     * set right button text
     */
    fun setRightButtonRes(resId: Int, listener: OnClickListener?) {
        val text = context.resources.getString(resId)
        setRightButton(text, listener)
    }

    /**
     * set banner message
     */
    fun setMessage(message: CharSequence) {
        mMessageTv.text = message
    }

}
