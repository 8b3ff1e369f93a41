package app.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import app.binder.model.MeetDetails;
import app.callback.AccountListInteractor;
import app.callback.Callback;
import app.meet.incoming.RingCallManager;
import core.AppContext;

/**
 * Takes a tapped push notification to the screen it is about. The app's notification screen
 * (BinderNavigator key 24) reads the payload and opens the chat, meet or list; an incoming meet alert
 * it hands back ("fromNormalMIA") rings for the meet when it is the signed-in user's or another
 * signed-in account's (the multi-account ring screen), else opens the main window.
 */
public final class NotificationRouter {
    private static final String TAG = "NotificationRouter";
    private static final int KEY_NOTIFICATION_ACTIVITY = 24;

    private NotificationRouter() {
    }

    public static void route(Intent intent) {
        Activity activity = AppContext.getCurrentActivity();
        route(activity != null ? activity : AppContext.getContext(), intent);
    }

    public static void route(Context context, Intent intent) {
        Log.d(TAG, "route: intent={}", intent);
        if (context == null || intent == null) {
            return;
        }
        if (intent.getBooleanExtra("fromNormalMIA", false)) {
            String meetKey = intent.getStringExtra("session_key");
            String userId = MepClientInternal.getUserIdFromIntent(intent);
            if (MepClientInternal.isCurrentUserIntent(intent) && !TextUtils.isEmpty(meetKey)) {
                ringForMeet(context, meetKey, userId);
            } else if (!TextUtils.isEmpty(meetKey) && new AccountListInteractor().findBinderById(userId) != null) {
                ringForAccount(context, meetKey, userId);
            } else {
                MepClientInternal.showMEPWindow(context);
            }
            return;
        }
        Intent target = new Intent(context, BinderNavigator.getActivityClass(KEY_NOTIFICATION_ACTIVITY));
        target.setAction(intent.getAction());
        if (intent.getExtras() != null) {
            target.putExtras(intent.getExtras());
        }
        if (!(context instanceof Activity)) {
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(target);
    }

    /** An incoming meet alert of the signed-in user: rings for the meet (the ring screen answers it). */
    private static void ringForMeet(Context context, String meetKey, String userId) {
        LiveMeetManager.getInstance().queryMeetBinder(meetKey, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meet) {
                RingCallManager.getInstance().startRingForBinder(meet, userId, false);
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "ringForMeet: code={}, msg={}", errorCode, message);
                MepClientInternal.showMEPWindow(context);
            }
        });
    }

    /** An incoming meet alert of another signed-in account: finds the meet for that account and rings for it. */
    private static void ringForAccount(Context context, String meetKey, String userId) {
        LiveMeetManager.getInstance().retrieveMeetBinderByAccount(userId, meetKey, new Callback<MeetDetails>() {
            @Override
            public void onCompleted(MeetDetails meet) {
                if (meet != null) {
                    RingCallManager.getInstance().startRingForUser(meet, userId, false, true);
                } else {
                    MepClientInternal.showMEPWindow(context);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.w(TAG, "ringForAccount: code={}, msg={}", errorCode, message);
                MepClientInternal.showMEPWindow(context);
            }
        });
    }
}
