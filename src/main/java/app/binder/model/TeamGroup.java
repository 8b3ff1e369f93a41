/*
 * Views a team record, with a few lazily cached fields (name, team id, member count) and a
 * selection flag kept only in this object. The cached name and team id are filled from the record
 * only while they are empty, so a setter value or a first read wins over later record changes.
 * getMembers asks the client for the team's group_users list and fills it with OrgInfo handles
 * keyed by the team id. equals matches either on object id plus id, or on team id.
 */
package app.binder.model;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import api.ApiRequest;
import api.ApiResponse;
import api.ResponseData;

import meeting.sdk.BinderSdk;

public class TeamGroup extends EntityBase {
    private static final String logTag = "e0";
    /**
     * Local selection state that starts false, changes only through setSelected, and is not stored
     * in the record.
     */
    private boolean             selected;
    private String              name;
    private int                 memberCount;
    private String              teamId;

    public TeamGroup() {
        this.selected = false;
        this.name = null;
        this.memberCount = 0;
        this.teamId = null;
    }

    public TeamGroup(String objectId, String id) {
        super(objectId, id);
        this.selected = false;
        this.name = null;
        this.memberCount = 0;
        this.teamId = null;
    }

    public int getGroupType() {
        return super.getInt("group_type");
    }

    public boolean isAcdTeam() {
        return super.getBoolean("is_acd_team");
    }

    public String getName() {
        // group_name is re-read only while the cached name is null or empty, so a non-empty value
        // passed to setName hides the record's name.
        if (TextUtils.isEmpty(this.name)) {
            this.name = super.getString2("group_name");
        }


        return this.name;
    }

    public String getDescription() {
        return super.getString2("group_description");
    }

    public String getTeamId() {
        // Follows the same rule as getName: the record is read only while the cached id is empty,
        // and setTeamId can replace it.
        if (TextUtils.isEmpty(this.teamId)) {
            this.teamId = super.getString2("group_id");
        }


        return this.teamId;
    }

    public boolean isSrTeam() {
        return super.getBoolean("is_sr_team");
    }

    public int getMemberCount() {
        // A count of 0 is re-read on every call, because 0 also marks the cache as empty.
        if (this.memberCount == 0) {
            this.memberCount = (int) super.getLong("group_members_count");
        }


        return this.memberCount;
    }

    public long getSequence() {
        return this.getLong("sequence");
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Sends RETRIEVE_LIST for group_users, addressed to the team id rather than to this entity's
     * object id. The list is returned as soon as the request is sent and is filled by the response
     * callback; a non-success response adds nothing.
     */
    public List<OrgInfo> getMembers() {
        final List<OrgInfo> members = new ArrayList<OrgInfo>();
        String uuid1 = UUID.randomUUID().toString();
        ApiRequest request = new ApiRequest("RETRIEVE_LIST");
        request.setRequestId(uuid1);
        request.setObjectId(this.getTeamId());
        request.addParam("property", "group_users");
        Log.i(logTag, "getMembers(), request={}", request);
        this.client.sendRequest(request, new BinderSdk.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response, String id) {
                if (response.getStatus() == ApiResponse.ResponseStatus.SUCCESS) {
                    ResponseData data = response.getContent();
                    List<ResponseData> memberList = data.getObjectList("group_users");
                    if (memberList != null) {
                        for (ResponseData memberData : memberList) {
                            String memberId = memberData.getString("id");
                            // Each OrgInfo carries only the member id, plus the team id as its
                            // object id.
                            OrgInfo user = new OrgInfo();
                            user.setId(memberId);
                            user.setObjectId(TeamGroup.this.getTeamId());
                            members.add(user);
                        }
                    }
                }
            }
        });
        return members;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj != null && this.getClass() == obj.getClass()) {
            TeamGroup teamGroup = (TeamGroup) obj;
            // When both team ids are null, or both are empty, Objects.equals reports them equal,
            // so such groups match even when their ids differ.
            if (Objects.equals(this.getObjectId(), teamGroup.getObjectId()) && Objects.equals(this.getId(), teamGroup.getId())) {
                return true;
            } else {
                return Objects.equals(this.getTeamId(), teamGroup.getTeamId()) || super.equals(obj);
            }
        } else {
            return false;
        }
    }

    public String getDisplayName() {
        return getName();
    }

    public void setTeamId(String teamId) {
        this.teamId = teamId;
    }

    public void setName(String name) {
        this.name = name;
    }
}
