/*
 * Runs an in-app browser whose current page can be saved as a bookmark or captured as an image
 * clip. onCreate turns the folder and binder arguments into entities and hands the binder to the
 * presenter. onCreateView wires the WebView, the address bar and the buttons, then reloads the
 * last saved URL. The clip button lays a ClipSelectionView over the page; its callbacks open a
 * popup whose Snap Area, Snap Page and Cancel buttons come back through onClick, which renders the
 * whole page to a bitmap, crops it if needed and writes a JPEG plus thumbnail. The result is
 * returned as an activity result when the fragment was launched with one of two action types, and
 * otherwise goes to the presenter after a confirmation dialog.
 */
package com.belrazo.binder.ui.webclip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.ConfigPrefs;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.net.URISyntaxException;

import app.util.BitmapLoader;
import app.util.ImageUtils;
import app.util.SoftKeyboardListener;

import org.parceler.Parcels;

import proxy.ProxyManager;

import core.AppContext;

/**
 * The fragment to show web clip
 */
public class WebClipFragment extends PresenterFragment<WebClipPresenter> implements View.OnClickListener, ClipSelectionView.FilterListener {
    private final static String logTag = WebClipFragment.class.getSimpleName();
    /**
     * Page being shown; it is also the source of every capture, and it is destroyed in onDestroy.
     */
    private MXClipWebView webView;
    private ProgressBar progressBar;
    private ImageView clipButton;
    private ImageView bookmarkButton;
    private ImageButton backButton;
    private ImageButton forwardButton;
    private ImageButton refreshButton;
    private EditText addressEdit;
    /**
     * Selection overlay for the current clip; it is null whenever no clip is in progress, and
     * dismissClipOverlay resets it to null.
     */
    private ClipSelectionView clipOverlay;
    private FrameLayout overlayContainer;
    /**
     * Popup with the snap and cancel buttons; showClipControls creates a new one for each
     * selection it reports.
     */
    private PopupWindow clipControlsPopup;
    /**
     * Last rectangle reported by the overlay, read by the Snap Area branch of onClick; it may be
     * inverted, with left greater than right or top greater than bottom.
     */
    private Rect selectedRect;
    private WebClipPresenter presenter3;
    /**
     * Root view of the fragment, which also hosts full-screen custom views such as video.
     */
    private ViewGroup containerView;
    /**
     * Destination folder taken from the launch arguments; it stays null when none was passed and
     * is handed as is to the save dialogs and the presenter.
     */
    private BinderFolder binderFolder = null;
    private SoftKeyboardListener keyboardWatcher;

    /**
     * Inflates the layout, binds the widgets and attaches listeners, WebView clients, the
     * address-bar handlers and the keyboard listener. It then starts loading the last URL stored
     * in ConfigPrefs, if there is one.
     */
    @Nullable
    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_webclip, container, false);
        this.webView = (MXClipWebView) fragView.findViewById(R.id.webview);
        this.containerView = (ViewGroup) fragView;
        this.progressBar = (ProgressBar) fragView.findViewById(R.id.progressBar);
        this.clipButton = (ImageView) fragView.findViewById(R.id.btnClip);
        this.bookmarkButton = (ImageView) fragView.findViewById(R.id.btnBookmark);
        this.backButton = (ImageButton) fragView.findViewById(R.id.btnBack);
        this.forwardButton = (ImageButton) fragView.findViewById(R.id.btnForward);
        this.refreshButton = (ImageButton) fragView.findViewById(R.id.btnRefresh);
        this.addressEdit = (EditText) fragView.findViewById(R.id.txtAddress);
        this.overlayContainer = (FrameLayout) fragView.findViewById(R.id.clipFrameLayout);

        // set buttons click listener
        clipButton.setOnClickListener(this);
        bookmarkButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        // Bookmarking stays off until a page finishes loading or an address is submitted, so the
        // bookmark button always has a URL to use.
        setButtonEnabled(bookmarkButton, false);

        // Cookies are accepted globally; third-party cookies can only be set per WebView from
        // Lollipop on, so that call is guarded by version.
        CookieManager.getInstance().setAcceptCookie(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }
        // settings
        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are turned on so script-driven pages render fully before they
        // are clipped.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                // Only challenges from the configured proxy host are answered, with the proxy's
                // own credentials; other hosts get the default handling, which cancels the request.
                if (ProxyManager.getInstance().getProxy() != null && TextUtils.equals(ProxyManager.getInstance().getProxy().proxy, host)) {
                    handler.proceed(ProxyManager.getInstance().getProxy().name, ProxyManager.getInstance().getProxy().pass);
                } else {
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d(logTag, "shouldOverrideUrlLoading, url={}, currUrl={}", url, view.getUrl());
                // A null URL is left to the WebView. A URL equal to the current one, ignoring
                // case, clears the cache and returns false so the WebView reloads it itself. http,
                // https and ftp links are loaded here explicitly and reported as handled. Any
                // other scheme goes to openExternalUrl.
                if (url == null) {
                    return false;
                } else if (url.equalsIgnoreCase(view.getUrl())) {
                    webView.clearCache(true);
                    return false;
                } else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    view.loadUrl(url);
                    return true;
                } else {
                    return openExternalUrl(view, url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(logTag, "onPageStarted(), url={}, webView url={}", url, webView.getUrl());
                // Keeps the address bar in step with redirects and link clicks as soon as each
                // load begins.
                addressEdit.setText(url);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(logTag, "onPageFinished, url={}, webView url={}", url, webView.getUrl());
                // A finished load turns bookmarking back on and closes the keyboard opened for
                // typing the address.
                setButtonEnabled(bookmarkButton, true);
                addressEdit.setText(url);
                UiUtils.hideSoftKeyboard(addressEdit.getContext(), addressEdit);

                // save the last loaded url
                if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("ftp:")) {
                    ConfigPrefs.putString("WEB_CLIP_LAST_URL", url);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Both error callbacks may fire, so each acts only on its own API range; this
                // keeps the bookmark update and the dialog from running twice.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    showCleartextError(description);
                }
            }

            /*
             * Handles errors on API 23 and above; older versions use the callback above.
             */
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    setButtonEnabled(bookmarkButton, false);
                    // On newer APIs the description may be absent, so the check runs only when it
                    // has text.
                    if (error != null && !TextUtils.isEmpty(error.getDescription())) {
                        showCleartextError(error.getDescription().toString());
                    }
                }
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

            private CustomViewCallback customViewCallback;
            private View customView;

            @Nullable
            @Override
            public Bitmap getDefaultVideoPoster() {
                // return a placeholder bitmap so the default poster is never null
                Log.i(logTag, "=======create a default bitmap, when get the default resource null on 8.0+=======");
                // Returns a blank 50x50 ARGB bitmap for the poster instead of relying on the
                // default.
                return Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                Log.d(logTag, "onShowCustomView...");
                super.onShowCustomView(view, callback);
                // A second full-screen request while one is already shown is turned down at once
                // through its callback, so only one custom view is ever attached.
                if (this.customViewCallback != null) {
                    // already in full screen, don't want multiple
                    callback.onCustomViewHidden();
                    return;
                }
                customView = view;
                // The full-screen view is laid over the page by adding it to the root at
                // match-parent size; onHideCustomView removes it again.
                containerView.addView(customView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                customViewCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                Log.d(logTag, "onHideCustomView...");
                super.onHideCustomView();
                // Hiding is done only when a custom view is attached; the stored callback is then
                // told the view is gone and cleared, so a later show is accepted again.
                if (customView != null) {
                    // return to normal screen
                    containerView.removeView(customView);
                    customView = null;
                    if (customViewCallback != null) {
                        customViewCallback.onCustomViewHidden();
                        customViewCallback = null;
                    }
                }
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress 100 hides the bar. Any lower value updates it and makes it visible
                // again, so each new load shows the bar again.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setProgress(newProgress);
                    if (progressBar.getVisibility() != View.VISIBLE) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // Restores the page saved by onPageFinished; with no saved URL the view stays blank until
        // the user types an address.
        String saveUrl = ConfigPrefs.getString("WEB_CLIP_LAST_URL", "");
        if (!TextUtils.isEmpty(saveUrl)) {
            addressEdit.setText(saveUrl);

            Log.d(logTag, "onCreateView, load saveUrl={}", saveUrl);
            webView.loadUrl(saveUrl);
        }

        addressEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String url = v.getText().toString();
                if (!url.toLowerCase().trim().startsWith("http")) {
                    url = "https://" + url;
                }
                Log.d(logTag, "onCreateView, onEditorAction, loadUrl={}", url);
                setButtonEnabled(bookmarkButton, true);
                webView.loadUrl(url);
                UiUtils.hideSoftKeyboard(v.getContext(), v);
                return true;
            }

        });
        addressEdit.addTextChangedListener( new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // While the soft keyboard is up, the clip and bookmark buttons are hidden so they do not
        // cover the address bar. The listener is removed in onDestroyView.
        keyboardWatcher = SoftKeyboardListener.setListener14(getActivity(), new SoftKeyboardListener.Callback() {
            @Override
            public void onKeyboardShow(int keyboardHeight) {
                clipButton.setVisibility(View.GONE);
                bookmarkButton.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHide(int keyboardHeight) {
                clipButton.setVisibility(View.VISIBLE);
                bookmarkButton.setVisibility(View.VISIBLE);
            }
        });
        return fragView;
    }

    /**
     * Shows a dialog that cannot be cancelled, with a single OK button, only when the error text
     * contains CLEARTEXT_NOT_PERMITTED; every other load error is just logged.
     */
    private void showCleartextError(String description) {
        Log.d(logTag, "checkClearTextError: description={}", description);
        if (!TextUtils.isEmpty(description) && description.indexOf("CLEARTEXT_NOT_PERMITTED") >= 0) {
            ColoredAlertDialogBuilder dlgBuilder = new ColoredAlertDialogBuilder(getContext());
            String message = getResources().getString(R.string.Unable_To_Load_Msg);
            dlgBuilder.setTitle(R.string.Unable_To_Load)
                      .setMessage(message)
                      .setPositiveButton(android.R.string.ok, WebClipFragment::doNothing);
            dlgBuilder.setCancelable(false);
            dlgBuilder.show();
        }
    }

    /**
     * Listener for the OK button; the dialog closes itself on the click, so nothing else is
     * needed.
     */
    private static void doNothing(DialogInterface dialog, int which) {
    }

    @Override
    public void onDestroy() {
        // Destroying the WebView frees its native resources; this runs before super, while the
        // view reference is still set.
        this.webView.destroy();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the keyboard listener and closes an open clip popup, so neither outlives the
        // fragment's view hierarchy.
        if (keyboardWatcher != null) {
            keyboardWatcher.removeListener();
        }
        if (clipControlsPopup != null && clipControlsPopup.isShowing()) {
            clipControlsPopup.dismiss();
        }
    }

    /**
     * Removes any earlier overlay first, so only one selection is active. A full-size
     * ClipSelectionView is then added over the page with this fragment as its listener, which
     * routes its selection events to showClipControls and hideClipControls.
     */
    private void startClip() {
        dismissClipOverlay();
        FrameLayout.LayoutParams clipOverlayLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        clipOverlay = new ClipSelectionView(getActivity());
        overlayContainer.addView(clipOverlay, clipOverlayLayoutParams);
        clipOverlay.setOnRectSelectedListener(this);
        // Limits the selection to the WebView's rectangle within its parent, so the toolbar and
        // address bar cannot be selected.
        Rect visibleRect = new Rect(webView.getLeft(), webView.getTop(), webView.getRight(), webView.getBottom());
        clipOverlay.setBounds(visibleRect);
        clipOverlay.activate();
    }

    @Override
    public void onClick(View v) {
        // Single handler for the toolbar buttons and for the three popup buttons attached in
        // showClipControls, told apart by view id.
        int btnId = v.getId();
        if (btnId == R.id.btnBack) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
        } else if (btnId == R.id.btnForward) {
            if (webView.canGoForward()) {
                webView.goForward();
            }
        } else if (btnId == R.id.btnRefresh) {
            Log.d(logTag, "onClick: refresh loadUrl={}", webView.getUrl());
            // Reloads by loading the current URL again; in shouldOverrideUrlLoading, matching the
            // current URL is the case that clears the cache.
            webView.loadUrl(webView.getUrl());
        } else if (btnId == R.id.btnClip) {
            Log.d(logTag, "clip now");
            startClip();
        } else if (btnId == R.id.btnBookmark) {
            Log.d(logTag, "bookmark: " + webView.getUrl());
            // When launched with one of the two action types, the URL is returned to the caller as
            // the web_url extra and nothing is saved here.
            if (getActionType() != null && (getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET") || getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW"))) {
                Intent data = new Intent();
                data.putExtra("web_url", webView.getUrl());
                finishWithResult(data);
            } else {
                // Otherwise the user confirms the destination first. The bookmark is then saved
                // through the presenter with the Web Page string as its description, and the
                // activity is closed.
                UiUtils.confirmSaveFiles(getContext(), true, getUserBinder(), binderFolder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter3 != null) {
                            presenter3.saveBookmark(webView.getUrl(), binderFolder, AppContext.getString(R.string.Web_Page));
                        }
                        DimenUtil.finishActivity(getActivity());
                    }
                });
            }
        } else if (btnId == R.id.btnSnapArea) {
            Log.d(logTag, "Snap Area");
            Bitmap bmp = captureWebView(webView);
            // Turns the overlay rectangle into a crop origin in the full-page bitmap. The smaller
            // x and y edges are used, with the vertical scroll offset added because the bitmap
            // starts at the top of the page. For example, left 300, right 100 and a WebView left
            // of 0 give x 100 and width 200.
            int x = selectedRect.left - webView.getLeft();
            x = (selectedRect.left > selectedRect.right) ? selectedRect.right - webView.getLeft() : x;
            int y = selectedRect.top + webView.getScrollY();
            y = (selectedRect.top > selectedRect.bottom) ? webView.getScrollY() + selectedRect.bottom : y;
            Bitmap clippedBmp = null;
            try {
                // createBitmap throws IllegalArgumentException when the crop runs past the
                // captured bitmap; a white bitmap of the selected size is then saved instead, so a
                // clip is still produced.
                clippedBmp = Bitmap.createBitmap(bmp, x, y, Math.abs(selectedRect.width()), Math.abs(selectedRect.height()));
            } catch (IllegalArgumentException e) {
                Log.d(logTag, "onClick: error={}", e.getMessage());
                clippedBmp = Bitmap.createBitmap(Math.abs(selectedRect.width()), Math.abs(selectedRect.height()), Bitmap.Config.ARGB_8888);
                clippedBmp.eraseColor(Color.WHITE);
            }
            if (clippedBmp != null) {
                Log.d(logTag, "onClick: save bitmap");
                saveClip(clippedBmp);
            }
            if (bmp != null) {
                Log.d(logTag, "onClick: recycle source image");
                bmp.recycle();
            }
            // Clean-up happens after saving: the overlay is removed and the popup closed. The
            // full-page bitmap is recycled above, since only the crop is kept.
            dismissClipOverlay();
            clipControlsPopup.dismiss();
        } else if (btnId == R.id.btnSnapPage) {
            Log.d(logTag, "Snap Page");
            // Snap Page saves the whole captured page without cropping, so that bitmap is not
            // recycled here.
            Bitmap bmp = captureWebView(webView);
            if (bmp != null) {
                saveClip(bmp);
            }
            dismissClipOverlay();
            clipControlsPopup.dismiss();
        } else if (btnId == R.id.btnCancel) {
            dismissClipOverlay();
            clipControlsPopup.dismiss();
        }
    }

    /**
     * Renders the whole scrollable page into a single bitmap sized to the content height times the
     * zoom scale. The scroll position is changed while it draws and restored at the end.
     */
    private Bitmap captureWebView(WebView webView) {
        int oldScrollY = webView.getScrollY();
        int height = (int) (webView.getContentHeight() * webView.getScale());
        // When the content height or the view width is still 0, for example before layout, a
        // screen dimension from UiUtils.getScreenSize is used so createBitmap is not handed a zero
        // size.
        height = (height == 0) ? UiUtils.getScreenSize(getActivity())[0] : height;
        int width = (webView.getWidth() == 0) ? UiUtils.getScreenSize(getActivity())[1] : webView.getWidth();
        int webViewHeight = webView.getHeight();
        Bitmap webViewContents = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(webViewContents);
        int posY = height;
        // Draws the page bottom-up in bands one view-height tall. Each band is clipped to its
        // slice of the bitmap and drawn after scrolling to that band's top. With a height of 2500
        // and a view of 1000, the bands start at 1500, 500 and then 0, where the loop breaks.
        while (posY > 0) {
            int topCut = (posY < webViewHeight) ? 0 : posY - webViewHeight;
            canvas.save();
            canvas.clipRect(0, topCut, width, topCut + webViewHeight);
            webView.scrollTo(0, topCut);
            webView.draw(canvas);
            canvas.restore();
            if (posY < webViewHeight) {
                break;
            } else {
                posY -= webViewHeight;
            }
        }
        // Puts the user's scroll position back, because drawing the bands scrolled the view.
        webView.scrollTo(0, oldScrollY);
        return webViewContents;
    }

    /**
     * Closes the popup before removing the overlay, so no controls are left for a selection that
     * is gone; nothing happens when no overlay is active.
     */
    private void dismissClipOverlay() {
        if (clipOverlay != null) {
            if (clipControlsPopup != null && clipControlsPopup.isShowing()) {
                clipControlsPopup.dismiss();
            }
            overlayContainer.removeView(clipOverlay);
            clipOverlay = null;
        }
    }

    /**
     * Writes the clip as a JPEG and a thumbnail, both named from the current date and time. It
     * then returns the JPEG path to the caller or, after confirmation, hands both files to the
     * presenter. Failing to write either file shows an error toast instead.
     */
    private void saveClip(Bitmap clipBmp) {
        // The date flags include time and year in abbreviated form, so clips saved on different
        // days and at different times get distinct names.
        int pickerFlag = UiUtils.getDateFlags(getActivity()) | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE |
                         DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_ABBREV_ALL;
        String fileName = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), pickerFlag);

        String saveFilePath = ImageUtils.compressToFile(clipBmp, false, Bitmap.CompressFormat.JPEG, BitmapLoader.toFile(fileName));

        String thumbFileName = "Thumb_" + DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(), pickerFlag);
        String thumbFilePath = ImageUtils.saveThumbnail(clipBmp, 0, BitmapLoader.toFile(thumbFileName));
        if (!TextUtils.isEmpty(saveFilePath) && !TextUtils.isEmpty(thumbFilePath)) {
            if (getActionType() != null && (getActionType().equals(
                    "com.belrazo.action.CREATE_WEB_CLIP_FOR_LIVE_MEET") || getActionType().equals("com.belrazo.action.CREATE_WEB_CLIP_FOR_FLOW"))) {
                Intent data = new Intent();
                data.putExtra("web_clip_path", saveFilePath);
                // The bitmap is recycled only on these two paths, once the file exists, since
                // nothing reads it after that.
                clipBmp.recycle();
                finishWithResult(data);
            } else {
                UiUtils.confirmSaveFiles(getContext(), true, getUserBinder(), binderFolder, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (presenter3 != null) {
                            // save image to binder
                            Pair<Integer, Integer> imageSize = BitmapLoader.getImageSize(saveFilePath);
                            presenter3.saveWebClip(binderFolder, saveFilePath, null, imageSize.first, imageSize.second, thumbFilePath, null);
                        }
                        clipBmp.recycle();
                        DimenUtil.finishActivity(getActivity());
                    }
                });
            }
        } else {
            Log.e(logTag, "Can't process the bitmap for webclip.");
            Toast.makeText(getActivity(), R.string.Error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the overlay when the selection is withdrawn; it only dismisses a popup that is
     * currently showing.
     */
    @Override
    public void hideClipControls() {
        if (clipControlsPopup != null && clipControlsPopup.isShowing()) {
            clipControlsPopup.dismiss();
        }
    }

    /**
     * Stores the selected rectangle for Snap Area and opens a new popup that takes neither focus
     * nor outside touches, so the overlay still receives touch events.
     */
    @Override
    public void showClipControls(Rect rect) {
        Log.d(logTag, "Rect = " + rect);
        this.selectedRect = rect;
        this.clipControlsPopup = new PopupWindow(getActivity());
        View menuView = getActivity().getLayoutInflater().inflate(R.layout.popup_clip_control, null);
        clipControlsPopup.setContentView(menuView);
        clipControlsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipControlsPopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        clipControlsPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        clipControlsPopup.setOutsideTouchable(false);
        clipControlsPopup.setFocusable(false);

        // The menu is measured with unspecified specs so its size is known before it is placed.
        menuView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The popup sits half a handle above the selection's top edge. The value named menuHeight
        // is half the menu's measured height and acts as the lowest allowed top.
        int menuTop = rect.top - clipOverlay.handleHeight / 2;
        int menuHeight = menuView.getMeasuredHeight() / 2;
        int menuWidth = menuView.getMeasuredWidth();
        // Centers the menu on the selection: with left 100, right 500 and a menu width of 200,
        // menuLeft is 200, so the menu spans 200 to 400.
        int menuLeft = (rect.right + rect.left - menuWidth) / 2;
        menuTop = (menuTop < menuHeight) ? menuHeight : menuTop;
        clipControlsPopup.showAtLocation(webView, Gravity.TOP | Gravity.LEFT, menuLeft, menuTop);

        // The popup buttons share this fragment's onClick, which tells them apart by id.
        menuView.findViewById(R.id.btnSnapArea).setOnClickListener(this);
        menuView.findViewById(R.id.btnSnapPage).setOnClickListener(this);
        menuView.findViewById(R.id.btnCancel).setOnClickListener(this);
    }

    /**
     * Does nothing when the state already matches. A disabled view is tinted with a
     * LightingColorFilter whose multiplier clears the RGB channels and whose additive color paints
     * the icon in the disabled color while keeping its alpha; enabling removes the filter.
     */
    private void setButtonEnabled(ImageView view, boolean enable) {
        if (view.isEnabled() != enable) {
            view.setEnabled(enable);
            LightingColorFilter colorFilter = new LightingColorFilter(0xFF000000, AppContext.getColor(R.color.button_text_disabled));
            view.setColorFilter(enable ? null : colorFilter);
        }
    }

    /**
     * Non-web schemes are parsed as intent URIs and launched only as browsable, implicit intents.
     * It returns true even when parsing or launching fails, so the WebView never tries to load
     * such a URL. http-like URLs return false.
     */
    private boolean openExternalUrl(WebView view, String url) {
        if (!url.startsWith("http") && !url.startsWith("https") && !url.startsWith("ftp")) {
            try {
                // Intent.URI_INTENT_SCHEME parses intent: URIs with their extras; other schemes
                // become a plain VIEW intent with that data.
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                // forbid launching activities without BROWSABLE category
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                // clear any explicit component or selector so the intent resolves implicitly
                intent.setComponent(null);
                intent.setSelector(null);
                getContext().startActivity(intent);
            } catch (URISyntaxException ex) {
                Log.e(logTag, "URISyntaxException: " + ex.getLocalizedMessage());
            } catch (ActivityNotFoundException e) {
                Log.e(logTag, "ActivityNotFoundException: " + e.getLocalizedMessage());
            }
            return true;
        }
        return false;
    }

    /**
     * Starts the hosting activity with this fragment. Any folder and binder passed in are copied
     * into value objects and stored as Parceler parcelables under the keys that onCreate reads
     * back.
     */
    public static void launch(UserBinder binder, BinderFolder folder) {
        Bundle args = new Bundle();
        if (folder != null) {
            BinderFolderVO folderVO = new BinderFolderVO();
            folderVO.copyFrom(folder);
            args.putParcelable("BinderFolderVO", Parcels.wrap(folderVO));
        }

        if (binder != null) {
            UserBinderVO binderVO = new UserBinderVO();
            binderVO.copyFrom(binder);
            args.putParcelable("UserBinderVO", Parcels.wrap(binderVO));
        }

        DimenUtil.startFragment(AppContext.getAppContext(), BinderNavigator.getActivityClass(9), WebClipFragment.class.getName(), args);
    }

    /**
     * Opens the fragment for a result; the action string saved as action_type is what makes the
     * bookmark and clip paths return data instead of saving to a binder.
     */
    public static void launchForResult(Fragment caller, int requestCode, String action) {
        Bundle args = new Bundle();
        args.putString("action_type", action);
        DimenUtil.startFragmentForResult(AppContext.getAppContext(), caller, requestCode,
                BinderNavigator.getActivityClass(9), WebClipFragment.class.getName(), args, "WebClipFragment");
    }

    /**
     * Returns null when the fragment has no arguments or no action_type; both callers check for
     * null before comparing.
     */
    private String getActionType() {
        String action = null;
        if (super.getArguments() == null) {
            return null;
        }
        action = super.getArguments().getString("action_type");
        return action;
    }

    /**
     * Builds a new UserBinder from the argument value object on each call; it returns null when no
     * binder was passed.
     */
    private UserBinder getUserBinder() {
        UserBinder object = null;
        UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
        if (binderVO != null) {
            object = binderVO.toUserBinder();
        }
        return object;
    }

    /**
     * Converts the folder argument into the binderFolder field. It then creates the presenter and
     * gives it the binder, which may be null, so the presenter exists before any click can reach
     * it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserBinder binder = null;
        if (super.getArguments() != null) {
            BinderFolderVO folderVO = Parcels.unwrap(super.getArguments().getParcelable("BinderFolderVO"));
            if (folderVO != null) {
                this.binderFolder = folderVO.toBinderFolder();
            }
            UserBinderVO binderVO = Parcels.unwrap(super.getArguments().getParcelable("UserBinderVO"));
            if (binderVO != null) {
                binder = binderVO.toUserBinder();
            }
        }
        // give binder to presenter
        presenter3 = new WebClipPresenterImpl();
        presenter3.setData(binder);
    }

    /**
     * The toolbar's navigation icon acts like the system back key; nothing happens when the
     * fragment is no longer attached.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_webclip);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }

    /**
     * A non-null intent gives RESULT_OK and null gives RESULT_CANCELED; the shown callers always
     * pass a filled intent.
     */
    private void finishWithResult(Intent data) {
        DimenUtil.setActivityResult(getActivity(), data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }
}
