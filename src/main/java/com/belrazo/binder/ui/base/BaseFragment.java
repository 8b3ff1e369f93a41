/*
 * Base fragment whose onCreate asks the host activity to finish when no user is logged in.
 * Subclasses build their view in onCreateView(Bundle) by calling setContentView, and the framework
 * onCreateView returns that view. onDestroyView drops the view along with the inflater, container
 * and cached child manager. showDialog shows dialogs on the child fragment manager, or while
 * paused keeps them in mShowingDialogs and mShowingDialogTags until onResume. For
 * retained-instance fragments, onAttach puts a cached child fragment manager back by reflection,
 * and subclasses that opt in get keyboard callbacks that keep a showing flag.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import core.AppContext;
import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.util.Log;
import app.util.SoftKeyboardListener;
import permission.PermissionRequester;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public abstract class BaseFragment extends Fragment implements BaseView, CommonDialog.DialogClickListener, CommonDialog.DialogViewProvider, SoftKeyboardListener.Callback {

    private static final String TAG = BaseFragment.class.getSimpleName();

    /**
     * Subclasses store their root here; onDestroyView passes it to UiUtils.recycleView but does
     * not clear it.
     */
    public View mRootView;

    /**
     * Parent passed to onCreateView; setContentView(int) uses it only for layout params.
     */
    private ViewGroup mContainer;
    private View mContentView;
    private WeakHashMap<String, DialogFragment> mShowingDialogs = new WeakHashMap<>();
    /**
     * A List, so a tag requested twice while paused appears twice here, while the map keeps one
     * dialog per tag.
     */
    private final List<String> mShowingDialogTags = new ArrayList<>();
    /**
     * Set after super.onPause and cleared after super.onResume, the reverse of the order the
     * activity uses for its flag.
     */
    private boolean mPaused;

    /**
     * Permission helper object
     */
    protected final PermissionRequester<BaseFragment> mPermissionHelper = PermissionRequester.forSession(this);

    /**
     * Valid only between onCreateView and onDestroyView; calling setContentView(int) outside that
     * span throws NullPointerException.
     */
    protected LayoutInflater mInflater;

    private FragmentManager mRetainedChildFragmentManager;

    private SoftKeyboardListener mSoftKeyboardListener;

    private boolean mIsSoftKeyboardShowing = false;

    /**
     * Caches the current child manager on the first call. After onDestroyView clears the cache,
     * the next call caches whichever manager is current then.
     */
    protected FragmentManager getRetainedChildFragmentManager() {
        if (mRetainedChildFragmentManager == null) {
            mRetainedChildFragmentManager = getChildFragmentManager();
        }
        return mRetainedChildFragmentManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only fragments with retain instance set take part. When a manager is cached, reflection
        // writes it into Fragment's private mChildFragmentManager field; otherwise the current
        // manager is cached. A missing field or denied access only prints a stack trace.
        if (getRetainInstance()) {
            if (mRetainedChildFragmentManager != null) {
                try {
                    @SuppressWarnings("JavaReflectionMemberAccess")
                    Field childFm = Fragment.class.getDeclaredField("mChildFragmentManager");
                    childFm.setAccessible(true);
                    childFm.set(this, mRetainedChildFragmentManager);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                mRetainedChildFragmentManager = getChildFragmentManager();
            }
        }
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {

    }

    @Override
    public void onClickNeutral(CommonDialog dialog) {

    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
        // Exact tag match, unlike the activity's prefix match; a null tag fails equals.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.openAppSettings();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is attached at this point, so getActivity is not null. No return follows,
        // so subclass onCreate code still runs after finish is requested.
        if (!AppContext.isLoggedIn() && !getActivity().isFinishing()) {
            Log.w(TAG, "onCreate: finishing by user not logged in!");
            getActivity().finish();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        // child class implement onCreateView method
        onCreateView(savedInstanceState);
        if (isNeedToRegisterKeyboardListener()) {
            // Opt-in only; the listener is tied to the activity and removed in onDestroyView.
            mSoftKeyboardListener = SoftKeyboardListener.setListener14(getActivity(), this);
        }
        if (mContentView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return mContentView;
    }

    protected void onCreateView(Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        UiUtils.recycleView(mRootView);
        // The content view and inflation references are dropped, so the next onCreateView starts
        // fresh.
        mInflater = null;
        mContainer = null;
        mContentView = null;
        // Because of this, the next onAttach stores a new child manager instead of restoring this
        // one: the Fragment library destroys the child manager at detach and makes a new one, so
        // a manager cached before that must not be put back.
        mRetainedChildFragmentManager = null;
        if (mSoftKeyboardListener != null) {
            mSoftKeyboardListener.removeListener();
        }
        ProgressHudManager.dismissForContext(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
        if (getActivity() != null) {
            // Hides the keyboard on every pause, using the activity's content root; skipped when
            // detached.
            UiUtils.hideSoftKeyboard(getActivity(), getActivity().findViewById(android.R.id.content));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        // Queued dialogs are keyed weakly by tag. A repeated tag replaces the earlier dialog,
        // replay order is unspecified, and each queued tag is held until replay.
        for (Map.Entry<String, DialogFragment> e : mShowingDialogs.entrySet()) {
            String tag = e.getKey();
            DialogFragment dialogFragment = e.getValue();
            // Uses the child manager, the same one showDialog uses when not paused.
            dialogFragment.show(super.getChildFragmentManager(), tag);
        }
        mShowingDialogs.clear();
        mShowingDialogTags.clear();
    }

    @Override
    public void showError(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
    }

    protected void setContentView(int layoutResID) {
        // attachToRoot is false: the container only shapes the layout params, and the framework
        // attaches the view itself.
        setContentView(mInflater.inflate(layoutResID, mContainer, false));
    }

    // ********************* DialogViewProvider Methods Begin ******************************

    @Override
    public View getView(CommonDialog dialog) {
        return null;
    }

    // ********************* DialogViewProvider Methods End ********************************

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(this.getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, mPaused);
        // For example, two calls with tag "a" while paused leave the list as [a, a] and the map
        // holding only the second dialog, which onResume shows once.
        if (mPaused) {
            mShowingDialogTags.add(tag);
            mShowingDialogs.put(tag, dialogFragment);
        } else {
            // Shown on the child manager, so the dialog is a child fragment of this one.
            dialogFragment.show(super.getChildFragmentManager(), tag);
        }
    }

    protected void setContentView(View view) {
        mContentView = view;
    }

    protected View getContentView() {
        return mContentView;
    }

    /**
     * Searches only the view set through setContentView; returns null before one is set and after
     * onDestroyView.
     */
    public View findViewById(int id) {
        if (null != mContentView) {
            return mContentView.findViewById(id);
        }
        return null;
    }

    /**
     * Override to return true to get keyboard callbacks; read once per onCreateView.
     */
    protected boolean isNeedToRegisterKeyboardListener() {
        return false;
    }

    @Override
    public void onKeyboardHide(int height) {
        // The height is ignored; only the showing flag changes.
        setSoftKeyboardShowing(false);
    }

    @Override
    public void onKeyboardShow(int height) {
        setSoftKeyboardShowing(true);
    }

    protected boolean isSoftKeyboardShowing() {
        return mIsSoftKeyboardShowing;
    }

    protected void setSoftKeyboardShowing(boolean flag) {
        mIsSoftKeyboardShowing = flag;
    }

    /**
     * The activity hosting this fragment (null while detached). The other names below are the
     * same accessor under the names callers use.
     */
    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public FragmentActivity V1() {
        return getActivity();
    }

    public FragmentActivity getBaseActivity() {
        return getActivity();
    }

    public FragmentActivity getAttachedActivity() {
        return getActivity();
    }

    public FragmentActivity getFragmentActivity() {
        return getActivity();
    }

    public FragmentActivity currentActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    /** The hosting activity's back-press hook, as fragments name it. */
    public interface BackPressInterceptor extends BaseActivity2.BackPressInterceptor {
    }
}
