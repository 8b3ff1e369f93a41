package com.belrazo.binder.model.entity;

import app.binder.model.BoardUser;

/**
 * Base of the task-like entities of a binder (to-dos, actions): what lists sort and compare them by.
 */
public abstract class BaseTaskEntity extends EntityBase {

    public abstract long getDueDateMillis();

    public abstract long getCreatedTime();

    public abstract long getSequence();

    // What every task shows (the SDK's Todo wraps either kind): read from the task's own record.

    public String getName() {
        return getString2("name");
    }

    public BoardUser getCreator() {
        String id = getString2("creator");
        return id == null || id.isEmpty() ? null : new BoardUser(objectId, id);
    }

    public BoardUser getAssignee() {
        String id = getString2("assignee");
        return id == null || id.isEmpty() ? null : new BoardUser(objectId, id);
    }

    public boolean isMarked() {
        return getBoolean("is_marked");
    }

    public boolean isCompleted() {
        return getBoolean("is_completed");
    }

    public abstract String getBinderId();

    /** Two handles of the same task have the same key: its sequence in the binder. */
    public long getComparisonKey() {
        return getLong("sequence");
    }
}
