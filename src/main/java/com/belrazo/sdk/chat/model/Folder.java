package com.belrazo.sdk.chat.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.Folder2;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.UserBinderUtils;

/**
 * A folder of files in a chat.
 */
public interface Folder extends Parcelable {

    Chat getChat();

    long getCreatedTime();

    String getName();

    Folder getParentFolder();

    long getUpdatedTime();
}
