package com.belrazo.binder.model.entity;

/**
 * Base of the task-like entities of a binder (to-dos, actions): what lists sort and compare them by.
 */
public abstract class BaseTaskEntity extends EntityBase {

    public abstract long getParentSequence();

    public abstract long getCreatedTime();

    public abstract String getBinderId();

    /** Two handles of the same task have the same key: its sequence in the binder. */
    public long getComparisonKey() {
        return getLong("sequence");
    }
}
