/*
 * An abstract image view that tints itself according to its enabled state. It reads a disabled
 * colour from XML attributes once, at construction, falling back to the branding manager's grey.
 * Every drawable-state change then reapplies either the subclass's normal colour filter or that
 * disabled colour.
 */
package com.belrazo.binder.ui.branding.widget.base;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.branding.BrandingManager;

import com.belrazo.mepsdk.R;

public abstract class BrandableImageView extends AppCompatImageView {

    private Context context;

    private int disableColor;

    public BrandableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        readAttributes(context, attrs, 0);
    }

    /**
     * The default style is 0, so only the XML attributes and the theme supply values. The
     * TypedArray is recycled right after the single colour is read.
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.BrandableImageView, defStyle, 0);
        disableColor = a.getColor(R.styleable.BrandableImageView_mx_disable_color, BrandingManager.getInstance().getDisabledGreyColor());
        a.recycle();
    }

    protected void updateColorFilter() {
        if (isEnabled()) {
            setColorFilter(getNormalColorFilter());
        } else {
            // ImageView.setColorFilter(int) tints with SRC_ATOP, so the disabled colour replaces
            // the image's colours wherever the image is opaque.
            setColorFilter(disableColor);
        }
    }

    protected abstract ColorFilter getNormalColorFilter();

    /**
     * Runs on every state change, including enable and disable, so the tint follows isEnabled
     * without subclasses calling updateColorFilter themselves.
     */
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        updateColorFilter();
    }
}
