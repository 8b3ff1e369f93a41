package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belrazo.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import core.AppContext;

/**
 * Process-wide singleton that reports app foreground and background changes through
 * ProcessLifecycleOwner and remembers the last started activity.
 */
public class Foreground implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    public interface ForegroundListener {

        void onBecameForeground();

        void onBecameBackground();
    }

    private static volatile Foreground instance = null;

    private boolean isForeground = false, becameForeground = false;
    /**
     * CopyOnWriteArrayList lets listeners add or remove themselves while being notified. Each
     * notification loop works on a snapshot of the list.
     */
    private final List<ForegroundListener> listeners = new CopyOnWriteArrayList<>();

    private Activity lastActivity;

    public static Foreground getInstance() {
        return ensureInstance();
    }

    /**
     * Double-checked locking on the volatile field means the observers are registered exactly
     * once. This requires the AppContext application to be available on the first call.
     */
    public static Foreground ensureInstance() {
        if (instance == null) {
            synchronized (Foreground.class) {
                if (instance == null) {
                    instance = new Foreground();
                    ProcessLifecycleOwner.get().getLifecycle().addObserver(instance);
                    AppContext.getInstance().getApplication().registerActivityLifecycleCallbacks(instance);
                }
            }
        }
        return instance;
    }

    private void updateState(boolean isForeground) {
        Log.d("Foreground", "updateState(), mIsForeground={}, isForeground={}", this.isForeground, isForeground);
        this.isForeground = isForeground;
        if (this.isForeground) {
            for (ForegroundListener l : listeners) {
                l.onBecameForeground();
            }
            // Set on every transition to foreground. It is cleared only in onActivityStarted,
            // never when the app goes to the background.
            becameForeground = true;
        } else {
            for (ForegroundListener l : listeners) {
                l.onBecameBackground();
            }
        }
    }

    public void addListener(@NonNull ForegroundListener listener) {
        // Duplicates, judged by equals, are ignored, so a listener is notified once per change.
        if (listeners.indexOf(listener) == -1) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityCreated(@NonNull final Activity activity,
                                  @Nullable Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (lastActivity == activity) {
            String text = "";
            if (lastActivity != null) {
                text = lastActivity.toString();
            }
            // mask "password" in activity names before logging
            if (text.toLowerCase().contains("password")) {
                text = text.toLowerCase().replace("password", "***");
            }
            Log.d("Foreground", "onActivityDestroyed: reset last activity ({})", text);
            lastActivity = null;
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity,
                                            @NonNull Bundle bundle) {
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        String text = activity.toString();
        if (text.toLowerCase().contains("password")) {
            text = text.toLowerCase().replace("password", "***");
        }
        String last = "";
        if (lastActivity != null) {
            last = lastActivity.toString();
        }
        if (last.toLowerCase().contains("password")) {
            last = last.toLowerCase().replace("password", "***");
        }
        Log.d("Foreground", "onActivityStarted(), activity={}, mLastActivity={}, mIsForeground={}"
                , text, last, isForeground);
        // Starting a different activity while in the foreground clears becameForeground. The flag
        // therefore stays true only until the first activity switch after coming to the
        // foreground.
        if (lastActivity != null) {
            if (lastActivity != activity) {
                if (isForeground) {
                    Log.d("Foreground", "onActivityStarted: set becameForeground to false");
                    becameForeground = false;
                }

            }
        }
        lastActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
    }

    /**
     * ProcessLifecycleOwner sends ON_STOP with a short delay after the last activity stops, so
     * configuration changes don't report background.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.d("Foreground", "onAppBackgrounded: ");
        updateState(false);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.d("Foreground", "onAppForegrounded: ");
        updateState(true);
    }

    public boolean isInBackground() {
        return !isForeground;
    }

    public boolean isInForeground() {
        return isForeground;
    }

    public void removeListener(@NonNull ForegroundListener listener) {
        listeners.remove(listener);
    }

    public boolean isBackground() {
        return isInBackground();
    }

    /**
     * Starts tracking activities (same as ensureInstance).
     */
    public static Foreground init() {
        return ensureInstance();
    }
}
