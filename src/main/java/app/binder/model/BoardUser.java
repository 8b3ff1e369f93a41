/*
 * Views a board member record, reading access level, member type, status flags and timestamps by
 * key through the inherited user accessors. A few small caches sit on top of those reads. Team
 * members (member type 1) are handled differently from direct members: they report a lazily built
 * TeamGroup, take their sequence from it, never count as the current user, and compare by team id
 * in equals. localStatus is a client-side value held only in this object.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;

import java.util.List;
import java.util.Objects;

public class BoardUser extends UserBase {
    /**
     * Starts at 0 in both constructors and is never read from the record.
     */
    private int                  localStatus;

    private TeamGroup            team;

    /**
     * Null until getSequence first runs; after that the value is fixed for this object.
     */
    private Long                 cachedSequence;
    private boolean              boardUserDeleted;

    public BoardUser() {
        this.localStatus = 0;
    }

    public BoardUser(String objectId, String id) {
        super(objectId, id);
        this.localStatus = 0;
    }

    public int getUserGroupStatus() {
        return super.getInt("user_group_status");
    }

    public List<String> getTeamIds() {
        return super.getStringList("teams");
    }

    /**
     * Tests the same access value, 200, as isEditor.
     */
    public boolean isExternalAccess() {
        return this.getAccessType() == 200;
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public int getStatus2() {
        return super.getInt("status");
    }

    public boolean isOwner() {
        return isOwnerAccess();
    }

    public boolean isGuest() {
        return getBoolean("is_guest");
    }

    /**
     * A team user can only qualify through owner access, because isSpecialAccess is false for team
     * users.
     */
    public boolean isEffectiveAccess() {
        return this.isOwner() || this.isSpecialAccess();
    }

    public long getInvitedTime() {
        return this.getLong("invited_time");
    }

    public long getUpdatedTime() {
        return this.getLong("updated_time");
    }

    public boolean isTeamUser() {
        return super.getMemberType() == 1;
    }

    public boolean isDirectUser() {
        return super.getMemberType() == 2;
    }

    @Override
    public boolean isGuestLike() {
        return this.isBoardUserDeleted() && this.isGuest();
    }

    /**
     * Access value 300 is the same one isViewer and isReadOnly test, but here team users are
     * excluded first.
     */
    public boolean isSpecialAccess() {
        if (this.isTeamUser()) {
            return false;
        } else {
            return this.getAccessType() == 300;
        }
    }

    public boolean isOwnerAccess() {
        return this.getAccessType() == 100;
    }

    public boolean isFromTeam() {
        return super.getBoolean("is_from_team");
    }

    /**
     * getTeam creates the team on first use, so the count always comes from the team's own record.
     */
    public int getMemberCount() {
        return this.getTeam() != null ? this.getTeam().getMemberCount() : 0;
    }

    /**
     * The team shares this member's object id and id, and later calls return the same instance.
     */
    public TeamGroup getTeam() {
        if (this.team == null) {
            this.team = new TeamGroup(this.getObjectId(), this.getId());
        }

        return this.team;
    }

    public int getAosm() {
        return this.getInt("aosm");
    }

    @Override
    public boolean isMyself() {
        // Team users never count as the current user, whatever the inherited check says.
        return this.isTeamUser() ? false : super.isMyself();
    }

    public long getFirstUnreadFeedTimestamp() {
        return super.getLong("first_unread_feed_timestamp");
    }

    public long getLastAccessedTime() {
        return super.getLong("last_accessed_time");
    }

    public long getCreatedTimestamp() {
        return super.getLong("created_time");
    }

    /**
     * Suspended means a user group status of exactly 30.
     */
    public boolean isSuspended() {
        return this.getUserGroupStatus() == 30;
    }

    public int getLocalStatus() {
        return this.localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    public int getAccessType() {
        return super.getInt("access_type");
    }

    public boolean isBoardUserDeleted() {
        // Only a true value is cached. Once the record says deleted, the flag sticks; a false
        // value is re-read on every call.
        if (!this.boardUserDeleted) {
            this.boardUserDeleted = this.getBoolean("is_board_user_deleted");
        }

        return this.boardUserDeleted;
    }

    @Override
    public long getSequence() {
        // Team users take the team's sequence and others take the inherited one. Whichever is read
        // first stays cached, so later changes to the record are not picked up.
        if (this.cachedSequence == null) {
            this.cachedSequence = this.isTeamUser() ? this.getTeam().getSequence() : super.getSequence();
        }

        return this.cachedSequence;
    }

    @Override
    public String getOrgId() {
        // Member type 4 reads org_id; every other type reads board_user_group_id.
        return super.getMemberType() == 4 ? super.getString2("org_id") : super.getString2("board_user_group_id");
    }

    @Override
    public String getTeamId() {
        return super.getString2("group_id");
    }

    public String getTeamName() {
        return super.getString2("team_name");
    }

    @Override
    public boolean equals(Object obj) {
        // Because the classes must match, both sides are BoardUser here. When both are team users
        // they match on team id; otherwise they match on user id, so a team user and a direct user
        // with the same user id compare equal. If neither test matches, the inherited comparison
        // decides.
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            UserBase user = (UserBase) obj;
            if (this.isTeamUser() && ((BoardUser) user).isTeamUser()) {
                if (Objects.equals(this.getTeamId(), user.getTeamId())) {
                    return true;
                }
            } else if (Objects.equals(this.getUserId(), user.getUserId())) {
                return true;
            }

            return super.equals(obj);
        } else {
            return false;
        }
    }

    public boolean isTeam() {
        return isTeamUser();
    }

    public boolean isEditor() {
        return getAccessType() == 200;
    }

    public boolean isViewer() {
        return getAccessType() == 300;
    }

    public boolean isDelegate() {
        return isOwnerDelegate();
    }

    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    public boolean isCurrentUser() {
        return isMyself();
    }

    public boolean isCurrentMember() {
        return isMyself() && !isBoardUserDeleted();
    }

    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public int getMemberStatus() {
        return getStatus2();
    }

    public boolean isPending() {
        // Pending means a status of exactly 100.
        return getStatus2() == 100;
    }

    public boolean isAdmin() {
        return isOrgAdmin();
    }

    public boolean isReadOnly() {
        return getAccessType() == 300;
    }

    public boolean isAutoJoined() {
        return getBoolean("is_auto_joined");
    }

    public boolean isPresenceUnavailable() {
        return getBoolean("is_presence_unavailable");
    }

    public boolean hasSignPermission() {
        return getBoolean("has_sign_permission");
    }

    public boolean isAcd() {
        return getBoolean("is_acd");
    }

    public boolean isLimited() {
        return getBoolean("is_limited");
    }

    public boolean hasRole() {
        return getBoolean("has_role");
    }

    public boolean isModerator() {
        return getBoolean("is_moderator");
    }

    public boolean isRepresentative() {
        return getBoolean("is_representative");
    }

    public long getAccessTime() {
        return getLong("access_time");
    }

    public boolean isInactive() {
        return getBoolean("is_inactive");
    }

    public boolean isAccessAllowed() {
        return getBoolean("is_access_allowed");
    }

    public boolean isExcludedFromSelection() {
        return getBoolean("is_excluded_from_selection");
    }

    /** The member's role in the board ("" without one). */
    public String getRole() {
        return getString2("role");
    }

    /** The member has answered the invitation (an RSVP status other than none). */
    public boolean hasEffectiveRsvpStatus() {
        return getInt("rsvp_status") != 0;
    }
}
