package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.Binder2;
import com.belrazo.binder.model.entity.EntityBase;

import org.parceler.Parcel;

/**
 * Carries a binder object (Binder2 or one of its subclasses) by its ids and class.
 */
@Parcel
public class BinderObjectVO extends ObjectVO {

    public static final String NAME = "BinderObjectVO";

    public BinderObjectVO() {

    }

    public static BinderObjectVO from(EntityBase binderObject) {
        BinderObjectVO vo = new BinderObjectVO();
        vo.copyFrom(binderObject);
        return vo;
    }

    public void copyFrom(EntityBase binderObject) {
        copyIds(binderObject);
    }

    public <T extends EntityBase> T toBinderObject() {
        return newEntity(Binder2.class);
    }
}
