package com.belrazo.binder.ui.webnote;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * The web view of the rich-text note editor (WEditorFragment) and HTML previews.
 */
public class MXWebView extends WebView {

    /** The input connection of the editor while the keyboard is attached (its text and selection). */
    public BaseInputConnection inputConnection;

    public MXWebView(Context context) {
        super(context);
    }

    public MXWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        inputConnection = connection instanceof BaseInputConnection ? (BaseInputConnection) connection : null;
        return connection;
    }
}
