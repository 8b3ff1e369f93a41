package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * One line with a sender name followed by a time.
 */
public class NameAndTimeTextView extends AppCompatTextView {

    private CharSequence name;
    private CharSequence time;
    private boolean nameBold;

    public NameAndTimeTextView(Context context) {
        super(context);
    }

    public NameAndTimeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNameAndTime(CharSequence name, CharSequence time) {
        this.name = name;
        this.time = time;
        if (nameBold && !TextUtils.isEmpty(name)) {
            android.text.SpannableString bold = new android.text.SpannableString(name);
            bold.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD), 0, bold.length(),
                    android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            name = bold;
        }
        if (TextUtils.isEmpty(name)) {
            setText(time);
        } else if (TextUtils.isEmpty(time)) {
            setText(name);
        } else {
            setText(TextUtils.concat(name, "  ", time));
        }
    }

    /**
     * Shows the name part in bold (applies to the current and later texts).
     */
    public void setNameTextBold(boolean bold) {
        this.nameBold = bold;
        if (name != null || time != null) {
            setNameAndTime(name, time);
        }
    }
}
