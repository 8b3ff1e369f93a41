package com.belrazo.binder.ui.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.mepsdk.R;

import java.net.URL;

import app.util.AppManager;
import app.util.LongPair;

/**
 * Screen metrics, keyboard, toast and navigation helpers. The fragment launchers open an activity
 * (usually MXStackActivity) whose first fragment is built from the "primary_fragment_clazz" and
 * "primary_fragment_args" extras.
 */
public class DimenUtil {

    public static final String EXTRA_FRAGMENT_CLAZZ = "primary_fragment_clazz";
    public static final String EXTRA_FRAGMENT_ARGS = "primary_fragment_args";
    public static final String EXTRA_FORCE_FULLSCREEN = "force_fullscreen";

    // ---------------------------------------------------------------- metrics

    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static float getScale(Context context) {
        return getDensity(context);
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dpToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dipToPixels(Context context, float dp) {
        return dpToPx(context, dp);
    }

    /**
     * Size of the display in pixels: first/width and second/height.
     */
    public static LongPair getScreenSize(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(dm);
        } else {
            dm = context.getResources().getDisplayMetrics();
        }
        return new LongPair(dm.widthPixels, dm.heightPixels);
    }

    // ---------------------------------------------------------------- device

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static boolean isExternalStorageAvailable(Context context) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean canResolveIntent(Context context, Intent intent) {
        return context != null && intent != null && intent.resolveActivity(context.getPackageManager()) != null;
    }

    public static boolean canHandleIntent(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    public static boolean isIntentAvailable(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        return canResolveIntent(context, intent);
    }

    // ---------------------------------------------------------------- keyboard

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = activity.getWindow().getDecorView();
        }
        hideKeyboard(activity, v);
    }

    public static void hideKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void hideSoftKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void hideSoftKeyboard(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void hideSoftInput(Context context, View view) {
        hideKeyboard(context, view);
    }

    public static void dismissKeyboard(Activity activity) {
        hideKeyboard(activity);
    }

    public static void showKeyboard(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void showSoftKeyboard(Context context, View view) {
        showKeyboard(context, view);
    }

    public static void showSoftInput(Context context, View view) {
        showKeyboard(context, view);
    }

    public static void showSoftKeyboardDelayed(final View view, final Activity activity, long delayMillis) {
        if (view == null) {
            return;
        }
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                showKeyboard(activity, view);
            }
        }, delayMillis);
    }

    // ---------------------------------------------------------------- toasts and alerts

    public static void showToast(Context context, CharSequence text) {
        Context ctx = context != null ? context : AppManager.getInstance().currentActivity();
        if (ctx == null || TextUtils.isEmpty(text)) {
            return;
        }
        Toast.makeText(ctx, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, int resId) {
        Context ctx = context != null ? context : AppManager.getInstance().currentActivity();
        if (ctx == null) {
            return;
        }
        Toast.makeText(ctx, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showSuccessToast(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showMessage(Context context, int resId) {
        showToast(context, resId);
    }

    public static void showErrorToast(Context context) {
        showToast(context, R.string.Something_went_wrong);
    }

    public static void showUnavailable() {
        showToast(AppManager.getInstance().currentActivity(), R.string.feature_unavailable);
    }

    /**
     * Shows a toast whose content is the given view, centered on the screen.
     */
    public static void showCustomToast(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public static void showAlert(Context context, String message) {
        MXAlertDialog.showAlert(context, message, null);
    }

    public static void showMeetErrorAlert(Context context) {
        MXAlertDialog.showAlert(context, context.getString(R.string.Join_Meet_failed_Please_check_Meet_ID_and_try_again), null);
    }

    /**
     * Meet details are not available from the timeline entry; tells the user so.
     */
    public static void handleMeetInfo() {
        showUnavailable();
    }

    public static void hideProgress(Context context) {
        ProgressHudManager.dismissForContext(context);
    }

    // ---------------------------------------------------------------- links and sharing

    public static void openUri(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, R.string.Invalid_URL_or_page_doesnt_exist);
        }
    }

    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + url);
        }
        openUri(context, uri);
    }

    public static void openUrl(Context context, URL url) {
        if (url != null) {
            openUrl(context, url.toString());
        }
    }

    public static void openLink(Context context, String url) {
        openUrl(context, url);
    }

    public static void openInBrowser(Context context, URL url) {
        openUrl(context, url);
    }

    public static void viewFile(Context context, Uri uri) {
        if (context == null || uri == null) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        String type = context.getContentResolver().getType(uri);
        intent.setDataAndType(uri, type != null ? type : "*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(context, R.string.file_not_support);
        }
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    public static void share(Context context, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (subject != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(intent, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    /**
     * Shows the image of the given view full screen in a dialog; a tap closes it.
     */
    public static void previewImage(Context context, ImageView imageView) {
        if (imageView == null || imageView.getDrawable() == null) {
            return;
        }
        Activity activity = findActivity(context != null ? context : imageView.getContext());
        if (activity == null) {
            return;
        }
        final Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView iv = new ImageView(activity);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iv.setImageDrawable(imageView.getDrawable().getConstantState() != null
                ? imageView.getDrawable().getConstantState().newDrawable() : imageView.getDrawable());
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(iv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    public static void openImageViewer(Context context, ImageView imageView) {
        previewImage(context, imageView);
    }

    // ---------------------------------------------------------------- closing

    public static void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    public static void finishActivity(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            activity.setResult(resultCode, data);
            finishActivity(activity);
        }
    }

    public static void finishWithResult(Activity activity, int resultCode, Intent data) {
        finishActivity(activity, resultCode, data);
    }

    public static void setActivityResult(Activity activity, int resultCode, Intent data) {
        if (activity != null) {
            activity.setResult(resultCode, data);
        }
    }

    public static void closeActivity(Activity activity) {
        finishActivity(activity);
    }

    public static void finish(Activity activity) {
        finishActivity(activity);
    }

    public static void dismiss(Activity activity) {
        finishActivity(activity);
    }

    public static void close(Context context) {
        finishActivity(findActivity(context));
    }

    /**
     * Leaves the current fragment: pops the stack of a BaseActivity2 that has more than one
     * fragment, otherwise finishes the activity.
     */
    public static void goBack(Activity activity) {
        if (activity instanceof BaseActivity2 && !((BaseActivity2) activity).isRootView()) {
            ((BaseActivity2) activity).pop();
        } else {
            finishActivity(activity);
        }
    }

    public static void navigateBack(Activity activity) {
        goBack(activity);
    }

    public static void closeFragment(Activity activity) {
        goBack(activity);
    }

    // ---------------------------------------------------------------- fragment launchers

    /**
     * Intent for the given host activity whose first fragment is fragmentClass with args.
     */
    public static Intent createFragmentIntent(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        Intent intent = new Intent(context, activityClass);
        if (!TextUtils.isEmpty(fragmentClass)) {
            intent.putExtra(EXTRA_FRAGMENT_CLAZZ, fragmentClass);
        }
        if (args != null) {
            intent.putExtra(EXTRA_FRAGMENT_ARGS, args);
        }
        if (findActivity(context) == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    public static void startFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        context.startActivity(createFragmentIntent(context, activityClass, fragmentClass, args));
    }

    /**
     * The tag only names the call site; the host tags its first fragment itself.
     */
    public static void startFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass.getName(), args);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragmentActivity(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass.getName(), args);
    }

    public static void startFragmentActivityByName(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragmentActivityWithTag(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startFragmentWithTag(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackFragment(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass.getName(), args);
    }

    public static void startStackActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startStackActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void startActivityWithFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void launch(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void launchFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void launchStackFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void openActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void openFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void openFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void navigateToFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragmentInActivity(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragmentInStack(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showFragmentInStackWithArgs(Context context, Class<?> activityClass, Class<?> fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass.getName(), args);
    }

    public static void showFragmentWithTitle(Context context, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    public static void showStackFragment(Context context, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragment(context, activityClass, fragmentClass, args);
    }

    /**
     * Pushes the fragment onto the stack of the current activity. In a BaseActivity2 it goes on
     * the fragment stack; in another FragmentActivity it replaces the content view.
     */
    public static void showFragment(Context context, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        Activity activity = findActivity(context);
        if (fragment == null || !(activity instanceof FragmentActivity)) {
            return;
        }
        if (args != null) {
            fragment.setArguments(args);
        }
        if (activity instanceof BaseActivity2) {
            ((BaseActivity2) activity).push(fragment, tag);
        } else {
            androidx.fragment.app.FragmentTransaction ft = ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            ft.replace(android.R.id.content, fragment, tag);
            if (addToBackStack) {
                ft.addToBackStack(tag);
            }
            ft.commit();
        }
    }

    public static void showFragment(Context context, Fragment fragment, Bundle args, boolean addToBackStack) {
        showFragment(context, fragment, args, addToBackStack, null);
    }

    public static void showFragmentWithTag(Context context, Fragment fragment, Bundle args, boolean addToBackStack, String tag) {
        showFragment(context, fragment, args, addToBackStack, tag);
    }

    public static void showFragment(Context context, Class<? extends Fragment> fragmentClass, Bundle args, boolean addToBackStack, String tag) {
        Activity activity = findActivity(context);
        if (activity == null) {
            return;
        }
        showFragment(activity, Fragment.instantiate(activity, fragmentClass.getName(), args), null, addToBackStack, tag);
    }

    // ---------------------------------------------------------------- launchers for a result

    public static void startFragmentForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        Intent intent = createFragmentIntent(context, activityClass, fragmentClass, args);
        if (caller != null) {
            caller.startActivityForResult(intent, requestCode);
        } else {
            Activity activity = findActivity(context);
            if (activity != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        }
    }

    public static void startFragmentForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    public static void startFragmentForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass, String fragmentClass, Bundle args) {
        launcher.launch(createFragmentIntent(context, activityClass, fragmentClass, args));
    }

    public static void startFragmentForResult(Activity activity, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        activity.startActivityForResult(createFragmentIntent(activity, activityClass, fragmentClass, args), requestCode);
    }

    public static void startFragmentForResult(Activity activity, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragmentForResult(activity, requestCode, activityClass, fragmentClass, args);
    }

    public static void startFragmentForResult(Activity activity, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args, boolean forceFullscreen) {
        Intent intent = createFragmentIntent(activity, activityClass, fragmentClass, args);
        intent.putExtra(EXTRA_FORCE_FULLSCREEN, forceFullscreen);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void startFragmentForResult(Activity activity, Class<?> activityClass, String fragmentClass, Bundle args, int requestCode) {
        startFragmentForResult(activity, requestCode, activityClass, fragmentClass, args);
    }

    public static void startFragmentActivityForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    public static void startStackActivityForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    public static void startActivityForResultWithTitle(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    public static void launchForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    public static void launchForResult(Context context, ActivityResultLauncher<Intent> launcher, Class<?> activityClass, String fragmentClass, Bundle args) {
        startFragmentForResult(context, launcher, activityClass, fragmentClass, args);
    }

    public static void launchStackFragmentForResult(Context context, Fragment caller, int requestCode, Class<?> activityClass, String fragmentClass, Bundle args, String tag) {
        startFragmentForResult(context, caller, requestCode, activityClass, fragmentClass, args);
    }

    // ---------------------------------------------------------------- helpers

    /**
     * The activity behind a context, or the current activity for an application context.
     */
    public static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            if (c instanceof Application) {
                break;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
