/*
 * Tracks the most recently resumed activity and whether the app process is in the foreground, and
 * reports changes to one listener. After register hooks it into the application's lifecycle
 * callbacks, onActivityResumed records the top activity and onActivityDestroyed clears it when
 * that same activity goes away. onActivityResumed and onActivityStopped also ask the
 * ActivityManager whether this package's process has foreground importance. They fire
 * onForegroundChanged only when that answer differs from the stored flag. A single lazily created
 * instance holds this state.
 */
package meet.session;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.belrazo.util.Log;

import java.util.List;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Created on the first getInstance call.
     */
    private static ActivityTracker instance;

    private static String TAG = ActivityTracker.class.getSimpleName();

    protected ActivityListener listener;
    protected Application application;

    protected Activity topActivity;
    /**
     * Starts false, so the first check that finds the app in the background reports a change.
     */
    protected boolean inBackground;

    public interface ActivityListener {
        void onActivityChanged(boolean background, Activity topActivity);
        void onForegroundChanged(boolean background, Activity topActivity);
    }

    public static ActivityTracker getInstance() {
        Log.w(TAG, "getInstance");
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    /**
     * Returns false before register has set the application, when the process list is unavailable,
     * or when no running process with this package name has foreground importance.
     */
    private boolean isAppInForeground() {
        if(application == null) return false;

        ActivityManager am = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(application.getPackageName())
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    public Activity getTopActivity() {
        Log.w(TAG, "getTopActivity mTopActivity=" + topActivity);
        return topActivity;
    }

    public static ActivityTracker instance() {
        return getInstance();
    }

    public Activity currentActivity() {
        return getTopActivity();
    }

    /**
     * Returns the top activity as a context, so it is null when no activity is tracked.
     */
    public android.content.Context getCurrentContext() {
        return getTopActivity();
    }

    // Register the application instance.
    public void register(Application application) throws Exception {
        // Throws on null after storing it; lifecycle callbacks are registered only for a non-null
        // application.
        this.application = application;
        if (application == null) {
            throw new Exception("Invalid Application Context!");
        }

        // Monitor activity life cycles.
        application.registerActivityLifecycleCallbacks(this);
    }

    private ActivityTracker() {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Log.w(TAG, "onActivityStopped activity=" + activity);
        // Compared with the stored flag so that the listener hears only transitions, not every
        // stop.
        boolean background = !isAppInForeground();
        if(background != inBackground) {
            inBackground = background;
            if (listener != null) {
                listener.onForegroundChanged(inBackground, topActivity);
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Log.w(TAG, "onActivityDestroyed activity=" + activity);
        // Only the activity currently tracked as top clears it; destroying any other activity
        // leaves the top unchanged and notifies no one.
        if(topActivity == activity) {
            topActivity = null;
            if (listener != null) {
                listener.onActivityChanged(inBackground, topActivity);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.w(TAG, "onActivityCreated activity=" + activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Log.w(TAG, "onActivityPaused activity=" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Log.w(TAG, "onActivityResumed activity=" + activity);
        // The activity change is reported before the foreground check, with the flag as it stood
        // before this resume.
        topActivity = activity;
        if (listener != null) {
            listener.onActivityChanged(inBackground, topActivity);
        }

        boolean background = !isAppInForeground();

        if(background != inBackground) {
            inBackground = background;
            if (listener != null) {
                listener.onForegroundChanged(inBackground, topActivity);
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Log.w(TAG, "onActivitySaveInstanceState activity=" + activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Log.w(TAG, "onActivityStarted activity=" + activity);
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Only one listener is kept; setting another replaces it, and null stops notifications.
     */
    public void setListener(ActivityListener listener) {
        this.listener = listener;
    }
}
