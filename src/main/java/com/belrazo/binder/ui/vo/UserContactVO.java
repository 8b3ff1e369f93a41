package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact picked from the user's contacts, by its object id and id.
 */
@Parcel
public class UserContactVO extends ObjectVO {

    public static final String NAME = "UserContactVO";

    public UserContactVO() {

    }
}
