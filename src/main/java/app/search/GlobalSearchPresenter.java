/*
 * Routes search results from one of three SearchRepo sources to an attached SearchResultView,
 * choosing the source by the selected tab index: 0 uses the cache source, 1 uses the tab source,
 * and any other value uses the search source. showCount records the tab, cleans up the previous
 * tab's source when that tab was 0 or 1, and then calls showEmpty to load results. For tabs 0 and
 * 1, showEmpty shows progress until the callback arrives; other tabs show the result returned
 * synchronously at once and again when the callback fires. hideProgress pages more results through
 * fetchMore, and the loading flag keeps only one such request running. showProgress loads results
 * and drops files whose parent folder has type 20.
 */
package app.search;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;

import app.binder.model.BinderElement;

import app.callback.Callback;

import app.fileinfo.AnnotationSource;

import java.util.Iterator;
import java.util.List;

final class GlobalSearchPresenter implements SearchResultPresenter, AnnotationSource {

    /**
     * Serves every tab index other than 0 and 1, including the initial -1, and cleanup() never
     * touches it.
     */
    private final SearchRepo searchSource;

    /**
     * Serves tab 0; it is cleaned up when the selection leaves tab 0 and by cleanup().
     */
    private final SearchRepo cacheSource;
    /**
     * Serves tab 1; it is cleaned up when the selection leaves tab 1 and by cleanup().
     */
    private final SearchRepo tabSource;

    private SearchResultView view;
    /**
     * Stays -1 until the first showCount; -1 counts as an "other" tab, so it maps to searchSource
     * and leaving it cleans nothing up.
     */
    private int tabIndex = -1;
    /**
     * True while a fetchMore request is pending; both callbacks reset it before checking the view,
     * so a detached view cannot block later paging.
     */
    private boolean loading = false;


    GlobalSearchPresenter(@NonNull SearchRepo searchSource,
            @NonNull SearchRepo cacheSource,
            @NonNull SearchRepo tabSource) {
        this.searchSource = searchSource;
        this.cacheSource = cacheSource;
        this.tabSource = tabSource;
    }

    /**
     * Only tabs 0 and 1 show progress and are cleaned up on leave; any other index, e.g. -1 or 2,
     * is "other".
     */
    private static boolean isOtherTab(int index) {
        return index != 0 && index != 1;
    }

    /**
     * @param index Index of a tab
     * @return Source for search of the tab
     */
    @NonNull
    private SearchRepo sourceFor(int index) {
        switch (index) {
            case 0: return cacheSource;
            case 1: return tabSource;
            default:return searchSource;
        }
    }

    @Override
    public List<BinderElement> getAnnotations(PageEntity pageEntity) {
         return null;
    }

    @Override
    public void setData(Void data) {
    }

    @Override
    public void attachView(SearchResultView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void showCount(int index) {
        // Selecting the current tab again would clean up its source and reload it for nothing.
        if (tabIndex == index) {
            // Ignore duplicated calls
            return;
        }
        // This reads the old tabIndex: switching from 1 to 2 cleans up tabSource, while switching
        // from -1 or 2 to 0 cleans up nothing.
        if (!isOtherTab(tabIndex)) {
            // Cleanup previous selected tab
            sourceFor(tabIndex).cleanup();
        }
        // The selection is stored before the view check, so it sticks while no view is attached,
        // but no results load until another call.
        tabIndex = index;
        if (view == null) {
            return;
        }
        showEmpty();
    }

    @Override
    public void showEmpty() {
        // Captured once, so the callbacks act on the kind of tab the request was made for.
        final boolean other = isOtherTab(tabIndex);
        // getResults returns a result at once and may also report a later one, or an error,
        // through the callback.
        SearchRepo.SearchResult result = sourceFor(tabIndex).getResults(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult result) {
                if (view == null) {
                    return;
                }
                // Only tabs 0 and 1 turned progress on, so only they turn it off.
                if (!other) {
                    view.hideProgress();
                }
                view.showResults(result.items, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                // Errors for other tabs are ignored; they already show the synchronous result.
                if (!other && view != null) {
                    view.hideProgress();
                    view.showSearchError(errorCode);
                }
            }
        });
        // Other tabs show the returned result immediately, while tabs 0 and 1 show progress until
        // the callback arrives.
        if (other) {
            view.showResults(result.items, result.hasMore);
        } else {
            view.showProgress();
        }
    }

    @Override
    public int getCount() {
        // Returns the selected tab index, -1 before any selection.
        return tabIndex;
    }

    @Override
    public void cleanup() {
        cacheSource.cleanup();
        tabSource.cleanup();
    }

    @Override
    public void hideProgress() {
        // Calls made while a page request is in flight are dropped, not queued.
        if (loading) {
            return;
        }
        loading = true;
        // Pages through the current tab's source; on success the callback's items go to the view,
        // and on error the view shows its no-results state.
        sourceFor(tabIndex).fetchMore(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult result) {
                loading = false;
                if (view == null) {
                    return;
                }
                view.showResults(result.items, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                loading = false;
                if (view == null) {
                    return;
                }
                view.showNoResults();
            }
        });
    }

    @Override
    public void showProgress() {
        if (view == null) {
            return;
        }
        // The synchronous result is shown as-is at the end of this method; only the callback's
        // result goes through the folder filter.
        SearchRepo.SearchResult result = sourceFor(tabIndex).getResults(new Callback<SearchRepo.SearchResult>() {
            @Override
            public void onCompleted(SearchRepo.SearchResult result) {
                if (view == null) {
                    return;
                }
                List<GlobalSearchInteractor.SearchItem> items = result.items;
                // Iterator.remove lets items be dropped during traversal without a
                // ConcurrentModificationException, and it edits the result's own list in place.
                Iterator<GlobalSearchInteractor.SearchItem> i = items.iterator();
                while (i.hasNext()) {
                    GlobalSearchInteractor.SearchItem item = i.next();
                    if (item.getEntity() instanceof BinderFile) {
                        BinderFolder parent = ((BinderFile) item.getEntity()).getParentFolder();
                        // Files with no parent folder, and all non-file entities, are kept.
                        if (parent != null
                                && parent.getFolderType() == 20) {
                            // Skip files inside folders of type 20
                            i.remove();
                        }
                    }
                }
                view.showResults(items, result.hasMore);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (view == null) {
                    return;
                }
                view.showSearchError(errorCode);
            }
        });
        view.showResults(result.items, result.hasMore);
    }
}
