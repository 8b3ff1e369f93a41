/*
 * A presenter for UserBinderListView that takes no data and adds no methods.
 */
package app.binders;

import com.belrazo.binder.ui.base.Presenter;

public interface UserBinderListPresenter extends Presenter<UserBinderListView, Void> {

}
