/*
 * Display contract for global search: progress handling from BaseView, plus result lists, the
 * searched keyword, a load error and a binder opened from a transaction.
 */
package app.globalsearch;

import app.binder.model.FeedItem;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface GlobalSearchView extends BaseView {
    void showSearchResults(List<GlobalSearchInteractor.SearchItem> items);

    void showLoadMoreError();

    void showBinder(FeedItem feedItem);

    void showSearchKeyword(String keyword);

    void appendSearchResults(List<GlobalSearchInteractor.SearchItem> items);
}
