/*
 * Base activity that finishes itself in onCreate when no user is logged in, and otherwise sets up
 * screen security, orientation and back stack tracking. Screens are fragments stacked in
 * R.id.layout_stack through the push overloads. Calls to pop and showDialog made while paused are
 * held in mIsPop and mShowingDialogs and carried out in onResume. mIsPaused is set before
 * super.onPause and cleared before super.onResume, so it covers the whole paused span. A MONITOR
 * local broadcast goes out on each touch-up, on create and resume, and from a check posted 5 s
 * after each pause.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import core.AppContext;
import core.IntentActions;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.LocaleManager;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;
import app.config2.ConfigManager;
import permission.PermissionRequester;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity2 extends BaseActivity implements BaseView, CommonDialog.DialogClickListener {
    private static final String TAG = "g";

    static {
        // Runs once when the class loads, before any instance exists, so AppContext is initialized
        // before attachBaseContext and the login check in onCreate.
        AppContext.getInstance().initialize();
    }

    public static final int FRAMEWORK_DLG_BASE = 100;
    public static final int ALERT_DLG_ID = FRAMEWORK_DLG_BASE;
    public static final int ALERT_ACTION_DLG_ID = FRAMEWORK_DLG_BASE + 0x01;
    public static final int INPUT_DLG_ID = FRAMEWORK_DLG_BASE + 0x02;
    public static final int RUNNING = 1000;
    public static final int PAUSED = 1001;
    public static final int DESTROYED = 1002;
    public static final String EXTRA_TITLE_RES_ID = "titleResId";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_HIDE_NEGIATIVE = "negativeHidden";
    public static final String EXTRA_RAW_DATA = "data";
    public static final String EXTRA_FINISH_ACTIVITY = "finishActivity";

    /**
     * Dialogs requested while paused, kept in request order; a tag requested twice while paused is
     * queued twice and later shown once per request.
     */
    private List<PendingDialog> mShowingDialogs = new ArrayList<PendingDialog>(3);
    /**
     * Bound to the looper of the thread that constructs the activity; onDestroy removes everything
     * posted to it.
     */
    private Handler mHandler = new Handler();
    /**
     * Delay in milliseconds, so the background check runs 5 s after each pause.
     */
    private static final int TIMEFORCHECKBACKGROUND = 5000;
    /**
     * Permission helper object
     */
    protected final PermissionRequester<BaseActivity2> mPermissionHelper = PermissionRequester.forBinder(this);

    /**
     * Set when pop is called while paused; onResume then pops once and clears it, however many
     * pops were requested.
     */
    protected boolean mIsPop;
    protected boolean mIsPaused;
    protected ViewStub mViewStub;
    /**
     * Whatever a subclass stores here is passed to UiUtils.recycleView in onDestroy.
     */
    protected View mRootView;

    public interface BackPressInterceptor {
        /**
         * Called when the hardware Back key was pressed.
         *
         * @return Returns true if the intercepter consumed the callback, else false(default) if
         * you want to execute the framework default flow then the return value should be false.
         */
        boolean handleBackPress();
    }

    public interface BackStackChangeListener {
        /**
         * Called when call push or pop
         *
         */
        void onBackStackChanged();
    }

    /**
     * Forwards every fragment back stack change to onSystemBackStackChanged; it is added in
     * onCreate and removed in onDestroy, so the fragment manager stops calling this activity once
     * it is destroyed.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            onSystemBackStackChanged();
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The saved language is applied first and the wrapper goes on top, so the ResourcesCopy
        // and any configuration contexts start from the context LocaleManager returns.
        super.attachBaseContext(ActivityContextWrapper.wrap(LocaleManager.applySavedLanguage(newBase), this));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only finger lifts send the broadcast; the event is still dispatched normally and its
        // result returned unchanged.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            startMonitor();
        }
        return super.dispatchTouchEvent(event);
    }

    public boolean isRootView() {
        // Each push adds one back stack entry, so after one push the count is 1 and this is true,
        // while after two pushes it is 2 and false. Dialogs shown with addToBackStack also add
        // entries.
        return getSupportFragmentManager().getBackStackEntryCount() <= 1;
    }

    public boolean isTopView(Class<? extends Fragment> cls) {
        // findFragmentById returns the most recently added fragment in the container, which is the
        // top of the push stack; isInstance also accepts subclasses of cls.
        Fragment top = getSupportFragmentManager().findFragmentById(R.id.layout_stack);
        if (top != null && cls.isInstance(top)) {
            return true;
        }
        return false;
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {

    }

    @Override
    public void onClickNeutral(CommonDialog dialog) {

    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        String tag = dialog.getTag();
        // A prefix match, so any tag that begins with permission_rationale_dialog opens the app
        // settings, while the fragment base classes require the exact tag. isEmpty covers a null
        // tag before startsWith runs.
        if (!TextUtils.isEmpty(tag) && tag.startsWith("permission_rationale_dialog")) {
            mPermissionHelper.openAppSettings();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Returns before any setup below. When a finish is already underway, the isFinishing check
        // skips a second finish and setup continues.
        if (!AppContext.isLoggedIn() && !isFinishing()) {
            finish();
            return;
        }

        // Read once per creation, so a later config change does not alter this window's flag.
        if (!ConfigManager.getInstance().isEnabled(R.bool.enable_screenshot)) {
            /* Get rid of screen capture */
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        super.getSupportFragmentManager().addOnBackStackChangedListener(mBackStackChangedListener);
        // Phones lock to portrait unless a subclass returns true from isAutoRotate. Such a phone
        // falls through to the tablet check, and if that also fails, the orientation requested
        // earlier stays.
        if (UiUtils.isPhone(this) && !isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (UiUtils.isTablet(this)) {
            // enable screen orientation change for tablet
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
        startMonitor();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UiUtils.isDarkMode(this)) {
            getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    protected boolean isAutoRotate() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        UiUtils.recycleView(mRootView);
        getSupportFragmentManager().removeOnBackStackChangedListener(mBackStackChangedListener);
        ProgressHudManager.dismissForContext(this);
        // Drops the delayed background check posted by onPause, so it cannot broadcast after
        // destroy.
        mHandler.removeCallbacksAndMessages(null);
        Log.i(TAG, "startMonitor mHandler.removeCallbacks(mRunnable)");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Empty hook called on each back stack change, including pushes, pops, pops deferred to
     * onResume, and dialogs shown with addToBackStack.
     */
    protected void onSystemBackStackChanged() {

    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showError(String s) {
        Toast.makeText(this, s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so pop or showDialog calls made by fragments pausing inside
        // that call are already deferred.
        mIsPaused = true;
        super.onPause();
        AppContext.setCurrentActivity(null);
        // Posted on every pause and not removed by onResume, so quick pause and resume cycles can
        // leave several checks pending. Each one sends a single broadcast, and only if the app is
        // in the background when it runs.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // re-send the monitor broadcast only while the app is in the background
                if (UiUtils.isAppInBackground()) {
                    Log.i("MXActivity", "isAppInBackground == true");
                    startMonitor();
                }
            }
        }, TIMEFORCHECKBACKGROUND);
    }

    @Override
    protected void onResume() {
        // Cleared before super.onResume, mirroring onPause, so calls made during the super call
        // act at once.
        mIsPaused = false;
        super.onResume();
        // Replays the queued dialogs in request order, then empties the queue so none is shown
        // twice.
        if (mShowingDialogs != null) {
            for (PendingDialog info : mShowingDialogs) {
                internalShowDialog(info.dialogFragment, info.tag, info.addToBackStack);
            }
            mShowingDialogs.clear();
        }
        // A deferred pop runs after the queued dialogs have been shown.
        if (mIsPop) {
            mIsPop = false;
            getSupportFragmentManager().popBackStack();
        }
        AppContext.setCurrentActivity(this);
        startMonitor();
    }

    /**
     * Sent through LocalBroadcastManager, so it stays inside this process; the intent carries only
     * the action.
     */
    private void startMonitor() {
        Intent intent = new Intent();
        intent.setAction(IntentActions.MONITOR);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public void pop() {
        // A pop while paused is left to onResume, because FragmentManager throws on a pop once
        // state has been saved. popBackStack is asynchronous, so the stack changes after this
        // returns.
        if (!mIsPaused) {
            mIsPop = false;
            getSupportFragmentManager().popBackStack();
        } else {
            mIsPop = true;
        }
    }

    /**
     * Every public push ends in one of the two private push methods; the Class overloads
     * instantiate the fragment with the optional bundle as its arguments.
     */
    public void push(Class<? extends Fragment> cls) {
        push(cls, null);
    }

    public void push(Class<? extends Fragment> cls, Bundle bundle) {
        push(Fragment.instantiate(this, cls.getName(), bundle));
    }

    public void push(Fragment f) {
        push(f, null);
    }

    public void push(Fragment f, String tag) {
        push(f, tag, R.id.layout_stack);
    }

    /**
     * Here enter is used as a container view id: it reaches the private push(Fragment, String,
     * int), where ft.add receives it as the container, and no animation is set.
     */
    public void push(Class<? extends Fragment> cls, int enter) {
        push(cls, null, enter);
    }

    public void push(Class<? extends Fragment> cls, Bundle bundle, int enter) {
        push(Fragment.instantiate(this, cls.getName(), bundle), enter);
    }

    public void push(Fragment f, int enter) {
        push(f, null, enter);
    }

    /**
     * Adds f on top of the container's current fragment without removing that fragment, and
     * records a back stack entry named tag, which may be null. No transition is used, and a null
     * fragment is ignored. commit is asynchronous and throws if state has already been saved.
     */
    private void push(Fragment f, String tag, int enter) {
        if (f == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(enter, f, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_NONE);
        ft.addToBackStack(tag);
        ft.commit();
    }

    /**
     * Here enter and exit are animation resources: setCustomAnimations(enter, 0, 0, exit) plays
     * enter when f is added and exit when its entry is popped, while the fragment underneath does
     * not animate.
     */
    public void push(Fragment f, int enter, int exit, String tag) {
        push(f, enter, exit, tag, R.id.layout_stack);
    }

    private void push(Fragment f, int enter, int exit, String tag, int container) {
        if (f == null) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(enter, 0, 0, exit);
        ft.add(container, f, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }

    protected Fragment findFragmentById(int id) {
        return getSupportFragmentManager().findFragmentById(id);
    }

    protected Fragment findFragmentByTag(String id) {
        return getSupportFragmentManager().findFragmentByTag(id);
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}", tag, mIsPaused);
        showDialog(dialogFragment, tag, false);
    }

    public void showDialog(DialogFragment dialogFragment, String tag, boolean addToBackStack) {
        Log.i(TAG, "showDialog(), tag={}, mIsPaused={}, addToBackStack={}", tag, mIsPaused, addToBackStack);
        if (mIsPaused) {
            PendingDialog info = new PendingDialog();
            info.dialogFragment = dialogFragment;
            info.addToBackStack = addToBackStack;
            info.tag = tag;
            mShowingDialogs.add(info);
        } else {
            internalShowDialog(dialogFragment, tag, addToBackStack);
        }
    }

    private void internalShowDialog(DialogFragment dialogFragment, String tag, boolean addToBackStack) {
        // The dialog's show transaction gets an unnamed back stack entry, so Back or pop dismisses
        // it, and it counts toward isRootView.
        if (addToBackStack) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.addToBackStack(null);
            dialogFragment.show(transaction, tag);
        } else {
            dialogFragment.show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Information of a pending dialog.
     */
    private class PendingDialog {

        /**
         * Dialog fragment.
         */
        DialogFragment dialogFragment;

        /**
         * Whether to add dialog to back stack.
         */
        boolean addToBackStack;

        /**
         * Tag to show dialog fragment.
         */
        String tag;

    }
}
