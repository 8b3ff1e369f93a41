/*
 * Abstract base for task-like entities. It reads common fields from EntityBase's store and leaves
 * binder id, due date and creation time to subclasses. Assignee and creator are stored as ids and
 * wrapped in BoardUser objects when requested.
 */
package app.binder.model;

import android.text.TextUtils;

import util.StringUtils;

import com.belrazo.binder.model.entity.BinderFeed;
import com.belrazo.binder.model.entity.EntityBase;

public abstract class TaskEntity extends EntityBase {
    protected BinderFeed binder;

    private BoardUser assignee;
    private BoardUser creator;

    /**
     * Keeps the cached BoardUser while the stored id is unchanged. When the id changes it builds a
     * new one with this entity's object id, and it returns null when the id is empty.
     */
    public BoardUser getAssignee() {
        String assigneeId = getString2("assignee");
        if (!TextUtils.isEmpty(assigneeId)) {
            if (assignee == null || !StringUtils.equals(assignee.getId(), assigneeId)) {
                assignee = new BoardUser();
                assignee.setId(assigneeId);
                assignee.setObjectId(objectId);
            }
        } else {
            assignee = null;
        }

        return assignee;
    }

    /**
     * Applies the same caching rule as getAssignee to the creator id.
     */
    public BoardUser getCreator() {
        String creatorId = super.getString2("creator");
        if (!StringUtils.isEmpty(creatorId)) {
            if (creator == null || !StringUtils.equals(creatorId, creator.getId())) {
                creator = new BoardUser();
                creator.setId(creatorId);
                creator.setObjectId(objectId);
            }
        } else {
            creator = null;
        }

        return creator;
    }

    public abstract String getBinderId();

    public abstract long getDueDateMillis();

    public String getNote() {
        return getString2("note");
    }

    public long getMyReminderTime() {
        return getLong("my_reminder_time");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean isMarked() {
        return getBoolean("is_marked");
    }

    public abstract long getCreatedTime();

    public String getName() {
        return getString2("name");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }
}
