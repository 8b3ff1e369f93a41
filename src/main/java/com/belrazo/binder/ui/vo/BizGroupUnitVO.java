package com.belrazo.binder.ui.vo;

import app.binder.model.SortableItem;

import org.parceler.Parcel;

/**
 * Carries a business-group unit (a SortableItem) by its ids.
 */
@Parcel
public class BizGroupUnitVO extends ObjectVO {

    public static final String NAME = "BizGroupUnitVO";

    public BizGroupUnitVO() {

    }

    public void copyFrom(SortableItem unit) {
        copyIds(unit);
    }

    public SortableItem toBizGroupUnit() {
        return newEntity(SortableItem.class);
    }
}
