/*
 * Queued task that shows the generic session-expired dialog on the activity it is run with.
 * showSessionExpiredDialog shows nothing while MepClient is linked.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import app.util.ActivityTask;

class SessionExpiredDialogAction extends ActivityTask {

    final SessionTimeoutApplication application;

    SessionExpiredDialogAction(SessionTimeoutApplication application) {
        this.application = application;
    }

    @Override
    public void run(Activity activity) {
        application.showSessionExpiredDialog(activity);
    }
}
