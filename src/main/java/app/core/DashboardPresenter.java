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

    /** attachView under the name some callers use. */
    default void attach(DashboardView view) {
        attachView(view);
    }

    /** setData under the name some callers use. */
    default void registerListeners(Void data) {
        setData(data);
    }
}
