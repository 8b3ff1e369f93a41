/*
 * Declares what a sign-up screen must show when told to: its forms and pages, countries and
 * country codes, terms and confirm dialogs, success, and server errors by code.
 */
package passwordreset;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.binder.model.GroupMember;

import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SignUpView extends BaseView {
    /**
     * Show sign up form
     */
    void showSignUpForm();

    /**
     * Show the verification layout
     */
    void showVerifyPage();

    /**
     * Show the given country code
     */
    void showCountryCode(@NonNull String countryCode, @Nullable GroupMember countryName);

    void showTermsDialog();

    void showCountries(List<String> countries);

    void showPhoneForm();

    void showEmailForm();

    void hideSignUpForm();

    void showSuccess();

    void showConfirmDialog();

    void showServerError(int errCode);
}
