/*
 * Continues a PhoneLoginTask once the session's current group is synced. Success links by phone
 * number with the task's stored strings, and the task's callback receives the outcome. Failure
 * skips that callback and shows login error 3000 on the presenter's view, if one is attached.
 */
package com.belrazo.mepwl.login;

import com.belrazo.mepsdk.MepClientInternal;

import app.binder.model.Group2;

import app.callback.Callback;

class PhoneLoginTaskCallback implements Callback<Group2> {
    private final PhoneLoginTask task;

    PhoneLoginTaskCallback(PhoneLoginTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(Group2 group) {
        // The synced group is not read; it only gates the link call.
        MepClientInternal.linkWithPhoneNumber2(task.phoneNumber, task.countryCode, task.verifyCode,
                task.mfaToken, false, null, null, task.callback);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (task.presenter.view != null) {
            task.presenter.view.hideProgress();
            task.presenter.view.showLoginError(3000, false);
        }
    }
}
