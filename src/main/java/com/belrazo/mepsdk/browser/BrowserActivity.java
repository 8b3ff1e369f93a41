package com.belrazo.mepsdk.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.dashboard.QuickLinkData;

/**
 * In-app browser: shows the web page of a quick link (help center, policies, contact page).
 * A link whose showScreenshot is 0 may not be captured.
 */
public class BrowserActivity extends AppCompatActivity {
    private static final String EXTRA_QUICK_LINK = "quick_link_data";

    public static Intent createIntent(Context context, QuickLinkData data) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra(EXTRA_QUICK_LINK, data);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QuickLinkData data = getIntent().getParcelableExtra(EXTRA_QUICK_LINK);
        if (data != null && data.getShowScreenshot() == 0) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        if (data != null) {
            if (!TextUtils.isEmpty(data.getName())) {
                setTitle(data.getName());
            }
            if (!TextUtils.isEmpty(data.getUrl())) {
                webView.loadUrl(data.getUrl());
            }
        }
    }
}
