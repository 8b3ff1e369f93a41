/*
 * Holds a TeamGroup's objectId and id, the id kept as itemId; from and copyFrom fill it from a
 * TeamGroup, and toUserTeam makes a new TeamGroup carrying both values back.
 */
package com.belrazo.binder.ui.vo;

import app.binder.model.TeamGroup;

import org.parceler.Parcel;

@Parcel
public class UserTeamVO extends EntityVO {

	public static final String NAME = "UserTeamVO";

	/**
	 * The parcel reader relies on this public no-argument constructor to create an empty instance.
	 */
	public UserTeamVO() {

	}

	public static UserTeamVO from(TeamGroup teamGroup) {
		UserTeamVO userTeamVO = new UserTeamVO();
		userTeamVO.setObjectId(teamGroup.getObjectId());
		userTeamVO.setItemId(teamGroup.getId());
		return userTeamVO;
	}

	public void copyFrom(TeamGroup teamGroup) {
		setObjectId(teamGroup.getObjectId());
		setItemId(teamGroup.getId());
	}

	public TeamGroup toUserTeam() {
		TeamGroup teamGroup = new TeamGroup();
		teamGroup.setId(getItemId());
		teamGroup.setObjectId(getObjectId());
		return teamGroup;
	}

}
