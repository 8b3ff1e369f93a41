/*
 * Exposes the signed-in user's profile as typed getters over keyed properties, each read through
 * the inherited getString2, getInt, getLong, getBoolean or getStringList calls with a fixed key.
 * It overrides several UserBase readers to take values straight from this user's own keys (org_id,
 * is_myself, the picture keys) instead of the base class's routes. It also keeps its own caches
 * for member type and user id. Team membership and brand name are assembled from more than one
 * source. Role checks such as isCustomer and isInternalUser derive from the inherited, cached user
 * type.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import api.ApiResponse;
import app.binder.client.TransferCallback;
import app.binder.model.TeamGroup;

import app.callback.BrandingSettingsImpl;
import app.callback.PresenceInteractor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class CurrentUser extends UserBase {

    /**
     * Boxed so that null marks "not read yet"; once set, getMemberType returns it without reading
     * member_type again, and nothing in this class clears it, so a later change to member_type is
     * not seen by this object.
     */
    private Integer memberTypeCache;
    /**
     * Own cache for getUserId, separate from the private cache in UserBase; null or empty counts
     * as unread, so a user without a user_id is looked up on every call.
     */
    private String  userIdCache2;

    @Override
    public void loadPicture2x(PropertyListener listener) {
        // Fetches the picture2x property under a fresh random request id; the TransferCallback
        // built with the key and listener handles the response through super.onResponse before the
        // override's own step.
        super.retrieveProperty("picture2x", UUID.randomUUID().toString(), new TransferCallback("picture2x", listener) {
            @Override
            public void onResponse(final ApiResponse response, String error) {
                super.onResponse(response, error);
                response.isFinished();
            }
        });
    }

    @Override
    public void loadPicture4x(PropertyListener listener) {
        // Same flow as loadPicture2x, for the picture4x key.
        super.retrieveProperty("picture4x", UUID.randomUUID().toString(), new TransferCallback("picture4x", listener) {
            @Override
            public void onResponse(final ApiResponse response, String error) {
                super.onResponse(response, error);
                response.isFinished();
            }
        });
    }

    /**
     * @return The teams (in current org) which the current user belongs to
     */
    @NonNull
    public List<TeamGroup> getTeams() {
        // A new list is built on every call and is empty when the teams property is absent, so
        // callers never get null.
        List<TeamGroup> ret = new ArrayList<>();
        List<String> list = super.getStringList("teams");
        if(list != null) {
            for(String s: list) {
                TeamGroup team = new TeamGroup();
                team.setId(s);
                // Every team is tagged with the client's org id, not this user's org_id property,
                // and only id and object id are set; e.g. teams ["a", "b"] yields two TeamGroup
                // objects with ids "a" and "b" in the same org.
                team.setObjectId(client.getOrgId());
                ret.add(team);
            }

        }
        return ret;
    }

    @Override
    public String getBrandName() {
        // A non-empty branding setting wins over the org name, and the settings object is cleaned
        // up right after that one read.
        BrandingSettingsImpl aBrandSettings = new BrandingSettingsImpl();
        String name = aBrandSettings.getString("OrgConfig_BrandName", null);
        aBrandSettings.cleanup();
        if (!TextUtils.isEmpty(name))
            return name;

        // Unlike UserBase, the fallback is this user's org_name, not the profile title or
        // user_group_name.
        return super.getString2("org_name");
    }

    @Override
    public int getPresenceStatus() {
        // A presence_status of 666 makes the method return the base-class field set through
        // setPresenceStatus, which stays -1 until set; any other value, including 0, is returned
        // as read.
        int stat = getInt("presence_status");
        if (stat == 666) // fall back to the locally stored status
            stat = super.getPresenceStatus();
        return stat;
    }

    @Override
    public int getMemberType() {
        if (memberTypeCache == null) {
            memberTypeCache = getInt("member_type");
        }
        return memberTypeCache;
    }

    @Override
    public String getUserId() {
        // Example: with user_id "u1" the first call stores "u1" and later calls return it without
        // another lookup.
        if (TextUtils.isEmpty(userIdCache2)) {
            userIdCache2 = getString2("user_id");
        }
        return userIdCache2;
    }

    public boolean hasReadReceipt() {
        String orgId = getOrgId();
        // Without an org id the flag is false and the client is not queried at all.
        if (StringUtils.isEmpty(orgId)) return false;

        // The flag comes from the client's settings keyed by the org id, not from this user's own
        // properties.
        return client.getBoolean(orgId, "", "has_read_receipt");
    }

    public String getLegalName() {
        return super.getString2("legal_name");
    }

    public int getSessionNotificationLevel() {
        return getInt("session_notification_level");
    }

    public String getOutOfOfficeBackupUserId() {
        return getString2("out_of_office_backup_user_id");
    }

    public long getOutOfOfficeEndTime() {
        return getLong("out_of_office_end_time");
    }

    public PresenceInteractor.PresenceStatusInfo getOutOfOfficeMessage() {
        return PresenceInteractor.PresenceStatusInfo.parse(getString2("out_of_office_message"));
    }

    public long getOutOfOfficeStartTime() {
        return getLong("out_of_office_start_time");
    }

    public String getQrToken() {
        return getString2("qr_token");
    }

    public long getAppproxyServerTime() {
        return getLong("appproxy_server_time");
    }

    public String getSignature() {
        return super.getString2("signature");
    }

    public int getSignatureStyle() {
        return getInt("signature_style");
    }

    public long getNotificationAccessedTime() {
        return getLong("notification_accessed_time");
    }

    public String getCurrentUserToken() {
        return super.getString2("current_user_token");
    }

    @Override
    public String getTitle() {
        return super.getString2("title");
    }

    public boolean hasInitials() {
        return super.getBoolean("has_initials");
    }
    public boolean hasSignature() {
        return super.getBoolean("has_signature");
    }

    public boolean isOutsideMember() {
        // Member type 3 is the only value counted as outside; the check goes through the cached
        // getMemberType.
        return getMemberType() == 3;
    }

    @Override
    public String getPicture2x() {
        // Returns the stored picture2x property and starts no fetch; loadPicture2x is the call
        // that requests it.
        return super.getString2("picture2x");
    }

    @Override
    public String getPicture4x() {
        return super.getString2("picture4x");
    }

    @Override
    public String getName2() {
        return super.getString2("name");
    }

    @Override
    public String getOrgId() {
        // Reads org_id directly, so unlike UserBase it does not switch to the profile's org id for
        // the signed-in user; hasReadReceipt depends on this value.
        return super.getString2("org_id");
    }

    @Override
    public String getUniqueId() {
        return super.getString2("unique_id");
    }

    @Override
    public boolean isMyself() {
        // Read on every call; the cached isMyself of UserBase is bypassed here.
        return super.getBoolean("is_myself");
    }

    @Override
    public boolean isDisabled() {
        return super.getBoolean("is_disabled");
    }

    public int getBadgeNumberActive() {
        return getInt("badge_number_active");
    }

    public int getBadgeNumberInactive() {
        return getInt("badge_number_inactive");
    }

    public String getInitialsText() {
        return super.getString2("initials_text");
    }

    public int getTotalOpenTodos() {
        return getInt("total_open_todos");
    }

    public boolean isInternalUser() {
        // isInternalUser, isCustomer and isClientUser all test the inherited, cached user type
        // against 100: internal means any other value, and the other two are the same equality
        // test.
        return getUserType() != 100;
    }

    public boolean isTeamsEnabled() {
        return getBoolean("is_teams_enabled");
    }

    public boolean isCustomer() {
        return getUserType() == 100;
    }

    /**
     * Read as a flag by its callers (contact type, ACD filter, new-chat title): whether the signed-in
     * user is an internal user of the org.
     */
    public boolean getReminderInterval() {
        return isInternalUser();
    }

    public boolean isClientUser() {
        return getUserType() == 100;
    }

    public boolean isRestrictedUser() {
        return getBoolean("is_restricted");
    }

    public boolean isBinderAdmin() {
        return getBoolean("is_binder_admin");
    }

    /** Whether a binder's member list also lists the extra (fetchMyBinders) users. */
    public boolean includeExtraMembers() {
        return getBoolean("include_extra_members");
    }

    public boolean isActionListDisabled() {
        return getBoolean("is_action_list_disabled");
    }

    public boolean isAcdFileSharingEnabled() {
        return getBoolean("is_acd_file_sharing_enabled");
    }

    public boolean isGlobalSearchEnabled() {
        return getBoolean("is_global_search_enabled");
    }

    public boolean isMemberListEnabled() {
        return getBoolean("is_member_list_enabled");
    }

    public boolean canViewDelegateFeeds() {
        return getBoolean("can_view_delegate_feeds");
    }

    public boolean isLegacyFlow() {
        return getBoolean("is_legacy_flow");
    }

    public long getServerTime() {
        return getLong("server_time");
    }

    public boolean hasManagePermission() {
        return getBoolean("has_manage_permission");
    }

    public boolean isOooEnabled() {
        return getBoolean("is_ooo_enabled");
    }

    /** Read only by the add menu's content library entry (AddMenuHelper.MepMenuRule): the user has a content library. */
    public boolean isHostVideoOn() {
        return getBoolean("has_content_library");
    }

    public boolean isProjectEnabled() {
        return getBoolean("is_project_enabled");
    }

    public boolean isRemindHidden() {
        return getBoolean("is_remind_hidden");
    }

    public boolean isRemindMeHidden() {
        return getBoolean("is_remind_me_hidden");
    }

    public boolean isPinEditor() {
        return getBoolean("is_pin_editor");
    }

    public int getMeetNotificationLevel() {
        return getInt("meet_notification_level");
    }

    public boolean isPinAllowed() {
        return getBoolean("is_pin_allowed");
    }

    public boolean hasCustomInvitationMessage() {
        return getBoolean("has_custom_invitation_message");
    }

    public boolean isEmailUpdatesEnabled() {
        return getBoolean("is_email_updates_enabled");
    }

    public boolean isVisible() {
        return getBoolean("is_visible");
    }

    public boolean isEmailLoginEnabled() {
        return getBoolean("is_email_login_enabled");
    }

    public boolean isCrmEnabled() {
        return getBoolean("is_crm_enabled");
    }

    public boolean isMeetAttendeesHidden() {
        return getBoolean("is_meet_attendees_hidden");
    }

    public boolean canEditPins() {
        return getBoolean("can_edit_pins");
    }

    public boolean isOwnerOnlyManagement() {
        return getBoolean("is_owner_only_management");
    }

    public boolean isPhoneLayout() {
        return getBoolean("is_phone_layout");
    }

    public boolean isTeamDisplayEnabled() {
        return getBoolean("is_team_display_enabled");
    }

    public boolean isEditableByEnabled() {
        return getBoolean("is_editable_by_enabled");
    }

    public boolean isSubscribed() {
        return getBoolean("is_subscribed");
    }

    public boolean isEditorTypeEnabled() {
        return getBoolean("is_editor_type_enabled");
    }

    public boolean isInternalInviteAllowed() {
        return getBoolean("is_internal_invite_allowed");
    }

    public boolean isAssistanceEnabled() {
        return getBoolean("is_assistance_enabled");
    }

    public boolean isChatMeetVisible() {
        return getBoolean("is_chat_meet_visible");
    }

    public boolean isLimitedContacts() {
        return getBoolean("is_limited_contacts");
    }

    public long getReopenTime() {
        return getLong("reopen_time");
    }

    public boolean isInternalOnlyEnabled() {
        return getBoolean("is_internal_only_enabled");
    }

    /** The session token of the signed-in user. */
    public String getToken() {
        return getString2("token");
    }

    /** Preference key of this user's saved searches. */
    public String getPrefKey() {
        // If getUserId returns null, string concatenation gives "search_history_null"; an empty id
        // gives "search_history_".
        return "search_history_" + getUserId();
    }

    /** The key of the user's meet session ("" until fetched). */
    public String getSessionKey() {
        return getString2("session_key");
    }

    /** Roles whose members the org does not let others change. */
    public List<String> getProtectedRoles() {
        List<String> roles = getStringList("protected_roles");
        // Never returns null: a missing list becomes a new empty list.
        return roles == null ? new ArrayList<>() : roles;
    }

    /** The profile has live meet enabled. */
    public boolean isLiveMeetEnabled() {
        return getBoolean("is_live_meet_enabled");
    }

    /** User setting: confirm before adding files to a binder. */
    public boolean isSaveFilesConfirmEnabled() {
        return getBoolean("is_save_files_confirm_enabled");
    }

    public boolean isPrivateMeetingAllowed() {
        return getBoolean("is_private_meeting_allowed");
    }
}
