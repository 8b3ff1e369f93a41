package com.belrazo.mepsdk.quicklink;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.dashboard.QuickLinkData;

/**
 * Shows a quick link's page in the app. QuickLinkClickHandler adds "chatId", "jwt" (JWT links),
 * "folder" and "action" to the intent.
 */
public class QuickLinkBrowser extends AppCompatActivity {
    static final String EXTRA_QUICK_LINK = "quick_link";

    public static Intent createIntent(Context context, QuickLinkData data) {
        Intent intent = new Intent(context, QuickLinkBrowser.class);
        intent.putExtra(EXTRA_QUICK_LINK, data);
        return intent;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        QuickLinkData data = getIntent().getParcelableExtra(EXTRA_QUICK_LINK);
        if (data == null || TextUtils.isEmpty(data.getUrl())) {
            finish();
            return;
        }
        setTitle(data.getName());
        webView.loadUrl(data.getUrl());
    }
}
