package app.core;

import com.belrazo.binder.model.entity.CurrentUser;
import com.belrazo.binder.ui.base.Presenter;

/**
 * Dashboard presenter; it takes no input data, hence the Void type parameter.
 */
public interface DashboardPresenter extends Presenter<DashboardView,Void> {

    void loadQuickLinks();
    boolean hasPermission();
    CurrentUser getBinder();
    void refresh();
}
