package com.belrazo.binder.ui.page.media;

import com.belrazo.binder.ui.page.ProgressView;

public interface MediaView extends ProgressView {
    void openExternal(String url);

    void openFile(String url, String name);
}
