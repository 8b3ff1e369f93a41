/*
 * Loader contract that takes a view of type T and a non-null page to bind, plus cleanup and
 * release hooks.
 */
package com.belrazo.binder.ui.page;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.PageEntity;

public interface PageLoader<T> {

    void attachView(T data);

    void bind(@NonNull PageEntity page);

    void cleanup();

    void release();
}
