package com.belrazo.binder.model.entity;

/**
 * A to-do of a binder, addressed by the board id (object id) and the to-do id: the to-do task
 * (TaskEntity) as the flow steps and action lists name it.
 */
public class BinderTodo extends TaskEntity {

    public BinderTodo() {
        super();
    }

    public BinderTodo(String objectId, String id) {
        super();
        setObjectId(objectId);
        setId(id);
    }
}
