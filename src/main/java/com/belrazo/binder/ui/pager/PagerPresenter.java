/*
 * Contract for the pager's presenter: attach params and pager, load pages through a callback, then
 * clean up and detach.
 */
package com.belrazo.binder.ui.pager;

import com.belrazo.binder.model.entity.EntityBase;

import app.callback.Callback;

import java.util.List;

public interface PagerPresenter {
    void attachView(PagerParams params);

    void attachPager(PagerView pagerView);

    void detach();

    void load();

    void cleanup();

    void loadPages(Callback<List<EntityBase>> callback);
}
