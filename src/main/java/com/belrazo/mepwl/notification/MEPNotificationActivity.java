/*
 * Turns a tapped notification intent into navigation, then finishes itself. onCreate defers the
 * work until the app is ready: it either queues it on TaskQueue until onboarding or the main view
 * appears, or posts it one second later. handleIntent then sends the accept-to-join action to
 * handleAcceptToJoin and everything else to handleRemoteNotification, which parses the payload and
 * dispatches by loc key or chat id. The handlers open the target directly for the linked current
 * user, or first run a session check or account switch and resume in a callback.
 * finishNotification closes only this activity type, so handlers also accept host activities.
 */
package com.belrazo.mepwl.notification;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.util.DimenUtil;
import com.belrazo.binder.ui.vo.UserBinderVO;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepsdk.internal.dashboard.DashboardActivity;
import com.belrazo.mepsdk.internal.landing.MainActivity;
import com.belrazo.mepwl.R;
import com.belrazo.mepwl.onboarding.OnBoardingActivity;
import com.belrazo.mepwl.splash.SplashActivity;
import com.belrazo.sdk.client.impl.ChatClientDelegateImpl;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import app.binder.model.AccountEntity;
import config.AppConfig;
import core.AppContext;
import dalrarix.MeetErrorCode;
import app.deeplink.LoginNavigator;
import app.deeplink.MeetUtils;
import app.deeplink.SessionUtils;
import app.callback.AccountListInteractor;
import app.callback.Callback;
import app.callback.MeetManager;
import app.meet.MeetDetailsFragment;
import app.meet.join.VideoPreviewFragment;
import navigation.AppNavigator;
import notifications.NotificationsFragment;
import app.notify.NotificationController;
import app.notify.NotificationRouter;
import app.meet.incoming.RingCallManager;
import app.util.ActivityTask;
import app.util.MeetNavigator;
import app.util.TaskQueue;
import app.util.UrlOpener;

import org.parceler.Parcels;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;

public class MEPNotificationActivity extends AppCompatActivity {
    /**
     * Package-private so AcceptToJoinListener and AcceptToJoinFallbackCallback log under the same
     * tag.
     */
    static final String TAG = "MEPNotificationActivity";

    /**
     * handleIntent routes this action to handleAcceptToJoin; an intent with any other action, or
     * none, is treated as a remote notification payload.
     */
    private static final String ACTION_ACCEPT_TO_JOIN_MEET = "com.belrazo.action.ACCEPT_TO_JOIN_MEET";
    private static final String KEY_MEET_ID = "meetId";
    private static final String KEY_USER_ID = "userId";
    /**
     * meet_id is looked up in the map parsed by MepClient.parseRemoteNotification, while user_id
     * is read directly from the intent extras.
     */
    private static final String KEY_NOTIFICATION_MEET_ID = "meet_id";
    private static final String KEY_NOTIFICATION_USER_ID = "user_id";
    private static final String KEY_FEED_SEQUENCE = "feed_sequence";
    /**
     * Its presence in the parsed map makes handleRemoteNotification open a chat, but only after no
     * loc-key branch matched.
     */
    private static final String KEY_CHAT_ID = "chat_id";
    private static final String KEY_CHAT_ID_TODO = "todo_sequence";
    private static final String KEY_CHAT_ID_TRANSACTION = "transaction_sequence";
    private static final String KEY_CHAT_ID_SIGNATURE = "signature_equence";
    /**
     * objectType values sent with openChatInternal; an empty string is sent when none of the three
     * sequence keys is present.
     */
    private static final String KIND_TODO = "todo";
    private static final String KIND_TRANSACTION = "transaction";
    private static final String KIND_SIGNATURE = "signature";
    /**
     * handleMIA reads this extra as the meet id and compares it with the session key held by
     * VideoPreviewFragment.
     */
    private static final String KEY_SESSION_KEY = "session_key";
    /**
     * When this extra equals "true" ignoring case, the original_* loc keys are read instead of the
     * plain ones.
     */
    private static final String KEY_PRIVACY = "is_privacy";
    private static final String KEY_ORIGINAL_ACTION_LOC_KEY = "original_action_loc_key";
    private static final String KEY_ACTION_LOC_KEY = "action_loc_key";
    private static final String KEY_ORIGINAL_LOC_KEY = "original_loc_key";
    private static final String KEY_LOC_KEY = "loc_key";
    /**
     * loc_key values that go to handleNotificationForLocKey; they are tested before any action loc
     * key.
     */
    private static final String KEY_GIM = "GIM";
    private static final String KEY_GAMM = "GAMM";
    private static final String KEY_UCASM = "UCASM";
    private static final String KEY_UCAIM = "UCAIM";
    /**
     * action_loc_key values: MIA goes to handleMIA, MRMA to handleMeetReminder, and the five that
     * follow form the set that isMeetLocKey checks.
     */
    private static final String KEY_MIA = "MIA";
    private static final String KEY_MRMA = "MRMA";
    private static final String KEY_BHA = "BHA";
    private static final String KEY_CHA = "CHA";
    private static final String KEY_MVA = "MVA";
    private static final String KEY_MUA = "MUA";
    private static final String KEY_MCA = "MCA";
    /**
     * Parsed-map key for the scheduled start, given in milliseconds as text; openMeetNearTime
     * parses it.
     */
    private static final String MEP_KEY_SCHEDULED_START_TIME = "scheduled_start_time";

    /**
     * Bound to the looper of the thread that constructs the activity; onCreate uses it to run
     * handleIntent one second later.
     */
    private Handler handler = new Handler();
    /**
     * Marks the meet binder read, then lets safeSwitchAccount resolve the account found by key for
     * userId. AcceptToJoinListener then chooses between joining, a session check, an account
     * switch or finishing.
     */
    private static void handleAcceptToJoin(Activity activity, Intent intent) {
        if (intent == null) {
            Log.w(TAG, "handleAcceptToJoin: empty intent!");
            return;
        }

        String meetId = intent.getStringExtra(KEY_MEET_ID);
        String userId = intent.getStringExtra(KEY_USER_ID);

        // Runs before the account is resolved, so it happens whichever branch the listener takes,
        // cancel included.
        NotificationController.getInstance().markBinderRead(meetId);

        Log.d(TAG, "handleAcceptToJoin: meetId={}, userId={}, notificationIntent={}",
                meetId, userId, intent.getExtras());

        MepClientInternal.safeSwitchAccount(activity, new AccountListInteractor().findBinderByKey(userId),
                new AcceptToJoinListener(intent, meetId, userId, activity));
    }

    /**
     * Logout-and-switch action of the logged-out dialog: it deletes the stored account, then
     * starts login for that account's domain.
     */
    private static void onLogoutAndSwitch(AccountEntity accountEntity, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(accountEntity, null);
        LoginNavigator.startLoginWithDomain(activity, accountEntity.getDomain(), true);
    }

    /**
     * Opens a chat from a parsed notification map, either directly for the current user or after
     * switching to another user's account. openChat finishes the notification activity in both of
     * its callbacks.
     */
    private static void handleChatNotification(Map<String, String> result, String userId, Activity activity, Intent intent) {
        Log.d(TAG, "handleChatNotification: result={}, userId={}, activity={}, notificationIntent={}",
                result, userId, activity, intent);
        // The feed sequence stays 0 when the key is missing, empty or not a long: "42" gives 42,
        // "4x" gives 0.
        long fs = 0;
        String fss = result.get(KEY_FEED_SEQUENCE);
        if (!TextUtils.isEmpty(fss)) {
            try {
                fs = Long.parseLong(fss);
            } catch (NumberFormatException e) {
                fs = 0;
            }
        }

        // Order matters: a linked session is used as is, a timed-out one goes to the session check
        // before any switch, and only a plain logged-out state tries the next account.
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleChatNotification: current user is linked");
                openChat(activity, result, fs);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleChatNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AppConfig.canSwitchAccount(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleChatNotification: current user is unlinked");
            }
        } else {
            // fs is reassigned above, so it is not effectively final; this copy lets the anonymous
            // callback capture it.
            final long feedSequence = fs;
            // switchAccount calls this only after a successful switch, by which point finishing
            // has been requested and the MEP window refreshed; switch failures are handled inside
            // switchAccount.
            switchAccount(activity, userId, intent, new Callback(){

                @Override
                public void onCompleted(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    openChat(activity, result, feedSequence);
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errCode, msg);

                }
            });
        }
    }

    /**
     * Entry point once the app is ready; a null intent is ignored.
     */
    private static void handleIntent(Activity activity, Intent intent) {
        Log.d(TAG, "handleIntent: activity={}, intent={}", activity, intent);
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        Log.d(TAG, "handleIntent: action={}", action);
        if (ACTION_ACCEPT_TO_JOIN_MEET.equals(action)) {
            handleAcceptToJoin(activity, intent);
        } else {
            handleRemoteNotification(activity, intent);
        }
    }

    private static void openChat(Activity activity, Map<String, String> result, long feedSequence) {
        Log.d(TAG, "openChat: activity={}", activity);
        String chatId = result.get(KEY_CHAT_ID);
        String rs = "";
        long rid = 0;

        String rid_other = result.get(KEY_CHAT_ID_TODO);
        if (!TextUtils.isEmpty(rid_other)) {
            rs = KIND_TODO;
            rid = Long.parseLong(rid_other);
        } else {
            rid_other = result.get(KEY_CHAT_ID_TRANSACTION);
            if (!TextUtils.isEmpty(rid_other)) {
                rs = KIND_TRANSACTION;
                rid = Long.parseLong(rid_other);
            } else {
                rid_other = result.get(KEY_CHAT_ID_SIGNATURE);
                if (!TextUtils.isEmpty(rid_other)) {
                    rs = KIND_SIGNATURE;
                    rid = Long.parseLong(rid_other);
                }
            }
        }
        Bundle navigationArgs = new Bundle();
        navigationArgs.putString("objectType", rs);
        navigationArgs.putLong("objectSequence", rid);

        // Both outcomes finish the notification activity; MEPObjectNotFoundError only adds a
        // warning log.
        MepClientInternal.openChatInternal(chatId, feedSequence, navigationArgs, new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void resultObj) {
                finishNotification(activity);
            }

            @Override
            public void onError(int errCode, String msg) {
                if (errCode == MeetErrorCode.MEPObjectNotFoundError.getCode()) {
                    Log.w(TAG, "openChat: show main window");
                }
                finishNotification(activity);
            }
        });

    }

    /**
     * Handles an MIA action. If VideoPreviewFragment already holds a binder with the same session
     * key, nothing is routed. Otherwise the marked intent goes to NotificationRouter for a linked
     * or timed-out current user, and for another user when switching is enabled. A logged-out
     * current user is switched away from. Every path finishes the notification activity.
     */
    private static void handleMIA(String userId, Activity activity, Intent intent) {
        String meetId = intent.getStringExtra(KEY_SESSION_KEY);
        Log.d(TAG, "handleMIA: userId={}, meetId={}, activity={}, notificationIntent={}",
                userId, meetId, activity, intent);
        // Objects.equals also treats a null meetId as matching a binder whose session key is null.
        if (VideoPreviewFragment.sharedUserBinder != null && Objects.equals(meetId, VideoPreviewFragment.sharedUserBinder.getMeetSessionKey())) {
            Log.d(TAG, "handleMIA: ignore as meet is handling...");
            finishNotification(activity);
            return;
        }
        intent.putExtra("fromNormalMIA", true);

        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleMIA: current user is linked");
                NotificationRouter.route(intent);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleMIA: current user is session timeout");
                NotificationRouter.route(intent);
            } else if (AppConfig.isAccountSwitchEnabled()) {
                switchFromLoggedOutUser(activity, intent);
            }
        } else {
            if (AppConfig.isAccountSwitchEnabled()) {
                Log.d(TAG, "handleMIA: switching account...");
                NotificationRouter.route(intent);
            }
        }
        finishNotification(activity);
    }

    /**
     * Copies the binder into a UserBinderVO so Parceler can wrap it for the bundle, then shows
     * MeetDetailsFragment in the activity class BinderNavigator returns for 8.
     */
    private static void showMeetBinder(@NonNull UserBinder userBinder, Activity activity) {
        Bundle navigationArgs = new Bundle();
        UserBinderVO binderVO = new UserBinderVO();
        binderVO.copyFrom(userBinder);
        navigationArgs.putBoolean("arg_handler", true);
        navigationArgs.putParcelable("arg_meet_from_calendar", Parcels.wrap(binderVO));
        DimenUtil.showFragment(activity, BinderNavigator.getActivityClass(8), MeetDetailsFragment.class.getName(), navigationArgs);
    }

    /**
     * Handles an MRMA reminder. Without a meet id it opens home and finishes; otherwise it opens
     * the meet occurrence nearest the reminder time, directly or after an account switch.
     */
    private static void handleMeetReminder(final String meetId, final String userId, String timeAt, Activity activity, Intent intent) {
        if (TextUtils.isEmpty(meetId)) {
            AppNavigator.openHome(activity);
            finishNotification(activity);
            return;
        }
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleMRMM: current user is linked");
                openMeetNearTime(meetId, timeAt, activity);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleMRMM: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AppConfig.canSwitchAccount(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleMRMM: current user is unlinked");
            }
        } else {
            switchAccount(activity, userId, intent, new Callback(){

                @Override
                public void onCompleted(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    openMeetNearTime(meetId, timeAt, activity);
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errCode, msg);

                }
            });
        }
    }

    /**
     * Finds the occurrence of meetId whose scheduled start lies closest to startTime, searching
     * one day either side. A missing, unparseable or zero time falls back to openMeetBinder, which
     * queries the meet by id.
     */
    private static void openMeetNearTime(final String meetId, String startTime, final Activity activity) {
        if (TextUtils.isEmpty(startTime)) {
            openMeetBinder(meetId, activity);
            return;
        }
        final long eventTimeMillis;
        try {
            eventTimeMillis = Long.parseLong(startTime);
        } catch (Exception e) {
            openMeetBinder(meetId, activity);
            return;
        }
        if (eventTimeMillis == 0) {
            openMeetBinder(meetId, activity);
            return;
        }
        // 3600 * 24 * 1000 is 86,400,000, which fits in int before widening. Example: an event at
        // 1,000,000,000 gives the range 913,600,000 to 1,086,400,000.
        long startTimeMillis = eventTimeMillis - 3600 * 24 * 1000;// one day
        long endTimeMillis = eventTimeMillis + 3600 * 24 * 1000;

        new MeetManager().loadBindersInRange(startTimeMillis, endTimeMillis, new Callback<Collection<UserBinder>>(){

            @Override
            public void onCompleted(Collection<UserBinder> userBinders) {
                // Starting from Long.MAX_VALUE means the first qualifying binder always wins; a
                // later one replaces it only when strictly closer, so ties keep the earlier one.
                // Example: for an event at 1,000,000,000, starts at 999,000,000 (distance
                // 1,000,000) and 1,003,600,000 (distance 3,600,000) pick the first.
                long tempEventTime = Long.MAX_VALUE;// millis
                UserBinder tempMeet = null;
                for (UserBinder userBinder : userBinders) {
                    if (meetId.equals(userBinder.getMeetSessionKey())) {
                        long timeAt = userBinder.getScheduledStartTime();
                        // Binders without a positive scheduled start are skipped rather than
                        // compared.
                        if (timeAt <= 0) {
                            continue;
                        }
                        long temp = Math.abs(timeAt - eventTimeMillis);
                        if (temp < tempEventTime) {
                            tempMeet = userBinder;
                            tempEventTime = temp;
                        }
                    }
                }

                // With no matching occurrence in range it falls back to the single-meet query,
                // which finishes the notification itself.
                if (tempMeet == null) {
                    openMeetBinder(meetId, activity);
                } else {
                    showMeetBinder(tempMeet, activity);
                    finishNotification(activity);
                }
            }

            @Override
            public void onError(int errCode, String msg) {
                openMeetBinder(meetId, activity);
            }
        });
    }

    /**
     * Queries the meet binder by id behind a progress HUD. A found binder opens its details, while
     * a null result or an error opens home. Every outcome dismisses the HUD and finishes the
     * notification activity.
     */
    private static void openMeetBinder(String meetId, final Activity activity) {
        ProgressHudManager.showProgress(activity);
        LiveMeetManager.getInstance().queryMeetBinder(meetId, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder userBinder) {
                if (userBinder != null) {
                    showMeetBinder(userBinder, activity);
                } else {
                    AppNavigator.openHome(activity);
                }
                ProgressHudManager.dismiss2();
                finishNotification(activity);
            }

            @Override
            public void onError(int i, String s) {
                ProgressHudManager.dismiss2();
                AppNavigator.openHome(activity);
                finishNotification(activity);
            }
        });
    }

    /**
     * Handles the meet action loc keys: the linked current user lands on home, and the activity is
     * then finished. For another user, switchAccount finishes the activity and refreshes the MEP
     * window itself, so the callback here adds nothing.
     */
    private static void handleNormalNotification(String userId, Activity activity, Intent intent) {
        Log.d(TAG, "handleNormalNotification: userId={}, activity={}, notificationIntent={}",
                userId, activity, intent);
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleNormalNotification: current user is linked");
                AppNavigator.openHome(activity);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleNormalNotification: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AppConfig.canSwitchAccount(activity)){
                switchFromLoggedOutUser(activity, intent);
            }
            finishNotification(activity);
        } else {
            switchAccount(activity, userId, intent, new Callback(){

                @Override
                public void onCompleted(Object o) {

                }

                @Override
                public void onError(int errCode, String msg) {

                }
            });
        }
    }

    /**
     * Opens the notifications list for the loc keys in handleRemoteNotification's first branch,
     * directly for the linked current user or after a switch for another user.
     */
    private static void handleNotificationForLocKey(String userId, Activity activity, Intent intent) {
        if (MepClientInternal.isCurrentUserIntent(intent)) {
            if (MepClient.isLinked()) {
                Log.d(TAG, "handleNotificationForLocKey: current user is linked");
                DimenUtil.showFragmentWithTitle(activity, BinderNavigator.getActivityClass(8), NotificationsFragment.class.getName(), null, NotificationsFragment.class.getSimpleName());
                finishNotification(activity);
            } else if (MepClientInternal.isCurrentSessionTimeout(intent)) {
                Log.d(TAG, "handleNotificationForLocKey: current user is session timeout");
                showSessionExpiredDialog(activity, intent);
            } else if (AppConfig.canSwitchAccount(activity)) {
                switchFromLoggedOutUser(activity, intent);
            } else {
                Log.d(TAG, "handleNotificationForLocKey: current user is unlinked");
            }
        } else {
            switchAccount(activity, userId, intent, new Callback(){

                @Override
                public void onCompleted(Object o) {
                    Log.d(TAG, "switchAccount: success");
                    DimenUtil.showFragmentWithTitle(activity, BinderNavigator.getActivityClass(8), NotificationsFragment.class.getName(), null, NotificationsFragment.class.getSimpleName());
                    finishNotification(activity);
                }

                @Override
                public void onError(int errCode, String msg) {
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errCode, msg);
                }
            });
        }
    }

    /**
     * Passes the intent to SessionUtils.sendSessionTimeoutCheck, then finishes the notification
     * activity; it is package-private so AcceptToJoinListener can call it.
     */
    static void showSessionExpiredDialog(Activity activity, Intent intent) {
        Log.d(TAG, "showSessionExpiredDialog: activity={}", activity);
        SessionUtils.sendSessionTimeoutCheck(intent);
        finishNotification(activity);
    }

    /**
     * Reads the target user from the user_id extra, parses the payload asynchronously and
     * dispatches the result. The loc key is tested first, then the action loc key, then chat
     * presence, so an MIA action with loc key GIM goes to handleNotificationForLocKey. A parse
     * error, a null map or an unmatched payload only finishes the activity.
     */
    private static void handleRemoteNotification(Activity activity, Intent intent) {
        Log.d(TAG, "handleRemoteNotification: ");
        final String userId = intent.getStringExtra(KEY_NOTIFICATION_USER_ID);
        MepClient.parseRemoteNotification(intent, new ApiCallback<Map<String, String>>() {
            @Override
            public void onError(int errCode, String msg) {
                Log.e(TAG, "parseRemoteNotification: errorCode={}, errorMsg={}", errCode, msg);
                finishNotification(activity);
            }

            @Override
            public void onCompleted(Map<String, String> result) {
                Log.i(TAG, "parseRemoteNotification: result={}", result);
                if (result == null) {
                    finishNotification(activity);
                    return;
                }
                boolean hasChat = result.containsKey(KEY_CHAT_ID);

                boolean isPrivacy = "true".equalsIgnoreCase(intent.getStringExtra(KEY_PRIVACY));
                String actionLocKey = intent.getStringExtra(isPrivacy ? KEY_ORIGINAL_ACTION_LOC_KEY : KEY_ACTION_LOC_KEY);
                String locKey = intent.getStringExtra(isPrivacy ? KEY_ORIGINAL_LOC_KEY : KEY_LOC_KEY);
                if (KEY_GIM.equals(locKey) ||KEY_GAMM.equals(locKey) ||KEY_UCASM.equals(locKey) ||KEY_UCAIM.equals(locKey)) {
                    handleNotificationForLocKey(userId, activity, intent);
                } else if (KEY_MIA.equals(actionLocKey)) {
                    handleMIA(userId, activity, intent);
                } else if (KEY_MRMA.equals(actionLocKey)) {
                    String timeAt = result.get(MEP_KEY_SCHEDULED_START_TIME);
                    handleMeetReminder(result.get(KEY_NOTIFICATION_MEET_ID), userId, timeAt, activity, intent);
                } else if (isMeetLocKey(actionLocKey)) {
                    handleNormalNotification(userId, activity, intent);
                } else if (hasChat) {
                    handleChatNotification(result, userId, activity, intent);
                } else {
                    finishNotification(activity);
                }
            }
        });
    }

    /**
     * Switches to the stored account whose id is userId while a snackbar is shown; if no such
     * account exists it only finishes. The callback hears only of success, through
     * onCompleted(null); failures are handled here.
     */
    static void switchAccount(Activity activity, String userId, Intent intent, final Callback callback) {
        Log.d(TAG, "switchAccount: ");
        AccountEntity account = new AccountListInteractor().findBinderById(userId);
        if (account != null) {
            final Snackbar switchingSnackbar = MepClientInternal.showSwitchingSnackbar(activity);
            Callback switchCallback = new Callback<Void>() {
                @Override
                public void onCompleted(Void resultObject) {
                    Log.i(TAG, "switchAccount: success");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    finishNotification(activity);
                    // API level 28 and above refresh with false, older levels with true.
                    if (Build.VERSION.SDK_INT >= 28) {
                        MepClientInternal.showMEPWindowWithRefresh(activity, false);
                    } else {
                        MepClientInternal.showMEPWindowWithRefresh(activity, true);
                    }

                    // Runs after finishNotification, so continuations such as openChat work with
                    // an activity that is already finishing.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errCode, String msg) {
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    Log.e(TAG, "switchAccount: errorCode={}, message={}", errCode, msg);
                    // Error 408 runs the session check, 2085 shows the logged-out dialog for the
                    // target account, and any other code just finishes.
                    if (errCode == 408) {
                        showSessionExpiredDialog(activity, intent);
                        finishNotification(activity);
                    } else if (errCode == 2085) {
                        switchToAccount(activity, account, intent);
                    } else {
                        finishNotification(activity);
                    }
                }
            };
            MepClientInternal.safeSwitchAccount(activity, account, new MepClientInternal.AccountSwitchListener() {
                @Override
                public void onAccountReady(AccountEntity account) {
                    // The snackbar appears only once safeSwitchAccount reports the account ready;
                    // a cancel finishes without showing it.
                    switchingSnackbar.show();
                    AccountManager.getInstance().switchAccount2(account, false, switchCallback);
                }

                @Override
                public void onCancel() {
                    finishNotification(activity);
                }
            });
        } else {
            finishNotification(activity);
        }
    }

    private static boolean isMeetLocKey(@Nullable String locKey) {
        return KEY_BHA.equals(locKey) ||
                KEY_CHA.equals(locKey) ||
                KEY_MVA.equals(locKey) ||
                KEY_MUA.equals(locKey) ||
                KEY_MCA.equals(locKey);
    }

    /**
     * Joins meetId once its binder loads; a null or ended meet is dropped silently. An acceptable
     * meet is started and, unless MeetNavigator opened it, joined with the meet flags applied;
     * otherwise ringing starts for userId. Callers finish the notification activity before or
     * right after this call, so the callbacks use the application context.
     */
    static void acceptToJoin(final String meetId, String userId) {
        Log.i(TAG, "acceptToJoin: meetId={}", meetId);
        LiveMeetManager.getInstance().queryMeetBinder(meetId, true,
                new Callback<UserBinder>() {
                    @Override
                    public void onCompleted(UserBinder userBinder) {
                        Log.d(TAG, "retrieveMeetBinder(), onCompleted");

                        if (userBinder == null || userBinder.isMeetEnded()) {
                            return;
                        }

                        if (MepClientInternal.canAccept(userBinder)) {
                            MeetUtils.startMeet(userBinder);
                            // A true result means MeetNavigator already opened the meet, so the
                            // explicit join below is skipped.
                            if (MeetNavigator.openMeetBinder(userBinder, AppContext.getContext())){
                                return;
                            }
                            LiveMeetManager.getInstance().applyMeetFlags(true, false);
                            MepClient.joinMeetById(meetId, new ApiCallback<Void>() {
                                @Override
                                public void onCompleted(Void result) {

                                }

                                @Override
                                public void onError(int errCode, String msg) {
                                    Log.e(TAG, "joinMeetById(), errorCode={}, message={}", errCode, msg);
                                    DimenUtil.showToast(AppContext.getContext(), R.string.Join_Failed);
                                }
                            });
                        } else {
                            RingCallManager.getInstance().startRingForBinder(userBinder, userId, true);
                        }
                    }

                    @Override
                    public void onError(int errCode, String msg) {
                        Log.e(TAG, "retrieveMeetBinder(), errorCode={}, message={}", errCode, msg);
                        DimenUtil.showToast(AppContext.getContext(), R.string.Join_Failed);
                    }
                });
    }

    /**
     * Leaves the logged-out account of the current base domain by switching to the next stored
     * account. Without a base domain or a matching account it only logs. If no other account
     * remains, the logged-out dialog for the last one is shown on hostActivity. If another account
     * replaces it, the old account's dialog is queued and the MEP window refreshed.
     */
    static void switchFromLoggedOutUser(final Activity hostActivity, final Intent intent) {
        String currentBaseDomain = ChatClientDelegateImpl.getInstance().getBaseDomain();
        Log.d(TAG, "switchFromCurrentLoggedOutUser: baseDomain={}", currentBaseDomain);
        AccountEntity currentAcct = AccountManager.getInstance().getAccountByDomain(currentBaseDomain);
        Log.d(TAG, "switchFromCurrentLoggedOutUser: currentAcct={}", currentAcct);
        if (!TextUtils.isEmpty(currentBaseDomain) && currentAcct != null) {
            Log.d(TAG, "switchFromCurrentLoggedOutUser: last account is logged out, switching to the next...");
            final Snackbar switchingSnackbar = MepClientInternal.showSwitchingSnackbar(hostActivity);
            switchingSnackbar.show();
            AccountManager.getInstance().switchToNextAccount2(currentAcct, new AccountManager.AccountOperationListener(){

                @Override
                public void onLastAccountRemoved(AccountEntity lastAcct) {
                    Log.d(TAG, "onLoggedOut: ");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    switchToAccount(hostActivity, lastAcct, intent);
                }

                @Override
                public void onAccountReplaced(final AccountEntity oldAcct, final AccountEntity newAcct) {
                    Log.d(TAG, "onSwitched: ");
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    // shouldRun accepts any activity, so the dialog appears on the next activity
                    // TaskQueue offers rather than on hostActivity, which some callers finish
                    // right after this call.
                    TaskQueue.getInstance().enqueue(new ActivityTask() {

                        @Override
                        public boolean shouldRun(Activity activity) {
                            return true;
                        }

                        @Override
                        public void run(Activity activity) {
                            switchToAccount(activity, oldAcct, intent);
                        }
                    });
                    if (Build.VERSION.SDK_INT >= 28) {
                        MepClientInternal.showMEPWindowWithRefresh(hostActivity, false);
                    } else {
                        MepClientInternal.showMEPWindowWithRefresh(hostActivity, true);
                    }
                }

                @Override
                public void onOtherAccountRemoved(AccountEntity accountEntity) {

                }

                @Override
                public void onError(int errCode, String msg) {
                    if (switchingSnackbar != null && switchingSnackbar.isShown()) {
                        switchingSnackbar.dismiss();
                    }
                    Log.e(TAG, "switchFromCurrentLoggedOutUser: errorCode={}, message={}", errCode, msg);
                    finishNotification(hostActivity);
                }
            });
        } else {
            Log.w(TAG, "switchFromCurrentLoggedOutUser: cannot switch!");
        }
    }

    /**
     * Remove action of the logged-out dialog: it deletes the stored account, then opens its logout
     * URL.
     */
    private static void onRemoveAccount(AccountEntity accountEntity, Activity activity, DialogInterface dialog, int which) {
        AccountManager.getInstance().deleteAccount2(accountEntity, null);
        UrlOpener.open(activity, accountEntity.getLogoutUrl(), null, null);
    }

    /**
     * Only an MEPNotificationActivity is finished; an onboarding, main or dashboard activity
     * passed in by a TaskQueue task stays open.
     */
    static void finishNotification(Activity activity) {
        Log.d(TAG, "finishNotificationActivity: activity={}", activity);
        if (activity instanceof MEPNotificationActivity) {
            activity.finish();
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is added only for an Application context, because Android requires it
     * when an activity is started from outside an activity.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MEPNotificationActivity.class);
        if (context instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Without a linked session, it queues the intent for OnBoardingActivity behind the splash
     * screen or handles it a second later, and finishes at once either way. With a session and no
     * main view, it queues the intent for MainActivity or DashboardActivity behind the splash
     * screen. Otherwise it stays open and handles the intent a second later.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_notification_holder);

        final Intent intent = getIntent();
        Log.d(TAG, "onCreate: intent={}", intent);

        if (!MepClient.isLinked()) {
            Log.d(TAG, "onCreate: not logged in");
            if (AppNavigator.isOnboardingRequired(this)) {
                // The task keeps the intent in its own field; run passes the matched onboarding
                // activity, which finishNotification leaves open.
                TaskQueue.getInstance().enqueue(new ActivityTask(intent) {

                    @Override
                    public boolean shouldRun(Activity activity) {
                        Log.d(TAG, "match: activity={}", activity);
                        return activity instanceof OnBoardingActivity;
                    }

                    @Override
                    public void run(Activity activity) {
                        handleIntent(activity, this.intent);
                    }
                });

                startActivity(SplashActivity.createIntent(this));
            } else {
                handler.postDelayed(()->{
                    handleDelayedIntent(intent);
                }, 1000);
            }
            finish();
            return;
        }
        // Checked only on the linked path; on the unlinked path a null intent reaches
        // handleIntent, which ignores it.
        if (intent == null) {
            finish();
            return;
        }

        boolean mainViewAbsent = AppNavigator.isMainViewAbsent(this);
        Log.d(TAG, "onCreate: mainViewAbsent={}", mainViewAbsent);
        if (mainViewAbsent) {
            TaskQueue.getInstance().enqueue(new ActivityTask(intent) {

                @Override
                public boolean shouldRun(Activity activity) {
                    Log.d(TAG, "match: activity={}", activity);
                    return activity instanceof MainActivity || activity instanceof DashboardActivity;
                }

                @Override
                public void run(Activity activity) {
                    Log.d(TAG, "run: activity={}", activity);
                    handleIntent(activity, this.intent);
                }
            });
            startActivity(SplashActivity.createIntent(this));
            finish();
        } else {
            // Here the activity stays open on its holder layout until a handler calls
            // finishNotification.
            handler.postDelayed(()->{
                handleDelayedMainIntent(intent);
            }, 1000);
        }
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy: ");
        super.onDestroy();
    }

    /**
     * Dismissing the logged-out dialog finishes the passed activity only if it is a notification
     * activity.
     */
    private static void onDialogDismissed(Activity activity, DialogInterface dialog) {
        finishNotification(activity);
    }

    /**
     * Shows the logged-out dialog for the account with handlers, in argument order, for confirm
     * (login carrying the intent), remove (delete and open the logout URL), logout-and-switch
     * (delete and log in to its domain) and dismissal (finish).
     */
    private static void switchToAccount(final Activity activity, final AccountEntity account, final Intent intent) {
        AccountManager.getInstance().showAccountLoggedOutDialog2(activity, account, (dialog, which) ->
                        onSwitchAccountConfirmed(activity, account, intent, dialog, which),
                (dialog, which) -> onRemoveAccount(account, activity, dialog, which),
                (dialog, which) -> onLogoutAndSwitch(account, activity, dialog, which),
                dialog -> onDialogDismissed(activity, dialog));
    }

    /**
     * Instance wrappers for the lambdas posted in onCreate; both pass this activity to
     * handleIntent.
     */
    private void handleDelayedIntent(Intent intent) {
        handleIntent(this, intent);
    }

    private void handleDelayedMainIntent(Intent intent) {
        handleIntent(this, intent);
    }

    /**
     * Confirm action of the logged-out dialog: it starts login for the account's domain and passes
     * the notification intent to the login flow.
     */
    private static void onSwitchAccountConfirmed(final Activity activity, final AccountEntity account, final Intent intent, DialogInterface dialog, int which) {
        LoginNavigator.startLoginWithNextTask(activity, account.getDomain(), intent, true);
    }
}
