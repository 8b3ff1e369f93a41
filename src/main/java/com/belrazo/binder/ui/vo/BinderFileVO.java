package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

import org.parceler.Parcel;

/**
 * Carries a BinderFile by its ids; the sign-file flag tells whether it is a SignatureFile.
 */
@Parcel
public class BinderFileVO extends ObjectVO {

    public static final String NAME = "BinderFileVO";

    public BinderFileVO() {

    }

    public void copyFrom(BinderFile file) {
        copyIds(file);
        setSignFile(file instanceof SignatureFile);
    }

    public BinderFile toBinderFile() {
        return isSignFile() ? toSignatureFile() : newEntity(BinderFile.class);
    }

    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setObjectId(getObjectId());
        file.setId(getItemId());
        return file;
    }
}
