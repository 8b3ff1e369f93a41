package app.core;

import com.belrazo.binder.ui.base.Presenter;

/**
 * Client detail presenter; it takes no input data, hence Void.
 */
public interface ClientDetailPresenter extends Presenter<ClientDetailView, Void> {

    boolean isClientActive();

    /** setData under the name some callers use. */
    default void start(Void data) {
        setData(data);
    }
}
