/*
 * Presenter contract for a search result screen: progress, an empty state, and a result count it
 * reports and displays.
 */
package app.search;

import com.belrazo.binder.ui.base.Presenter;

public interface SearchResultPresenter extends Presenter<SearchResultView, Void> {

    public void showProgress();
    public void hideProgress();

    public void showEmpty();

    public int getCount();
    
    public void showCount(int count);
    
}
