/*
 * Reacts to AppContext's upgrade-required flag in one of two ways: it hands the event to an
 * upgrade listener on the MEPClientDelegate, or it shows an upgrade dialog owned by an activity.
 * checkUpgrade runs the check on demand. register adds a local broadcast receiver for the
 * check-update action, which runs the check against the top activity, and lifecycle callbacks that
 * dismiss the dialog when its owner activity is destroyed. The single shared instance from
 * getInstance holds the current dialog.
 */
package app.helper;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.MepClient;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import config.AppConfig;
import app.config2.ConfigManager;
import livechat.MEPClientDelegate;

import core.AppContext;

public class UpgradeDialogHelper implements Application.ActivityLifecycleCallbacks {

    /**
     * Remembered so that a second request does not stack another dialog while this one is showing,
     * and so that onActivityDestroyed can dismiss it.
     */
    private AlertDialog upgradeDialog;

    private UpdateReceiver updateReceiver;

    public void checkUpgrade(Activity activity) {
        if (AppContext.getInstance().isUpgradeRequired()) {
            handleUpgrade(activity);
        }
    }

    private void handleUpgrade(Activity activity) {
        // An external listener, when set, takes over completely and no dialog is shown.
        if (((MEPClientDelegate)MepClient.getClientDelegate()).getUpgradeRequestListener() != null) {
            Log.i("UpgradeDialogHelper", "third part handle upgrade");
            ((MEPClientDelegate)MepClient.getClientDelegate()).getUpgradeRequestListener().onDone();
        } else {
            showUpgradeDialog(activity);
        }
    }

    /**
     * An empty url falls back to the store page for this app's own package. A non-empty
     * packageName restricts which app may open the link; the empty string passed by both callers
     * leaves it open to any app.
     */
    private void openStore(String url, String packageName) {
        try {
            if (TextUtils.isEmpty(url)) {
                url = "market://details?id=" + AppContext.getContext().getPackageName();
            }
            Uri link = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, link);
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }
            // Needed because the activity is started from the application context, which has no
            // task of its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            AppContext.getContext().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showUpgradeDialog(Activity activity) {
        if (activity == null) {
            Log.e("UpgradeDialogHelper", "showUpgradeDialog: invalid context!");
            return;
        }
        Log.d("UpgradeDialogHelper", "showUpgradeDialog: activity={}, dialog={}, showing={}", activity, upgradeDialog, upgradeDialog != null && upgradeDialog.isShowing());
        if ((upgradeDialog == null || !upgradeDialog.isShowing())
                && !TextUtils.isEmpty(AppConfig.getInstance().getDownloadLink())) {
            ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(activity);
            // The forced variant appears on Wi-Fi, or whenever the dismiss option is disabled in
            // config: it has one button and cannot be cancelled. Off Wi-Fi with the option
            // enabled, the user may dismiss the dialog and update later.
            if (UiUtils.isWifiConnected() || !ConfigManager.getInstance().isEnabled(R.bool.enable_dismiss_for_force_upgrade)) {
                builder.setTitle(AppContext.getString(R.string.An_update_is_required))
                        .setMessage(AppContext.getString(R.string.Youll_need_to_update_this_application_before_continuing))
                        .setNegativeButton(AppContext.getString(R.string.update_app), null)
                        .setCancelable(false);
                upgradeDialog = builder.show();
                upgradeDialog.setOwnerActivity(activity);
                // Replace the button's click handling so the dialog stays open after opening the store.
                Button button = upgradeDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                // AlertDialog only returns its buttons once shown, so this lookup must follow
                // builder.show().
                if (button != null) {
                    button.setText(AppContext.getString(R.string.update_app));
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openStore(AppConfig.getInstance().getDownloadLink(), "");
                        }
                    });
                }
            } else {
                builder.setTitle(AppContext.getString(R.string.Required_update_available))
                        .setMessage(AppContext.getString(R.string.An_update_is_available_for_this_application_You_ll_need_to_update_once_you_are_connected_to_Wifi))
                        .setNegativeButton(AppContext.getString(R.string.Dismiss), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(AppContext.getString(R.string.update_app), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                openStore(AppConfig.getInstance().getDownloadLink(), "");
                            }
                        });
                upgradeDialog = builder.show();
                // Setting the owner lets onActivityDestroyed find this dialog and dismiss it along
                // with its activity.
                upgradeDialog.setOwnerActivity(activity);
            }
        }
    }

    public void register() {
        updateReceiver = new UpdateReceiver();
        IntentFilter filter = new IntentFilter("com.belrazo.action.ACTION_CHECK_UPDATE");
        LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(updateReceiver, filter);
        // The callbacks are added on the Application, so onActivityDestroyed hears about every
        // activity in the process.
        AppContext.getInstance().getApplication().registerActivityLifecycleCallbacks(this);
    }

    /**
     * Removes only the broadcast receiver, and only when register created one.
     */
    public void unregister() {
        if (updateReceiver != null) {
            LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(updateReceiver);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Dismissing before the owner goes away keeps the dialog window from leaking. Clearing the
        // field lets the next request build a fresh dialog.
        if (upgradeDialog != null && upgradeDialog.getOwnerActivity() == activity) {
            Log.d("UpgradeDialogHelper", "onActivityDestroyed: dismiss force upgrading dialog");
            upgradeDialog.dismiss();
            upgradeDialog = null;
        }
    }

    class UpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.belrazo.action.ACTION_CHECK_UPDATE")
                    && AppContext.getInstance().isUpgradeRequired()) {
                // The top activity may be null, in which case showUpgradeDialog logs and returns;
                // an external listener still gets the event.
                handleUpgrade(AppContext.getTopActivity());
            }
        }
    }

    /**
     * The holder class is initialized on the first getInstance call, which creates the instance
     * lazily and once.
     */
    private static class SingletonHolder {
        public static final UpgradeDialogHelper INSTANCE = new UpgradeDialogHelper();
    }

    public static UpgradeDialogHelper getInstance() {
        return UpgradeDialogHelper.SingletonHolder.INSTANCE;
    }

}
