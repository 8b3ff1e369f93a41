package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;

import java.util.List;
import java.util.Objects;

public class BoardUser extends UserBase {
    private int                  localStatus;

    private TeamGroup            team;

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

    public boolean isExternalAccess() {
        // Access type 200 marks external access; 100 and 300 are checked by isOwnerAccess and
        // isSpecialAccess.
        return this.getAccessType() == 200;
    }

    public boolean isOwnerDelegate() {
        return super.getBoolean("is_owner_delegate");
    }

    public int getStatus2() {
        return super.getInt("status");
    }

    public boolean isEffectiveAccess() {
        return this.isOwner() && this.isSpecialAccess();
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

    public boolean isSpecialAccess() {
        // Team users never count as special access, whatever their access type.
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

    public int getMemberCount() {
        // getTeam never returns null, so this always asks the team for its count.
        return this.getTeam() != null ? this.getTeam().getMemberCount() : 0;
    }

    public TeamGroup getTeam() {
        // Built lazily with this user's object id and id, and then reused for the life of this
        // object.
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
        // A team entry is never treated as the current user.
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

    public boolean isSuspended() {
        return this.getUserGroupStatus() == 30;
    }

    public int getLocalStatus() {
        return this.localStatus;
    }

    public void setLocalStatus(int localStatus) {
        this.localStatus = localStatus;
    }

    private int getAccessType() {
        return super.getInt("access_type");
    }

    public boolean isBoardUserDeleted() {
        // Once true, the flag is kept and the field is not read again. While false, it is read
        // again on every call.
        if (!this.boardUserDeleted) {
            this.boardUserDeleted = this.getBoolean("is_board_user_deleted");
        }

        return this.boardUserDeleted;
    }

    @Override
    public long getSequence() {
        // Computed once and then kept. Team users take the sequence of their team and everyone
        // else takes their own.
        if (this.cachedSequence == null) {
            this.cachedSequence = this.isTeamUser() ? this.getTeam().getSequence() : super.getSequence();
        }

        return this.cachedSequence;
    }

    @Override
    public String getOrgId() {
        // Member type 4 reads org_id. Every other type reads board_user_group_id.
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
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            UserBase user = (UserBase) obj;
            // Two team users match by team id. Any other pair, including one team user with one
            // non-team user, matches by user id. If neither matches, the base equality decides.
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
}
