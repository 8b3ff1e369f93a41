/*
 * Adapts a BinderFile to the SDK's File interface. The name, timestamps and parent folder are
 * copied once at construction, while the chat and the thumbnail are looked up on demand.
 * Parcelling keeps only the file id and the object id. A FileImpl rebuilt by CREATOR therefore
 * wraps a new BinderFile with just those two fields set, and its name, times and folder are read
 * from that bare BinderFile rather than the one that was written.
 */
package com.belrazo.sdk.chat.impl;

import android.os.Parcel;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.File;
import com.belrazo.sdk.chat.model.Folder;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ErrorCodeUtils;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.util.Log;

public class FileImpl implements File {
    private final String logTag = FileImpl.class.getSimpleName();

    private final String name;
    private final long createdTime;
    private final long updatedTime;
    private final BinderFile binderFile;
    private final Folder folder;

    /**
     * Reads the two strings in the same order that writeToParcel writes them: id first, then
     * object id.
     */
    public static final Creator<File> CREATOR = new Creator<File>() {
        @Override
        public File[] newArray(int size) {
            return new File[size];
        }

        @Override
        public File createFromParcel(Parcel source) {
            BinderFile binderFile = new BinderFile();
            binderFile.setId(source.readString());
            binderFile.setObjectId(source.readString());
            return new FileImpl(binderFile);
        }
    };

    public FileImpl(BinderFile binderFile) {
        name = binderFile.getName();
        updatedTime = binderFile.getUpdatedTime();
        createdTime = binderFile.getCreatedTime();
        // The folder is wrapped once. It stays null when the BinderFile has no parent folder, so
        // getParentFolder() may return null.
        folder = binderFile.getParentFolder() == null ? null : new FolderImpl(binderFile.getParentFolder());
        this.binderFile = binderFile;
    }

    @Override
    public void fetchThumbnail(@NonNull final ApiCallback<String> callback) {
        Log.i(logTag, "fetchThumbnail() called with callback ={}", callback);
        // Without a first page there is nothing to take a thumbnail from, so the else branch
        // completes with null instead of reporting an error.
        BinderPage firstPage = binderFile.getFirstPage();
        if (firstPage != null) {
            // The result comes back through this listener rather than as a return value, and the
            // path from onCompleted is passed to the callback unchanged.
            firstPage.initThumbnailPath(new EntityBase.PropertyListener() {
                @Override
                public void onCompleted(String propName, String retObj) {
                    Log.i(logTag, "fetchThumbnail success with path = {}", retObj);
                    callback.onCompleted(retObj);
                }

                @Override
                public void onProgress(String propName, long n, long total) {
                }

                @Override
                public void onError(String propName, int errorCode, String errorMsg) {
                    Log.e(logTag, "fetchThumbnail failed with errorCode = {}, errorMessage = {}", errorCode, errorMsg);
                    // Both the SDK error code and the SDK message are derived from the internal
                    // errorCode; the internal errorMsg is only logged.
                    callback.onError(ErrorCodeUtils.convertToSDKErrorCode(errorCode), ErrorCodeUtils.convertToSDKErrorMessage(errorCode));
                }
            });
        } else {
            Log.w(logTag, "fetchThumbnail: first page is not available");
            callback.onCompleted(null);
        }
    }

    @Override
    public Chat getChat() {
        // The lookup by the file's object id runs on every call and builds a new ChatImpl each
        // time, returning null when no UserBinder matches.
        UserBinder userBinder = UserBinderUtils.getUserBinder(binderFile.getObjectId());
        if (userBinder == null) {
            return null;
        }
        return new ChatImpl(userBinder);
    }

    @Override
    public String toString() {
        // The folder is printed by name only, and the file ids are left out.
        return "File{" +
                ", mName=" + name +
                ", mCreatedTime=" + createdTime +
                ", mUpdatedTime=" + updatedTime +
                ", mFolder=" + (folder == null ? null : folder.getName()) +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these two ids are written, so any field added here must also be read in CREATOR in
        // the same position.
        dest.writeString(binderFile.getId());
        dest.writeString(binderFile.getObjectId());
    }

    public BinderFile getBinderFile() {
        return binderFile;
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
        return folder;
    }

    @Override
    public long getUpdatedTime() {
        return updatedTime;
    }
}
