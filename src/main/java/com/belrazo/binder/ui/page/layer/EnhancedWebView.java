package com.belrazo.binder.ui.page.layer;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class EnhancedWebView extends WebView {
    private static final String TAG = EnhancedWebView.class.getSimpleName();

    private boolean scrolled;

    public EnhancedWebView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void configure(final boolean javaScriptEnabled) {
        WebSettings settings = getSettings();
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptEnabled(javaScriptEnabled);

        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(true);
        settings.setLoadWithOverviewMode(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setLayoutAlgorithm(android.webkit.WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);

        super.setWebViewClient(new WebViewClient() {

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                Log.d(TAG, "onLoadResource url=" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //to let the webview render the html correctly,you should do such steps;
                view.getSettings().setJavaScriptEnabled(true);
                view.loadUrl("javascript:var viewport=document.querySelector(\"meta[name=viewport]\");viewport?viewport.setAttribute(\"content\",\"width=device-width\"):document.getElementsByTagName(\"head\")[0].insertAdjacentHTML(\"beforeend\",'<meta name=\"viewport\" content=\"width=device-width\">');");
                super.onPageFinished(view, url);
                view.getSettings().setJavaScriptEnabled(javaScriptEnabled);
                Log.d(TAG, "onPageFinished url=" + url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(TAG, "onPageStarted url=" + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (TextUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    view.loadUrl(url);
                    return true;
                }
                Intent intent;
                try {
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException ex) {
                    Log.e(TAG, "URISyntaxException: " + ex.getLocalizedMessage());
                    return false;
                }

                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                try {
                    getContext().startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException ex) {
                    Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                    return false;
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            super.setWebViewClient(null);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (!this.scrolled) {
            this.scrolled = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            resetScrolled();
        }
        return super.onTouchEvent(event);
    }

    private void resetScrolled() {
        this.scrolled = false;
    }
}
