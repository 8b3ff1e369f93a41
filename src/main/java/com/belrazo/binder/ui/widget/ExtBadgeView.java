package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Unread badge: shows the count, "99+" above 99, and hides itself at 0.
 */
public class ExtBadgeView extends AppCompatTextView {

    public ExtBadgeView(Context context) {
        this(context, null);
    }

    public ExtBadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setBadgeCount(int count) {
        setText(count > 99 ? "99+" : String.valueOf(count));
        setVisibility(count > 0 ? VISIBLE : GONE);
    }
}
