package config;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import androidx.appcompat.app.AlertDialog;

import app.binder.model.AccountEntity;
import app.callback.Callback;
import app.config2.ConfigManager;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.AccountManager;
import app.svg.SvgElement;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureRequest;
import core.AppContext;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;

/**
 * App configuration: feature switches, branding links, app-link handling, and the state of the
 * page editor and the signing flow that the editor's views share.
 */
public class AppConfig {

    /** Pen colours offered by the annotation tools. */
    public static final int[] COLORS = {
            Color.BLACK, Color.WHITE, 0xFF9E9E9E, 0xFFE53935, 0xFFFB8C00, 0xFFFDD835, 0xFF43A047,
            0xFF1E88E5, 0xFF8E24AA};

    private static final AppConfig INSTANCE = new AppConfig();

    public static AppConfig getInstance() {
        return INSTANCE;
    }

    // The web app a group uses (read with READ_APP_CONFIG); the shared instance has none.
    private final String clientId;
    private final String appId;
    private final String name;
    private final boolean universal;

    private AppConfig() {
        this(null, null, null, false);
    }

    public AppConfig(String clientId, String appId, String name, boolean universal) {
        this.clientId = clientId;
        this.appId = appId;
        this.name = name;
        this.universal = universal;
    }

    public String getClientId() {
        return clientId;
    }

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public boolean isUniversal() {
        return universal;
    }

    @Override
    public String toString() {
        return "AppConfig{clientId=" + clientId + ", appId=" + appId + ", name=" + name
                + ", universal=" + universal + '}';
    }

    /** The editor settings: {@code getConfig().getStrokeScale()} etc. */
    public static AppConfig getConfig() {
        return INSTANCE;
    }

    // =============================================================================================
    // Feature switches (set from the org's settings; defaults here)
    // =============================================================================================

    private static boolean sPresenceEnabled = true;
    private static boolean sPresenceRestricted;
    private static boolean sPresenceHidden;
    private static boolean sPresenceLimited;
    private static boolean sAvatarEnabled = true;
    private static boolean sAvatarRestricted;
    private static boolean sOnboardingEnabled = true;
    private static boolean sMultiAccountEnabled = true;
    private static boolean sDomainMode;
    private static boolean sDomainSwitchAllowed = true;
    private static boolean sWhiteLabelEnabled = true;
    private static boolean sChatEnabled = true;
    private static boolean sMeetEnabled = true;
    private static boolean sCallEnabled = true;
    private static boolean sAdmin;
    private static boolean sAddGuestDisabled;
    private static boolean sClientOnly;
    private static boolean sCustomDomainEnabled = true;
    private static boolean sEmbeddedSsoEnabled;
    private static boolean sFabDisabled;
    private static boolean sInactiveBinderHidden;
    private static boolean sMemberActionEnabled = true;
    private static boolean sOwnershipTransferEnabled = true;
    private static boolean sRecentActivityEnabled = true;
    private static boolean sClientNotificationSettingsDisabled;
    private static boolean sAccountCheckEnabled = true;
    private static boolean sSdkMode;
    private static boolean sAnonymous;
    private static Integer sOverrideColor;

    /** Switches set together from the org's settings. */
    public static void setFeatures(boolean presenceEnabled, boolean chatEnabled, boolean meetEnabled,
                                   boolean admin, boolean multiAccountEnabled) {
        sPresenceEnabled = presenceEnabled;
        sChatEnabled = chatEnabled;
        sMeetEnabled = meetEnabled;
        sAdmin = admin;
        sMultiAccountEnabled = multiAccountEnabled;
    }

    public static boolean isInitialized() {
        return AppContext.isInitialized();
    }

    public static boolean isEnabled() {
        return AppContext.isInitialized();
    }

    public static boolean isPresenceEnabled() {
        return sPresenceEnabled;
    }

    public static boolean isPresenceFeatureEnabled() {
        return sPresenceEnabled;
    }

    public static boolean isPresenceAvailable() {
        return sPresenceEnabled && !sPresenceHidden;
    }

    public static boolean isPresenceRestricted() {
        return sPresenceRestricted;
    }

    public static boolean isPresenceHidden() {
        return sPresenceHidden;
    }

    public static boolean isPresenceLimited() {
        return sPresenceLimited;
    }

    public static boolean isAvatarEnabled() {
        return sAvatarEnabled;
    }

    public static boolean isAvatarRestricted() {
        return sAvatarRestricted;
    }

    public static boolean isOnboardingEnabled() {
        return sOnboardingEnabled;
    }

    public static boolean isOnBoardingEnabled() {
        return sOnboardingEnabled;
    }

    public static boolean isMultiAccountEnabled() {
        return sMultiAccountEnabled;
    }

    public static boolean isMultiAccountEnabled(Context context) {
        return sMultiAccountEnabled;
    }

    public static boolean isMultiAccount() {
        return sMultiAccountEnabled;
    }

    public static boolean isMultiAccountMode() {
        return sMultiAccountEnabled;
    }

    public static boolean isAccountSwitchEnabled() {
        return sMultiAccountEnabled;
    }

    public static boolean isAccountSwitchEnabled(Context context) {
        return sMultiAccountEnabled;
    }

    public static boolean canSwitchAccount(Context context) {
        return sMultiAccountEnabled;
    }

    public static boolean isAccountCheckEnabled() {
        return sAccountCheckEnabled;
    }

    public static boolean isAccountStateCheckEnabled(Context context) {
        return sAccountCheckEnabled;
    }

    public static boolean isDomainMode() {
        return sDomainMode;
    }

    public static boolean isDomainSwitchAllowed() {
        return sDomainSwitchAllowed;
    }

    public static boolean isWhiteLabelEnabled() {
        return sWhiteLabelEnabled;
    }

    public static boolean isChatEnabled() {
        return sChatEnabled;
    }

    public static boolean isMeetEnabled() {
        return sMeetEnabled;
    }

    public static boolean isCallEnabled() {
        return sCallEnabled;
    }

    public static boolean isAdmin() {
        return sAdmin;
    }

    public static boolean isAddGuestDisabled() {
        return sAddGuestDisabled;
    }

    public static boolean isClientOnly() {
        return sClientOnly;
    }

    public static boolean isCustomDomainEnabled() {
        return sCustomDomainEnabled;
    }

    public static boolean isEmbeddedSsoEnabled() {
        return sEmbeddedSsoEnabled;
    }

    public static boolean isFabDisabled() {
        return sFabDisabled;
    }

    public static boolean isInactiveBinderHidden() {
        return sInactiveBinderHidden;
    }

    public static boolean shouldHideInactiveBinders() {
        return sInactiveBinderHidden;
    }

    public static boolean isMemberActionEnabled() {
        return sMemberActionEnabled;
    }

    public static boolean isOwnershipTransferEnabled() {
        return sOwnershipTransferEnabled;
    }

    public static boolean isRecentActivityEnabled() {
        return sRecentActivityEnabled;
    }

    public static boolean isClientNotificationSettingsDisabled() {
        return sClientNotificationSettingsDisabled;
    }

    public static boolean isSdkMode() {
        return sSdkMode;
    }

    public static boolean isDevBuild() {
        Context context = AppContext.getContext();
        return context != null
                && (context.getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isAnonymous() {
        return sAnonymous;
    }

    public static void setAnonymous(boolean anonymous) {
        sAnonymous = anonymous;
    }

    /** Brand colour set by the app over the org's; null when none. */
    public static Integer getOverrideColor() {
        return sOverrideColor;
    }

    public static void setOverrideColor(Integer color) {
        sOverrideColor = color;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isDeviceOffline() {
        Context context = AppContext.getContext();
        return context != null && !isNetworkAvailable(context);
    }

    /** A flag from the app's boolean resources. */
    public boolean isEnabled(int boolResId) {
        return ConfigManager.getInstance().isEnabled(boolResId);
    }

    // =============================================================================================
    // Domains and links
    // =============================================================================================

    private static Uri sPendingUri;
    private static String sPendingSource;
    private static Bundle sPendingAppLink;
    private static Object sPendingCallback;

    private static String currentDomain() {
        String url = AppContext.getInstance().getConfig().getProvider().getBaseUrl();
        String host = url == null ? null : Uri.parse(url).getHost();
        // without a server URL that has a host: the base domain the client was set up with
        return host != null ? host : ChatClientDelegateImpl.getInstance().getBaseDomain();
    }

    public static boolean isCurrentDomain(String domain) {
        return domain != null && domain.equalsIgnoreCase(currentDomain());
    }

    public static boolean isSameDomain(String domain) {
        return isCurrentDomain(domain);
    }

    public static boolean isDomainLoggedIn(String domain) {
        return !TextUtils.isEmpty(AppContext.getCurrentUserId()) && isCurrentDomain(domain);
    }

    /** The server's own domain counts as custom when it is not the primary domain. */
    public static boolean isCustomDomain() {
        String domain = currentDomain();
        return domain != null && !domain.equalsIgnoreCase(getPrimaryDomain(AppContext.getContext()));
    }

    public static String getPrimaryDomain(Context context) {
        return currentDomain();
    }

    public static String getSecondaryDomain(Context context) {
        return null;
    }

    public static boolean isSupportedDomain(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return false;
        }
        return !sDomainMode || isCurrentDomain(domain);
    }

    public static boolean isDomainAllowed(Context context, String domain) {
        return sCustomDomainEnabled || isCurrentDomain(domain);
    }

    public static boolean isSupportedUri(Uri uri) {
        return uri != null && uri.getScheme() != null;
    }

    public static boolean isSupportedForDomain(Context context, Uri uri) {
        return uri != null && (uri.getHost() == null || isSupportedDomain(uri.getHost()));
    }

    /** The link's parts: "uri", "scheme", "host", "path" and each query parameter. */
    public static Bundle bundleFromUri(Uri uri) {
        Bundle bundle = new Bundle();
        if (uri == null) {
            return bundle;
        }
        bundle.putString("uri", uri.toString());
        bundle.putString("scheme", uri.getScheme());
        bundle.putString("host", uri.getHost());
        bundle.putString("path", uri.getPath());
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                bundle.putString(name, uri.getQueryParameter(name));
            }
        }
        return bundle;
    }

    public static Bundle bundleFromString(String link) {
        return TextUtils.isEmpty(link) ? new Bundle() : bundleFromUri(Uri.parse(link));
    }

    /** The app scheme form of a web link: scheme replaced by the app's package name. */
    public static Uri toInAppUri(Uri uri) {
        return uri.buildUpon().scheme(AppContext.getPackageName()).build();
    }

    /** The https form of an app-scheme link. */
    public static Uri toWebUri(Uri uri) {
        return uri.buildUpon().scheme("https").build();
    }

    public static Uri connectSecondaryUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("action", "connect").build();
    }

    public static Uri emailSecondaryUri(Uri uri) {
        return uri.buildUpon().appendQueryParameter("action", "email").build();
    }

    /** Opens the link in the app that handles it. */
    public static void openLink(String link) {
        if (TextUtils.isEmpty(link)) {
            return;
        }
        Context context = AppContext.getCurrentContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /** Opens the link a bundle from {@link #bundleFromUri} holds. */
    public static void openBundleLink(Bundle appLink) {
        if (appLink != null) {
            openLink(appLink.getString("uri"));
        }
    }

    public static void handleAppLink(Bundle appLink) {
        openBundleLink(appLink);
    }

    public static String buildJoinLink(String qrToken) {
        return AppContext.getInstance().getServerUrl() + "/join?qr=" + Uri.encode(qrToken);
    }

    /** Format of meeting links: domain, then meeting key. */
    public static String getLinkFormat() {
        return "https://%s/meet?action=join&sessioncode=%s";
    }

    public static String buildMeetLink(String domain, String meetKey, String format) {
        return String.format(format, domain, meetKey);
    }

    /** The domain meet links of this app are built on (the signed-in server's). */
    public String getDomain() {
        return currentDomain();
    }

    public static String buildMeetUrl(String meetKey, String domain) {
        return buildMeetLink(domain, meetKey, getLinkFormat());
    }

    public static String getMeetLink(String meetKey, boolean basicPlan) {
        return buildMeetUrl(meetKey, currentDomain());
    }

    public static void setPendingUri(Uri uri) {
        sPendingUri = uri;
    }

    public static Uri getPendingUri() {
        return sPendingUri;
    }

    public static void setPendingSource(String source) {
        sPendingSource = source;
    }

    public static void setPendingAppLink(Bundle appLink) {
        sPendingAppLink = appLink;
    }

    public static Bundle getPendingAppLink() {
        return sPendingAppLink;
    }

    public static void setPendingCallback(Object callback) {
        sPendingCallback = callback;
    }

    public static boolean shouldOpenBinder() {
        return sPendingAppLink != null && sPendingAppLink.containsKey("binder_id");
    }


    // =============================================================================================
    // Accounts: switching to the account a link or code belongs to
    // =============================================================================================

    /** What happens around an account prompt; override the steps of interest. */
    public abstract static class DialogCallback {
        public void onRelogin() {
        }

        public void onExpired() {
        }

        public void onNeutral() {
        }

        public void onDismiss() {
        }

        public void onFailed(int errorCode, String message) {
        }

        public void onSwitch() {
        }

        public void onRemove() {
        }

        public void onCancel() {
        }

        public void onConfirmed() {
        }

        public void onError(int errorCode, String errorMsg) {
        }
    }

    /** Outcome of switching to an account. */
    public interface ActionCallback {
        default void onAccountSwitched() {
        }

        default void onAccountLoggedOut() {
        }

        default void onSessionExpired() {
        }

        default void onError(int errorCode, String errorMsg) {
        }
    }

    /** Outcome of opening an app link that names an account. */
    public interface SchemeListener {
        default void onFinish() {
        }

        default void onClearScheme() {
        }

        default void onAccountConfirm() {
        }

        default void onAccountConflict() {
        }
    }

    private static AlertDialog sAccountDialog;

    private static boolean isLoggedOut(AccountEntity account) {
        return account.getStatus() == AccountEntity.AccountStatus.LOGGED_OUT;
    }

    private static boolean isCurrent(AccountEntity account) {
        AccountEntity current = AccountManager.getInstance().getCurrentAccount();
        return current != null && TextUtils.equals(current.getDomain(), account.getDomain());
    }

    private static AlertDialog show(Context context, CharSequence title, CharSequence message, int positive,
                                    int neutral, DialogInterface.OnClickListener listener) {
        resetAccountDialog(null);
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message)
                .setNegativeButton(R.string.Cancel, listener);
        if (positive != 0) {
            builder.setPositiveButton(positive, listener);
        }
        if (neutral != 0) {
            builder.setNeutralButton(neutral, listener);
        }
        sAccountDialog = builder.show();
        return sAccountDialog;
    }

    private static Context dialogContext() {
        return AppContext.getCurrentContext();
    }

    /** Dismisses the account prompt on screen, if any. */
    public static void resetAccountDialog(Object unused) {
        if (sAccountDialog != null && sAccountDialog.isShowing()) {
            sAccountDialog.dismiss();
        }
        sAccountDialog = null;
    }

    /** Session of the account timed out: log in again (positive). */
    public static void showSessionTimeoutDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, c.getString(R.string.Session_Expired),
                c.getString(R.string.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue),
                R.string.Log_In, 0, listener);
    }

    public static void showSessionExpiredDialog(Activity activity, AccountEntity account,
                                                DialogInterface.OnClickListener listener) {
        show(activity, activity.getString(R.string.Session_Expired),
                activity.getString(R.string.You_session_has_expired_due_to_inactivity_Please_log_in_again_to_continue),
                R.string.Log_In, 0, listener);
    }

    public static void showPositiveDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        showSessionTimeoutDialog(account, listener);
    }

    /** The account is logged out: log in (neutral). */
    public static void showLoggedOutDialog(Activity activity, AccountEntity account,
                                           DialogInterface.OnClickListener listener) {
        show(activity, activity.getString(R.string.Brand_Name_Account_Logged_Out, account.getAccountName()),
                activity.getString(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error),
                0, R.string.Log_In, listener);
    }

    public static void showNeutralDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, c.getString(R.string.Brand_Name_Account_Logged_Out, account.getAccountName()),
                c.getString(R.string.Please_log_in_to_continue_Contact_Support_if_you_feel_this_is_in_error),
                0, R.string.Log_In, listener);
    }

    public static void showLoginDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, account.getAccountName(), c.getString(R.string.Welcome_back_to_x_Please_log_in_to_continue,
                account.getAccountName()), 0, R.string.Log_In, listener);
    }

    /** Switching closes the open windows; continue (neutral). */
    public static void showSwitchAccountDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, account.getAccountName(), c.getString(R.string.msg_switching_will_close_windows), 0,
                R.string.Continue, listener);
    }

    /** Another account is signed in here: log it out first (positive). */
    public static void showRemoveAccountDialog(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, account.getAccountName(),
                c.getString(R.string.You_need_to_log_out_before_you_can_log_in_with_a_different_account),
                R.string.Log_Out, 0, listener);
    }

    public static void showAddConfirm(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, account.getAccountName(), c.getString(R.string.Welcome_back_to_x_Please_log_in_to_continue,
                account.getAccountName()), R.string.Continue, 0, listener);
    }

    public static void showSwitchConfirm(AccountEntity account, DialogInterface.OnClickListener listener) {
        Context c = dialogContext();
        show(c, account.getAccountName(), c.getString(R.string.msg_switching_will_close_windows),
                R.string.Continue, 0, listener);
    }

    /**
     * Leads to the account a link belongs to: an expired session ends the flow (onExpired), a
     * logged-out account asks to log in again (onRelogin), another signed-in account offers to
     * switch (onNeutral), and the current one is dismissed straight away (onDismiss).
     */
    public static void showSwitchAccountDialog(Activity activity, AccountEntity account, DialogCallback callback) {
        if (AccountManager.isSessionExpired(account)) {
            callback.onExpired();
        } else if (isLoggedOut(account)) {
            callback.onRelogin();
        } else if (!isCurrent(account)) {
            callback.onNeutral();
        } else {
            callback.onDismiss();
        }
    }

    /** Asks whether to switch to the account (onSwitch) or log out the other one (onRemove). */
    public static void showAccountDialog(Activity activity, AccountEntity account, DialogCallback callback) {
        if (isCurrent(account)) {
            callback.onConfirmed();
            return;
        }
        show(activity, account.getAccountName(), activity.getString(R.string.msg_switching_will_close_windows),
                R.string.Continue, R.string.Log_Out, (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        callback.onSwitch();
                    } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                        callback.onRemove();
                    } else {
                        callback.onCancel();
                    }
                });
    }

    /** Switches to the account unless it is logged out or its session expired. */
    public static void switchAccount(Activity activity, AccountEntity account, ActionCallback callback) {
        if (AccountManager.isSessionExpired(account)) {
            callback.onSessionExpired();
        } else if (isLoggedOut(account)) {
            callback.onAccountLoggedOut();
        } else if (isCurrent(account)) {
            callback.onAccountSwitched();
        } else {
            AccountManager.getInstance().switchAccount2(account, false, new Callback<Void>() {
                @Override
                public void onCompleted(Void unused) {
                    callback.onAccountSwitched();
                }

                @Override
                public void onError(int error, String errorMsg) {
                    callback.onError(error, errorMsg);
                }
            });
        }
    }

    /** The signed-in account matches the link's (onAccountConfirm) or not (onAccountConflict). */
    public static void switchAccount(Activity activity, AccountEntity account, SchemeListener listener) {
        if (isCurrent(account)) {
            listener.onAccountConfirm();
        } else {
            listener.onAccountConflict();
        }
    }

    // =============================================================================================
    // Branding
    // =============================================================================================

    private boolean avatarBorderEnabled;
    private boolean belrazoLogoHidden;
    private String brandingUrl;
    private String companyLogoUrl;
    private String downloadLink;
    private String helpUrl;
    private String supportUrl;
    private String primaryLink;
    private final List<EntityBase.PropertyListener> listeners = new CopyOnWriteArrayList<>();

    public boolean isAvatarBorderEnabled() {
        return avatarBorderEnabled;
    }

    public boolean isBelrazoLogoHidden() {
        return belrazoLogoHidden;
    }

    public boolean isPoweredByLogoHidden() {
        return belrazoLogoHidden;
    }

    public String getBrandingUrl() {
        return brandingUrl;
    }

    public String getCompanyLogoUrl() {
        return companyLogoUrl;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getSupportUrl() {
        return supportUrl;
    }

    public String getPrimaryLink() {
        return primaryLink;
    }

    /** Branding values as the org's settings give them. */
    public void setBranding(String brandingUrl, String companyLogoUrl, String helpUrl, String supportUrl,
                            String downloadLink, boolean logoHidden) {
        this.brandingUrl = brandingUrl;
        this.companyLogoUrl = companyLogoUrl;
        this.helpUrl = helpUrl;
        this.supportUrl = supportUrl;
        this.downloadLink = downloadLink;
        this.belrazoLogoHidden = logoHidden;
        for (EntityBase.PropertyListener l : listeners) {
            l.onString2Changed("branding_url", brandingUrl);
        }
    }

    public void addSessionListener(EntityBase.PropertyListener listener) {
        listeners.add(listener);
    }

    public void removeSessionListener(EntityBase.PropertyListener listener) {
        listeners.remove(listener);
    }

    public void addCallListener(EntityBase.PropertyListener listener) {
        listeners.add(listener);
    }

    public void removeCallListener(EntityBase.PropertyListener listener) {
        listeners.remove(listener);
    }

    public void removeMeetListener(EntityBase.PropertyListener listener) {
        listeners.remove(listener);
    }

    // Meet features of the branding
    private boolean autoJoinMeetAudioDisabled;
    private boolean meetAudioShown = true;
    private boolean meetTelephonyEnabled = true;
    private boolean shareScreenFeatureEnabled = true;
    private boolean userFeatureEnabled = true;
    private boolean ringCallEnabled = true;

    public boolean isAutoJoinMeetAudioDisabled() {
        return autoJoinMeetAudioDisabled;
    }

    public boolean isMeetAudioShown() {
        return meetAudioShown;
    }

    public boolean isMeetTelephonyEnabled() {
        return meetTelephonyEnabled;
    }

    public boolean isShareScreenFeatureEnabled() {
        return shareScreenFeatureEnabled;
    }

    public boolean isUserFeatureEnabled() {
        return userFeatureEnabled;
    }

    public boolean ringCallEnabled() {
        return ringCallEnabled;
    }

    // =============================================================================================
    // Page editor state
    // =============================================================================================

    private int mode;
    private int toolMode;
    private int toolbarMode;
    private int signMode;
    private int pageFrom;
    private float scale = 1f;
    private float zoom = 1f;
    private float strokeScale = 1f;
    private float lineWidth = 2f;
    private int strokeStyle;
    private int themeColor = 0xFF1E88E5;
    private int defaultColor = Color.BLACK;
    private int highlightColor = 0xFFFDD835;
    private float defaultFontSize = 14f;
    private float smallFontSize = 10f;
    private float mediumFontSize = 14f;
    private float largeFontSize = 18f;
    private RectF bounds = new RectF();
    private RectF clipRect = new RectF();
    private RectF clipBounds;
    private RectF canvasBounds = new RectF();
    private boolean disabled;
    private boolean mainToolbarHidden;
    private boolean reopen;
    private boolean dataChanged;
    private String basePath;
    private String checkboxImagePath;
    private String checkedImagePath;
    private String uncheckedImagePath;
    private String placeholderText;
    private SvgElement selectedElement;
    private SvgElement lastElement;

    public Resources getResources() {
        return AppContext.getContext().getResources();
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    /** 1 create, 2 sign, 4 assign-and-sign; 0 plain viewing. */
    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getToolMode() {
        return toolMode;
    }

    public void setToolMode(int toolMode) {
        this.toolMode = toolMode;
    }

    public int getToolbarMode() {
        return toolbarMode;
    }

    public void setToolbarMode(int toolbarMode) {
        this.toolbarMode = toolbarMode;
    }

    public int getSignMode() {
        return signMode;
    }

    public void setSignMode(int signMode) {
        this.signMode = signMode;
    }

    public int getPageFrom() {
        return pageFrom;
    }

    public void setPageFrom(int pageFrom) {
        this.pageFrom = pageFrom;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        this.zoom = zoom;
    }

    public float getStrokeScale() {
        return strokeScale;
    }

    public void setStrokeScale(float strokeScale) {
        this.strokeScale = strokeScale;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public int getStrokeStyle() {
        return strokeStyle;
    }

    public int getThemeColor() {
        return themeColor;
    }

    public void setThemeColor(int themeColor) {
        this.themeColor = themeColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    public int getHighlightColor() {
        return highlightColor;
    }

    public float getDefaultFontSize() {
        return defaultFontSize;
    }

    public float getSmallFontSize() {
        return smallFontSize;
    }

    public float getMediumFontSize() {
        return mediumFontSize;
    }

    public float getLargeFontSize() {
        return largeFontSize;
    }

    public RectF getBounds() {
        return bounds;
    }

    public void setBounds(RectF bounds) {
        this.bounds = bounds;
    }

    public RectF getClipRect() {
        return clipRect;
    }

    public void setClipRect(RectF clipRect) {
        this.clipRect = clipRect;
    }

    /** Null when drawing is not clipped. */
    public RectF getClipBounds() {
        return clipBounds;
    }

    public void setClipBounds(RectF clipBounds) {
        this.clipBounds = clipBounds;
    }

    public RectF getCanvasBounds() {
        return canvasBounds;
    }

    public void setCanvasBounds(RectF canvasBounds) {
        this.canvasBounds = canvasBounds;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isMainToolbarHidden() {
        return mainToolbarHidden;
    }

    public void setMainToolbarHidden(boolean mainToolbarHidden) {
        this.mainToolbarHidden = mainToolbarHidden;
    }

    public boolean isReopen() {
        return reopen;
    }

    public void setReopen(boolean reopen) {
        this.reopen = reopen;
    }

    public boolean isDataChanged() {
        return dataChanged;
    }

    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public String getCheckboxImagePath() {
        return checkboxImagePath;
    }

    public String getCheckedImagePath() {
        return checkedImagePath;
    }

    public String getUncheckedImagePath() {
        return uncheckedImagePath;
    }

    public void setCheckboxImagePaths(String checkbox, String checked, String unchecked) {
        this.checkboxImagePath = checkbox;
        this.checkedImagePath = checked;
        this.uncheckedImagePath = unchecked;
    }

    public String getPlaceholderText() {
        return placeholderText;
    }

    public void setPlaceholderText(String placeholderText) {
        this.placeholderText = placeholderText;
    }

    public String getDefaultPlaceholderText() {
        return "";
    }

    public SvgElement getSelectedElement() {
        return selectedElement;
    }

    public void setSelectedElement(SvgElement selectedElement) {
        this.selectedElement = selectedElement;
    }

    public SvgElement getLastElement() {
        return lastElement;
    }

    public void setLastElement(SvgElement lastElement) {
        this.lastElement = lastElement;
    }

    // =============================================================================================
    // Signing state
    // =============================================================================================

    private final Map<String, SignatureRequest> signees = new HashMap<>();
    private final Set<String> signedIds = new HashSet<>();
    private SignatureRequest signatureRequest;
    private String currentBinderId;
    private String signaturePath;
    private String initialsPath;
    private String savedSignaturePath;
    private String mySignaturePath;
    private String signatureImagePath;
    private String signatureTitle;
    private String signatureText;
    private boolean signatureChanged;
    private boolean signatureModified;

    /** The signer whose turn it is. */
    public SignatureRequest getSignatureRequest() {
        return signatureRequest;
    }

    public void setSignatureRequest(SignatureRequest request) {
        this.signatureRequest = request;
    }

    public SignatureRequest getCurrentAssignee() {
        return signatureRequest;
    }

    /** The signer assigned to the element or member id. */
    public SignatureRequest getSignatureRequest(String id) {
        return id == null ? null : signees.get(id);
    }

    public SignatureRequest getAssignee(String id) {
        return getSignatureRequest(id);
    }

    public void setAssignee(String id, SignatureRequest request) {
        signees.put(id, request);
    }

    public void setElementSignee(String elementId, SignatureRequest request) {
        signees.put(elementId, request);
    }

    public EntityBase findMember(String id) {
        return getSignatureRequest(id);
    }

    public EntityBase findEntityById(String id) {
        return getSignatureRequest(id);
    }

    public boolean isEditable(String ownerId) {
        SignatureRequest owner = getSignatureRequest(ownerId);
        return owner != null && owner.equals(signatureRequest);
    }

    public boolean isSigned(String id) {
        return signedIds.contains(id);
    }

    public boolean isElementSigned(String id) {
        return signedIds.contains(id);
    }

    public void setSigned(String id, boolean signed) {
        if (signed) {
            signedIds.add(id);
        } else {
            signedIds.remove(id);
        }
    }

    /** Forgets signers and signed elements of the last document. */
    public void clearSigning() {
        signees.clear();
        signedIds.clear();
        signatureRequest = null;
        signatureModified = false;
    }

    public String getCurrentBinderId() {
        return currentBinderId;
    }

    public void setCurrentBinderId(String currentBinderId) {
        this.currentBinderId = currentBinderId;
    }

    public String getSignaturePath() {
        return signaturePath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getInitialsPath() {
        return initialsPath;
    }

    public void setInitialsPath(String initialsPath) {
        this.initialsPath = initialsPath;
    }

    public String getSavedSignaturePath() {
        return savedSignaturePath;
    }

    public void setSavedSignaturePath(String savedSignaturePath) {
        this.savedSignaturePath = savedSignaturePath;
    }

    public String getMySignaturePath() {
        return mySignaturePath;
    }

    public void setMySignaturePath(String mySignaturePath) {
        this.mySignaturePath = mySignaturePath;
    }

    public String getSignatureImagePath() {
        return signatureImagePath;
    }

    public void setSignatureImagePath(String signatureImagePath) {
        this.signatureImagePath = signatureImagePath;
    }

    /** The signature file to upload: the drawn image, else the saved signature. */
    public String getSignatureFilePath() {
        return !TextUtils.isEmpty(signatureImagePath) ? signatureImagePath : savedSignaturePath;
    }

    public String getSignatureTitle() {
        return signatureTitle;
    }

    public void setSignatureTitle(String signatureTitle) {
        this.signatureTitle = signatureTitle;
    }

    public String getSignatureText() {
        return signatureText;
    }

    public void setSignatureText(String signatureText) {
        this.signatureText = signatureText;
    }

    public boolean isSignatureChanged() {
        return signatureChanged;
    }

    public void setSignatureChanged(boolean signatureChanged) {
        this.signatureChanged = signatureChanged;
    }

    public boolean isSignatureModified() {
        return signatureModified;
    }

    public void setSignatureModified(boolean signatureModified) {
        this.signatureModified = signatureModified;
    }
}
