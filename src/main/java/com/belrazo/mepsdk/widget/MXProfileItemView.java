package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Profile menu row: a title and, at the end, an info text with an optional drawable.
 */
public class MXProfileItemView extends LinearLayout {

    private final TextView titleView;
    private final TextView infoView;

    public MXProfileItemView(Context context) {
        this(context, null);
    }

    public MXProfileItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        infoView = new TextView(context);
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        if (attrs != null) {
            CharSequence title = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "text");
            int titleRes = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0);
            if (titleRes != 0) {
                title = context.getText(titleRes);
            }
            if (title != null) {
                titleView.setText(title);
            }
        }
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setInfoText(CharSequence text) {
        infoView.setText(text);
    }

    public void setInfoTextDrawable(int resId) {
        infoView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }
}
