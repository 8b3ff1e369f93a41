/*
 * View contract for search results: show a list of search items with a has-more flag, a no-results
 * state, or an error code.
 */
package app.search;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface SearchResultView extends BaseView {
    public void showResults(@NonNull List<GlobalSearchInteractor.SearchItem> items, boolean hasMore);

    public void showNoResults();

    public void showSearchError(int errCode);
}
