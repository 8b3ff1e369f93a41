package com.belrazo.binder.ui.webclip;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The web view of the web clipper (WebClipFragment): the page the user browses and clips.
 */
public class MXClipWebView extends WebView {

    public MXClipWebView(Context context) {
        super(context);
    }

    public MXClipWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXClipWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
