package com.belrazo.sdk.common.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import androidx.annotation.Nullable;
import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.sdk.common.model.User;
import app.board.SessionManager;
import app.callback.Callback;
import app.callback.PresenceInteractor;
import org.greenrobot.eventbus.EventBus;

/**
 * A user the signed-in user has a relation with, with presence status.
 */
public interface RelationUser extends User {
    enum UserStatus {
        Unknown,
        Online,
        Busy,
        Offline,
        OutOfOffice
    }


    UserStatus getStatus();

    String getStatusMessage();

    String getStatusTitle();

    void subscribeUserStatus();

    boolean contentEquals(User user);
}
