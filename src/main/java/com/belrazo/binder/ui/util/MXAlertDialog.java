package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import app.util.AppManager;

/**
 * Alert and confirm dialogs. Each is shown by a see-through MXAlertDialog activity, so callers may
 * pass any context. The listener types callers name are all
 * {@link DismissCallback}s: the positive button calls the positive callbacks (onPositiveClick,
 * onConfirm, onClick, ...), the negative button the negative ones, and closing the dialog in any way
 * calls onClosed and onDismiss.
 */
public class MXAlertDialog extends AppCompatActivity {

    private static final String TAG = "MXAlertDialog";

    private static final String EXTRA_ID = "mx_alert_id";
    private static final String EXTRA_TITLE = "mx_alert_title";
    private static final String EXTRA_MESSAGE = "mx_alert_message";
    private static final String EXTRA_POSITIVE = "mx_alert_positive";
    private static final String EXTRA_NEGATIVE = "mx_alert_negative";

    private static final AtomicInteger sNextId = new AtomicInteger();

    /** Callbacks of the alerts started and not yet closed, by alert id. */
    private static final Map<Integer, DismissCallback> sCallbacks = new ConcurrentHashMap<>();

    /** The activity showing each callback's alert, so that dismiss(callback) can close it. */
    private static final Map<DismissCallback, MXAlertDialog> sShowing = new WeakHashMap<>();

    /** Alerts closed before their activity came up. */
    private static final Set<DismissCallback> sPendingDismiss = new HashSet<>();

    public interface DismissCallback {
        void onDismiss();

        default void onPositiveClick() {
        }

        default void onPositive() {
        }

        default void onConfirm() {
        }

        default void onClick() {
        }

        default void onButtonClick() {
        }

        default void onButtonClicked() {
        }

        default void onComplete() {
        }

        default void onOk() {
        }

        default void onNegativeClick() {
        }

        default void onNegative() {
        }

        default void onClosed() {
        }
    }

    public interface Listener extends DismissCallback {
        @Override
        default void onDismiss() {
        }
    }

    public interface AlertListener extends Listener {
    }

    public interface AlertCallback extends Listener {
    }

    public interface AlertClickListener extends Listener {
    }

    public interface ButtonListener extends Listener {
    }

    public interface Callback extends Listener {
    }

    public interface ClickListener extends Listener {
    }

    public interface ConfirmListener extends Listener {
    }

    public interface DialogCallback extends Listener {
    }

    public interface DialogClickListener extends Listener {
    }

    public interface OkCallback extends Listener {
    }

    public interface OnButtonClickListener extends Listener {
    }

    // ---------------------------------------------------------------- alerts with one button

    public static void showAlert(Context context, String message) {
        showAlert(context, null, message, R.string.OK, 0, null);
    }

    public static void showAlert(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    public static void showAlert(Context context, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, null, message, buttonRes, 0, callback);
    }

    public static void showAlert(Context context, String title, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, title, message, buttonRes, 0, callback);
    }

    public static void show(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    public static void show(Context context, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, null, message, buttonRes, 0, callback);
    }

    public static void show(Context context, String title, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, title, message, buttonRes, 0, callback);
    }

    public static void showAlertWithTitle(Context context, String title, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, title, message, buttonRes, 0, callback);
    }

    public static void showAlertWithButton(Context context, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, null, message, buttonRes, 0, callback);
    }

    public static void showAlertDialog(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    public static void showAlertDialog(Context context, String title, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, title, message, buttonRes, 0, callback);
    }

    public static void showMessage(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    public static void showMessageDialog(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    /**
     * Message with a single (cancel) button, closed again by dismissDialog(callback).
     */
    public static void showDialog(Context context, String message, int buttonRes, DismissCallback callback) {
        showAlert(context, null, message, buttonRes, 0, callback);
    }

    public static void showProgressAlert(Context context, String message, DismissCallback callback) {
        showAlert(context, null, message, R.string.OK, 0, callback);
    }

    // ---------------------------------------------------------------- confirms with two buttons

    public static void showConfirm(Context context, String title, String message, int positiveRes, DismissCallback callback) {
        showAlert(context, title, message, positiveRes, R.string.Cancel, callback);
    }

    public static void showConfirm(Context context, String title, String message, int positiveRes, int negativeRes, DismissCallback callback) {
        showAlert(context, title, message, positiveRes, negativeRes, callback);
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveRes, DismissCallback callback) {
        showAlert(context, title, message, positiveRes, R.string.Cancel, callback);
    }

    public static void showConfirmDialog(Context context, String title, String message, int positiveRes, int negativeRes, DismissCallback callback) {
        showAlert(context, title, message, positiveRes, negativeRes, callback);
    }

    /**
     * Shows the dialog in a see-through MXAlertDialog activity started from the context (an
     * application context is fine). A negativeRes of 0 leaves out the negative button.
     */
    public static void showAlert(Context context, String title, String message, int positiveRes, int negativeRes, final DismissCallback callback) {
        Context ctx = context != null ? context : AppManager.getInstance().currentActivity();
        if (ctx == null) {
            Log.w(TAG, "showAlert: no context to show \"{}\"", message);
            return;
        }
        int id = sNextId.incrementAndGet();
        if (callback != null) {
            sCallbacks.put(id, callback);
        }
        Intent intent = new Intent(ctx, MXAlertDialog.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_POSITIVE, ctx.getString(positiveRes != 0 ? positiveRes : R.string.OK));
        if (negativeRes != 0) {
            intent.putExtra(EXTRA_NEGATIVE, ctx.getString(negativeRes));
        }
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    // ---------------------------------------------------------------- the activity

    private int mId;
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.MXAlertDialogTheme);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mId = intent.getIntExtra(EXTRA_ID, 0);
        final DismissCallback callback = sCallbacks.get(mId);
        if (callback != null && sPendingDismiss.remove(callback)) {
            finishWithCallbacks(callback);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        String message = intent.getStringExtra(EXTRA_MESSAGE);
        if (!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        builder.setPositiveButton(intent.getStringExtra(EXTRA_POSITIVE), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (callback != null) {
                    callback.onPositiveClick();
                    callback.onPositive();
                    callback.onConfirm();
                    callback.onClick();
                    callback.onButtonClick();
                    callback.onButtonClicked();
                    callback.onComplete();
                    callback.onOk();
                }
            }
        });
        String negative = intent.getStringExtra(EXTRA_NEGATIVE);
        if (negative != null) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (callback != null) {
                        callback.onNegativeClick();
                        callback.onNegative();
                    }
                }
            });
        }
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishWithCallbacks(callback);
            }
        });
        mDialog = builder.create();
        if (callback != null) {
            sShowing.put(callback, this);
        }
        mDialog.show();
    }

    private void finishWithCallbacks(DismissCallback callback) {
        sCallbacks.remove(mId);
        if (callback != null) {
            sShowing.remove(callback);
            callback.onClosed();
            callback.onDismiss();
        }
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * The alert dialog this activity shows (null before onCreate).
     */
    public AlertDialog getDialog() {
        return mDialog;
    }

    // ---------------------------------------------------------------- closing

    /**
     * Closes the dialog shown with this callback (also when its activity is still starting).
     */
    public static void dismiss(DismissCallback callback) {
        if (callback == null) {
            return;
        }
        MXAlertDialog activity = sShowing.get(callback);
        if (activity != null && activity.mDialog != null && activity.mDialog.isShowing()) {
            activity.mDialog.dismiss();
        } else if (sCallbacks.containsValue(callback)) {
            sPendingDismiss.add(callback);
        }
    }

    public static void dismissDialog(DismissCallback callback) {
        dismiss(callback);
    }

    public static void dismissAlert(DismissCallback callback) {
        dismiss(callback);
    }
}
