package com.belrazo.sdk.chat.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.binder.model.entity.TaskEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.impl.UserBinderUtils;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import com.belrazo.binder.model.entity.BaseTaskEntity;
import app.binder.model.FeedItem;

import java.util.Objects;

/**
 * Snapshot of an BaseTaskEntity's fields taken at construction, so later changes to the entity don't show
 * in the getters. Equality and hash come from the wrapped BaseTaskEntity alone.
 */
public class TodoImpl implements Todo
{
    private static final String TAG = TodoImpl.class.getSimpleName();
    /**
     * Reads the fields in the order writeToParcel wrote them: the int tag, the id, then the object
     * id. The restored entity is freshly built, so the restored getters return whatever a new
     * entity reports, not the values from before parceling.
     */
    public final static Parcelable.Creator<TodoImpl> CREATOR = new Parcelable.Creator<TodoImpl>() {
        @Override
        public TodoImpl createFromParcel(Parcel source)
        {
            int type = source.readInt();
            String id = source.readString();
            String objectId = source.readString();
            BaseTaskEntity absTodo = null;
            // Tag 0 means TaskEntity. Every other tag becomes a FeedItem.
            if (type == 0) {
                absTodo = new TaskEntity();
            } else {
                absTodo = new FeedItem();
            }
            absTodo.setId(id);
            absTodo.setObjectId(objectId);
            return new TodoImpl(absTodo);
        }

        @Override
        public TodoImpl[] newArray(int size)
        {
            return new TodoImpl[size];
        }
    };
    /**
     * Basis for equals, hashCode, parceling and chat lookup.
     */
    private final BaseTaskEntity absTodo;

    private final User creator;
    private final User assignee;
    private final String title;
    private final long dueTime;
    private final long createdTime;
    private final boolean flagged;
    private final boolean completed;

    public TodoImpl(BaseTaskEntity absTodo)
    {
        this.absTodo = absTodo;
        // Creator and assignee are null when the entity has none, and otherwise are wrapped in a
        // UserImpl.
        this.creator = absTodo.getCreator() != null ? new UserImpl(absTodo.getCreator()) : null;
        this.assignee = absTodo.getAssignee() != null ? new UserImpl(absTodo.getAssignee()) : null;
        this.title = absTodo.getName();
        this.dueTime = absTodo.getDueDateMillis();
        this.createdTime = absTodo.getCreatedTime();
        this.flagged = absTodo.isMarked();
        this.completed = absTodo.isCompleted();
    }

    @Override
    public User getCreator()
    {
        return creator;
    }

    @Override
    public User getAssignee()
    {
        return assignee;
    }

    @Override
    public String getTitle()
    {
        return title;
    }

    @Override
    public long getDueTime()
    {
        return dueTime;
    }

    @Override
    public long getCreatedTime()
    {
        return createdTime;
    }

    @Override
    public boolean isFlagged()
    {
        return flagged;
    }

    @Override
    public boolean isCompleted()
    {
        return completed;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TodoImpl todo = (TodoImpl) o;
        return absTodo.equals(todo.absTodo);
    }

    @Override
    public int hashCode()
    {
        // For one element, Objects.hash gives 31 + absTodo.hashCode(), so the hash stays
        // consistent with equals. For example, an entity hash of 5 gives 36.
        return Objects.hash(absTodo);
    }

    @Override
    public Chat getChat()
    {
        // Looks the binder up by id on every call and builds a new ChatImpl each time. Returns
        // null when no binder is found.
        UserBinder userBinder = UserBinderUtils.getUserBinder(absTodo.getBinderId());
        if (userBinder != null) {
            return new ChatImpl(userBinder);
        }
        return null;
    }

    public BaseTaskEntity getAbsTodo()
    {
        return absTodo;
    }

    @Override
    public String toString()
    {
        // mChat prints the binder id, not a Chat object.
        return "Todo{" + "mCreator=" + creator + ", mAssignee=" + assignee + ", mTitle='" + title + '\'' + ", mDueDate=" + dueTime + ", mCreateDate="
                + createdTime + ", mChat=" + absTodo.getBinderId() + ", mFlag=" + flagged + ", mCompleted=" + completed + '}';
    }

    @Override
    public int describeContents()
    {
        // Parcels hold no file descriptors, so the value is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Tag 0 for TaskEntity and 1 for anything else. The write order here must match the read
        // order in CREATOR.
        if (absTodo instanceof TaskEntity) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
        }
        dest.writeString(absTodo.getId());
        dest.writeString(absTodo.getObjectId());
    }
}
