package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFolder;

import org.parceler.Parcel;

@Parcel
public class BinderFolderVO extends ObjectVO {

    public static final String NAME = "BinderFolderVO";

    public BinderFolderVO() {

    }

    public void copyFrom(BinderFolder folder) {
        copyIds(folder);
    }

    public BinderFolder toBinderFolder() {
        BinderFolder folder = new BinderFolder();
        folder.setObjectId(getObjectId());
        folder.setId(getItemId());
        return folder;
    }
}
