package app.notify;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belrazo.binder.ui.common.BinderNavigator;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.util.Log;

import core.AppContext;

/**
 * Takes a tapped push notification to the screen it is about. The app's notification screen
 * (BinderNavigator key 24) reads the payload and opens the chat, meet or list; a payload that screen
 * already handled and hands back ("fromNormalMIA") opens the main window.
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
            MepClientInternal.showMEPWindow(context);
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
}
