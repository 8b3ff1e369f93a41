package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

/**
 * A contact from the user's Google contacts. GoogleContact$$Parcelable copies name, invited flag
 * and email through these accessors.
 */
@Parcel
public class GoogleContact {

    private String mName;
    private String mEmail;
    private String mPhoneNum;
    private boolean mIsInvited;

    public GoogleContact() {

    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        this.mEmail = email;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getPhoneNum() {
        return mPhoneNum;
    }

    public void setPhoneNum(String phoneNum) {
        this.mPhoneNum = phoneNum;
    }

    public boolean isInvited() {
        return mIsInvited;
    }

    public void setInvited(boolean isInvited) {
        this.mIsInvited = isInvited;
    }
}
