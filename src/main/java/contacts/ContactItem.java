/*
 * Wraps a user or team entity as one list row, adding selected and enabled flags and a display
 * name. The static factory builds rows only for UserBase and TeamGroup entities and returns null
 * for anything else. Equality and hashing compare user ids or team ids, so two rows wrapping the
 * same user or team match even when they are different objects. The name is stored on every call,
 * but the stored value is reused only while setNameCached(true) is in effect and it is non-empty.
 */
package contacts;

import androidx.annotation.NonNull;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.UserBase;

import util.UserNames;
import app.binder.model.TeamGroup;
import util.StringUtils;

import java.util.Objects;

public class ContactItem<T extends EntityBase> {

    private T entity;
    private boolean selectedFlag = false;
    private boolean enabledFlag = true;
    private boolean nameCached = false;
    private String cachedName = "";

    private ContactItem(@NonNull T entity) {
        setEntity(entity);
    }

    /**
     * Returns null both for null input and for entity types other than UserBase and TeamGroup, so
     * callers must check the result. The return type is the raw ContactItem.
     */
    public static ContactItem of(EntityBase entityBase) {
        if (entityBase == null) {
            return null;
        }
        if (entityBase instanceof UserBase) {
            return new ContactItem<>((UserBase) entityBase);
        } else if (entityBase instanceof TeamGroup) {
            return new ContactItem<>((TeamGroup) entityBase);
        }
        return null;
    }

    public String getName() {
        // An empty stored name is never treated as cached, so an entity whose name resolves to ""
        // is looked up again on every call.
        if (nameCached && !StringUtils.isEmpty(cachedName)) {
            return cachedName;
        }
        // When the entity is neither type (for example after the no-argument constructor, which
        // leaves it null), the previous stored name is returned, initially "".
        if (entity instanceof UserBase) {
            cachedName = UserNames.getDisplayName(((UserBase) entity));
        } else if (entity instanceof TeamGroup) {
            cachedName = ((TeamGroup) entity).getName();
        }
        return cachedName;
    }

    /**
     * Leaves the entity null: getName then returns "", equals is true only for the same instance,
     * and hashCode falls back to identity.
     */
    public ContactItem() {
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ContactItem) {
            EntityBase left = getEntity();
            EntityBase right = ((ContactItem) o).entity;
            // A user row never equals a team row, even if the two ids happen to be equal.
            if (left instanceof UserBase && right instanceof UserBase) {
                return Objects.equals((((UserBase) left).getUserId()), ((UserBase) right).getUserId());
            } else if (left instanceof TeamGroup && right instanceof TeamGroup) {
                return Objects.equals(((TeamGroup) left).getTeamId(), ((TeamGroup) right).getTeamId());
            }
        }
        return false;
    }

    private void setEntity(@NonNull T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return this.entity;
    }

    public boolean isEnabled() {
        return enabledFlag;
    }

    public boolean isSelected() {
        return selectedFlag;
    }

    public void setEnabled(boolean enabledFlag) {
        this.enabledFlag = enabledFlag;
    }

    public void setNameCached(boolean nameCached) {
        this.nameCached = nameCached;
    }

    public void setSelected(boolean selectedFlag) {
        this.selectedFlag = selectedFlag;
    }

    @Override
    public int hashCode() {
        if (entity instanceof UserBase) {
            return Objects.hashCode(((UserBase) entity).getUserId());
        } else if (entity instanceof TeamGroup) {
            return Objects.hashCode(((TeamGroup) entity).getTeamId());
        }
        // Identity hash for rows without a user or team entity, matching equals, which is false
        // for them.
        return super.hashCode();
    }
}
