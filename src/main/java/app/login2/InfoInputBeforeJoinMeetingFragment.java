/*
 * Collects what a guest needs to join a meeting from a link (a name, an optional email, and a
 * password field shown when MeetUtils.canEditBinder is true), and offers a login path as well. The
 * meeting arrives as a parceled binder under the "meet" argument, and the presenter may replace it
 * with a fresh copy queried by session key in onStart. Tapping join validates the fields and then
 * takes one route: a direct join, an unable-to-join dialog, or the waiting room, whose create-user
 * state is observed through handleState. A direct join first tries MeetNavigator and otherwise
 * hands off to the presenter, which reports back through the BinderView methods at the bottom.
 * Tapping login fetches the domain's SSO option, then either opens an IdP start URL or starts the
 * app's login flow with the meeting bundle attached.
 */
package app.login2;

import resource.Resource;
import app.binder.client.ApprovalStatus;
import app.binder.model.RosterParticipant;
import app.board.SessionManager;
import app.callback.Callback;
import app.config2.ConfigManager;
import app.deeplink.LoginNavigator;
import app.deeplink.MeetUtils;
import app.deeplink.PoweredByLogoHelper;
import app.deeplink.SsoViewModel;
import app.meet.joinmeeting.JoinMeetingViewModel;
import app.meet.joinmeeting.MeetingLinkUtils;
import app.util.AppManager;
import app.util.MeetNavigator;
import app.util.SharedPrefsUtils;
import app.util.UrlUtils;
import app.util.AppViewModelFactory;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.model.entity.SsoOption;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.meeting.JoinMeetingData;
import com.belrazo.mepsdk.waiting.WaitingRoomActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.login.SSOWebActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.util.Log;

import config.AppConfig;

import setup.DomainOptions;

import java.util.List;

import org.parceler.Parcels;

import core.AppContext;

import ssotype.SsoTypeResolver;

/**
 * Acts as the presenter's BinderView and handles join and login button clicks itself. Layout views
 * are bound in onViewCreated, so the view fields below are null before that.
 */
public class InfoInputBeforeJoinMeetingFragment extends BaseFragment
        implements BinderView, View.OnClickListener {

    /**
     * Created in onCreate, so it exists for the whole fragment life. It is attached to this view
     * in onViewCreated and detached in onDestroyView.
     */
    private BinderInfoView presenter;
    private EditText passwordInput;
    private TextInputLayout passwordLayout;
    private EditText nameInput;
    private TextInputLayout nameLayout;
    private EditText emailInput;
    private TextInputLayout emailLayout;
    private Button joinButton;
    private Button loginButton;
    private TextView titleView;
    private ImageView logoView;
    private Group loginGroup;

    /**
     * Cached from getArguments() in onViewCreated. It is read for "domain" and "meet" and passed
     * to MeetingLinkUtils.getMeetingUri when building the SSO return link.
     */
    private Bundle arguments;
    /**
     * First unwrapped from the "meet" argument, then replaced by showBinder when the presenter's
     * query succeeds. While it is null, join taps do nothing.
     */
    private UserBinder userBinder;
    private SsoViewModel ssoViewModel;
    /**
     * Scoped to this fragment through AppViewModelFactory. It looks up and creates waiting-room
     * entries, and handleState observes its create-user state.
     */
    private JoinMeetingViewModel waitingRoomViewModel;

    private Uri buildSsoLoginUri(final String domain, final String orgId, final String idpId,
                                 @Nullable Uri sdkUri) {
        Log.d("InfoInputBeforeJoinMeetingFragment",
                "buildSSOLoginUri() meetingLink={}", sdkUri);
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        String url = domain;
        if (!domain.startsWith("http://")) {
            url = "https://" + domain;
        }

        StringBuilder targetBuilder = new StringBuilder("exampleapp://");
        targetBuilder.append(domain).append("?action=login");
        // The meeting link is encoded here, and appendQueryParameter encodes the whole target
        // again, so it stays a single parameter value of the outer URL.
        if (sdkUri != null) {
            targetBuilder.append("&url=").append(Uri.encode(sdkUri.toString()));
        }

        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendPath("sp").appendPath("startSSO")
                .appendQueryParameter("type", "android")
                .appendQueryParameter("target", targetBuilder.toString())
                .appendQueryParameter("idpid", idpId)
                .appendQueryParameter("orgid", orgId);
        return builder.build();
    }

    /**
     * Does nothing until arguments, the binder and the presenter are all set. After validation the
     * branch order matters. An invited user joins at once. A binder the user can manage shows the
     * unable-to-join dialog. A password binder joins directly, skipping the waiting room. A
     * waiting-room binder goes through the roster check, and anything else joins directly.
     */
    private void joinMeet() {
        if (arguments == null || userBinder == null || presenter == null) {
            return;
        }
        // This is the same test that made the password field visible in onViewCreated, so the
        // password is read and required only when the field was shown.
        boolean isRememberPassword = MeetUtils.canEditBinder(userBinder);
        final String domain = arguments.getString("domain");
        final String sessionKey = userBinder.getMeetSessionKey();
        final String userName = nameInput.getText().toString().trim();
        final String watchOutEmail = emailInput.getText().toString().trim();
        // Any text that is not a valid email address, including an empty field, is replaced by
        // null.
        final String email = UrlUtils.isEmail(watchOutEmail) ? emailInput.getText().toString().trim() : null;
        final String password = isRememberPassword ? passwordInput.getText().toString().trim() : null;
        Log.d("InfoInputBeforeJoinMeetingFragment", "joinAnonymousMeet, domain={}, sessionCode={}, email={}",
                domain, sessionKey, email);
        // Both checks set their errors before the return below, so one tap can flag both fields.
        // The name is required only when MepClient is not linked, which matches the hidden name
        // field in the linked state.
        if (isRememberPassword && TextUtils.isEmpty(password)) {
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getResources().getString(R.string.Required_field));
        }
        if (!MepClient.isLinked() && TextUtils.isEmpty(userName)) {
            nameLayout.setErrorEnabled(true);
            nameLayout.setError(getResources().getString(R.string.Required_field));
        }
        // Error state is read back from the layouts. The text watchers clear it as soon as the
        // user types, so a corrected field passes on the next tap.
        if (passwordLayout.isErrorEnabled() || nameLayout.isErrorEnabled()) {
            return;
        }

        // Points the client at the meeting's domain before joining. This happens only for an
        // unlinked client with embedded SSO enabled and a non-empty domain.
        if(!MepClient.isLinked() && AppConfig.isEmbeddedSsoEnabled() && !TextUtils.isEmpty(domain)) {
            MepClient.setupDomain2(domain, DomainOptions.create());
        }

        boolean isNeedWaiting = userBinder.isWaitingRoomEnabled();
        boolean isPrivateMeeting = MeetUtils.canManageBinder(userBinder);
        boolean isInvited = MeetingLinkUtils.isInvited(userBinder);
        Log.d("InfoInputBeforeJoinMeetingFragment", "joinMeet(), invited={}, privateMeeting={}, waitingRoom={}, passwordMeeting={}",
                isInvited, isPrivateMeeting, isNeedWaiting, isRememberPassword);
        if (isInvited) {
            joinMeeting(sessionKey, userName, email, password);
        } else if (isPrivateMeeting) {
            MeetingLinkUtils.showUnableToJoinDialog(getContext());
        } else if(isRememberPassword) {
            joinMeeting(sessionKey, userName, email, password);
        } else if (isNeedWaiting) {
            // Progress shown here is hidden by each roster outcome except the create path, which
            // leaves it to handleState.
            showProgress();
            // Checks whether this user already has an entry in the binder's waiting list. Example:
            // status pending opens the waiting room, approved joins, blocked shows the removed
            // dialog whose button finishes the host activity, and no entry creates one.
            waitingRoomViewModel.fetchWaitingRoomUsers(userBinder.getMemberInfo().getObjectId(),
                    new Callback<List<RosterParticipant>>() {
                        @Override
                        public void onCompleted(List<RosterParticipant> result) {
                            RosterParticipant myRoster = MeetingLinkUtils.findMyself(result);
                            Log.d("InfoInputBeforeJoinMeetingFragment",
                                    "myRoster = {}, waitingStatus={}",
                                    myRoster, myRoster != null ? myRoster.getWaitingUserStatus() : null);

                            if (myRoster == null) { // not in waiting list, insert yourself
                                waitingRoomViewModel.createWaitingRoomUser(
                                        userBinder.getMemberInfo().getObjectId(), userName, email);
                            } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.pending) {
                                hideProgress();
                                enterWaitingRoom();
                            } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.approved) {
                                joinMeeting(sessionKey, userName, email, password);
                            } else if (myRoster.getWaitingUserStatus() == ApprovalStatus.blocked) {
                                hideProgress();
                                MeetingLinkUtils.showRemovedDialog(getContext(), this::finishOnClick);
                            }
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {
                            // A failed lookup is handled the same as having no entry: the user is
                            // added to the waiting list and no error is shown.
                            waitingRoomViewModel.createWaitingRoomUser(
                                    userBinder.getMemberInfo().getObjectId(), userName, email);
                        }

                        private void finishOnClick(DialogInterface dialog, int which) {
                            if (getHostActivity() != null) {
                                getHostActivity().finish();
                            }
                        }
                    });
        } else {
            joinMeeting(sessionKey, userName, email, password);
        }
    }

    /**
     * Driven by the create-user state observed in observeState. Requesting shows progress,
     * completion opens the waiting room, and every other status only hides progress.
     */
    private void handleState(Resource<?> resource) {
        switch (resource.getStatus()) {
            case REQUESTING:
                showProgress();
                break;
            case COMPLETED:
                hideProgress();
                enterWaitingRoom();
                break;
            default:
                hideProgress();
                break;
        }
    }

    /**
     * Rebuilds name and email from the inputs the same way joinMeet does. It starts
     * WaitingRoomActivity with the session key and binder, then finishes the host activity.
     */
    private void enterWaitingRoom() {
        String watchOutEmail = emailInput.getText().toString().trim();
        final String email = UrlUtils.isEmail(watchOutEmail) ? emailInput.getText().toString().trim() : null;
        String userName = nameInput.getText().toString().trim();
        JoinMeetingData joinMeetingData = new JoinMeetingData(userBinder.getMeetSessionKey());
        joinMeetingData.setUserName(userName);
        joinMeetingData.setEmail(email);
        WaitingRoomActivity.start(requireContext(), joinMeetingData, userBinder);
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * MeetNavigator gets the first attempt. Only when it reports that nothing started does the
     * presenter join anonymously; the outcome then comes back through showLoading, hideLoading,
     * showError or showEmptyView.
     */
    private void joinMeeting(final String sessionKey, final String name,
                             final String email, String pwd) {
        boolean started = MeetNavigator.openMeetWithArgs(userBinder, getContext(), email, name, pwd, sessionKey);
        if (!started) {
            presenter.showBinderInfo(email, name, pwd, sessionKey);
        }
    }

    /**
     * Embedded SSO is used only when AppConfig enables it and MepClient is already linked. Every
     * other case goes to onboarding.
     */
    private void launchLoginFlow(Context context, final String domain, Bundle args,
                                 SsoOption ssoOption, String orgId) {
        if (AppConfig.isEmbeddedSsoEnabled() && MepClient.isLinked()) {
            startEmbeddedSso(context, domain, args, ssoOption, orgId);
        } else {
            startOnboarding(context, domain, args, ssoOption, orgId);
        }
    }

    private void startOnboarding(Context context, final String domain, Bundle args,
                                 SsoOption ssoOption, String orgId) {
        // Finishes every open OnBoardingActivity before the new login intent starts, so only the
        // new one remains.
        AppManager.getInstance().finishActivitiesOf(OnBoardingActivity.class);
        Intent intent = OnBoardingActivity.createLoginIntent(context, domain, null, null,
                false, true, ssoOption, orgId, false);
        if (args != null) {
            // Hands the domain and the parceled meeting binder built in onClick to the login flow
            // under this key.
            intent.putExtra("meeting_link_bundle", args);
        }
        context.startActivity(intent);
    }

    /**
     * Saves the URL in shared preferences under key_sso_login_url, then opens it. It uses
     * SSOWebActivity when the sso_using_embed flag is on, otherwise any app that can view it. A
     * null URI opens nothing.
     */
    private void openSsoLogin(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        SharedPrefsUtils.put(context, "key_sso_login_url", uri.toString());

        if (ConfigManager.getInstance().isEnabled(R.bool.sso_using_embed)) {
            SSOWebActivity.Companion.start(context, uri);
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // If no installed app resolves the view intent, nothing opens and no message is shown.
            if (DimenUtil.canResolveIntent(context, intent)) {
                startActivity(intent);
            }
        }
    }

    private void startEmbeddedSso(Context context, final String domain, Bundle args,
                                  SsoOption ssoOption, String orgId) {
        LoginNavigator.startSsoLogin(context, domain, args, ssoOption, orgId);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The presenter and both view models are created here, before onViewCreated attaches the
        // presenter and starts observing the waiting-room state.
        super.onCreate(savedInstanceState);
        presenter = new InfoInputBeforeJoinMeetingPresenter();
        ssoViewModel = new ViewModelProvider(this).get(SsoViewModel.class);
        waitingRoomViewModel = new ViewModelProvider(this, AppViewModelFactory.getInstance3())
                .get(JoinMeetingViewModel.class);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_info_input_before_join_meeting, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleans up first, then detaches. detachView also cancels any pending binder query started
        // in onStart.
        presenter.cleanup();
        presenter.detachView();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs after onViewCreated has unwrapped the binder, so each start refreshes it by session
        // key. When the query succeeds, the presenter swaps in the result through showBinder.
        if (userBinder != null) {
            String sessionToken = userBinder.getMeetSessionKey();
            presenter.showBinderName(sessionToken);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The presenter is attached here and again after setData near the end of this method.
        presenter.attachView(this);
        if (!MepClient.isLinked()) {
            SessionManager.getInstance().getChatManager().refreshPermissions();
        }
        arguments = getArguments();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        passwordInput = view.findViewById(R.id.edit_password);
        passwordLayout = view.findViewById(R.id.input_layout_password);
        nameInput = view.findViewById(R.id.edit_name);
        nameLayout = view.findViewById(R.id.input_layout_name);
        emailInput = view.findViewById(R.id.edit_email);
        emailLayout = view.findViewById(R.id.input_layout_email);

        joinButton = view.findViewById(R.id.btn_join);
        joinButton.setOnClickListener(this);
        loginButton = view.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(this);
        loginGroup = view.findViewById(R.id.group_login);

        titleView = view.findViewById(R.id.tv_title);
        logoView = view.findViewById(R.id.iv_powered_by_belrazo);
        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PoweredByLogoHelper.openPoweredByLink(getHostActivity(), false);
            }
        });

        // Typing clears the required error. joinMeet reads that error back through isErrorEnabled,
        // as it does for the password watcher below.
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nameLayout.isErrorEnabled()) {
                    nameLayout.setError(null);
                    nameLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (passwordLayout.isErrorEnabled()) {
                    passwordLayout.setError(null);
                    passwordLayout.setErrorEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The white logo is used only on Android 10 (Q) and later with dark mode on; in every
        // other case the layout's image stays.
        if (getContext() != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (UiUtils.isDarkMode(getContext())) {
                logoView.setImageResource(R.drawable.powered_by_belrazo_white);
            }
        }

        Bundle args = arguments;
        // Without the "meet" key, userBinder stays null. onStart then queries nothing, and join
        // taps do nothing.
        if (args != null && args.containsKey("meet")) {
            UserBinderVO userBinderVO = Parcels.unwrap(arguments.getParcelable("meet"));
            userBinder = userBinderVO.toUserBinder();
        }

        if (userBinder != null) {
            String title = userBinder.getName();
            if (!TextUtils.isEmpty(title)) {
                titleView.setText(title);
            }
            boolean isRememberPassword = MeetUtils.canEditBinder(userBinder);
            // The password field is shown only when MeetUtils.canEditBinder is true; joinMeet
            // applies the same test.
            passwordLayout.setVisibility(isRememberPassword ? View.VISIBLE : View.GONE);
        }
        // A linked client sees only the password field, with a hint marking it required. Name,
        // email and login are hidden.
        if (MepClient.isLinked()) {
            nameLayout.setVisibility(View.GONE);
            emailLayout.setVisibility(View.GONE);
            loginGroup.setVisibility(View.GONE);
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password_Required));
        } else {
            passwordLayout.setHint(getResources().getString(R.string.Meeting_Password));
        }
        // Hints follow the password field's visibility. With it shown, the name has a plain label
        // and email is marked optional. Without it, the name is marked required.
        if (passwordLayout.getVisibility() == View.VISIBLE) {
            nameLayout.setHint(getResources().getString(R.string.Full_name));
            emailLayout.setHint(getResources().getString(R.string.Email_Address_Optional));
        } else {
            nameLayout.setHint(getResources().getString(R.string.Full_Name_Required));
            emailLayout.setHint(getResources().getString(R.string.Email_Address));
        }
        if (presenter != null) {
            // setData ignores its argument in the presenter, so this line only precedes the second
            // attach.
            presenter.setData(null);
            presenter.attachView(this);
        }

        observeState();
    }

    private void observeState() {
        waitingRoomViewModel.getCreateUserState().observe(getViewLifecycleOwner(), this::handleState);
    }

    /**
     * Join runs joinMeet. Login fetches the domain's SSO option with progress shown, and both
     * callbacks hide progress when they finish.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_join) {
            joinMeet();
        } else if (v.getId() == R.id.btn_login) {
            final String domain = arguments.getString("domain");
            showProgress();
            ssoViewModel.fetchSsoOption2(domain, new Callback<SsoOption>() {
                @Override
                public void onCompleted(SsoOption ssoOption) {
                    // When SsoTypeResolver.resolve returns 3, the IdP start URL is built and
                    // opened directly. Any other result goes to launchLoginFlow with the domain
                    // and a parceled copy of the binder under "meet", the same key this fragment
                    // reads.
                    if (SsoTypeResolver.resolve(ssoOption, true) == 3) {
                        Uri meetingUri = MeetingLinkUtils.getMeetingUri(arguments);
                        Uri url = buildSsoLoginUri(domain, ssoViewModel.getOrgId(),
                                ssoOption.internalIdpId, meetingUri);
                        openSsoLogin(getContext(), url);
                    } else {
                        Bundle args = new Bundle();
                        args.putString("domain", domain);
                        if (userBinder != null) {
                            UserBinderVO vo = new UserBinderVO();
                            vo.copyFrom(userBinder);
                            args.putParcelable("meet", Parcels.wrap(vo));
                        }
                        launchLoginFlow(getContext(), domain, args, ssoOption, ssoViewModel.getOrgId());
                    }
                    hideProgress();
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    // A failed SSO lookup still starts the login flow, with no SSO option and no
                    // org id.
                    Bundle args = new Bundle();
                    args.putString("domain", domain);
                    if (userBinder != null) {
                        UserBinderVO vo = new UserBinderVO();
                        vo.copyFrom(userBinder);
                        args.putParcelable("meet", Parcels.wrap(vo));
                    }
                    launchLoginFlow(getContext(), domain, args, null, null);
                    hideProgress();
                }
            });
        }
    }

    public static InfoInputBeforeJoinMeetingFragment newInstance() {
        return new InfoInputBeforeJoinMeetingFragment();
    }


    /**
     * The presenter calls this with the queried binder. Only the field is replaced; the title and
     * password visibility set in onViewCreated stay as they were.
     */
    @Override
    public void showBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    /**
     * Flags the password field with the incorrect-password message; JoinMeetingCallback calls it
     * for that error. The password watcher clears the flag once the user types.
     */
    @Override
    public void showLoading() {
        passwordLayout.setErrorEnabled(true);
        passwordLayout.setError(getResources().getString(R.string.Incorrect_meeting_password));
    }

    /**
     * Error code 106 shows the meeting-ended message; every other code shows the generic
     * join-failure message. The OK button finishes the host activity.
     */
    @Override
    public void showError(int errorCode, String message) {
        String title;
        if (errorCode == 106) {
            title = AppContext.getString(R.string.Meet_ended);
        } else {
            title = AppContext.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again);
        }
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setMessage(title).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (getHostActivity() != null) {
                    getHostActivity().finish();
                }
            }
        });
        builder.show();
    }

    /**
     * Called after a successful anonymous join to finish the host activity.
     */
    @Override
    public void showEmptyView() {
        if (getHostActivity() != null) {
            getHostActivity().finish();
        }
    }

    /**
     * Shows the participant-limit message, which JoinMeetingCallback uses for error code 4. OK
     * only dismisses the dialog and leaves the form open.
     */
    @Override
    public void hideLoading() {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        builder.setMessage(R.string.you_cannot_join_this_because_it_has_reached_the_maximum_participant_limit_please_contact_the_host_fo)
                .setPositiveButton(R.string.OK, null);
        builder.show();
    }
}
