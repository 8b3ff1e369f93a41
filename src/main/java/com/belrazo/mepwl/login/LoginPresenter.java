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
     * Checks the account of the given identity.
     *
     * @param identity The identity
     * @param listener The listener to get the callback
     */
    void checkAccount(@NonNull String identity, @Nullable AccountManager.AccountOperationListener listener);

    /**
     * Login by email and password.
     *
     * @param email    The email
     * @param password The password
     * @param authCode The auth code
     * @param totpEnabled true if the authenticator code is enabled
     */
    void onAuthenticate(String email, String password, String authCode, boolean totpEnabled);

    /**
     * Continues the login with the given identity.
     *
     * @param identity The identity
     */
    void onLoginWithEmail(String identity);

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
    void onSignUpSubmitted(String identify, String firstName, String lastName, String orgDomain, String orgName, String inviteCode,
                           String countryCode, boolean receivePromoUpdates);

    /**
     * Called after clicking Forgot Password
     *
     * @param identity The identity
     */
    void onForgotPassword(String identity);

    /**
     * Called with the sign up info.
     *
     * @param firstName   The first name
     * @param lastName    The last name
     * @param orgDomain   The organization domain
     * @param orgName     The organization name
     * @param countryCode The country code
     */
    void onSignUpInfo(String firstName, String lastName, String orgDomain, String orgName, String countryCode);

    /**
     * Called to start sso login.
     *
     * @param company         The company
     * @param domain          The org domain
     * @param identity        The identity
     * @param virtualPortalId The virtual portal id
     * @param appId           The application id
     * @param omniAuthEnabled indicate the omni auth is enabled
     */
    void onSsoLogin(String company, String domain, String identity, String virtualPortalId, String appId, boolean omniAuthEnabled);

    boolean isSignedIn();

    boolean hasPendingRequest();
}
