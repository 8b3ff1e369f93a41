package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the rich-text note editor (WEditorFragment) and HTML previews.
 */
public class MXWebView extends WebView {

    public MXWebView(Context context) {
        super(context);
    }

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
