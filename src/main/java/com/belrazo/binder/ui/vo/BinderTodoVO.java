package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.TaskEntity;

import org.parceler.Parcel;

@Parcel
public class BinderTodoVO extends ObjectVO {

    public static final String NAME = "BinderTodoVO";

    public BinderTodoVO() {

    }

    public void copyFrom(EntityBase todo) {
        copyIds(todo);
    }

    public <T extends EntityBase> T toBinderTodo() {
        return newEntity(TaskEntity.class);
    }
}
