/*
 * Screen that edits either the email or the phone number, chosen by the arg_edit_type argument (0
 * for email, any other value for phone). Input listeners enable the continue button only for a
 * valid value. Pressing it closes the screen when the value is unchanged, updates the email
 * directly when settings ignore email verification, or otherwise asks the presenter for a
 * verification code. Once the code request succeeds, a VerifyCodeFragment opens, and its
 * VerificationCallback later asks this fragment's presenter to apply the change. Presenter
 * outcomes come back here as error dialogs, an inline already-in-use error, or a RESULT_OK result
 * carrying the edit type.
 */
package profile.contact;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.base.PresenterFragment;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.profile.password.VerifyCodeFragment;
import com.belrazo.mepsdk.widget.country.EditPhoneNumberView;

import app.board.SessionManager;
import app.binder.model.Group2;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import app.util.UrlUtils;

/**
 * Edit email or phone item in Edit profile page
 */
public class EditEmailPhoneFragment extends PresenterFragment<EditContactPresenter> implements EditContactView, View.OnClickListener {

    private TextView infoText;
    private TextView infoTextSecondary;
    private EditPhoneNumberView phoneInput;
    private TextInputEditText emailInput;
    private TextInputLayout emailInputLayout;
    private TextView emailErrorText;
    private MaterialButton continueButton;
    private TextWatcher textWatcher;

    /**
     * 0 selects email editing and any other value selects phone. onCreate replaces it from the
     * arguments before any view code reads it.
     */
    private int editType = 0;

    /**
     * The presenter is created with the fragment, and its view is attached later in onViewCreated.
     */
    public EditEmailPhoneFragment() {
        presenter = new EditContactPresenterImpl();
    }

    /**
     * Returns the pre-edit email from arg_email, or an empty string when there are no arguments or
     * no such key.
     */
    private String getOriginalEmail() {
        if (getArguments() != null && getArguments().containsKey("arg_email")) {
            return getArguments().getString("arg_email");
        }
        return "";
    }

    private String getOriginalPhone() {
        if (getArguments() != null && getArguments().containsKey("arg_phone")) {
            return getArguments().getString("arg_phone");
        }
        return "";
    }

    /**
     * Read once, when the fragment instance is constructed. onClick consults it to decide whether
     * email changes skip verification.
     */
    private Group2 settings = SessionManager.getInstance().getSessionInfo().getGroup();

    /**
     * Must run after onViewCreated has bound the inputs and the button, since it registers
     * directly on emailInput or phoneInput.
     */
    private void setupInputListeners() {
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Continue is enabled only when the trimmed text passes UrlUtils.isEmail, so empty
                // text keeps it disabled. Any edit also hides the inline already-in-use error.
                String str = s.toString();
                boolean enable = false;
                if (!TextUtils.isEmpty(str)) {
                    enable = UrlUtils.isEmail(str.trim());
                }
                if (continueButton != null) {
                    continueButton.setEnabled(enable);
                }
                emailErrorText.setVisibility(View.GONE);
            }
        };
        // The watcher is built in both modes but attached only for email. Phone mode uses the
        // phone view's own change listener instead.
        if (editType == 0) {
            emailInput.addTextChangedListener(textWatcher);
        } else {
            phoneInput.setPhoneNumberWatcher(new EditPhoneNumberView.OnPhoneNumberChangedListener() {
                @Override
                public void onPhoneNumberChanged(PhoneNumber phoneNumber) {
                    // Each change clears the phone error and enables continue only while the phone
                    // view reports a valid number.
                    phoneInput.setErrorEnabled(false);
                    if (continueButton != null) {
                        continueButton.setEnabled(phoneInput.isValid());
                    }
                }
            });
        }
    }

    /**
     * Package-private so VerificationCallback can call it. Email uses a separate error text below
     * the field, while phone uses the phone view's own error.
     */
    void showAlreadyInUseError() {
        if (editType == 0) {
            emailErrorText.setText(getString(R.string.Email_address_already_in_use));
            emailErrorText.setVisibility(View.VISIBLE);
        } else {
            phoneInput.setError(getString(R.string.Phone_number_already_in_use));
        }
    }

    @Override
    public void finishWithResult() {
        Intent intent = new Intent();
        // Carries the edit type back with RESULT_OK so the receiver can tell whether the email or
        // the phone changed.
        intent.putExtra("arg_edit_type", editType);
        if (V1() != null) {
            V1().setResult(Activity.RESULT_OK, intent);
            V1().finish();
        }
    }

    /**
     * Maps a verification-code request error to a dialog. 413 and 429 each get their own title and
     * message with a Dismiss button. 3000 shows the no-connection text only when UiUtils reports
     * no network, and the generic text otherwise. Every other code gets the generic text. Apart
     * from the 413 and 429 cases the button says OK, and no listener is set on it.
     */
    @Override
    public void showFetchError(int errorCode) {
        int t;
        int m;
        int confirm = R.string.OK;
        switch (errorCode) {
            case 413:
                t = R.string.Too_Many_Requests;
                m = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                confirm = R.string.Dismiss;
                break;
            case 429:
                t = R.string.Too_many_attempts;
                m = R.string.Identity_verification_has_been_temporarily_disabled_for_security_reasons;
                confirm = R.string.Dismiss;
                break;
            case 3000:
                if (!UiUtils.isNetworkConnected(V1())) {
                    t = R.string.No_Internet_Connection;
                    m = R.string.Please_try_again_once_you_have_a_network_connection;
                } else {
                    t = R.string.Something_went_wrong;
                    m = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                }
                break;
            default:
                t = R.string.Something_went_wrong;
                m = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
                break;
        }

        ColoredAlertDialogBuilder alertDialogBuilder = new ColoredAlertDialogBuilder(V1());
        alertDialogBuilder.setTitle(t)
                .setMessage(m)
                .setPositiveButton(confirm, null);
        alertDialogBuilder.show();
    }

    /**
     * Open verification page
     *
     * @param contact            which you want to add
     * @param isVerifiedContact  true for a phone number, false for an email address
     * @param needConfirmDialog      show confirm dialog or not
     */
    public void openVerification(String contact, boolean isVerifiedContact, boolean needConfirmDialog) {
        FragmentManager fragmentManager = getFragmentManager();
        String tag = VerifyCodeFragment.TAG;
        // If a VerifyCodeFragment is already on the stack under its tag, pop back to it instead of
        // adding a second copy. Flag 0 keeps that entry itself.
        if (fragmentManager.findFragmentByTag(tag) == null) {
            VerificationCallback listener = new VerificationCallback(this, fragmentManager, isVerifiedContact, contact);
            // Phone and email instances differ in their factory and in the fixed number passed.
            // The listener carries this fragment, the contact and the type for the later update.
            VerifyCodeFragment fragment
                    = isVerifiedContact
                        ? VerifyCodeFragment.newPhoneInstance(null, contact, null, 400, needConfirmDialog, listener)
                        : VerifyCodeFragment.newEmailInstance(null, contact, null, 300, needConfirmDialog, listener);
            // The fragment is added under the same tag it uses as the back-stack name. The lookup
            // above finds it by that tag, and VerificationCallback's popBackStack removes it.
            fragmentManager.beginTransaction()
                    .add(R.id.fragment_container, fragment, tag)
                    .addToBackStack(tag).commit();
        } else {
            fragmentManager.popBackStackImmediate(tag, 0);
        }
    }

    /**
     * Acts only for the continue button's id; clicks from other views routed to this listener do
     * nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_edit_email_continue) {
            if (editType == 0) {
                final String email = emailInput.getText().toString().trim();
                // The input is trimmed first, so surrounding spaces alone do not count as a
                // change. An unchanged email closes the screen without any request.
                if (TextUtils.equals(email, getOriginalEmail())) {
                    if (V1() != null) {
                        V1().finish();
                    }
                    return;
                }
                // When email verification is ignored, the email is updated at once with a null
                // code. Otherwise a code is requested, and the update follows verification.
                if (settings.isIgnoreEmailVerification()) {
                    if (presenter != null) {
                        presenter.updateEmail(email, null);
                    }
                } else {
                    presenter.requestVerificationCode(email, null);
                }
            } else {
                // The international form is compared with arg_phone to detect no change, but the
                // E.164 form is what gets sent. arg_phone must therefore hold the international
                // form for an unchanged number to match.
                final String phoneNum = phoneInput.getE164Number();
                final String originPhone = getOriginalPhone();
                if (TextUtils.equals(phoneInput.getInternationalNumber(), originPhone)) {
                    if (V1() != null) {
                        V1().finish();
                    }
                    return;
                }
                presenter.requestVerificationCode(null, phoneNum);
            }
        }
    }

    /**
     * Called after the code request succeeds; opens code entry without the confirm dialog.
     */
    @Override
    public void showVerificationCode(String emailOrPhone, boolean isPhone) {
        openVerification(emailOrPhone, isPhone, false);
    }

    /**
     * Returns without showing anything when V1() is null.
     */
    @Override
    public void showUpdateError(int errorCode) {
        final FragmentActivity ctx = V1();
        if (ctx == null) {
            return;
        }
        // A 409 update error is shown inline at the input rather than as a dialog, for example
        // when updateEmail fails with 409.
        if (errorCode == 409) {
            showAlreadyInUseError();
            return;
        }
        CommonDialog.AlertDialogBuilder adb = new CommonDialog.AlertDialogBuilder(ctx);
        // 3000 and 400 get specific texts and any other code gets the generic one. This fragment
        // is passed as the button listener.
        switch (errorCode) {
            case 3000:
                adb.setTitle(R.string.No_Internet_Connection)
                        .setMessage(R.string.Please_try_again_once_you_have_a_network_connection)
                        .setPositiveButton(R.string.OK, this);
                break;
            case 400:
                adb.setTitle(R.string.Error)
                        .setMessage(R.string.Character_limit_exceeded)
                        .setPositiveButton(R.string.OK, this);
                break;
            default:
                adb.setTitle(R.string.Something_went_wrong)
                        .setMessage(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue)
                        .setPositiveButton(R.string.OK, this);
                break;
        }
        super.showDialog(adb.build(), "error");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.mep_fragment_edit_email_phone, container, false);
        return mRootView;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are required here, since the bundle is read without a null check. A missing
        // arg_edit_type key yields 0, meaning email.
        Bundle bundle = getArguments();
        editType = bundle.getInt("arg_edit_type");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home item behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            V1().onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppCompatActivity activity = (AppCompatActivity) V1();
        Toolbar toolbar = view.findViewById(R.id.edit_email_toolbar);
        if (activity != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (V1() != null) {
                        V1().onBackPressed();
                    }
                }
            });
        }

        infoText = view.findViewById(R.id.tv_info_1);
        infoTextSecondary = view.findViewById(R.id.tv_info_2);
        emailErrorText = view.findViewById(R.id.tv_email_error);
        emailInput = view.findViewById(R.id.edit_profile_email);
        emailInputLayout = view.findViewById(R.id.edit_profile_email_group);
        phoneInput = view.findViewById(R.id.edit_profile_phone_num);
        phoneInput.setFragmentManager(getFragmentManager());
        continueButton = view.findViewById(R.id.btn_edit_email_continue);
        continueButton.setOnClickListener(this);

        ((EditContactPresenter) presenter).attachView(this);
        // The view is attached before either mode is configured. Both inputs exist in the layout,
        // and one of them is hidden for each mode.
        if (editType == 0) {//edit email
            toolbar.setTitle(R.string.Edit_Email_Address);
            infoText.setText(R.string.Change_email_address);
            infoTextSecondary.setText(getString(R.string.Your_current_email_address_is, getOriginalEmail()));
            phoneInput.setVisibility(View.GONE);
            emailInputLayout.setVisibility(View.VISIBLE);
        } else {
            toolbar.setTitle(R.string.Edit_Phone_Number);
            infoText.setText(R.string.Change_phone_number);
            infoTextSecondary.setText(getString(R.string.Your_current_phone_number_is, getOriginalPhone()));
            phoneInput.setVisibility(View.VISIBLE);
            emailInputLayout.setVisibility(View.GONE);
        }

        // Runs last, once every input it registers on has been bound.
        setupInputListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /** The presenter, for the verification callbacks of this package. */
    EditContactPresenter getContactPresenter() {
        return presenter;
    }
}
