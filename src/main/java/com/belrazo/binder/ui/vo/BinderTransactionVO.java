package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;

import org.parceler.Parcel;

@Parcel
public class BinderTransactionVO extends ObjectVO {

    public static final String NAME = "BinderTransactionVO";

    public BinderTransactionVO() {

    }

    public void copyFrom(BinderTransaction transaction) {
        copyIds(transaction);
    }

    public BinderTransaction toBinderTransaction() {
        return newEntity(BinderTransaction.class);
    }
}
