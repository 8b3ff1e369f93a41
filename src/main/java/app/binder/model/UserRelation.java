/*
 * Reads a user relation's order, status and flags from UserBase's store on demand, without
 * caching.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;

public final class UserRelation extends UserBase {
    public UserRelation(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Integer.parseInt throws NumberFormatException for null, empty or non-numeric text, so any
     * such order_number becomes Integer.MAX_VALUE. For example, '7' gives 7 and 'x' gives the
     * maximum int.
     */
    public int getOrderNumber() {
        try {
            return Integer.parseInt(super.getString2("order_number"));
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }

    public int getRelationStatus() {
        return getInt("relation_status");
    }

    @Override
    public String toString() {
        return "UserRelation{" +
                "mItemId='" + id + '\'' +
                ", mUserId='" + getUserId() + '\'' +
                ", mStatus='" + getRelationStatus() + '\'' +
                '}';
    }

    public boolean isRemoved() {
        return getBoolean("is_removed");
    }

    public boolean isBinderDeleted() {
        return getBoolean("is_binder_deleted");
    }

    public boolean isPendingRelation() {
        return getBoolean("is_pending_relation");
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public boolean isInvalid() {
        return getBoolean("is_invalid");
    }
}
