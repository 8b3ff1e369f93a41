/*
 * Loads the to-do feed items tied to one page or file entity and forwards changes to an attached
 * PageDataListener. setEntity must run first, because it wraps the entity's object id in a Binder2
 * and builds the BinderRepository data source from it. attachView then asks that source for the
 * entity's tag info. When a FeedItem arrives, loadPages starts a FlowRepository that reports back
 * through this object's load and list callbacks. The listener is held only from attachView until
 * onViewDestroyed, while cleanup releases the data source and the loader.
 */
package com.belrazo.binder.ui.page;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.callback.BinderApi2;
import app.callback.BinderFlowInteractor;
import app.callback.BinderRepository;
import app.callback.Callback;
import app.callback.FlowRepository;
import app.binder.model.FeedItem;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

import java.util.List;

public class PagePresenterImpl implements PagePresenter, BinderFlowInteractor.BinderLoadCallback, BinderFlowInteractor.BinderListCallback {

    private BinderApi2 dataSource;
    @Nullable
    private PageDataListener view;

    private EntityBase entity;
    private Binder2 pageEntity;
    private BinderFlowInteractor loader;

    /**
     * A repeated attach can run this again, so any earlier loader is cleaned up first and only one
     * FlowRepository reports to this presenter.
     */
    private void loadPages(FeedItem filing) {
        if (loader != null) {
            loader.cleanup();
            loader = null;
        }

        loader = new FlowRepository();
        // This object serves as both the load callback and the list callback, so results arrive in
        // the onLoad and onTodos methods below.
        loader.loadBinderDetails(filing, this, this);
        loader.fetchBinderList(new Callback<List<BinderFeed>>() {
            @Override
            public void onCompleted(List<BinderFeed> binderFeeds) {
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
            }
        });
    }

    @Override
    public void onLoadStarted() {
    }

    @Override
    public void onLoadFailed() {
    }

    @Override
    public void onLoadFinished() {
    }

    @Override
    public void onTodosUpdated(List<BinderFeed> binderFeeds) {

    }

    @Override
    public void onTodosRemoved(List<BinderFeed> binderFeeds) {
        // PageFragment handles onItemsAdded and onItemsUpdated the same way, so both routes end in
        // a to-do change notice.
        if (view != null) {
            view.onItemsAdded(binderFeeds);
        }
    }

    @Override
    public void onTodosAdded(List<BinderFeed> binderFeeds) {
        if (view != null) {
            view.onItemsUpdated(binderFeeds);
        }
    }

    @Override
    public void attachView(@NonNull PageDataListener view) {
        this.view = view;
        // Null before setEntity or after cleanup; in that case the view is only stored and nothing
        // is fetched.
        if (dataSource != null) {
            dataSource.fetchTagInfo(entity, new Callback<FeedItem>() {
                @Override
                public void onCompleted(FeedItem feedItem) {
                    if (feedItem != null) {
                        loadPages(feedItem);
                    }
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                }
            });
        }
    }

    @Override
    public void setEntity(EntityBase entity) {
        this.entity = entity;
        pageEntity = new Binder2();
        pageEntity.setObjectId(entity.getObjectId());
        // The Binder2 given to the repository carries only the entity's object id.
        dataSource = new BinderRepository(pageEntity);
    }

    @Override
    public void cleanup() {
        if (dataSource != null) {
            dataSource.cleanup();
            dataSource = null;
        }
        if (loader != null) {
            loader.cleanup();
            loader = null;
        }
    }

    @Override
    public void onViewDestroyed() {
        // With no listener, later repository callbacks do nothing, while the presenter itself
        // lasts until cleanup.
        view = null;
    }
}
