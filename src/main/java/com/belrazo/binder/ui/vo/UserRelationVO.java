/*
 * Keeps a UserRelation's objectId and id, the id held as itemId, copied in by from or copyFrom and
 * turned back into a new UserRelation by toUserRelation.
 */
package com.belrazo.binder.ui.vo;

import app.binder.model.UserRelation;

import org.parceler.Parcel;

@Parcel
public class UserRelationVO extends EntityVO {

	public static final String NAME = "UserRelationVO";

	public static UserRelationVO from(UserRelation userRel) {
		UserRelationVO userRelVO = new UserRelationVO();
		userRelVO.setObjectId(userRel.getObjectId());
		userRelVO.setItemId(userRel.getId());
		return userRelVO;
	}

	public UserRelationVO() {
	}

	public void copyFrom(UserRelation userRel) {
		setObjectId(userRel.getObjectId());
		setItemId(userRel.getId());
	}

	public UserRelation toUserRelation() {
		// objectId is passed first and itemId second; keep this in step with the UserRelation
		// constructor's parameter order.
		return new UserRelation(getObjectId(), getItemId());
	}

}
