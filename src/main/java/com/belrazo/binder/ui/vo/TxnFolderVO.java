package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderTransaction;
import com.belrazo.binder.model.entity.TxnFolder;

import org.parceler.Parcel;

/**
 * Carries the folder of a transaction by the transaction's ids.
 */
@Parcel
public class TxnFolderVO extends ObjectVO {

    public static final String NAME = "TxnFolderVO";

    public TxnFolderVO() {

    }

    public TxnFolder toTxnFolder() {
        BinderTransaction transaction = new BinderTransaction();
        transaction.setObjectId(getObjectId());
        transaction.setId(getItemId());
        return new TxnFolder(transaction);
    }
}
