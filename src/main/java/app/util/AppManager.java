/*
 * Keeps a process-wide stack of weak references to activities so the app can look up, finish or
 * drop them without keeping them alive. Callers push each activity, and the last element is the
 * top, which currentActivity returns and popActivitiesExcept unwinds from. Entries whose activity
 * was collected are pruned lazily as the stack is walked. The stack is a static field shared
 * through the single eagerly created instance.
 */
package app.util;

import android.app.Activity;

import com.belrazo.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * This class is intended to manage all the active activities of this application
 */
public class AppManager {
    /**
     * Index 0 is the bottom and the last element is the top. Weak references let the garbage
     * collector reclaim a finished activity even if it is never removed here.
     */
    private static Stack<WeakReference<Activity>> activityStack = new Stack<>();
    // Singleton instance.
    private static volatile AppManager INSTANCE = new AppManager();

    /**
     * Get singleton instance
     *
     * @return Singleton instance
     */
    public static AppManager getInstance() {
        return INSTANCE;
    }

    /**
     * Constructor
     */
    private AppManager() {
    }

    /**
     * Add a new activity to activity stack
     *
     * @param activity Activity to add
     */
    public void pushActivity(Activity activity) {
        // Appends to the top. The same activity pushed twice gets two entries, and finishActivity
        // or removeActivity removes both.
        activityStack.add(new WeakReference<>(activity));
    }

    /**
     * Uses the iterator's own remove so that the walk stays valid while entries are dropped.
     */
    public void removeDeadActivities() {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> weakReference = iterator.next();
            Activity activity = weakReference.get();

            if (activity == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Finish the given activity
     *
     * @param activity Activity to finish
     */
    public void finishActivity(Activity activity) {
        // A null argument does nothing. Otherwise every entry for this exact instance is removed
        // and dead entries are pruned on the way. finish is called even if the activity was never
        // pushed.
        if (activity != null) {
            Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> weakReference = iterator.next();
                Activity act = weakReference.get();
                if (act == null) {
                    iterator.remove();
                    continue;
                }

                if (act == activity) {
                    iterator.remove();
                }
            }
            activity.finish();
        }
    }

    /**
     * Finish all the activities of a particular Activity class
     *
     * @param cls Activity class
     */
    public void finishActivitiesOf(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> weakReference = iterator.next();
            Activity activity = weakReference.get();

            if (activity == null) {
                iterator.remove();
                continue;
            }

            // This is an exact class match, so subclasses of cls are not finished. The entry is
            // removed before finish is called.
            if (activity.getClass().equals(cls)) {
                iterator.remove();
                activity.finish();
            }
        }
    }

    /**
     * Finish all the activities except the given Activity class
     *
     * @param cls Activity class
     */
    @Deprecated
    public void finishActivitiesExcept(Class<?> cls) {
        Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
        while (iterator.hasNext()) {
            WeakReference<Activity> weakReference = iterator.next();
            Activity activity = weakReference.get();

            if (activity == null) {
                iterator.remove();
                continue;
            }

            // Entries of exactly cls are kept wherever they sit in the stack. Every other live
            // activity is removed and finished.
            if (activity.getClass().equals(cls)) {
                continue;
            }
            iterator.remove();
            activity.finish();
        }
    }

    /**
     * Find the first live activity of the given Activity class
     *
     * @param cls Activity class
     */
    public Activity findActivity(Class<?> cls) {
        // Scans from the bottom, so the oldest live match wins. Dead entries are skipped but not
        // removed, and the method returns null when nothing matches.
        for (WeakReference<Activity> weakReference : activityStack) {
            Activity activity = weakReference.get();
            if (activity != null && activity.getClass().equals(cls)) {
                return activity;
            }
        }

        return null;
    }

    /**
     * The live activities, bottom of the stack first.
     */
    public List<Activity> getActivities() {
        // Pruning first keeps the stack small. The null check below still covers an activity
        // collected after the prune.
        removeDeadActivities();
        List<Activity> activities = new ArrayList<>();
        for (WeakReference<Activity> weakReference : activityStack) {
            Activity activity = weakReference.get();
            if (activity != null) {
                activities.add(activity);
            }
        }
        return activities;
    }

    /**
     * Returns the top entry's activity, or null when the stack is empty.
     */
    public Activity currentActivity() {
        removeDeadActivities();

        if (activityStack.empty()) {
            return null;
        }

        return activityStack.lastElement().get();
    }

    /**
     * Pops and finishes from the top until the top entry is activityMayKeep, which stays in place.
     * If that activity is absent, the whole stack is emptied. A cleared entry is popped without
     * finish, except when activityMayKeep is null: its null referent then matches and stops the
     * loop.
     */
    public void popActivitiesExcept(final Activity activityMayKeep) {
        while (!activityStack.isEmpty()) {
            Activity activity = activityStack.peek().get();
            if (activity == activityMayKeep) {
                break;
            } else {
                activityStack.pop();
                if (activity != null) {
                    Log.d("AppManager", "popActivitiesExcept: finishing activity={}...", activity);
                    activity.finish();
                }
            }
        }
    }

    /**
     * Performs the same removal walk as finishActivity but leaves the activity itself running.
     */
    public void removeActivity(Activity activity) {
        if (activity != null) {
            Iterator<WeakReference<Activity>> iterator = activityStack.iterator();
            while (iterator.hasNext()) {
                WeakReference<Activity> weakReference = iterator.next();
                Activity act = weakReference.get();
                if (act == null) {
                    iterator.remove();
                    continue;
                }

                if (act == activity) {
                    iterator.remove();
                }
            }
        }
    }
}
