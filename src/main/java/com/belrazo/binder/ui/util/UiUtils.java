/*
 * Collects static Android helpers for the UI layer: device and form-factor queries, alert and
 * confirmation dialogs, connectivity checks, soft keyboard control, bitmap saving and EXIF
 * rotation, date and duration formatting, process and service checks, and file size and type
 * limits read from the meeting settings store. Most methods take a Context and either return a
 * value at once or show a dialog without waiting for the user. isOnline runs checkDeviceNetwork
 * and then checkBizConnected, so the device network is checked before the SDK connection state and
 * at most one alert appears. The only mutable shared state is savedOrientation: lockOrientation
 * writes it on a lock call and reads it on the following unlock call, so lock and unlock calls
 * must come in pairs.
 */
package com.belrazo.binder.ui.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Base64;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.color.MaterialColors;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.elevation.SurfaceColors;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ColoredAlertDialogBuilder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.mepsdk.R;
import com.belrazo.mepsdk.chat.FlowWelcomeActivity;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.util.Log;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import galdaza.SettingsStore;

import app.binder.client.LoggerProvider;
import app.board.SessionManager;
import app.branding.BrandingManager;
import app.callback.ProfileInteractorImpl;
import app.config2.ConfigManager;
import app.notify.PushServiceBase;
import app.util.BinderUtil2;
import app.util.BitmapLoader;
import app.util.DateUtil;
import app.util.FileTypeUtil;
import app.util.UrlUtils;
import app.util.UserCapUtil;

import galdaza.MeetFeatureConfig;
import galdaza.MeetStateHolder;
import meeting.sdk.BinderSdk;

import permission.PermissionRequester;

import core.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormatSymbols;
import java.util.List;
import java.util.UUID;

public class UiUtils {

    private final static String TAG = UiUtils.class.getSimpleName();
    /**
     * Holds the requested orientation recorded by the last lock call of lockOrientation and
     * restored by the next unlock. The starting -1 equals
     * ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so an unlock before any lock leaves the
     * orientation free to follow the device.
     */
    private static int savedOrientation = -1;

    /**
     * Returns true on every device and API level, so callers that gate on it always go ahead.
     */
    public static boolean isSupported() {
        return true;
    }

    public static final boolean isTablet(Context context) {
        if (context == null) {
            return false;
        }
        // The device counts as a tablet whenever MeetStateHolder reports recording, whatever the
        // resource says. Otherwise the resource-qualified R.bool.is_tablet decides, so the answer
        // follows the resource set the system picked for the current configuration.
        return MeetStateHolder.isRecording()
                || context.getResources().getBoolean(R.bool.is_tablet);
    }

    public static final boolean isPhone(Context context) {
        if (context == null) {
            return false;
        }
        // A null context makes both isPhone and isTablet return false, so null is neither form
        // factor. For a real context exactly one of the two is true.
        return !isTablet(context);
    }

    public static void setWindowAlpha(Activity activity, float alpha) {
        // Window alpha runs from 0, fully transparent, to 1, opaque, and applies to the whole
        // window. The params are read, changed and then written back with setAttributes, because
        // that call is what applies the change to the window.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    public static boolean isAppInForeground() {
        // Negates Foreground's background flag. isForeground returns the same value, and
        // isAppInBackground returns the raw flag.
        Foreground foreground = Foreground.getInstance();
        return !foreground.isInBackground();
    }

    /**
     * {@link PackageManager#hasSystemFeature(String)}
     *
     * @param context the context
     * @return true if has telephony
     */
    public static boolean hasTelephony(Context context) {
        // A false result means the platform declares no telephony hardware feature, so call and
        // SMS features should be hidden or disabled.
        PackageManager pm = context.getPackageManager();
        return pm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Checks for lollipop or later.
     *
     * @return true if lollipop or later
     */
    public static boolean isLollipopOrLater() {
        // Lollipop is API 21, and the comparison is inclusive, so API 21 itself returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        return false;
    }

    /**
     * A helper to check if <code>VERSION.SDK_INT</code> is above or equal to
     * Build.VERSION_CODES.Marshmallow.
     *
     * @return true if OS supports SYSTEM_ALERT_WINDOW (overlay) permission.
     */
    public static boolean isMarshmallowOrLater() {
        // Marshmallow is API 23, the first level with the runtime overlay permission that
        // canDrawOverlays checks and requestOverlayPermission asks for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        return false;
    }

    /**
     * 检查 activity 是否已经被系统销毁或者即将销毁而无法再进行操作
     */
    public static boolean isActivityGone(Activity activity) {
        // The null check comes first so neither lifecycle call runs on a null activity.
        // isFinishing turns true as soon as finish is called, and isDestroyed turns true after
        // onDestroy.
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Shows a non-cancelable dialog with the given texts and buttons.
     *
     * @param context     the context
     * @param title       the title
     * @param msg         the message
     * @param btnResId    the resource id of the positive button
     * @param listener    the listener
     * @param negResId    the resource id of the negative button
     * @param negListener the listener
     */
    public static void showTextAlertDialog(@NonNull Context context, @Nullable String title,
                                               @Nullable String msg, @StringRes int btnResId, @Nullable DialogInterface.OnClickListener listener,
                                               @StringRes int negResId, @Nullable DialogInterface.OnClickListener negListener) {
        // Every part is optional. A null or empty string skips the title or the message, and a
        // zero resource id skips that button.
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        if (!TextUtils.isEmpty(title))
            builder.setTitle(title);
        if (!TextUtils.isEmpty(msg))
            builder.setMessage(msg);

        // Zero is never a valid resource id, so it marks "no button". With both ids at zero the
        // dialog has no buttons and, being non-cancelable, the user cannot close it.
        if (btnResId != 0)
            builder.setPositiveButton(btnResId, listener);

        if(negResId != 0)
            builder.setNegativeButton(negResId, negListener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * {@link MXAlertDialog#showAlert(Context, String, String, int, MXAlertDialog.AlertListener)}
     *
     * @param context the activity which calls the alert.
     */
    public static void showSomethingWentWrongAlert(@NonNull Context context, MXAlertDialog.DismissCallback listener) {
        // Uses the same texts as showSomethingWentWrongDialog, but goes through MXAlertDialog with
        // a single OK button and a dismissal callback instead of a click listener.
        MXAlertDialog.showAlert(context, context.getString(R.string.Something_went_wrong), context.getString(R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue),
                R.string.OK, listener);
    }

    /**
     * {@link MXAlertDialog#showAlert(Context, String, String, int, MXAlertDialog.AlertListener)}
     *
     * @param context the activity which calls the alert.
     */

    public static void showNoConnectionAlert(@NonNull Context context, MXAlertDialog.DismissCallback listener) {
        // Connection counterpart of showSomethingWentWrongAlert; only the title and message
        // resources differ.
        MXAlertDialog.showAlert(context, context.getString(R.string.No_Internet_Connection), context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                R.string.OK, listener);
    }

    public static void showNoInternetDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        // Non-cancelable with a single Dismiss button. The zero negative id suppresses a second
        // button, so the listener can only fire from Dismiss.
        showAlertDialog(context, R.string.No_Internet_Connection,
                R.string.Please_try_again_once_you_have_a_network_connection,
                R.string.Dismiss, listener, 0, null, false);
    }

    public static void showSomethingWentWrongDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        // Same shape as showNoInternetDialog, but with the generic error texts and an OK button.
        showAlertDialog(context, R.string.Something_went_wrong,
                R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue,
                R.string.OK, listener, 0, null, false);
    }

    public static void showNetworkErrorDialog(@NonNull Context context, boolean hasNoConnection,
                                              DialogInterface.OnClickListener retryListener,
                                              DialogInterface.OnClickListener dimissListener
    ) {
        // hasNoConnection picks the title and the message together, so the pair always matches.
        // Retry is the positive button and Dismiss the negative one, and since the dialog cannot
        // be cancelled the user has to press one of them.
        new ColoredAlertDialogBuilder(context)
                .setTitle(context.getString(hasNoConnection ? R.string.No_Internet_Connection : R.string.Something_went_wrong))
                .setMessage(context.getString(hasNoConnection ? R.string.Please_try_again_once_you_have_a_network_connection :
                        R.string.We_re_not_sure_what_happened_but_retrying_may_solve_the_issue))
                .setNegativeButton(R.string.Dismiss, dimissListener)
                .setPositiveButton(R.string.Retry, retryListener)
                .setCancelable(false).show();
    }

    public static void showFileErrorDialog(Context context, int errorCode, String fileName) {
        // 2040 shows the malware message and 2050 the unsupported-file message. 150, 160 and 170
        // all show the upload-limit alert, and any other code shows a short toast.
        switch (errorCode) {
            case 2040: {
                MXAlertDialog.showMessage(context, context.getString(R.string.malware_detected), null);
                break;
            }
            case 2050: {
                MXAlertDialog.showMessage(context, context.getString(R.string.file_not_support), null);
                break;
            }
            case 150:
            case 160:
            case 170:{
                // The user's upload cap was hit: the same upload-limit message the SDK reports.
                MXAlertDialog.showMessage(context, context.getString(R.string.Upload_file_size_limitation_alert_info), null);
                break;
            }
            default: {
                // Any code not matched above, zero included, ends here with only the generic
                // access message as a toast.
                Toast.makeText(context, R.string.Unable_to_access_files, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void showUnableToAssignDialog(@NonNull Context context) {
        // Uses the plain MaterialAlertDialogBuilder rather than the colored builder. Dismiss has
        // no listener, so pressing it only closes the dialog, and back or an outside touch also
        // closes it because cancelable keeps its default.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.Unable_to_assign)
                .setMessage(R.string.This_todo_can_only_be_completed_by_internal_users)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    public static void showTeamMemberAddedDialog(@NonNull Context context) {
        // Informational only, with the same single no-op Dismiss button as
        // showUnableToAssignDialog.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.Will_Be_Added_As_Individual_Conversation_Member)
                .setMessage(R.string.This_person_is_in_a_team_that_was_added_to_this_conversation)
                .setPositiveButton(R.string.Dismiss, null)
                .show();
    }

    public static void showAddToConversationDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener listener) {
        // Only Add reports back through listener. Cancel, back and outside touches just close the
        // dialog, so the caller hears only about acceptance.
        new MaterialAlertDialogBuilder(context)
                .setTitle(R.string.User_not_in_conversation)
                .setMessage(R.string.Do_you_want_to_add_this_person_to_the_conversation_and_assign_this_action_to_them)
                .setPositiveButton(R.string.Add, listener)
                .setNegativeButton(R.string.Cancel, null)
                .show();
    }


    public static void showSaveFilesDialog(Context context, UserBinder currentBinder, BinderFolder folder, DialogInterface.OnClickListener listener){
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        // The binder's display name appears in both message variants.
        String binderDisplayName = BinderUtil2.getBinderDisplayName(currentBinder);
        String folderName = folder != null ? folder.getName() : null;
        // A null folder, or one with an empty name, selects the binder-only message. Otherwise the
        // folder name fills the first placeholder and the binder name the second; for example
        // folder "Reports" in binder "Q3" gives the "added to x in y" text with those two values.
        String message = TextUtils.isEmpty(folderName) ? context.getResources().getString(R.string.The_selected_items_will_be_added_to_x, binderDisplayName) :
                        context.getResources().getString(R.string.The_selected_items_will_be_added_to_x_in_y, folderName, binderDisplayName);
        builder.setTitle(R.string.Save_files).setMessage(message)
                .setPositiveButton(R.string.OK, listener)
                .setNegativeButton(R.string.Cancel, null);
        // Non-cancelable, so the user must press OK, which runs listener, or Cancel, which only
        // closes the dialog.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Shows the save files dialog when confirmation is needed, otherwise calls the listener directly.
     *
     * @param context  the context
     */
    public static void confirmSaveFiles(Context context, boolean needConfirm, UserBinder currentBinder, BinderFolder folder, DialogInterface.OnClickListener listener) {
        if (needConfirm) {
            // The dialog appears only when three things hold together: the caller asks for
            // confirmation, the current user has save confirmation turned on, and BinderUtil2 says
            // this binder needs it. SessionManager must have a current user here, because its flag
            // is read without a null check.
            boolean needBinder = needConfirm && SessionManager.getInstance().getCurrentUser().isSaveFilesConfirmEnabled();
            needBinder = needBinder && BinderUtil2.needsSaveConfirm(currentBinder);

            if (needBinder) {
                showSaveFilesDialog(context, currentBinder, folder, listener);
            } else {
                // When the dialog is skipped, listener is called synchronously with a null dialog
                // and a which of 0. Zero matches none of the DialogInterface button constants, so
                // a listener shared with the dialog path must not use its dialog argument or
                // expect a button value.
                listener.onClick(null, 0);
            }
        } else {
            listener.onClick(null, 0);
        }
    }



    /**
     * {@link MXAlertDialog#showConfirm(Context, String, String, int, int, MXAlertDialog.ConfirmListener)}
     *
     * @param context  the activity which calls the dlg.
     * @param callback the callback invoked on retry
     */
    public static boolean checkNetworkWithRetry(Context context, final RetryCallback callback) {
        // Returns at once. It returns true when connected, or false after showing the
        // Retry/Dismiss confirm, so the caller should stop and rely on onRetry to start again.
        if (!isNetworkConnected(context)) {
            MXAlertDialog.showConfirm(context, context.getString(R.string.No_Internet_Connection), context.getString(R.string.Please_try_again_once_you_have_a_network_connection), R.string.Retry, R.string.Dismiss, new MXAlertDialog.ConfirmListener() {

                @Override
                public void onPositive() {
                    // new Handler() binds to the calling thread's Looper, and dialog clicks arrive
                    // on the main thread. Posting runs onRetry in a later loop pass, after the
                    // click handling and the dialog's dismissal have finished. With a null
                    // callback, Retry just closes the dialog.
                    Handler handler = new Handler();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) {
                                callback.onRetry();
                            }

                        }
                    };
                    handler.post(runnable);
                }

                // Dismiss does nothing beyond closing the dialog; the false already returned is
                // the caller's only signal.
                @Override
                public void onNegative() {

                }
            });
            return false;
        }
        return true;
    }


    /**
     * {@link ConnectivityManager#getNetworkInfo(int)}
     *
     * @return true if wifi is connected.
     */
    public static boolean isWifiConnected() {
        // Uses the application context, so no caller context is needed. Only the Wi-Fi network's
        // own connected state counts, not whether Wi-Fi is the active network.
        ConnectivityManager cm = (ConnectivityManager) AppContext.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // A device without Wi-Fi yields null network info, which reads as not connected.
        if (networkInfo != null) {
            return networkInfo.isConnected();
        }
        return false;
    }

    /**
     * {@link #isAcraProcess(android.content.Context)}
     *
     * @param context the context
     * @return true if it is the ACRA process.
     */
    public static boolean isAcraProcess(Context context) {
        // Finds this process among the running app processes by pid, then checks its name. A
        // process declared in the manifest as ":acra" gets the package name followed by that
        // suffix.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                // Once the app's own pid is found, the method returns either way, so only that one
                // entry is checked by name.
                if (!TextUtils.isEmpty(appProcess.processName) && appProcess.processName.endsWith(":acra")) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * {@link #isRemoteProcess(Context)}
     *
     * @param context the context
     * @return true if it is the remote process.
     */
    public static boolean isRemoteProcess(Context context) {
        // Same pid lookup as isAcraProcess, but it matches any of three private process suffixes.
        // A null process list, which the platform can return, gives false.
        int pid = android.os.Process.myPid();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.pid == pid) {
                    if (!TextUtils.isEmpty(appProcess.processName) &&
                            (appProcess.processName.endsWith(":remote") ||
                                    appProcess.processName.endsWith(":keep") ||
                                    appProcess.processName.endsWith(":channel"))) {
                        return true;
                    }
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * {@link #isTopActivity(android.content.Context, String)}
     *
     * @param context           the context
     * @param activityClassName the name of the activity class
     * @return true if it is the top activity
     */
    public static boolean isTopActivity(Context context, String activityClassName) {
        // get top most ActivityManager
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans up to 30 running tasks and returns true if any task's base (root) activity has the
        // given class name, so a match in a background task also counts. On API 21 and later the
        // platform lists only the caller's own tasks.
        List<ActivityManager.RunningTaskInfo> list = null;
        try {
            // Any exception leaves list null, so the method falls through to false.
            list = am.getRunningTasks(30);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // just make sure this will give the top task
        if (list != null && list.size() > 0) {
            for (ActivityManager.RunningTaskInfo runningTaskInfo : list) {
                // Compares fully qualified names, so callers must pass the activity class's
                // getName(), not its simple name.
                if (runningTaskInfo.baseActivity.getClassName().equals(activityClassName)) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * {@link #isPackageInstalled(android.content.Context, String)}
     *
     * @param context     the conext
     * @param packageName the package name
     * @return true if the package has been installed.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean installed;

        if (TextUtils.isEmpty(packageName))
            return false;

        try {
            // A missing package throws NameNotFoundException, which is caught below as not
            // installed. On API 30 and later, packages hidden from this app by package visibility
            // rules are reported the same way.
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = pi != null;
        } catch (Exception e) {
            installed = false;
            e.printStackTrace();
        }
        return installed;
    }

    public static void showDatePickerDialog(Fragment fragment, DatePickerDialog dialog, String tag) {
        // A null fragment is logged and ignored, since both show paths need its activity or its
        // fragment manager.
        if (fragment == null ){
            Log.w(TAG, "showDatePickerDlg: invalid fragment!");
            return;
        }

        // The casts go through Object so the check compiles whatever class DatePickerDialog
        // extends. A framework android.app.DialogFragment is shown with the activity's framework
        // fragment manager. Otherwise reflection looks up androidx
        // DialogFragment.show(FragmentManager, String) and calls it with the fragment's androidx
        // manager.
        if ((Object) dialog instanceof DialogFragment) {
            ((DialogFragment) (Object) dialog).show(fragment.requireActivity().getFragmentManager(), tag);
        } else {
            try {
                Class clazz = Class.forName("androidx.fragment.app.DialogFragment");
                if (clazz.isInstance(dialog)) {
                    Method method = clazz.getDeclaredMethod("show", FragmentManager.class, String.class);
                    // Reflection errors are printed and swallowed. Apart from the log line for an
                    // unknown class, the picker then simply does not appear and the caller is not
                    // told.
                    method.invoke(dialog, fragment.getFragmentManager(), tag);
                } else {
                    Log.w(TAG, "showDatePickerDlg: unknown class={}", dialog);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uses the same two show paths as showDatePickerDialog, applied to the time picker, so a
     * change to one usually needs the same change in the other.
     */
    public static void showTimePickerDialog(Fragment fragment, TimePickerDialog dialog, String tag) {
        if (fragment == null ){
            Log.w(TAG, "showTimePickerDlg: invalid fragment!");
            return;
        }

        if ((Object) dialog instanceof DialogFragment) {
            ((DialogFragment) (Object) dialog).show(fragment.requireActivity().getFragmentManager(), tag);
        } else {
            try {
                Class clazz = Class.forName("androidx.fragment.app.DialogFragment");
                if (clazz.isInstance(dialog)) {
                    Method method = clazz.getDeclaredMethod("show", FragmentManager.class, String.class);
                    method.invoke(dialog, fragment.getFragmentManager(), tag);
                } else {
                    Log.w(TAG, "showTimePickerDlg: unknown class={}", dialog);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Show the soft keyboard.
     *
     * @param context the context
     * @param view    the view that receives the input.
     */

    public static void showSoftKeyboard(Context context, View view) {
        // A null context or view is a no-op, so callers need not guard. SHOW_IMPLICIT is a soft
        // request that the input method may ignore, and the view normally needs focus for the
        // keyboard to open.
        if (context == null || view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * {@link InputMethodManager#hideSoftInputFromWindow(android.os.IBinder, int)}
     *
     * @param context the context
     * @param view    the view for getWindowToken().
     */
    public static void hideSoftKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        Log.d(TAG, "hideSoftKeyboard()");
        // The view's window token picks the window whose input is hidden. HIDE_NOT_ALWAYS leaves
        // the keyboard open if the user forced it open explicitly.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public static void saveBitmapToFile(Bitmap bitmap, File f) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(f);
            // Writes PNG, where the quality value of 100 has no effect because PNG is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            // A missing directory or unwritable path ends here with only a log entry; the method
            // returns nothing the caller could check.
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            // Recycles the bitmap on every path, failure included, so the caller must not draw or
            // reuse it after this call.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Same as saveBitmapToFile, but takes a path string. It also recycles the bitmap on every
     * path.
     */
    public static void saveBitmapToPath(Bitmap bitmap, String newPath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(newPath);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "initResources: File not found.", e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    public static boolean isRingerOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        Log.d(TAG, "isRingerOn(), ringerMode={}", ringerMode);
        // Only RINGER_MODE_NORMAL counts as on. Vibrate and silent both give false; isVibrateOn
        // tests vibrate separately.
        return ringerMode == AudioManager.RINGER_MODE_NORMAL;
    }

    public static boolean isAutoRotationOn(Context context) {
        boolean autoRotate = false;

        int accelerometer_rotation = 0;
        try
        {
            // The setting holds 1 when auto-rotate is on and 0 when it is off. If the setting is
            // missing, the exception leaves 0 and the result is false.
            accelerometer_rotation = Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
        }
        catch (Settings.SettingNotFoundException e)
        {
            e.printStackTrace();
        }

        if (accelerometer_rotation == 1)  // auto rotation is enabled
        {
            autoRotate = true;
        }
        return autoRotate;
    }

    public static void lockOrientation(boolean lock, Activity activity) {
        if (activity == null)
            return;

        Configuration configuration = activity.getResources().getConfiguration();
        int currentOrientation = configuration.orientation;
        // A lock takes effect only when the activity has no requested orientation. It then pins
        // the current one with the sensor variant, so the screen can still flip 180 degrees, for
        // example landscape to reverse landscape.
        if (lock) {
            if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                // Records UNSPECIFIED, so the matching unlock frees the orientation again.
                savedOrientation = activity.getRequestedOrientation();
                if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                } else {
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                }
            } else {
                // An orientation already requested is kept and only recorded, so the later unlock
                // writes the same value back.
                savedOrientation = activity.getRequestedOrientation();
            }
        } else {
            // Writes savedOrientation back without clearing it. The field is static, so a lock in
            // one activity followed by an unlock in another carries the value across activities.
            activity.setRequestedOrientation(savedOrientation);
        }
    }

    public static boolean isNetworkConnected(Context context){
        // Only CONNECTED counts; CONNECTING, SUSPENDED, or no active network at all returns false.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) return false;
        return networkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    public static boolean checkDeviceNetwork(Context context) {
        // Shows the standard no-connection alert with an empty close listener and returns false
        // right away, so the caller should stop rather than wait for the alert.
        if (!isNetworkConnected(context)) {
            Log.e(TAG, "checkDeviceNetwork network is not available");
            MXAlertDialog.showAlert(context, context.getString(R.string.No_Internet_Connection), context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.AlertListener() {
                        @Override
                        public void onClosed() {
                        }
                    });
            return false;
        }

        return true;
    }


    private static boolean checkBizConnected(Context context) {
        // Checks the SDK's own connection state from LoggerProvider rather than the device
        // network. Only CONNECTED passes, and any other state shows the same no-connection alert
        // as checkDeviceNetwork.
        BinderSdk.ConnectionState ConnectionState = LoggerProvider.getInstance().getConnectionState();
        boolean hasConnected = ConnectionState == BinderSdk.ConnectionState.CONNECTED;
        if (!hasConnected) {
            Log.e(TAG, "checkBizConnection hasConnected = false");
            MXAlertDialog.showAlert(context, context.getString(R.string.No_Internet_Connection), context.getString(R.string.Please_try_again_once_you_have_a_network_connection),
                    R.string.OK, new MXAlertDialog.AlertListener() {
                        @Override
                        public void onClosed() {
                        }
                    });
        }
        return hasConnected;
    }


    public static boolean isOnline(Context context) {
        // The device check runs first and returns early. When the device is offline the SDK state
        // is not consulted, so the user sees only the device alert.
        boolean isOnline = checkDeviceNetwork(context);
        if (!isOnline) {
            return false;
        }
        isOnline = checkBizConnected(context);
        return isOnline;
    }

    public static boolean isVibrateOn(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int ringerMode = am.getRingerMode();
        Log.d(TAG, "isVibrateOn(), ringerMode={}", ringerMode);
        // Counterpart of isRingerOn; silent mode makes both methods return false.
        return ringerMode == AudioManager.RINGER_MODE_VIBRATE;
    }

    /**
     * {@link TelephonyManager#getCallState()}
     *
     * @param context the context
     * @return true if a call is ringing or off-hook
     */
    public static boolean isInCall(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as not in a call.
        if (tm == null) {
            return false;
        }

        // Starts as IDLE, so on Android 12 and later, without READ_PHONE_STATE, the method falls
        // through to false instead of failing.
        int callState=TelephonyManager.CALL_STATE_IDLE;
        // Android 12
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            //12 TelephonyManager.getCallState() is deprecated
            if (PermissionRequester.hasPermissions(context, Manifest.permission.READ_PHONE_STATE)) {
                callState = tm.getCallStateForSubscription();
            }else {
                Log.i(TAG, "has no permission READ_PHONE_STATE ");
            }
        }else {
            callState = tm.getCallState();
        }

        // RINGING, an incoming call not yet answered, and OFFHOOK, a call dialing, active or on
        // hold, both count as in a call.
        return (callState == TelephonyManager.CALL_STATE_OFFHOOK)
                || (callState == TelephonyManager.CALL_STATE_RINGING);
    }


    public static Drawable tintDrawable(Drawable d, @ColorInt int color) {
        if (d == null)
            return null;

        // wrap returns a drawable that accepts a tint, and mutate gives it its own state, so the
        // tint does not spread to other drawables loaded from the same resource. Callers must use
        // the returned drawable, which may differ from the one passed in.
        Drawable wrapDrawable = DrawableCompat.wrap(d);
        Drawable unwrappedDrawable = wrapDrawable.mutate();

        DrawableCompat.setTint(unwrappedDrawable, color);
        return unwrappedDrawable;
    }

    /**
     * {@link #drawableToBitmap(android.graphics.drawable.Drawable)}
     *
     * @param drawable the drawable
     * @return the bitmap
     */
    public static Bitmap drawableToBitmap (Drawable drawable) {
        // The bitmap size comes from the intrinsic dimensions, so a drawable without them, such as
        // a ColorDrawable reporting -1, makes createBitmap throw. Opaque drawables get RGB_565 at
        // 2 bytes a pixel and others ARGB_8888 at 4; a 24 by 24 icon with transparency takes
        // 24*24*4 = 2304 bytes.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable
                .getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds changes the drawable that was passed in, so a drawable shared with a view is
        // resized as a side effect.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Recycle a view.
     *
     * @param view the view
     */
    public static void recycleView(View view) {
        if (view == null) {
            return;
        }
        // The AdapterView should be a ViewGroup, and the children
        // are reused by the container - such as ListView.
        if (view.getBackground() != null) {
            // Removing the background's callback stops the drawable from invalidating this view
            // after release.
            view.getBackground().setCallback(null);
        }
        // Dropping the image drawable releases the view's hold on its bitmap.
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
        boolean isAdapterView = (view instanceof AdapterView);
        // AdapterView children are not walked or removed, since AdapterView throws on
        // removeAllViews. Other groups are walked depth first, and each is emptied after its
        // children are cleared.
        if (view instanceof ViewGroup && !isAdapterView) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                recycleView(((ViewGroup) view).getChildAt(i));
            }
            ((ViewGroup) view).removeAllViews();
        }
    }

    /**
     * Returns true if the drawable resource decodes to at most one pixel in width or height.
     *
     * @param context the context
     * @param resId   the drawable resource id
     * @return true if the drawable is empty
     */
    public static boolean isDrawableEmpty(Context context, @DrawableRes int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds reads only the size, without allocating pixels. A resource that
        // cannot be decoded as a bitmap, such as a vector drawable, leaves outWidth and outHeight
        // at -1 and so also counts as empty. A 1 by 64 image counts as empty, since one side at 1
        // or less is enough.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), resId, options);
        return options.outWidth <= 1 || options.outHeight <= 1;
    }

    public static int getImageRotationFromPath(String filePath) {
        int result = 0;
        try {
            // An unreadable file, or one without EXIF data, gives 0 degrees instead of an error.
            result = UiUtils.exifOrientationToDegrees(new ExifInterface(filePath));
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.N)
    public static int getImageRotationFromUri(Context context, Uri imageUri) {
        int result = 0;
        // The ExifInterface(InputStream) constructor needs API 24, which is why the annotation is
        // there. try-with-resources closes the stream on every path, and any IOException gives 0.
        try (InputStream in = context.getContentResolver().openInputStream(imageUri)) {
            ExifInterface exif = new ExifInterface(in);
            result = UiUtils.exifOrientationToDegrees(exif);
        } catch (IOException e) {
            Log.e(TAG, "Error when read piacture", e);
        }
        return result;
    }

    public static int exifOrientationToDegrees(ExifInterface exif) {
        // A missing orientation tag reads as NORMAL. Only the three pure rotations map to degrees;
        // mirrored and transposed values fall to the default and give 0.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        int rotate = 0;
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            default:
                break;
        }
        return rotate;
    }

    public static Bitmap rotateBitmap(int rotate, Bitmap bitmap) {
        // createBitmap works out the rotated output size, so a 90 degree turn of a 400 by 300
        // bitmap gives 300 by 400. Passing filter as true smooths the resampled pixels.
        Matrix mtx = new Matrix();
        mtx.postRotate(rotate);
        Bitmap result = null;
        try {
            result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mtx, true);
        } catch (OutOfMemoryError err) {
            //ignore
        }
        // On OutOfMemoryError the input comes back unrotated, and the result alone does not show
        // that no rotation took place.
        if (null == result) {
            result = bitmap;
        }
        // The input is recycled only when a new bitmap was made, so callers must use only the
        // returned bitmap afterwards.
        if (bitmap != result) {
            bitmap.recycle();
        }
        return result;
    }

    /**
     * Decodes a base64 image, optionally given as a data URI.
     *
     * @param base64image the base64 encoded image
     * @return the bitmap.
     */
    public static Bitmap decodeBase64Image(String base64image) {
        if (TextUtils.isEmpty(base64image)) {
            return null;
        }
        String dataUri = base64image;
        // Everything up to and including the first comma is dropped, so a data URI such as
        // "data:image/png;base64,..." keeps only its payload. With no comma, indexOf gives -1 and
        // the whole string is decoded. Malformed base64 makes Base64.decode throw
        // IllegalArgumentException, and bytes that are not an image make decodeByteArray return
        // null.
        String base64EncodedString = dataUri.substring(dataUri.indexOf(",") + 1);
        byte[] data = Base64.decode(base64EncodedString, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * Formats a timestamp.
     *
     * @param timestamp the timestamp.
     * @return the displayed string
     */
    public static String formatTimestamp(long timestamp) {
        return DateUtil.formatDateTimeOption(timestamp, false);
    }

    /**
     * Formats a date.
     *
     * @param timestamp the timestamp.
     * @return the displayed string
     */
    public static String formatDate(long timestamp) {
        return DateUtil.formatRelativeDate(timestamp, false, false);

    }

    public static int getHourFormatFlags(Context context) {
        int dateFlags = 0;
        // Returns exactly one flag, FORMAT_24HOUR or FORMAT_12HOUR, following the user's system
        // setting.
        if (DateFormat.is24HourFormat(context))
            dateFlags |= DateUtils.FORMAT_24HOUR;
        else
            dateFlags |= DateUtils.FORMAT_12HOUR;
        return dateFlags;

    }

    public static String formatDateTimeLocalized(Context context, long timestamp) {
        // Shows date, time and year with abbreviated month and weekday names. The hour flag makes
        // the time follow the 12/24-hour system setting.
        int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                | DateUtils.FORMAT_ABBREV_ALL | getHourFormatFlags(context);
        return DateUtils.formatDateTime(context, timestamp, dateFlags);
    }

    public static String formatRelativeDate(Context context, long timestamp){
        String text;
        // Splits into three ranges. Today shows the time only; the day before or after today uses
        // the platform's relative text; anything else shows the full abbreviated date, time and
        // year. FORMAT_NO_NOON and FORMAT_NO_MIDNIGHT keep 12:00 as a time instead of the words
        // noon and midnight.
        if (DateUtils.isToday(timestamp)) {
            text = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_CAP_AMPM
                    | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT | DateUtils.FORMAT_ABBREV_ALL);
        } else if (isYesterday(timestamp)
                || isSameDayAsNow(timestamp)){
            // minResolution DAY_IN_MILLIS reports whole days, and transitionResolution
            // WEEK_IN_MILLIS keeps the relative wording for anything within a week. This branch
            // only ever sees timestamps one day away from today.
            text = DateUtils.getRelativeDateTimeString(context, timestamp, DateUtils.DAY_IN_MILLIS, DateUtils.WEEK_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        } else {
            int dateFlags = DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE| DateUtils.FORMAT_SHOW_YEAR
                    | DateUtils.FORMAT_CAP_AMPM | DateUtils.FORMAT_NO_NOON | DateUtils.FORMAT_NO_MIDNIGHT
                    | DateUtils.FORMAT_ABBREV_ALL;
            text = DateUtils.formatDateTime(context, timestamp, dateFlags);

        }
        return text;
    }

    /**
     * @param day is java.util.Calendar.day_of_week
     * @return the week name
     */
    public static String getWeekdayName(int day) {
        String result = null;
        DateFormatSymbols dfs = DateFormatSymbols.getInstance();
        // day uses Calendar numbering, 1 for SUNDAY through 7 for SATURDAY, which indexes
        // getWeekdays directly. Values outside that range return null. Names follow the default
        // locale, so 1 gives Sunday in English.
        if (day >= java.util.Calendar.SUNDAY && day <= java.util.Calendar.SATURDAY)
            result = dfs.getWeekdays()[day];
        return result;
    }

    public static Drawable createRoundedBackground(Context context) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        // SURFACE_2 is a Material elevated-surface tone, so the background follows the theme, dark
        // mode included. The 20dp radius is converted to pixels for the current density, for
        // example 60px at 3x.
        gradientDrawable.setColor(SurfaceColors.SURFACE_2.getColor(context));
        gradientDrawable.setCornerRadius(DimenUtil.dpToPx(context, 20.0f));
        return gradientDrawable;
    }

    /**
     * {@link NotificationManagerCompat#areNotificationsEnabled()}
     *
     * @param context             the context
     * @param notificationChannel the channel ID
     * @return true if notification is enabled
     */
    public static boolean isNotificationEnabled(Context context, String notificationChannel) {
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Check if notifications are enabled
        boolean enable = notificationManagerCompat.areNotificationsEnabled();
        Log.d(TAG, "areNotificationsEnabled: master notification switch -> {}", enable);
        // The answer is the app-wide switch alone; per-channel settings are not read here.
        if (!enable) {
            return false;
        }else {
            return true;
        }
    }

    public static void requestOverlayPermission(Fragment fragment){
        if (fragment == null)
            return;

        // Before API 23 the overlay permission is granted at install time, so there is nothing to
        // request.
        if (!UiUtils.isMarshmallowOrLater())
            return;

        try {
            if (!Settings.canDrawOverlays(fragment.getContext())) {
                // Opens the system overlay settings page for this package, and only when the
                // permission is not yet granted. The outcome arrives in the fragment's
                // onActivityResult with request code 109, which the handler there must match.
                fragment.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + AppContext.getPackageName())), 109);
            }
        } catch (Exception e) {
            // Any exception, such as no activity handling the settings action, is logged and
            // swallowed.
            Log.e(TAG, "Error call SYSTEM_ALERT_WINDOW activity", e);
        }
    }

    /**
     * {@link Settings#canDrawOverlays(Context)}
     *
     * @param context the context
     * @return true if such permission is granted, or if OS not support such thing.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static boolean canDrawOverlays(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 the permission is granted at install time, so true is returned without
            // asking.
            result = Settings.canDrawOverlays(context);
        }
        return result;
    }


    /**
     *
     * {@link FlowWelcomeActivity#createIntent(Context, UserBinder, Intent)}
     *
     * @param intent the intent fro chat activity.
     * @return the "Flow Welcome Page" intent if binder is flow conversation and not joined, hence join button will
     * be shown.
     */
    public static Intent createChatIntent(Context context, UserBinder binder, Intent intent) {
        // Only flow conversations are checked; a null binder or any other kind gets the chat
        // intent back unchanged.
        if(binder == null || !binder.isFlowConversation()) {
            Log.d(TAG, "createChatIntent: only check flow conversation");
            return intent;
        }
        // The welcome page is used only when ProfileInteractorImpl reports archived and the binder
        // has never been accessed or joined (both times zero) and is not invited. In every other
        // case the chat intent is returned as is.
        if (ProfileInteractorImpl.getInstance().isArchived()
                && binder.getAccessedTime() == 0
                && binder.getJoinedTime() == 0
                && !binder.isInvited()) {
            Log.d(TAG, "createChatIntent: jumping to flow welcome page...");
            return FlowWelcomeActivity.createIntent(context, binder, intent);
        } else {
            return intent;
        }
    }

    // true if the day before the timestamp's day is today
    private static boolean isSameDayAsNow(long inTimeStamp) {
        // Compares calendar fields in the default time zone. With now on the 14th, a timestamp on
        // the 15th gives monthDay 14 and matches. Month and year must also be equal, so only days
        // within the same month and year can match.
        Time now = new Time();
        now.setToNow();

        Time time = new Time();
        time.set(inTimeStamp);

        int nowMonthDay = now.monthDay;
        int monthDay = time.monthDay - 1;
        int nowMonth = now.month;
        int month = time.month;
        int nowYear = now.year;
        int year = time.year;

        //And now compare
        return (nowYear == year && nowMonth == month && nowMonthDay == monthDay);
    }

    private static boolean isYesterday(long inTimeStamp) {
        // With now on the 14th, a timestamp on the 13th gives monthDay 14 and matches. As in
        // isSameDayAsNow, month and year must be equal, so only days within the same month and
        // year can match.
        Time now = new Time();
        now.setToNow();

        Time time = new Time();
        time.set(inTimeStamp);

        int nowMonthDay = now.monthDay;
        int monthDay = time.monthDay + 1;
        int nowMonth = now.month;
        int month = time.month;
        int nowYear = now.year;
        int year = time.year;

        //And now compare
        return (nowYear == year && nowMonth == month && nowMonthDay == monthDay);
    }


    public static boolean isGifFile(String filePath) {
        if(TextUtils.isEmpty(filePath)) {
            return false;
        }
        String mimeType = FileTypeUtil.getMimeType(filePath);
        // equalsNullSafe makes an unknown (null) type return false. The match is exact, so only
        // "image/gif" passes.
        if(UrlUtils.equalsNullSafe("image/gif", mimeType)) {
            return true;
        }
        return false;
    }

    @ColorInt
    public static int getPrimaryColor(Context context, @ColorInt int defaultValue) {
        // A branding color from BrandingManager overrides the theme. Otherwise the theme's
        // colorPrimary is used, with defaultValue only when the theme lacks that attribute.
        if (BrandingManager.getInstance().hasNewBrandingColor()) {
            return BrandingManager.getInstance().getNewBrandingColor();
        }
        return MaterialColors.getColor(context, R.attr.colorPrimary, defaultValue);
    }

    @ColorInt
    public static int getOnPrimaryColor(Context context, @ColorInt int defaultValue) {
        // Same precedence, for the foreground color drawn on top of the primary color.
        if (BrandingManager.getInstance().hasNewBrandingFgColor()) {
            return BrandingManager.getInstance().getNewBrandingFgColor();
        }
        return MaterialColors.getColor(context, R.attr.colorOnPrimary, defaultValue);
    }

    public static void showAlertDialog(@NonNull Context context, @StringRes int titleResId, @StringRes int msgResId,
                                       @StringRes int btnResId, @Nullable DialogInterface.OnClickListener listener,
                                       @StringRes int negResId, @Nullable DialogInterface.OnClickListener negListener,
                                       boolean bCancelable) {
        ColoredAlertDialogBuilder builder = new ColoredAlertDialogBuilder(context);
        // Zero ids skip the matching part, as in showTextAlertDialog, but the texts come from
        // resources and the caller decides whether the dialog can be cancelled.
        if (titleResId != 0)
            builder.setTitle(titleResId);
        if (msgResId != 0)
            builder.setMessage(msgResId);

        if (btnResId != 0)
            builder.setPositiveButton(btnResId, listener);

        if(negResId != 0)
            builder.setNegativeButton(negResId, negListener);
        builder.setCancelable(bCancelable);
        builder.show();
    }

    public static boolean isDarkMode(Context context){
        // A night mode set explicitly through AppCompatDelegate wins. For follow-system or unset
        // modes, the night bits of the current configuration decide, and an undefined value counts
        // as light.
        if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_NO) {
            return false;
        }else if (AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES){
            return true;
        } else {
            int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            switch (currentNightMode) {
                case Configuration.UI_MODE_NIGHT_NO:
                    return false;
                case Configuration.UI_MODE_NIGHT_YES:
                    return true;
                case Configuration.UI_MODE_NIGHT_UNDEFINED:
                default:
                    return false;
            }
        }
    }

    /**
     * Called on the looper thread after the user presses Retry in checkNetworkWithRetry.
     */
    public interface RetryCallback {
        void onRetry();
    }

    public static PopupWindow createCloseSignPopup(Activity activity, View.OnClickListener listener) {
        PopupWindow popupWindow = null;
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Inflating with a null parent drops the root's layout params, which is why WRAP_CONTENT
        // is passed to the PopupWindow. Setting focusable to true lets the popup take key events,
        // so back closes it.
        View popupView = layoutInflater.inflate(R.layout.close_sign_view_menu, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        Button mbutton_splater = (Button) popupView.findViewById(R.id.btn_close_and_sign_later);
        // The three buttons share one listener, so it must tell them apart by view id.
        mbutton_splater.setOnClickListener(listener);
        mbutton_splater = (Button) popupView.findViewById(R.id.btn_close_and_decline_to_sign);
        mbutton_splater.setOnClickListener(listener);
        mbutton_splater = (Button) popupView.findViewById(R.id.btn_cancel);
        mbutton_splater.setOnClickListener(listener);
        // A transparent background drawable lets the popup close on outside touches while the
        // dimmed activity shows around it.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The activity window is dimmed to half opacity when the popup is created, before it is
        // shown. The caller has to restore it, for example with setWindowAlpha(activity, 1f) in a
        // dismiss listener, or the screen stays dimmed.
        UiUtils.setWindowAlpha(activity,0.5f);
        return popupWindow;
    }

    /**
     * Decodes the image from the intent's data and saves it as a PNG file in the local folder.
     * @param context the context
     * @param intent the intent
     * @return the path of the saved file, or null on failure
     */
    public static String saveImageFromIntent(Context context, Intent intent) {
        InputStream in = null;
        OutputStream out = null;
        try {
            //get the image;
            in = context.getContentResolver().
                    openInputStream(intent.getData());
            // BitmapLoader gets 1024 and 768 as its size arguments. Data that cannot be decoded
            // gives null, and the method logs and returns null.
            Bitmap bitmap = BitmapLoader.decodeBitmap(in, 1024, 768, false);
            if (bitmap != null) {
                // A random UUID name in the cache directory keeps repeated picks from overwriting
                // each other. The file stays until the cache is cleared or the caller deletes it.
                String filePath = AppContext.getCacheDirPath()
                        + "/"
                        + UUID.randomUUID().toString()
                        + ".png";
                out = new FileOutputStream(filePath);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                // The bitmap is recycled after writing, so only the path leaves this method; the
                // finally block closes both streams before the return takes effect.
                bitmap.recycle();
                return filePath;
            } else {
                Log.w(TAG, "getPathForAnnotationImage: cannot decode as bitmap!");
                return null;
            }
        } catch (FileNotFoundException e) {
            // Open and write failures return null after logging.
            Log.e(TAG, "Error when pick image", e);
        } catch (IOException e) {
            Log.e(TAG, "Error when pick image", e);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if(in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        return null;
    }

    public static boolean canSendTo(Context context, String address) {
        boolean bRet = false;
        if (context != null && !TextUtils.isEmpty(address)) {
            // Checks whether any installed app handles ACTION_SENDTO for the URI, for example a
            // mailto: or sms: address. A null context or empty address gives false without a
            // lookup. On API 30 and later the result also depends on the manifest's package
            // visibility queries.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse(address));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                bRet = true;
            }
        }
        return bRet;
    }

    public static boolean isValidUrl(String url){
        if (TextUtils.isEmpty(url))
            return false;
        String regex = "^(http:\\/\\/www\\.|https:\\/\\/www\\.|http:\\/\\/|https:\\/\\/)?[a-z0-9]+([\\-\\.]{1}[a-z0-9]+)*\\.[a-z]{2,}(:[0-9]{1,5})?(\\/.*)?$";
        return url.matches(regex);
    }

    public static int[] getScreenSize(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point point = new Point();
        // getSize gives the display size in pixels for the current rotation as {width, height}, so
        // the pair swaps when the device turns.
        wm.getDefaultDisplay().getSize(point);
        return new int[]{point.x, point.y};
    }

    public static boolean getBoolResource(String resourceKey) {
        Resources resources = AppContext.getAppContext().getResources();
        // Looks the bool up by resource name at runtime in the app package. An unknown name yields
        // id 0 and false; otherwise ConfigManager decides from the resource id, so the resource
        // value alone is not the answer.
        int siteIdResId = resources.getIdentifier(resourceKey, "bool", AppContext.getAppContext().getPackageName());
        if (siteIdResId != 0) {
            return ConfigManager.getInstance().isEnabled(siteIdResId);
        }
        return false;
    }


    public static boolean isContentSizeAccepted(ChatContent chatContent) {
        SettingsStore contentSettings = MeetFeatureConfig.getSettingsStore();
        boolean bRet = true;
        if (contentSettings != null) {
            long maxSize = contentSettings.getMaxFileSize();
            Log.i(TAG, "isContentSizeAccepted: maxSize={}, actual={}", maxSize, chatContent.getSize());
            // Without a settings store every size passes, and a maximum of 0 means no limit. With
            // a maximum of 10485760, a size of 10485761 is refused while 10485760 passes, since
            // only larger sizes are rejected.
            if (maxSize != 0 && chatContent.getSize() > maxSize) {
                bRet = false;
            }
        }
        return bRet;
    }

    public static boolean isContentTypeAccepted(ChatContent chatContent) {
        SettingsStore contentSettings = MeetFeatureConfig.getSettingsStore();
        boolean bRet = true;
        if (contentSettings != null) {
            List<String> allowedTypes = contentSettings.getAllowedTypes();
            String extension = chatContent.getExtension();
            Log.i(TAG, "isContentTypeAccepted: allowedTypes={}, actual={}", allowedTypes, extension);
            // A null list accepts every type. A non-null list, even an empty one, switches to
            // allow-list mode, where the extension must equal one entry ignoring case, so "PDF"
            // matches "pdf"; a null extension is then always rejected.
            if (allowedTypes != null) {
                bRet = false;
                for (String type : allowedTypes) {
                    if (extension != null && extension.equalsIgnoreCase(type)) {
                        bRet = true;
                        break;
                    }
                }
            }
        }
        return bRet;
    }


    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Scans at most 30 running services. On API 26 and later the platform reports only this
        // app's own services.
        List<ActivityManager.RunningServiceInfo> list_serviceInfo = manager.getRunningServices(30);
        if (list_serviceInfo.size() <= 0) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo ser : list_serviceInfo) {
            // Looks for the app's push notification service (the service class the app names
            // extends PushServiceBase), among at most 30 running services.
            try {
                // Class.forName loads through this class's loader and runs the found class's
                // static initializer. Names the app cannot load throw ClassNotFoundException and
                // are skipped, while app classes extending PushServiceBase match.
                if (PushServiceBase.class.isAssignableFrom(Class.forName(ser.service.getClassName()))) {
                    return true;
                }
            } catch (ClassNotFoundException e) {
                // a service of another package
            }
        }
        return false;
    }

    public static ArrayAdapter<String> createListAdapter(Context context, SparseIntArray items) {
        // Passes -1 as the highlighted id, so no row is highlighted unless a key is itself -1.
        return createListAdapter(context, items, -1);
    }

    /**
     * Creates an adapter whose item ids are the keys of the array and whose texts are its string resources.
     *
     * @param context       the context
     * @param items         the item ids mapped to string resource ids
     * @param highlightedId the id of the item shown in the error color, or -1
     * @return the adapter
     */
    public static ArrayAdapter<String> createListAdapter(Context context, SparseIntArray items, final int highlightedId) {
        int size = items.size();
        // SparseIntArray keeps its keys in ascending order, so rows come out sorted by key
        // whatever order they were put in. Row i gets key i as its id and the string for value i
        // as its text.
        final int[] itemIds = new int[size];
        for (int i = 0; i < size; i++) {
            itemIds[i] = items.keyAt(i);
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1) {
            @Override
            public long getItemId(int position) {
                // Ids are read from the captured array by position, so they line up only with the
                // rows added below; a row added later has no id.
                return itemIds[position];
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = (TextView) view.findViewById(android.R.id.text1);
                // Both branches set a color because list rows are recycled, and a reused row that
                // was highlighted would otherwise keep the error color. Colors are resolved from
                // the row's own theme.
                if (highlightedId == getItemId(position)) {
                    textView.setTextColor(MaterialColors.getColor(textView, R.attr.colorError));
                } else {
                    textView.setTextColor(MaterialColors.getColor(textView, R.attr.colorOnSurface));
                }
                return view;
            }
        };
        for (int i = 0; i < size; i++) {
            // Values are string resource ids, resolved now in the context's locale; a value that
            // is not a string resource makes getString throw.
            adapter.add(context.getString(items.valueAt(i)));
        }
        return adapter;
    }

    /**
     * {@link #formatDuration(long)}
     *
     * @param duration the duration in mills
     * @return the formatted string
     */
    public static String formatDuration(long duration) {
        // Integer division drops the milliseconds. For example 3725000 ms gives 3725 s, then 1
        // hour leaving 125 s, then 2 minutes leaving 5 s, shown as 01:02:05. Under an hour the
        // hour part is left out, so 65000 ms gives 01:05.
        long sec = duration / 1000;
        long hr = 0;
        long min = 0;

        // hours
        if (sec >= 3600) {
            hr = sec / 3600;
            sec -= (3600 * hr);
        }

        // minutes
        if (sec >= 60) {
            min = sec / 60;
            sec -= (60 * min);
        }
        return formatHms(hr, min, sec);
    }

    public static String formatHms(long hr, long min, long sec) {
        String s;
        // Hours appear only when positive, and minutes and seconds always use at least two digits,
        // so hr 0, min 120, sec 0 gives 120:00. String.format uses the default locale, which picks
        // the digit characters.
        if (hr > 0) {
            s = String.format("%02d:%02d:%02d", hr, min, sec);
        } else {
            s = String.format("%02d:%02d", min, sec);
        }
        return s;
    }

    public static String getAppVersion(Context context, String defaultValue) {
        try {
            // Returns the manifest versionName, which is null when the manifest has none;
            // defaultValue only covers a failed package lookup.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    public static String getBuildNumber(Context context) {
        // Looks build_number up by name at runtime; when the app has no such string resource the
        // result is "0".
        int buildNumberResId = context.getResources().getIdentifier("build_number", "string", context.getPackageName());
        if (0 != buildNumberResId) {
            return context.getString(buildNumberResId);
        }
        return "0";
    }

    public static boolean isSiteNameEnabled(Context context) {
        // Same lookup-then-ConfigManager steps as getBoolResource, with a fixed resource name and
        // the caller's context.
        int siteNameResId = context.getResources().getIdentifier("enable_site_name", "bool", context.getPackageName());
        if (siteNameResId != 0) {
            return ConfigManager.getInstance().isEnabled(siteNameResId);
        }
        return false;
    }

    // The helpers below are the ones above under the names and forms callers use.

    public static boolean isAppInBackground() {
        return Foreground.getInstance().isInBackground();
    }

    public static boolean isForeground(Context context) {
        return !Foreground.getInstance().isInBackground();
    }

    /**
     * Despite their names, getTimeFormatFlags, getTimeFormatFlag, getDateTimeFlags and
     * getDateFlags all return only the 12/24-hour flag, so callers must add FORMAT_SHOW_DATE or
     * FORMAT_SHOW_TIME themselves.
     */
    public static int getTimeFormatFlags(Context context) {
        return getHourFormatFlags(context);
    }

    public static int getTimeFormatFlag(Context context) {
        return getHourFormatFlags(context);
    }

    public static int getDateTimeFlags(Context context) {
        return getHourFormatFlags(context);
    }

    public static int getDateFlags(Context context) {
        return getHourFormatFlags(context);
    }

    /**
     * Gives the full date, time and year with abbreviations, as formatDateTimeLocalized does.
     */
    public static String formatDateTime(Context context, long timestamp) {
        return formatDateTimeLocalized(context, timestamp);
    }

    public static ArrayAdapter<String> createAdapter(Context context, SparseIntArray items) {
        return createListAdapter(context, items);
    }

    public static void showNetworkError(Context context, @Nullable DialogInterface.OnClickListener listener) {
        showNoInternetDialog(context, listener);
    }

    public static void showError(Context context, @Nullable DialogInterface.OnClickListener listener) {
        showSomethingWentWrongDialog(context, listener);
    }

    /**
     * With a single listener this shows the generic error dialog; the four-argument overload
     * further down shows the retry dialog instead.
     */
    public static void showErrorDialog(Context context, @Nullable DialogInterface.OnClickListener listener) {
        showSomethingWentWrongDialog(context, listener);
    }

    public static void showNetworkErrorAlert(Context context, MXAlertDialog.DismissCallback listener) {
        showNoConnectionAlert(context, listener);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void showSaveConfirmDialog(Context context, boolean needConfirm, UserBinder currentBinder, BinderFolder folder, DialogInterface.OnClickListener listener) {
        confirmSaveFiles(context, needConfirm, currentBinder, folder, listener);
    }

    public static void showCopyMoveConfirmDialog(Context context, UserBinder currentBinder, BinderFolder folder, DialogInterface.OnClickListener listener) {
        // Always shows the dialog, without the user and binder checks that confirmSaveFiles
        // applies.
        showSaveFilesDialog(context, currentBinder, folder, listener);
    }

    public static void hideKeyboard(Context context, View view) {
        hideSoftKeyboard(context, view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideSoftKeyboard(context, view);
    }

    public static void showDatePicker(Fragment fragment, DatePickerDialog dialog, String tag) {
        showDatePickerDialog(fragment, dialog, tag);
    }

    public static boolean isRemoteService(Context context) {
        return isRemoteProcess(context);
    }

    /**
     * True when the network is there; otherwise offers a retry and returns false.
     */
    public static boolean checkReady(Context context, RetryCallback callback) {
        return checkNetworkWithRetry(context, callback);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isNetworkConnected(context);
    }

    /**
     * A full domain has a dot ("acme.example.com"); a bare site name ("acme") does not.
     */
    public static boolean isFullDomain(String domain) {
        return domain != null && domain.contains(".");
    }

    public static String getVersionName(Context context, String defaultValue) {
        return getAppVersion(context, defaultValue);
    }

    public static String getVersionCode(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // getLongVersionCode, available from API 28, returns the full 64-bit version code,
            // here as a decimal string. A failed lookup gives "0", as getBuildNumber does for a
            // missing resource.
            return String.valueOf(packageInfo.getLongVersionCode());
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }

    public static void showErrorAlert(Context context, MXAlertDialog.DismissCallback listener) {
        showSomethingWentWrongAlert(context, listener);
    }

    public static boolean isInvalidImageResource(Context context, @DrawableRes int resId) {
        // Also true for resources that cannot be decoded as bitmaps, since isDrawableEmpty counts
        // those as empty.
        return isDrawableEmpty(context, resId);
    }

    public static ArrayAdapter<String> createMenuAdapter(Context context, SparseIntArray items) {
        return createListAdapter(context, items);
    }

    public static boolean isInPhoneCall(Context context) {
        return isInCall(context);
    }

    public static void showErrorDialog(@NonNull Context context, boolean hasNoConnection,
                                       DialogInterface.OnClickListener retryListener,
                                       DialogInterface.OnClickListener dismissListener) {
        // Arguments keep showNetworkErrorDialog's order, retry listener first and dismiss listener
        // second.
        showNetworkErrorDialog(context, hasNoConnection, retryListener, dismissListener);
    }
}
