/*
 * Presenter bound to an SrView with no extra argument, adding error display.
 */
package app.sr;

import com.belrazo.binder.ui.base.Presenter;

public interface SrPresenter extends Presenter<SrView, Void> {
    public void showError(String error);
}
