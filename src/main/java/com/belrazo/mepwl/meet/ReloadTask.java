/*
 * Queued after a successful account switch. When run, it shows the home window and then queues a
 * StartActivityTask that relaunches the join page with the saved intent.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.content.Intent;

import com.belrazo.mepsdk.MepClientInternal;

import app.util.ActivityTask;
import app.util.TaskQueue;

class ReloadTask extends ActivityTask {
    final SnackbarCallback snackbarCallback;
    final Intent intent;

    @Override
    public void run(Activity activity) {
        // 跳转至新的HomeActivity
        MepClientInternal.showHomeWindow(activity, false, true);
        // 切换到新的Activity
        TaskQueue.getInstance().enqueue(new StartActivityTask(this));
    }

    ReloadTask(SnackbarCallback snackbarCallback, final Intent intent) {
        super();
        this.snackbarCallback = snackbarCallback;
        this.intent = intent;
    }
}
