/*
 * Queued task that shows the password-updated snackbar on the content view of the activity it runs
 * with, doing nothing if that view is missing; SetNewPasswordActivity queues it after a
 * token-based reset succeeds.
 */
package com.belrazo.mepsdk.profile.password;

import android.app.Activity;
import android.view.View;

import app.util.ActivityTask;
import app.util.SnackbarUtil;
import com.belrazo.mepsdk.R;

class PasswordUpdatedCallback extends ActivityTask {
    final SetNewPasswordActivity owner;

    PasswordUpdatedCallback(SetNewPasswordActivity activity) {
        this.owner = activity;
    }

    @Override
    public void run(Activity activity) {
        View coordinatorLayout = activity.findViewById(android.R.id.content);
        if (coordinatorLayout == null) return;
        SnackbarUtil.showResourceSnackbar(coordinatorLayout,
                R.string.Your_password_was_successfully_updated, 0);
    }
}
