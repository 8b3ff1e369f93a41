/*
 * Holds a user's objectId and id, the id kept as itemId, in a form the Parceler wrapper can carry;
 * from and copyFrom fill it from a UserBase, and toUserObject builds a fresh UserBase back.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBase;

import org.parceler.Parcel;

@Parcel
public class UserObjectVO extends EntityVO {

	public static final String NAME = "UserObjectVO";

	public static UserObjectVO from(UserBase userObj) {
		UserObjectVO userObjVO = new UserObjectVO();
		userObjVO.setObjectId(userObj.getObjectId());
		userObjVO.setItemId(userObj.getId());
		return userObjVO;
	}

	/**
	 * The reader creates instances through this public no-argument constructor before setting
	 * their fields.
	 */
	public UserObjectVO() {

	}

	public void copyFrom(UserBase userObj) {
		setObjectId(userObj.getObjectId());
		setItemId(userObj.getId());
	}

	public UserBase toUserObject() {
		UserBase userObj = new UserBase();
		userObj.setId(getItemId());
		userObj.setObjectId(getObjectId());
		return userObj;
	}

}
