/*
 * Declares what a login screen asks of its presenter: send a code for sign-in or registration,
 * check an entered value, finish sign-in or sign-up with name, phone, captcha and password, and
 * read settings of the loaded group.
 */
package app.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.Presenter;

public interface LoginPresenter extends Presenter<LoginView, Void> {
    void checkAccount(@NonNull String email);

    String getDisplayName();

    boolean isAccountLocked();

    boolean isGuestUser();

    boolean isNewUser();

    boolean isPasswordExpired();

    boolean isSsoUser();

    boolean isTwoFactorEnabled();

    void loadUserProfile(String clientId);

    void registerWithDetails(@NonNull String firstName, @NonNull String lastName, String phoneNumber, @Nullable String captcha, @NonNull String password);

    void resendVerificationCode();

    /**
     * Parameters arrive with captcha first and firstName after phoneNumber, so callers must pass
     * them in exactly this order.
     */
    void signInWithAccount(@Nullable String captcha, @NonNull String lastName, String phoneNumber, @NonNull String firstName, @NonNull String password);

    void signUpWithNewAccount(@Nullable String countryCode, @NonNull String lastName, String secret, String phoneNumber, @NonNull String firstName, @NonNull String password);

    void startRegistration(@NonNull String email);

    void startSignIn(@NonNull String email);

    void updateEmail(@NonNull String email);
}
