package com.belrazo.sdk.chat.model;

import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.belrazo.sdk.common.ApiCallback;

/**
 * The base interface of File
 *
 */
public interface File extends Parcelable {

    String getName();

    long getCreatedTime();

    long getUpdatedTime();

    Chat getChat();

    /**
     *
     * @return the parent folder of the file
     */
    Folder getParentFolder();

    /**
     * The thumbnail String arrives only through the callback, which must be non-null.
     */
    void fetchThumbnail(@NonNull ApiCallback<String> callback);
}
