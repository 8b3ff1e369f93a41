/*
 * Operations the activity forwards from its fragments: the entered password, an old and new pair
 * to submit, and a rules request answered through a callback.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.ui.base.Presenter;

import api.ResponseData;

import app.callback.Callback;

interface ChangePasswordPresenter extends Presenter<ChangePasswordView, Void> {
    void showPasswordError(String password);
    void submitPasswordChange(String currentPassword, String newPassword);

    void loadPasswordRules(final Callback<ResponseData> callback);
}
