package com.belrazo.mepwl.login;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.ui.base.Presenter;
import com.belrazo.mepsdk.account.AccountManager;

/**
 * Presenter for LoginView, initialized with a String.
 */
public interface LoginPresenter extends Presenter<LoginView, String> {

    /**
     * Called after the identity is determined.
     *
     * @param identity The identity
     */
    void onIdentityChecked(@NonNull String identity);

    /**
     * Logs out the account of the given domain.
     *
     * @param domain The domain
     * @param listener The listener to get the callback
     */
    void logout(@NonNull String domain, @Nullable AccountManager.AccountOperationListener listener);

    /**
     * Login with an access token (SSO).
     *
     * @param domain       The domain
     * @param accessToken  The access token
     * @param orgId        The org id
     * @param showProgress true to show progress
     */
    void loginWithAccessToken(String domain, String accessToken, String orgId, boolean showProgress);

    /**
     * Loads the portal (group) of the domain and shows its login options.
     *
     * @param domain The domain
     */
    void loadPortalConfig(String domain);

    /**
     * Called after a new user filled up the sign up info.
     *
     * @param identify            The identity
     * @param firstName           The first name
     * @param lastName            The last name
     * @param orgDomain           The organization domain
     * @param orgName             The organization name
     * @param inviteCode          The invite code
     * @param countryCode         The country code
     * @param receivePromoUpdates true if receiving promotional updates
     */
    void startVerification(String identify, String firstName, String lastName, String orgDomain, String orgName, String inviteCode,
                           String countryCode, boolean receivePromoUpdates);

    /**
     * Checks that the domain exists, then loads its portal.
     *
     * @param domain The domain
     */
    void checkDomain(String domain);

    /**
     * Login by phone number and password.
     */
    void loginWithPhone(String domain, String phoneNumber, String password, String clientId, String deviceName);

    /**
     * Login by email and password.
     */
    void loginWithEmail(String domain, String email, String password, String clientId, String deviceName, boolean showProgress);

    boolean isSignedIn();

    boolean hasPendingRequest();

    boolean isPhoneLoginEnabled();

    boolean isPhoneNumberPrimary();
}
