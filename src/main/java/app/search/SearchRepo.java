/*
 * Keeps a paged cache of aggregated search results current through two request chains. refresh
 * re-queries from index zero and replaces the cache, and loadMore appends the next page at
 * cache.start. The refreshing and loadingMore flags keep the two apart: a request made while the
 * other runs sets a pending flag, and the running chain starts the pending one when it finishes.
 * Callers' callbacks wait in one list per chain and are drained when that chain ends. getResults
 * answers at once from the cache and starts a refresh in the background, while cleanup clears all
 * state so responses still in flight are dropped.
 */
package app.search;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor.AggregatedCriteria;
import com.belrazo.util.Log;

import app.callback.Callback;

import java.util.ArrayList;
import java.util.List;

public final class SearchRepo {
    /**
     * A page that returns at least this many items sets hasMore. So a total of exactly 50 still
     * reports hasMore true, and the next loadMore returns zero items and sets it false.
     */
    private static final int DEFAULT_PAGE_SIZE = 50;

    private boolean refreshPending = false;
    private boolean loadMorePending = false;
    private boolean refreshing = false;
    private boolean loadingMore = false;

    private final GlobalSearchInteractor interactor;
    private final QueryProvider provider;

    /**
     * start is the index of the next item to request and equals the number of items fetched so
     * far, because each response adds its count to it.
     */
    private static class PageState {
        int start = 0;
        boolean hasMore = false;
        final ArrayList<GlobalSearchInteractor.SearchItem> items = new ArrayList<>();

        void reset() {
            start = 0;
            hasMore = false;
            items.clear();
        }
    }

    private final PageState cache = new PageState();
    private final ArrayList<Callback<SearchResult>> loadMoreCallbacks = new ArrayList<>();
    private final ArrayList<Callback<SearchResult>> refreshCallbacks = new ArrayList<>();
    private AggregatedCriteria query;
    private final String logTag;
    @Nullable
    private final SearchFilter observer;

    /**
     * Called once in the constructor and again on every refresh, so each refresh starts from newly
     * built criteria.
     */
    interface QueryProvider {
        @NonNull
        AggregatedCriteria provide();
    }

    SearchRepo(@NonNull GlobalSearchInteractor interactor,
               @NonNull QueryProvider provider,
               @Nullable SearchFilter observer,
               @NonNull String logTag) {
        this.interactor = interactor;
        this.provider = provider;
        this.observer = observer;
        this.query = provider.provide();
        // An empty or null tag falls back to the class's simple name.
        this.logTag = TextUtils.isEmpty(logTag) ? SearchRepo.class.getSimpleName() : logTag;
    }

    /**
     * Copies and clears the list before calling out. A callback that registers a new callback
     * while it is being notified therefore adds to the emptied list and waits for the next round,
     * instead of being cleared without notice.
     */
    private void notifyError(@NonNull ArrayList<Callback<SearchResult>> callbacks,
                             int code, String msg) {
        ArrayList<Callback<SearchResult>> snap = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback<SearchResult> cb : snap) {
            cb.onError(code, msg);
        }
    }

    /**
     * Each callback gets its own copy of the items, so later changes to the cache do not alter
     * what it received.
     */
    private void notifyResult(@NonNull ArrayList<Callback<SearchResult>> callbacks,
                              @NonNull List<GlobalSearchInteractor.SearchItem> items,
                              boolean hasMore) {
        ArrayList<Callback<SearchResult>> snap = new ArrayList<>(callbacks);
        callbacks.clear();
        for (Callback<SearchResult> cb : snap) {
            cb.onCompleted(new SearchResult(new ArrayList<>(items), hasMore));
        }
    }

    /**
     * Requests the page at cache.start using whatever query is stored in the query field; the page
     * size is set on that query only in refresh().
     */
    private void loadMore() {
        loadingMore = true;
        loadMorePending = false;
        query.setStartIndex(cache.start);
        Log.d(logTag, "loadMore, start={}, count={}...", cache.start, DEFAULT_PAGE_SIZE);
        interactor.searchAggregated(query, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                // False here means cleanup ran after the request was sent, so the response is
                // dropped and no callback fires.
                if (!loadingMore) {
                    Log.d(logTag, "loadMore aborted!");
                    return;
                }
                cache.start += result.getCount();
                cache.items.addAll(result.getItems());
                cache.hasMore = result.getCount() >= DEFAULT_PAGE_SIZE;
                Log.d(logTag, "loadMore completed, totalCount={}, hasMore={}", cache.items.size(), cache.hasMore);
                loadingMore = false;
                notifyResult(loadMoreCallbacks, cache.items, cache.hasMore);
                // A refresh that getResults requested during this load starts only now, after the
                // loadMore callbacks have been served.
                if (refreshPending) {
                    refresh();
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!loadingMore) {
                    Log.d(logTag, "loadMore aborted!");
                    return;
                }
                Log.d(logTag, "loadMore failed: code={}, msg={}", errorCode, errorMsg);
                loadingMore = false;
                notifyError(loadMoreCallbacks, errorCode, errorMsg);
                if (refreshPending) {
                    refresh();
                }
            }
        });
    }

    private void refresh() {
        refreshing = true;
        refreshPending = false;

        // Pages collect in a separate state, so the cache stays intact and readable by getResults
        // until the refresh commits.
        PageState state = new PageState();

        query = provider.provide().setStartIndex(state.start).setPageSize(DEFAULT_PAGE_SIZE);

        Callback<GlobalSearchInteractor.SearchResult> refreshCallback = new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult result) {
                if (!refreshing) {
                    Log.d(logTag, "refresh aborted!");
                    return;
                }

                // Example: with 100 cached items, a first page of 50 gives start 50 and hasMore
                // true, so another page is requested at 50. A second page of 50 reaches 100 and
                // commits. A first page of 30 instead sets hasMore false and commits at once with
                // 30 items.
                state.start += result.getCount();
                state.items.addAll(result.getItems());
                state.hasMore = result.getCount() >= DEFAULT_PAGE_SIZE;

                // Keep paging until the refreshed pages cover everything already cached.
                if (!state.hasMore || state.start >= cache.start) {
                    cache.start = state.start;
                    cache.hasMore = state.hasMore;
                    cache.items.clear();
                    cache.items.addAll(state.items);
                    Log.d(logTag, "refresh completed, totalCount={}, hasMore={}", cache.items.size(), cache.hasMore);
                    refreshing = false;
                    notifyResult(refreshCallbacks, cache.items, cache.hasMore);
                    if ((SearchRepo.this.observer) != null) {
                        SearchRepo.this.observer.attach();
                    }
                    if (loadMorePending) {
                        loadMore();
                    }
                    return;
                }

                // The same query and this same callback object are reused for the next page, so
                // the loop runs until the commit condition holds or an error arrives.
                query.setStartIndex(state.start);
                Log.d(logTag, "refresh, start={}, count={}...", state.start, DEFAULT_PAGE_SIZE);
                interactor.searchAggregated(query, this);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (!refreshing) {
                    Log.d(logTag, "refresh aborted!");
                    return;
                }
                Log.d(logTag, "refresh failed: code={}, msg={}", errorCode, errorMsg);
                refreshing = false;
                // A failed refresh leaves the cache as it was and only notifies the waiting
                // refresh callbacks.
                notifyError(refreshCallbacks, errorCode, errorMsg);
                if (loadMorePending) {
                    loadMore();
                }
            }
        };

        Log.d(logTag, "refresh, start={}, count={}...", state.start, DEFAULT_PAGE_SIZE);
        interactor.searchAggregated(query, refreshCallback);
    }

    /**
     * Callbacks dropped from the queues here are never notified.
     */
    public void cleanup() {
        Log.d(logTag, "cleanup...");
        loadMorePending = false;
        refreshPending = false;
        loadingMore = false;
        refreshing = false;
        loadMoreCallbacks.clear();
        refreshCallbacks.clear();
        cache.reset();
        query.setStartIndex(0);
        if ((this.observer) != null) {
            this.observer.detach();
        }
    }

    /**
     * The callback is queued even when a load is already running, so that load's result serves it.
     */
    public void fetchMore(@Nullable Callback<SearchResult> callback) {
        if (callback != null) {
            loadMoreCallbacks.add(callback);
        }

        if (loadingMore) {
            Log.d(logTag, "loadMore, already in-progress, wait for results");
            return;
        }

        if (refreshing) {
            Log.d(logTag, "loadMore, refresh in-progress, mark pending");
            loadMorePending = true;
            return;
        }

        loadMore();
    }

    /**
     * Returns the cache as it is now, filtered by the observer if there is one; fresh data arrives
     * later through the callback. Without an observer, the returned list is the cache list itself,
     * so later loads change it.
     */
    public SearchResult getResults(@Nullable Callback<SearchResult> callback) {
        List<GlobalSearchInteractor.SearchItem> items = cache.items;

        if (observer != null) {
            items = observer.filter(items);
        }

        SearchResult result = new SearchResult(items, cache.hasMore);
        Log.d(logTag, "retrieve: cache count={}, hasMore={}", cache.items.size(), cache.hasMore);

        if (callback != null) {
            refreshCallbacks.add(callback);
        }

        if (refreshing) {
            Log.d(logTag, "retrieve, already in-progress, wait for results");
            return result;
        }

        if (loadingMore) {
            Log.d(logTag, "retrieve, loadMore in-progress, mark pending");
            refreshPending = true;
            return result;
        }

        // No active fetch, trigger a refresh in background.
        refresh();

        return result;
    }

    public static final class SearchResult {
        public final List<GlobalSearchInteractor.SearchItem> items;
        public final boolean hasMore;

        SearchResult(List<GlobalSearchInteractor.SearchItem> items, boolean hasMore) {
            this.items = items;
            this.hasMore = hasMore;
        }
    }
}
