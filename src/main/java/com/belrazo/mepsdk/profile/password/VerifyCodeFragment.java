/*
 * Drives a screen where the user gets a verification code sent to an email address or phone number
 * and types it back, handing each network step to a SignUpPresenter and reacting through the
 * SignUpView callbacks it implements. onCreate reads the arguments and builds the presenter in
 * email or phone mode, and onViewCreated binds the views, wires the listeners, attaches itself and
 * may request a code at once. A completed code is sent either as an org lookup (action 200) or as
 * a code check. The results arrive in showCountries or showCountryCode, which lock the inputs and
 * pass the result to the matching listener 1500 ms later. One Handler runs all delayed work,
 * including the resend countdown, whose pending ticks are removed in onDestroyView.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;

import app.binder.model.Group2;
import app.binder.model.GroupMember;
import app.board.SessionManager;
import app.callback.Callback;
import app.util.PhoneFormatter;

import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.widget.MXVerifyCodeView;
import com.belrazo.util.Log;

import passwordreset.SignUpPresenter;
import passwordreset.SignUpView;

import core.AppContext;

import java.util.List;

/**
 * The two listeners live in fields set by the factory methods, not in the arguments bundle, so
 * only an instance built through a factory has one.
 */
public class VerifyCodeFragment extends BaseFragment implements SignUpView {

    public static final String TAG = VerifyCodeFragment.class.getSimpleName();

    /**
     * Number of seconds ResendCountdown shows before the send button comes back.
     */
    private static final int MAX_RESEND_SECONDS = 60;

    private MXVerifyCodeView codeView;
    private TextView errorView, sendButton, countdownView, sentView;
    private View confirmedView;
    private OnVerifySuccessListener verifyListener;
    private OnOrgsFoundListener orgsListener;

    private String domain;
    private String contact;
    private Group2 group;
    /**
     * When true, onViewCreated calls resendCode as soon as the view is attached.
     */
    private boolean autoSend = false;

    private SignUpPresenter presenter;

    /**
     * Built with no Looper argument, so it posts to the looper of the thread that creates the
     * fragment, and every delayed task runs there.
     */
    private final Handler handler = new Handler();
    /**
     * The countdown that is ticking now. showConfirmDialog sets it to null, and ResendCountdown
     * stops reposting itself once it sees null.
     */
    private Runnable countdownTask = null;

    // 100: reset password, 200: look up orgs, 300: edit email, 400: edit phone, 500: account verification
    private int action = 100;

    /**
     * The email goes under the "email" key, which onCreate checks first, so the presenter runs in
     * email mode. The token may be null.
     */
    public static VerifyCodeFragment newEmailInstance(String domain, @NonNull String email, @Nullable String token,
                                                      int action, boolean autoSend,
                                                      @NonNull OnVerifySuccessListener listener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();

        bundle.putString("domain", domain);
        bundle.putString("email", email);
        bundle.putString("qr_token", token);
        bundle.putInt("verification_code_action", action);
        bundle.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(bundle);
        fragment.verifyListener = listener;
        return fragment;
    }

    /**
     * Same as newEmailInstance, but the contact goes under "phone", so the presenter runs in phone
     * mode and isRegistrationOpen returns true.
     */
    public static VerifyCodeFragment newPhoneInstance(String domain, @NonNull String phone, @Nullable String token,
                                                      int action, boolean autoSend,
                                                      @NonNull OnVerifySuccessListener listener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();

        bundle.putString("domain", domain);
        bundle.putString("phone", phone);
        bundle.putString("qr_token", token);
        bundle.putInt("verification_code_action", action);
        bundle.putBoolean("arg_auto_send", autoSend);
        fragment.setArguments(bundle);
        fragment.verifyListener = listener;
        return fragment;
    }

    /**
     * Always uses action 200, with no token and no autoSend flag. The domain is left out when it
     * is empty, and onStart then skips the org fetch.
     */
    public static VerifyCodeFragment newInstanceForContactChange(String domain, String contact, boolean isPhone,
                                                                 OnOrgsFoundListener orgsListener) {
        VerifyCodeFragment fragment = new VerifyCodeFragment();
        Bundle bundle = new Bundle();

        if (!TextUtils.isEmpty(domain)) {
            bundle.putString("domain", domain);
        }

        if (isPhone) {
            bundle.putString("phone", contact);
        } else {
            bundle.putString("email", contact);
        }

        bundle.putInt("verification_code_action", 200);
        fragment.setArguments(bundle);
        fragment.orgsListener = orgsListener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_verify_verification_code, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, or neither contact key is filled, presenter stays null and
        // onViewCreated backs out of the screen.
        Bundle bundle = getArguments();

        if (bundle != null) {
            domain = bundle.getString("domain");
            action = bundle.getInt("verification_code_action");
            String qrToken = bundle.getString("qr_token");
            autoSend = bundle.getBoolean("arg_auto_send", false);

            // Email is checked before phone, so when both are filled email mode wins.
            contact = bundle.getString("email");
            if (!TextUtils.isEmpty(contact)) {
                presenter = VerifyCodePresenter.createWithEmail(domain, contact, qrToken);
            } else {
                contact = bundle.getString("phone");
                if (!TextUtils.isEmpty(contact)) {
                    presenter = VerifyCodePresenter.createWithPhone(domain, contact, qrToken);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops any pending countdown tick so it cannot touch views after they are gone.
        handler.removeCallbacks(countdownTask);
        if (presenter != null) {
            presenter.detachView();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!TextUtils.isEmpty(domain)) {
            // The group arrives asynchronously and stays null until it does. An error leaves it
            // unchanged, so verifyListener may get a null group.
            SessionManager.getInstance().getSessionInfo().getOrgByDomain(domain, new Callback<Group2>() {
                @Override
                public void onCompleted(Group2 object) {
                    group = object;
                }

                @Override
                public void onError(int errorCode, String error) {
                }
            });
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Activity activity = getFragmentActivity();
        // With no presenter there is nothing to verify, so the screen pops back and the rest of
        // the setup is skipped.
        if (presenter == null) {
            if (activity != null) {
                activity.onBackPressed();
            }

            return;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar_verify_verification_code);
        TextView subtitleView = view.findViewById(R.id.tv_verify_verification_code_subtitle);
        codeView = view.findViewById(R.id.verify_code_view);
        confirmedView = view.findViewById(R.id.tv_verify_verification_code_confirmed);
        sendButton = view.findViewById(R.id.tv_verify_verification_code_send);
        errorView = view.findViewById(R.id.tv_verify_verification_code_error);
        countdownView = view.findViewById(R.id.tv_verify_verification_code_count_backwards);
        sentView = view.findViewById(R.id.tv_verify_verification_code_sent);

        boolean isLinked = MepClient.isLinked();
        // Branch order matters: 300 and 400 always set their own titles, 100 gets the
        // forgot-password title only when MepClient.isLinked() is true, and any other case shows
        // no title.
        if (action == 300) {
            toolbar.setTitle(R.string.Edit_Email_Address);
        } else if (action == 400) {
            toolbar.setTitle(R.string.Edit_Phone_Number);
        } else if (isLinked && action == 100) {
            toolbar.setTitle(R.string.Forgot_password);
        } else if (action == 500) {
            toolbar.setTitle(R.string.Account_verification);
        } else {
            toolbar.setTitle(null);
        }
        toolbar.setNavigationIcon(R.drawable.mep_btn_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getFragmentActivity() != null) {
                    getFragmentActivity().onBackPressed();
                }
            }
        });

        // When the user focuses the code field again after an error, showSuccess clears the typed
        // code and the error state.
        codeView.setOnChildFocusChangeListener(new MXVerifyCodeView.OnChildFocusChangeListener() {
            @Override
            public void onChildFocusChanged(boolean hasFocus) {
                if (hasFocus && codeView.isErrorEnabled()) {
                    showSuccess();
                }
            }
        });

        codeView.setOnCodeChangeListener(new MXVerifyCodeView.OnCodeChangeListener() {
            @Override
            public void onCodeChanged(String old, String cur) {
                errorView.setVisibility(View.GONE);
                // Any length other than getmEtNumber() removes the error styling. Only the
                // keystroke that brings the length up to that value submits; for example, if it
                // returns 6, typing the sixth digit submits.
                if (cur.length() != codeView.getmEtNumber()) {
                    codeView.setErrorEnabled(false);
                } else {
                    // The full code has been entered: submit it
                    codeView.setEnabled(false);
                    // Both inputs stay locked until the presenter reports back. On a failure,
                    // showTermsDialog unlocks them again.
                    sendButton.setEnabled(false);

                    if (action == 200) {
                        // isRegistrationOpen is true in phone mode, so the contact fills exactly
                        // one of email and phone and the other is null.
                        String email = presenter.isRegistrationOpen() ? null : contact;
                        String phone = !presenter.isRegistrationOpen() ? null : contact;
                        // The app key is passed as the last argument, which the presenter logs as
                        // the app id.
                        String pushToken = AppContext.getAppKey();
                        presenter.registerWithDetails(domain, email, phone, cur, pushToken);
                    } else {
                        presenter.showSignUpMessage(cur);
                    }
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (action == 200) {
                    String email = presenter.isRegistrationOpen() ? null : contact;
                    String phone = !presenter.isRegistrationOpen() ? null : contact;
                    presenter.registerByEmail(domain, email, phone);
                } else {
                    // Action 100 is sent to the presenter as 2, and every other action as 0.
                    int vd_action = action == 100 ? 2 : 0;
                    presenter.showRegistrationError(vd_action);
                }
            }
        });

        // In phone mode the number is shown through PhoneFormatter; an email address is shown as
        // entered.
        String displayContact = contact;
        if (presenter.isRegistrationOpen()) {
            displayContact = PhoneFormatter.formatPhoneNumber(contact);
        }

        if (action == 200) {
            subtitleView.setText(getString(R.string.Access_your_Portal_URL_by_entering_the_verification_code, displayContact));
        } else {
            subtitleView.setText(getString(R.string.We_just_sent_a_verification_code_to_your_email, displayContact));
        }

        // showSuccess starts the screen with an empty, enabled code field and every status label
        // hidden.
        codeView.setFocusable(true);
        showSuccess();

        // Phone mode starts the resend countdown straight away. Email mode shows the send button
        // right away.
        if (presenter.isRegistrationOpen()) {
            showSignUpForm();
        } else {
            showConfirmDialog();
        }
        // The view is attached after the initial UI is set up and before resendCode, so presenter
        // callbacks find bound views and the auto-sent request reports back here.
        presenter.attachView(this);
        if (autoSend) {
            resendCode();
        }
    }

    @Override
    public void showServerError(int errorCode) {
        // 413 and 429 get their own dialogs and every other code gets a generic retry dialog. For
        // 429 the text depends on action, and 300, 400 and every other action share the
        // identity-verification message.
        if (errorCode == 413) {
            showAlertDialog(R.string.Too_Many_Requests,
                    R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code,
                    R.string.OK);
        } else if (errorCode == 429) {
            int message;
            if (action == 100) {
                message = R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons;
            } else if (action == 200) {
                message = R.string.Portal_URL_has_been_temporarily_disabled_for_security_reason;
            } else if (action == 300 ||
                    action == 400) {
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
            } else {
                message = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
            }

            showAlertDialog(R.string.Too_many_attempts,
                    message,
                    R.string.Dismiss);
        } else {
            showAlertDialog(R.string.Something_went_wrong,
                    R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                    R.string.OK);
        }

    }

    @Override
    public void showVerifyPage() {
        // Shows the incorrect-code message, then showPhoneForm puts the field into its error state
        // with input enabled.
        errorView.setText(R.string.Incorrect_verification_code_Please_try_again);
        errorView.setVisibility(View.VISIBLE);
        showPhoneForm();
    }

    @Override
    public void showSuccess() {
        // Each view is null-checked so this can run before onViewCreated has bound them, or when
        // the presenter was missing and the binding was skipped.
        if (codeView != null) {
            codeView.clearCode();
            codeView.setEnabled(true);
            codeView.setErrorEnabled(false);
        }

        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (confirmedView != null) {
            confirmedView.setVisibility(View.GONE);
        }

        if (sentView != null) {
            sentView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the code was accepted: it shows the confirmed label, locks the inputs, and 1500 ms
     * later passes the fetched group, the entered code and the member to verifyListener.
     */
    @Override
    public void showCountryCode(@NonNull String code, @Nullable GroupMember member) {
        confirmedView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        sendButton.setEnabled(false);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "showVerifySuccess(), mGroupObject={}, member={}", group, member);
                if (verifyListener != null) {
                    verifyListener.onVerifySuccess(group, code, member);
                }
            }
        }, 1500);
    }

    /**
     * The presenter calls this first on every failed code submission so the user can retype or ask
     * for a new code.
     */
    @Override
    public void showTermsDialog() {
        codeView.setEnabled(true);
        sendButton.setEnabled(true);
    }

    /**
     * Error styling plus an enabled field; refocusing the field later runs showSuccess through the
     * focus listener.
     */
    @Override
    public void showPhoneForm() {
        codeView.setErrorEnabled(true);
        codeView.setEnabled(true);
    }

    /**
     * Org lookup succeeded: it shows the confirmed label, locks the inputs and forwards the list
     * to orgsListener after 1500 ms.
     */
    @Override
    public void showCountries(final List<String> orgs) {
        confirmedView.setVisibility(View.VISIBLE);
        codeView.setEnabled(false);
        sendButton.setEnabled(false);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (orgsListener != null) {
                    orgsListener.onOrgsFound(orgs);
                }
            }
        }, 1500);
    }

    /**
     * The presenter calls this for its no-connection error code, so it shows the no-internet
     * dialog.
     */
    @Override
    public void showEmailForm() {
        showAlertDialog(R.string.No_Internet_Connection,
                R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.OK);
    }

    /**
     * Runs after a code was sent. Phone mode swaps the send button for a new countdown, removing
     * the old one first so only one ticks. Email mode shows the sent label for 2000 ms and then
     * showConfirmDialog brings the send button back.
     */
    @Override
    public void showSignUpForm() {
        if (presenter.isRegistrationOpen()) {
            sendButton.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            countdownView.setVisibility(View.VISIBLE);
            handler.removeCallbacks(countdownTask);
            countdownTask = new ResendCountdown();
            handler.post(countdownTask);
        } else {
            sendButton.setVisibility(View.GONE);
            sendButton.setEnabled(false);
            countdownView.setVisibility(View.GONE);
            sentView.setVisibility(View.VISIBLE);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showConfirmDialog();
                }
            }, 2000);
        }
    }

    @Override
    public void hideSignUpForm() {
        // Reached when the presenter gets error 2070 during code submission.
        errorView.setText(R.string.Code_is_no_longer_valid_Please_request_a_new_code_to_continue);
        errorView.setVisibility(View.VISIBLE);
        showPhoneForm();
    }

    /**
     * Sends the same request as the send button, but first clears the form and does nothing when
     * there is no presenter.
     */
    public void resendCode() {
        showSuccess();
        if (presenter != null) {
            if (action == 200) {
                String email = presenter.isRegistrationOpen() ? null : contact;
                String phone = !presenter.isRegistrationOpen() ? null : contact;
                presenter.registerByEmail(domain, email, phone);
            } else {
                int vd_action = action == 100 ? 2 : 0;

                presenter.showRegistrationError(vd_action);
            }
        }
    }

    @Override
    public void showConfirmDialog() {
        if (presenter.isRegistrationOpen()) {
            handler.removeCallbacks(countdownTask);
            // Setting the field to null also stops a tick that is already running, because
            // ResendCountdown only reposts while countdownTask is not null.
            countdownTask = null;

            countdownView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        } else {
            // Email mode also hides the sent label that showSignUpForm showed.
            countdownView.setVisibility(View.GONE);
            sentView.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
            sendButton.setEnabled(true);
        }
    }

    private void showAlertDialog(@StringRes int title, @StringRes int message, @StringRes int postiveButton) {
        // No dialog is shown once the fragment has no activity.
        FragmentActivity activity = getFragmentActivity();
        if (activity == null) {
            return;
        }

        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
        builder.setTitle(title).setMessage(message).setPositiveButton(postiveButton, null);
        builder.show();
    }

    public interface OnVerifySuccessListener {
        void onVerifySuccess(Group2 mGroupObject, @NonNull String code, @Nullable GroupMember account);
    }

    public interface OnOrgsFoundListener {
        void onOrgsFound(List<String> orgs);
    }

    /**
     * Posts itself through the countdownTask field once a second. Starting from 60 it shows 60
     * down to 1, and on the 61st run secondsLeft is 0, so it calls showConfirmDialog instead of
     * posting again.
     */
    private final class ResendCountdown implements Runnable {
        private int secondsLeft = MAX_RESEND_SECONDS;

        @Override
        public void run() {
            if (secondsLeft <= 0) {
                showConfirmDialog();
            } else {
                if (countdownView != null) {
                    countdownView.setText(getResources().getString(R.string.Resend_in_xs, secondsLeft));
                }

                secondsLeft--;
                if (countdownTask != null) {
                    handler.postDelayed(countdownTask, 1000);
                }
            }
        }
    }
}
