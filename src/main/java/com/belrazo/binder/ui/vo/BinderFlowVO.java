package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.EntityBase;

import app.binder.model.FeedItem;

import org.parceler.Parcel;

/**
 * Carries a flow (a FeedItem, or the transaction behind it) by its ids and class.
 */
@Parcel
public class BinderFlowVO extends ObjectVO {

    public static final String NAME = "BinderFlowVO";

    public BinderFlowVO() {

    }

    public void copyFrom(EntityBase flow) {
        copyIds(flow);
    }

    public <T extends EntityBase> T toBinderFlow() {
        return newEntity(FeedItem.class);
    }

    public BinderTransaction toBinderTransaction() {
        BinderTransaction transaction = new BinderTransaction();
        transaction.setObjectId(getObjectId());
        transaction.setId(getItemId());
        return transaction;
    }
}
