/*
 * Base value object holding an object id and an item id. It is marked @Parcel so Parceler can
 * carry it, and it uses value equality over both ids, with hashCode built from the same two
 * fields.
 */
package com.belrazo.binder.ui.vo;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import org.parceler.Parcel;

@Parcel
public class EntityVO {

    private String mObjectId;

    private String mItemId;

    public EntityVO() {

    }

    public String getItemId() {
        return mItemId;
    }

    public void setItemId(String itemId) {
        this.mItemId = itemId;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        this.mObjectId = objectId;
    }

    /**
     * Equal only for the same runtime class with matching ids, where two null ids count as equal.
     * So a ChecklistTemplateVO never equals an EntityVO with identical ids.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null || getClass() != obj.getClass())
            return false;

        EntityVO entity = (EntityVO) obj;

        return new EqualsBuilder()
                .append(mObjectId, entity.mObjectId)
                .append(mItemId, entity.mItemId)
                .isEquals();
    }

    /**
     * Hashes the same two fields that equals compares, so equal objects always get equal hash
     * codes; 17 and 37 are the builder's seed and multiplier.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(mObjectId)
                .append(mItemId)
                .build();
    }
}
