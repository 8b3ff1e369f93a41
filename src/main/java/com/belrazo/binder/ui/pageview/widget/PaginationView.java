package com.belrazo.binder.ui.pageview.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * The "page x of y" label of the page action panel. Active while the pagination applies; the
 * state is the view's activated state, so a state-list background or text colour follows it.
 */
public class PaginationView extends AppCompatTextView {

    public PaginationView(Context context) {
        super(context);
    }

    public PaginationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActive(boolean active) {
        setActivated(active);
    }
}
