/*
 * Presenter for the binder selection view; it takes no setup data.
 */
package app.binder.select;

import com.belrazo.binder.ui.base.Presenter;

public interface BinderSelectPresenter extends Presenter<BinderSelectView, Void> {
}
