package com.belrazo.binder.ui.base;

public class PresenterSupportFragment<P extends Presenter> extends BaseDialogFragment {
    public P presenter;

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.cleanup();
            presenter = null;
        }
    }

    /**
     * Only detaches the view here; the presenter is kept until onDestroy cleans it up and drops
     * it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (presenter != null) {
            presenter.detachView();
        }
    }

}
