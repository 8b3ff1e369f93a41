/*
 * Application base that polls for expired sessions, logs out timed-out accounts, and leads the
 * user to a session-expired dialog, the next account or the login screen. onCreate registers a
 * local broadcast receiver, the activity lifecycle callbacks and a main-looper handler that
 * rechecks every 30 seconds. The handler uses the per-account M0 checks when site names are
 * enabled and the single-session M1 checks otherwise. sessionExpired, localUnlink,
 * sessionTimedOutList and the two dialog references are shared by these checks, onClose and
 * onActivityResumed. Dialogs that need a live activity are queued on TaskQueue as ActivityTask
 * objects.
 */
package com.belrazo.mepwl;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.MepSdkConfig;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.account.MultiMeetRingActivity;
import com.belrazo.mepsdk.quicklink.QuickLinkClickHandler;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.mepwl.login.AddAccountActivity;
import com.belrazo.mepwl.notification.MEPNotificationActivity;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.meet.controller.MeetSessionConfig;
import com.belrazo.util.Log;

import app.callback.Callback;
import app.callback.ProfileInteractorImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import app.deeplink.LoginNavigator;
import app.deeplink.MeetLinkHandler;

import dalrarix.MeetEvents;

import app.util.ActivityTask;
import app.util.AppManager;
import app.util.PostActivityUtil;
import app.util.SharedPrefsUtils;
import app.util.TaskQueue;
import app.util.UrlOpener;

import app.analytics.EventTrackManager;
import app.binder.model.AccountEntity;
import app.landing.BillingExpiredDialog;
import app.config2.ConfigManager;
import app.board.SessionManager;
import app.meet.incoming.IncomingMeetActivity;
import livechat.MEPClientDelegate;
import logging.LogLevel;
import meet.join2.HandleJoinMeetListener;
import galdaza.MeetFeatureConfig;
import biometric.BiometricPromptHelper;
import config.AppConfig;
import core.AppContext;
import module.ModuleManager;
import startup.StartupManager;
import setup.DomainOptions;
import dynamicmodule.ModuleInstaller;

public abstract class SessionTimeoutApplication extends MultiDexApplication implements MeetEvents.CloseListener, Application.ActivityLifecycleCallbacks, MepClientInternal.RefreshListener, MepClientInternal.OfficeHourListener, ModuleManager.ContextListener, ModuleManager.ModuleInstaller {
    private static final String TAG = "WLApp";
    /**
     * Local broadcast action that forces an immediate check. Its optional "next_task_intent" extra
     * chooses the notification path of the check over the periodic scan.
     */
    private static final String ACTION_FORCE_CHECKING_SESSION_TIMEOUT = "com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT";
    /**
     * Local broadcast action that only dismisses a showing session-timeout dialog.
     */
    private static final String ACTION_HIDE_SESSION_TIMEOUT = "com.belrazo.action.HIDE_SESSION_TIMEOUT";

    /**
     * Set while the current session is treated as expired and cleared once the user is routed on.
     * In M1 mode onActivityResumed re-shows the dialog while it holds, and showLoginPage uses it
     * to bypass the add-account guard.
     */
    private boolean sessionExpired;
    /**
     * Set by localUnlinkForM1, and by localUnlinkForM0 for the current user, before they log out.
     * onClose reads it to keep the current-user preference and notifications and to open login
     * with isLogout false, then resets it. It is package-private because SwitchTimeoutCallback
     * reads it.
     */
    boolean localUnlink = false;
    /**
     * Raised by the foreground listener and cleared by the next onActivityResumed, so the
     * foreground-only work there runs once for each return to the foreground.
     */
    private boolean becomeForeground = false;
    /**
     * Maps each domain found expired by the M0 scan and not yet handled to its last-active
     * timestamp. An entry is removed when its dialog is shown or when SwitchTimeoutCallback
     * finishes a switch or logout.
     */
    Map<String, Long> sessionTimedOutList = new HashMap<>(5);
    /**
     * Session-expired dialog built by this class. Its owner activity is recorded so that
     * onActivityDestroyed can dismiss it together with that activity.
     */
    private AlertDialog sessionTimeoutDialog;

    /**
     * Last value from onOfficeHourChanged. On the onboarding screen, onActivityResumed maps 80000
     * to billing interval 1 and 80010 to interval 2, and resets the value to 0 once the dialog is
     * shown.
     */
    private int pendingModuleCode;
    /**
     * Dialog returned by MepClientInternal for a notification-driven timeout. onActivityDestroyed
     * also dismisses it when its owner activity goes away.
     */
    private AlertDialog ringerDialog;

    private BroadcastReceiver timeoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_FORCE_CHECKING_SESSION_TIMEOUT.equals(action)) {
                Log.i(TAG, "onReceive: ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
                // The forced check is posted to timeoutHandler so it runs on the main looper like
                // the periodic one. The notification intent, which may be null, travels as
                // msg.obj.
                Message message = Message.obtain();
                message.what = 100;
                message.obj = intent.getParcelableExtra("next_task_intent");
                timeoutHandler.sendMessage(message);
            } else if (ACTION_HIDE_SESSION_TIMEOUT.equals(action)) {
                if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                    sessionTimeoutDialog.dismiss();
                    // The reference is cleared after dismiss so that later null checks treat the
                    // dialog as gone.
                    sessionTimeoutDialog = null;
                }
            }
        }
    };

    /**
     * Message type 100 drives every check. A message with a null obj runs a full scan, and one
     * carrying an intent handles that notification.
     */
    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                // Site-name mode uses the per-account M0 check; otherwise the single-session M1
                // check runs.
                if (UiUtils.isSiteNameEnabled(SessionTimeoutApplication.this)) {
                    checkM0Timeout((Intent) msg.obj);
                } else {
                    checkM1Timeout((Intent) msg.obj);
                }
                // Each handled message schedules a plain check with no obj 30 000 ms later, so the
                // loop started by sendEmptyMessage in onCreate keeps repeating.
                sendEmptyMessageDelayed(100, 30 * 1000);
            }
        }
    };

    /**
     * Decides which resumed activity may host a session-expired dialog. IncomingMeetActivity is
     * tested before BaseActivity2, so it is refused even if it extends BaseActivity2.
     * OnBoardingActivity is also accepted.
     */
    private boolean isDialogOwner(Activity activity) {
        if (activity instanceof IncomingMeetActivity) {
            return false;
        } else if (activity instanceof BaseActivity2) {
            return true;
        } else if (activity instanceof OnBoardingActivity) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * M0 check with two paths. With a notification intent, it replaces any showing timeout dialog
     * and, for the account the intent names, reads that account's group object and then shows the
     * SDK dialog. Without an intent, it records every expired account in sessionTimedOutList and
     * logs out only the one with the earliest timestamp.
     */
    private void checkM0Timeout(Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d(TAG, "checkM0SessionTimeout: notificationIntent={}", notificationIntent);
            // The old dialog is dismissed first so that only one timeout dialog is up when the
            // notification's dialog appears.
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                Log.d(TAG, "checkM0SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }
            AccountEntity accountFromNotificationIntent = MepClientInternal.getAccountFromIntent(notificationIntent);
            boolean switchTo = MepClientInternal.isCurrentUserIntent(notificationIntent);
            Log.d(TAG, "checkM0SessionTimeout: accountFromNotificationIntent={}, switch={}", accountFromNotificationIntent, switchTo);
            // An intent that names no account produces no dialog at all.
            if (accountFromNotificationIntent != null) {
                // The same Runnable runs from both callbacks, so the dialog appears even when
                // reading the group object fails.
                Runnable next = () -> showSessionTimeoutDialog(accountFromNotificationIntent, notificationIntent);
                accountFromNotificationIntent.readGroupObject(new Callback<Void>() {

                    @Override
                    public void onCompleted(Void aVoid) {
                        next.run();
                    }

                    @Override
                    public void onError(int i, String s) {
                        next.run();
                    }
                });
            }
        } else {
            // Every known account is tested on each pass, not only the current one.
            List<AccountEntity> accountEntityList = AccountManager.getInstance().getAccountList();
            for (AccountEntity accountEntity : accountEntityList) {
                if (AccountManager.isSessionExpired(accountEntity)) {
                    String domain = accountEntity.getDomain();
                    Log.d(TAG, "checkM0SessionTimeout: session expired in {}", domain);
                    // The map is keyed by domain, so an account that is recorded again is
                    // overwritten with its current timestamp rather than duplicated.
                    sessionTimedOutList.put(domain, AccountManager.getLastActiveTimestamp(accountEntity));
                    AccountManager.saveSessionTimeout(domain);
                }
            }
            Log.d(TAG, "checkM0SessionTimeout: mSessionTimedOutList={}", sessionTimedOutList);
            // Only one account is logged out per pass. The others stay recorded for
            // checkNextTimeout or the next 30-second pass.
            AccountEntity a = getEarliestTimedOutAccount();
            if (a != null) {
                Log.d(TAG, "checkM0SessionTimeout: a={}", a);
                // The current activity is passed as the context for the follow-up dialog. A null
                // or non-Activity context means no dialog is shown after the logout.
                localUnlinkForM0(AppManager.getInstance().currentActivity(), a);
            }
        }
    }

    /**
     * M1 check. A notification intent replaces the timeout dialog with the SDK's session-expired
     * dialog, whose positive button opens onboarding with the intent attached. Without an intent,
     * it unlinks locally only when MepClientInternal reports the session timed out.
     */
    private void checkM1Timeout(Intent notificationIntent) {
        if (notificationIntent != null) {
            Log.d(TAG, "checkM1SessionTimeout: notificationIntent={}", notificationIntent);
            if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
                Log.d(TAG, "checkM1SessionTimeout: dismiss old session timeout dialog");
                sessionTimeoutDialog.dismiss();
                sessionTimeoutDialog = null;
            }
            // The result is kept in ringerDialog so that onActivityDestroyed can dismiss it with
            // its owner.
            ringerDialog = MepClientInternal.showSessionExpiredDialog(AppManager.getInstance().currentActivity(),
                    notificationIntent, (dialog, which) -> openOnBoardingWithIntent(notificationIntent, dialog, which),
                    dialog -> onRingerDismissed(dialog));
        } else if (MepClientInternal.isSessionTimedOut()) {
            Log.i(TAG, "checkM1SessionTimeout: Session expired");
            localUnlinkForM1();
        }
    }

    /**
     * Clears sessionExpired and rescans, so the next recorded expired account can be logged out
     * and shown. It runs after the user answers a timeout dialog while other timed-out domains
     * remain.
     */
    private void checkNextTimeout() {
        Log.d(TAG, "checkNextTimeout: ");
        setSessionExpired(false);
        checkM0Timeout(null);
    }

    /**
     * On API 26 and above, creates two channels: a default-importance one under channelId, and a
     * high-importance one under channelId plus "(HIGH)" with vibration, lights and a bundled
     * sound. Below API 26 nothing is created.
     */
    private void createNotificationChannels(String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = getString(R.string.app_name);
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(null);
            // Register the channel with the system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
            // Example: an id of "alerts" yields a second channel named "alerts(HIGH)".
            channelId += "(HIGH)";
            name = getString(R.string.app_name) + " High Priority";
            channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(null);
            channel.enableVibration(true);
            // Pattern values are milliseconds that alternate between pause and vibration, starting
            // with a pause. Every entry is 1000, so pauses and buzzes of one second alternate.
            channel.setVibrationPattern(new long[]{1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000});
            channel.enableLights(true);
            // Builds an android.resource URI from the package name and the raw resource id, which
            // is the form used to point at a sound bundled in the APK.
            Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.notification_incoming);
            AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_REQUEST).build();
            channel.setSound(soundUri, audioAttributes);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private static void onRingerDismissed(DialogInterface dialog) {

    }

    /**
     * Finds the smallest stored timestamp, takes the first entry holding that value, and looks up
     * the account for its domain. Returns null when the list is empty or no entry was matched.
     */
    private AccountEntity getEarliestTimedOutAccount() {
        if (sessionTimedOutList != null && !sessionTimedOutList.isEmpty()) {
            Long min = Collections.min(sessionTimedOutList.values());
            Log.d(TAG, "getEarliestTimedOutAccount: min={}", min);
            String earliestDomain = null;
            for (Map.Entry<String, Long> entry : sessionTimedOutList.entrySet()) {
                if (entry.getValue() == min) {
                    earliestDomain = entry.getKey();
                    break;
                }
            }
            Log.d(TAG, "getEarliestTimedOutAccount: earliestDomain={}", earliestDomain);
            // Guards the lookup for the case where no entry matched.
            if (!TextUtils.isEmpty(earliestDomain)) {
                return AccountManager.getInstance().getAccountByDomain(earliestDomain);
            }
        }
        return null;
    }

    /**
     * Runs when an activity resumes after the app returns to the foreground, unless the
     * account-state check is disabled or an expiry is in progress. AccountManager reports through
     * three callbacks: the last account logged out, another account logged out, or the current
     * account replaced. Each case ends in the logged-out dialog, whose buttons lead to login, to
     * the account's URL, or to a switch.
     */
    private void handleAllAccountState3(Activity resumedActivity) {
        Log.d(TAG, "handleAllAccountState(), isSessionExpired={}", sessionExpired);
        if (AppConfig.isAccountStateCheckEnabled(this) && !sessionExpired) {
            AccountManager.AccountListSyncListener accountListSyncListener = new AccountManager.AccountListSyncListener() {

                @Override
                public void onLastAccountHandled(AccountEntity changedAccount, List<AccountEntity> accountList) {
                    Log.d(TAG, "handleAllAccountState() onLoggedOut");
                    // The login page opens first. The dialog is queued so it runs on an activity
                    // that TaskQueue supplies later.
                    showLoginPage(true);
                    TaskQueue.getInstance().enqueue(new ActivityTask() {

                        // Each button of this dialog first deletes the logged-out account, then
                        // logs in to its domain again, opens its URL, or switches to it.
                        private static void deleteAndShowLogin(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            LoginNavigator.startLoginWithDomain(activity, account.getDomain(), true);
                        }

                        private static void deleteAndOpenUrl(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            UrlOpener.open(activity, account.getUrl(), null, null);
                        }

                        private static void deleteAndSwitch(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            AccountManager.getInstance().switchAccount2(activity, account);
                        }

                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountLoggedOutDialog2(activity, changedAccount,
                                    (d, w) -> deleteAndShowLogin(changedAccount, activity, d, w),
                                    (d, w) -> deleteAndOpenUrl(changedAccount, activity, d, w), (d, w) -> deleteAndSwitch(changedAccount, activity, d, w),
                                    null);
                        }
                    });
                }

                @Override
                public void onOtherAccountHandled(AccountEntity changedAccount, List<AccountEntity> accountList) {
                    Log.d(TAG, "handleAllAccountState() onDeleted");
                    Activity activity = AppManager.getInstance().currentActivity();
                    AccountManager.getInstance().showAccountLoggedOutDialog2(activity,
                            changedAccount,
                            (d, w) -> showLoginForAccount(resumedActivity, changedAccount, d, w),
                            (d, w) -> openUrlForAccount(changedAccount, activity, d, w),
                            (d, w) -> switchAndHandleAccounts(activity, changedAccount, accountList, d, w),
                            dialog -> deleteAccount(changedAccount, dialog));
                }

                @Override
                public void onAccountReplacedHandled(AccountEntity oldAccount, AccountEntity newAccount, List<AccountEntity> accountList) {
                    Log.d(TAG, "handleAllAccountState() onSwitched");
                    // The main window is brought up for the replacement account first, and the
                    // dialog about the old account is queued behind it.
                    MepClientInternal.showMEPWindow(resumedActivity);
                    TaskQueue.getInstance().enqueue(new ActivityTask() {

                        private static void deleteAndShowLogin(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            LoginNavigator.startLoginWithDomain(activity, account.getDomain(), true);
                        }

                        private static void deleteAndOpenUrl(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            UrlOpener.open(activity, account.getUrl(), null, null);
                        }

                        // Besides deleting and switching, this reruns the account-state check with
                        // the list AccountManager passed in and no listener.
                        private static void deleteAndSwitchAccounts(AccountEntity account, Activity activity, List<AccountEntity> accountList, DialogInterface d, int w) {
                            AccountManager.getInstance().deleteAccount2(account, null);
                            AccountManager.getInstance().switchAccount2(activity, account);
                            AccountManager.getInstance().handleAllAccountState2(null, accountList);
                        }

                        @Override
                        public void run(Activity activity) {
                            AccountManager.getInstance().showAccountLoggedOutDialog2(activity, oldAccount,
                                    (d, w) -> deleteAndShowLogin(oldAccount, activity, d, w),
                                    (d, w) -> deleteAndOpenUrl(oldAccount, activity, d, w),
                                    (d, w) -> deleteAndSwitchAccounts(oldAccount, activity, accountList, d, w),
                                    null);
                        }
                    });
                }

                private static void showLoginForAccount(Activity activity, AccountEntity changedAccount, DialogInterface dialog, int which) {
                    LoginNavigator.startLoginWithDomain(activity, changedAccount.getDomain(), true);
                }

                private static void openUrlForAccount(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                    UrlOpener.open(activity, account.getUrl(), null, null);
                }

                private static void switchAndHandleAccounts(Activity activity, AccountEntity account, List<AccountEntity> accountList, DialogInterface dialog, int which) {
                    AccountManager.getInstance().switchAccount2(activity, account);
                    AccountManager.getInstance().handleAllAccountState2(null, accountList);
                }

                private static void deleteAccount(AccountEntity account,
                                                  DialogInterface dialog) {
                    AccountManager.getInstance().deleteAccount2(account, null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {

                }
            };
            // Starts the check with the listener and no account list.
            AccountManager.getInstance().handleAllAccountState2(accountListSyncListener, null);
        }
    }

    /**
     * Follow-up after a timeout dialog is answered. The Log In path opens the add-account login
     * for the account's domain, carrying the notification intent as the next task. Otherwise, if
     * other timed-out domains are still recorded, the next one is handled.
     */
    private void handleTimeoutAction(Context activity, AccountEntity a, boolean showAddAcctPage, Intent notificationIntent) {
        Log.d(TAG, "handleTimeoutAction: a={}, showAddAcctPage={}", a, showAddAcctPage);
        if (showAddAcctPage) {
            showAddAccountPage(activity, a.getDomain(), notificationIntent, true);
        } else {
            if (hasSessionTimedOutAccount()) {
                checkNextTimeout();
            }
        }
    }

    private boolean hasSessionTimedOutAccount() {
        Log.d(TAG, "hasSessionTimedOutAccount: mSessionTimedOutList={}", sessionTimedOutList);
        return !sessionTimedOutList.isEmpty();
    }

    /**
     * Only the negative button of the ringer dialog goes on, using the dialog's owner activity as
     * context. Once ringerDialog has been cleared, nothing happens.
     */
    private void onTimeoutDialogNegative(AccountEntity a, Intent notificationIntent, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE && ringerDialog != null) {
            handleTimeoutAction(ringerDialog.getOwnerActivity(), a, false, notificationIntent);
        }
    }

    /**
     * On dismiss, finishes the owning activity only when it is IncomingMeetActivity.
     */
    private void finishRingerScreen(DialogInterface dialog) {
        if (ringerDialog != null && ringerDialog.getOwnerActivity() instanceof IncomingMeetActivity) {
            Log.d(TAG, "checkM0SessionTimeout: finish ringer screen");
            ringerDialog.getOwnerActivity().finish();
        }
    }

    /**
     * Positive button of the M1 notification dialog. It opens onboarding in logout form with
     * isLogout false and forwards the notification intent as "next_task_intent" when there is one.
     */
    private void openOnBoardingWithIntent(Intent notificationIntent, DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Intent intent = OnBoardingActivity.createLogoutIntent(this, false);
            if (notificationIntent != null) {
                intent.putExtra("next_task_intent", notificationIntent);
            }
            startActivity(intent);
        }
    }

    /**
     * Handles URIs reported by the SDK's URI listener by opening MoxoSchemeActivity as an
     * ACTION_VIEW with no transition animation.
     */
    private void openMoxoScheme(Uri uri) {
        Intent intent = MoxoSchemeActivity.createIntent(this, uri, false);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent);
    }

    /**
     * Clears sessionExpired, queues the generic dialog for TaskQueue to run on a later activity,
     * then opens the login page. That dialog appears only while MepClient is not linked.
     */
    private void showLoginAfterM1Timeout() {
        setSessionExpired(false);
        TaskQueue.getInstance().enqueue(new SessionExpiredDialogAction(this));
        showLoginPage(true);
    }

    /**
     * Log In on the generic dialog opens onboarding in logout form with isLogout false.
     */
    private void onSessionExpiredPositive(DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        startActivity(OnBoardingActivity.createLogoutIntent(this, false));
    }

    private static void onSessionExpiredNegative(DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
    }

    /**
     * Both button handlers dismiss the dialog explicitly, so whichever is pressed clears
     * sessionExpired here and onActivityResumed stops re-showing it.
     */
    private void onSessionExpiredDismissed(DialogInterface dialog) {
        Log.d(TAG, "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    /**
     * Log In on the per-account dialog goes to the add-account login for that account's domain.
     */
    private void onExpiredPositiveAction(Context activity, AccountEntity a, Intent notificationIntent, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click positive button");
        dialog.dismiss();
        handleTimeoutAction(activity, a, true, notificationIntent);
    }

    /**
     * Dismiss on the per-account dialog still switches to that account, then moves on to the next
     * recorded timeout, if any. The cast holds because showExpiredDialogForAccount only proceeds
     * with an Activity context.
     */
    private void onExpiredNegativeAction(Context activity, AccountEntity a, Intent notificationIntent, DialogInterface dialog, int which) {
        Log.d(TAG, "showSessionExpiredDialog: click negative button");
        dialog.dismiss();
        AccountManager.getInstance().switchAccount2((Activity) activity, a);
        handleTimeoutAction(activity, a, false, notificationIntent);
    }

    private void onTimeoutDialogDismissed(DialogInterface dialog) {
        Log.d(TAG, "showSessionExpiredDialog: dismissed");
        setSessionExpired(false);
    }

    /**
     * Builds the per-account dialog, falling back to the current activity when the requested one
     * is gone. Showing it removes the domain from sessionTimedOutList, so
     * getEarliestTimedOutAccount moves on to another entry.
     */
    private void showTimedOutAccountDialog(Activity activity, AccountEntity a, Context activity2, Intent notificationIntent) {
        boolean isFinishing = UiUtils.isActivityGone(activity);
        Log.d(TAG, "showSessionExpiredDialog: isFinishing={}", isFinishing);
        Activity suggestedActivity = isFinishing ? AppManager.getInstance().currentActivity() : activity;
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(suggestedActivity);
        builder.setTitle(AppContext.formatString(R.string.Brand_name_Session_expired, a.getAccountName()))
                .setMessage(AppContext.getString(R.string.To_continue_please_log_in_again))
                .setPositiveButton(AppContext.getString(R.string.Log_In), (d, w) -> onExpiredPositiveAction(activity2, a, notificationIntent, d, w))
                .setNegativeButton(AppContext.getString(R.string.Dismiss), (d, w) -> onExpiredNegativeAction(activity2, a, notificationIntent, d, w))
                .setCancelable(false);
        sessionTimeoutDialog = builder.show();
        // The dismiss listener is attached after show, so it sees every later dismissal, including
        // one from onActivityDestroyed.
        sessionTimeoutDialog.setOnDismissListener(dialog -> onTimeoutDialogDismissed(dialog));
        sessionTimeoutDialog.setOwnerActivity(activity);
        sessionTimedOutList.remove(a.getDomain());
        Log.d(TAG, "showSessionExpiredDialog: expired for {}...", a.getDomain());
    }

    /**
     * Logs out one timed-out M0 account unless it is already logged out, after posting a board log
     * and zeroing its last-active time. For the current user it sets sessionExpired and
     * localUnlink for onClose to read. For another account, after a successful logout, the
     * per-account dialog is shown only if the activity is still present and the app is in the
     * foreground.
     */
    private void localUnlinkForM0(Context context, @NonNull AccountEntity a) {
        Log.d(TAG, "localUnlinkForM0: context={}, a={}", context, a);
        if (a != null && a.getStatus() != AccountEntity.AccountStatus.LOGGED_OUT) {
            PostActivityUtil.postSessionExpiredForBoardLog(a.getUserId());
            AccountManager.setLastActiveTimestamp(a.getDomain(), 0);
            // isMyself is captured before the logout, so the callback uses the value from before
            // the account changed.
            final boolean isMyself = a.isMyself();
            Log.d(TAG, "localUnlinkForM0: isMyself={}", isMyself);
            if (isMyself) {
                setSessionExpired(true);
                localUnlink = true;
            }
            AccountManager.getInstance().logoutAccountWithNotification(a, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (!isMyself) {
                        if (context instanceof Activity) {
                            runAfterSessionTimedOut((Activity) context, () -> showExpiredDialog(context, a), false);
                        }
                    }
                }

                private void showExpiredDialog(Context context, AccountEntity a) {
                    showExpiredDialogForAccount(context, a, null);
                }

                @Override
                public void onError(int i, String s) {
                    // A failed logout is only logged, and no dialog is shown.
                    Log.e(TAG, "localUnlinkForM0: errorCode={}, message={}", i, s);
                }
            });
        } else {
            Log.w(TAG, "localUnlinkForM0: invalid account or already logged out!");
        }
    }

    /**
     * Single-session counterpart. It records the timeout for the base domain and sets both flags
     * directly, before calling MepClient.localUnlink. Both results are only logged.
     */
    private void localUnlinkForM1() {
        Log.d(TAG, "localUnlinkForM1: ");
        PostActivityUtil.postSessionExpiredLog();
        AccountManager.saveSessionTimeout(ChatClientDelegateImpl.getInstance().getBaseDomain());
        sessionExpired = true;
        localUnlink = true;
        MepClient.localUnlink(new ApiCallback<Void>() {

            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "localUnlinkForM1: success");
            }

            @Override
            public void onError(int i, String s) {
                Log.e(TAG, "localUnlinkForM1 onError: errorCode={}, msg={}", i, s);
            }
        });
    }

    /**
     * Passes the context to the meet-link listener that onCreate installs on the client delegate,
     * when one is set.
     */
    private void notifyMepListener(Context context) {
        EventListener<Context> listener = ((MEPClientDelegate) MepClient.getClientDelegate()).getMeetLinkDetectedListener();
        if (listener != null) {
            listener.onEvent(context);
        }
    }

    /**
     * SDK refresh callback. It shows the billing dialog with interval 3 when the top activity is a
     * BaseActivity2 and the plan check in showFragmentForSession passes.
     */
    @Override
    public void onRefresh() {
        if (AppContext.getTopActivity() instanceof BaseActivity2) {
            showFragmentForSession(AppContext.getTopActivity(), 3);
        }
    }

    @Override
    public void onContextReady(Context context) {

    }

    /**
     * Subclass hook. A true result, the default here, loads the module through MepClientInternal;
     * false hands the name to requestModuleInstall, which does nothing in this class.
     */
    protected boolean shouldInstallModule(String moduleName) {
        return true;
    }

    protected void requestModuleInstall(String moduleName) {

    }

    @Override
    public void install(String moduleName, ModuleInstaller.ModuleInstallListener installListener) {
        if (shouldInstallModule(moduleName)) {
            // The load is synchronous, so its boolean result maps straight to INSTALLED or FAILED.
            boolean loaded = MepClientInternal.loadModule(moduleName);
            Log.i(TAG, "requestModuleInstall: result={}", loaded);
            if (installListener != null) {
                ModuleInstaller.InstallState result = loaded ? ModuleInstaller.InstallState.INSTALLED : ModuleInstaller.InstallState.FAILED;
                installListener.onInstallStateChanged(result);
            }
        } else {
            // On this path the listener is not called from here.
            requestModuleInstall(moduleName);
        }
    }

    /**
     * Legacy mode: a device before Android 5.0 takes no split APKs, so the store gives it one APK with
     * every module in place. Elsewhere modules come through split install, even while none is split off yet.
     */
    protected boolean isLegacyMode() {
        return android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    @Override
    public void installActivity(Context context) {
    }

    /**
     * Reads the timeout from the session_expired_interval string resource. Example: "600000"
     * returns 600000, while an empty string or a non-number such as "10m" returns the fallback
     * 3000000000L.
     */
    private long readSessionExpiredInterval() {
        String sessionValiditySpanNs = getResources().getString(R.string.session_expired_interval);
        if (!TextUtils.isEmpty(sessionValiditySpanNs)) {
            try {
                return Long.parseLong(sessionValiditySpanNs);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 3000000000L;
            }
        }
        return 3000000000L;
    }

    /**
     * When these checks report true, the whole setup in onCreate is skipped.
     */
    protected boolean isSpecialProcess() {
        return UiUtils.isAcraProcess(this) || UiUtils.isRemoteProcess(this);
    }

    /**
     * Setup runs only outside the special processes. The superclass onCreate runs at the end in
     * every process.
     */
    @Override
    public void onCreate() {
        MepClient.setLogLevel(LogLevel.INFO);
        if (!isSpecialProcess()) {
            IntentFilter mFilter = new IntentFilter(ACTION_FORCE_CHECKING_SESSION_TIMEOUT);
            mFilter.addAction(ACTION_HIDE_SESSION_TIMEOUT);
            // Registered with LocalBroadcastManager, so these two actions are received only from
            // broadcasts sent inside this process.
            LocalBroadcastManager.getInstance(this).registerReceiver(timeoutReceiver, mFilter);
            ModuleManager.setModuleInstaller(this);
            ModuleManager.setContextListener(this);
            MepClientInternal.setUriListener(uri -> openMoxoScheme(uri));
            // When AccountManager removes an account, the biometric users for its domain are
            // cleared.
            AccountManager.getInstance().setRemovalListener(domain -> unregisterNotifications(domain));
            MepSdkConfig.setFeatureEnabled(true);
            MepClientInternal.setQuickLinkListener(new QuickLinkClickHandler(this));
            MepClientInternal.setRefreshListener(SessionTimeoutApplication.this);
            // Lets shared code ask whether the base domain's session has timed out.
            AppContext.getInstance().setSessionTimeoutChecker(() -> isBaseDomainTimedOut());
            AppContext.getInstance().setClientName("Example Android");
            StartupManager.getInstance().init(this);
            ProfileInteractorImpl.init(this);
            MepClient.initialize2(this);
            // The default map module for the share-a-location screen.
            new MeetSessionConfig().setMapType(ChatConfig.MapType.DEFAULT);

            // A base domain saved in preferences overrides the default taken from resources.
            String defaultDomain = SharedPrefsUtils.get(this, "key_pref_app_base_domain", getString(R.string.moxo_base_domain));
            MepClient.setupDomain2(defaultDomain, DomainOptions.create());
            MepClient.getClientDelegate().onEvent(this);
            MepClientInternal.setOfficeHourListener(this);
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            createNotificationChannels(getString(R.string.notification_channel_id));
            // Starts the 30-second loop with an immediate first pass. The message has no obj, so
            // it runs a full scan.
            timeoutHandler.sendEmptyMessage(100);

            // These callbacks drive the dialog re-showing in onActivityResumed and the cleanup in
            // onActivityDestroyed.
            registerActivityLifecycleCallbacks(this);
            // Only sets becomeForeground; onActivityResumed consumes the flag.
            Foreground.getInstance().addListener(new Foreground.ForegroundListener() {
                @Override
                public void onBecameForeground() {
                    becomeForeground = true;
                }

                @Override
                public void onBecameBackground() {
                    becomeForeground = false;
                }
            });

            ((MEPClientDelegate) MepClient.getClientDelegate()).setOnMeetLinkDetectedListener(new HandleJoinMeetListener());
            MeetLinkHandler.handlingEnabled = ConfigManager.getInstance().isEnabled(R.bool.enable_site_name);
            MeetFeatureConfig.getSettingsStore().setAddWebFileEnabled(ConfigManager.getInstance().isEnabled(R.bool.enable_add_web_file));
            if (UiUtils.isSiteNameEnabled(this)) {
                // The resource value goes to AccountManager in site-name mode and to
                // MepClientInternal otherwise, so only one of the two is set.
                AccountManager.defaultSessionTimeout = readSessionExpiredInterval();
                BinderNavigator.registerActivityClass(22, MultiMeetRingActivity.class);
                BinderNavigator.registerActivityClass(23, AddAccountActivity.class);
            } else {
                MepClientInternal.localSessionTimeout = readSessionExpiredInterval();
            }
            // Registered in both modes, unlike ids 22 and 23.
            BinderNavigator.registerActivityClass(24, MEPNotificationActivity.class);

            // start EventTrackManager
            EventTrackManager.getInstance().start();
        }
        super.onCreate();
    }

    /**
     * Handles a logout reported through MeetEvents, after leaving any live meeting. With
     * multi-account enabled it branches three ways: an expired session switches away from the
     * base-domain account, a foreground logout moves to the next account or the login page, and a
     * background logout only clears notifications. Without multi-account it shows login directly,
     * behind the generic expired dialog when the session expired. Every branch resets localUnlink.
     */
    @Override
    public void onClose() {
        Activity topActivity = AppManager.getInstance().currentActivity();
        Log.i(TAG, "onUserLoggedOut: top activity={}", topActivity);
        Log.d(TAG, "onUserLoggedOut: mIsSessionExpired={}, mIsLocalUnlink={}", sessionExpired, localUnlink);
        if (LiveMeetManager.isMeetInProgress()) {
            LiveMeetManager.getInstance().leaveMeet2(null);
        }
        AccountManager accountManager = AccountManager.getInstance();
        AccountEntity a = accountManager.getLastAccount();

        if (AppConfig.isMultiAccountEnabled()) {
            if (sessionExpired) {
                if (!localUnlink) {
                    // The current-user preference is cleared only when localUnlink is false.
                    SharedPrefsUtils.put(getApplicationContext(), AppContext.getInstance().getCurrentUserKey(), false);
                }

                Log.i(TAG, "onUserLoggedOut: session timeout for m0");
                String domain = ChatClientDelegateImpl.getInstance().getBaseDomain();
                // The account is looked up by the current base domain, so the switch starts from
                // the base-domain account.
                switchFromTimedOutAccount(topActivity, AccountManager.getInstance().getAccountByDomain(domain));
                localUnlink = false;
            } else if (Foreground.getInstance().isInForeground()) {
                // When isLoggingOut is true or there is no last account, the else branch below
                // queries for a logged-in account instead of switching.
                boolean isUnsolicitedLoggedOut = accountManager.isLoggingOut();
                Log.i(TAG, "onUserLoggedOut(), isUnsolicitedLoggedOut={}, lastAccount={}", isUnsolicitedLoggedOut, a);
                // Login is shown with isLogout true only when localUnlink is false.
                final boolean showLogin = !localUnlink;
                if (!localUnlink && a != null) {
                    unregisterNotifications(a.getDomain());
                }

                if (!isUnsolicitedLoggedOut && a != null) {
                    if (showLogin) {
                        SharedPrefsUtils.put(getApplicationContext(), AppContext.getInstance().getCurrentUserKey(), false);
                    }
                    // Moves from the last account to the next one. Removal of the last account
                    // leads to login plus a queued dialog, and a replaced account leads to the
                    // main window plus a queued dialog.
                    accountManager.switchToNextAccount2(a, new AccountManager.AccountOperationListener() {
                        @Override
                        public void onLastAccountRemoved(AccountEntity removedAccount) {
                            showLoginPage(showLogin);
                            TaskQueue.getInstance().enqueue(new ActivityTask() {

                                private static void deleteAndShowLogin(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    LoginNavigator.startLoginWithDomain(activity, account.getDomain(), true);
                                }

                                private static void deleteAndOpenUrl(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    UrlOpener.open(activity, account.getUrl(), null, null);
                                }

                                private static void deleteAndSwitch(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    AccountManager.getInstance().switchAccount2(activity, account);
                                }

                                @Override
                                public void run(Activity activity) {
                                    // While a switch is in progress, the account-deleted dialog is
                                    // shown instead. Either way the switching flag is cleared
                                    // after the dialog call.
                                    if (accountManager.isSwitching()) {
                                        accountManager.showAccountDeletedDialog(activity, removedAccount);
                                    } else {
                                        AccountManager.getInstance().showAccountLoggedOutDialog2(activity, removedAccount,
                                                (d, w) -> deleteAndShowLogin(removedAccount, activity, d, w),
                                                (d, w) -> deleteAndOpenUrl(removedAccount, activity, d, w),
                                                (d, w) -> deleteAndSwitch(removedAccount, activity, d, w),
                                                null);
                                    }
                                    // reset the switching status
                                    accountManager.setSwitching(false);
                                }
                            });
                        }

                        @Override
                        public void onOtherAccountRemoved(AccountEntity removedAccount) {

                        }

                        @Override
                        public void onAccountReplaced(AccountEntity removedAccount, AccountEntity nextAccount) {
                            MepClientInternal.showMEPWindow(topActivity);
                            TaskQueue.getInstance().enqueue(new ActivityTask() {

                                private static void deleteAndShowLogin(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    LoginNavigator.startLoginWithDomain(activity, account.getDomain(), true);
                                }

                                private static void deleteAndOpenUrl(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    UrlOpener.open(activity, account.getUrl(), null, null);
                                }

                                private static void deleteAndSwitch(AccountEntity account, Activity activity, DialogInterface dialog, int which) {
                                    AccountManager.getInstance().deleteAccount2(account, null);
                                    AccountManager.getInstance().switchAccount2(activity, account);
                                }

                                @Override
                                public void run(Activity activity) {
                                    // Same switching test as in onLastAccountRemoved, applied to
                                    // the replaced account.
                                    if (accountManager.isSwitching()) {
                                        accountManager.showAccountDeletedDialog(activity, removedAccount);
                                    } else {
                                        accountManager.showAccountLoggedOutDialog2(activity, removedAccount,
                                                (d, w) -> deleteAndShowLogin(removedAccount, activity, d, w),
                                                (d, w) -> deleteAndOpenUrl(removedAccount, activity, d, w),
                                                (d, w) -> deleteAndSwitch(removedAccount, activity, d, w),
                                                null);
                                    }
                                    // reset the switching status
                                    accountManager.setSwitching(false);
                                }
                            });
                        }

                        @Override
                        public void onError(int errorCode, String errorMessage) {

                        }
                    });
                } else {
                    if (!localUnlink) {
                        SharedPrefsUtils.put(getApplicationContext(), AppContext.getInstance().getCurrentUserKey(), false);
                    }

                    // Login opens only when the query finds no account still logged in.
                    accountManager.queryLoggedInAccount2(new Callback<AccountEntity>() {
                        @Override
                        public void onCompleted(AccountEntity loggedInAccount) {
                            if (loggedInAccount == null) {
                                showLoginPage(!localUnlink);
                            }
                        }

                        @Override
                        public void onError(int i, String s) {
                        }
                    }, true);
                    // The logging-out flag is cleared right after the query starts, without
                    // waiting for its callback.
                    accountManager.setLoggingOut(false);
                }
                localUnlink = false;
            } else {
                // In the background only notifications are cleared; the login page is not opened.
                AccountEntity lastAccount = accountManager.getLastAccount();
                if (!localUnlink && lastAccount != null) {
                    unregisterNotifications(lastAccount.getDomain());
                }
                localUnlink = false;

                Log.d(TAG, "onUserLoggedOut: app in background");
            }
        } else {
            if (sessionExpired) {
                Log.i(TAG, "onUserLoggedOut: session timeout for m1");
                if (!localUnlink) {
                    SharedPrefsUtils.put(getApplicationContext(), AppContext.getInstance().getCurrentUserKey(), false);
                    unregisterNotifications(null);
                }

                // With finishActivity true, a backgrounded app closes its task's activities
                // instead of showing login. In the foreground, login is opened with the generic
                // dialog queued behind it.
                runAfterSessionTimedOut(topActivity, () -> showLoginAfterM1Timeout(), true);
                localUnlink = false;
            } else {
                if (!localUnlink) {
                    unregisterNotifications(null);
                }
                // Login opens unless onboarding is already on top. The deleted dialog is queued
                // only when a switch was in progress.
                showLoginPage(!localUnlink);
                if (accountManager.isSwitching()) {
                    TaskQueue.getInstance().enqueue(new ActivityTask() {
                        @Override
                        public void run(Activity activity) {
                            accountManager.showAccountDeletedDialog(activity, a);
                        }
                    });
                }
                // reset the switching status
                accountManager.setSwitching(false);
                localUnlink = false;
            }
        }
    }

    /**
     * Clears biometric users for the domain; the single-account paths pass null.
     */
    private void unregisterNotifications(String domain) {
        BiometricPromptHelper.removeDomainUsers(getApplicationContext(), domain);
    }

    @Override
    public void onOfficeHourChanged(int i) {
        pendingModuleCode = i;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    /**
     * M0 notification dialog for the given account, built by MepClientInternal on the current
     * activity. Its button goes through onTimeoutDialogNegative, and its dismissal may finish the
     * ringer screen.
     */
    private void showSessionTimeoutDialog(AccountEntity a, Intent notificationIntent) {
        ringerDialog = MepClientInternal.showSessionExpiredDialogForAccount(AppManager.getInstance().currentActivity(),
                a, notificationIntent, (dialog, which) -> onTimeoutDialogNegative(a, notificationIntent, dialog, which),
                dialog -> finishRingerScreen(dialog));
    }

    /**
     * Backs the session-timeout checker that onCreate installs on AppContext.
     */
    private static boolean isBaseDomainTimedOut() {
        return AccountManager.isSessionTimedOut(ChatClientDelegateImpl.getInstance().getBaseDomain());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.d(TAG, "onActivityStarted(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), becomeForeground);
    }

    /**
     * Runs in order and returns at the first step that shows a billing dialog: pending office-hour
     * dialogs on onboarding, then the plan check on BaseActivity2. Next it re-shows an outstanding
     * session-expired dialog on an owning activity. Only on the first resume after returning to
     * the foreground does it run the meet-link check and the account-state check.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        // Read and cleared together, so only this resume counts as the return to the foreground.
        boolean justBecomeForeground = becomeForeground;
        becomeForeground = false;
        Log.d(TAG, "onActivityResumed(), activity={}, becomeForeground={}", activity.getClass().getSimpleName(), justBecomeForeground);
        if (activity instanceof OnBoardingActivity) {
            // pendingModuleCode is cleared only when the dialog was actually shown; otherwise it
            // waits for a later resume.
            if (pendingModuleCode == 80000) {
                if (showFragmentForSession(activity, 1)) {
                    // reset pendingModuleCode
                    pendingModuleCode = 0;
                    return;
                }
            } else if (pendingModuleCode == 80010) {
                if (showFragmentForSession(activity, 2)) {
                    // reset pendingModuleCode
                    pendingModuleCode = 0;
                    return;
                }
            }
        }

        if (activity instanceof BaseActivity2) {
            if (showFragmentForSession(activity, 3)) {
                return;
            }
        }

        boolean isDialogOwner = isDialogOwner(activity);
        Log.d(TAG, "onActivityResumed: dialog owner={}, mIsSessionExpired={}", isDialogOwner, sessionExpired);
        if (isDialogOwner) {
            // M0 re-shows the dialog for the earliest recorded account, and
            // showExpiredDialogForAccount returns early if one is already up. M1 re-shows the
            // generic dialog while sessionExpired holds.
            if (UiUtils.isSiteNameEnabled(this)) {
                AccountEntity a = getEarliestTimedOutAccount();
                if (a != null) {
                    showExpiredDialogForAccount(activity, a, null);
                }
            } else {
                if (sessionExpired) {
                    showSessionExpiredDialog(activity);
                }
            }
        }

        // Skipped on the splash screen and while MeetLinkHandler is already active.
        if (justBecomeForeground && !(activity instanceof SplashActivity) && !MeetLinkHandler.getInstance().isActive()) {
            notifyMepListener(activity);
        }

        if (justBecomeForeground) {
            // Let the splash page and linking-in page to complete the boarding
            if (activity instanceof SplashActivity || activity instanceof MoxoSchemeActivity || activity instanceof MEPNotificationActivity) {
                // pop up the account removal dialog later
                TaskQueue.getInstance().enqueue(new ActivityTask() {
                    @Override
                    public boolean shouldRun(Activity activity) {
                        // False for the splash, scheme and notification screens and for
                        // MXAlertDialog, so the check waits for another activity.
                        return !(activity instanceof MXAlertDialog) && !(activity instanceof SplashActivity) && !(activity instanceof MoxoSchemeActivity) && !(activity instanceof MEPNotificationActivity);
                    }

                    @Override
                    public void run(Activity activity) {
                        handleAllAccountState3(activity);
                    }
                });
            } else {
                handleAllAccountState3(activity);
            }
        }
    }

    /**
     * Shows BillingExpiredDialog with the given interval and returns true only in site-name mode
     * when the user's plan type is 200 or 300. The fragment manager comes from OnBoardingActivity,
     * or otherwise from a BaseActivity2 cast. Every caller passes one of those two types. Example:
     * plan 300 on a BaseActivity2 with interval 3 shows the dialog, and onActivityResumed returns
     * early.
     */
    private boolean showFragmentForSession(Activity activity, int interval) {
        if (UiUtils.isSiteNameEnabled(this) &&
                (SessionManager.getInstance().getSessionInfo().getUser().getPlanType() == 200 ||
                        SessionManager.getInstance().getSessionInfo().getUser().getPlanType() == 300)) {
            if (activity instanceof OnBoardingActivity) {
                BillingExpiredDialog.newInstance(interval).showDialog(((OnBoardingActivity) activity).getSupportFragmentManager());
            } else {
                BillingExpiredDialog.newInstance(interval).showDialog(((BaseActivity2) activity).getSupportFragmentManager());
            }
            return true;
        }
        return false;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Leaving any activity cancels a pending clipboard check in MeetLinkHandler.
        MeetLinkHandler.getInstance().cancelClipboardCheck();
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Do nothing
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Each dialog is dismissed only if its recorded owner is the destroyed activity. The
        // reference is then cleared so that later checks see no dialog.
        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing() && sessionTimeoutDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing session timeout dialog...");
            sessionTimeoutDialog.dismiss();
            sessionTimeoutDialog = null;
        }
        if (ringerDialog != null && ringerDialog.isShowing() && ringerDialog.getOwnerActivity() == activity) {
            Log.d(TAG, "onActivityDestroyed: dismissing current session timeout dialog...");
            ringerDialog.dismiss();
            ringerDialog = null;
        }
    }

    /**
     * Has three outcomes. If the activity is alive and the app is in the foreground, the block
     * runs. If it is alive but the app is in the background and finishActivity is true,
     * finishAffinity closes the activity and those below it in its task. Otherwise nothing
     * happens. Example: a backgrounded app with finishActivity false does nothing.
     */
    final void runAfterSessionTimedOut(@NonNull Activity activity, Runnable runnable, boolean finishActivity) {
        Log.d(TAG, "runAfterSessionTimedOut: finishAllActivities={}", finishActivity);
        if (!UiUtils.isActivityGone(activity) && Foreground.getInstance().isInForeground()) {
            Log.d(TAG, "runAfterSessionTimedOut: run block");
            if (runnable != null) {
                runnable.run();
            }
        } else if (!UiUtils.isActivityGone(activity) && finishActivity) {
            Log.d(TAG, "runAfterSessionTimedOut: app in background, finishing all activities...");
            ActivityCompat.finishAffinity(activity);
        }
    }

    /**
     * Used by this class and by SwitchTimeoutCallback; localUnlinkForM1 writes the field directly
     * instead.
     */
    final void setSessionExpired(boolean expired) {
        Log.d(TAG, "setSessionExpired: expired={}", expired);
        sessionExpired = expired;
    }

    /**
     * The domain, the notification intent and switchTo are passed straight to LoginNavigator.
     */
    private void showAddAccountPage(Context activity, String domain, Intent notificationIntent, boolean switchTo) {
        Log.d(TAG, "showAddAcctPage: ");
        LoginNavigator.startLoginWithNextTask(activity, domain, notificationIntent, switchTo);
    }

    /**
     * Opens login unless the add-account screen asked to stay and no expiry is pending. A saved
     * referrer register URI takes precedence and is used once: it is removed from preferences,
     * then opened in MoxoSchemeActivity. Otherwise onboarding starts in logout form unless it is
     * already the top activity.
     */
    final void showLoginPage(boolean isLogout) {
        Log.d(TAG, "showLoginPage: isFromLogout={}, mIsSessionExpired={}", isLogout, sessionExpired);
        if (AddAccountActivity.isStayOnAddAccountPage() && !sessionExpired) {
            Log.w(TAG, "showLoginPage: stay on adding account page!");
            return;
        }

        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showLoginPage: dismiss session timeout dialog");
            sessionTimeoutDialog.dismiss();
        }
        Activity topActivity = AppManager.getInstance().currentActivity();
        Log.d(TAG, "showLoginPage: topActivity={}", topActivity);
        // try to remove the base domain register referrer info
        String referrerRegisterUri = SharedPrefsUtils.get(this, "referrer_register_uri", "");
        if (!TextUtils.isEmpty(referrerRegisterUri)) {
            SharedPrefsUtils.remove(this, "referrer_register_uri");
            Intent moxoSchemeIntent = MoxoSchemeActivity.createIntent(this, Uri.parse(referrerRegisterUri), true);
            startActivity(moxoSchemeIntent);
        } else {
            if (!(topActivity instanceof OnBoardingActivity)) {
                Intent intent = OnBoardingActivity.createLogoutIntent(this, isLogout);
                startActivity(intent);
            }
        }
    }

    /**
     * Generic M1 dialog, shown only while MepClient is not linked. The Activity cast relies on
     * callers passing an activity, which onActivityResumed and SessionExpiredDialogAction both do.
     */
    final void showSessionExpiredDialog(Context activity) {
        if (activity == null) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        if (!MepClient.isLinked()) {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
            builder.setTitle(AppContext.getString(R.string.session_expired))
                    .setMessage(AppContext.getString(R.string.To_continue_please_log_in_again))
                    .setPositiveButton(AppContext.getString(R.string.Log_In), (d, w) -> onSessionExpiredPositive(d, w))
                    .setNegativeButton(AppContext.getString(R.string.Dismiss), (d, w) -> onSessionExpiredNegative(d, w))
                    .setCancelable(false);
            sessionTimeoutDialog = builder.show();
            sessionTimeoutDialog.setOnDismissListener(dialog -> onSessionExpiredDismissed(dialog));
            sessionTimeoutDialog.setOwnerActivity((Activity) activity);
        }
    }

    /**
     * Entry point for the per-account dialog. It refuses a non-Activity context and returns while
     * another timeout dialog is showing, queuing nothing, so the next resume tries again. The
     * account's group object is read first, and the dialog is shown whether that read succeeds or
     * fails.
     */
    final void showExpiredDialogForAccount(Context context, AccountEntity a, Intent notificationIntent) {
        if (!(context instanceof Activity)) {
            Log.w(TAG, "showSessionExpiredDialog: invalid context!");
            return;
        }

        if (sessionTimeoutDialog != null && sessionTimeoutDialog.isShowing()) {
            Log.d(TAG, "showSessionExpiredDialog: waiting for old dialog dismiss...");
            return;
        }

        Activity owner = (Activity) context;
        if (a != null) {
            Runnable showDialogRunnable = () -> showTimedOutAccountDialog(owner, a, context, notificationIntent);
            a.readGroupObject(new Callback<Void>() {
                @Override
                public void onError(int i, String s) {
                    Log.e(TAG, "readGroupObject: errorCode={}, message={}", i, s);
                    // run the block
                    showDialogRunnable.run();
                }

                @Override
                public void onCompleted(Void aVoid) {
                    // run the block
                    showDialogRunnable.run();
                }
            });
        } else {
            Log.w(TAG, "showSessionExpiredDialog: invalid account!");
        }
    }

    /**
     * Switches from the timed-out account to the next one, with a switching snackbar while it
     * runs. The snackbar reference stays empty when the activity is gone, and
     * SwitchTimeoutCallback checks for that before dismissing.
     */
    private void switchFromTimedOutAccount(@NonNull Activity activity, AccountEntity a) {
        Log.d(TAG, "switchFromCurrentTimeoutAccount: a={}, activity={}", a, activity);
        if (a != null) {
            AtomicReference<Snackbar> snackbarAtomicReference = new AtomicReference<Snackbar>(null);
            if (!UiUtils.isActivityGone(activity)) {
                snackbarAtomicReference.set(MepClientInternal.showSwitchingSnackbar(activity));
            }

            Log.d(TAG, "switchFromCurrentTimeoutAccount: switching to the next account...");
            // The timed-out account is also handed to the callback, which names it in the dialog
            // queued after the switch.
            AccountManager.getInstance().switchToNextAccount2(a, new SwitchTimeoutCallback(this, snackbarAtomicReference, activity, a));

            if (snackbarAtomicReference.get() != null) {
                snackbarAtomicReference.get().show();
            }
        } else {
            Log.w(TAG, "switchFromCurrentTimeoutAccount: invalid account!");
        }
    }
}
