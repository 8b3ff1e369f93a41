package com.belrazo.binder.model.entity;

/**
 * A binder as the content screens hold it (content library, search, e-sign): the board entity of
 * {@link Binder}, addressed by its board id as object id.
 */
public class BinderObject extends Binder {

    /** Result of an asynchronous property fetch (for example a page thumbnail path). */
    public interface CompletionCallback extends EntityBase.CompletionCallback {
    }

    public BinderObject() {
        super();
    }

    public BinderObject(String boardId) {
        super(boardId);
    }
}
