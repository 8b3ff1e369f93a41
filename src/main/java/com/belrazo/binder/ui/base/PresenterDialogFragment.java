/*
 * Fragment base that holds a presenter. Destroying the view only detaches it and keeps the object,
 * while onDestroy cleans it up and drops the reference.
 */
package com.belrazo.binder.ui.base;

public class PresenterDialogFragment<P extends Presenter> extends BaseListFragment {
    public P presenter;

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
