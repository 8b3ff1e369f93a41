/*
 * Callbacks that hand added or updated lists of binder feed items to a page view.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.BinderFeed;

import java.util.List;

public interface PageDataListener {

    void onItemsAdded(List<BinderFeed> todoList);

    void onItemsUpdated(List<BinderFeed> todoList);
}
