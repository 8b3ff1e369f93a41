/*
 * Callbacks the presenter uses to fill the request list from loaded or added feeds, redraw it, and
 * close the screen.
 */
package com.belrazo.binder.ui.chat;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.ui.base.BaseView;

import java.util.List;

public interface MemberRequestsView extends BaseView {

    void setListItems(List<BinderFeed> feeds);
    void replaceItems(List<BinderFeed> feeds);
    void refreshList(List<BinderFeed> feeds);

    void close();
}
