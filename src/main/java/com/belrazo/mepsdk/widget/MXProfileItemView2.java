package com.belrazo.mepsdk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Profile detail row showing one value (e-mail, phone, id) as its title.
 */
public class MXProfileItemView2 extends LinearLayout {

    private final TextView titleView;

    public MXProfileItemView2(Context context) {
        this(context, null);
    }

    public MXProfileItemView2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        titleView = new TextView(context);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public CharSequence getTitle() {
        return titleView.getText();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setTitleMaxLines(int maxLines) {
        titleView.setMaxLines(maxLines);
    }
}
