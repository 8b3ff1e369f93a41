package com.belrazo.binder.ui.base;

/**
 * A list fragment with a presenter, like PresenterFragment: the presenter is detached when the
 * view goes and cleaned up with the fragment.
 */
public abstract class MvpListFragment<P extends Presenter> extends BaseListFragment {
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
