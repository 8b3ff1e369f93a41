package com.belrazo.binder.model.entity;

/**
 * The board (binder) entity most screens use: a conversation, project, meet, flow or service
 * request, addressed by its board id as object id. Properties come from the engine's store.
 */
public class Binder2 extends BinderObject {

    public Binder2() {
        super();
    }

    public Binder2(String boardId) {
        super(boardId);
    }
}
