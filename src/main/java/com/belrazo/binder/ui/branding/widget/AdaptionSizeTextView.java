package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.widget.TextViewCompat;

/**
 * Text view whose text size shrinks to fit its bounds.
 */
public class AdaptionSizeTextView extends AppCompatTextView {

    public AdaptionSizeTextView(Context context) {
        this(context, null);
    }

    public AdaptionSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setMaxLines(1);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(this, 10, 20, 1, TypedValue.COMPLEX_UNIT_SP);
    }
}
