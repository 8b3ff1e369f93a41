/*
 * Presenter contract for the overview files screen, plus visibility-change notification.
 */
package app.search;

import com.belrazo.binder.ui.base.Presenter;

public interface OverviewFilesPresenter extends Presenter<OverviewFilesView, Void> {

    void onVisibilityChanged(boolean visible);
}
