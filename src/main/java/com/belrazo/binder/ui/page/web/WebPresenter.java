package com.belrazo.binder.ui.page.web;

import com.belrazo.binder.model.entity.PageEntity;

public interface WebPresenter {
    void setDocument(PageEntity document);

    void detach();

    void attachView(WebPageView view);
}
