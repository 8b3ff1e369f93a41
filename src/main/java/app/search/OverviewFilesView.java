/*
 * View contract the overview files presenter drives: a separate actions list and files list, plus
 * toasts for copy success and failure.
 */
package app.search;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface OverviewFilesView extends BaseView {

    void showActions(List<GlobalSearchInteractor.SearchItem> items, int type);

    void showFiles(List<GlobalSearchInteractor.SearchItem> items);

    void showCopySuccess();

    void showCopyError(int errorCode, String error);
}
