/*
 * Hosts the branded main screen: a collapsing app bar shows the group's logo or display name over
 * an optional header image, and a DashboardFragment sits in a scroll view below it. onCreate wires
 * the views, registers two local broadcast receivers, picks the header image and adds the
 * fragment. The logo methods (loadMainLogo, updateBrandName, showLogo) run again whenever the
 * colored-logo broadcast arrives. Header geometry is shared through appBarBottom, headerOffset and
 * expandedHeight, which a one-shot layout listener and the fragment's height callback fill in, in
 * either order. Scroll and offset callbacks then fade the bar's background and shrink the expanded
 * logo, while a repeating task refreshes the account badge between onStart and onStop.
 */
package com.belrazo.mepsdk.internal.dashboard;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.branding.widget.AdaptionSizeTextView;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.common.DataUpgradingActivity;
import com.belrazo.mepsdk.dashboard.DashboardFragment;
import com.belrazo.mepsdk.domain.OpenChat;
import com.belrazo.mepsdk.domain.OpenGlobalSearch;
import com.belrazo.mepsdk.profile.ProfileFragment3;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import config.AppConfig;
import app.deeplink.AppUiUtils;
import app.deeplink.MeetLinkHandler;
import app.binder.model.Group2;
import app.helper.LogReportHelper;
import app.helper.UpgradeDialogHelper;
import app.util.ImageUtils;
import app.callback.BinderController;
import app.callback.BrandingSettingsImpl;
import app.callback.Callback;
import app.callback.ProfileInteractorImpl;
import livechat.MEPClientDelegate;
import app.board.SessionManager;
import sharing.IntentHandler;
import sharing.ShareIntentHandler;

import org.parceler.Parcels;

import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click, long-click and app bar offset listener, so each handler below dispatches
 * on the view or layout it receives.
 */
public class DashboardActivity extends BaseActivity2 implements View.OnClickListener, View.OnLongClickListener,
        AppBarLayout.OnOffsetChangedListener {
    private static final String TAG = DashboardActivity.class.getSimpleName();
    private Toolbar toolbar;
    private AppBarLayout appBar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageButton profileButton;
    private NestedScrollView scrollView;
    private ExtBadgeView accountBadge;
    /**
     * Only assigned when multi-account is enabled; onStart creates it and onStop cancels it under
     * the same check.
     */
    private ThreadUtils.Task<Void> badgeTask;
    private View expandLayout;
    private View closeToolbarView;
    private ImageView expandLogo;
    private ImageView topBackground;
    private ImageView logo;
    private AdaptionSizeTextView brandName;

    /**
     * Closes the dashboard when another component sends this action through LocalBroadcastManager;
     * it is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver hideWindowReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.belrazo.ACTION_HIDE_MAIN_WINDOW".equals(intent.getAction())) {
                Log.i(TAG, "onReceive: ACTION_HIDE_MAIN_WINDOW");
                finish();
            }
        }
    };

    /**
     * Restyles the logo and name views the same way onCreate does, then reloads the logo and brand
     * name so a change to the group's colored-logo setting shows without restarting. Styling is
     * only applied here; when the setting is off, only the text color is reset.
     */
    private BroadcastReceiver logoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("ACTION_SHOW_COLOR_MAIN_LOGO".equals(intent.getAction())) {
                Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
                Log.i(TAG, "onReceive: ACTION_SHOW_COLOR_MAIN_LOGO==" + (group != null && group.isColorMainLogoEnabled()));
                if (group == null || !group.isColorMainLogoEnabled()) {
                    brandName.setTextColor(UiUtils.getOnPrimaryColor(DashboardActivity.this, 0));
                } else {
                    styleLogoView(logo, 8, 4);
                    styleLogoView(expandLogo, 16, 10);
                    styleBrandText(brandName);
                }
                loadMainLogo();
                updateBrandName();
            }
        }
    };

    /**
     * Header geometry in pixels. A value of zero means not yet measured, and
     * updateTopBackgroundLayout does nothing until both appBarBottom and headerOffset are
     * non-zero.
     */
    private int topBackgroundHeight = 0;
    private int expandedHeight = 0;
    private int appBarBottom = 0;
    private boolean hasHeaderImage = false;
    private int headerOffset = 0;

    /**
     * Measures the window y of the app bar's bottom edge once, then removes itself. showLogo
     * re-adds it so that a newly shown logo, which may change the bar's height, is measured again.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int[] location = new int[2];
            appBar.getLocationInWindow(location);
            appBarBottom = location[1] + appBar.getHeight();
            appBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            updateTopBackgroundLayout();
        }
    };

    /**
     * The decor does not fit system windows (see onCreate), so the app bar is padded down by the
     * system bar's top inset to keep its content below the status bar. Returning CONSUMED stops
     * the insets from reaching child views.
     */
    private WindowInsetsCompat applySystemBarInsets(View v, WindowInsetsCompat windowInsets) {
        Insets statusInsets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        // top offset
        int topOffset = statusInsets.top;
        appBar.setPadding(appBar.getPaddingLeft(), topOffset, appBar.getPaddingRight(), appBar.getPaddingBottom());
        return WindowInsetsCompat.CONSUMED;
    }

    /**
     * Runs on every scroll of the dashboard when a header image is shown. The header image moves
     * up with the content, and the bar's alpha grows with scroll distance over the span from
     * appBarBottom to expandedHeight. Example: expandedHeight 600, appBarBottom 200, scrollY 100
     * gives 100/400*100 = 25, so alpha = round(0.25*255) = 64.
     */
    private void updateToolbarAlpha() {
        // update image offset
        int scrollY = scrollView.getScrollY();
        topBackground.setTranslationY(-scrollY);
        int scrolledDistance = (int) Math.abs((float) scrollY / (float) (expandedHeight - appBarBottom) * 100);
        // Scrolling past the span keeps the bar fully opaque (alpha 255) rather than going beyond
        // 100 percent.
        if (scrolledDistance > 100) {
            scrolledDistance = 100;
        }
        int alpha = Math.round(scrolledDistance / 100f * 255);
        // True when scrollY is zero or less, that is, at the top: the bar is then transparent so
        // the header image shows through.
        if (-scrollY >= 0) {
            appBar.setBackground(null);
        } else {
            int primary = UiUtils.getPrimaryColor(this, 0);
            appBar.setBackgroundColor(primary);
            appBar.getBackground().setAlpha(alpha);
        }
    }

    /**
     * Called from each onResume, so the listener can fire more than once; it fires only when no
     * meet link is being handled and the current intent marks a launch from the splash screen.
     */
    private void notifyLaunchEvent(Context context) {
        // do some notification only when splash launch
        if (!MeetLinkHandler.getInstance().isActive() && AppUiUtils.isSplashLaunch(getIntent())) {
            MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
            EventListener<Context> listener = delegate.getMeetLinkDetectedListener();
            if (listener != null) {
                listener.onEvent(DashboardActivity.this);
            }
        }
    }

    /**
     * Returns the height the drawable would have when stretched to the screen width, keeping its
     * aspect ratio. Example: a 540x300 drawable on a 1080-pixel-wide screen gives 300/540*1080 =
     * 600.
     */
    private int getScaledHeight(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        float aspectRatio = (float) height / (float) width;
        int scaledHeight = (int) ((float) getResources().getDisplayMetrics().widthPixels * aspectRatio);

        return scaledHeight;
    }

    /**
     * Used when the colored main logo is enabled: the name text gets the same background as the
     * logo views and the primary color instead of the on-primary color.
     */
    private void styleBrandText(TextView textView) {
        int horizontalPadding = DimenUtil.dpToPx(this, 16);
        int verticalPadding = DimenUtil.dpToPx(this, 10);
        textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        textView.setBackgroundResource(R.drawable.logo_view_bg);
        textView.setTextColor(UiUtils.getPrimaryColor(this, 0));
    }

    /**
     * A null bitmap, for example after a failed decode, changes no view; only the layout listener
     * is re-added.
     */
    private void showLogo(Bitmap bitmap) {
        appBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        if (bitmap != null) {
            Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
            // The small toolbar logo is used only for a bitmap that isWideLogo rejects, and only
            // when the colored main logo is disabled; every other bitmap goes to the expanded
            // layout.
            if (!isWideLogo(bitmap) && (group == null || !group.isColorMainLogoEnabled())) {
                if (logo != null) {
                    logo.setVisibility(View.VISIBLE);
                    logo.setImageBitmap(bitmap);
                }
                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }
            } else {
                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }
                expandLayout.setVisibility(View.VISIBLE);
                if (expandLogo != null) {
                    expandLogo.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * The padding values are in dp and are added inside the logo background drawable; cropping to
     * padding keeps the image inside it, and adjustViewBounds with the max size caps the view
     * while keeping the bitmap's aspect ratio.
     */
    private void styleLogoView(ImageView imageView, int addHorizontalPadding, int addVerticalPadding) {
        imageView.setCropToPadding(true);
        int horizontalPadding = DimenUtil.dpToPx(this, addHorizontalPadding);
        int verticalPadding = DimenUtil.dpToPx(this, addVerticalPadding);
        imageView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        imageView.setBackgroundResource(R.drawable.logo_view_bg);
        imageView.setMaxWidth(DimenUtil.dpToPx(this, 263));
        imageView.setMaxHeight(DimenUtil.dpToPx(this, 64));
        imageView.setAdjustViewBounds(true);
    }

    /**
     * BitmapFactory.decodeFile returns null when the path cannot be decoded, and showLogo then
     * shows nothing.
     */
    private void showLogoFromFile(String logoPath) {
        Bitmap bitmap = BitmapFactory.decodeFile(logoPath);
        showLogo(bitmap);
    }

    /**
     * Sizes the header image to be at least as tall as the expanded header and pins its bottom
     * edge to expandedHeight with a negative top margin. Example: appBarBottom 200 and
     * headerOffset 300 give expandedHeight 500; a scaled height of 700 gives a top margin of 500 -
     * 700 = -200, so the image's top 200 pixels sit above the window.
     */
    private void updateTopBackgroundLayout() {
        if (appBarBottom != 0 && headerOffset != 0) {
            expandedHeight = appBarBottom + headerOffset;
            // Requires the header drawable to be set, which onCreate does before either caller can
            // supply both measurements.
            int orignalHeight = getScaledHeight(topBackground.getDrawable());
            if (orignalHeight > expandedHeight) {
                topBackgroundHeight = orignalHeight;
            } else {
                topBackgroundHeight = expandedHeight;
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBackgroundHeight);
            params.setMargins(0, expandedHeight - topBackgroundHeight, 0, 0);
            topBackground.setLayoutParams(params);
            topBackground.invalidate();
        }
    }

    /**
     * Decides whether the group is shown as text or as a logo, and only when the group has no
     * white rectangle logo. With the colored main logo enabled, the display name is drawn into a
     * bitmap in the primary color and shown as a logo; otherwise both logo views are hidden and
     * the plain name text is shown. When a white rectangle logo exists, the name text is hidden.
     */
    private void updateBrandName() {
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        if (group == null) {
            return;
        }
        if (TextUtils.isEmpty(group.getMainWhiteRectangleLogo())) {
            if (group.isColorMainLogoEnabled()) {
                Bitmap bitmap = ImageUtils.createLabelBitmap(174, UiUtils.getPrimaryColor(this, 0), group.getDisplayName());
                showLogo(bitmap);
            } else {
                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }
                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }
                brandName.setVisibility(View.VISIBLE);
                brandName.setText(group.getDisplayName());
            }
        } else {
            brandName.setVisibility(View.GONE);
        }
    }

    /**
     * A non-empty support URL is used directly as the logo file path. Otherwise both logo views
     * are hidden while the colored main logo is enabled, and the colored rectangle logo is
     * downloaded and shown.
     */
    private void loadMainLogo() {
        String logoPath = AppConfig.getInstance().getSupportUrl();
        if (TextUtils.isEmpty(logoPath)) {
            Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
            if (group != null && group.isColorMainLogoEnabled()) {
                if (expandLayout != null) {
                    expandLayout.setVisibility(View.GONE);
                }
                if (logo != null) {
                    logo.setVisibility(View.GONE);
                }
            }
            new BrandingSettingsImpl().loadMainColorRectangleLogo(new EntityBase.PropertyListener() {
                @Override
                public void onError(String id, int errorCode, String message) {
                    Log.e(TAG, "downloadColoredRectMainLogo errorCode=" + errorCode + ",errorMessage=" + message);
                    updateBrandName();
                }

                @Override
                public void onCompleted(String id, String path) {
                    // A null path from a completed download leaves the current views as they are.
                    if (path != null) {
                        showLogoFromFile(path);
                    }
                }

                @Override
                public void onProgress(String id, long bytes, long total) {
                }
            });
        } else {
            showLogoFromFile(logoPath);
        }
    }

    /**
     * When isLight is false, only the color changes. When it is true, a light color switches the
     * status bar icons to the dark appearance so they stay readable.
     */
    private void setStatusBar(@ColorInt int color, boolean isLight) {
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.setStatusBarColor(color);
            if (isLight) {
                WindowInsetsControllerCompat insetsController = new WindowInsetsControllerCompat(window, window.getDecorView());
                insetsController.setAppearanceLightStatusBars(MaterialColors.isColorLight(color));
            }
        }
    }

    public static Intent createIntent(Context context){
        return  createIntent(context, null, new Bundle());
    }

    public static Intent createIntent(Context context, Intent intent){
        return  createIntent(context, intent, new Bundle());
    }

    /**
     * A non-null intent is copied with the Intent copy constructor and retargeted at this
     * activity, so its action, data and extras carry over while the caller's instance is left
     * unchanged. The extras in extra are merged on top.
     */
    public static Intent createIntent(Context context, Intent originalIntent, Bundle extra) {
        if (originalIntent == null) {
            originalIntent = new Intent(context, DashboardActivity.class);
        } else {
            originalIntent = new Intent(originalIntent);
            originalIntent.setClass(context, DashboardActivity.class);
        }
        // Starting an activity from an Application context, which has no task of its own, requires
        // FLAG_ACTIVITY_NEW_TASK.
        if (context instanceof Application) {
            // add flag to start activity from context outside Activity.
            originalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        originalIntent.putExtras(extra);
        return originalIntent;
    }

    /**
     * An empty or null tag adds no extra. onCreate compares the from_tag extra with "signup" to
     * build the dashboard fragment.
     */
    public static Intent createTagIntent(Context context, String from_tag) {
        Intent intent = null;
        Bundle params = new Bundle();
        if (!TextUtils.isEmpty(from_tag))
            params.putString("from_tag", from_tag);
        intent = createIntent(context, intent, params);
        return intent;
    }

    /**
     * Returns true when the bitmap's width-to-height ratio is closer to the first constant than to
     * the second. Example: a 300x100 bitmap has ratio 3.0, which is about 0.40 from the first and
     * about 5.18 from the second, so the result is true.
     */
    private boolean isWideLogo(Bitmap bmp) {
        float bitmapRatio = (float) bmp.getWidth() / bmp.getHeight();
        float ratioNarrow = 2.6034484f;
        float ratioWide = 8.178572f;
        float diffNarrow = Math.abs(bitmapRatio - ratioNarrow);
        float diffWide = Math.abs(bitmapRatio - ratioWide);
        return diffNarrow < diffWide;
    }

    public void scrollToTop() {
        if (scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Uses the same request code that onCreate passes to the view and share intent handlers.
        // Once that flow returns, the dashboard finishes whatever the result was, after opening
        // the chosen chat with the shared text on success.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK && data != null) {
                Bundle extras = data.getExtras();
                String text = extras.getString("extra_open_in_share_text", "");
                Parcelable parcelable = data.getParcelableExtra("extra_open_in_binder");
                UserBinderVO userBinderVO = (UserBinderVO) Parcels.unwrap(parcelable);
                if (userBinderVO != null) {
                    startActivity(OpenChat.ChatActivity.getStartIntentForShareText(this, userBinderVO, text));
                }
            }
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // The close button is hidden in onCreate, so its branch runs only if the button is made
        // visible elsewhere. Both search buttons open the same global search.
        int id = v.getId();
        if (id == R.id.btn_back) {
            Log.i(TAG, "onClick: close button tapped");
            MEPClientDelegate delegate = (MEPClientDelegate) MepClient.getClientDelegate();
            ActionListener<Void> listener = delegate.getCloseButtonListener();
            if (listener != null) {
                listener.onAction(v, null);
            }
        } else if (id == R.id.btn_profile) {
            // The user's own account page (contacts, own profile, log out), as the account tab of the main screen.
            com.belrazo.binder.ui.common.BinderNavigator.navigateToActivity(DashboardActivity.this, ProfileFragment3.class, null);
        } else if (id == R.id.btn_search_app || id == R.id.btn_search_sdk) {
            new OpenGlobalSearch(this, null).execute(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Launches the upgrade screen on top but still builds the dashboard below it, so the user
        // returns here once the upgrade screen closes.
        if (ProfileInteractorImpl.getInstance().getUpgradeState() == BinderController.UpgradeState.UPGRADING) {
            // start upgrading ui
            startActivity(DataUpgradingActivity.getStartIntent(this));
        }
        super.onCreate(savedInstanceState);
        IntentFilter intentFilter = new IntentFilter("com.belrazo.ACTION_HIDE_MAIN_WINDOW");
        LocalBroadcastManager.getInstance(this).registerReceiver(hideWindowReceiver, intentFilter);
        IntentFilter logoFilter = new IntentFilter("ACTION_SHOW_COLOR_MAIN_LOGO");
        LocalBroadcastManager.getInstance(this).registerReceiver(logoReceiver, logoFilter);
        UpgradeDialogHelper.getInstance().register();

        // Lets content draw behind the system bars; applySystemBarInsets then adds the needed top
        // padding to the app bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.setContentView(R.layout.wl_activity_dashboard_main);

        logo = findViewById(R.id.iv_logo);
        brandName = findViewById(R.id.tv_brand_name);
        expandLayout = findViewById(R.id.layout_expand);
        closeToolbarView = findViewById(R.id.include_toolbar_close);
        expandLogo = findViewById(R.id.iv_logo_expand);

        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        // The same branch as in logoReceiver: plain name text on the primary background, or padded
        // logo and name views when the colored logo is enabled.
        if (group == null || !group.isColorMainLogoEnabled()) {
            brandName.setTextColor(UiUtils.getOnPrimaryColor(this, 0));
        } else {
            styleLogoView(logo, 8, 4);
            styleLogoView(expandLogo, 16, 10);
            styleBrandText(brandName);
        }

        appBar = (AppBarLayout) findViewById(R.id.app_bar);
        appBar.addOnOffsetChangedListener(this);
        // Registered before loadMainLogo so that appBarBottom is measured after the first layout
        // even if no logo is ever shown.
        appBar.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        loadMainLogo();
        updateBrandName();

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_bar);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        ImageButton closeButton = (ImageButton) findViewById(R.id.btn_back);
        ImageButton searchButtonApp = (ImageButton) findViewById(R.id.btn_search_app);
        ImageButton searchButtonSdk = (ImageButton) findViewById(R.id.btn_search_sdk);
        profileButton = findViewById(R.id.btn_profile);
        accountBadge = (ExtBadgeView) findViewById(R.id.tv_account_badge);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        int onPrimaryColor = UiUtils.getOnPrimaryColor(this, 0);

        searchButtonApp.setVisibility(View.VISIBLE);
        searchButtonApp.setColorFilter(onPrimaryColor);
        searchButtonApp.setOnClickListener(this);
        profileButton.setVisibility(View.VISIBLE);
        profileButton.setOnClickListener(this);
        profileButton.setOnLongClickListener(this);
        profileButton.setColorFilter(onPrimaryColor);
        accountBadge.setVisibility(View.GONE);
        closeButton.setVisibility(View.GONE);
        searchButtonSdk.setVisibility(View.GONE);

        topBackground = (ImageView) findViewById(R.id.iv_top_background);
        Drawable originalDrawable = null;
        // A header image is used only when the site name is not enabled and the header resource is
        // valid. On Android Q and later in dark mode, a valid dark variant replaces it.
        if (!UiUtils.isSiteNameEnabled(this)) {
            if (!UiUtils.isInvalidImageResource(this, R.drawable.dashboard_header)) {
                originalDrawable = getResources().getDrawable(R.drawable.dashboard_header);
                hasHeaderImage = true;
            }

            if (hasHeaderImage && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(this)) {
                if (!UiUtils.isInvalidImageResource(this, R.drawable.dashboard_header_dark)) {
                    originalDrawable = getResources().getDrawable(R.drawable.dashboard_header_dark);
                }

            }
        }

        scrollView = (NestedScrollView) findViewById(R.id.scrollView_dashboard);
        // With a header image, the bar starts transparent, without a scrim, and is faded in by
        // scrolling under a transparent status bar. Without one, the bar and status bar are filled
        // with the primary color.
        if (hasHeaderImage) {
            appBar.setBackground(null);
            collapsingToolbar.setContentScrim(null);
            topBackground.setImageDrawable(originalDrawable);
            scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onScrollChanged);
            setStatusBar(Color.TRANSPARENT, false);
        } else {
            int primary = UiUtils.getPrimaryColor(this, 0);
            appBar.setBackgroundColor(primary);
            setStatusBar(primary, true);
        }

        // add window insets listener
        ViewGroup root = findViewById(R.id.layout_root);
        ViewCompat.setOnApplyWindowInsetsListener(root, this::applySystemBarInsets);

        FragmentManager fm = getSupportFragmentManager();
        Fragment frameFragment = fm.findFragmentById(R.id.layout_fragment);
        // After a configuration change the fragment manager restores the fragment, so a new one is
        // added only on first creation. The from_tag "signup" value from createTagIntent is passed
        // to the fragment.
        if (frameFragment == null) {
            Intent intent = getIntent();
            boolean isSignAll = intent != null ? "signup".equals(intent.getStringExtra("from_tag")) : false;
            frameFragment = DashboardFragment.newInstance(isSignAll, true, false);
            fm.beginTransaction().add(R.id.layout_fragment, frameFragment, DashboardFragment.LOG_TAG).addToBackStack(null).commit();
        }
        // The fragment found by id is assumed to be a DashboardFragment. The height it reports
        // becomes headerOffset, which completes the geometry used by updateTopBackgroundLayout.
        if (hasHeaderImage) {
            ((DashboardFragment) frameFragment).setHeightListener(new DashboardFragment.HeightChangeListener() {
                @Override
                public void onHeightChanged(int height) {
                    headerOffset = height;
                    updateTopBackgroundLayout();
                }
            });
        }
        UpgradeDialogHelper.getInstance().checkUpgrade(this);
        // handle open in
        IntentHandler.handleViewIntent(this, 9, getIntent());
        // Both handlers receive the request code that onActivityResult checks for.
        ShareIntentHandler.handleShareIntent(this, 9, getIntent());
    }

    @Override
    protected void onDestroy() {
        // Undoes each registration made in onCreate, so that the destroyed activity is no longer
        // called.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(hideWindowReceiver);
        UpgradeDialogHelper.getInstance().unregister();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(logoReceiver);
        appBar.removeOnOffsetChangedListener(this);
        super.onDestroy();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, such as the splash check in
        // notifyLaunchEvent, see the newest launch.
        super.setIntent(intent);
    }

    @Override
    public void onBackPressed() {
        // Finishes directly. The default back handling would first pop the back-stack entry added
        // with the dashboard fragment and leave its container empty.
        finish();
        return;
    }

    @Override
    public boolean onLongClick(View view) {
        // Returning false leaves the long press unconsumed, so the profile button may still
        // deliver its normal click afterwards.
        LogReportHelper.sendLogReport(this);
        return false;
    }

    private void onScrollChanged(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        updateToolbarAlpha();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int offset) {
        // offset runs from 0 when expanded to minus the total scroll range when collapsed, so the
        // expanded logo scales from 1.0 down to 0.5. Example: distance 100 with range 200 gives 1
        // - 0.5/2 = 0.75.
        int distance = Math.abs(offset);
        int maxDistance = appBarLayout.getTotalScrollRange();
        // A bar that cannot collapse has a range of zero; returning early avoids dividing by it.
        if (maxDistance == 0) return;
        float scale = 1 - (float) (distance) / maxDistance / 2;
        if (scale < 0.5) scale = 0.5f;
        expandLogo.setScaleX(scale);
        expandLogo.setScaleY(scale);
    }

    @Override
    protected void onResume() {
        super.onResume();
        notifyLaunchEvent(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (AppConfig.isMultiAccountEnabled(this)) {
            // update account badge
            badgeTask = new ThreadUtils.Task<Void>() {
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(Void obj) {
                    loadBadgeCount();
                }

                @Override
                public void onFail(Throwable t) {
                }

                @Override
                public void onCancel() {
                }
            };
            ThreadUtils.executeByCpuAtFixRate(badgeTask, 10L, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check matches the one in onStart, so badgeTask has been created by the time it is
        // cancelled.
        if (AppConfig.isMultiAccountEnabled(this)) {
            // update account badge
            ThreadUtils.cancel(badgeTask);
        }
    }

    /**
     * The callback sets the total inactive badge count on the account badge view, which onCreate
     * hides; errors leave the last count unchanged.
     */
    private void loadBadgeCount() {
        AccountManager.getInstance().queryTotalInactiveBadgeNumber2(new Callback<Integer>() {
            @Override
            public void onCompleted(Integer value) {
                Log.v(TAG, "Update badge number {}", value);
                if (accountBadge != null) {
                    accountBadge.setBadgeCount(value);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }
}
