/*
 * Wraps a message with a per-item transfer mode, progress and index for display. Holders are
 * created only through fromEntity, which sets the message once. Equality and hash use the message
 * alone, so two holders for the same message match whatever their progress or index.
 */
package yb.model;

import chat.feed.TransferMode;

import com.belrazo.binder.model.entity.BinderMessage;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class EntityHolder {

    public static EntityHolder fromEntity(BinderMessage entity) {
        EntityHolder entityHolder = new EntityHolder();
        entityHolder.setEntity(entity);
        return entityHolder;
    }

    /**
     * Falls back to 0 when no message is held.
     */
    public long getMediaDuration() {
        if (entity != null) {
            return entity.getMediaDuration();
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires exactly the same class, not just an instance of it.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        EntityHolder other = (EntityHolder) o;
        return new EqualsBuilder().append(this.entity, other.entity).isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the message alone, to stay consistent with equals.
        return new HashCodeBuilder(17, 37).append(this.entity).toHashCode();
    }

    private EntityHolder() {
    }

    private TransferMode info;

    private BinderMessage entity;

    private float progress;

    private int index;

    public TransferMode getInfo() {
        return info;
    }


    public BinderMessage getEntity() {
        return entity;
    }


    public float getProgress() {
        return progress;
    }

    public int getIndex() {
        return index;
    }

    private void setEntity(BinderMessage entity) {
        this.entity = entity;
    }

    public void setInfo(TransferMode info) {
        this.info = info;
    }


    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
