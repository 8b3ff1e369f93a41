/*
 * Presenter contract for a binder view, taking no setup data.
 */
package app.presenter;

import com.belrazo.binder.ui.base.Presenter;

public interface BinderPresenter extends Presenter<BinderView, Void> {

}
