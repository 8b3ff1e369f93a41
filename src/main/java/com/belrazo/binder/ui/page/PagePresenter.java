/*
 * Presenter contract a page fragment drives: set an entity, attach and detach a data listener, and
 * clean up.
 */
package com.belrazo.binder.ui.page;

import com.belrazo.binder.model.entity.EntityBase;

public interface PagePresenter {

    void setEntity(EntityBase entity);

    void cleanup();

    void attachView(PageDataListener view);

    void onViewDestroyed();
}
