/*
 * Holds an email login's four credential strings, its callback and its presenter until execute is
 * called. Running first syncs the session's current group. LoginTaskCallback then links with the
 * stored values, or shows error 3000 on the presenter's view if the sync fails.
 */
package com.belrazo.mepwl.login;

import app.chat.CallbackTask;

import com.belrazo.sdk.common.ApiCallback;

import app.board.SessionManager;

class LoginTask extends CallbackTask<String, Void> {
    LoginPresenterImpl presenter;
    String email;
    String password;
    String verifyCode;
    String mfaToken;
    ApiCallback<Void> callback;

    LoginTask(LoginPresenterImpl presenter, Void result, String email, String password, String verifyCode,
              String mfaToken, ApiCallback<Void> callback) {
        super(result);
        this.presenter = presenter;
        this.email = email;
        this.password = password;
        this.verifyCode = verifyCode;
        this.mfaToken = mfaToken;
        this.callback = callback;
    }

    /**
     * The argument is ignored; all inputs come from the fields set at construction.
     */
    @Override
    public void execute(String s) {
        SessionManager.getInstance().getSessionInfo().syncCurrentGroup(new LoginTaskCallback(this));
    }
}
