package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Badge with the name of a service-request type on a rounded background of the type's colour.
 */
public class MXSRTypeBadgeView extends AppCompatTextView {

    public MXSRTypeBadgeView(Context context) {
        super(context);
    }

    public MXSRTypeBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTypeColor(int color) {
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(getResources().getDisplayMetrics().density * 4);
        bg.setColor(color);
        setBackground(bg);
    }
}
