/*
 * Presenter contract for global search. It loads a transaction's binder for display and runs
 * keyword searches, optionally filtered by binders, creators and date, one page per call.
 */
package app.globalsearch;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.Presenter;

import java.util.List;

public interface GlobalSearchPresenter extends Presenter<GlobalSearchView, Void> {
    void loadTransaction(BinderTransaction binderTransaction);

    void search(String keyword, String category, List<String> binderIds, List<String> creatorIds, GlobalSearchInteractor.DateRange dateRange, boolean append);
}
