/*
 * Shows an SSO login page inside an EnhancedWebView. The URL comes in through newInstance as a
 * fragment argument. It is loaded once the view is created, after session cookies are cleared. Web
 * links stay inside the WebView, while other schemes are parsed as intent URIs and handed to a
 * browsable activity. The toolbar's back arrow goes through the activity's own back handling.
 */
package com.belrazo.mepwl.login;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

public class SsoLoginFragment extends Fragment {
    public static final String TAG = SsoLoginFragment.class.getSimpleName();
    /**
     * Argument key for the login URL. The key is absent when newInstance is given a null uri.
     */
    private static final String KEY_SSO_LOGIN_URL = "sso_login_url";

    private String loginUrl;
    private EnhancedWebView webView;

    public SsoLoginFragment() {
        // Required empty public constructor
    }

    public static SsoLoginFragment newInstance(Uri uri) {
        SsoLoginFragment fragment = new SsoLoginFragment();
        Bundle args = new Bundle();
        // A null uri leaves the argument unset, so onCreate reads an empty loginUrl and nothing is
        // loaded.
        if (uri != null) {
            args.putString(KEY_SSO_LOGIN_URL, uri.toString());
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            loginUrl = args.getString(KEY_SSO_LOGIN_URL, "");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sso_login, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The WebView is destroyed together with the view and is found and configured again in the
        // next onViewCreated.
        webView.destroy();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = view.findViewById(R.id.sso_login_toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ComponentActivity activity = getActivity();
                if (activity != null) {
                    activity.onBackPressed();
                }
            }
        });
        webView = view.findViewById(R.id.sso_login_webview);
        webView.configure(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // An empty URL is left to the default WebViewClient behavior.
                if (TextUtils.isEmpty(url)) {
                    return super.shouldOverrideUrlLoading(view, url);
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    // Let the WebView handle the URL..
                    view.loadUrl(url);
                    return true;
                } else {
                    Intent intent;
                    try {
                        intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    } catch (URISyntaxException e) {
                        // for some reason, it failed to parse the URI from the link
                        Log.e(TAG, "URISyntaxException: " + e.getLocalizedMessage());
                        // A link that cannot be parsed returns false, which leaves the WebView to
                        // load it itself.
                        return false;
                    }

                    // Do not let the link target an explicit component
                    intent.setComponent(null);
                    intent.setSelector(null);
                    // Only activities that accept links from a browser may be started.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);

                    try {
                        getContext().startActivity(intent);
                        return true;
                    } catch (ActivityNotFoundException ex) {
                        // No installed app can handle this link
                        Log.e(TAG, "ActivityNotFoundException: " + ex.getLocalizedMessage());
                    }
                }
                // This point is reached only when no activity can handle the intent, and returning
                // false hands the URL back to the WebView.
                return false;
            }
        });

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Session cookies are removed before the page loads, so it starts without cookies from an
        // earlier session. Persistent cookies remain.
        cookieManager.removeSessionCookie();
        // Lollipop and later flush through CookieManager. Older versions must create a
        // CookieSyncManager before calling sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.flush();
        } else {
            CookieSyncManager.createInstance(getActivity());
            CookieSyncManager.getInstance().sync();
        }
        // The URL is loaded last, after the client and the cookies are set up, so the first
        // request already uses them.
        if (!TextUtils.isEmpty(loginUrl)) {
            webView.loadUrl(loginUrl);
        }
    }
}
