/*
 * Base for presenters that keep a nullable view and forward progress and error display to it.
 * attachView sets the view, and detachView and cleanup both clear it. Once the view is cleared,
 * the show and hide helpers do nothing. Callbacks built here log their outcome, may hide progress,
 * and on error pass the message to whatever view is attached at that moment.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.util.Log;

import app.callback.Callback;

public abstract class BasePresenter<T extends BaseView, V> implements Presenter<T, V> {
    public T view;

    protected void showError(String message) {
        if (this.view != null)
            this.view.showError(message);
    }

    protected void hideProgress() {
        if (this.view != null)
            this.view.hideProgress();
    }

    protected void showProgress() {
        if (this.view != null)
            this.view.showProgress();
    }

    @Override
    public void attachView(T view) {
        this.view = view;
    }

    /**
     * Shorthand that always hides progress when the call completes or fails.
     */
    protected <M> Callback<M> createCallback(final Class<M> clz, final String tag) {
        return createCallbackWithProgress(clz, tag, true);
    }

    protected <M> Callback<M> createCallbackWithProgress(final Class<M> clz, final String tag, final boolean hideProgress) {
        return new Callback<M>() {

            @Override
            public void onCompleted(M response) {
                Log.i(tag, "onCompleted called with: response = {}", response);
                if (hideProgress) {
                    hideProgress();
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(tag, "onError called with: errorCode = {}, message = {}", errorCode, message);
                if (hideProgress) {
                    hideProgress();
                }
                // This goes through the null-checked helper, so an error arriving after detachView
                // or cleanup is only logged.
                BasePresenter.this.showError(message);
            }
        };
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        this.view = null;
    }
}
