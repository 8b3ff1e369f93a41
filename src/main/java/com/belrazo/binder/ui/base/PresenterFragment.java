/*
 * Same presenter lifecycle on top of BaseFragment. The view is detached in onDestroyView, and
 * cleanup plus nulling happen in onDestroy after the superclass call.
 */
package com.belrazo.binder.ui.base;

public class PresenterFragment<P extends Presenter> extends BaseFragment {
    protected P presenter;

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
