package com.belrazo.binder.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.base.BaseActivity2;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.mepsdk.R;

import java.util.ArrayList;

import app.util.FragmentUtils;

/**
 * Activity hosting a fragment stack. The first fragment comes from the "primary_fragment_clazz"
 * class name and the "primary_fragment_args" extras.
 */
public class MXStackActivity extends BaseActivity2 {

    private ArrayList<TouchEventListener> touchListeners = new ArrayList<>();

    public interface TouchEventListener {
        boolean onTouchEvent(MotionEvent event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * The flag is read from inside the fragment args bundle, not from the intent's own extras. It
     * is false when either is missing.
     */
    private boolean shouldClearFocusOnTouch() {
        boolean result = false;
        Intent intent = getIntent();
        if (intent != null) {
            Bundle fragmentArgs = intent.getBundleExtra("primary_fragment_args");
            if (fragmentArgs != null) {
                result = fragmentArgs.getBoolean("extra_need_clear_focus_for_edittext", false);
            }
        }
        return result;
    }

    protected void setupPrimaryFragment(Bundle savedInstanceState) {
        Fragment primaryFragment = null;
        // The primary fragment is pushed only on first creation. After recreation the
        // FragmentManager restores it, so pushing again would add a duplicate.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            if (intent != null) {
                String clazz = intent.getStringExtra("primary_fragment_clazz");
                Bundle fragmentArgs = intent.getBundleExtra("primary_fragment_args");
                // A missing or empty class name leaves the stack empty.
                if (!TextUtils.isEmpty(clazz))
                    primaryFragment = Fragment.instantiate(this,
                            clazz, fragmentArgs);
                if (primaryFragment != null) {
                    push(primaryFragment, "fragment_tag_primary");
                }
            }
        } else {
            FragmentManager fragmentManager = getSupportFragmentManager();
            primaryFragment = FragmentUtils.findFragmentByTag(fragmentManager, "fragment_tag_primary");
        }
    }

    protected boolean isForceFullscreen() {
        boolean result = false;
        Intent intent = getIntent();
        if (intent != null) {
            result = intent.getBooleanExtra("force_fullscreen", false);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to apply to this window.
        if (isForceFullscreen() && UiUtils.isTablet(this)) {
            setTheme(R.style.MXAppTheme);
        }
        super.onCreate(savedInstanceState);

        // Touches outside the window never finish the activity.
        setFinishOnTouchOutside(false);
        mRootView = getLayoutInflater().inflate(R.layout.activity_stack, null);

        setContentView(mRootView);
        mViewStub = (ViewStub) findViewById(R.id.view_stub);
        setupPrimaryFragment(savedInstanceState);
    }

    @Override
    protected void onSystemBackStackChanged() {
        Fragment primaryFragment = getSupportFragmentManager().findFragmentById(
                R.id.layout_stack);
        if (primaryFragment instanceof BaseActivity2.BackStackChangeListener) {
            ((BaseActivity2.BackStackChangeListener) primaryFragment).onBackStackChanged();
        }
    }

    /**
     * get the Fragment which current shown on primary area.
     *
     * @return Fragment
     */
    protected Fragment getPrimaryFragment() {
        return findFragmentById(R.id.layout_stack);
    }

    @Override
    public void onBackPressed() {
        boolean handled = false;
        Fragment primaryFragment = getPrimaryFragment();
        if (primaryFragment != null) {
            // A primary fragment implementing BackPressInterceptor gets the first chance to
            // consume Back.
            if (primaryFragment instanceof BackPressInterceptor) {
                handled = ((BackPressInterceptor) primaryFragment).handleBackPress();
            }
        }

        if (!handled) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm != null) {
                final int fragmentCount = fm.getBackStackEntryCount();
                // With more than one back-stack entry, Back pops one. On the last entry it
                // finishes the activity instead of leaving the container empty. On tablets it
                // finishes without an exit animation.
                if (fragmentCount > 1) {
                    fm.popBackStackImmediate();
                } else {
                    finish();
                    if (UiUtils.isTablet(this)) {
                        overridePendingTransition(0, 0);
                    }
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees each event before dispatch, and their return values are ignored.
        for (TouchEventListener listener : touchListeners) {
            listener.onTouchEvent(ev);
        }
        if (shouldClearFocusOnTouch()) {
            // On ACTION_DOWN, the keyboard is hidden if shouldHideKeyboard allows it, and then
            // normal dispatch runs.
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                View v = getCurrentFocus();
                if (shouldHideKeyboard(v, ev)) {
                    UiUtils.hideSoftKeyboard(this, v);
                }
                return super.dispatchTouchEvent(ev);
            }

            // Other actions take the same path as Activity.dispatchTouchEvent: the window first,
            // then onTouchEvent.
            Window win = getWindow();
            if (win.superDispatchTouchEvent(ev)) {
                return true;
            }
            return onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The base version returns false, so the keyboard is hidden only when a subclass overrides
     * this.
     */
    public boolean shouldHideKeyboard(View v, MotionEvent event) {
        return false;
    }
}
