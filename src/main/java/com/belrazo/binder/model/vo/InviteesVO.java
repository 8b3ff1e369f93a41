package com.belrazo.binder.model.vo;

import java.util.List;
import java.util.Map;

/**
 * Whom to invite: users by id, email, unique id or phone number, teams by id, and users of other
 * orgs as their unique ids per org id. A list stays null until set.
 */
public class InviteesVO {
    /** Intent extra the picked invitees travel under (Parcels.wrap). */
    public static final String EXTRA_INVITEES = "invitees";
    private List<String> userIds;
    private List<String> emails;
    private List<String> uniqueIds;
    private List<String> teamIds;
    private List<String> phoneNumbers;
    private Map<String, List<String>> inviteesMap;

    public List<String> getUserIds() { return userIds; }
    public void setUserIds(List<String> userIds) { this.userIds = userIds; }
    public List<String> getEmails() { return emails; }
    public void setEmails(List<String> emails) { this.emails = emails; }
    public List<String> getUniqueIds() { return uniqueIds; }
    public void setUniqueIds(List<String> uniqueIds) { this.uniqueIds = uniqueIds; }
    public List<String> getTeamIds() { return teamIds; }
    public void setTeamIds(List<String> teamIds) { this.teamIds = teamIds; }
    public List<String> getPhoneNums() { return phoneNumbers; }
    public List<String> getPhoneNumbers() { return phoneNumbers; }
    public void setPhoneNumbers(List<String> phoneNumbers) { this.phoneNumbers = phoneNumbers; }

    /** Users of other orgs: org id -> unique ids of that org. */
    public Map<String, List<String>> getOrgUniqueIds() { return inviteesMap; }
    public Map<String, List<String>> getCrossOrgUniqueIds() { return inviteesMap; }
    public void setInviteesMap(Map<String, List<String>> inviteesMap) { this.inviteesMap = inviteesMap; }
    public void setOrgUniqueIds(Map<String, List<String>> orgUniqueIds) { this.inviteesMap = orgUniqueIds; }
    public void setInviteeExternals(Map<String, List<String>> externals) { this.inviteesMap = externals; }

    /** Unregistered people are addressed by their unique ids. */
    public void setEntityIds(List<String> entityIds) { this.uniqueIds = entityIds; }

    /** Nobody to invite: every list and the org map empty or unset. */
    public boolean isEmpty() {
        return isEmpty(userIds) && isEmpty(emails) && isEmpty(uniqueIds) && isEmpty(teamIds) && isEmpty(phoneNumbers)
                && (inviteesMap == null || inviteesMap.isEmpty());
    }

    private static boolean isEmpty(List<String> list) {
        return list == null || list.isEmpty();
    }

    /** As viewers of a flow: the users and the teams. */
    public List<String> getViewers() { return userIds; }
    public List<String> getViewerTeams() { return teamIds; }
}
