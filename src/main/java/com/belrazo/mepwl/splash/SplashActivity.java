/*
 * Launch screen that decides whether the app opens the main screen or onboarding. On first window
 * focus it blocks rooted devices with an alert that kills the process. Otherwise it shows the
 * privacy dialog if one is due, then continues. A linked client goes straight to main. An unlinked
 * one checks the connection, starts profile and branding work, and waits up to about three seconds
 * for session data before deciding again. Each route to main or onboarding finishes the splash.
 */
package com.belrazo.mepwl.splash;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import app.branding.BrandingManager;
import app.board.GroupManager;
import app.board.SessionManager;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.helper.ConnectionHelper;
import app.util.AppManager;
import app.util.SharedPrefsUtils;

import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.meet.MeetSubscriber;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepwl.R;
import com.belrazo.util.Log;

import startup.StartupAction;

import navigation.AppNavigator;

import security.RootDetector;

@MeetSubscriber
public class SplashActivity extends Activity {
    private static final String TAG = "SplashActivity";
    /**
     * Window focus can change many times, for example when a dialog opens or closes, so this flag
     * makes the startup logic run only once.
     */
    private boolean initTaskStarted = false;
    private final RootDetector rootDetector = new RootDetector(this);

    /**
     * Polls the session off the UI thread. The Boolean result is only logged: onPostExecute moves
     * on whether or not the data arrived.
     */
    private class WaitForInitTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Both fields are set in onPreExecute on the UI thread, before doInBackground reads them.
         */
        private GroupManager session;
        private long elapsedMs;

        private WaitForInitTask() {
        }

        @Override
        protected Boolean doInBackground(Void... voidArr) {
            // Poll until the session info is ready, giving up after 3 seconds
            while (true) {
                boolean ready = false;
                try {
                    // Ready requires both a group and an SSO option in the session info.
                    if (this.session.hasGroup() && this.session.hasSsoOption()) {
                        ready = true;
                    } else {
                        // Each pass sleeps 200 ms, so elapsedMs reaches 3000 after 15 sleeps. The
                        // next failed check then times out.
                        if (this.elapsedMs < 3000) {
                            Thread.sleep(200);
                            this.elapsedMs += 200;
                            continue;
                        }
                        Log.w(SplashActivity.TAG, "doInBackground: timed out!");
                    }
                } catch (InterruptedException e) {
                    // An interrupt ends polling with ready still false.
                    e.printStackTrace();
                }
                return Boolean.valueOf(ready);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i(SplashActivity.TAG, "onPostExecute: result={}", result);
            SplashActivity.this.showLoginOrMainScreen();
        }

        @Override
        protected void onPreExecute() {
            Log.d(SplashActivity.TAG, "onPreExecute: ");
            this.session = SessionManager.getInstance().getSessionInfo();
            this.elapsedMs = 0;
        }
    }

    /**
     * An Application context has no task to launch into, so NEW_TASK is needed in that case. From
     * an Activity, no flag is added.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SplashActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    private static void exitApp(DialogInterface dialogInterface, int i) {
        // Ends the app by killing its own process. This is the only action of the rooted-device
        // alert.
        Process.killProcess(Process.myPid());
    }

    private void onPrivacyAccepted(View view) {
        showNextScreen();
    }

    private void proceedToMain() {
        showMainView();
    }

    private void runInitTask() {
        Log.d(TAG, "runInitTask: ");
        // The Runnable does the init work. The listener leaves the splash directly when the
        // connection attempt is cancelled or fails.
        ConnectionHelper.checkConnectionWithProxy(true, new Runnable() {
            @Override
            public void run() {
                Log.d(SplashActivity.TAG, "runInitTask: execute");
                BrandingManager.getInstance().reset();
                ProfileInteractorImpl.getInstance().fetchSummary(null, null);
                // THREAD_POOL_EXECUTOR keeps the polling loop from waiting behind other AsyncTasks
                // on the default serial executor.
                new WaitForInitTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
            }
        }, new ConnectionHelper.ConnectionListener() {
            @Override
            public void onConnectCancelled() {
                SplashActivity.this.showLoginOrMainScreen();
            }

            @Override
            public void onConnectResult(boolean connected) {
                // Only a failed result leaves the screen from here.
                if (!connected) {
                    SplashActivity.this.showLoginOrMainScreen();
                }
            }

            @Override
            public void onConnectStarted() {
            }
        }, 10);
    }

    private void showBoardingView() {
        Log.d(TAG, "showBoardingView: ");
        // A stored register_uri is passed to onboarding. An empty value becomes null.
        String registerUri = SharedPrefsUtils.get(this, "register_uri", "");
        AppNavigator.startOnboarding(this, !TextUtils.isEmpty(registerUri) ? Uri.parse(registerUri) : null, "splash", true);
        // Finishing here, and in showMainView, keeps back from returning to the splash.
        super.finish();
    }

    private void showLoginOrMainScreen() {
        Log.d(TAG, "showLoginOrMainScreen: ");
        // The linked state is checked again here, after init or after a connection failure.
        if (MepClient.isLinked()) {
            showMainView();
        } else {
            showBoardingView();
        }
    }

    private void showMainView() {
        Log.d(TAG, "showMainView: ");
        AppNavigator.startMain(this, null, "splash");
        super.finish();
    }

    private void showNextScreen() {
        String str = TAG;
        Log.d(str, "showNextScreen()");
        if (MepClient.isLinked()) {
            Log.d(str, "showNextScreen: linked");
            // The navigation is posted, so it runs after the current focus or click callback has
            // returned.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    proceedToMain();
                }
            });
            return;
        }
        // An unlinked client needs the connection check and session data before routing.
        runInitTask();
    }

    private void showRootedAlert() {
        ColoredAlertDialogBuilder coloredAlertDialogBuilder = new ColoredAlertDialogBuilder(this, R.style.MXAlertDialog);
        // A non-cancelable dialog whose only button kills the process, so a rooted device can
        // never get past the splash.
        coloredAlertDialogBuilder.setCancelable(false);
        coloredAlertDialogBuilder.setMessage(R.string.device_rooted_alert);
        coloredAlertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                SplashActivity.exitApp(dialogInterface, i);
            }
        });
        coloredAlertDialogBuilder.show();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        String str = TAG;
        Log.d(str, "onCreate() start");
        super.onCreate(bundle);
        super.setContentView(R.layout.wl_activity_splash);
        // The activity is registered with AppManager. Navigation does not start here; it waits for
        // the first window focus.
        AppManager.getInstance().pushActivity(this);
        ImageView imageView = (ImageView) findViewById(R.id.powered_by_belrazo);
        if (imageView != null) {
            imageView.setVisibility(ConfigManager.getInstance().isEnabled(R.bool.hide_belrazo_logo) ? View.GONE : View.VISIBLE);
        }
        // If a meet startup action is registered, it runs once per onCreate.
        StartupAction action = MepClientInternal.getMeetEventListener();
        if (action != null) {
            action.execute();
        }
        Log.d(str, "onCreate() end");
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        String str = TAG;
        Log.d(str, "onWindowFocusChanged(), hasFocus={}, hasStartedInitTask={}", Boolean.valueOf(hasFocus), Boolean.valueOf(this.initTaskStarted));
        if (hasFocus && !this.initTaskStarted) {
            // The flag is set before branching, so the rooted alert or privacy dialog taking and
            // returning focus cannot start this again.
            this.initTaskStarted = true;
            if (this.rootDetector.isDeviceRooted()) {
                Log.w(str, "onWindowFocusChanged: device is rooted!!");
                showRootedAlert();
            } else {
                // Accepting the policy dialog leads to showNextScreen through onPrivacyAccepted.
                if (PrivacyDialog.canShowPolicies(this)) {
                    PrivacyDialog.showPolicyDialog(this, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onPrivacyAccepted(view);
                        }
                    });
                } else {
                    showNextScreen();
                }
            }
        }
    }
}
