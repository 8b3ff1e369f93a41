package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFeed;

import org.parceler.Parcel;

@Parcel
public class BinderFeedVO extends ObjectVO {

    public static final String NAME = "BinderFeedVO";

    public BinderFeedVO() {

    }

    public void copyFrom(BinderFeed feed) {
        copyIds(feed);
    }

    public BinderFeed toBinderFeed() {
        return newEntity(BinderFeed.class);
    }
}
