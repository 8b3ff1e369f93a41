/*
 * Shows the signed-in user's profile: avatar, name, title, presence, email, phone and user id,
 * plus account rows (password, email digests, flow cover page, delete account, notification
 * level). Row visibility comes from app config, session group flags, SSO state and the launch
 * arguments. The arguments are read in two places: onCreate reads from_account and onViewCreated
 * reads from_outside. onViewCreated binds every view and then attaches the presenter; the
 * DashboardView callbacks, mainly showBinder and showPresence, then fill those views. The
 * presenter is detached in onDestroyView and cleaned up in onDestroy.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.UiUtils;
import config.AppConfig;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.account.DeleteAccountActivity;
import com.belrazo.mepsdk.dashboard.QuickLinkData;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileDetailItemView;
import com.belrazo.util.Log;

import app.board.SessionManager;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;
import app.core.DashboardPresenter;
import app.core.DashboardView;
import app.core.EmailSwitchFragment;
import app.core.EmailUpdatesFragment;
import app.deeplink.GroupJoinLinkHandler;
import app.deeplink.PresenceUtils;
import app.deeplink.SessionUtils;
import app.deeplink.SsoHelper;
import app.binder.model.Group2;
import app.util.PhoneFormatter;
import app.util.SharedPrefsUtils;
import app.util.SnackbarUtil;
import app.util.UserNameUtil;

import java.util.Collection;
import java.util.List;

/**
 * Fragment for showing user profile
 */
public class ProfileFragment extends BaseFragment implements DashboardView {
    private static final String TAG = ProfileFragment.class.getSimpleName();

    /**
     * Copied from the "from_account" argument in onCreate. When true, the presence group is
     * hidden. It is also one of the three conditions that must all hold before the email and phone
     * edit buttons appear.
     */
    private boolean fromAccount = false;

    private MXCoverView avatarView;
    private TextView nameText;
    private TextView titleText;
    private MXPresenceTextView presenceText;
    private View presenceGroup;

    private MXProfileDetailItemView emailItem;
    private MXProfileDetailItemView phoneItem;
    private ImageView emailEditButton;
    private ImageView phoneEditButton;

    private MXProfileDetailItemView userIdItem;
    private View changePasswordItem;
    private View sendEmailUpdatesItem;
    private View flowCoverPageItem;
    private RadioGroup notificationRadios;
    private RadioButton mentionsRadio;

    private FloatingActionButton editFab;

    /**
     * Shortcut that always passes fromAccount as false.
     */
    public static ProfileFragment newInstance(boolean fromOutside) {
        return newInstance(fromOutside, false);
    }

    /**
     * "from_outside" is stored only when true, and isFromOutside reads a missing key as false, so
     * both cases behave the same. "from_account" is always stored.
     */
    public static ProfileFragment newInstance(boolean fromOutside, boolean fromAccount) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        //from account page we won't show presence.
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns false when the fragment has no arguments at all.
     */
    private boolean isFromOutside() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("from_outside", false);
    }

    /**
     * Callbacks fired by the edit button and the toolbar home menu item. The host supplies them
     * through setActionListener.
     */
    public interface ProfileActionListener {

        void onBackClick();

        void onEditClick();
    }

    public void setActionListener(ProfileActionListener listener) {
        this.listener = listener;
    }

    /**
     * May stay null; both call sites check for null before using it.
     */
    private ProfileActionListener listener;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.mep_fragment_my_client_profile_detail, container, false);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The toolbar navigation is wired only when a host activity exists now. The click handler
        // checks the host again, because the fragment may be detached by the time it is clicked.
        AppCompatActivity activity = (AppCompatActivity) getHostActivity();
        if (activity != null) {
            Toolbar toolbar = view.findViewById(R.id.ext_profile_toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getHostActivity() != null) {
                        getHostActivity().onBackPressed();
                    }
                }
            });
        }

        avatarView = view.findViewById(R.id.ext_profile_avatar);
        nameText = view.findViewById(R.id.ext_profile_name);
        titleText = view.findViewById(R.id.ext_profile_title);

        presenceText = view.findViewById(R.id.ext_profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.ext_profile_detail_presence_group);
        // Sets the initial presence visibility only; showPresence recomputes it later using the
        // recent-activity setting and the current status.
        boolean showPresence = AppConfig.isPresenceEnabled();
        presenceGroup.setVisibility(!fromAccount && showPresence ? View.VISIBLE : View.GONE);

        emailItem = view.findViewById(R.id.ext_profile_email);
        phoneItem = view.findViewById(R.id.ext_profile_phone);
        phoneItem.setIcon(R.drawable.ic_phone);

        emailEditButton = view.findViewById(R.id.iv_email_ed);
        emailEditButton.setOnClickListener(v -> onEmailEditClick(v));
        phoneEditButton = view.findViewById(R.id.iv_phone_ed);
        phoneEditButton.setOnClickListener(v -> onPhoneEditClick(v));
        userIdItem = view.findViewById(R.id.ext_profile_user_id);
        View accountSecurityItem = view.findViewById(R.id.tv_account_security);
        changePasswordItem = view.findViewById(R.id.item_change_password);
        // SSO users get neither the account security header nor the change password row.
        boolean isSsoUser = SessionUtils.hasSsoOption(ProfileInteractorImpl.getInstance().getBinderInfo());
        accountSecurityItem.setVisibility(isSsoUser ? View.GONE : View.VISIBLE);
        changePasswordItem.setVisibility(isSsoUser ? View.GONE : View.VISIBLE);
        changePasswordItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ProfileFragment.this.getContext(), ChangePasswordActivity.class);
                ProfileFragment.this.startActivity(i);
            }
        });

        Group2 groupItem = SessionManager.getInstance().getSessionInfo().getGroup();

        editFab = view.findViewById(R.id.ext_profile_edit);
        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onEditClick();
                }
            }
        });

        sendEmailUpdatesItem = view.findViewById(R.id.send_email_updates);
        // The digest row needs two things: digest email enabled for the session group, and a
        // non-empty email on the current user.
        boolean showDigestSetting = SessionManager.getInstance().getSessionInfo().getGroup().isDigestEmailEnabled()
                && !TextUtils.isEmpty(ProfileInteractorImpl.getInstance().getBinderInfo().getEmail());
        sendEmailUpdatesItem.setVisibility(showDigestSetting ? View.VISIBLE : View.GONE);
        sendEmailUpdatesItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BinderNavigator.startFragment(ProfileFragment.this.getHostActivity(), EmailUpdatesFragment.class, null);
            }
        });

        flowCoverPageItem = view.findViewById(R.id.int_profile_show_flow_cover_page);
        flowCoverPageItem.setVisibility(MepClientInternal.isLiveChatEnabled() ? View.VISIBLE : View.GONE);
        flowCoverPageItem.setOnClickListener(v -> onFlowCoverPageClick(v));

        View deleteAccount = view.findViewById(R.id.int_profile_delete_account);
        // Delete account is offered only when the group allows client deletion and SSO is not
        // enabled.
        deleteAccount.setVisibility(groupItem.isClientDeleteAccountEnabled() && !SsoHelper.isSsoEnabled()
                ? View.VISIBLE : View.GONE);
        deleteAccount.setOnClickListener(v -> onDeleteAccountClick(v));

        // Runs after all the visibility decisions above so that it overrides them. It does not
        // touch the flow cover page or delete account rows.
        if (isFromOutside()) {
            accountSecurityItem.setVisibility(View.GONE);
            changePasswordItem.setVisibility(View.GONE);
            sendEmailUpdatesItem.setVisibility(View.GONE);
            editFab.hide();
        }

        // Shared by all three notification choices. It only logs, so a failed update does not move
        // the radio selection back.
        Callback callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, message);
            }
        };
        mentionsRadio = view.findViewById(R.id.radio_mentions);
        notificationRadios = view.findViewById(R.id.int_profile_notification_radios);
        // Maps the stored value 0, 10 or 20 to the all, mentions or nothing radio. Any other value
        // leaves the layout's default check. This runs before the change listener is set, so the
        // initial check sends no update.
        switch (ProfileInteractorImpl.getInstance().getMemberCount()) {
            case 0 :
                notificationRadios.check(R.id.radio_all);
                break;
            case 10 :
                notificationRadios.check(R.id.radio_mentions);
                break;
            case 20 :
                notificationRadios.check(R.id.radio_nothing);
                break;
        }
        // The presenter's permission result picks the label: with permission the mentions option
        // also names assigned to-dos.
        if (presenter.hasPermission()) {
            mentionsRadio.setText(R.string.Mentions_Assigned_ToDos);
        } else {
            mentionsRadio.setText(R.string.Mentions);
        }
        notificationRadios.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // When the network check returns false, nothing is sent. The lambda handed to it
                // re-runs this same handler with the same group and id, so a retry passes through
                // the network check again. Example: choosing "nothing" sends page order 20.
                if (!UiUtils.checkNetworkWithRetry(getContext(), () -> applyCheckedChange(group, checkedId))) return;
                if (checkedId == R.id.radio_all) {
                    ProfileInteractorImpl.getInstance().setPageOrder(0, callback);
                } else if (checkedId == R.id.radio_mentions) {
                    ProfileInteractorImpl.getInstance().setPageOrder(10, callback);
                } else if (checkedId == R.id.radio_nothing) {
                    ProfileInteractorImpl.getInstance().setPageOrder(20, callback);
                }
            }

            // Lets the retry lambda re-enter onCheckedChanged with the original arguments.
            private void applyCheckedChange(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }
        });

        // Attached only after every view field is bound, because the DashboardView callbacks write
        // into those fields.
        presenter.attachView(this);
    }

    // edit type 0: email, 1: phone
    private void onEmailEditClick(View view) {
        // Pre-fills the editor with the email currently shown in the row, which showBinder set.
        Intent i = EditEmailPhoneActivity.newIntent(requireContext(),
                0,
                emailItem.getSubtitle().toString(), null);
        editLauncher.launch(i);
    }

    private void onPhoneEditClick(View view) {
        // Passes the phone number exactly as displayed, meaning the text after PhoneFormatter has
        // formatted it.
        Intent i = EditEmailPhoneActivity.newIntent(requireContext(),
                1,
                null, phoneItem.getSubtitle().toString());
        editLauncher.launch(i);
    }

    /**
     * Registered in a field initializer, so it exists when the fragment is constructed; AndroidX
     * requires registration before the fragment is created. On RESULT_OK with data,
     * "arg_edit_type" picks the snackbar text. If that extra is missing it defaults to 0, which
     * gives the email message. Cancelled results, or results without data, show nothing.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                        int editType = data.getIntExtra("arg_edit_type", 0);
                        // The snackbar is anchored to the host activity's content view rather than
                        // this fragment's view.
                        View contentView = requireActivity().findViewById(android.R.id.content);
                        if (editType == 0) {
                            SnackbarUtil.showResourceSnackbar(contentView, R.string.Email_address_successfully_updated, 0);
                        } else {
                            SnackbarUtil.showResourceSnackbar(contentView, R.string.Phone_number_successfully_updated, 0);
                        }
                    }
                }
            });

    private void onFlowCoverPageClick(View view) {
        BinderNavigator.startFragment(this.getHostActivity(), EmailSwitchFragment.class, null);
    }

    private void onDeleteAccountClick(View view) {
        Intent i = new Intent(getContext(), DeleteAccountActivity.class);
        startActivity(i);
    }

    /**
     * Holds the last user passed to showBinder.
     */
    private UserBase currentProfile = null;

    /**
     * Created together with the fragment. attachView and detachView follow the view lifecycle, and
     * cleanup follows the fragment lifecycle.
     */
    private DashboardPresenter presenter = new ProfileDashboardPresenter();

    /**
     * This screen ignores the DashboardView callbacks whose bodies are empty.
     */
    @Override
    public void showCount(int count) {

    }

    @Override
    public void showBadge(int badge) {

    }

    @Override
    public void showBinder(CurrentUser userBase) {
        currentProfile = userBase;

        CoverHelper.showUserCover(avatarView, userBase, false);
        String title = userBase.getTitle();
        String userId = userBase.getDisplayId();
        boolean isAdmin = userBase.isAdminType();
        nameText.setText(UserNameUtil.getNameOrDefault(userBase));

        // The title is hidden for admin users and when it is empty. Otherwise it is set and shown.
        if (isAdmin || TextUtils.isEmpty(title)) {
            titleText.setVisibility(View.GONE);
        } else {
            if (!TextUtils.isEmpty(title)) {
                titleText.setText(title);
                titleText.setVisibility(View.VISIBLE);
            }
        }

        boolean isNotSso = !SessionUtils.hasSsoOption(userBase);
        boolean isEditingClientNameDisabled = SessionManager.getInstance().getSessionInfo()
                .getGroup().isEditingClientNameDisabled();
        // Editing needs all three: the group must allow name editing, the user must not be SSO,
        // and the screen must come from the account page. Example: a non-SSO user who reached this
        // screen with fromAccount false sees no edit buttons.
        boolean isEnabled = !isEditingClientNameDisabled && isNotSso && fromAccount;
        String email = null;
        boolean isEmailInfoVisible = true;
        // The real email is preferred. If it is empty, the display email is shown instead, and
        // then the edit button stays hidden.
        if (!TextUtils.isEmpty(userBase.getEmail())) {
            email = userBase.getEmail();
            isEmailInfoVisible = true;
        } else {
            email = userBase.getDisplayEmail();
            isEmailInfoVisible = false;
        }
        emailItem.setSubtitle(email);
        // The row is hidden only when both the email and the display email are empty.
        emailItem.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        emailEditButton.setVisibility(isEmailInfoVisible && isEnabled ? View.VISIBLE : View.GONE);

        String phone = null;
        boolean isPhoneInfoVisible = true;
        // Same fallback as email: the display phone number is used when the real one is empty, and
        // then it cannot be edited.
        if (!TextUtils.isEmpty(userBase.getPhoneNumber())) {
            phone = userBase.getPhoneNumber();
            isPhoneInfoVisible = true;
        } else {
            phone = userBase.getDisplayPhoneNumber();
            isPhoneInfoVisible = false;
        }
        // Formatting happens after the source is chosen, so visibility is decided on the formatted
        // string.
        phone = PhoneFormatter.formatPhoneNumber(phone);
        phoneItem.setSubtitle(phone);
        phoneItem.setVisibility(TextUtils.isEmpty(phone) ? View.GONE : View.VISIBLE);
        phoneEditButton.setVisibility(isPhoneInfoVisible && isEnabled ? View.VISIBLE : View.GONE);

        // The user id row appears only for admin sessions that have a non-empty display id.
        if (SessionUtils.isAdminUser() && !TextUtils.isEmpty(userId)) {
            userIdItem.setSubtitle(userId);
            userIdItem.setVisibility(View.VISIBLE);
        } else {
            userIdItem.setVisibility(View.GONE);
        }
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData) {
    }

    @Override
    public void showPresence(PresenceInteractor.PresenceData presenceData, CurrentUser baseUser) {
        boolean showPresence = AppConfig.isPresenceEnabled();
        boolean showRecentActivity = AppConfig.isRecentActivityEnabled();
        boolean isAlwaysOnline = presenceData.status == 400;
        // Reduces to: not fromAccount, and presence enabled, and either recent activity disabled
        // or status 400. Example: presence on, recent activity on, status 300 hides the group.
        presenceGroup.setVisibility(!fromAccount && (showPresence && !showRecentActivity
                || (showPresence && showRecentActivity && isAlwaysOnline)) ? View.VISIBLE : View.GONE);
        // A notifiable status shows the formatted last accessed time. Otherwise the custom title
        // is shown only when isCustomized is set, and null is passed when it is not.
        if (presenceData.isNotifiable()) {
            presenceText.applyStatus(presenceData.status, PresenceUtils.formatAccessedTime(presenceData.accessedTime), presenceData.type);
        } else {
            presenceText.applyStatus(presenceData.status, presenceData.isCustomized ? presenceData.title : null, presenceData.type);
        }
    }

    @Override
    public void showEmpty() {
        // Writes false into the "tag_sso_login" shared preference.
        SharedPrefsUtils.put(getContext(), "tag_sso_login", Boolean.FALSE);
    }

    @Override
    public void showQuickLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showRecentLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showFavoriteLinks(List<QuickLinkData> data) {

    }

    @Override
    public void showQrCode(Bitmap bmp, boolean needUpdate) {

    }

    @Override
    public void hideLoading() {
        // Hands the host activity to MepClientInternal.showMEPWindow once loading ends.
        MepClientInternal.showMEPWindow(this.getHostActivity());
    }

    @Override
    public void showMembers(Collection<UserBinder> binders) {

    }

    @Override
    public void showBinders(List<BinderFeed> feeds) {

    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        // Non-OK results are logged and dropped here, before any dispatch, including to super.
        if (responseCode != Activity.RESULT_OK) {
            Log.d(TAG, "Activity request[{}] receive failure result[{}]", requestCode, responseCode);
            return;
        }
        FragmentActivity activity = getHostActivity();
        // With no host activity there is nothing to dispatch to, so the result is passed to super
        // unchanged.
        if (activity == null) {
            super.onActivityResult(requestCode, responseCode, data);
            return;
        }

        switch (requestCode) {
            // QR code scan
            case 1001:
                // The "result" extra is parsed as a Uri and handed to the group join link handler
                // together with the host activity.
                String result = data.getStringExtra("result");
                Log.d(TAG, "scan result: {}", result);
                GroupJoinLinkHandler.dispatchUri(activity, Uri.parse(result));
                break;
            default:
                super.onActivityResult(requestCode, responseCode, data);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here so fromAccount is set before onViewCreated and showBinder use it.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after onDestroyView has already detached the view.
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the presenter from calling back into views that no longer exist. A new attachView
        // happens in the next onViewCreated.
        presenter.detachView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The home item is always consumed, even when no listener is set.
        if (id == android.R.id.home) {
            if (listener != null) {
                listener.onBackClick();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
