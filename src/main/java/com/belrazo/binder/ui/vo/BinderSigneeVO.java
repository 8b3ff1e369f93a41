package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.SignatureRequest;

import org.parceler.Parcel;

@Parcel
public class BinderSigneeVO extends ObjectVO {

    public static final String NAME = "BinderSigneeVO";

    public BinderSigneeVO() {

    }

    public void copyFrom(SignatureRequest signee) {
        copyIds(signee);
    }

    public SignatureRequest toBinderSignee() {
        return newEntity(SignatureRequest.class);
    }
}
