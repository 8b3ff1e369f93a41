package app.callback;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.SsoOption;

import api.ResponseData;
import app.binder.model.BoardUser;
import app.binder.model.GroupMember;

import java.util.List;

/**
 * Sign-in, sign-up, verification code and password requests of the login interactor
 * (InteractorFactory.makeLoginInteractor, implemented by AuthRepository). The default methods are
 * the names the screens call; each passes its arguments on, in the same order, to the request
 * method it stands for.
 */
public interface AuthService {
    void verifyLocalSmsCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @NonNull String code, @NonNull final Callback<GroupMember> callback);
    void deleteMyAccount2(@Nullable String email, @Nullable String phoneNumber, @Nullable String code, @Nullable Callback<Void> callback);
    void resendLocalEmailCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable final Callback<Void> callback);
    void retrieveSsoOptions(@Nullable String domain, @Nullable final Callback<SsoOption> callback);
    void sendLocalSmsCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable final Callback<Void> callback);
    void resendGlobalVerificationCodeEmailSms(String domain, @Nullable String email, @Nullable String phone, final Callback<Void> callback);
    void contactUs2(@Nullable String domain, @Nullable String email, @Nullable String name, @Nullable String message, @Nullable Callback<Void> callback);
    void getPasswordRule2(@Nullable String domain, @Nullable final Callback<ResponseData> callback);
    void resetPassword2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String verificationCode, @NonNull String newPassword, @Nullable Callback<Void> callback);
    void registerClientUserWithCode2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @NonNull String temporaryToken, @Nullable String code, @Nullable Callback<String> callback);
    void registerWithToken2(@Nullable String domain, @Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @NonNull String token, @Nullable String firstName, @Nullable String lastName, @Nullable String title, @Nullable String timezone, @Nullable Callback<String> callback);
    void lookUpOrgsByEmailOrPhoneNumber(String domain, @Nullable String email, @Nullable String phoneNumber, @Nullable String verifyCode, @Nullable String appId, Callback<List<String>> callback);
    void verifyLocalEmailCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String verifyCode, @Nullable final Callback<GroupMember> callback);
    void loginWithLocal2(@Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @Nullable String clientId, @Nullable String deviceId, boolean trustThisDevice, String verificationCode, String verificationCodeType, @Nullable final Callback<Void> callback);
    void decodeEmailToken2(@Nullable String domain, @NonNull String token, @Nullable final Callback<GroupMember> callback);
    void registerInternalUserWithCode2(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @Nullable String title, @NonNull String invitationToken, @Nullable String code, @Nullable Callback<String> callback);
    void loginWithOrgId2(String clientId, String secret, String orgId, String uniqueId, Callback<Void> callback);
    void loginWithAccessToken2(@Nullable String accessToken, @Nullable Callback<Void> callback);
    void resetPasswordWithToken(@Nullable String domain, @NonNull String token, @NonNull String password, @Nullable Callback<Void> callback);
    void retrieveDefaultSsoOptions(@Nullable Callback<SsoOption> callback);
    void readBoardMemberByAccessToken2(@Nullable String clientDomain, @NonNull String accessToken, @Nullable Callback<BoardUser> callback);

    default void linkAccount(@Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @Nullable String clientId, @Nullable String deviceId, boolean trustThisDevice, String verificationCode, String verificationCodeType, @Nullable Callback<Void> callback) {
        loginWithLocal2(email, phoneNumber, passcode, clientId, deviceId, trustThisDevice, verificationCode, verificationCodeType, callback);
    }

    default void loginWithAccessToken(@Nullable String accessToken, @Nullable Callback<Void> callback) {
        loginWithAccessToken2(accessToken, callback);
    }

    default void linkWithAccessToken(@Nullable String accessToken, @Nullable Callback<Void> callback) {
        loginWithAccessToken2(accessToken, callback);
    }

    /** Arguments come as uniqueId, orgId, email, clientId; the email has no place in the request. */
    default void loginWithUniqueId(String uniqueId, String orgId, @Nullable String email, String clientId, Callback<Void> callback) {
        loginWithOrgId2(clientId, null, orgId, uniqueId, callback);
    }

    default void fetchSsoOption(@Nullable String domain, @Nullable Callback<SsoOption> callback) {
        retrieveSsoOptions(domain, callback);
    }

    default void fetchSsoOption(@Nullable Callback<SsoOption> callback) {
        retrieveDefaultSsoOptions(callback);
    }

    default void requestEmailVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void requestPhoneVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        sendLocalSmsCode(domain, userId, phoneNumber, qrToken, requestType, callback);
    }

    default void requestSignUpCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void requestSignInCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void fetchCodeByEmail(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void fetchCodeByPhone(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        sendLocalSmsCode(domain, userId, phoneNumber, qrToken, requestType, callback);
    }

    default void sendEmailVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void sendPhoneVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        sendLocalSmsCode(domain, userId, phoneNumber, qrToken, requestType, callback);
    }

    default void verifyEmail(@Nullable String domain, @Nullable String userId, @Nullable String email, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        resendLocalEmailCode(domain, userId, email, qrToken, requestType, callback);
    }

    default void verifyPhoneNumber(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @Nullable String qrToken, int requestType, @Nullable Callback<Void> callback) {
        sendLocalSmsCode(domain, userId, phoneNumber, qrToken, requestType, callback);
    }

    default void verifyEmailVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String code, @Nullable Callback<GroupMember> callback) {
        verifyLocalEmailCode(domain, userId, email, code, callback);
    }

    default void verifyPhoneVerificationCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @NonNull String code, @NonNull Callback<GroupMember> callback) {
        verifyLocalSmsCode(domain, userId, phoneNumber, code, callback);
    }

    default void verifyEmailCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String code, @Nullable Callback<GroupMember> callback) {
        verifyLocalEmailCode(domain, userId, email, code, callback);
    }

    default void verifyPhoneCode(@Nullable String domain, @Nullable String userId, @Nullable String phoneNumber, @NonNull String code, @NonNull Callback<GroupMember> callback) {
        verifyLocalSmsCode(domain, userId, phoneNumber, code, callback);
    }

    default void verifySignUpCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String code, @Nullable Callback<GroupMember> callback) {
        verifyLocalEmailCode(domain, userId, email, code, callback);
    }

    default void verifySignInCode(@Nullable String domain, @Nullable String userId, @Nullable String email, @NonNull String code, @Nullable Callback<GroupMember> callback) {
        verifyLocalEmailCode(domain, userId, email, code, callback);
    }

    default void fetchGlobalVerificationCode(String domain, @Nullable String email, @Nullable String phone, Callback<Void> callback) {
        resendGlobalVerificationCodeEmailSms(domain, email, phone, callback);
    }

    /** Arguments come as domain, phone number, email. */
    default void requestVerificationCode(String domain, @Nullable String phone, @Nullable String email, Callback<Void> callback) {
        resendGlobalVerificationCodeEmailSms(domain, email, phone, callback);
    }

    default void sendContactUs(@Nullable String domain, @Nullable String email, @Nullable String name, @Nullable String message, @Nullable Callback<Void> callback) {
        contactUs2(domain, email, name, message, callback);
    }

    default void loadAccountInfo(@Nullable String domain, @Nullable Callback<ResponseData> callback) {
        getPasswordRule2(domain, callback);
    }

    default void fetchAccountInfo(@Nullable String domain, @Nullable Callback<ResponseData> callback) {
        getPasswordRule2(domain, callback);
    }

    default void fetchUserProfile(@Nullable String domain, @Nullable Callback<ResponseData> callback) {
        getPasswordRule2(domain, callback);
    }

    default void decodeEmailToken(@Nullable String domain, @NonNull String token, @Nullable Callback<GroupMember> callback) {
        decodeEmailToken2(domain, token, callback);
    }

    default void setPasswordWithToken(@Nullable String domain, @NonNull String token, @NonNull String password, @Nullable Callback<Void> callback) {
        resetPasswordWithToken(domain, token, password, callback);
    }

    default void resetPassword(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String verificationCode, @NonNull String newPassword, @Nullable Callback<Void> callback) {
        resetPassword2(domain, identifier, identifierIsPhone, verificationCode, newPassword, callback);
    }

    default void deleteAccount(@Nullable String email, @Nullable String phoneNumber, @Nullable String code, @Nullable Callback<Void> callback) {
        deleteMyAccount2(email, phoneNumber, code, callback);
    }

    default void register(@Nullable String domain, @Nullable String email, @Nullable String phoneNumber, @NonNull String passcode, @NonNull String token, @Nullable String firstName, @Nullable String lastName, @Nullable String title, @Nullable String timezone, @Nullable Callback<String> callback) {
        registerWithToken2(domain, email, phoneNumber, passcode, token, firstName, lastName, title, timezone, callback);
    }

    default void signUpWithAccount(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @Nullable String title, @NonNull String invitationToken, @Nullable String code, @Nullable Callback<String> callback) {
        registerInternalUserWithCode2(domain, identifier, identifierIsPhone, passcode, firstName, lastName, title, invitationToken, code, callback);
    }

    default void signInWithAccount(@Nullable String domain, @NonNull String identifier, boolean identifierIsPhone, @NonNull String passcode, @NonNull String firstName, @Nullable String lastName, @NonNull String temporaryToken, @Nullable String code, @Nullable Callback<String> callback) {
        registerClientUserWithCode2(domain, identifier, identifierIsPhone, passcode, firstName, lastName, temporaryToken, code, callback);
    }
}
