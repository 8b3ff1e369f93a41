/*
 * Shows the current user's profile: avatar, name, title, company, contact fields, presence and
 * out-of-office state, the default notification level, and links to password, welcome-message,
 * email-update and flow-cover screens. A ProfilePresenter is created with the fragment, starts
 * listening for user changes in onCreate via setData, and is attached in onViewCreated; from then
 * on it calls showUser and showPresence, which fill views and show or hide rows. What is shown
 * depends on the "from_outside" and "from_account" arguments, the AppConfig presence flags, SSO on
 * the user, and the session group's settings. Back and edit taps go to a ProfileDetailListener
 * that the host sets.
 */
package com.belrazo.mepsdk.profile;

import android.app.Activity;
import android.content.Intent;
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
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import config.AppConfig;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.editor.EditEmailPhoneActivity;
import com.belrazo.mepsdk.profile.password.ChangePasswordActivity;
import com.belrazo.mepsdk.profile.presence.EditPresenceActivity;
import com.belrazo.mepsdk.profile.presence.PresenceMessage;
import com.belrazo.mepsdk.widget.CoverHelper;
import com.belrazo.mepsdk.widget.MXCoverView;
import com.belrazo.mepsdk.widget.MXPresenceTextView;
import com.belrazo.mepsdk.widget.MXProfileItemView2;
import com.belrazo.util.Log;

import app.binder.model.Group2;

import app.callback.Callback;
import app.callback.PresenceInteractor;
import app.callback.ProfileInteractorImpl;

import app.board.SessionManager;

import app.core.ClientDetailPresenter;
import app.core.ClientDetailView;
import app.core.EmailSwitchFragment;
import app.core.EmailUpdatesFragment;
import app.core.InvitationMessageFragment;

import app.deeplink.PresenceUtils;
import app.deeplink.SessionUtils;

import app.util.PhoneFormatter;
import app.util.SnackbarUtil;
import app.util.UserNameUtil;

import core.AppContext;

/**
 * Implements ClientDetailView so the presenter can push user and presence data in, and
 * Group2.GroupListener so the availability row follows the presence setting when the session group
 * changes.
 */
public class InternalProfileDetailFragment extends BaseFragment implements ClientDetailView, Group2.GroupListener {

    /**
     * Registered as a field initializer because AndroidX requires result launchers to be
     * registered before the fragment reaches STARTED; both edit icons launch through it.
     */
    private final ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    Intent data = result.getData();
                    // A cancelled edit, or a result without an Intent, shows nothing.
                    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
                        // 0: email, 1: phone number
                        int editType = data.getIntExtra("arg_edit_type", 0);
                        // The snackbar is anchored on the activity's content root rather than on
                        // this fragment's view.
                        View rootView = requireActivity().findViewById(android.R.id.content);
                        // A missing "arg_edit_type" extra reads as 0, so it reports an email
                        // update.
                        if (editType == 0) {
                            SnackbarUtil.showResourceSnackbar(rootView, R.string.Email_address_successfully_updated, 0);
                        } else {
                            SnackbarUtil.showResourceSnackbar(rootView, R.string.Phone_number_successfully_updated, 0);
                        }
                    }
                }
            });

    /**
     * Built in the constructor, so each fragment instance has exactly one presenter for its whole
     * life, across view re-creations.
     */
    private final ClientDetailPresenter presenter;

    private MXCoverView avatarView;
    private TextView nameView;
    private TextView titleView;
    private TextView companyView;
    private MXPresenceTextView presenceStatusView;
    private View presenceGroup;

    /**
     * Row under the presence status showing out-of-office time and a presence message; hidden
     * until showPresence decides otherwise.
     */
    private View presenceMsgGroup;
    private TextView oooTimeView;
    private TextView presenceMsgView;

    /**
     * Shown by every showPresence call; onGroupUpdated may later hide it again when presence is
     * switched off.
     */
    private View availabilityGroup;
    private View contactGroup;
    private View otherGroup;
    private View availabilityStatusGroup;
    private View availabilityOooGroup;
    private MXPresenceTextView availabilityStatusView;
    private TextView oooStatusView;
    private MXProfileItemView2 emailItemView;
    private ImageView emailEditIcon;
    private MXProfileItemView2 phoneItemView;
    private ImageView phoneEditIcon;
    private MXProfileItemView2 userIdItemView;
    private View changePasswordView;
    private View editWelcomeMsgView;
    private View emailUpdatesView;
    private View flowCoverPageView;
    private FloatingActionButton editFab;
    private RadioGroup notificationRadioGroup;
    private RadioButton allRadio;
    private RadioButton mentionsRadio;
    private RadioButton nothingRadio;

    /**
     * Stays null until setOptionsListener is called; while null, back and edit taps do nothing.
     */
    private ProfileDetailListener listener;
    /**
     * When true, the presence group is hidden, and the email and phone edit icons may show if the
     * user has no SSO.
     */
    private boolean fromAccount = false;

    /**
     * Same as newInstanceWithAccount with fromAccount false.
     */
    public static InternalProfileDetailFragment newInstance(boolean fromOutside) {
        return newInstanceWithAccount(fromOutside, false);
    }

    /**
     * "from_outside" is only written when true; isFromOutside reads a missing key as false, so the
     * result is the same.
     */
    public static InternalProfileDetailFragment newInstanceWithAccount(boolean fromOutside, boolean fromAccount) {
        InternalProfileDetailFragment fragment = new InternalProfileDetailFragment();
        Bundle args = new Bundle();
        if (fromOutside) {
            args.putBoolean("from_outside", true);
        }
        args.putBoolean("from_account", fromAccount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * arguments, not constructor parameters, carry the flags.
     */
    public InternalProfileDetailFragment() {
        presenter = new ProfilePresenter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; all view lookups happen in onViewCreated.
        return inflater.inflate(R.layout.mep_fragment_my_internal_profile_detail, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments fromAccount stays false.
        if (getArguments() != null) {
            fromAccount = getArguments().getBoolean("from_account", false);
        }
        // Registers the presenter's user-change listener; it lives until onDestroy calls cleanup,
        // so it outlasts each view while detachView keeps events off views that are gone.
        presenter.setData(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter.cleanup();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the group listener added at the end of onViewCreated so group updates stop
        // reaching this view.
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        group.removeListener(this);
        // Clears the presenter's view reference; its listeners stay registered until onDestroy but
        // skip rendering while no view is attached.
        presenter.detachView();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // If there is no activity, no toolbar is installed and no options menu is requested, so
        // the home button never reaches onOptionsItemSelected.
        AppCompatActivity activity = (AppCompatActivity) getBaseActivity();
        Toolbar toolbar = view.findViewById(R.id.int_profile_toolbar);
        if (activity != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar ab = activity.getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setDisplayShowTitleEnabled(false);
                setHasOptionsMenu(true);
            }
        }

        avatarView = view.findViewById(R.id.int_profile_avatar);
        nameView = view.findViewById(R.id.int_profile_name);
        titleView = view.findViewById(R.id.int_profile_title);
        companyView = view.findViewById(R.id.int_profile_company);
        presenceStatusView = view.findViewById(R.id.int_profile_detail_presence_status);
        presenceGroup = view.findViewById(R.id.int_profile_detail_presence_group);
        // First guess at presence visibility; showPresence recomputes it using the
        // limited-presence flag and the status.
        boolean availablePresence = AppConfig.isPresenceAvailable();
        presenceGroup.setVisibility(!fromAccount && availablePresence ? View.VISIBLE : View.GONE);

        presenceMsgGroup = view.findViewById(R.id.int_profile_detail_presence_msg_group);
        presenceMsgGroup.setVisibility(View.GONE);
        oooTimeView = view.findViewById(R.id.int_profile_detail_presence_ooo_time);
        presenceMsgView = view.findViewById(R.id.int_profile_detail_presence_msg);

        availabilityGroup = view.findViewById(R.id.int_profile_availability_group);
        contactGroup = view.findViewById(R.id.int_profile_contact_group);
        otherGroup = view.findViewById(R.id.int_profile_other_group);

        availabilityStatusGroup = view.findViewById(R.id.int_profile_availability_status_group);
        availabilityOooGroup = view.findViewById(R.id.int_profile_availability_ooo_group);

        availabilityStatusView = view.findViewById(R.id.int_profile_availability_status);
        oooStatusView = view.findViewById(R.id.int_profile_availability_ooo_status);

        emailItemView = view.findViewById(R.id.int_profile_email_group);
        emailEditIcon = view.findViewById(R.id.iv_email_ed);
        // The email and phone edit icons are made visible only by showUser, and only for the
        // user's own account without SSO.
        emailEditIcon.setOnClickListener(v -> onEditEmailClick(v));
        phoneEditIcon = view.findViewById(R.id.iv_phone_ed);
        phoneEditIcon.setOnClickListener(v -> onEditPhoneClick(v));
        phoneItemView = view.findViewById(R.id.int_profile_phone_group);
        userIdItemView = view.findViewById(R.id.int_profile_user_id_group);
        // The user ID is never cut off, whereas showUser limits email and phone to three lines.
        userIdItemView.setTitleMaxLines(Integer.MAX_VALUE);

        changePasswordView = view.findViewById(R.id.int_profile_change_password);
        editWelcomeMsgView = view.findViewById(R.id.int_profile_edit_welcome_msg);
        emailUpdatesView = view.findViewById(R.id.int_profile_send_email_updates);
        flowCoverPageView = view.findViewById(R.id.int_profile_show_flow_cover_page);
        editFab = view.findViewById(R.id.int_profile_edit);

        // The flow cover page link appears only when live chat is enabled.
        boolean isLiveChatEnabled = MepClientInternal.isLiveChatEnabled();
        flowCoverPageView.setVisibility(isLiveChatEnabled ? View.VISIBLE : View.GONE);

        availabilityStatusGroup.setOnClickListener(v -> onAvailabilityClick(v));
        availabilityOooGroup.setOnClickListener(v -> onOooClick(v));
        changePasswordView.setOnClickListener(v -> onChangePasswordClick(v));
        editWelcomeMsgView.setOnClickListener(v -> onWelcomeMsgClick(v));
        emailUpdatesView.setOnClickListener(v -> onSendEmailUpdatesClick(v));
        flowCoverPageView.setOnClickListener(v -> onFlowCoverClick(v));
        // 20dp is converted to pixels for the current screen density before being used as FAB
        // padding on all four sides.
        int paddingPixel = DimenUtil.dpToPx(getContext(), 20.0F);
        editFab.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
        editFab.setOnClickListener(v -> onEditFabClick(v));
        // From outside, the other-settings group and the edit FAB are hidden; showUser keeps the
        // group hidden in this case too.
        if (isFromOutside()) {
            otherGroup.setVisibility(View.GONE);
            editFab.hide();
        }

        // Shared by all three radio choices; it only logs the outcome and never changes which
        // radio is checked.
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.d("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: completed");
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e("MyInternalProfileDetailFragment", "updateDefaultNotificationSettings: errorCode={}, message={}", errorCode, errorMessage);
            }
        };

        allRadio = view.findViewById(R.id.radio_all);
        mentionsRadio = view.findViewById(R.id.radio_mentions);
        nothingRadio = view.findViewById(R.id.radio_nothing);
        notificationRadioGroup = view.findViewById(R.id.int_profile_notification_radios);
        // Notification level: 0 all, 10 mentions, 20 nothing
        int defaultNotifySettings = ProfileInteractorImpl.getInstance().getMemberCount();
        // A stored value other than 0, 10 or 20 leaves no radio checked.
        switch (defaultNotifySettings) {
            case 0:
                notificationRadioGroup.check(R.id.radio_all);
                break;
            case 10:
                notificationRadioGroup.check(R.id.radio_mentions);
                break;
            case 20:
                notificationRadioGroup.check(R.id.radio_nothing);
                break;
        }
        // When tasks can be created and the enable_todo flag is on, the mentions option also
        // covers assigned to-dos.
        if (presenter.isClientActive()) {
            mentionsRadio.setText(R.string.Mentions_Assigned_ToDos);
        } else {
            mentionsRadio.setText(R.string.Mentions);
        }
        // The listener is attached after the initial check above, so restoring the stored level
        // does not send an update.
        notificationRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // With no network, checkNetworkWithRetry gets a retry action that runs this
                // handler again with the same id; this call returns without sending anything.
                if (!UiUtils.checkNetworkWithRetry(getContext(), () -> retryCheckedChange(group, checkedId))) {
                    return;
                }
                // Uses the same 0, 10 and 20 values as the initial check, so what is sent matches
                // what is read back.
                if (checkedId == R.id.radio_all) {
                    ProfileInteractorImpl.getInstance().setPageOrder(0, callback);
                } else if (checkedId == R.id.radio_mentions) {
                    ProfileInteractorImpl.getInstance().setPageOrder(10, callback);
                } else if (checkedId == R.id.radio_nothing) {
                    ProfileInteractorImpl.getInstance().setPageOrder(20, callback);
                }
            }

            // Re-enters onCheckedChanged, so a retry goes through the network check again.
            private void retryCheckedChange(RadioGroup group, int checkedId) {
                onCheckedChanged(group, checkedId);
            }
        });

        // Added before attachView and removed again in onDestroyView.
        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        group.addListener(this);
        // attachView calls showUser straight away, so every view field above must already be
        // bound.
        presenter.attachView(this);
    }

    @Override
    public void onGroupUpdated() {
        // The null check covers group updates that arrive before the views are bound.
        boolean availablePresence = AppConfig.isPresenceAvailable();
        if (availabilityGroup != null) {
            availabilityGroup.setVisibility(availablePresence ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Group subscription and group errors do not change this screen.
     */
    @Override
    public void onGroupSubscribed() {
    }

    @Override
    public void onError(int errCode, String errMsg) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow is consumed even when no listener is set.
        if (item.getItemId() == android.R.id.home) {
            if (listener != null) {
                listener.onBack();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onEditFabClick(View view) {
        if (listener != null) {
            listener.onEdit();
        }
    }

    private void onAvailabilityClick(View view) {
        // Both presence rows open the same editor; the availability row passes 0 and the
        // out-of-office row in onOooClick passes 1.
        EditPresenceActivity.start(getBaseActivity(), 0);
    }

    private void onOooClick(View view) {
        EditPresenceActivity.start(getBaseActivity(), 1);
    }

    private void onChangePasswordClick(View view) {
        Intent intent = new Intent(getContext(), ChangePasswordActivity.class);
        startActivity(intent);
    }

    private void onWelcomeMsgClick(View view) {
        // The welcome message, email updates and email switch screens each open in their own
        // activity through BinderNavigator, with no arguments.
        BinderNavigator.navigateToActivity(getBaseActivity(), InvitationMessageFragment.class, null);
    }

    private void onSendEmailUpdatesClick(View view) {
        BinderNavigator.navigateToActivity(getBaseActivity(), EmailUpdatesFragment.class, null);
    }

    private void onFlowCoverClick(View view) {
        BinderNavigator.navigateToActivity(getBaseActivity(), EmailSwitchFragment.class, null);
    }

    @Override
    public void showUser(@NonNull CurrentUser user) {
        // Called by the presenter on attach and on each user change, so every view is set both to
        // show and to hide, never left as it was.
        CoverHelper.showUserCover(avatarView, user, false);
        nameView.setText(UserNameUtil.getNameOrDefault(user));
        String title = user.getTitle();
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        String companyName = user.getBrandName();
        companyView.setText(companyName);
        companyView.setVisibility(TextUtils.isEmpty(companyName) ? View.GONE : View.VISIBLE);

        // Edit icons need both the user's own account and no SSO option; for example, an SSO user
        // seen from the account screen gets no icons.
        boolean supportFieldChange = !SessionUtils.hasSsoOption(user) && fromAccount;

        String email = user.getEmail();
        // Falls back to the display email when the raw email is empty; the email row hides only
        // when both are empty.
        if (TextUtils.isEmpty(email)) {
            email = user.getDisplayEmail();
        }
        emailItemView.setTitle(email);
        emailItemView.setVisibility(TextUtils.isEmpty(email) ? View.GONE : View.VISIBLE);
        // The edit icons show only on the own account without SSO.
        emailEditIcon.setVisibility(supportFieldChange ? View.VISIBLE : View.GONE);
        emailItemView.setTitleMaxLines(3);
        String phone = user.getPhoneNumber();
        if (TextUtils.isEmpty(phone)) {
            phone = user.getDisplayPhoneNumber();
        }
        // Row visibility uses the formatted number, while contactGroup below tests the raw phone.
        String formattedPhone = PhoneFormatter.formatPhoneNumber(phone);
        phoneItemView.setTitle(formattedPhone);
        phoneItemView.setVisibility(TextUtils.isEmpty(formattedPhone) ? View.GONE : View.VISIBLE);
        phoneEditIcon.setVisibility(supportFieldChange ? View.VISIBLE : View.GONE);
        phoneItemView.setTitleMaxLines(3);
        String userId = user.getDisplayId();
        userIdItemView.setTitle(userId);
        userIdItemView.setVisibility(TextUtils.isEmpty(userId) ? View.GONE : View.VISIBLE);
        // The contact group hides only when email, raw phone and user ID are all empty.
        contactGroup.setVisibility((TextUtils.isEmpty(email) && TextUtils.isEmpty(phone) && TextUtils.isEmpty(userId)) ? View.GONE : View.VISIBLE);

        boolean isSsoOn = SessionUtils.hasSsoOption(user);
        // Users with SSO cannot change their password here, so the link is hidden.
        changePasswordView.setVisibility(isSsoOn ? View.GONE : View.VISIBLE);

        Group2 group = SessionManager.getInstance().getSessionInfo().getGroup();
        boolean welcomeEnabled = group.isWelcomeMessageEnabled();
        editWelcomeMsgView.setVisibility(welcomeEnabled ? View.VISIBLE : View.GONE);

        // Email updates need both an email address and digest email turned on for the group.
        boolean updatedEnabled = !TextUtils.isEmpty(email) && group.isDigestEmailEnabled();
        emailUpdatesView.setVisibility(updatedEnabled ? View.VISIBLE : View.GONE);

        // Hidden from outside, or when SSO is on and both welcome and updates are off, since then
        // the password, welcome and email-update links are all hidden; for example, SSO on,
        // welcome off and no email gives GONE.
        otherGroup.setVisibility((isFromOutside() || isSsoOn && !welcomeEnabled && !updatedEnabled) ? View.GONE : View.VISIBLE);
    }

    @Override
    public void showPresence(@NonNull PresenceInteractor.PresenceData presenceData, @NonNull CurrentUser user) {
        // Only a customized presence supplies its own title; otherwise the availability row gets
        // null, unless the status 300 case below applies.
        String title = presenceData.isCustomized ? presenceData.title : null;
        // Status 300 without a title is shown as invisible
        if (presenceData.status == 300 && TextUtils.isEmpty(presenceData.title)) {
            title = AppContext.getResString(R.string.Presence_Invisible);
        }

        boolean availablePresence = AppConfig.isPresenceAvailable();
        boolean limitedPresence = AppConfig.isPresenceLimited();
        // Needs a view not opened from the account screen and presence available; with limited
        // presence it shows only for status 400, so a limited user with status 300 sees no
        // presence group.
        presenceGroup.setVisibility(!fromAccount && (availablePresence && !limitedPresence ||
                availablePresence && limitedPresence && presenceData.status == 400) ? View.VISIBLE : View.GONE);

        // A notifiable presence shows the formatted last-access time in place of a custom title.
        if (presenceData.isNotifiable()) {
            presenceStatusView.applyStatus(presenceData.status, PresenceUtils.formatLastAccess(presenceData.accessedTime), presenceData.type);
        } else {
            presenceStatusView.applyStatus(presenceData.status, presenceData.isCustomized ? presenceData.title : null, presenceData.type);
        }

        // Status 400 shows the out of office period
        if (presenceData.status == 400) {
            presenceMsgGroup.setVisibility(View.VISIBLE);
            // Time
            String fromTime = PresenceUtils.formatDateTime(presenceData.startTime);
            String toTime = PresenceUtils.formatDateTime(presenceData.endTime);
            // endTime 0 gives the "From" text with the start; a positive endTime that formats
            // differently gives "start - end"; an equal formatted end, or a negative endTime,
            // leaves just the start.
            String period = fromTime;
            if (presenceData.endTime == 0) {
                period = AppContext.getResString(R.string.From_date, fromTime);
            } else if (presenceData.endTime > 0 && !period.equals(toTime)) {
                period = period + " - " + toTime;
            }
            oooTimeView.setVisibility(View.VISIBLE);
            oooTimeView.setText(period);

            // Presence message
            int index = presenceData.index;
            // A non-negative index selects a predefined message and hides the row when that
            // message is empty; a negative index falls back to the custom message.
            if (index >= 0) {
                String msg = PresenceMessage.getDefaultTitle(index);
                if (TextUtils.isEmpty(msg)) {
                    presenceMsgView.setVisibility(View.GONE);
                } else {
                    presenceMsgView.setText(msg);
                    presenceMsgView.setVisibility(View.VISIBLE);
                }
            } else if (!TextUtils.isEmpty(presenceData.message)) {
                presenceMsgView.setText(presenceData.message);
                presenceMsgView.setVisibility(View.VISIBLE);
            } else {
                presenceMsgView.setVisibility(View.GONE);
            }

        } else if (presenceData.isCustomized && !TextUtils.isEmpty(presenceData.message)) {
            // Outside status 400, a customized presence with a message shows only the message,
            // with the time line hidden.
            presenceMsgGroup.setVisibility(View.VISIBLE);
            oooTimeView.setVisibility(View.GONE);
            presenceMsgView.setVisibility(View.VISIBLE);
            presenceMsgView.setText(presenceData.message);
        } else {
            presenceMsgGroup.setVisibility(View.GONE);
        }

        // Uses the title computed at the top, so status 300 without a title shows the invisible
        // label here as well.
        availabilityStatusView.applyStatus(presenceData.status, title, presenceData.type);
        // Busy: a positive end time shows "until" that time, otherwise "On".
        if (presenceData.isBusy()) {
            if (presenceData.endTime > 0) {
                oooStatusView.setText(getString(R.string.Until_x, PresenceUtils.formatDateTime(presenceData.endTime)));
            } else {
                oooStatusView.setText(R.string.mep_On);
            }
        } else {
            // Not busy: an out-of-office start at or after now shows when it starts; for example,
            // a start one hour ahead shows the start time, while a past start or 0 shows "Off".
            long oooTime = user.getOutOfOfficeStartTime();
            if (oooTime >= System.currentTimeMillis()) {
                oooStatusView.setText(getString(R.string.Starts_Date, PresenceUtils.formatDateTime(oooTime)));
            } else {
                oooStatusView.setText(R.string.mep_Off);
            }
        }
        // Any presence result makes the row visible, even if onGroupUpdated hid it before.
        availabilityGroup.setVisibility(View.VISIBLE);
    }

    /**
     * The host must call this for the back arrow and the edit FAB to do anything.
     */
    public void setOptionsListener(ProfileDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Type 0 is the email edit, matching the edit type read back in editLauncher; it is pre-filled
     * with the email currently shown, which may be the display email.
     */
    private void onEditEmailClick(View view) {
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(),
                0, emailItemView.getTitle().toString(), null);
        editLauncher.launch(intent);
    }

    /**
     * Type 1 is the phone edit, pre-filled with the formatted number shown in the phone row.
     */
    private void onEditPhoneClick(View view) {
        Intent intent = EditEmailPhoneActivity.newIntent(requireContext(),
                1, null, phoneItemView.getTitle().toString());
        editLauncher.launch(intent);
    }

    /**
     * Implemented by the host to handle the back arrow and the edit FAB.
     */
    public interface ProfileDetailListener {
        void onBack();

        void onEdit();
    }

    /**
     * False when there are no arguments or the flag was never written.
     */
    private boolean isFromOutside() {
        Bundle argument = getArguments();
        return argument != null && argument.getBoolean("from_outside", false);
    }
}
