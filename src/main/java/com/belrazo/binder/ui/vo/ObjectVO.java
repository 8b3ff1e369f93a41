package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.EntityBase;

import org.parceler.Parcel;

/**
 * Ids of an entity plus the entity's class name and whether it is a signature file, so that the
 * entity can be rebuilt on the other side of a Parcel.
 */
@Parcel
public class ObjectVO extends EntityVO {

    private String mEntityClass;

    private boolean mSignFile;

    public ObjectVO() {

    }

    public String getEntityClass() {
        return mEntityClass;
    }

    public void setEntityClass(String entityClass) {
        this.mEntityClass = entityClass;
    }

    public boolean isSignFile() {
        return mSignFile;
    }

    public void setSignFile(boolean signFile) {
        this.mSignFile = signFile;
    }

    protected void copyIds(EntityBase entity) {
        setObjectId(entity.getObjectId());
        setItemId(entity.getId());
        setEntityClass(entity.getClass().getName());
    }

    /**
     * A new entity of the recorded class (or defaultClass when none was recorded or it cannot be
     * built) carrying the two ids.
     */
    @SuppressWarnings("unchecked")
    protected <T extends EntityBase> T newEntity(Class<? extends EntityBase> defaultClass) {
        EntityBase entity = null;
        if (mEntityClass != null) {
            try {
                entity = (EntityBase) Class.forName(mEntityClass).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException | ClassCastException e) {
                entity = null;
            }
        }
        if (entity == null) {
            try {
                entity = defaultClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + defaultClass.getName(), e);
            }
        }
        entity.setObjectId(getObjectId());
        entity.setId(getItemId());
        return (T) entity;
    }
}
