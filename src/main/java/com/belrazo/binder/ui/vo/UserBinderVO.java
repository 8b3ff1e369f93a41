package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBinder;

import org.parceler.Parcel;

/**
 * Carries a UserBinder (a user's binder entry) by its object id and id.
 */
@Parcel
public class UserBinderVO extends ObjectVO {

    public static final String NAME = "UserBinderVO";

    public UserBinderVO() {

    }

    public static UserBinderVO fromUserBinder(UserBinder userBinder) {
        UserBinderVO vo = new UserBinderVO();
        vo.copyFrom(userBinder);
        return vo;
    }

    public void copyFrom(UserBinder userBinder) {
        copyIds(userBinder);
    }

    public UserBinder toUserBinder() {
        return newEntity(UserBinder.class);
    }
}
