package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderPage;

import org.parceler.Parcel;

@Parcel
public class BinderPageVO extends ObjectVO {

    public static final String NAME = "BinderPageVO";

    public BinderPageVO() {

    }

    public void copyFrom(BinderPage page) {
        copyIds(page);
    }

    public BinderPage toBinderPage() {
        return newEntity(BinderPage.class);
    }
}
