/*
 * Task queued by ForgotPasswordActivity after a successful reset. It shows a password-updated
 * snackbar on the content view of the Activity it runs with, and does nothing when that view is
 * missing.
 */
package com.belrazo.mepwl.password;

import android.app.Activity;
import android.view.View;

import app.util.ActivityTask;
import app.util.SnackbarUtil;

import com.belrazo.mepwl.R;

class PasswordUpdatedNotifier extends ActivityTask {
    final ForgotPasswordActivity owner;

    PasswordUpdatedNotifier(ForgotPasswordActivity forgotPasswordActivity) {
        this.owner = forgotPasswordActivity;
    }

    @Override
    public void run(Activity activity) {
        View contentView = activity.findViewById(android.R.id.content);
        if (contentView != null) {
            SnackbarUtil.showResourceSnackbar(contentView, R.string.Your_password_was_successfully_updated, 0);
        }
    }
}
