/*
 * Presents a TeamGroup as a Team. The constructor copies the id and name, wraps each member in a
 * UserImpl, and picks the owner once, so later changes to the TeamGroup are not reflected.
 * Parcelling keeps only the id and name.
 */
package com.belrazo.sdk.common.impl;

import android.os.Parcel;
import android.os.Parcelable;

import com.belrazo.sdk.common.model.Team;
import com.belrazo.sdk.common.model.User;

import app.binder.model.OrgInfo;
import app.binder.model.TeamGroup;

import java.util.ArrayList;
import java.util.List;

public class TeamImpl implements Team {

    private TeamGroup teamData = null;

    private final List<User> members;
    private final User owner;
    private final String teamId;
    private final String teamName;

    public TeamImpl(TeamGroup data) {
        this.teamData = data;
        this.teamId = data.getTeamId();
        this.teamName = data.getName();
        // The member list is built before the owner. Both read teamData, which is why it is
        // assigned first.
        this.members = createMemberList();
        this.owner = findOwner();
    }

    /**
     * A null teamData gives an empty list. Otherwise each OrgInfo becomes a new UserImpl, in the
     * TeamGroup's order.
     */
    private List<User> createMemberList() {
        List<User> members = new ArrayList<>();

        if (this.teamData == null) {
            return members;
        }

        List<OrgInfo> teamMembers = teamData.getMembers();

        for (OrgInfo info : teamMembers) {
            User member = new UserImpl(info);
            members.add(member);
        }

        return members;
    }

    /**
     * Returns the first member whose isOwner2 is true, or null if there is none. The owner is a
     * separate UserImpl from the matching entry in the members list.
     */
    private User findOwner() {
        List<OrgInfo> teamMembers = teamData.getMembers();

        for (OrgInfo info : teamMembers) {
            if (info.isOwner2()) {
                return new UserImpl(info);
            }
        }

        return null;
    }

    @Override
    public List<User> getMembers() {
        // Returns the stored list itself rather than a copy.
        return this.members;
    }

    @Override
    public User getOwner() {
        return this.owner;
    }

    @Override
    public String getTeamId() {
        return teamId;
    }

    @Override
    public String getTeamName() {
        return teamName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Only team id and team name are written. createFromParcel reads them back in this order as
        // team id and name, so members and owner are rebuilt from that bare TeamGroup.
        parcel.writeString(teamId);
        parcel.writeString(teamName);
    }

    /**
     * Restores into a TeamGroup holding only the id and name, with nothing else set.
     */
    public static final Parcelable.Creator<TeamImpl> CREATOR = new Parcelable.Creator<TeamImpl>() {
        @Override
        public TeamImpl createFromParcel(Parcel parcel) {
            TeamGroup teamData = new TeamGroup();
            teamData.setTeamId(parcel.readString());
            teamData.setName(parcel.readString());
            return new TeamImpl(teamData);
        }

        @Override
        public TeamImpl[] newArray(int size) {
            return new TeamImpl[size];
        }
    };
}
