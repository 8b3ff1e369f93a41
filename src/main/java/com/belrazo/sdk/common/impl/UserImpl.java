/*
 * Wraps a UserBase entity as the SDK User. The constructor copies the profile fields once, so the
 * getters return that snapshot while userObject stays live. Identity follows the wrapped entity
 * through equals and hashCode, but contentEquals compares the revision taken at construction.
 * fetchAvatar and getSharedChats answer through an ApiCallback, and the latter converts backend
 * error codes to SDK codes. Parceling keeps only the entity's id and object id.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.chat.impl.ChatImpl;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.util.Log;

import app.binder.client.LoggerProvider;

import app.callback.Callback;
import app.callback.SharedBinderInteractor;

import java.util.ArrayList;
import java.util.List;

import app.util.UserAvatarUtil;

public class UserImpl implements User {
    private static final String TAG = UserImpl.class.getSimpleName();

    private final String uniqueId;
    private final String orgId;
    private final String firstName;
    private final String lastName;
    private final boolean myself;
    private final String email;
    private final String title;
    private final boolean online;
    private String avatarUrl;
    /**
     * Holds the entity's revision rather than an id; contentEquals compares only this value.
     */
    private long numericId;
    private final UserBase userObject;

    public UserImpl(UserBase userBase) {
        // The revision is read here only, so two wrappers of one user built at different revisions
        // fail contentEquals.
        this.numericId = userBase.getRevision();
        this.userObject = userBase;
        this.uniqueId = userBase.getUniqueId();
        this.orgId = userBase.getOrgId();
        this.firstName = userBase.getFirstName();
        this.lastName = userBase.getLastName();
        this.myself = userBase.isMyself();
        this.email = userBase.getEmail();
        this.title = userBase.getTitle();
        this.online = userBase.isOnline();
    }

    @Override
    public boolean contentEquals(User user) {
        // Any other User type, and null, gives false, because instanceof is false for null.
        if (user instanceof UserImpl) {
            return numericId == ((UserImpl) user).numericId;
        }
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        UserImpl user = (UserImpl) obj;
        // Equality is only as strict as UserBase.equals, and hashCode uses the same entity so the
        // two stay consistent.
        return userObject.equals(user.userObject);
    }

    /**
     * Fetch user avatar
     *
     * @param apiCallback callback.
     */
    @Override
    public void fetchAvatar(ApiCallback<String> apiCallback) {
        // Tries the avatar text derived from the local entity first and stores it in avatarUrl. A
        // null or empty result falls through to the server request, which gets the object id and
        // id and answers on the same callback.
        avatarUrl = UserAvatarUtil.getPrimaryAvatarText(userObject);
        if (!TextUtils.isEmpty(avatarUrl)) {
            Log.i(TAG, "fetchAvatar(), fetch avatar directly.");
            // In this branch the callback runs synchronously, before fetchAvatar returns.
            apiCallback.onCompleted(avatarUrl);
            return;
        }

        Log.i(TAG, "fetchAvatar(), fetch avatar from server.");
        MethodWrapper.fetchAvatar(userObject.getObjectId(), userObject.getId(), apiCallback);
    }

    /**
     * Get shared chats.
     *
     * @param callback the callback.
     */
    @Override
    public void getSharedChats(@NonNull final ApiCallback<List<Chat>> callback) {
        Log.i(TAG, "getSharedChats() called with callback = {}", callback);
        // Each call builds its own interactor bound to this user's entity. Both callback branches
        // call cleanup on it before notifying the caller.
        final SharedBinderInteractor interactor = InteractorFactory.getInstance().makeMemberProfileInteractor();
        interactor.setup(LoggerProvider.getInstance(), getUserObject());
        interactor.fetchSharedBinders2(new Callback<List<UserBinder>>() {
            @Override
            public void onCompleted(List<UserBinder> userBinders) {
                Log.i(TAG, "getSharedChats() done with result size = {}", userBinders.size());
                interactor.cleanup();
                List<Chat> chatList = new ArrayList<>();
                for (UserBinder b : userBinders) {
                    // Null entries and meet binders are dropped, so the list can be shorter than
                    // the logged size; an empty input gives an empty list.
                    if (b != null && !b.isMeet()) {
                        ChatImpl chat = new ChatImpl(b);
                        chatList.add(chat);
                    }
                }
                callback.onCompleted(chatList);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                Log.e(TAG, "getSharedChats() called failed with errorCode = {}, errorMsg = {}",
                        errorCode, errorMsg);
                interactor.cleanup();
                // The message is looked up from the converted SDK code, not from the backend code.
                int code = ErrorCodeUtils.convertToSDKErrorCode(errorCode);
                final String message = ErrorCodeUtils.convertToSDKErrorMessage(code);
                callback.onError(code, message);
            }
        });

    }

    /**
     * Reads the two strings in the order writeToParcel writes them, so a change to either side
     * must be mirrored. The rebuilt wrapper copies its names, email, revision and flags from a
     * UserBase that has only id and object id set.
     */
    public static final Parcelable.Creator<UserImpl> CREATOR = new Parcelable.Creator<UserImpl>() {
        @Override
        public UserImpl createFromParcel(Parcel source) {
            String id = source.readString();
            String objectId = source.readString();
            UserBase userBase = new UserBase();
            userBase.setId(id);
            userBase.setObjectId(objectId);
            return new UserImpl(userBase);
        }

        @Override
        public UserImpl[] newArray(int size) {
            return new UserImpl[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only id, then object id, are written; the copied profile fields are not parceled.
        dest.writeString(userObject.getId());
        dest.writeString(userObject.getObjectId());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getEmail() {
        return email;
    }

    @Override
    public String getFirstName() {
        return firstName;
    }

    @Override
    public String getLastName() {
        return lastName;
    }

    @Override
    public String getOrgId() {
        return orgId;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUniqueId() {
        return uniqueId;
    }

    public UserBase getUserObject() {
        return userObject;
    }

    @Override
    public int hashCode() {
        return userObject.hashCode();
    }

    @Override
    public boolean isMyself() {
        return myself;
    }

    public boolean isOnline() {
        return online;
    }

    @Override
    public String toString() {
        // avatarUrl and numericId are not part of this text.
        return "User{" +
                "mUniqueID='" + uniqueId + '\'' +
                ", mOrgID='" + orgId + '\'' +
                ", mFirstName='" + firstName + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mEmail='" + email + '\'' +
                ", mTitle='" + title + '\'' +
                ", mLastName='" + lastName + '\'' +
                ", mIsOnline='" + online + '\'' +
                ", isMyself='" + myself + '\'' +
                '}';
    }
}
