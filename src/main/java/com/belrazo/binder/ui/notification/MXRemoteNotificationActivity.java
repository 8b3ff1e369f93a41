package com.belrazo.binder.ui.notification;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.binder.client.LoggerProvider;
import core.AppContext;
import app.notify.NotificationRouter;

import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.util.Log;

public class MXRemoteNotificationActivity extends Activity {
    private static final String TAG = MXRemoteNotificationActivity.class.getSimpleName();

    /**
     * Returns true only when the intent carries FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY, meaning the
     * activity was reopened from recents. A missing intent counts as a fresh launch.
     */
    private boolean isLaunchedFromHistory() {
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        } else {
            return ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
                    != 0);
        }
    }

    private void forwardToCaller(Intent intent) {
        String callingActivityName =
                getCallingActivity() == null ? "null" : getCallingActivity().flattenToString();
        Log.i(TAG, "calling activity: " + callingActivityName);
        // Routing is also skipped while a live meeting is running. The activity finishes in every
        // case that reaches here.
        if (!isLaunchedFromHistory() && !LiveMeetManager.isMeetInProgress()) {
            // not routed again when relaunched from recents
            NotificationRouter.route(this, intent);
        }
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if(intent != null) {
            Log.i(TAG, "extras = " + intent);
        }
        AppContext.getInstance();
        // The intent is forwarded only once the app context is initialized and logging is enabled.
        // Otherwise nothing is routed and finish is not called here.
        if(AppContext.isInitialized() && LoggerProvider.getInstance().isEnabled()) {
            forwardToCaller(intent);
        }
    }
}
