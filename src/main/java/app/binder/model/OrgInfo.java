/*
 * Reads an organization's brand name, org id, team id and owner flags from stored fields,
 * overriding the user base getters so that org_name serves as the brand name.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;

public class OrgInfo extends UserBase {

    public OrgInfo() {
    }

    @Override
    public String getBrandName() {
        return super.getString2("org_name");
    }

    @Override
    public String getOrgId() {
        return super.getString2("org_id");
    }

    @Override
    public String getTeamId() {
        return super.getString2("team_id");
    }

    public boolean isOwner() {
        return super.getBoolean("is_owner");
    }

    public boolean isOwner2() {
        return getBoolean("is_owner2");
    }
}
