/*
 * Wraps a BinderFolder as an SDK Folder, copying its name and times at construction and building
 * the parent chain recursively, one FolderImpl for each ancestor. It is Parcelable, but only the
 * folder id and object id are written. A folder rebuilt from a parcel therefore holds a fresh
 * BinderFolder with just those two values, and its other fields come from that object.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.BinderFolder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.impl.UserBinderUtils;

public class FolderImpl implements Folder {

    private final String name;
    private final long updatedTime;
    private final long createdTime;
    private final Folder parentFolder;
    private final BinderFolder binderFolder;

    public FolderImpl(BinderFolder binderFolder) {
        this.name = binderFolder.getName();
        this.updatedTime = binderFolder.getUpdatedTime();
        this.createdTime = binderFolder.getCreatedTime();
        // Recursion stops at the first folder whose parent is null.
        this.parentFolder =  binderFolder.getParentFolder() == null ? null : new FolderImpl(binderFolder.getParentFolder());
        this.binderFolder = binderFolder;
    }

    @Override
    public Chat getChat() {
        // Looked up on each call from the folder's object id; if no user binder matches, the chat
        // is null.
        UserBinder userBinder = UserBinderUtils.getUserBinder(binderFolder.getObjectId());
        return userBinder == null ? null : new ChatImpl(userBinder);
    }

    @Override
    public String toString() {
        return "Folder{" +
                ", mName=" + name +
                ", mCreatedTime=" + createdTime +
                ", mUpdatedTime=" + updatedTime +
                ", mParentFolder=" + (parentFolder == null ? null : parentFolder.getName()) +
                '}';
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: createFromParcel reads the id first and the object id second.
        dest.writeString(this.binderFolder.getId());
        dest.writeString(this.binderFolder.getObjectId());
    }

    public static final Parcelable.Creator<FolderImpl> CREATOR = new Parcelable.Creator<FolderImpl>() {
        @Override
        public FolderImpl createFromParcel(Parcel in) {
            String folderId = in.readString();
            String objectId = in.readString();

            // Name, times and parent are whatever a new BinderFolder returns, since they are not
            // in the parcel.
            BinderFolder binderFolder = new BinderFolder();
            binderFolder.setId(folderId);
            binderFolder.setObjectId(objectId);
            return new FolderImpl(binderFolder);
        }

        @Override
        public FolderImpl[] newArray(int size) {
            return new FolderImpl[size];
        }
    };

    public BinderFolder getBinderFolder() {
        return binderFolder;
    }

    @Override
    public long getCreatedTime() {
        return createdTime;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Folder getParentFolder() {
        return parentFolder;
    }

    @Override
    public long getUpdatedTime() {
        return updatedTime;
    }
}
