package com.belrazo.binder.ui.vo;

import app.binder.model.MeetDetails;

import org.parceler.Parcel;

@Parcel
public class MeetBinderObjectVO extends ObjectVO {

    public static final String NAME = "MeetBinderObjectVO";

    public MeetBinderObjectVO() {

    }

    public static MeetBinderObjectVO copyFrom(MeetDetails meet) {
        MeetBinderObjectVO vo = new MeetBinderObjectVO();
        vo.copyIds(meet);
        return vo;
    }

    public MeetDetails toMeetBinderObject() {
        return newEntity(MeetDetails.class);
    }
}
