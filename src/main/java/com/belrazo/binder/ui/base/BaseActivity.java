/*
 * Base for the app's activities that ties each instance into app-wide services. It reports
 * attachment to an optional hook listener, registers with AppManager in onCreate and unregisters
 * in onDestroy, applies the branding theme, and hides the keyboard on pause. On each resume it
 * runs the queued ActivityTasks from TaskQueue that accept this activity. Tasks that do not run
 * are put back in the queue for a later resume of this or another activity.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.branding.BrandingManager;
import app.hook.ActivityHooks;
import app.util.ActivityTask;
import app.util.AppManager;
import app.util.TaskQueue;

import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";
    /**
     * Created with the constructing thread's looper, which for an activity is the main thread.
     */
    private Handler mHandler = new Handler();

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        if (ActivityHooks.getListener() != null) {
            ActivityHooks.getListener().onActivityAttached(this);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppManager.getInstance().pushActivity(this);

        final Resources.Theme theme = getTheme();
        // The second argument forces the branding style's attributes to replace values already set
        // by the activity's existing theme.
        theme.applyStyle(BrandingManager.getInstance().getThemeRes(this), true);
        // An activity with no label of its own would take the app's name as its title, and the
        // toolbar it makes its action bar would show that name instead of the screen's own title.
        if (TextUtils.equals(getTitle(), getApplicationInfo().loadLabel(getPackageManager()))) {
            setTitle(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the pushActivity call in onCreate.
        AppManager.getInstance().removeActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        View v = findViewById(android.R.id.content);
        UiUtils.hideSoftKeyboard(this, v);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume: ");
        super.onResume();
        // Posting defers task processing until onResume and the current main-thread message have
        // finished, so tasks run on a fully resumed activity.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                consumeMXEvent();
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged: hasFocus={}", hasFocus);
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void consumeMXEvent() {
        // Collects the tasks that cannot run now, in the order they were dequeued.
        final ConcurrentLinkedQueue<ActivityTask> pendingEvents = new ConcurrentLinkedQueue<>();

        // Tasks that a running task enqueues during this loop are also picked up. The loop stops
        // when the queue reports nothing pending or dequeue returns null.
        while (TaskQueue.getInstance().hasPending()) {
            final ActivityTask event = TaskQueue.getInstance().dequeue();
            if (event == null) {
                break;
            }
            // A task that does not accept this activity is kept for another one.
            if (event.shouldRun(this) == false) {
                pendingEvents.add(event);
                Log.d(TAG, "consumeMXEvent: {} not matched", getClass().getSimpleName());
                continue;
            }
            // A finishing activity keeps the tasks meant for it, so they can run on a later
            // resume.
            if (this.isFinishing()) {
                Log.i(TAG, "consumeMXEvent(), {} is finishing", this);
                pendingEvents.add(event);
                continue; // waiting for next time
            }
            Log.d(TAG, "consumeMXEvent: this={}", getClass().getSimpleName());
            event.run(this);
        }

        // Deferred tasks replace the queue's contents in their original order. When no task was
        // deferred, the queue is left as the loop emptied it.
        if (pendingEvents.isEmpty() == false) {
            TaskQueue.getInstance().getQueue().clear();
            TaskQueue.getInstance().getQueue().addAll(pendingEvents);
        }
    }
}
