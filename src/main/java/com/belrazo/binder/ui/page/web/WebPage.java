package com.belrazo.binder.ui.page.web;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;

import app.binder.client.LoggerProvider;
import app.callback.ProfileInteractorImpl;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.BasePageView;
import com.belrazo.binder.ui.page.layer.ActionLayer;
import com.belrazo.binder.ui.page.layer.EnhancedWebView;
import com.belrazo.core.R;
import com.belrazo.util.FileUtilsCompat;
import com.belrazo.util.IOUtilsCompat;
import com.belrazo.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

public class WebPage extends BasePageView implements WebPageView {
    private static final String TAG = WebPage.class.getSimpleName();

    private PageEntity document;
    private EnhancedWebView webView;
    private WebPresenter presenter;
    private ActionLayer indicator;
    private boolean presented;

    private final WebChromeClient chromeClient = new WebChromeClient() {
        private View customView;
        private CustomViewCallback customViewCallback;

        @Nullable
        @Override
        public Bitmap getDefaultVideoPoster() {
            Log.i(TAG, "=======create a default bitmap, when get the default resource null on 8.0+=======");
            return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        }

        @Override
        public void onHideCustomView() {
            Log.d(TAG, "onHideCustomView...");
            super.onHideCustomView();

            if (customView != null) {
                WebPage.this.removeView(customView);
                this.customView = null;
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                }
            }

            if (pageControl != null) {
                pageControl.hideKeyboard();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            Log.d(TAG, "onShowCustomView...");
            super.onShowCustomView(view, callback);
            if (customViewCallback != null) {
                callback.onCustomViewHidden();
            } else {
                customView = view;
                WebPage.this.addView(view,
                        new FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT));
                customViewCallback = callback;

                if (pageControl != null) {
                    pageControl.deleteSelected();
                }
            }
        }
    };

    public WebPage(Context context) {
        super(context);
        initViews();
    }

    protected void initViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            setForceDarkAllowed(false);
        }
        webView = super.findViewById(R.id.webview);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                if (pageControl != null) {
                    String suggestedFilename = URLUtil.guessFileName(url, contentDisposition, mimeType);
                    Log.i(TAG, "onDownloadStart: suggestedFilename={}", suggestedFilename);
                    pageControl.addTextAnnotation(url, suggestedFilename, mimeType, contentLength, contentDisposition, userAgent);
                }
            }
        });
        webView.getSettings().setUserAgentString(LoggerProvider.getLogPrefix());
        indicator = super.findViewById(R.id.indicator);
        presenter = new WebPagePresenter();
    }

    @Override
    public void onPageShown() {
        super.onPageShown();
        presented = false;
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeView(webView);
            }
            webView.stopLoading();
            webView.getSettings().setJavaScriptEnabled(false);
            webView.clearHistory();
            webView.clearView();
            webView.removeAllViews();

            try {
                webView.destroy();
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void openUrl(@Nullable String url, boolean isUrl) {
        if (webView != null) {
            webView.configure(true);
        }

        if (isUrl && !TextUtils.isEmpty(url)) {
            url = url.trim();
            if (!url.toLowerCase().startsWith("http://") && !url.toLowerCase().startsWith("https://") && !url.startsWith("intent")) {
                url = ("http://" + url);
            }

            if (webView != null) {
                webView.loadUrl(url);
            }
        } else {
            try {
                String rawHtmlString = FileUtilsCompat.readFileToString(new File(url), "utf-8");
                if (rawHtmlString.length() > 0) {

                    if (rawHtmlString.startsWith("<")) {
                        rawHtmlString = rawHtmlString.replaceAll("\\\"", "\"").replaceAll("\\n", "");
                    } else {
                        String js = rawHtmlString.substring(1, rawHtmlString.length() - 1)
                                .replaceAll("\\\"", "\"").replaceAll("\\n", "");
                        rawHtmlString = js;
                    }

                    Log.d(TAG, ("raw html: " + rawHtmlString));
                    if (webView != null) {
                        webView.loadDataWithBaseURL(null, rawHtmlString, "text/html", "utf-8", null);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void showMessage(String message) {
        showError(message);
    }

    @Override
    public void showError(String path) {
        // some html contains the javascript,so if the displaying notice html include the javascript ,must be notice !!!
        webView.configure(false);
        if (!TextUtils.isEmpty(path)) {
            String mime = "text/html";
            String encoding = "UTF-8";
            String data;
            try {
                data = IOUtilsCompat.toString(new File(path).toURI(), StandardCharsets.UTF_8);
                if (webView != null) {
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                    }
                    webView.loadDataWithBaseURL(null, data, mime, encoding, null);
                }
                if (document.getPageType() == 20) {
                    // hand every link of this page type to other apps
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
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
            } catch (IOException e) {
                Log.e(TAG, "Error when loadWebDoc.", e);
            }
        }
    }

    @Override
    public void openFile(String url) {
        webView.configure(false);
        if (!TextUtils.isEmpty(url)) {
            Uri uri = Uri.parse(url);
            CookieManager cookieManager = CookieManager.getInstance();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.setAcceptThirdPartyCookies(webView, true);
            } else {
                cookieManager.setAcceptCookie(true);
            }

            String domain = uri.getHost();
            Log.d(TAG, "showWebEmail: base domain -> {}", domain);

            String userId = ProfileInteractorImpl.getInstance().getBinderInfo().getUserId();
            if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(domain)) {
                StringBuffer userCookie = new StringBuffer();
                userCookie.append("c_user=").append(userId)
                        .append("; Domain=").append(domain)
                        .append("; Path=/");
                cookieManager.setCookie(domain, userCookie.toString());
            }
            String token = ProfileInteractorImpl.getInstance().getBinderInfo().getToken();
            if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(domain)) {
                StringBuffer tokenCookie = new StringBuffer();
                tokenCookie.append("token=").append(token)
                        .append("; Domain=").append(domain)
                        .append("; Path=/");
                cookieManager.setCookie(domain, tokenCookie.toString());
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.flush();
            } else {
                CookieSyncManager.createInstance(getContext());
                CookieSyncManager.getInstance().sync();
            }
            if (webView != null) {
                webView.getSettings().setLoadsImagesAutomatically(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                }
                webView.loadUrl(url);
            }
        }
    }

    public Bitmap captureBitmap() {
        try {
            webView.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED,
                    View.MeasureSpec.UNSPECIFIED));
            webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());
            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setDrawingCacheEnabled(true);
            webView.buildDrawingCache();
            Bitmap b = Bitmap.createBitmap(webView.getMeasuredWidth(), webView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            Paint paint = new Paint();
            c.drawBitmap(b, 0, webView.getMeasuredHeight(), paint);
            webView.draw(c);
            return b;
        } catch (Exception e) {
            Log.e(TAG, "create map error=" + e.getMessage());
            return null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        Object tag = super.getTag();

        if (tag instanceof PageEntity) {
            document = (PageEntity) tag;
        } else if (tag instanceof BinderFile) {
            BinderFile binderFile = (BinderFile) tag;
            document = binderFile.getFirstPage();
        }
        if (document != null) {
            presenter.setDocument(document);
        }
        if (pageControl != null) {
            pageControl.hideKeyboard();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        presenter.detach();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.layout_web_page;
    }

    @Override
    public void setProgress(int download, int total) {
        indicator.updateProgress(download, total);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !presented) {
            if (presenter != null) {
                presented = true;
                presenter.attachView(this);
            }
        }
    }

    @Override
    public void hideProgress() {
        indicator.hideProgress();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return false;
    }

    @Override
    public void showProgress() {
        indicator.showProgress();
    }
}
