package com.belrazo.binder.ui.branding.widget;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Text input whose text can be read back trimmed (getDisplayText) or trimmed and without inner
 * spaces (getFormattedText).
 */
public class MXTextInputEditText extends TextInputEditText {

    public MXTextInputEditText(Context context) {
        super(context);
    }

    public MXTextInputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CharSequence getDisplayText(boolean trim) {
        Editable text = getText();
        String s = text == null ? "" : text.toString();
        return trim ? s.trim() : s;
    }

    public CharSequence getFormattedText(boolean trim, boolean removeSpaces) {
        String s = getDisplayText(trim).toString();
        return removeSpaces ? s.replaceAll("\\s+", "") : s;
    }
}
