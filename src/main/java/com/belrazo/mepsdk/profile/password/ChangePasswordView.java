/*
 * Callbacks the presenter uses to move the activity between code verification, the change form,
 * success and error display.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.ui.base.BaseView;

interface ChangePasswordView extends BaseView {
    void showVerification(String account, boolean isPhoneNumber, boolean sendVerificationCode);
    void showChangePassword(boolean validated, String rules);
    void onSuccess();
    void showErrorCode(int errorCode, String details);
}
