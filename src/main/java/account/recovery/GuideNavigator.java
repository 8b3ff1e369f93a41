/*
 * Implemented by a host activity to move from the verification and sign-up guides to the next
 * step; the fragments here call it only after an instanceof check.
 */
package account.recovery;

import androidx.annotation.NonNull;

import app.binder.model.GroupMember;

public interface GuideNavigator {

    void onVerificationSent(String domain, String account, boolean isPhoneNum, boolean fromRecovery);

    void onSignUp(String domain, @NonNull GroupMember member, boolean isPhoneNum, String verificationCode);

    void onSignUpByAccount(String domain, String account, boolean isPhoneNum, String verificationCode, String authType);
}
