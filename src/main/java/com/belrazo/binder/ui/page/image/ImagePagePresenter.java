/*
 * Presenter contract for an image page, combining page loading into an ImagePageView, file
 * operations and an enable switch.
 */
package com.belrazo.binder.ui.page.image;

import android.content.Context;

import app.viewer.FileApi;

import com.belrazo.binder.ui.page.PageLoader;

public interface ImagePagePresenter extends PageLoader<ImagePageView>, FileApi {
    void setContext(Context ctx);

    void enable();

    void setEnabled(boolean enable);
}
