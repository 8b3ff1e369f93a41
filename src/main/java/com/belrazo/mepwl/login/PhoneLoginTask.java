/*
 * Holds a phone login's number, country code, verification code, fourth string, callback and
 * presenter until execute is called. Running first syncs the session's current group.
 * PhoneLoginTaskCallback then links by phone number with the stored values, or shows error 3000 on
 * the presenter's view if the sync fails.
 */
package com.belrazo.mepwl.login;

import app.chat.CallbackTask;

import com.belrazo.sdk.common.ApiCallback;

import app.board.SessionManager;

class PhoneLoginTask extends CallbackTask<String, Void> {
    LoginPresenterImpl presenter;
    String phoneNumber;
    String countryCode;
    String verifyCode;
    String mfaToken;
    ApiCallback<Void> callback;

    PhoneLoginTask(LoginPresenterImpl presenter, Void result, String phoneNumber, String countryCode,
                   String verifyCode, String mfaToken, ApiCallback<Void> callback) {
        super(result);
        this.presenter = presenter;
        this.phoneNumber = phoneNumber;
        this.countryCode = countryCode;
        this.verifyCode = verifyCode;
        this.mfaToken = mfaToken;
        this.callback = callback;
    }

    @Override
    public void execute(String s) {
        // The argument is ignored; every input comes from the fields set at construction.
        SessionManager.getInstance().getSessionInfo().syncCurrentGroup(new PhoneLoginTaskCallback(this));
    }
}
