package com.belrazo.binder.ui.vo;

import app.binder.model.AccountEntity;

import org.parceler.Parcel;

@Parcel
public class AccountVO extends ObjectVO {

    public static final String NAME = "AccountVO";

    public AccountVO() {

    }

    public static AccountVO fromAccount(AccountEntity account) {
        AccountVO vo = new AccountVO();
        vo.copyIds(account);
        return vo;
    }

    public AccountEntity toAccount() {
        return newEntity(AccountEntity.class);
    }
}
