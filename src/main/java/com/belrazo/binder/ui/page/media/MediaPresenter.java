package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.model.entity.PageEntity;
import com.belrazo.binder.ui.page.PageLoader;

public interface MediaPresenter extends PageLoader<MediaView> {
    void handleEvent(PageEntity pageEntity, int current, long ts);

    void play();
}
