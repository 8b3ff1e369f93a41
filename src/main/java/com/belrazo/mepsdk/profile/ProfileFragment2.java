/*
 * Builds and runs the profile screen shown inside a host activity. It shows the user's avatar,
 * name and email, brand name, app version, help and policy entries, a QR scan entry, a logout
 * entry and, when account switching is on, a badge for switching accounts. onViewCreated binds the
 * views, reads the session group to decide what is visible, registers this fragment as a group
 * listener and attaches it to a ProfileDashboardPresenter. The presenter calls back through the
 * DashboardView methods, and group changes arrive through onGroupUpdated. onDestroyView undoes the
 * listener and attachment, and onStart and onStop start and cancel a repeating badge refresh.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.widget.ExtBadgeView;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountActivity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.support.SupportActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXProfileItemView;
import com.belrazo.spi.module.QRScannerModule;
import com.belrazo.spi.provider.QRScannerProvider;
import com.belrazo.util.Log;
import com.blankj.utilcode.util.ThreadUtils;

import app.board.SessionManager;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import core.AppContext;
import config.AppConfig;
import app.core.DashboardPresenter;
import app.core.DashboardView;
import app.deeplink.AppUiUtils;
import app.deeplink.GroupJoinLinkHandler;
import app.deeplink.PoweredByLogoHelper;
import app.deeplink.SessionUtils;
import app.deeplink.SsoHelper;
import app.binder.model.Group2;
import module.ModuleManager;
import permission.PermissionRequester;
import app.util.SharedPrefsUtils;
import app.util.UserNameUtil;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Only a few DashboardView callbacks do work here (showBinder, showEmpty, hideLoading), and the
 * rest are empty; toolbar actions and taps on the profile header are passed to the ProfileListener
 * set by the host.
 */
public class ProfileFragment2 extends BaseFragment implements DashboardView, Group2.GroupListener {
    private static final String TAG = ProfileFragment2.class.getSimpleName();

    /**
     * Created in the constructor, so it exists before any view does; attachView and detachView
     * follow the view's lifetime, and cleanup follows the fragment's.
     */
    private DashboardPresenter presenter;

    private TextView nameView;
    private View helpCenterView;
    private View contactSupportView;
    private View logoutView;
    private TextView emailView;
    private TextView brandNameView;

    private ImageView poweredByView;
    private MXCoverView avatarView;
    private MXProfileItemView helpItemView;
    private View helpCardView;
    private View policiesView;
    private View policiesSingleView;
    private ExtBadgeView badgeView;
    /**
     * Holds the repeating badge task so onStop can cancel the same instance that onStart
     * scheduled.
     */
    private ThreadUtils.Task<Void> badgeTask;
    /**
     * May be null; each use checks it first, so home and header taps are then ignored.
     */
    private ProfileFragment2.ProfileListener listener3;

    /**
     * The presenter is built at construction with null data, ready for attachView in
     * onViewCreated.
     */
    public ProfileFragment2() {
        presenter = new ProfileDashboardPresenter();
        presenter.setData(null);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup viewGroup, @Nullable Bundle savedInstance) {
        return inflater.inflate(R.layout.mep_fragment_my_client_profile, viewGroup, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // getHostActivity may return null, and the toolbar setup is then skipped; the cast assumes
        // any non-null host is an AppCompatActivity.
        AppCompatActivity acty = (AppCompatActivity) getHostActivity();
        if (acty != null) {
            Toolbar toolbar = view.findViewById(R.id.ext_profile_toolbar);
            acty.setSupportActionBar(toolbar);
            ActionBar actionBar = acty.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                // The options menu is requested only once an action bar exists, so
                // onCreateOptionsMenu, and the badge view it finds, depend on this branch.
                setHasOptionsMenu(true);
            }
        }
        view.findViewById(R.id.profile_upper_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener3 != null) {
                    listener3.onProfileClicked();
                }
            }

        });
        TextView tvVersion = view.findViewById(R.id.tv_version);
        // Shows the version and build number as "version (build)"; for example, version 7.2 with
        // build 415 gives "7.2 (415)".
        tvVersion.setText(String.format("%s (%s)", UiUtils.getAppVersion(requireContext(), "6.1.0"), UiUtils.getBuildNumber(requireContext())));
        tvVersion.setVisibility(View.VISIBLE);
        brandNameView = view.findViewById(R.id.tv_brand_name);
        // The brand name comes from the session group and is shown only when account switching is
        // enabled for the host.
        if (AppConfig.isAccountSwitchEnabled(getHostActivity())) {
            brandNameView.setText(SessionManager.getInstance().getSessionInfo().getGroup().getBrandName());
            brandNameView.setVisibility(View.VISIBLE);
        } else {
            brandNameView.setVisibility(View.GONE);
        }
        avatarView = view.findViewById(R.id.ext_profile_avatar);
        nameView = view.findViewById(R.id.ext_profile_name);
        emailView = view.findViewById(R.id.ext_profile_email);
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        // A null group counts as no help; the help entry, and the choice between the two policy
        // entries further down, both rest on this flag.
        boolean isHelpAvailable = group != null && group.isShowHelpSupport();
        helpCardView = view.findViewById(R.id.card_view_help);
        helpItemView = view.findViewById(R.id.item_help_support);
        helpItemView.setVisibility(isHelpAvailable ? View.VISIBLE : View.GONE);
        helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
        // Tapping the help entry expands or collapses the help card, and the arrow icon follows
        // the card's state: down when collapsed, up when expanded.
        helpItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (helpCardView.getVisibility() == View.GONE) {
                    helpCardView.setVisibility(View.VISIBLE);
                    helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                } else {
                    helpCardView.setVisibility(View.GONE);
                    helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                }
            }
        });

        helpCenterView = view.findViewById(R.id.ext_profile_help_center);
        helpCenterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUiUtils.showHelpCenter(getContext());
            }
        });
        contactSupportView = view.findViewById(R.id.ext_profile_contact_support);
        contactSupportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SupportActivity.start(getHostActivity(), false);
            }
        });
        // The contact support entry appears only when the group has a non-empty support email.
        boolean hasSupportEmail = !TextUtils.isEmpty(group.getSupportEmail());
        contactSupportView.setVisibility(hasSupportEmail ? View.VISIBLE : View.GONE);
        final boolean hideTermsPolicy = SessionManager.getInstance().getSessionInfo().getGroup().isHideTermsPolicy();
        policiesView = view.findViewById(R.id.ext_profile_policies);
        policiesView.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);

        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUiUtils.showPolicies(getContext());
            }
        };

        policiesView.setOnClickListener(onClickListener);
        policiesSingleView = view.findViewById(R.id.profile_policies_single);
        policiesSingleView.setOnClickListener(onClickListener);
        // The single policies entry replaces the help block only when help is off and policies are
        // not hidden; for example, help off and policies shown makes it visible, while help on
        // keeps it gone.
        policiesSingleView.setVisibility((!isHelpAvailable && !hideTermsPolicy) ? View.VISIBLE : View.GONE);
        View scanView = view.findViewById(R.id.ext_profile_scan);
        // QR scanning is offered only when the group enables it and SSO is off; otherwise the
        // entry is hidden and gets no click handler.
        if (group.isScanEnabled() && !SsoHelper.isSsoEnabled()) {
            scanView.setVisibility(View.VISIBLE);
            scanView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    startQrScan();
                }
            });

        } else {
            scanView.setVisibility(View.GONE);
        }

        logoutView = view.findViewById(R.id.profile_logout);
        logoutView.setVisibility(View.VISIBLE);
        logoutView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                showLogoutDialog();
            }
        });
        poweredByView = view.findViewById(R.id.powered_by_belrazo);
        // Loads the logo cached on the device, and a tap opens the logo's link through the host
        // activity.
        PoweredByLogoHelper.loadCachedPoweredByLogo(poweredByView, requireContext());
        poweredByView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                PoweredByLogoHelper.openLink(getHostActivity(), true);
            }
        });
        poweredByView.setVisibility(AppConfig.getInstance().isPoweredByLogoHidden() ? View.GONE : View.VISIBLE);
        // Registering here is paired with removeListener in onDestroyView, so onGroupUpdated only
        // runs while these views are bound.
        SessionManager.getInstance().getSessionInfo().getGroup().addListener(this);
        // Attached last, after every view field is set, so presenter callbacks such as showBinder
        // find their views ready.
        presenter.attachView(this);
    }

    public void setProfileListener(ProfileFragment2.ProfileListener listener3) {
        this.listener3 = listener3;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // The account switch action and its badge exist only when account switching is enabled;
        // tapping the action view opens AccountActivity.
        if (AppConfig.isAccountSwitchEnabled(getContext())) {
            inflater.inflate(R.menu.menu_account_tab, menu);
            MenuItem item = menu.findItem(R.id.menu_account_switch);
            View actionView = item.getActionView();
            ImageView ivIcon = actionView.findViewById(R.id.iv_action_item_switch_account_icon);
            badgeView = actionView.findViewById(R.id.tv_action_item_switch_account_badge);
            actionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AccountActivity.start(ProfileFragment2.this.getHostActivity());
                }
            });
            // Fills the badge at once rather than waiting for the first scheduled refresh.
            refreshBadge();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is cleaned up once, when the fragment is destroyed, not each time the view
        // is torn down.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Uses the group held by the session at this moment, so a listener added to an earlier
        // group object is not the one removed if the session's group has changed since.
        SessionManager.getInstance().getSessionInfo().getGroup().removeListener(this);
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow is consumed here and passed to the listener; it returns true even
        // when no listener is set.
        if (id == android.R.id.home) {
            if (listener3 != null) {
                listener3.onHomeClicked();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The condition matches the one in onStop, so a task is only cancelled when one was
        // scheduled.
        if (AppConfig.isAccountSwitchEnabled(getContext())) {
            // Refresh the account switch badge every 10 seconds while visible
            badgeTask = new ThreadUtils.Task<Void>() {
                @Override
                public Void doInBackground() throws Throwable {
                    return null;
                }

                @Override
                public void onSuccess(Void aVoid) {
                    // doInBackground does no work, so each scheduled run only ends in this call,
                    // which re-queries the badge count.
                    refreshBadge();
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFail(Throwable throwable) {
                }
            };
            // Runs every 10 seconds on the library's CPU pool until onStop cancels it.
            ThreadUtils.executeByCpuAtFixRate(badgeTask, 10, TimeUnit.SECONDS);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (AppConfig.isAccountSwitchEnabled(getContext())) {
            ThreadUtils.cancel(badgeTask);
        }
    }

    private void refreshBadge() {
        // Asks AccountManager for the total inactive badge number; errors are ignored and the
        // badge keeps its last value.
        AccountManager.getInstance().queryTotalInactiveBadgeNumber2(new Callback<Integer>() {
            @Override
            public void onCompleted(Integer unviewedCount) {
                Log.v(TAG, "Update badge number {}", unviewedCount);
                // The badge view only exists once the account menu has been created, so results
                // that arrive earlier, or with account switching off, are dropped.
                if (badgeView != null) {
                    badgeView.setBadgeCount(unviewedCount);
                }
            }

            @Override
            public void onError(int i, String s) {
            }
        });
    }

    private void showLogoutDialog() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getContext());
        builder.setMessage(R.string.Are_you_sure_you_want_to_log_out)
                .setPositiveButton(R.string.Log_Out, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (presenter != null) {
                            // Confirming calls the presenter's loadQuickLinks; Cancel passes null
                            // and only closes the dialog.
                            presenter.loadQuickLinks();
                        }
                    }
                }).setNegativeButton(R.string.Cancel, null);
        AlertDialog dialog = builder.show();
        // The button colors are set after show(), since getButton only returns buttons once the
        // dialog has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(AppContext.getColor(R.color.mxRed));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                MaterialColors.getColor(requireContext(), R.attr.colorPrimary, 0));

        // setForceDarkAllowed exists only from API 29, hence the version check; it keeps the
        // Cancel color from being changed by forced dark mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setForceDarkAllowed(false);
        }
    }

    private void startQrScan() {
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            return;
        }
        final QRScannerModule scanner = (QRScannerModule) ModuleManager.getModule(QRScannerProvider.class);
        // If no scanner is loaded and an installer exists, the module is installed and the method
        // returns; with no installer, it goes on to the permission request with a null scanner.
        if ((ModuleManager.getInstaller() != null) && scanner == null) {
            // Install the scanner module on demand, then retry
            ModuleManager.getInstaller().install("QRScanner", new ModuleManager.ModuleInstallListener() {

                @Override
                public void onInstallStateChanged(ModuleManager.InstallState state) {
                    Log.i(TAG, "onInstallStateUpdated: module={}, state={}", "QRScanner", state);
                    // On INSTALLED this method runs again and now finds the module; any other
                    // state shows an install error on the host activity.
                    if (state == ModuleManager.InstallState.INSTALLED) {
                        startQrScan();
                    } else {
                        AppUiUtils.showModuleInstallError(ProfileFragment2.this.getHostActivity());
                    }
                }
            });
            return;
        }
        // Asks for the camera permission under request code 1001, and the callback starts the scan
        // with the same code, which onActivityResult matches.
        mPermissionHelper.requestPermissions2(activity, new String[]{
                "android.permission.CAMERA"
        }, 1001, new PermissionRequester.PermissionCallback() {

            @Override
            public void onResult(int permCode) {
                if (scanner != null) {
                    scanner.scan(ProfileFragment2.this, 1001);
                }
            }
        });

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK is only logged and returns before super, so no other
        // handler sees it.
        if (resultCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, resultCode);
            return;
        }
        FragmentActivity activity = getHostActivity();
        if (activity == null) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The scanner returns its text in the "result" extra; it is parsed as a Uri and handed to
        // GroupJoinLinkHandler along with the activity.
        if (requestCode == 1001) {
            String result = data.getStringExtra("result");
            Log.d(TAG, "scan result: {}", result);
            Uri uri = Uri.parse(result);
            GroupJoinLinkHandler.dispatchUri(activity, uri);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * These DashboardView callbacks are empty: the screen shows none of quick links, presence,
     * favorites, members, binders, counts, recent links, badges, errors, subscriptions or QR
     * codes.
     */
    @Override
    public void showQuickLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {

    }

    @Override
    public void showFavoriteLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showMembers(Collection<UserBinder> members) {

    }

    @Override
    public void showBinders(List<BinderFeed> data) {

    }

    @Override
    public void showCount(int num) {

    }

    @Override
    public void showRecentLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showPresence(@NonNull PresenceInteractor.PresenceData activity, @NonNull CurrentUser selfUser) {

    }

    @Override
    public void showBadge(int totalUnreadCount) {

    }

    /**
     * Fills the avatar, display name and email from the current user the presenter supplies.
     */
    @Override
    public void showBinder(CurrentUser currentUser) {
        CoverHelper.showUserCover(avatarView, currentUser, false);
        nameView.setText(UserNameUtil.getDisplayName(currentUser));
        emailView.setText(SessionUtils.getEmail(currentUser));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

    }

    @Override
    public void showEmpty() {
        // When the presenter reports an empty state, the stored "tag_sso_login" flag is set to
        // false.
        SharedPrefsUtils.put(getContext(), "tag_sso_login", false);
    }

    @Override
    public void onGroupSubscribed() {

    }

    @Override
    public void hideLoading() {
        // Called after the current account was replaced by another; like ProfileFragment and
        // ProfileFragment3 it reopens the MEP window on the host activity.
        MepClientInternal.showMEPWindow(getHostActivity());
    }

    @Override
    public void showQrCode(Bitmap bitmap, boolean pinned) {
    }

    /**
     * Works out the help and policy visibility again from the session group when it changes, using
     * the same rules as onViewCreated.
     */
    @Override
    public void onGroupUpdated() {
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        final boolean isHelpAvailable = group != null && group.isShowHelpSupport();
        final boolean hideTermsPolicy = SessionManager.getInstance().getSessionInfo().getGroup().isHideTermsPolicy();

        // The null checks cover updates that arrive before the view fields are bound.
        if (helpItemView != null) {
            helpItemView.setVisibility(isHelpAvailable ? View.VISIBLE : View.GONE);
            if (isHelpAvailable) {
                // While help stays available, the card keeps its current expanded or collapsed
                // state and only the arrow is set to match it.
                if (helpCardView.getVisibility() == View.GONE) {
                    helpCardView.setVisibility(View.GONE);
                    helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
                } else {
                    helpCardView.setVisibility(View.VISIBLE);
                    helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_up);
                }
            } else {
                helpCardView.setVisibility(View.GONE);
                helpItemView.setInfoTextDrawable(R.drawable.ic_profile_arrow_down);
            }
        }

        if (policiesView != null) {
            policiesView.setVisibility(hideTermsPolicy ? View.GONE : View.VISIBLE);
        }

        if (policiesSingleView != null) {
            // The same rule as in onViewCreated, written the other way round: gone when help is on
            // or policies are hidden, visible otherwise.
            policiesSingleView.setVisibility((isHelpAvailable || hideTermsPolicy) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Set by the host through setProfileListener: onHomeClicked comes from the toolbar's up arrow,
     * and onProfileClicked from a tap on the profile header.
     */
    public interface ProfileListener {
        void onHomeClicked();

        void onProfileClicked();
    }

}
