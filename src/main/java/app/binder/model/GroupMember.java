/*
 * Views a group member record: it reads flags and status by key and turns the stored acl JSON
 * string into a UserRole.
 */
package app.binder.model;

import com.belrazo.binder.model.entity.UserBase;
import com.belrazo.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import api.ResponseData;

import util.StringUtils;

public class GroupMember extends UserBase {

    @Deprecated()
    public GroupMember() {
    }

    public GroupMember(String objectId, String id) {
        super(objectId, id);
    }

    public boolean isGroupAdmin() {
        return this.getBoolean("is_group_admin");
    }

    /**
     * Parses the acl string as JSON and passes it to UserRole.parse, with isBasicType as the owner
     * flag. If the string is empty, or a JSONException is thrown and logged, the code calls
     * parse(null, …) instead, so every privilege takes its default.
     */
    public UserRole getAcl() {
        String aclStr = this.getString2("acl");
        if (!StringUtils.isEmpty(aclStr)) {
            try {
                JSONObject aclJson = new JSONObject(aclStr);
                ResponseData aclData = new ResponseData(aclJson);
                return UserRole.parse(aclData, super.isBasicType());
            } catch (JSONException e) {
                Log.e("BizGroupMember", "getACL failed");
            }
        }

        return UserRole.parse(null, super.isBasicType());
    }

    @Override
    public long getSequence() {
        return super.getLong("sequence");
    }

    public float getOrderNumber() {
        // 3.4028235E38F is Float.MAX_VALUE, the largest finite float, passed to getFloat alongside
        // the key.
        return super.getFloat("order_number", 3.4028235E38F);
    }

    public int getStatus3() {
        return this.getInt("status");
    }

    public boolean isInactive() {
        // Reads the same status key as getStatus3; inactive means a status of exactly 30.
        return super.getInt("status") == 30;
    }

    public int getMemberStatus() {
        return getInt("member_status");
    }

    public boolean isClient() {
        return getBoolean("is_client");
    }

    public boolean isMyContact() {
        return getBoolean("is_my_contact");
    }

    public boolean isExistingClient() {
        return getBoolean("is_existing_client");
    }

    public boolean isPending() {
        return getBoolean("is_pending");
    }
}
