/*
 * Shows one page in a web view. setDocument stores the page and binds a new PageController to it
 * with this presenter as listener; attachView stores the view and renders. Rendering depends on
 * the page type. For type 20 it opens the vector url when the original resource is present;
 * otherwise it shows progress and fetches the original, passing progress, errors and completion to
 * the view. For type 60 it opens the page url as external. onStopped renders again, and detach
 * cleans up the controller and drops the view.
 */
package com.belrazo.binder.ui.page.web;

import app.binder.model.BinderElement;
import app.binder.model.CommentPosition;
import app.callback.BinderRequests;
import app.callback.PageController;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.PageEntity;

import java.util.List;

public class WebPagePresenter implements WebPresenter, BinderRequests.RosterListener {
    private PageEntity page;
    private BinderRequests loader;
    private WebPageView view;

    @Override
    public void setDocument(PageEntity page) {
        this.page = page;
        loader = new PageController();
        loader.bindListener(page, this);
        // The listener is bound before reset, so this presenter is registered before the
        // controller is reset.
        loader.reset();
    }

    @Override
    public void attachView(WebPageView view) {
        this.view = view;
        // Rendering happens here, so setDocument must run first for anything to show; with no page
        // yet, renderPage does nothing.
        renderPage();
    }

    private void renderPage() {
        if (page != null) {
            // Page types other than 20 and 60 match no case and leave the view untouched.
            switch (page.getPageType()) {
                case 20:
                    if (page.getOriginalResource() != null) {
                        if (view != null) {
                            view.openFile(page.getVectorUrl());
                        }
                    } else {
                        if (view != null) {
                            view.showProgress();
                        }
                        // On completion only the progress is hidden; the file is opened by a later
                        // renderPage, such as from onStopped, once getOriginalResource is
                        // non-null.
                        page.fetchOriginal(new EntityBase.PropertyListener() {
                            @Override
                            public void onError(String entityId, int errorCode, String message) {
                                // Every view call in these callbacks checks for null, so a fetch
                                // that ends after detach changes nothing on screen.
                                if (view != null) {
                                    view.hideProgress();
                                    view.showError(message);
                                }
                            }

                            @Override
                            public void onProgress(String entityId, long current, long total) {
                                if (view != null) {
                                    // The long counts are cast to int, so values above
                                    // Integer.MAX_VALUE wrap before they reach the view.
                                    view.setProgress((int) current, (int) total);
                                }
                            }

                            @Override
                            public void onCompleted(String entityId, String resString) {
                                if (view != null) {
                                    view.hideProgress();
                                }
                            }
                        });
                    }
                    break;
                case 60:
                    if (view != null) {
                        view.openUrl(page.getUrl(), true);
                    }
                    break;
            }
        }
    }

    @Override
    public void detach() {
        // loader is nulled after cleanup, so a second detach skips the cleanup.
        if (loader != null) {
            loader.cleanup();
            loader = null;
        }
        view = null;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopped() {
        // Each stop runs rendering again with the current page and view.
        renderPage();
    }

    @Override
    public void onClosed() {

    }

    @Override
    public void onElementsAdded(List<BinderElement> list) {

    }

    @Override
    public void onElementsRemoved(List<BinderElement> list) {

    }

    @Override
    public void onElementsUpdated(List<BinderElement> list) {

    }

    @Override
    public void onPagesUpdated(List<CommentPosition> list) {

    }

    @Override
    public void onPagesRemoved(List<CommentPosition> list) {

    }

    @Override
    public void onPagesAdded(List<CommentPosition> list) {

    }
}
