/*
 * Extends UserImpl with presence status and an optional out-of-office title and message, all
 * captured from the UserBase at construction. subscribeUserStatus queries presence once and
 * publishes the result on the default EventBus rather than updating this object. contentEquals
 * adds the three extra fields to the base comparison. Parcel restore rebuilds the user from an id
 * and object id only.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.common.model.RelationUser;
import com.belrazo.sdk.common.model.User;

import app.board.SessionManager;

import app.callback.Callback;
import app.callback.PresenceInteractor;

import org.greenrobot.eventbus.EventBus;

public class RelationUserImpl extends UserImpl implements RelationUser {

    /**
     * Mapped by DataMapper from the user's presence status at construction. setStatus can replace
     * it later.
     */
    private UserStatus status;

    private String statusMessage;

    private String statusTitle;

    public RelationUserImpl(UserBase user) {
        super(user);
        this.status = DataMapper.toUserStatus(user.getPresenceStatus());
        // Without out-of-office data, the title and message stay null, which the @Nullable getters
        // allow for.
        PresenceInteractor.PresenceData statusData = user.getOutOfOfficeStatus();
        if (statusData != null) {
            statusTitle = statusData.title;
            statusMessage = statusData.message;
        }
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    @Override
    public UserStatus getStatus() {
        return status;
    }

    @Override
    @Nullable
    public String getStatusMessage() {
        return statusMessage;
    }

    @Override
    @Nullable
    public String getStatusTitle() {
        return statusTitle;
    }

    /**
     * Asks the session's presence manager about this user's object. On success, a UserStatusEvent
     * of type USER_STATUS_SUBSCRIBED carrying the presence data is posted to the default EventBus,
     * so any listener must be registered there. Errors are only logged.
     */
    @Override
    public void subscribeUserStatus() {
        Log.d("RelationUserImpl", "subscribeUserStatus: ");
        SessionManager.getInstance()
                .getPresenceManager()
                .queryUserPresence(getUserObject(),
                        new Callback<PresenceInteractor.PresenceData>() {
                            @Override
                            public void onCompleted(PresenceInteractor.PresenceData presenceData) {
                                Log.d("RelationUserImpl", "subscribeUserStatus: success");
                                EventBus.getDefault()
                                        .post(new UserStatusEvent(UserStatusEvent.USER_STATUS_SUBSCRIBED, presenceData));
                            }

                            @Override
                            public void onError(int i, String s) {
                                Log.d("RelationUserImpl",
                                        "subscribeUserStatus: errorCode=" + i + ", message=" + s);
                            }
                        });
    }

    @Override
    public boolean contentEquals(User user) {
        // Anything that is not a RelationUser is unequal, even when the base user fields match.
        if (!(user instanceof RelationUser)) {
            return false;
        } else {
            // Status is compared with ==. TextUtils.equals treats two null titles or messages as
            // equal.
            return super.contentEquals(user)
                    && status == ((RelationUser) user).getStatus()
                    && TextUtils.equals(statusTitle, ((RelationUser) user).getStatusTitle())
                    && TextUtils.equals(statusMessage, ((RelationUser) user).getStatusMessage());
        }
    }

    public static final Parcelable.Creator<RelationUserImpl> CREATOR
            = new Parcelable.Creator<RelationUserImpl>() {
        // Reads two strings, the id and then the object id, and builds a new UserBase from them.
        // The rebuilt user's status is DataMapper's result for that bare UserBase. Title and
        // message come back only if its getOutOfOfficeStatus returns data.
        public RelationUserImpl createFromParcel(Parcel in) {
            String id = in.readString();
            String orgId = in.readString();
            UserBase userBase = new UserBase();
            userBase.setId(id);
            userBase.setObjectId(orgId);
            return new RelationUserImpl(userBase);
        }

        public RelationUserImpl[] newArray(int size) {
            return new RelationUserImpl[size];
        }
    };
}
