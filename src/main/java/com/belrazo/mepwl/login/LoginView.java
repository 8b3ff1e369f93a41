/*
 * Callbacks the login and sign-up screen implements so its presenter can drive it: show login
 * details, a sign-up or verification form, a portal's options or a preloaded logo; report errors,
 * loading and progress; and hand over an obtained access token with extra data in a Bundle.
 */
package com.belrazo.mepwl.login;

import android.os.Bundle;

import app.binder.model.Group2;

import com.belrazo.binder.ui.base.BaseView;

public interface LoginView extends BaseView {
    void showLoginInfo(String domain, String userId, String password);
    void showSignUpForm(String domain, String orgId, String userId, String identityId, String accountUserId, String email, String phone);
    void showVerification(String domain, String orgId, String userId, String identityId, String userAccounts);
    void preloadLogo(String logoUrl);
    void onAchieveAccessToken(String domain, String identify, String orgName, Bundle data);
    void showNextStep();
    void showError(int errorCode, String reason);
    void setLoading(boolean show);
    void checkDomainSuccess();
    void showPortal(Group2 portal);

    void showLoginError(int errorCode, boolean isPhoneLogin);

    void showProgress();
    void showMessage(int messageId);
}
