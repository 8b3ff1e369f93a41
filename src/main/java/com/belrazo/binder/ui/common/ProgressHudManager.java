/*
 * Shows one modal progress dialog at a time, tracked in static fields together with the context
 * that showed it. Each show call first dismisses the current dialog. It then builds a ProgressHud
 * from the progress_hud layout, unless the context is a finishing Activity. The static reference
 * is cleared either by dismiss2 or by the dialog's own onDismiss callback, which also forgets
 * hostContext. The showProgress, show, dismiss, hide and release overloads all funnel into
 * showProgressDialog, dismiss2 or dismissForContext, and the static fields have no
 * synchronization.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.DialogInterface.OnShowListener;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

public class ProgressHudManager {
    private final static String TAG = "h";
    /**
     * Context given to the last successful show; it is compared by identity only.
     */
    private static Context hostContext;

    /**
     * The current dialog, or null when none is tracked.
     */
    private static ProgressHud progressDialog;


    public static void dismissForContext(Context context) {
        // Identity check: a different context, such as another Activity, does nothing, so one
        // screen cannot close a dialog that another showed.
        if (ProgressHudManager.hostContext == context) {
            dismiss2();
            ProgressHudManager.hostContext = null;
            progressDialog = null;
        }

    }

    /**
     * Returns true only when a showing dialog was dismissed. A tracked dialog that is not showing
     * stays referenced, and the call returns false. Any Throwable from dismiss is logged and
     * swallowed, and false is returned.
     */
    public static boolean dismiss2() {
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
                return true;
            }
        } catch (Throwable th) {
            Log.e(TAG, "dismiss() {}", th);

        }
        return false;
    }

    public static void showProgressDialog(Context context, CharSequence message, CharSequence subMessage, boolean isCancelable,
                                          OnCancelListener onCancelListener) {
        if (context != null) {
            // Closing the old dialog first keeps at most one dialog tracked.
            dismiss2();
            // Non-Activity contexts always pass. A finishing Activity is skipped, because a dialog
            // cannot be shown on the window of an Activity that is going away.
            if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
                if (context != ProgressHudManager.hostContext)
                    ProgressHudManager.hostContext = context;
                // Uses the short create overload, which turns the spinner on and passes text size
                // 0, keeping the layout's own size.
                progressDialog = ProgressHud.create(context, message, false, isCancelable, onCancelListener);
                progressDialog.setMessage(message);
                if (!TextUtils.isEmpty(subMessage))
                    progressDialog.setSubMessage(subMessage);
                progressDialog.show();
            } else {
                ProgressHudManager.hostContext = null;
                Log.w(TAG, "{} destroyed", context);
            }

        }
    }

    public static void showProgress(Context context) {
        showProgress(context, (CharSequence) null);
    }

    /**
     * Overloads that omit isCancelable default it to true, and none of them pass a sub-message.
     */
    public static void showProgress(Context context, CharSequence message) {
        showProgress(context, message, true, null);
    }

    public static void showProgress(Context context, CharSequence message, boolean isCancelable) {
        showProgress(context, message, isCancelable, null);
    }

    public static void showProgress(Context context, CharSequence message, boolean isCancelable, OnCancelListener onCancelListener) {
        showProgressDialog(context, message, null, isCancelable, onCancelListener);
    }

    public static void showProgress(Context context, boolean isCancelable) {
        showProgress(context, null, isCancelable, null);
    }

    public static void showProgress(Context context, boolean isCancelable, OnCancelListener onCancelListener) {
        showProgress(context, null, isCancelable, onCancelListener);
    }

    /**
     * Acts as its own dismiss, show and cancel listener, so it can clear the manager's static
     * state when it closes.
     */
    protected static class ProgressHud extends Dialog implements OnDismissListener, OnShowListener, OnCancelListener {
        private boolean spinning;


        public ProgressHud(Context context, int theme) {
            super(context, theme);
            this.initListeners();
        }

        private static ProgressHud create(Context context, CharSequence message, boolean indeterminate,
                                          boolean cancelable, OnCancelListener cancelListener) {
            return create(context, message, indeterminate, cancelable, cancelListener, true, 0);
        }

        private static ProgressHud create(Context context, CharSequence message, boolean indeterminate,
                                          boolean cancelable, OnCancelListener cancelListener, boolean withSpinner, float textSize) {
            return create(context, message, indeterminate, cancelable, cancelListener, withSpinner, textSize, 0, 0);
        }

        /**
         * The listeners go to Dialog through super. Note that create later calls
         * setOnCancelListener with the caller's listener, which replaces this one, even with null.
         * The dismiss listener stays in place.
         */
        private void initListeners() {
            super.setOnDismissListener(this);
            super.setOnShowListener(this);
            super.setOnCancelListener(this);
            this.setSpinning(true);
        }

        private static ProgressHud create(Context context, CharSequence message, boolean indeterminate, boolean cancelable,
                                          OnCancelListener cancelListener, boolean withSpinner, float textSize, int width, int height) {
            ProgressHud progHud = new ProgressHud(context, R.style.ProgressHUD);
            progHud.setSpinning(withSpinner);
            progHud.setTitle("");
            progHud.setContentView(R.layout.progress_hud);
            TextView messageTV = (TextView) progHud.findViewById(R.id.message);
            // A text size of 0 or less keeps the layout's size; a positive value is read as sp.
            if (textSize > 0) {
                messageTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            }
            progHud.setMessage(message);
            progHud.setCancelable(cancelable);
            progHud.setOnCancelListener(cancelListener);

            LayoutParams lp = progHud.getWindow().getAttributes();
            lp.gravity = Gravity.CENTER;
            WindowManager.LayoutParams wmlp = progHud.getWindow().getAttributes();
            // A width or height of 0 leaves the window's size from the theme and layout unchanged.
            if (width > 0)
                wmlp.width = width;
            if (height > 0)
                wmlp.height = height;
            progHud.getWindow().setAttributes(wmlp);

            return progHud;
        }


        @Override
        public void onCancel(DialogInterface arg0) {
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Clears shared state only when this dialog is the tracked one, or nothing is tracked.
            // Trace: show A, then show B; dismiss2 closes A and B becomes tracked. When A's
            // onDismiss later runs, progressDialog is B, not A, so B and its hostContext survive.
            if (progressDialog == this || progressDialog == null) {
                progressDialog = null;
                hostContext = null;
            }
        }

        @Override
        public void onShow(DialogInterface dialog) {
        }

        /**
         * The spacing view copies the spinner's current visibility, so the gap appears only when
         * the spinner shows. An empty message hides both the text and the gap. Without a message
         * view, the call does nothing.
         */
        public void setMessage(CharSequence message) {
            TextView messageTV = (TextView) findViewById(R.id.message);
            if (messageTV == null)
                return;
            int visibility = findViewById(R.id.spinnerImageView).getVisibility();
            if (!TextUtils.isEmpty(message)) {
                findViewById(R.id.spacing).setVisibility(visibility);
                messageTV.setVisibility(View.VISIBLE);
                messageTV.setText(message);
            } else {
                findViewById(R.id.spacing).setVisibility(View.GONE);
                messageTV.setVisibility(View.GONE);
            }
        }

        /**
         * Always made visible, even for empty text. showProgressDialog calls it only for a
         * non-empty sub-message.
         */
        public void setSubMessage(CharSequence message) {
            TextView messageTV = (TextView) findViewById(R.id.submessage);
            messageTV.setText(message);
            messageTV.setVisibility(View.VISIBLE);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);

            // Runs on every focus change, whether gained or lost. Spinner visibility therefore
            // follows the spinning flag as it stands at that moment.
            ImageView spinnerImageView = (ImageView) this.findViewById(R.id.spinnerImageView);
            if (!this.getSpinning()) {
                spinnerImageView.setVisibility(View.GONE);
                return;
            }

            spinnerImageView.setVisibility(View.VISIBLE);

            // only works for AnimationDrawable
            AnimationDrawable spinner = (AnimationDrawable) spinnerImageView.getBackground();
            spinner.start();
        }

        public boolean getSpinning() {
            return spinning;
        }


        /**
         * Takes effect at the next window focus change, because only onWindowFocusChanged reads
         * the flag.
         */
        public void setSpinning(boolean spinning) {
            this.spinning = spinning;
        }

    }

    // Names callers use for the helpers above.

    public static boolean dismiss() {
        return dismiss2();
    }

    public static boolean dismissProgress() {
        return dismiss2();
    }

    public static boolean hide() {
        return dismiss2();
    }

    public static void show(Context context, CharSequence message, boolean isCancelable) {
        showProgress(context, message, isCancelable);
    }

    public static void release(Context context) {
        // Closes the dialog only if this exact context showed the current one.
        dismissForContext(context);
    }
}
