package com.belrazo.mepwl.login;

import android.os.Bundle;

import app.binder.model.Group2;

import com.belrazo.binder.ui.base.BaseView;

/**
 * The screen side of the login flow, driven by a LoginPresenter.
 */
public interface LoginView extends BaseView {
    void showLoginInfo(String identify, String firstName, String lastName, String email, String orgName);
    void showSignUpForm(String identify, String firstName, String lastName, String inviterName, String orgName, String referrerId, String countryCode);
    void showVerification(String identify, String firstName, String lastName);
    void showEmail(String email);
    void showNextStep(String domain, String identify, String orgName, Bundle data);
    void showError(int errorCode, String reason);
    void setLoading(boolean show);
    void hideKeyboard();
    void showPortal(Group2 portal);

    void setFieldEnabled(int fieldId, boolean enable);

    void showProgress();
    void showMessage(int messageId);
}
