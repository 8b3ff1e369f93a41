package profile.contact;

import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.Presenter;

/**
 * Edit profile page is to provide the user to change the email or phone information.
 */
public interface EditContactPresenter extends Presenter<EditContactView, Void> {
    /**
     * Requests a code for the email when it is non-empty, otherwise for the phone.
     */
    void requestVerificationCode(String email, String phoneNum);

    /**
     * A null code is sent when email verification is off for the group.
     */
    void updateEmail(String email, @Nullable String verificationCode);

    void updatePhone(String phoneNum, @Nullable String verificationCode);
}
