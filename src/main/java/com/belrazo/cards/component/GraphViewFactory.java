package com.belrazo.cards.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.belrazo.cards.entity.ComponentEntity;

/**
 * Builds the view of a card's graph media (MediaComponent): the graph page at the media's url,
 * shown in a WebView that keeps its links inside.
 */
public class GraphViewFactory {

    @SuppressLint("SetJavaScriptEnabled")
    public View createView(Context context, ComponentEntity entity) {
        WebView webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        if (entity != null && entity.getUrl() != null) {
            webView.loadUrl(entity.getUrl());
        }
        return webView;
    }
}
