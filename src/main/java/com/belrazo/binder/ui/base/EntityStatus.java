/*
 * Wraps a message entity with mutable transfer state for display: a progress value, a transfer
 * mode and an index. Instances come only from the static factory.
 */
package com.belrazo.binder.ui.base;

import chat.feed.TransferMode;

import com.belrazo.binder.model.entity.BinderMessage;

public class EntityStatus {

    private final BinderMessage entity;

    private float progress;

    private TransferMode status;

    private int index;

    private EntityStatus(BinderMessage entity) {
        this.entity = entity;
    }

    public long getMediaDuration() {
        // A null entity yields -1 rather than failing, so a negative value means no duration is
        // known.
        return entity != null ? entity.getMediaDuration() : -1;
    }

    public void setStatus(TransferMode status) {
        this.status = status;
        // Returning to NORMAL resets the index to 0, and other modes leave it unchanged.
        if (status == TransferMode.NORMAL) {
            setIndex(0);
        }
    }

    public static <T> EntityStatus ofEntity(BinderMessage entity) {
        return new EntityStatus(entity);
    }

    public TransferMode getStatus() {
        return status;
    }

    public float getProgress() {
        return progress;
    }

    public int getIndex() {
        return index;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
