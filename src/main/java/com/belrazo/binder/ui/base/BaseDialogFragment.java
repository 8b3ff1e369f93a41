package com.belrazo.binder.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.common.CommonDialog;
import com.belrazo.binder.ui.common.ProgressHudManager;

import java.util.Map;
import java.util.LinkedHashMap;

import app.util.SoftKeyboardListener;

/**
 * Base of fragments that can also be shown as dialogs. Like BaseFragment, the content view is set
 * with setContentView from a content hook; the hooks run in the order onCreateView(Bundle),
 * onCreateViewLazy, onInitView, setupContent, so a subclass overrides the one it uses.
 */
public abstract class BaseDialogFragment extends AppCompatDialogFragment implements BaseView,
        CommonDialog.DialogClickListener, CommonDialog.DialogViewProvider, SoftKeyboardListener.Callback {

    protected LayoutInflater mInflater;
    private ViewGroup mContainer;
    private View mContentView;
    private final LinkedHashMap<String, DialogFragment> mShowingDialogs = new LinkedHashMap<>();
    private boolean mPaused;
    private SoftKeyboardListener mSoftKeyboardListener;
    private boolean mIsSoftKeyboardShowing;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mContainer = container;
        onCreateView(savedInstanceState);
        onCreateViewLazy(savedInstanceState);
        onInitView(savedInstanceState);
        setupContent(savedInstanceState);
        if (isNeedToRegisterKeyboardListener()) {
            mSoftKeyboardListener = SoftKeyboardListener.setListener14(getActivity(), this);
        }
        if (mContentView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return mContentView;
    }

    protected void onCreateView(Bundle savedInstanceState) {
    }

    protected void onCreateViewLazy(Bundle savedInstanceState) {
    }

    protected void onInitView(Bundle savedInstanceState) {
    }

    protected void setupContent(Bundle savedInstanceState) {
    }

    protected void onResumeLazy() {
    }

    protected boolean isNeedToRegisterKeyboardListener() {
        return false;
    }

    protected void setContentView(int layoutResID) {
        setContentView(mInflater.inflate(layoutResID, mContainer, false));
    }

    protected void setContentView(View view) {
        mContentView = view;
    }

    protected View getContentView() {
        return mContentView;
    }

    public <T extends View> T findViewById(int id) {
        return mContentView != null ? mContentView.findViewById(id) : null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaused = false;
        for (Map.Entry<String, DialogFragment> e : mShowingDialogs.entrySet()) {
            e.getValue().show(getChildFragmentManager(), e.getKey());
        }
        mShowingDialogs.clear();
        onResumeLazy();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPaused = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mSoftKeyboardListener != null) {
            mSoftKeyboardListener.removeListener();
            mSoftKeyboardListener = null;
        }
        mContentView = null;
        mInflater = null;
        mContainer = null;
        ProgressHudManager.dismissForContext(getContext());
    }

    public void showDialog(DialogFragment dialogFragment, String tag) {
        if (mPaused) {
            mShowingDialogs.put(tag, dialogFragment);
        } else {
            dialogFragment.show(getChildFragmentManager(), tag);
        }
    }

    @Override
    public void showProgress() {
        ProgressHudManager.showProgress(getActivity());
    }

    @Override
    public void hideProgress() {
        ProgressHudManager.dismiss2();
    }

    @Override
    public void showError(String s) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onClickNegative(CommonDialog dialog) {
    }

    @Override
    public void onClickNeutral(CommonDialog dialog) {
    }

    @Override
    public void onClickPositive(CommonDialog dialog) {
    }

    @Override
    public View getView(CommonDialog dialog) {
        return null;
    }

    @Override
    public void onKeyboardHide(int height) {
        mIsSoftKeyboardShowing = false;
    }

    @Override
    public void onKeyboardShow(int height) {
        mIsSoftKeyboardShowing = true;
    }

    protected boolean isSoftKeyboardShowing() {
        return mIsSoftKeyboardShowing;
    }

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
}
