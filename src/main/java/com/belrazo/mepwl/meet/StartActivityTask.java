/*
 * Last step of the reload chain: starts the join page's saved intent from the activity the task
 * queue supplies.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;

import app.util.ActivityTask;

class StartActivityTask  extends ActivityTask {
    final ReloadTask reloadTask;

    @Override
    public void run(Activity activity) {
        activity.startActivity(reloadTask.intent);
    }

    StartActivityTask(ReloadTask reloadTask) {
        super();
        this.reloadTask = reloadTask;
    }
}
