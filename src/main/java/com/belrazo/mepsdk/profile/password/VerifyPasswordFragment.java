/*
 * Shows a password prompt and reports the user's choice to a host through the Callback given to
 * setCallback, which must be set before either button is used. onViewCreated wires the toolbar,
 * the text field and both buttons. onTextChanged keeps the verify button enabled only while the
 * field holds text. The host checks the entered password itself and calls showPasswordError when
 * it is wrong; the next edit in the field clears that error again.
 */
package com.belrazo.mepsdk.profile.password;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.textfield.TextInputLayout;
import com.belrazo.binder.ui.base.BaseFragment;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import app.board.SessionManager;
import core.AppContext;

public class VerifyPasswordFragment extends BaseFragment implements View.OnClickListener, TextWatcher {

    private EditText passwordInput;
    private Button verifyButton;
    private TextView forgotButton;
    private TextInputLayout passwordLayout;
    private Callback callback;

    /**
     * Implemented by the host: onVerify receives the raw field text, while onForgotPassword and
     * onCancel carry no data.
     */
    interface Callback {
        void onVerify(final String password);

        void onForgotPassword();

        void onCancel();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.mep_fragment_verify_password, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        MaterialToolbar toolbar = view.findViewById(R.id.verifyPasswordToolbar);
        // Toolbar back only asks the host to cancel; with no callback set, it does nothing.
        toolbar.setNavigationOnClickListener(v -> onNavigateBack(v));
        passwordLayout = view.findViewById(R.id.verifyPasswordTextLayout);
        // Whether the show/hide toggle appears comes from the current session's group setting,
        // read once when the view is created.
        passwordLayout.setPasswordVisibilityToggleEnabled(SessionManager.getInstance().getSessionInfo().getGroup().isPasswordShowButtonEnabled());
        passwordInput = view.findViewById(R.id.verifyPasswordEditText);
        passwordInput.addTextChangedListener(this);
        verifyButton = view.findViewById(R.id.verifyPasswordButton);
        verifyButton.setOnClickListener(this);
        forgotButton = view.findViewById(R.id.verifyForgotPassword);
        forgotButton.setOnClickListener(this);
    }

    private void onNavigateBack(View v) {
        if (callback != null) callback.onCancel();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.verifyPasswordButton) {
            callback.onVerify(passwordInput.getText().toString());
        } else if (id == R.id.verifyForgotPassword) {
            // The keyboard is hidden before handing off, so it does not stay open over whatever
            // the host shows next.
            UiUtils.hideSoftKeyboard(getContext(), v);
            callback.onForgotPassword();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Any edit clears an error shown by showPasswordError.
        if (passwordLayout != null) passwordLayout.setErrorEnabled(false);
        // Empty text disables the button and any text enables it; the isEnabled checks only skip
        // setEnabled calls that would change nothing.
        if (TextUtils.isEmpty(passwordInput.getText()) || TextUtils.isEmpty(passwordInput.getText())) {
            if (verifyButton.isEnabled()) verifyButton.setEnabled(false);
        } else if (!verifyButton.isEnabled()) {
            verifyButton.setEnabled(true);
        }
    }

    void showPasswordError() {
        if (null != passwordLayout) {
            // The first four characters are drawn as the error icon.
            final String message = "icon  " + AppContext.getString(R.string.Password_is_incorrect);
            SpannableString msgSpannable = new SpannableString(message);
            Drawable drawable = AppCompatResources.getDrawable(requireContext(), R.drawable.verify_password_error_icon);
            // LightingColorFilter multiplies RGB by the first value and adds the second, so a zero
            // multiplier drops the drawable's own colours, paints it in the theme's error colour
            // and keeps its alpha.
            drawable.setColorFilter(new LightingColorFilter(0xFF000000, MaterialColors.getColor(passwordLayout, R.attr.colorError)));
            msgSpannable.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE), 0, 4, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            passwordLayout.setErrorTextAppearance(R.style.TextInputErrorTextAppearance);
            passwordLayout.setError(msgSpannable);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Replaces any earlier callback, so only one host receives events.
     */
    void setCallback(Callback callback) {
        this.callback = callback;
    }
}
