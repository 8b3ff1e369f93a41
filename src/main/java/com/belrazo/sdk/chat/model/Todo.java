package com.belrazo.sdk.chat.model;

import android.os.Parcelable;
import android.os.Parcel;
import android.os.Parcelable;
import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.binder.model.entity.BaseTaskEntity;
import app.binder.model.FeedItem;
import java.util.Objects;

/**
 * A to-do of a chat.
 */
public interface Todo extends Parcelable {

    User getCreator();

    User getAssignee();

    String getTitle();

    long getDueTime();

    long getCreatedTime();

    boolean isFlagged();

    boolean isCompleted();

    Chat getChat();
}
