/*
 * Final step of a password reset: the user types a new password, which is checked against rules
 * from the server and then sent either with an account and verification code or with a reset
 * token. Each of the two factory methods fills the arguments for one of these paths. onViewCreated
 * reads those arguments, and onStart then asks the presenter for account info (the rules) and
 * organization settings for the domain, which return through showAccountInfo and showOrganization.
 * Outcomes come back through onPasswordChanged or the two error methods. The ResultListener hears
 * true on success and false when the user asks for a new code after the session expires; a
 * snackbar is shown instead when there is no listener.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import api.ResponseData;

import com.google.android.material.button.MaterialButton;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXPasswordView;

import core.AppContext;

import app.binder.model.Group2;

import app.util.ActivityTask;
import app.util.SnackbarUtil;
import app.util.TaskQueue;

import passwordreset.InvalidResetPasswordLinkFragment;
import passwordreset.SetNewPasswordPresenter;
import passwordreset.SetNewPasswordPresenterImpl;
import passwordreset.SetNewPasswordView;

public class SetNewPasswordFragment extends BaseFragment implements SetNewPasswordView, View.OnClickListener {
    /**
     * Argument keys shared by the factories and onViewCreated; the domain uses the literal key
     * "domain" instead.
     */
    private static String ACCOUNT = "account";
    private static String IS_PHONE_NUMBER = "is_phone_number";
    private static String VERIFICATION_CODE = "verification_code";
    private static String TOKEN = "token";
    private static String FROM_PROFILE = "from_profile";

    private MXPasswordView passwordView;
    private MaterialButton changeButton;

    private SetNewPasswordPresenter presenter;
    private String domain;
    private String account;
    private String verificationCode;
    private boolean isPhoneNumber;
    private String token;
    /**
     * Held in a field rather than in the arguments, so only the instance a factory built carries
     * it.
     */
    private ResultListener listener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_set_new_password, container, false);
    }

    private void showSessionExpiredDialog() {
        final ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getContext());
        builder.setTitle(R.string.Session_Expired)
                .setMessage(R.string.Your_session_expired_due_to_inactivity_You_ll_have_to_verify_your_account_again)
                .setPositiveButton(R.string.Send_New_Verification_Code, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onResult(false);
                        }
                    }
                })
                .show();
    }

    /**
     * Token path: no account or code is stored, so onClick falls through to setNewPassword.
     */
    public static SetNewPasswordFragment newInstanceWithToken(@NonNull String domain, @NonNull String token, ResultListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(TOKEN, token);
        fragment.setArguments(args);
        fragment.listener = listener;

        return fragment;
    }

    /**
     * Code path: fromProfile only changes the toolbar, to a back arrow with a title.
     */
    public static SetNewPasswordFragment newInstance(String domain,
                                                                     String account,
                                                                     String code,
                                                                     boolean isPhoneNumber,
                                                                     boolean fromProfile,
                                                                     ResultListener listener) {
        SetNewPasswordFragment fragment = new SetNewPasswordFragment();
        Bundle args = new Bundle();
        args.putString("domain", domain);
        args.putString(ACCOUNT, account);
        args.putBoolean(IS_PHONE_NUMBER, isPhoneNumber);
        args.putString(VERIFICATION_CODE, code);
        args.putBoolean(FROM_PROFILE, fromProfile);
        fragment.setArguments(args);
        fragment.listener = listener;

        return fragment;
    }

    private void showInvalidLinkDialog() {
        final ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getContext());
        builder.setTitle(R.string.Invalid_Link)
                .setMessage(R.string.We_could_not_recognize_this_link)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    /**
     * Shows the invalid-link fragment and finishes the current host activity, so this screen does
     * not stay underneath.
     */
    private void openInvalidLinkPage() {
        if (getHostActivity() != null) {
            BinderNavigator.showFragment(getHostActivity(), InvalidResetPasswordLinkFragment.class, null);
            getHostActivity().finish();
        }
    }

    @Override
    public void showOrganization(Group2 organization) {
        // according to the organization settings.
        boolean passwordShowButtonEnabled = (organization == null) ? true : organization.isPasswordShowButtonEnabled();
        passwordView.setPasswordVisibilityToggleEnabled(passwordShowButtonEnabled);
    }

    @Override
    public void showSetPasswordError(int code, String errorMsg) {
        final ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        // Codes 404, 2000 and 401 replace the screen with the invalid-link page; 3000 shows a
        // retry or no-internet dialog; any other code shows an invalid-link dialog over this
        // screen.
        switch (code) {
            case 404:
            case 2000:
                openInvalidLinkPage();
                break;
            case 401 :
                openInvalidLinkPage();
                break;
            case 3000:
                int titleId = R.string.Something_went_wrong;
                int msgId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                if (!UiUtils.isNetworkConnected(getHostActivity())) {
                    titleId = R.string.No_Internet_Connection;
                    msgId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                builder.setTitle(titleId).setMessage(msgId).setPositiveButton(R.string.OK, null);
                builder.show();
                break;
            default:
                showInvalidLinkDialog();
                break;
        }


    }

    @Override
    public void showResetPasswordError(int code, String msg) {
        final ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        // Code 2070 offers a new verification code through the listener; the other codes keep the
        // user here with a dialog.
        switch (code) {
            case 2070:
                showSessionExpiredDialog();
                break;
            case 3000:
                int titleId = R.string.Something_went_wrong;
                int msgId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                if (!UiUtils.isNetworkConnected(getHostActivity())) {
                    titleId = R.string.No_Internet_Connection;
                    msgId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                builder.setTitle(titleId).setMessage(msgId).setPositiveButton(R.string.OK, null);
                builder.show();
                break;
            default:
                // titleId and msgId are declared in the 3000 case, and a switch block is a single
                // scope, so this branch may assign them without declaring them again.
                titleId = R.string.Something_went_wrong;
                msgId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                builder.setTitle(titleId).setMessage(msgId).setPositiveButton(R.string.OK, null);
                builder.show();
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_set_new_password_change) {
            // clear focus when user clicked change button.
            passwordView.clearPasswordFocus();
            if (!passwordView.validatePassword(passwordView.getPassword())) {
                passwordView.updateErrorState(true);
            } else {
                String password = passwordView.getPassword();
                // Account and code take precedence; the token is used only when either of them is
                // empty, and with neither path available the tap does nothing.
                if (!TextUtils.isEmpty(this.account) && !TextUtils.isEmpty(this.verificationCode)) {
                    presenter.resetPasswordWithCode(domain, account, isPhoneNumber, verificationCode, password);
                } else if (!TextUtils.isEmpty(token)) {
                    presenter.setNewPassword(domain, token, password);
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new SetNewPasswordPresenterImpl();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs after onViewCreated has read domain, so both loads use the argument value; they run
        // again on every start.
        presenter.loadAccountInfo(domain);
        presenter.loadOrganization(domain);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Attached before onStart triggers the loads, so their replies find a view.
        presenter.attachView(this);
        Bundle args = getArguments();
        // Initialize values from arguments
        boolean isFromProfile = false;
        if (args != null) {
            domain = args.getString("domain", null);
            account = args.getString(ACCOUNT);
            verificationCode = args.getString(VERIFICATION_CODE);
            isPhoneNumber = args.getBoolean(IS_PHONE_NUMBER, false);
            token = args.getString(TOKEN);
            isFromProfile = args.getBoolean(FROM_PROFILE, false);
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_set_new_password);
        // Set the left icon
        if (isFromProfile) {
            toolbar.setNavigationIcon(R.drawable.mep_btn_back);
            toolbar.setTitle(R.string.Forgot_password);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_close);
            toolbar.setTitle(null);
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        passwordView = (MXPasswordView) view.findViewById(R.id.password_view);
        passwordView.setHintText(AppContext.getString(R.string.Hint_New_Password));
        passwordView.requestPasswordFocus();

        changeButton = view.findViewById(R.id.btn_set_new_password_change);
        changeButton.setOnClickListener(this);
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }

    @Override
    public void showAccountInfo(ResponseData responseData) {
        // Rules that arrive before the password view is bound are ignored.
        if (passwordView != null) {
            passwordView.setPasswordRuleVos(responseData);
        }
    }

    @Override
    public void onPasswordChanged() {
        if (listener != null) {
            listener.onResult(true);
        } else {
            // With no listener, the success message is queued as an ActivityTask and shown in the
            // content view of whichever activity runs it.
            TaskQueue.getInstance().enqueue(new ActivityTask() {
                @Override
                public void run(Activity activity) {
                    View view = activity.findViewById(android.R.id.content);
                    // The message is skipped when that activity has no content view.
                    if (view == null) {
                        return;
                    }
                    SnackbarUtil.showResourceSnackbar(view, R.string.Your_password_was_successfully_updated, 0);
                }
            });
        }
    }

    public interface ResultListener {
        public void onResult(boolean success);
    }
}
