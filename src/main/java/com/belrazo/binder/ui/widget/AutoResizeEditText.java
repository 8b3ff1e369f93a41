/*
 * Shrinks the font to fit whenever the size or the text changes, using UiHelper.fitTextSize
 * between the construction-time font size and a styled minimum.
 */
package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.belrazo.mepsdk.R;

import app.util.UiHelper;

public class AutoResizeEditText extends AppCompatEditText {
    /**
     * Field initializers run after the super constructor, so this reads the text size already
     * applied from XML, truncated to whole pixels.
     */
    private final int originalTextSize = (int) getTextSize();
    private final int minTextSize;

    public AutoResizeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ResizingText);
        // If the attribute is absent, the minimum equals the original size.
        minTextSize = (int) a.getDimension(R.styleable.ResizingText_resizing_text_min_size, originalTextSize);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        UiHelper.fitTextSize(this, originalTextSize, minTextSize);

    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        UiHelper.fitTextSize(this, originalTextSize, minTextSize);
    }
}
