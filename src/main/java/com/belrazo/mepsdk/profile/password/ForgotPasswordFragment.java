/*
 * Lets a user who forgot their password choose whether a verification code goes to their email or
 * to their phone, then asks ForgotPasswordPresenterImpl to send it. onCreate builds the presenter.
 * onViewCreated attaches this view, binds the toolbar, both radio buttons and the continue button,
 * then calls setupOptions. setupOptions reads the current user from the presenter to decide which
 * options appear and which one starts checked. The presenter reports back through
 * showVerificationSent, which hands off to a host activity implementing ChangePasswordView, or
 * through showVerificationError, which shows a dialog; it is detached in onDestroyView.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import util.StringUtils;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import app.deeplink.AppUiUtils;

import app.util.PhoneFormatter;

import passwordreset.ForgotPasswordPresenter;
import passwordreset.ForgotPasswordPresenterImpl;
import passwordreset.ForgotPasswordView;

public class ForgotPasswordFragment extends BaseFragment implements ForgotPasswordView {

    private ForgotPasswordPresenter presenter;
    private RadioButton emailRadio;
    private RadioButton phoneRadio;
    private TextView emailText;
    private TextView phoneText;
    private Button continueButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    /**
     * Example: email present, phone valid, isEmailLoginEnabled true and isPhoneLoginEnabled false
     * show both options with email checked; if isPhoneLoginEnabled is true, phone is checked
     * instead. With no email and showPhone false, nothing is checked and the continue button does
     * nothing.
     */
    private void setupOptions() {
        // Kept in a field so the continue handler can read the phone number.
        currentUser = presenter.getUser();
        String email = currentUser.getEmail();
        boolean enabled = AppUiUtils.isPhoneNumberValid(currentUser.getPhoneNumber());
        // The phone option needs both isEmailLoginEnabled and AppUiUtils.isPhoneNumberValid on the
        // user's phone number.
        boolean showPhone = (presenter.isEmailLoginEnabled() && enabled);
        phoneRadio.setVisibility(showPhone ? View.VISIBLE : View.GONE);
        phoneText.setVisibility(showPhone ? View.VISIBLE : View.GONE);

        boolean showEmail = !StringUtils.isEmpty(email);
        emailRadio.setVisibility(showEmail ? View.VISIBLE : View.GONE);
        emailText.setVisibility(showEmail ? View.VISIBLE : View.GONE);
        // The text is set even when the email row is hidden.
        emailText.setText(email);

        phoneText.setText(PhoneFormatter.formatUserPhone(currentUser));

        if (showPhone && showEmail) {
            if (presenter.isPhoneLoginEnabled()) {
                phoneRadio.setChecked(true);
            } else {
                emailRadio.setChecked(true);
            }
        } else if (showEmail) {
            emailRadio.setChecked(true);
        } else if (showPhone){
            phoneRadio.setChecked(true);
        }
    }

    /**
     * Null until setupOptions runs; the continue handler then falls back to an empty string.
     */
    private CurrentUser currentUser;

    @Override
    public void showVerificationSent(String account, boolean isPhoneNumber) {
        // Only a host activity that implements ChangePasswordView is told; with any other host
        // nothing is shown.
        if (getHostActivity() instanceof ChangePasswordView) {
            ((ChangePasswordView) getHostActivity()).showVerification(account, isPhoneNumber, false);
        }
    }

    @Override
    public void showVerificationError(int errorCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getHostActivity());
        // Defaults used for any code not matched below, with an OK button.
        int titleId = R.string.Something_went_wrong;
        int msgId = R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue;
        int okId = R.string.OK;

        switch (errorCode) {
            case 413:
                titleId = R.string.Too_Many_Requests;
                msgId = R.string.Please_wait_60_seconds_before_requesting_a_new_verification_code;
                okId = R.string.Dismiss;
                break;
            case 429:
                titleId = R.string.Too_many_attempts;
                msgId = R.string.Password_retrieval_has_been_temporarily_disbaled_for_security_reasons;
                okId = R.string.Dismiss;
                break;
            case 3000:
                // Code 3000 switches to the no-internet text only when the device is offline;
                // otherwise the generic text stays.
                if (!UiUtils.isNetworkConnected(getHostActivity())) {
                    titleId = R.string.No_Internet_Connection;
                    msgId = R.string.Please_try_again_once_you_have_a_network_connection;
                }
                break;
        }
        builder.setTitle(titleId).setMessage(msgId).setPositiveButton(okId, null);
        builder.show();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new ForgotPasswordPresenterImpl();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter.attachView(this);
        Toolbar toolbar = view.findViewById(R.id.toolbar_forgot_password);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getHostActivity() != null) {
                    getHostActivity().onBackPressed();
                }
            }
        });
        emailRadio = view.findViewById(R.id.radio_btn_forgot_password_email);
        // Text colour is forced to white on API 29 and up when dark mode is on, and to black
        // otherwise; the same check repeats for the phone option.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(getContext())) {
            emailRadio.setTextColor(Color.WHITE);
        } else {
            emailRadio.setTextColor(Color.BLACK);
        }
        emailText = view.findViewById(R.id.tv_forgot_password_email);
        phoneRadio = view.findViewById(R.id.radio_btn_forgot_password_phone_num);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(getContext())) {
            phoneRadio.setTextColor(Color.WHITE);
        } else {
            phoneRadio.setTextColor(Color.BLACK);
        }
        phoneText = view.findViewById(R.id.tv_forgot_password_phone_num);
        continueButton = view.findViewById(R.id.btn_forgot_password_continue);
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (phoneRadio.isChecked()) {
                    // The user's phone number goes in the second argument with null for the email,
                    // the mirror image of the email branch.
                    String countryCode = (currentUser != null) ? currentUser.getPhoneNumber() : "";
                    presenter.fetchVerificationCode2(null, countryCode);
                } else if (emailRadio.isChecked()) {
                    String account = emailText.getText().toString();
                    presenter.fetchVerificationCode2(account, null);
                }
            }
        });
        // These two listeners make the buttons exclusive: checking one unchecks the other, so the
        // continue handler sees at most one checked.
        emailRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    phoneRadio.setChecked(false);
                }
            }
        });
        phoneRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    emailRadio.setChecked(false);
                }
            }
        });
        // Load email & phone
        setupOptions();
    }

    @Override
    public void onDestroyView() {
        presenter.detachView();
        super.onDestroyView();
    }
}
