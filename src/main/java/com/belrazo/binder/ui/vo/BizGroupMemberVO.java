package com.belrazo.binder.ui.vo;

import app.binder.model.GroupMember;

import org.parceler.Parcel;

@Parcel
public class BizGroupMemberVO extends ObjectVO {

    public static final String NAME = "BizGroupMemberVO";

    public BizGroupMemberVO() {

    }

    public void copyFrom(GroupMember member) {
        copyIds(member);
    }

    public GroupMember toBizGroupMember() {
        return newEntity(GroupMember.class);
    }
}
