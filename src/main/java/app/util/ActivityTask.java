/*
 * Base class for a unit of work run against the current top Activity; it carries an optional
 * Intent, and shouldRun lets subclasses decline.
 */
package app.util;

import android.app.Activity;
import android.content.Intent;

public abstract class ActivityTask {

    protected final Intent intent;

    public ActivityTask() {
        this(null);
    }

    public ActivityTask(Intent intent) {
        this.intent = intent;
    }

    public boolean shouldRun(Activity topActivity) {
        return true;
    }

    public abstract void run(Activity topActivity);
}
