/*
 * Presenter contract for the service request list view, keyed by UserBinder.
 */
package app.sr;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.base.Presenter;

public interface SrListPresenter extends Presenter<SrListView, UserBinder> {
}
