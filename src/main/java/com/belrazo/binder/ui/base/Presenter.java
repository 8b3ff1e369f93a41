package com.belrazo.binder.ui.base;

/**
 * T is the attached view type; V is the data type passed to setData.
 */
public interface Presenter<T extends BaseView, V> {
    /** Presenters without a data step ignore it. */
    default void setData(V data) {
    }

    void attachView(T view);

    void detachView();

    void cleanup();


}
