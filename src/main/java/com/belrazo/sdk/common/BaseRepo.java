package com.belrazo.sdk.common;

import java.util.List;

/**
 * A live list of SDK objects: getList gives what is loaded, the listener hears of objects created,
 * updated and deleted, cleanup stops listening.
 */
public interface BaseRepo<T> {

    List<T> getList();

    void setOnChangedListener(OnRepoChangedListener<T> listener);

    void cleanup();

    interface OnRepoChangedListener<T> {
        void onCreated(List<T> list);

        void onUpdated(List<T> list);

        void onDeleted(List<T> list);
    }
}
