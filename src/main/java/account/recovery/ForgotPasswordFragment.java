/*
 * Collects an email address or phone number, asks the presenter to send a password-reset
 * verification, and reports the result. The presenter is created in onCreate, attached in
 * onViewCreated and detached in onDestroyView. It calls back through showInputMode,
 * showVerificationSent and showVerificationError. The switch decides which input is visible and
 * which one submitForm reads: when getEmailMode() returns true the phone input is shown and its
 * number is submitted, otherwise the trimmed email text is. The text and phone-number listeners
 * re-check the send button and hide the error group on every change.
 */
package account.recovery;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.widget.EmailPhoneNumberSwitch;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;
import com.belrazo.mepwl.R;

import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;

import app.util.UrlUtils;

import core.AppContext;

public class ForgotPasswordFragment extends BaseFragment implements ForgotPasswordView, View.OnClickListener,
        TextWatcher, EditPhoneNumberView.OnPhoneNumberChangedListener {

    private TextInputLayout emailLayout;
    private TextInputEditText emailInput;
    private Button sendButton;

    private TextView errorText;
    private TextView hintText;
    private Group errorGroup;

    private EditPhoneNumberView phoneInput;
    private EmailPhoneNumberSwitch emailPhoneSwitch;

    private ForgotPasswordPresenter presenter;

    private String domain;

    /**
     * Passes the domain through the fragment arguments so it survives re-creation; onCreate reads
     * it back under the same key.
     */
    public static ForgotPasswordFragment newInstance(String domain) {
        ForgotPasswordFragment fragment = new ForgotPasswordFragment();
        Bundle args = new Bundle();
        args.putString("key_domain", domain);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns early while offline. checkNetworkWithRetry receives retrySubmit, which re-enters
     * this method, so a retry repeats the mode check and reads the inputs afresh. Exactly one of
     * email or phone goes to submitReset and the other is null.
     */
    private void submitForm() {
        if (!UiUtils.checkNetworkWithRetry(getContext(), () -> retrySubmit())) {
            return;
        }

        // A true email mode means the phone input is the visible one (see the switch listener in
        // onViewCreated), so the E.164 number is sent.
        if (emailPhoneSwitch.getEmailMode()) {
            String phone = phoneInput.getE164Number();
            presenter.submitReset(domain, null, phone);
        } else {
            String email = emailInput.getText().toString().trim();
            presenter.submitReset(domain, email, null);
        }
        UiUtils.hideSoftKeyboard(getHostActivity(), emailInput);
    }

    /**
     * Enables send only for a valid entry in the given mode. Phone mode asks the phone view. Email
     * mode checks the trimmed text with UrlUtils.isEmail, so surrounding spaces do not block
     * sending. Callers pass getEmailMode(), whose true value selects phone mode here.
     */
    private void updateSendButton(boolean phoneMode) {
        boolean enable = false;
        if (phoneMode) {
            enable = phoneInput.isValid();
            sendButton.setEnabled(enable);
        } else {
            String email = emailInput.getText().toString().trim();
            enable = UrlUtils.isEmail(email);
            sendButton.setEnabled(enable);
        }
    }

    /**
     * Hides the error group only when asked to and only if it is currently shown; every caller
     * passes true.
     */
    private void hideError(boolean clear) {
        if (clear && errorGroup.isShown()) {
            errorGroup.setVisibility(View.GONE);
        }
    }

    /**
     * Called by the presenter. The hint mentions email only when the switch is disabled. phoneMode
     * can only move the switch into phone mode through setEmailMode(true), never back to email.
     */
    @Override
    public void showInputMode(boolean enableSwitch, boolean phoneMode) {
        if (!enableSwitch) {
            hintText.setText(AppContext.getString(R.string.Enter_the_email_associated_with_your_account_to_continue));
        } else {
            hintText.setText(AppContext.getString(R.string.Enter_the_email_or_phone_number_associated_with_your_account_to_continue));
        }
        emailPhoneSwitch.setVisibility(enableSwitch ? View.VISIBLE : View.GONE);
        if (phoneMode) {
            emailPhoneSwitch.setEmailMode(true);
        }
    }

    /**
     * Phone-number edits always re-check the button in phone mode and clear any shown error.
     */
    @Override
    public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
        updateSendButton(true);
        hideError(true);
    }

    /**
     * Clears the error and the keyboard before handing off. The hand-off happens only when the
     * host activity implements GuideNavigator, and fromRecovery is passed as false.
     */
    @Override
    public void showVerificationSent(String domain, String phoneOrEmail, boolean isPhoneNumber) {
        errorGroup.setVisibility(View.GONE);
        UiUtils.hideSoftKeyboard(getHostActivity(), emailInput);
        if (getHostActivity() instanceof GuideNavigator) {
            ((GuideNavigator) getHostActivity()).onVerificationSent(domain, phoneOrEmail, isPhoneNumber, false);
        }
    }

    /**
     * Starts from a generic title, message and OK button and overrides them per code; any other
     * code gets the generic dialog.
     */
    @Override
    public void showVerificationError(int errorCode, String errorMessage) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(getHostActivity());
        int alertTitle = R.string.Something_went_wrong;
        int alertMsg = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int buttonTitle = R.string.OK;

        switch (errorCode) {
            case 429:
                alertTitle = R.string.Too_many_attempts;
                alertMsg = R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons;
                buttonTitle = R.string.Dismiss;
                break;
            case 413:
                alertTitle = R.string.Too_Many_Requests;
                alertMsg = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                buttonTitle = R.string.Dismiss;
                break;
            // Code 3000 switches to the no-connection texts only when the device is offline; while
            // online it keeps the generic texts and the OK button.
            case 3000:
                if (!UiUtils.isNetworkConnected(getHostActivity())) {
                    alertTitle = R.string.No_Internet_Connection;
                    alertMsg = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
        }

        // The positive button has no listener, so pressing it only dismisses the dialog.
        builder.setTitle(alertTitle).setMessage(alertMsg).setPositiveButton(buttonTitle, null);
        builder.show();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_forgot_password_send) {
            submitForm();
        } else if (id == R.id.email_phone_number_switch_forgot_password) {
            // Flips the mode relative to what is on screen: a visible email field leads to
            // setEmailMode(true) and the phone input, a hidden one to setEmailMode(false).
            emailPhoneSwitch.setEmailMode(emailLayout.isShown());
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter must exist before onViewCreated, which attaches it and queries it.
        this.presenter = new ForgotPasswordPresenterImpl();

        Bundle bundle  = getArguments();
        if (bundle != null) {
            // If the fragment has no arguments, domain stays null.
            domain = bundle.getString("key_domain", "");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    /**
     * Pairs with attachView in onViewCreated, so each created view is attached once and released
     * when it goes away.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.detachView();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Re-checks the button using the switch's current mode and clears any shown error on each
        // keystroke.
        boolean phoneMode = emailPhoneSwitch.getEmailMode();
        updateSendButton(phoneMode);
        hideError(true);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);

        emailLayout = (TextInputLayout) view.findViewById(R.id.layout_forgot_password_email);
        emailInput = (TextInputEditText) view.findViewById(R.id.et_forgot_password_email);
        sendButton = (Button) view.findViewById(R.id.btn_forgot_password_send);
        hintText = (TextView) view.findViewById(R.id.tv_forgot_password_hint);
        errorText = (TextView) view.findViewById(R.id.tv_forgot_password_error_msg);
        errorGroup = (Group) view.findViewById(R.id.group_forgot_password_error_msg);

        phoneInput = (EditPhoneNumberView) view.findViewById(R.id.edit_phone_number_view_forgot_password);
        emailPhoneSwitch = (EmailPhoneNumberSwitch) view.findViewById(R.id.email_phone_number_switch_forgot_password);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationIcon(R.drawable.ic_close);
        toolbar.setTitle(null);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });

        sendButton.setOnClickListener(this);
        // Send starts disabled and stays so until the first valid input.
        sendButton.setEnabled(false);
        emailInput.addTextChangedListener(this);
        emailPhoneSwitch.setOnClickListener(this);
        emailPhoneSwitch.setOnSelectedListener(new EmailPhoneNumberSwitch.OnSelectedListener() {
            @Override
            public void onSelected(boolean emailMode) {
                // A true email mode shows the phone input and hides the email field. The button is
                // then re-checked for that same mode.
                if (emailMode) {
                    emailLayout.setVisibility(View.GONE);
                    phoneInput.setVisibility(View.VISIBLE);
                } else {
                    phoneInput.setVisibility(View.GONE);
                    emailLayout.setVisibility(View.VISIBLE);
                }
                updateSendButton(emailMode);
                hideError(true);
            }
        });

        // The initial switch visibility and mode are read from the presenter before loadDomain
        // runs.
        emailPhoneSwitch.setVisibility(presenter.isSwitchAvailable() ? View.VISIBLE : View.GONE);
        if (presenter.isPhoneMode()) {
            emailPhoneSwitch.setEmailMode(true);
        }
        // The phone view gets the fragment manager and reports number changes to
        // onPhoneNumberChanged.
        phoneInput.setFragmentManager(getFragmentManager());
        phoneInput.setPhoneNumberWatcher(this);

        if (presenter != null) {
            presenter.loadDomain(domain);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_send_reset_link, container, false);
    }

    /**
     * Used as the retry action of the network check; it re-enters submitForm.
     */
    private void retrySubmit() {
        submitForm();
    }
}
