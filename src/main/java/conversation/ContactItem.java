/*
 * Wraps a board user, either an individual or a team, for contact lists, adding checked, enabled
 * and display-name state. Instances come from fromEntity, which accepts only BoardUser entities.
 * Equality follows the team id for team users and the user id for others.
 */
package conversation;

import androidx.annotation.NonNull;

import app.binder.model.BoardUser;
import util.StringUtils;
import app.util.UserNameUtil;

import com.belrazo.binder.model.entity.EntityBase;

import java.util.Objects;

public class ContactItem<T extends BoardUser> {
    private T entity;
    private boolean checked = false;
    private boolean enabled = true;
    private boolean nameOverridden = false;
    private String name = "";

    public ContactItem() {

    }

    /**
     * Returns null for null input and for any entity that is not a BoardUser.
     */
    public static ContactItem fromEntity(EntityBase entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof BoardUser) {
            return new ContactItem((BoardUser) entity);
        }
        return null;
    }

    /**
     * An overridden name wins only while the flag is set and the name is non-empty; otherwise the
     * name is recomputed from the team name or the group name and stored, replacing any earlier
     * value.
     */
    public String getDisplayName() {
        if (nameOverridden && !StringUtils.isEmpty(name)) {
            return name;
        } else {
            if (entity instanceof BoardUser) {
                if (entity.isTeamUser()) {
                    name = entity.getTeamName();
                } else {
                    name = UserNameUtil.getGroupName(entity);
                }
            }
            return name;
        }
    }

    public boolean isPending() {
        if (entity instanceof BoardUser) {
            return entity.isBoardUserDeleted();
        }
        return false;
    }

    public boolean isOwner() {
        if (entity instanceof BoardUser) {
            return entity.isDisabled();
        }
        return false;
    }

    public boolean isMyself() {
        if (entity instanceof  BoardUser && !(entity.isTeamUser())) {
            return entity.isMyself();
        } else {
            return false;
        }
    }

    /**
     * A team user never equals a non-team user; two team users compare by team id, and two
     * individuals by user id, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ContactItem)) return false;
        BoardUser other = ((ContactItem) o).getEntity();
        if (this.getEntity().isTeamUser() && other.isTeamUser()) {
            return Objects.equals(this.getEntity().getTeamId(), other.getTeamId());
        } else if (!this.getEntity().isTeamUser() && !other.isTeamUser()) {
            return Objects.equals(this.getEntity().getUserId(), other.getUserId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes the same key that equals compares, and returns 0 when there is no entity.
        if (entity == null) return 0;
        return entity.isTeamUser() ? Objects.hashCode(entity.getTeamId())
                : Objects.hashCode(entity.getUserId());
    }

    /**
     * Only individual users can be guests, so team users always give false.
     */
    public boolean isGuest() {
        return entity instanceof BoardUser && !entity.isTeamUser() &&
                entity.isSpecialAccess();
    }

    private ContactItem(@NonNull T entity) {
        setEntity(entity);
    }

    private void setEntity(@NonNull T entity) {
        this.entity = entity;
    }

    public T getEntity() {
        return entity;
    }

    public void setNameOverridden(boolean nameOverridden) {
        this.nameOverridden = nameOverridden;
    }
}
