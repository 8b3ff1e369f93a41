/*
 * Runs global searches for the view and loads a transaction's binder on demand. search builds or
 * extends one SearchCriteria shared across calls. A fresh search resets the page offset and starts
 * a new request id. A load-more reuses the criteria and moves through the offset that each
 * completed page advances. Results and errors go to the attached view, which detachView clears;
 * setData must run before search because it creates the interactor.
 */
package app.globalsearch;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.interactor.GlobalSearchInteractor;
import com.belrazo.binder.model.interactor.GlobalSearchInteractorImpl;
import com.belrazo.util.Log;

import app.binder.model.BoardUser;
import app.binder.model.FeedItem;

import app.callback.BinderApi2;
import app.callback.BinderRepository;
import app.callback.Callback;

import java.util.List;
import java.util.UUID;

public class GlobalSearchPresenterImpl implements GlobalSearchPresenter {
    private static final String TAG = "i";

    private GlobalSearchView view;
    private GlobalSearchInteractor interactor;

    /**
     * Page number sent with the next request. A fresh search resets it and each completed callback
     * increases it.
     */
    private int pageOffset = 0;
    /**
     * Id of the current search. When the next fresh search replaces it, the interactor's cache for
     * the old id is cleared.
     */
    private String requestId;

    /**
     * Kept between calls so that load-more requests reuse the category and the filters already
     * added.
     */
    GlobalSearchInteractor.SearchCriteria currentRequest;

    @Override
    public void setData(Void data) {
        interactor = new GlobalSearchInteractorImpl();
    }

    @Override
    public void cleanup() {
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void attachView(GlobalSearchView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void loadTransaction(final BinderTransaction transaction) {
        final BinderApi2 api2 = new BinderRepository();
        // Only onBinderLoadSuccess does work. It fetches the transaction's tag info and hands the
        // resulting FeedItem to the view. All other events are ignored.
        api2.addEventListener(new BinderApi2.BinderEventListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }

            @Override
            public void onError2(int i, String s) {

            }

            @Override
            public void onFailure(int errorCode, String msg) {

            }

            @Override
            public void onEntityChanged(BoardUser entity, long type) {

            }

            @Override
            public void onRequestError(int i, String s) {

            }

            @Override
            public void onEntitiesAddedEvent(List<BoardUser> eventList) {

            }

            @Override
            public void onEntitiesUpdatedEvent(List<BoardUser> eventList) {

            }

            @Override
            public void onEntitiesRemovedEvent(List<BoardUser> eventList) {

            }

            @Override
            public void onBinderLoadSuccess(boolean online) {
                api2.fetchTagInfo(transaction, new Callback<FeedItem>() {
                    @Override
                    public void onCompleted(FeedItem feedItem) {
                        // A null item is ignored, and so are the errors below.
                        if (feedItem != null) {
                            view.showBinder(feedItem);
                        }
                    }

                    @Override
                    public void onError(int i, String s) {
                    }
                });

            }

            @Override
            public void onRecordChanged(BinderApi2.BinderRecord binderRecord) {

            }

            @Override
            public void onSyncStarted() {

            }

            @Override
            public void onProgress(int i) {

            }

            @Override
            public void onSyncCompleted() {

            }

            @Override
            public void onCleared() {

            }

            @Override
            public void onRefreshed() {

            }
        });
        // Loading starts only after the listener is registered, so the load-success event has a
        // receiver.
        api2.fetchBinderInfo(transaction.getObjectId(), null);
    }

    @Override
    public void search(final String keyword, String searchCategory, List<String> binders, List<String> users, GlobalSearchInteractor.DateRange dateRange, final boolean isLoadMore) {
        // Fresh search: reset paging, drop the previous request's cache and start a new request id
        // before building criteria with the category.
        if (!isLoadMore) {
            pageOffset = 0;
            interactor.clearCache(requestId);
            requestId = UUID.randomUUID().toString();
            currentRequest = new GlobalSearchInteractor.SearchCriteria(requestId).setCategory(searchCategory);
            if (view != null) {
                view.showProgress();
            }
        }

        // Covers a load-more call made before any fresh search, when no criteria exist yet.
        if (currentRequest == null) {
            currentRequest = new GlobalSearchInteractor.SearchCriteria(requestId).setCategory(searchCategory);
        }
        currentRequest.setKeyword(keyword).setPageNumber(pageOffset);
        // Fresh searches ask for 60 items, later pages for 40.
        currentRequest.setPageSize(isLoadMore ? 40 : 60);

        if (binders != null && binders.size() > 0) {
            // Ids are joined with a trailing comma, so [b1, b2] becomes "b1,b2,". A null or empty
            // list adds no filter.
            String ids = "";
            for (String s : binders) {
                ids += s + ",";
            }
            currentRequest.addFilter("board_id", ids);
        }

        if (users != null && users.size() > 0) {
            String ids = "";
            for (String s : users) {
                ids += s + ",";
            }
            currentRequest.addFilter("creator", ids);
        }

        // A null range leaves any range already on the reused criteria in place.
        if (dateRange != null) {
            currentRequest.setDateRange(dateRange);
        }
        interactor.search(currentRequest, new Callback<GlobalSearchInteractor.SearchResult>() {
            @Override
            public void onCompleted(GlobalSearchInteractor.SearchResult searchResult) {
                // Progress is hidden before the null checks, so an empty result does not leave it
                // showing.
                if (view != null) {
                    view.hideProgress();
                }
                if (searchResult == null || view == null) {
                    return;
                }
                // The offset grows by the result's count, or by 0 when no items came back. For
                // example, a first page reporting a count of 60 moves the offset from 0 to 60 for
                // the next load-more.
                pageOffset += (searchResult.getItems().size() == 0 ? searchResult.getItems().size() : searchResult.getCount());
                if (isLoadMore) {
                    view.showSearchKeyword(keyword);
                    view.showSearchResults(searchResult.getItems());
                } else {
                    view.showSearchKeyword(keyword);
                    view.appendSearchResults(searchResult.getItems());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    if (!isLoadMore) {
                        view.showLoadMoreError();
                    }
                }
                Log.e(TAG, "errorCode==" + errorCode + ",message=" + message);
            }
        });
    }

}
