package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserBase;

import app.binder.model.BoardUser;

import org.parceler.Parcel;

/**
 * Carries a member (BoardUser, GroupMember, ...) by its ids and class.
 */
@Parcel
public class BinderMemberVO extends ObjectVO {

    public static final String NAME = "BinderMemberVO";

    public BinderMemberVO() {

    }

    public static BinderMemberVO from(UserBase member) {
        BinderMemberVO vo = new BinderMemberVO();
        vo.copyFrom(member);
        return vo;
    }

    public void copyFrom(UserBase member) {
        copyIds(member);
    }

    public <T extends UserBase> T toBinderMember() {
        return newEntity(BoardUser.class);
    }
}
