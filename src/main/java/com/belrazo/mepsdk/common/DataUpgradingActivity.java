/*
 * Shows a blocking screen while the profile interactor reports the UPGRADING state. A main-looper
 * handler first checks that state one second after creation, then once a second after that, and
 * finishes the activity as soon as the state is anything else. Back presses do nothing, and
 * onDestroy drops any pending check.
 */
package com.belrazo.mepsdk.common;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.callback.BinderController;
import app.callback.ProfileInteractorImpl;
import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class DataUpgradingActivity extends BaseActivity2 {

    // Polls the upgrade state every second and closes the screen once upgrading is done
    private Handler upgradeHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (ProfileInteractorImpl.getInstance().getUpgradeState() == BinderController.UpgradeState.UPGRADING) {
                        // Posts the next check one second later; this keeps going for as long as
                        // the state stays UPGRADING.
                        super.sendEmptyMessageDelayed(100, 1000L);
                    } else {
                        Log.i("DataUpgradingActivity", "handleMessage: upgrading done");
                        DataUpgradingActivity.this.finish();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Empty on purpose, so the back button cannot close the screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_data_upgrading);
        upgradeHandler.sendEmptyMessageDelayed(100, 1000L);
    }

    @Override
    protected void onDestroy() {
        // Removing every pending message stops a late check from calling finish after the activity
        // is destroyed.
        upgradeHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public static Intent createIntent(Context fromContext) {
        Intent intent = new Intent(fromContext, DataUpgradingActivity.class);
        // Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK.
        if (fromContext instanceof Application) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static Intent getStartIntent(Context fromContext) {
        return createIntent(fromContext);
    }
}
