/*
 * Dialog-fragment base that owns a presenter and a permission helper bound to this fragment. It
 * chains its view setup into an overridable onInitViews hook and forwards permission results to
 * the helper. It also ties presenter detach and cleanup to view and fragment destruction.
 */
package com.belrazo.binder.ui.base;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import permission.PermissionRequester;

public class PresenterSupportFragment<P extends Presenter> extends BaseDialogFragment {
    public P presenter;

    public View mRootView;

    /**
     * This is created at field initialisation, so it is ready before any lifecycle callback can
     * deliver a permission result.
     */
    protected final PermissionRequester<Fragment> mPermissionHelper = PermissionRequester.forFragment(this);

    /**
     * Content hook of the presenter screens (AbsFlowDetailsFragment builds its views here); runs
     * as BaseDialogFragment's onInitView.
     */
    protected void onInitViews(Bundle savedInstanceState) {
    }

    @Override
    protected void onInitView(Bundle savedInstanceState) {
        // The superclass runs its own setup first, so views that subclasses build in onInitViews
        // can rely on it.
        super.onInitView(savedInstanceState);
        onInitViews(savedInstanceState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

}
