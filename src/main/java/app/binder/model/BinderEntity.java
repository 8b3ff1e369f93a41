/*
 * Reads binder fields (name, sequences, flags, ids) from EntityBase's key store on every call,
 * with no caching. The attached UserBinder is the only state held outside the store.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBinder;

public class BinderEntity extends EntityBase {

    private UserBinder userBinder;

    public long getPictureSequence() {
        return getLong("picture_sequence");
    }

    public long getSequence() {
        return getLong("sequence");
    }

    public boolean hasBot() {
        return getBoolean("has_bot");
    }

    public boolean isDeleted() {
        return super.getBoolean("is_deleted");
    }

    public boolean isUnassignedClientOnly() {
        return getBoolean("unassigned_client_only");
    }

    public void setUserBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }

    public String getName() {
        return getString2("name");
    }

    @Override
    public String toString() {
        return getName();
    }

    /**
     * Returns whatever setUserBinder last stored, or null if it was never called.
     */
    public UserBinder getUserBinder() {
        return userBinder;
    }

    public String getBinderId() {
        return getString2("binder");
    }

    public String getOrderNum() {
        return getString2("order_num");
    }

    /** A routing channel lives in its org's object: the org id is the entity's object id. */
    public void setOrgId(String orgId) {
        setObjectId(orgId);
    }
}
